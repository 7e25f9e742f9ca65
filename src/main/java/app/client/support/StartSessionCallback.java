package app.client.support;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.R;
import com.taldalio.ui.MovingLayout;

import app.ui.MenuHideChecker;

import org.json.JSONObject;

/**
 * Management API call for starting a session; the reply is processed on the UI handler.
 */
public final class StartSessionCallback extends MgmtApiCall {

    public final NuboClientActivity activity;
    public final boolean suspendConnRestart;

    public StartSessionCallback(NuboClientActivity str, String s, JSONObject jsonobject, boolean flag) {
        super(false,s, jsonobject, false);
        activity = str;
        suspendConnRestart = flag;
    }

    /**
     * Places the error layout over the frame; a null message keeps the layout's default text.
     */
    public static void showErrorScreen(StartSessionCallback str, String s) {
        View mErrorDialogView = LayoutInflater.from(str.activity.getApplicationContext()).inflate(R.layout.error_management, null);
        // findViewById must find R.id.image in the current layout, or invalidate throws.
        MovingLayout image = (MovingLayout) str.activity.findViewById(R.id.image);
        image.invalidate();
        if (s != null)
            ((TextView) mErrorDialogView.findViewById(R.id.sp3gConnection)).setText(s);
        mErrorDialogView.findViewById(R.id.errorMgmTryAgainBtn).setOnClickListener(new RetryClickListener(str));
        MenuHideChecker menuHideChecker = str.activity.menuHideChecker;
        // Any open error dialog is dismissed first so that it does not cover the inline error
        // view.
        if (str.activity.errorDialog != null)
            str.activity.dismissDialog();
        if (str.activity.imageView != null && str.activity.imageView.getVisibility() != View.GONE)
            str.activity.runOnUiThread(new HideImageTask(str.activity));
        str.activity.frameLayout.addView(mErrorDialogView);
    }

    @Override
    public final void callback(JSONObject jsonobject) {
        // Callbacks may come on a background thread, so the handling is posted to the UI handler.
        activity.uiHandler.post(new SessionStartCallback(this, jsonobject));
        return;
    }
}
