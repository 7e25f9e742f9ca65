/*
 * Pairs a Context with a Handler bound to the Looper of the thread that constructs it.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;

public final class UiContext {
	public final Handler handler = new Handler();
	public final Context context;
	
	public UiContext(Context context) {
		this.context = context;
	}
}
