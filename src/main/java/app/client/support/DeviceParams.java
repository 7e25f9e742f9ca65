/*
 * Collects device and app facts once into a process-wide instance created by getInstance from the
 * first context passed. These are the protocol version and version name from the package, a camera
 * feature bitmask, the OS release, the maximum heap and a screen buffer size. Failures reading
 * package data are logged and leave those fields at null or 0 instead of aborting construction.
 */
package app.client.support;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import camera.CameraManager;

import com.taldalio.util.Log;

public final class DeviceParams {
    public static DeviceParams instance;

    public final int screenBufferSize;
    public final String protocolVersion;
    public final String versionName;
    public final int appVersionCode;
    public final int sdkVersion;
    public final int cameraFeatureMask;
    public final String osRelease;
    public final int maxHeapMemory;
    /**
     * Starts at 0 and is the only instance field that can change after construction.
     */
    public int cutOutTop = 0;

    public DeviceParams(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();

        String protocolVersion = null;
        String versionName = null;
        int appVersionCode = 0;
        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            // A missing meta-data bundle throws NullPointerException here, caught below; a missing
            // key yields "0.0", and a stored 1.5 gives "1.5".
            protocolVersion = Float.toString(metaData.getFloat("com.taldalio.client.LoginDeviceParameters.NuboProtocolVersion", 0.0f));
            versionName = packageManager.getPackageInfo(packageName, 0).versionName;
            // The version code is a fixed 510, not read from the package.
            appVersionCode = Integer.valueOf("510");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("nubo.LoginDeviceParams", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("nubo.LoginDeviceParams", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        this.protocolVersion = protocolVersion;
        this.versionName = versionName;
        this.appVersionCode = appVersionCode;
        sdkVersion = Build.VERSION.SDK_INT;
        String[] features = CameraManager.CAMERA_FEATURES;
        // one bit per supported camera feature, starting at bit 14
        int featureMask = 0;
        // With no cameras the mask stays 0 even if the package manager reports camera features.
        if (Camera.getNumberOfCameras() == 0) {
            Log.v("nubo.CameraManager", "No cameras on device");
        } else {
            PackageManager cameraPackageManager = context.getPackageManager();
            // Checks the first five CAMERA_FEATURES entries; each supported one sets bit 14 +
            // index, e.g. features 0 and 2 give 16384 | 65536 = 81920.
            for (int index = 0; index < 5; index++) {
                if (cameraPackageManager.hasSystemFeature(CameraManager.CAMERA_FEATURES[index])) {
                    featureMask |= 1 << 14 + index;
                }
            }
        }
        cameraFeatureMask = featureMask;
        osRelease = Build.VERSION.RELEASE;
        // maxMemory returns a long, which is narrowed to int here.
        maxHeapMemory = (int) Runtime.getRuntime().maxMemory();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Four bytes per pixel of the default display size, e.g. 1080 x 1920 gives 8,294,400.
        screenBufferSize = 4 * size.x * size.y;
    }

    public final int getScreenBufferSize() {
        return screenBufferSize;
    }

    public final int getAppVersionCode() {
        return appVersionCode;
    }

    /**
     * Once created, later calls return the same instance and ignore their context.
     */
    public static DeviceParams getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceParams(context);
        }
        return instance;
    }
}
