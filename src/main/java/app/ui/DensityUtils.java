/*
 * Converts dp to pixels as densityDpi / 160 × dp. For example, 10 dp at 480 dpi gives 30 px.
 */
package app.ui;

import android.content.Context;

public abstract class DensityUtils {
    public static float dpToPx(Context context, float dp) {
        return context.getResources().getDisplayMetrics().densityDpi / 160.0f * dp;
    }
}
