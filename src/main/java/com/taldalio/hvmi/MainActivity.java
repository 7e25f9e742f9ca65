/*
 * Launcher activity that hosts the ClientApp library. onCreate stores a default display density
 * once, initializes ClientApp, registers itself as lifecycle listener, forwards the launch intent
 * and then sets the layout. Every onResume starts the client with the params map. Among the
 * lifecycle callbacks, only onVirtualAppExit acts: it logs out the user.
 */
package com.taldalio.hvmi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboLifecycleListener;
import com.taldalio.api.NuboOnTaskCompleteListener;
import com.taldalio.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NuboLifecycleListener {
    private static final  String TAG = "MainActivity";
    /**
     * Empty map, built as an anonymous subclass, that is passed to ClientApp.start on every
     * resume.
     */
    Map<String, ?> params = new HashMap<String, Object>() {};

    Map<Class<?>, Class<?>> customActivities = new HashMap<Class<?>, Class<?>>(){};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "Init ClientApp..");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String currenntDensity = preferences.getString("density", "none");
        // A default is written only when nothing is stored: tablets get "normal" and phones "low".
        // A value already saved is kept.
        if (currenntDensity == null || currenntDensity.equals("none")) {
            String density = isTablet() ? "normal" : "low";
            Log.e(TAG, "Set default density: " + density + ", isTablet: " + isTablet());
            preferences.edit().putString("density", density).apply();
        }

        ClientApp.init(getApplicationContext());
        ClientApp.getInstance().setLifecycleListener(this);
        getIntentParams();

        setContentView(R.layout.activity_main);
        ClientApp.setBackground(findViewById(R.id.mainActivityLayout));

    }
    public boolean isTablet() {
        // Masks the layout down to its size bucket. LARGE and XLARGE pass; for example NORMAL (2)
        // is below LARGE (3), so the result is false.
        int screenLayout = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        return  screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    protected void onResume() {
        super.onResume();
        ClientApp.getInstance().start(this.params);
    }

    private void getIntentParams() {
        Intent intent = getIntent();
        android.util.Log.e(TAG, "getIntentParams. action: " + intent.getAction() + ", type: " + intent.getType());
        ClientApp.getInstance().handleNotificationIntent(intent);
        // Clears the activity's intent after handing it to ClientApp, so the same notification
        // intent is not left on the activity.
        setIntent(null);
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        android.util.Log.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
        // The new intent is stored and then sent through the same path as the launch intent.
        setIntent(intent);
        getIntentParams();
    }

    @Override
    public void onNuboStart() {

    }

    @Override
    public void onNuboStop() {

    }

    @Override
    public boolean beforeValidate(NuboOnTaskCompleteListener uiCallback) {
        return false;
    }

    @Override
    public void onVirtualAppExit() {
        Log.e(TAG, "onVirtualAppExit");
        // The logout result is only logged; nothing else reacts to it here.
        ClientApp.Service.logoutUser(new ClientApp.ServiceCallback() {
            @Override
            public void callback(JSONObject jsonObject) {
                Log.e(TAG, "onVirtualAppExit. LogoutUser. jsonObject: " + jsonObject);
            }
        });
    }
}
