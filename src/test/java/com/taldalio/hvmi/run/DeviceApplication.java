package com.taldalio.hvmi.run;

import android.app.Application;
import android.provider.Settings;

/**
 * The host's part of the device: Robolectric's settings provider has no ANDROID_ID, which every real device has
 * and the app reads as its device id. Set as the application in robolectric.properties.
 */
public class DeviceApplication extends Application {
    public static final String ANDROID_ID = "a1b2c3d4e5f60789";

    @Override
    public void onCreate() {
        super.onCreate();
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }
}
