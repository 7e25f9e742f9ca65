package com.taldalio.hvmi.run;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's camera behind android.hardware.Camera (a Robolectric shadow on top of ShadowCamera; use it with
 * {@code @Config(shadows = DeviceCamera.class)} and ShadowCamera.addCameraInfo for each camera). Robolectric's
 * ShadowCamera answers only the three-callback takePicture; a device takes the picture for the four-callback form
 * (shutter, raw, postview, jpeg) too, and hands the JPEG to the last callback on the looper of the camera (here the
 * main one). This one hands over what the lens sees, set with {@link #setPicture}.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    private static volatile byte[] picture = new byte[0];

    @RealObject
    private Camera camera;

    /** The JPEG the next pictures are. */
    public static void setPicture(byte[] jpeg) {
        picture = jpeg.clone();
    }

    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
        final byte[] taken = picture.clone();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(taken, camera);
                }
            }
        });
    }
}
