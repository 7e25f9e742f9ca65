/*
 * Holds a Context and a Handler bound to the Looper of the thread that constructs it.
 */
package app.client.support2;

import android.content.Context;
import android.os.Handler;

public final class ReconnectionManager {

    public final Context context;
    public final Handler handler = new Handler();

    public ReconnectionManager(Context ctx) {
        context = ctx;
    }
}
