package com.taldalio.login;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Places where a rooted device keeps its su binary or its magisk files; WelcomeScreen checks
 * them before the login starts.
 */
public final class Root {

    public static final String TAG = "nubo.Root";

    /**
     * Mount points that magisk adds; WelcomeScreen looks for them in /proc/self/mounts.
     */
    public static final String[] magiskMountPaths = {
            "/sbin/.magisk",
            "/sbin/.core/mirror",
            "/sbin/.core/img"
    };

    /**
     * Files and directories that only an installed magisk leaves.
     */
    public static final String[] magiskFiles = {
            "/sbin/.magisk",
            "/sbin/magisk",
            "/system/bin/magisk",
            "/data/adb/magisk",
            "/data/adb/magisk.db",
            "/cache/.disable_magisk",
            "/dev/.magisk.unblock",
            "/init.magisk.rc"
    };

    /**
     * Locations of the su binary on rooted devices.
     */
    public final String[] suPaths = {
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/data/local/su",
            "/sbin/su",
            "/su/bin/su",
            "/system/bin/su",
            "/system/bin/.ext/.su",
            "/system/bin/failsafe/su",
            "/system/sd/xbin/su",
            "/system/usr/we-need-root/su-backup",
            "/system/xbin/su",
            "/system/su",
            "/cache/su",
            "/data/su",
            "/dev/su"
    };

    /**
     * Second magisk check, run when no magisk mount point was found: a magisk file, or a magisk
     * entry in this process's mount information.
     */
    public static boolean isMagiskPresentNative() {
        for (String path : magiskFiles) {
            if (new File(path).exists()) {
                return true;
            }
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/self/mountinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("magisk")) {
                    return true;
                }
            }
        } catch (IOException e) {
            android.util.Log.d(TAG, "mountinfo not readable", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // nothing left to release
                }
            }
        }
        return false;
    }
}
