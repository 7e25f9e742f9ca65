/*
 * Static helper that logs a message followed by an integer at error level.
 */
package camera;

import com.taldalio.util.Log;

public abstract class CameraLog {
    public static void logError(String msg, int value, String tag) {
        StringBuilder sb = new StringBuilder(msg);
        sb.append(value);
        Log.e(tag, sb.toString());
    }
}
