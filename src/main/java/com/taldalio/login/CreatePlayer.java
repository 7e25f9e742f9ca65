/*
 * Collects first name, last name, job title and work email, then starts activation. onCreate fills
 * the fields from NuboParams, attaches a job-title suggestion adapter and listeners, and puts
 * PlayerTouchListener on every non-EditText view through setupUI. submitForm validates all four
 * fields, saves them and disables the create button. It then builds an activation URL that
 * includes a signature over the email and the stored device id, and goToNextScreen sends it with
 * ActivationRequest3 unless the Wi-Fi gate blocks it. A job title that matches no entry in
 * jobs_array also triggers a request to /sendEmailForUnknownJobTitle, and onResume makes the
 * button clickable again.
 */
package com.taldalio.login;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.client.support2.GeneralUtils;
import app.client.support2.SuggestionAdapter;
import app.flow.ActivationRequest3;
import app.flow.JobTitleMailRequest;
import app.flow.JobTitleTextWatcher;
import app.flow.PlayerNameEditorActionListener;
import app.flow.PlayerTouchListener;

import com.taldalio.api.ApiUrls;
import com.taldalio.api.ClientApp;
import com.taldalio.api.ConnectionState;
import com.taldalio.api.NuboParams;
import com.taldalio.api.StringAppender;
import com.taldalio.api.UrlBuilder;
import com.taldalio.util.JobListTextView;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

import java.util.Locale;

public class CreatePlayer extends NuboActivity {
    public NuboParams settings;

    public String firstNameText = null;
    public String lastNameText = null;
    public String jobTitleText = null;
    public String emailText = null;
    /**
     * Holds the signature computed in submitForm and passed into the activation URL; it stays
     * empty until a submit passes validation.
     */
    public String emailCheckResult = "";

    public EditText firstNameField;
    public EditText lastNameField;
    public JobListTextView jobTitleField;
    public EditText emailField;
    public TextView noFirstNameText;
    public TextView noLastNameText;
    public TextView noJobTitleText;
    public TextView noEmailText;

    public Button createButton;
    public final CreatePlayerClickListener createClickListener = new CreatePlayerClickListener(this);

    public Handler handler;
    /**
     * Padding in pixels, reapplied after every background change because setting a background
     * drawable can reset a view's padding.
     */
    public float paddingPx = 0;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(ClientApp.isXlarge){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        setContentView(R.layout.create_player_main);
        setupUI(findViewById(R.id.cpLayout));
        GeneralUtils.setScreenBackground(findViewById(R.id.cpLayout));
        // Get a handler that can be used to post to the main thread
        handler = new Handler();//TODO:find where is use handler

        Resources r = getResources();
        // 12dp converted for this screen; at density 2.0 it gives 24.0. The int cast used later
        // truncates fractions, so 31.5 becomes 31.
        paddingPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, r.getDisplayMetrics());
        emailField = (EditText) findViewById(R.id.workEmail);
        firstNameField = (EditText) findViewById(R.id.firstName);
        lastNameField = (EditText) findViewById(R.id.lastName);
        jobTitleField = (JobListTextView) findViewById(R.id.jobTitle);
        noFirstNameText = (TextView) findViewById(R.id.NoFirstTextView);
        noLastNameText = (TextView) findViewById(R.id.NoLastTextView);
        noJobTitleText = (TextView) findViewById(R.id.NoJobTextView);
        noEmailText = (TextView) findViewById(R.id.NoEmailTextView);
        createButton = (Button)findViewById(R.id.createPlayerButton);
        createButton.setOnClickListener(createClickListener);
        settings = NuboParams.getInstance();
        String firstName = settings.firstName;
        String lastName = settings.lastName;
        String jobTitle = settings.jobTitle;
        String[] values = getResources().getStringArray(R.array.jobs_array);
        String email = settings.getVirtualEmail();
        firstNameField.setText(firstName);
        lastNameField.setText(lastName);
        SuggestionAdapter adapter = new SuggestionAdapter(this, R.layout.list_item, values, jobTitleField);
        jobTitleField.setAdapter(adapter);
        jobTitleField.setText(jobTitle);

        emailField.setText(email);
        // Focus jumps to email only when all three other fields were prefilled; the isEmpty calls
        // require non-null values from NuboParams.
        if(!firstName.isEmpty() && !lastName.isEmpty() && !jobTitle.isEmpty()){
            emailField.requestFocus();
        }
        // FLAG_SECURE blocks screenshots and recording of this window unless screen capture is
        // enabled in settings.
        if (!NuboParams.getInstance().screenCaptureEnabled){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);//screen capture disable
        }


        emailField.setOnEditorActionListener(new PlayerNameEditorActionListener(this));
        jobTitleField.setOnItemClickListener(new CreatePlayerItemClickListener(this));

        jobTitleField.addTextChangedListener(new JobTitleTextWatcher(this));

    }

    /**
     * All four fields are validated before any result is checked, so every error marker updates in
     * one pass instead of stopping at the first failure.
     */
    public static void submitForm(CreatePlayer instance) {
        instance.firstNameText = instance.firstNameField.getText().toString();
        instance.lastNameText = instance.lastNameField.getText().toString();
        instance.jobTitleText = instance.jobTitleField.getText().toString();
        instance.emailText = instance.emailField.getText().toString();
        // Each flag is true when the field has an error, not when it is valid.
        boolean b1 = instance.validateField(instance.firstNameText,instance.firstNameField,instance.noFirstNameText);
        boolean b2 = instance.validateField(instance.lastNameText,instance.lastNameField,instance.noLastNameText);
        boolean b3 = instance.validateField(instance.jobTitleText,instance.jobTitleField,instance.noJobTitleText);

        boolean b4;
        {
            String email = instance.emailText;
            EditText emailField = instance.emailField;
            TextView noEmailText = instance.noEmailText;
            emailField.setBackgroundResource(R.drawable.rounded);
            int px = (int) instance.paddingPx;
            emailField.setPadding(px, 0, px, 0);
            noEmailText.setVisibility(View.INVISIBLE);
            // An empty or null result from validateEmail means the email is valid; any other text
            // is the message shown under the field.
            String error = GeneralUtils.validateEmail(email);
            if (!TextUtils.isEmpty(error)) {
                emailField.setBackgroundResource(R.drawable.red_rounded);
                emailField.setPadding(px, 0, px, 0);
                noEmailText.setVisibility(View.VISIBLE);
                instance.noEmailText.setText(error);
                b4 = true;
            } else {
                b4 = false;
            }
        }
        // Saving and sending happen only when none of the four checks reported an error.
        if (!b1 && !b2 && !b3 && !b4) {
            String firstName = instance.firstNameText;
            String lastName = instance.lastNameText;
            String jobTitle = instance.jobTitleText;
            String email = instance.emailText;
            //save first name, last name, job title, email
            NuboParams params = instance.settings;
            params.firstName = firstName;
            params.lastName = lastName;
            params.jobTitle = jobTitle;
            params.email = email;
            params.saveLoginDetails();
            // The button is disabled before the request starts so repeated taps do not start
            // another activation. goToNextScreen and onResume re-enable it.
            instance.createButton.setClickable(false);

            instance.emailCheckResult = GeneralUtils.computeHmacSignature(
                    instance.emailText,
                    instance.settings.getStoredDeviceId());

            String url = ApiUrls.activateWithNameUrl(
                    instance.firstNameText,
                    instance.lastNameText,
                    instance.jobTitleText,
                    instance.settings.regId,
                    instance.emailText,
                    instance.settings.getStoredDeviceId(),
                    instance.settings.subscriberId,
                    instance.emailCheckResult,
                    ClientApp.versionName,
                    GeneralUtils.getDeviceName());
            // Activation is started before the job-title check; the unknown-title request runs
            // separately from it.
            instance.goToNextScreen(url);
            {
                String jobName = instance.jobTitleText;
                boolean isKnownJob = false;
                // Titles shorter than two characters never match and always count as unknown. The
                // match is a case-insensitive substring test, so "eng" matches an entry such as
                // "Engineer".
                if(jobName.length() >= 2){
                    String[] jobs = instance.getResources().getStringArray(R.array.jobs_array);
                    for(int i = 0; i < jobs.length; i++){
                        String job = jobs[i].toLowerCase(Locale.getDefault());
                        if(job.indexOf(jobName.toLowerCase(Locale.getDefault())) >= 0){
                            isKnownJob = true;
                            break;
                        }
                    }
                }
                if(!isKnownJob){
                    String sendEmailURL = UrlBuilder.build(instance.jobTitleText,
                            StringAppender.append(
                                    "/sendEmailForUnknownJobTitle?jobTitle=",
                                    new StringBuilder()));

                    // When defaultMgmtUrl is set, a session id is added through
                    // ApiUrls.withSessionId.
                    if (NuboParams.defaultMgmtUrl) {
                        sendEmailURL = ApiUrls.withSessionId(sendEmailURL);
                    }

                    // This is the same Wi-Fi gate as in goToNextScreen: with wifiDisable set and a
                    // connection state other than 2, a screen opens instead of the request.
                    if (instance.settings.wifiDisable && ConnectionState.getInstance().state != 2) {
                        try {
                            // The class is looked up by name at runtime; if it is absent,
                            // ErrorActivity opens instead.
                            GeneralUtils.openScreen(instance, Class.forName("com.taldalio.login.WifiDisableActivity"));
                        } catch (ClassNotFoundException e) {
                            Log.e("CreatePlayer", "WifiDisableActivity. Class Not Found Exception" + e.getMessage());
                            GeneralUtils.openScreen(instance, ErrorActivity.class);
                        }
                    } else {
                        JobTitleMailRequest request = new JobTitleMailRequest(instance, sendEmailURL);
                        request.start();
                    }
                }
            }
        }
    }

    /**
     * When the Wi-Fi gate blocks the request, the button is made clickable again because
     * submitForm disabled it.
     */
    public final void goToNextScreen(String serverUrl){
        if(settings.wifiDisable && ConnectionState.getInstance().state != 2){
            createButton.setClickable(true);
            try {
                GeneralUtils.openScreen(this, Class.forName("com.taldalio.login.WifiDisableActivity"));
            } catch (ClassNotFoundException e) {
                Log.e("CreatePlayer","WifiDisableActivity. Class Not Found Exception" + e.getMessage());
                GeneralUtils.openScreen(this, ErrorActivity.class);
            }
            return;
        }
        ActivationRequest3 request = new ActivationRequest3(this, serverUrl);
        request.start();
    }

    /**
     * Resets the field to its normal look first, so a field flagged earlier clears once filled.
     * Returns true only for empty text; whitespace-only text passes.
     */
    public final boolean validateField(String text, EditText field, TextView errorView) {
        boolean error = false;
        field.setBackgroundResource(R.drawable.rounded);
        int px = (int)paddingPx;
        field.setPadding(px,0,px,0);
        errorView.setVisibility(View.INVISIBLE);
        if(text.isEmpty()){
            error = true;
            field.setBackgroundResource(R.drawable.red_rounded);
            field.setPadding(px,0,px,0);
            errorView.setVisibility(View.VISIBLE);
        }
        return error;
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Restores the button in case an earlier submit disabled it before the user came back.
        createButton.setClickable(true);
        boolean antiviruscheck = NuboParams.getInstance().checkAntivirus;

    }

    @Override
    public final void onBackPressed() {
        // Back opens GreetingActivity and finishes this screen.
        GeneralUtils.openScreen(this, GreetingActivity.class);
        finish();
    }

    /**
     * Does nothing when no view has focus, because the window token is taken from the focused
     * view.
     */
    public static void hideKeyboard(CreatePlayer instance) {
        if (instance.getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) instance.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(instance.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Walks the view tree depth-first. EditTexts do not get the touch listener, but if one is a
     * ViewGroup its children are still visited.
     */
    public void setupUI(View view) {
        if(!(view instanceof EditText)) {
            view.setOnTouchListener(new PlayerTouchListener(this));
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setupUI(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
