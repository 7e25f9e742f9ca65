/*
 * Activity that makes sure READ_PHONE_STATE and READ_CONTACTS are granted, skipping any permission
 * marked as ignored by a bool resource. Missing permissions are requested either directly or after
 * a snackbar, when a rationale should be shown. Once all are granted, it clears
 * NuboParams.permissionsNeeded, opens the activity class passed in the "name" extra and finishes.
 * A denial shows a snackbar whose action leads to settings.
 */
package com.taldalio.api;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;
import com.taldalio.login.R;
import com.taldalio.util.Log;

import java.util.ArrayList;

public class CheckPermissions extends AppCompatActivity {
    public Class targetClass;
    public static final String[] REQUIRED_PERMISSIONS = new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS };

    public CheckPermissions()
    {
        targetClass = null;
    }

    /**
     * Looks up the bool resource "ignore_" plus the permission string. It returns false only when
     * that resource exists and is true. A missing resource or a failed lookup counts as not
     * ignored.
     */
    public static boolean isNotIgnored(String permission, Context context) {
        try {
            String packageName = context.getApplicationContext().getPackageName();
            boolean shouldIgnore;
            int ignoreIdentifier = context.getResources().getIdentifier("ignore_" + permission, "bool", packageName);
            if (ignoreIdentifier == 0) { // identifier not found
                return true;
            }
            shouldIgnore = context.getResources().getBoolean(ignoreIdentifier);
            return !shouldIgnore;
        } catch (Exception e) {
            Log.e("CheckPermissions", "Ignore Permission not found for " + permission, e);
            return true;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_permissions);
        findViewById(R.id.mainLL);
        // The activity to open afterwards. When it is null, this activity just finishes.
        targetClass = (Class)getIntent().getExtras().get("name");
        boolean requestAll = false;
        boolean shouldExplain = false;
        ArrayList<String> permToRequest = new ArrayList<String>();
        for (int i = 0; i < REQUIRED_PERMISSIONS.length; i++) {
            if(isNotIgnored(REQUIRED_PERMISSIONS[i], this)) {
                if(ActivityCompat.checkSelfPermission(this, REQUIRED_PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED)
                {
                    permToRequest.add(REQUIRED_PERMISSIONS[i]);
                    requestAll = true;
                    // One permission needing a rationale is enough to show the explaining snackbar
                    // instead of asking directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, REQUIRED_PERMISSIONS[i])) {
                        shouldExplain |= true;
                    }
                }
            }
        }

        // If nothing needs requesting, the target activity is opened right away and this one
        // finishes.
        if (requestAll) {
            String[] arrPerms = permToRequest.toArray(new String[permToRequest.size()]);
            if (shouldExplain) {
                Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.approve_all_permissions, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.enable, new PermissionClickListener(this, false, this, arrPerms));
                snackbar.show();
            } else {
                // Request code 1 is the one onRequestPermissionsResult handles.
                ActivityCompat.requestPermissions(this, arrPerms, 1);
            }
        } else {
            NuboParams.permissionsNeeded = false;
            if(targetClass != null) {
                Intent intent = new Intent(this, targetClass);
                startActivity(intent);
            }
            finish();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if(requestCode == 1) {
            // An interrupted or cancelled request brings empty arrays: nothing was granted, so the
            // screen starts over and asks again for what is still missing.
            if (grantResults.length == 0) {
                recreate();
                return;
            }
            // The first denial shows the settings snackbar and stops here, so the target is not
            // opened.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.approve_all_permissions, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(R.string.go_settings, new PermissionClickListener(this, true, this, permissions));
                    snackbar.show();
                    return;
                }
            }
            NuboParams.permissionsNeeded = false;
            if(targetClass != null) {
                Intent intent = new Intent(this, targetClass);
                startActivity(intent);
            }
            finish();
        } else {
            // Other request codes go to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
