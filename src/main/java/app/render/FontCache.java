/*
 * Least-recently-used typeface cache keyed by string; each entry's size field uses up its
 * capacity.
 */
package app.render;

import androidx.collection.LruCache;

public final class FontCache extends LruCache<String, TypefaceEntry> {
    public FontCache() { super(1024*1024*32); } //cache of typeface items

    @Override
    public final int sizeOf(String key, TypefaceEntry item)
    {
        return item.size;
    }
}
