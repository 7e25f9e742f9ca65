package cache;

/**
 * Base of every cache entry; the key is assigned by each subclass constructor and the kind is
 * fixed per subclass.
 */
public abstract class CacheItem {
  public long key;
  public final int kind;

  public CacheItem(int kind) {
    this.kind = kind;
  }

  public abstract int release(); // return size of removed data

  public abstract Object getValue();

}
