/*
 * On click, builds the resend-unlock-link URL from the stored activation key and adds the session
 * id when NuboParams.withService is set. It then starts an UnlockRequest whose reply
 * UnlockResultTask handles through a handler created here.
 */
package app.flow;

import android.os.Handler;
import android.view.View;

import com.taldalio.api.ApiUrls;
import com.taldalio.api.NuboParams;
import com.taldalio.api.StringAppender;
import com.taldalio.api.UrlBuilder;
import com.taldalio.login.PasswordLock;

public final class ResendUnlockLinkListener implements View.OnClickListener {

    public final PasswordLock lock;

    public ResendUnlockLinkListener(PasswordLock lock) {
        this.lock = lock;
    }

    // Override the onClick method from View.OnClickListener
    @Override
    public final void onClick(View view) {
        StringBuilder urlBuilder = StringAppender.append("/resendUnlockPasswordLink?activationKey=", new StringBuilder());

        String unlockUrl = UrlBuilder.build(NuboParams.getInstance().activationKey, urlBuilder);

        String finalUrl = NuboParams.withService ? ApiUrls.withSessionId(unlockUrl) : unlockUrl;

        // new Handler() binds to the looper of the thread running onClick, which for a click
        // listener is the UI thread, so the result task runs there.
        Handler handler = new Handler(); // Handler for posting the result back

        new UnlockRequest(this, finalUrl, handler).start();
    }
}
