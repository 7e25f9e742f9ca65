/*
 * LRU cache of bitmaps keyed by string, bounded by total pixel bytes rather than by entry count.
 */
package cache;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

/*
 * LRUC for bitmaps.
 */
public final class BitmapLruCache extends LruCache<String, Bitmap> {

  public final GlobalResCache owner;

  public BitmapLruCache(GlobalResCache globalResCache) {
    // The capacity is 10 MiB because sizeOf reports bytes, e.g. one 1000×1000 ARGB_8888 bitmap
    // (4,000,000 bytes) fills about 38% of it.
    super(10 * 1024 * 1024);
    owner = globalResCache;
  }

  // size of a bitmap in bytes
  @Override
  public final int sizeOf(final String key, final Bitmap value) {
    int result = 0;
    if (value != null) {
      result = value.getRowBytes() * value.getHeight();
    }
    return result;
  }
}
