package cache;

/**
 * Cache entry for a float array, counted at four bytes per element.
 */
public final class FloatArrayCacheItem extends CacheItem {
  public float[] floats;

  public FloatArrayCacheItem(long key, float[] array) {
    super(8); // float array item kind

    this.key = key;
    floats = array;
  }

  @Override
  public final int release() {
    // java requires 4 bytes for each float element
    int result = floats.length * 4;
    floats = null;
    return result;
  }

  @Override
  public final Object getValue() {
    return floats;
  }
}
