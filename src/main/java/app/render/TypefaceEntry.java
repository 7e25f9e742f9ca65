/*
 * Pairs a typeface with the size FontCache charges for it against its capacity.
 */
package app.render;

import android.graphics.Typeface;

public final class TypefaceEntry {
    public final Typeface typeface;
    public final int size;

    public TypefaceEntry(Typeface typeface, int size) {
        this.typeface = typeface;
        this.size = size;
    }
}
