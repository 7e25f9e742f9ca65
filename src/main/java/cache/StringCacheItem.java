/*
 * Cache entry for a string whose release reports two bytes per char.
 */
package cache;

public final class StringCacheItem extends CacheItem {
  public String string;

  public StringCacheItem(long key, String string) {
    super(6); // string item kind

    this.key = key;
    this.string = string;
  }

  @Override
  public final int release() {
    int result = 0;

    if (string != null) {
      // java 16 bits for char
      result = string.length() * 16/8;
      string = null;
    }

    return result;
  }

  @Override
  public final Object getValue() {
    return string;
  }
}
