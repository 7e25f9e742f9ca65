/*
 * Shows a disabled-access message, choosing the device or the user text by settings.disableStatus
 * and filling its placeholders from NuboParams.
 */
package com.taldalio.login;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboParams;
import com.taldalio.util.NuboActivity;

public class DisableUserDevice extends NuboActivity {
    public TextView messageView;
    public final NuboParams settings = NuboParams.getInstance();
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disable_user_device);
        // On extra-large screens any orientation is allowed.
        if(ClientApp.isXlarge){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        messageView = (TextView) findViewById(R.id.disableMsg);
        // A disable status of 5 (disabled device) selects the device message; any other status the
        // user message.
        String message  = settings.disableStatus == 5 ?
                getResources().getString(R.string.disable_device_message) :
                getResources().getString(R.string.disable_user_message).replaceAll("orgName", settings.orgName);
        // Placeholders are plain words in the string resources. The device message gets adminName
        // and adminEmail substituted; the user message also gets orgName.
        message = message.replaceAll("adminName", settings.adminName).replaceAll("adminEmail", settings.adminEmail);
        messageView.setText(message);
    }
}
