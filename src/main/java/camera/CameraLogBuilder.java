/*
 * Appends an integer to the caller's builder, mutating it, then logs it at error level.
 */
package camera;

import com.taldalio.util.Log;

public abstract class CameraLogBuilder {
    public static void logValue(StringBuilder sb, int value, String tag) {
        sb.append(value);
        Log.e(tag, sb.toString());
    }
}
