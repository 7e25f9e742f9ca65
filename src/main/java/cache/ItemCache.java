/*
 * FIFO of cache items plus a key lookup map that evict keeps in step.
 */
package cache;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.LinkedList;

/*
 * Queue of cache items with a lookup map by item key.
 */
public final class ItemCache {

  public final int id;
  public Bitmap bitmap = null;
  public final LinkedList queue = new LinkedList();
  public final HashMap map = new HashMap();

  public ItemCache(final int id) {
    this.id = id;
  }

  /**
   * Removes up to size items from the head, stopping early when the queue empties; each is
   * unmapped and released, and the freed sizes are discarded.
   */
  public final void evict(final int size) {
    for (int i = 0; i < size; i++) {
      if (queue.isEmpty()) return;
      CacheItem item = (CacheItem) queue.remove();
      map.remove(item.key);
      item.release();
    }
  }
}
