/*
 * Holds a bitmap LRU cache reachable through a public static instance field; put is synchronized,
 * so concurrent callers serialize on this object.
 */
package cache;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.taldalio.util.Log;

/**
 * This cache stores the following kinds of data:
 *   - Bitmaps
 */
public final class GlobalResCache {
  private static final String TAG = "nubo.GlobalResCache";

  public static GlobalResCache instance;

  public BitmapLruCache bitmapCache = new BitmapLruCache(this);

  public final synchronized void put(String fileName, Bitmap bitmap) {
    // Null or empty file names are logged and ignored, so no such key enters the cache.
    if (TextUtils.isEmpty(fileName)) {
      Log.e(TAG, "get. Illegal input. fileName: " + fileName + ", bitmap: " + bitmap);
      return;
    }
    // bitmapCache is public and mutable, so it is recreated on demand if it was set to null.
    if (bitmapCache == null) {
        bitmapCache = new BitmapLruCache(this);
    }
    bitmapCache.put(fileName, bitmap);
  }

}
