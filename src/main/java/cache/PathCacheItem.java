package cache;

import android.graphics.Path;

/**
 * The path's size cannot be measured, so the creator supplies it and release reports that number.
 */
public final class PathCacheItem extends CacheItem {
  public Path path;
  public final int size;

  public PathCacheItem(long key, Path path, int size) {
    super(7); // path item kind

    this.key = key;
    this.path = path;
    this.size = size;
  }

  @Override
  public final int release() {
    path = null;
    return size; // size as given by the creator
  }

  @Override
  public final Object getValue() {
    return path;
  }
}
