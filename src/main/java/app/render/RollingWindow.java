/*
 * Ring of 30 byte-count buckets whose total covers only the buckets in use; windowCount starts at
 * 1 and stops at 30.
 */
package app.render;

public final class RollingWindow {
    public final long[] buckets = new long[30];
    public int index = 0;
    public long total = 0;
    public long windowCount = 1;

    public final void advance() {
        index = (index >= buckets.length - 1) ? 0 : index + 1;
        total -= buckets[index];
        buckets[index] = 0;
        windowCount = (windowCount < buckets.length) ? windowCount + 1 : buckets.length;
    }
}
