/*
 * Retry button of the error screen. It disables further clicks and shows the progress bar, then
 * asks the LoginController singleton to run validation again from this screen, with false and no
 * target class.
 */
package app.flow;

import android.view.View;

import com.taldalio.login.ErrorActivity;
import com.taldalio.login.LoginController;

public final class RetryClickListener implements View.OnClickListener {
    public final ErrorActivity activity;

    public RetryClickListener(ErrorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.tryAgainButton.setClickable(false);
        this.activity.progressBar.setVisibility(View.VISIBLE);
        LoginController controller = LoginController.getInstance();
        controller.checkValidation(activity, false, null);
    }
}
