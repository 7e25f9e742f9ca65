/*
 * Screen where an existing user enters an email address to request an activation link. onCreate
 * binds the views and hides the create button when the createuserdisable resource is set. When
 * NuboParams has a default domain, it shows that domain as a suffix and narrows the email field.
 * sendActivationLink checks connectivity, disables both buttons and validates the address. It then
 * either shows an error and re-enables the buttons, or signs the address and starts an
 * ActivationRequest.
 */
package com.taldalio.login;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.client.support2.GeneralUtils;
import app.flow.ActivationRequest;
import app.flow.ActivationTouchListener;
import app.flow.EmailEditorActionListener;
import app.flow.EmailTextWatcher;

import com.taldalio.api.ApiUrls;
import com.taldalio.api.ClientApp;
import com.taldalio.api.ConnectionState;
import com.taldalio.api.NuboParams;
import com.taldalio.api.Track;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

public class ExistingUserActivation extends NuboActivity {
    /**
     * Created with the activity, so it is bound to the thread that constructs it, the main thread
     * for activities.
     */
    public final Handler handler = new Handler();
    public TextView noEmailMessage;
    public EditText emailField;
    public Button createPlayerButton;
    public Button sendButton;
    /**
     * Set together with defaultDomain in onCreate.
     */
    public boolean hasDefaultDomain = false;
    public TextView defaultDomainView;
    public TextView warningTransmittedView;
    public String defaultDomain = "";
    /**
     * Passed as the flags of hideSoftInputFromWindow, asking for no extra hide behaviour.
     */
    public static final int FLAG_NONE = 0;
    /**
     * One listener instance shared by both buttons.
     */
    public final ExistingUserClickListener clickListener = new ExistingUserClickListener(this);
    /**
     * Without a focused view there is no window token to pass, so the keyboard is left as it is.
     */
    public static void hideKeyboard(ExistingUserActivation activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), FLAG_NONE);
        }
    }
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.existing_user_activation);
        // Walks the whole layout tree once from the root, before any field below is bound.
        setupUI(findViewById(R.id.nuboUserLayout));
        GeneralUtils.setScreenBackground(this.findViewById(R.id.nuboUserLayout));
        // Extra-large screens may rotate freely; otherwise the requested orientation is left
        // unchanged.
        if ( ClientApp.isXlarge ) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        noEmailMessage = (TextView) findViewById(R.id.nbNoEmailTextView);
        emailField = (EditText) findViewById(R.id.nuWorkEmail);
        createPlayerButton = (Button) findViewById(R.id.nbCreatePlayer);
        sendButton = (Button) findViewById(R.id.nbSendButton);
        GeneralUtils.setScreenBackground(this.findViewById(R.id.nuboUserLayout));
        createPlayerButton.setOnClickListener(clickListener);
        sendButton.setOnClickListener(clickListener);
        defaultDomainView = (TextView) findViewById(R.id.nbDefaultDomain);
        warningTransmittedView = (TextView) findViewById(R.id.nbWarningTransmitted);
        // Read from a boolean resource rather than from NuboParams.
        boolean disableUserCreate = getResources().getBoolean(R.bool.createuserdisable);
        if (disableUserCreate) {
            createPlayerButton.setVisibility(View.GONE);
        }
        emailField.setOnEditorActionListener(new EmailEditorActionListener(this));
        // FLAG_SECURE blocks screenshots and keeps the window off non-secure displays unless
        // screen capture is enabled.
        if (!NuboParams.getInstance().screenCaptureEnabled) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // A null or empty domain counts as no default domain.
        if ( NuboParams.getInstance().defaultDomain != null && NuboParams.getInstance().defaultDomain.length() > 0 ) {
            hasDefaultDomain = true;
            defaultDomain = "@" + NuboParams.getInstance().defaultDomain;
            defaultDomainView.setText(defaultDomain);
            if ( NuboParams.getInstance().showDefaultDomain ) {
                defaultDomainView.setVisibility(View.VISIBLE);
                // Shrink the email field so the default domain text box can fit in.
                ViewGroup.LayoutParams layoutParams = emailField.getLayoutParams();
                int dpWidth = 120; // The default domain view width.
                // applyDimension scales dp by display density, e.g. at density 2.0, 120 dp is 240
                // px, so an email field 800 px wide becomes 560 px.
                int pxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpWidth, getResources().getDisplayMetrics());
                // The subtraction is meaningful only when the layout gives the field a fixed pixel
                // width.
                layoutParams.width -= pxWidth; // Subtract that width from the email field width.
                emailField.setLayoutParams(layoutParams);
            } else {
                defaultDomainView.setVisibility(View.GONE);
            }
            // findViewById returns null when the layout has no such view, and the warning is then
            // skipped.
            if ( warningTransmittedView != null ) {
                String warningStr = getResources().getString(R.string.warningTransmitted);
                // The overload with flags needs API 24; older devices use the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    warningTransmittedView.setText(Html.fromHtml(warningStr, Html.FROM_HTML_OPTION_USE_CSS_COLORS));
                } else {
                    warningTransmittedView.setText(Html.fromHtml(warningStr));
                }
            }
            // The text watcher is attached only when a default domain exists.
            emailField.addTextChangedListener(new EmailTextWatcher(this));
        } else {
            hasDefaultDomain = false;
            // INVISIBLE keeps the view's space in the layout, unlike GONE above.
            defaultDomainView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Re-enabled on every resume because sendActivationLink leaves them disabled once a
        // request has started.
        sendButton.setEnabled(true);
        createPlayerButton.setEnabled(true);
        boolean checkRooted = NuboParams.getInstance().checkAntivirus;
        Track.getInstance().trackSession("ExisitingUserOnResume", 1, "ExistingUserActivation OnResume screen");
    }

    /**
     * Try to send an activation link to the specified emailAddress.
     */
    public static void sendActivationLink(ExistingUserActivation activation, final String emailAddress) {
        // Static and taking the activity as a parameter, so listeners pass the screen in.
        NuboParams p = NuboParams.getInstance();
        if (p.wifiDisable) {
            // With Wi-Fi use disabled, any connection state other than 2 opens WifiDisableActivity
            // instead of calling the API. The class is looked up by name, and ErrorActivity is
            // shown if it cannot be loaded.
            if ( ConnectionState.getInstance().state != 2 ) {
                try {
                    GeneralUtils.openScreen(activation, Class.forName("com.taldalio.login.WifiDisableActivity"));
                } catch (ClassNotFoundException e) {
                    Log.e("sendActivationLink", "WifiDisableActivity. Class Not Found Exception" + e.getMessage());
                    GeneralUtils.openScreen(activation, ErrorActivity.class);
                }
                return;
            }
        }
        // Disabled before validation so a second tap cannot start another request; each error
        // branch below enables them again.
        activation.sendButton.setEnabled(false);
        activation.createPlayerButton.setEnabled(false);
        Resources resources = activation.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        // 12 dp converted to pixels, e.g. 24 px at density 2.0; used as the horizontal padding of
        // the red error field and handed to ActivationRequest.
        final int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metrics);
        // Whitespace-only input counts as empty, but the untrimmed address is what gets validated
        // and sent.
        if (emailAddress.trim().isEmpty()) {
            activation.showEmailError(px, true, false);
        } else {
            String validEmailMsg = GeneralUtils.validateEmail(emailAddress);
            // A non-empty result is the error text to show; a null or empty result means the
            // address passed.
            if (!TextUtils.isEmpty(validEmailMsg)) {
                activation.emailField.setBackgroundResource(R.drawable.red_rounded);
                activation.emailField.setPadding(px, 0, px, 0);
                activation.noEmailMessage.setText(validEmailMsg);
                activation.noEmailMessage.setVisibility(View.VISIBLE);
                activation.sendButton.setEnabled(true);
                activation.createPlayerButton.setEnabled(true);
            } else {
                // No error, call the API to activate.
                String hmac = GeneralUtils.computeHmacSignature(emailAddress, p.getStoredDeviceId());
                String url = ApiUrls.activateUrl(emailAddress, p.regId, p.getStoredDeviceId(), p.subscriberId, hmac, "Y", ClientApp.versionName, GeneralUtils.getDeviceName(), p.hideAppPackageName, null);
                // The buttons stay disabled after the request starts; onResume enables them again.
                new ActivationRequest(activation, url, p, emailAddress, px).start();
            }
        }
    }

    /**
     * noDeviceId takes precedence over isEmpty, so (true, true) shows invalidDevice and (false,
     * false) shows invalidEmail.
     */
    public final void showEmailError(int px, boolean isEmpty, boolean noDeviceId) {
        emailField.setBackgroundResource(R.drawable.red_rounded);
        emailField.setPadding(px, 0, px, 0);

        int errorMsg;
        if (noDeviceId) {
            errorMsg = R.string.invalidDevice;
        } else if (isEmpty) {
            errorMsg = R.string.emptyField;
        } else {
            errorMsg = R.string.invalidEmail;
        }
        noEmailMessage.setText(errorMsg);
        noEmailMessage.setVisibility(View.VISIBLE);
        sendButton.setEnabled(true);
        createPlayerButton.setEnabled(true);
    }

    @Override
    public final void onPause() {
        super.onPause();
        Track.getInstance().trackSession("ExisitingUserOnPause", 1, "ExistingUserActivation OnPause screen");
    }

    /**
     * Recursive: every view that is not an EditText, containers included, gets an
     * ActivationTouchListener, while text fields keep their normal touch handling.
     */
    public void setupUI(View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new ActivationTouchListener(this));
        }
        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // The child count is read on each pass of the loop.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }
}
