package app.render;

import com.taldalio.client.NuboClientActivity;

import cache.ItemCache;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * LRU of item ids bounded by CacheSizes.columnCount; the order list runs from oldest at the head
 * to newest at the tail.
 */
public final class IdCache {
  public final int capacity;
  public final LinkedList<Integer> order;
  public final HashMap<Integer, ItemCache> cache;
  public final DrawCommandReader owner;
  
  public IdCache(DrawCommandReader handle) {
    owner = handle;
    capacity = handle.cacheSizes.columnCount;
    order = new LinkedList<Integer>();
    cache = new HashMap<Integer, ItemCache>();
  }
  
  /**
   * get item cache from cache by id,
   * when the cache is full, send command 0xE with the oldest id,
   * and return new item cache
   * 
   * @param id - item cache id
   * @return the cached or newly created item
   */
  public final ItemCache get(final int id) {
    ItemCache item = cache.get(id);
    if (item == null) {
      /** if id is unknown, create new item and add id to order and cache
       */
      item = new ItemCache(id);
      // At capacity it tells the server to drop the oldest id with command 14 and removes that id
      // from both order and cache.
      if (order.size() >= capacity) {
        final int key = order.poll();
        cache.remove(key);
        synchronized((NuboClientActivity)owner.context) {
          final OutputStreamManager connection = ((NuboClientActivity)owner.context).connection;
          if (connection != null) {
            connection.sendCmd((byte) 14, key);
          }
        }
      }
      // Keyed by item.id, which is the id passed in.
      order.add(item.id);
      cache.put(item.id, item);
    } else {
      /** if id is known and item is not last in order push item id to last in order
       */
      if (item.id != order.peekLast()) {
        for(int i = 0; i < order.size(); ++i) {
          // Compares Integer objects with ==, which is reliable only for small cached values.
          if(order.get(i) == item.id) {
            order.remove(i);
            break;
          }
        }
        order.add(item.id);
      }
    }
    return item;
  }
}
