/*
 * Cache entry holding one bitmap; release recycles it and reports its pixel bytes, or zero once
 * already released.
 */
package cache;

import android.graphics.Bitmap;

public final class BitmapCacheItem extends CacheItem {
  public Bitmap bitmap;

  public BitmapCacheItem(long key, Bitmap b) {
    super(1); // bitmap item kind

    bitmap = b;
    this.key = key;
  }

  @Override
  public final int release() {
    int result = 0;

    if (bitmap != null) {
      result = bitmap.getRowBytes() * bitmap.getHeight();
      bitmap.recycle();
      bitmap = null;
      // Only large frees request a collection, e.g. 4000 row bytes × 300 rows = 1,200,000 >
      // 1,048,576.
      if (result > 1024 * 1024) {
        System.gc();
      }
    }

    return result;
  }

  @Override
  public final Object getValue() {
    return bitmap;
  }
}
