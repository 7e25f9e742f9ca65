package com.taldalio.hvmi.run;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.taldalio.login.EnterPasscode;
import com.taldalio.login.R;

/**
 * What a person does on the login screens, through the views their layouts hold: the passcode keypads of
 * EnterPasscode and SelectPasscode, typing into a field, tapping a button, reading a text.
 */
public final class Login {
    private static final int[] ENTER_KEYS = {R.id.passcode0, R.id.passcode1, R.id.passcode2, R.id.passcode3,
            R.id.passcode4, R.id.passcode5, R.id.passcode6, R.id.passcode7, R.id.passcode8, R.id.passcode9};
    private static final int[] SELECT_KEYS = {R.id.selectPasscode0, R.id.selectPasscode1, R.id.selectPasscode2,
            R.id.selectPasscode3, R.id.selectPasscode4, R.id.selectPasscode5, R.id.selectPasscode6,
            R.id.selectPasscode7, R.id.selectPasscode8, R.id.selectPasscode9};

    private Login() {
    }

    /** Taps the digits of code on the keypad of EnterPasscode or SelectPasscode, then OK. */
    public static void passcode(Activity screen, String code) {
        boolean enter = screen instanceof EnterPasscode;
        for (char c : code.toCharArray()) {
            tap(screen, (enter ? ENTER_KEYS : SELECT_KEYS)[c - '0']);
        }
        tap(screen, enter ? R.id.epPasscodeOK : R.id.spPasscodeOK);
    }

    /**
     * Runs until a screen of the class other than previous shows (previous may come back to the top before the
     * flow opens a new one), or fails after timeoutMs.
     */
    public static <T extends Activity> T next(Host host, Class<T> cls, Activity previous, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            Activity shown = host.current();
            if (cls.isInstance(shown) && shown != previous && !shown.isFinishing()) {
                return cls.cast(shown);
            }
            host.run(50);
        }
        throw new AssertionError("expected a new " + cls.getName() + " but the screen is\n" + host.describe());
    }

    /** Taps a view of the screen; fails if it is not shown. */
    public static void tap(Activity screen, int id) {
        View view = screen.findViewById(id);
        if (view == null || !view.isShown()) {
            throw new AssertionError("no shown view " + screen.getResources().getResourceEntryName(id) + " on "
                    + screen.getClass().getSimpleName());
        }
        view.performClick();
    }

    /** Types text into an EditText of the screen, replacing what it held. */
    public static void type(Activity screen, int id, String text) {
        EditText field = screen.findViewById(id);
        field.requestFocus();
        field.setText(text);
    }

    /** The text of a TextView of the screen. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Whether a view of the screen is shown. */
    public static boolean shown(Activity screen, int id) {
        View view = screen.findViewById(id);
        return view != null && view.isShown();
    }
}
