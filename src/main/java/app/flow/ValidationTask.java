/*
 * Asks LoginController to run its validation check for the welcome screen, passing false and null
 * as the other two arguments.
 */
package app.flow;

import com.taldalio.login.LoginController;
import com.taldalio.login.WelcomeScreen;

public final class ValidationTask implements Runnable {

    public final WelcomeScreen screen;

    public ValidationTask(final WelcomeScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        LoginController.getInstance().checkValidation(screen, false, null);
    }
}
