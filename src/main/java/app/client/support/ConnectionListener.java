/*
 * When run, reports the device rotation to the server and locks the activity's requested
 * orientation to match, but only if system auto-rotate is on and a connection exists. The rotation
 * comes from activity.orientationHelper, and a value equal to lastRotation is dropped. An open
 * soft keyboard is closed first, then the rotation is compared with four per-device rotation
 * fields. Orientation checks that fail return before the send and leave lastRotation unchanged, so
 * a later run tries again. A rotation that matches none of the fields is still sent. run is
 * synchronized, so overlapping runs of one instance execute one after another.
 */
package app.client.support;

import android.content.ContentResolver;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import camera.CameraLog;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

public final class ConnectionListener implements Runnable {

    public final NuboClientActivity activity;
    public  ConnectionListener(NuboClientActivity activity){
        this.activity = activity;
    }
    @Override
    public final synchronized void run() {
        Log.i("nubo.NuboClientActivity", "mSendOrientationCmd..");
        ContentResolver contentResolver = activity.getContentResolver();
        // accelerometer_rotation equal to 1 means auto-rotate is on. A missing setting defaults to
        // 0 and counts as off.
        if (Settings.System.getInt(contentResolver, "accelerometer_rotation", 0) == 1) {
            // The returned uptime is discarded.
            SystemClock.uptimeMillis();

            if (activity.connection != null) {
                final int rotation = activity.orientationHelper.rotation;
                Log.i("nubo.NuboClientActivity", "mSendOrientationCmd. rotation: " + rotation + ", mCurrentAppOrientation: " + activity.currentOrientation + " mReportedRotation: " + activity.lastRotation + ", rotation: " + rotation);
                // This drops duplicate reports. For example, if the previous send was for rotation
                // 1, a new rotation of 1 returns here without sending.
                if (activity.lastRotation == rotation) {
                    Log.i("nubo.NuboClientActivity", "mSendOrientationCmd. mReportedRotation == rotation. return");
                    return;
                }

                // When the keyboard is showing, the soft input is toggled and a synthetic BACK
                // key-up is sent to the process that owns the input, with 999999 as the id.
                // softInputShown is cleared, so this happens once per keyboard showing.
                if (activity.softInputShown) {
                    activity.inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
                    activity.restartSessionTimeout();
                    activity.softInputShown = false;
                    activity.handleKeyEvent(activity.softInputProcessId, 999999, event);
                }

                Log.i("nubo.NuboClientActivity", "mSendOrientationCmd. rotation: " + rotation + ", mReportedRotation: " + activity.lastRotation);
                // The rotation fields are compared in this order and the first match wins.
                // Portrait and reverse portrait both need canRotateInPortrait, and the two
                // landscape cases need canRotateInLandscape.
                if (rotation == activity.portraitRotation) {
                    Log.i("nubo.NuboClientActivity", "mSendOrientationCmd. rotation == mRotationForPortrait");
                    if (!NuboClientActivity.canRotateInPortrait(this.activity)) {
                        Log.i("nubo.NuboClientActivity", "mSendOrientationCmd. AppCanRotateInPortrait: false");
                        return;
                    }

                    activity.currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    Log.i("nubo.NuboClientActivity", "mSendOrientationCmd. setRequestedOrientation: mCurrentAppOrientation: SCREEN_ORIENTATION_PORTRAIT");
                    activity.setRequestedOrientation(activity.currentOrientation);
                } else if (rotation == activity.reverseLandscapeRotation) {
                    Log.e("nubo.NuboClientActivity", "mSendOrientationCmd. rotation == mRotationForRevLandscape");
                    if (!NuboClientActivity.canRotateInLandscape(this.activity)) {
                        Log.i("nubo.NuboClientActivity", "mSendOrientationCmd. AppCanRotateInLandscape: false");
                        return;
                    }

                    activity.currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    Log.i("nubo.NuboClientActivity", "mSendOrientationCmd. setRequestedOrientation: mCurrentAppOrientation: SCREEN_ORIENTATION_REVERSE_LANDSCAPE");
                    activity.setRequestedOrientation(activity.currentOrientation);
                } else if (rotation == activity.rotationForRevPortrait) {
                    Log.i("nubo.NuboClientActivity", "mSendOrientationCmd. rotation == mRotationForRevPortrait");
                    if (!NuboClientActivity.canRotateInPortrait(this.activity)) {
                        Log.i("nubo.NuboClientActivity", "mSendOrientationCmd. AppCanRotateInPortrait: false");
                        return;
                    }

                    // Non-tablets never lock reverse portrait, and in that case the rotation is
                    // not sent.
                    if (!activity.isTablet) {
                        Log.i("nubo.NuboClientActivity", "mSendOrientationCmd. AppCanRotateInPortrait: false");
                        return;
                    }

                    activity.currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    Log.i("nubo.NuboClientActivity", "mSendOrientationCmd. setRequestedOrientation: mCurrentAppOrientation: SCREEN_ORIENTATION_REVERSE_PORTRAIT");
                    activity.setRequestedOrientation(activity.currentOrientation);
                } else if (rotation == activity.landscapeRotation) {
                    Log.i("nubo.NuboClientActivity", "mSendOrientationCmd. rotation == mRotationForLandscape");
                    if (!NuboClientActivity.canRotateInLandscape(this.activity)) {
                        Log.i("nubo.NuboClientActivity", "mSendOrientationCmd. AppCanRotateInLandscape: false");
                        return;
                    }

                    activity.currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    Log.i("nubo.NuboClientActivity", "mSendOrientationCmd. setRequestedOrientation: mCurrentAppOrientation: SCREEN_ORIENTATION_LANDSCAPE");
                    activity.setRequestedOrientation(activity.currentOrientation);
                }
                CameraLog.logError("mSendOrientationCmd. rotation: ", rotation, "nubo.NuboClientActivity");
                // Command 9 carries the static screen width and height along with the new
                // rotation.
                activity.connection.sendCmd((byte)9, -1000, NuboClientActivity.screenWidth, NuboClientActivity.screenHeight, rotation);
                // lastRotation is recorded only after a successful send, which is what makes the
                // early returns retryable.
                activity.lastRotation = rotation;
            }
        } else {
            Log.i("nubo.NuboClientActivity", "isDeviceRotationEnabled: false");
        }

    }
}
