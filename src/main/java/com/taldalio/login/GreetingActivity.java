/*
 * Entry screen offering to create a player or sign in as an existing user. Both buttons share one
 * GreetingClickListener, and the greeting image gets a GreetingTouchListener. The privateFone
 * flavor skips the background and the custom font. The createuserdisable resource hides the create
 * button, and screen capture is blocked unless NuboParams enables it. Back ends the whole process.
 */
package com.taldalio.login;

import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.client.support2.GeneralUtils;
import app.flow.GreetingTouchListener;

import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboParams;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

/**
 * Main splash for CreatePlayer/ExistingUser.
 */
public class GreetingActivity extends NuboActivity {
    public CountDownTimer timeoutTimer;
    /**
     * Reset to true on every resume and logged on pause; nothing in this class sets it to false.
     */
    public boolean shouldFinishActivity = true;
    public boolean isPrivateFlavor = false;
    public final GreetingClickListener clickListener;
    public final GreetingTouchListener touchListener;

    // A handler is created when the class is loaded.
    static {
        new Handler();
    }

    /**
     * The listeners are built before onCreate and hold this activity, not any view.
     */
    public GreetingActivity() {
        clickListener = new GreetingClickListener(this);
        touchListener = new GreetingTouchListener(this);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("GreetingActivity", "Flavor: " + NuboParams.getInstance().clientFlavor);

        if ( NuboParams.getInstance().clientFlavor.equals("privateFone") ) {
            isPrivateFlavor = true;
        }
        // The secure flag is set before setContentView.
        if (!NuboParams.getInstance().screenCaptureEnabled) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.greeting);
        if ( ClientApp.isXlarge ) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        if ( !isPrivateFlavor ) {
            GeneralUtils.setScreenBackground(this.findViewById(R.id.greetingRL));
        }
        // Set button click handlers.
        View createPlayerBtn = findViewById(R.id.createPlayerBtn);
        // The create-player button may be missing from the layout, so every use checks for null.
        // The existing-user button and the greeting image are used unchecked, so the layout must
        // contain them.
        if (null != createPlayerBtn) {
            createPlayerBtn.setOnClickListener(clickListener);
        }
        findViewById(R.id.existingUserBtn).setOnClickListener(clickListener);
        // Set up touch listener on the greeting image.
        findViewById(R.id.greetingIV).setOnTouchListener(touchListener);

        if (!isPrivateFlavor) {
            // The font is loaded from assets each time the screen is created.
            Typeface tf = Typeface.createFromAsset(this.getAssets(), "fonts/greetings.ttf");
            TextView textView;
            textView = (TextView) findViewById(R.id.spGreetings);
            textView.setTypeface(tf);
        }

        // Hide the create player button when it is disabled via a boolean resource.
        boolean disableUserCreate = getResources().getBoolean(R.bool.createuserdisable);
        if ((disableUserCreate) && (null != createPlayerBtn)) {
            // INVISIBLE keeps the button's space, so the layout does not shift.
            createPlayerBtn.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        shouldFinishActivity = true;
        boolean checkRooted = NuboParams.getInstance().checkAntivirus;
    }

    @Override
    public final void onBackPressed() {
        // Killing the process ends every activity and thread of the app at once, not just this
        // screen.
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

    @Override
    public final void onPause() {
        super.onPause();
        Log.i("GreetingActivity", "onPause. mShouldFinishActivity: " + shouldFinishActivity);
    }
}
