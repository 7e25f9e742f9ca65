/*
 * Management API call for starting a session. Its callback hands the JSON reply to a
 * SessionStartCallback posted on the activity's uiHandler, so the reply is handled on that
 * handler's thread. The static showErrorScreen builds the error_management view, optionally
 * replaces its message, wires the try-again button to a RetryClickListener, dismisses any open
 * error dialog, hides a visible imageView on the UI thread, and adds the view to frameLayout.
 */
package app.client.support;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.R;
import com.taldalio.ui.MovingLayout;

import org.json.JSONObject;

public final class StartSessionCallback extends MgmtApiCall {

    public final NuboClientActivity activity;
    /**
     * When true, the reconnect after a successful start is delayed by 1000 ms instead of being
     * posted at once.
     */
    public final boolean suspendConnRestart;

    public StartSessionCallback(NuboClientActivity activity, String url, JSONObject postData, boolean suspendConnRestart) {
        super(false,url, postData, false);
        this.activity = activity;
        this.suspendConnRestart = suspendConnRestart;
    }

    public static void showErrorScreen(StartSessionCallback callback, String message) {
        View mErrorDialogView = LayoutInflater.from(callback.activity.getApplicationContext()).inflate(R.layout.error_management, null);
        MovingLayout image = (MovingLayout) callback.activity.findViewById(R.id.image);
        image.invalidate();
        // A null message keeps the layout's own text.
        if (message != null)
            ((TextView) mErrorDialogView.findViewById(R.id.sp3gConnection)).setText(message);
        mErrorDialogView.findViewById(R.id.errorMgmTryAgainBtn).setOnClickListener(new RetryClickListener(callback));
        if (callback.activity.errorDialog != null)
            callback.activity.dismissDialog();
        if (callback.activity.imageView != null && callback.activity.imageView.getVisibility() != View.GONE)
            callback.activity.runOnUiThread(new HideImageTask(callback.activity));
        callback.activity.frameLayout.addView(mErrorDialogView);
    }

    @Override
    public final void callback(JSONObject jsonobject) {
        activity.uiHandler.post(new SessionStartCallback(this, jsonobject));
        return;
    }
}
