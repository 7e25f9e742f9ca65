/*
 * Keeps bitmap items in a byte-budgeted list, newest first, with the budget taken from the margin
 * in the reader's cache sizes. put adds at the head and, if the total would exceed the budget,
 * evicts and releases items from the tail. find scans by key without reordering, and clear
 * releases every item.
 */
package app.render;

import android.graphics.Bitmap;

import cache.BitmapCacheItem;

import java.util.LinkedList;

final public class BitmapCache{
    public final int maxSize;
    public final LinkedList<BitmapCacheItem> entries;
    public int size;

    public BitmapCache(DrawCommandReader handle){
        entries = new LinkedList<>();
        size = 0;
        maxSize = handle.cacheSizes.margin;
    }

    public final void put(final BitmapCacheItem item){
        final int itemSize;
        if(item.bitmap != null) {
            // Size is row stride times height; an item with no bitmap counts as zero bytes.
            itemSize = item.bitmap.getRowBytes() * item.bitmap.getHeight();
        }else{
            itemSize = 0;
        }
        if(itemSize > maxSize){
            //it is unpossible to place this item to the cache
            return;
        }
        if(size+itemSize > maxSize){
            //need to free a memory
            while((size+itemSize > (maxSize/2)) && !entries.isEmpty()){
                final BitmapCacheItem remItem = entries.removeLast();
                size = size - (remItem.bitmap != null ? remItem.bitmap.getRowBytes() * remItem.bitmap.getHeight() : 0);
                remItem.release();
            }
        }
        entries.addFirst(item);
        size = size+itemSize;
    }

    public final void clear()
    {
        if(!entries.isEmpty()){
            for(final BitmapCacheItem item : entries){
                item.release();
            }
            entries.clear();
        }
        size = 0;
    }

    public final BitmapCacheItem find(final long key)
    {
        if(!entries.isEmpty()){
            for(final BitmapCacheItem item : entries){
                if(item.key == key){
                    return item;
                }
            }
        }
        return null;
    }
}
