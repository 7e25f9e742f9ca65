package app.client.support2;

import camera.CameraLog;

import com.taldalio.util.Log;

/**
 * <p>
 * ParamValidatorUtil
 * </p>
 *
 * <p>
 * Helper class for validating input parameters and returning true if they are allowed or false
 * otherwise.
 * </p>
 */


public abstract class ParamValidator {

    private static final String TAGUTIL = "ParamValidatorUtil";

    /**
     * Allowed range is -10 to 301 inclusive. Values outside it are reported through CameraLog.
     */
    public static boolean checkStatus(int status) {

        boolean allowed = false;

        if (status < -10 || status > 301) {
            allowed = false;
            CameraLog.logError("checkStatus ERROR status: ", status, TAGUTIL);
        } else {
            allowed = true;
        }
        return allowed;
    }

    /**
     * Known keys are limited by length: wallpaper up to 1000 chars, passcodeTimeout up to 10000.
     * Unknown keys are logged but still allowed.
     */
    public static boolean checkClientProperty(String key, String value) {
        boolean allowed = false;

        int length = 0;
        switch (key) {
            case "wallpaper":
                length = 1000;
                break;
            case "passcodeTimeout":
                length = 10000;
                break;
            default:
                Log.e(TAGUTIL, "******* checkClientProperties unhandled key *********: " + key);
                allowed = true;
        }

        if (length != 0) {
            allowed = (value.length() <= length) ? true : false;
        }

        if (!allowed) {
            Log.e(TAGUTIL, "checkClientProperties ERROR key: " + key + ", value: " + value);
        }
        return allowed;
    }


}
