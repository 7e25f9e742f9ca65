/*
 * Click handler that either opens this app's system settings page or asks for the given
 * permissions again, as chosen when it is built. Both the settings activity result and the
 * permission request use request code 1. The permission request goes through the CheckPermissions
 * activity, while the settings result returns to the stored activity.
 */
package com.taldalio.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;

public final class PermissionClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        if (this.showSettings) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, requestCode);
        } else {
            ActivityCompat.requestPermissions(this.permissions,
                    this.permissionList,
                    1);
        }
    }

    public PermissionClickListener(CheckPermissions permissions, boolean showSettings, Activity activity, String[] permissionList) {
        this.permissions = permissions;
        this.showSettings = showSettings;
        this.activity = activity;
        // Fixed at 1, the same value as the literal code in the permission request.
        this.requestCode = 1;
        this.permissionList = permissionList;
    }

    public final CheckPermissions permissions;
    public final boolean showSettings;
    public final Activity activity;
    public final int requestCode;
    public final String[] permissionList;
}
