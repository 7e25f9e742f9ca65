package app.render;

import app.client.support.DeviceParams;

/**
 * Cache calculations is based on maxheap memory and screen buffer size.
 */
public final class CacheSizes {
    public int columnCount;
    public int margin;

    public CacheSizes(DrawCommandReader handle){
        columnCount = 0;
        margin = 0;
        // Example: a 256 MB heap gives max 128 MB. With 8 MB screen buffers, each column is 16 MB,
        // so 64/16 = 4, capped to 3. The margin is 128-48 = 80 MB, capped to 24 MB.
        final DeviceParams params = DeviceParams.getInstance(handle.context);
        // 50% of available maxheap
        final int max = (int)((double)params.maxHeapMemory * 0.5f);
        // each column takes two screen buffers
        final int screensize = params.screenBufferSize * 2;
        // at most 3 columns, taken from half of that heap share
        columnCount = (int)(((double)max*0.5f)/(double)screensize);
        columnCount = Math.min(columnCount,3);
        margin = max - (columnCount * screensize);
        // max of three screens buffer size
        margin = Math.min(margin, params.screenBufferSize * 3);
    }
}
