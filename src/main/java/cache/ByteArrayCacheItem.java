/*
 * Cache entry that keeps encoded image bytes and decodes a new mutable bitmap from them on every
 * getValue call, using decode options fixed at construction. release drops the bytes and reports
 * their length as the freed size.
 */
package cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.taldalio.util.Log;

import java.io.ByteArrayInputStream;

public final class ByteArrayCacheItem extends CacheItem {
  private static final String TAG = "nubo.ByteArrayCacheItem";

  public byte[] data;
  public final BitmapFactory.Options options;
  public final int density;

  public ByteArrayCacheItem(long key, byte[] bytes, Bitmap.Config config, int density) {
    super(4); // byte array item kind

    this.key = key;
    data = bytes;

    // Built once and reused by each decode; inMutable makes every decoded bitmap editable.
    options = new BitmapFactory.Options();
    options.inMutable = true;
    this.density = density;
    // A density of zero or less keeps the decoder default, and getValue then also skips
    // setDensity.
    if (density > 0) {
      options.inDensity = density;
    }
    Log.v(TAG, "ByteArrayCacheItem. mDensity: " + density);
    if (config != null) {
      options.inPreferredConfig = config;
    }
  }

  @Override
  public final int release() {
    int result = 0;
    if (data != null) {
      result = data.length;
      data = null;
    }
    return result;
  }

  @Override
  public final Object getValue() {
    ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
    Bitmap bitmap = null;
    try {
      bitmap = BitmapFactory.decodeStream(inputStream, null, options);
      if (bitmap != null && density > 0) {
        bitmap.setDensity(density);
      }
    } catch (OutOfMemoryError e) {
      Log.e(TAG, "ByteArrayCacheItem::getCacheItem. OutOfMemoryError. error: ", e);
    }
    return bitmap;
  }
}
