/*
 * Traffic and latency counters, shared through the static instance. Sent and received byte counts
 * are kept per positive stream id in RollingWindow rings, and tick moves every ring on one bucket,
 * so getBitrate averages received bytes over up to the last 30 ticks. rttMap keys probes by their
 * millisecond timestamp and, through updateRtt, adds up the busy time measured after each probe;
 * probes older than ten seconds are dropped. While enabled is false, adding, ticking, updateRtt
 * and reset do nothing, but the clear methods and getBitrate still work.
 */
package app.render;

import com.taldalio.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class NetworkStats {
    public static final NetworkStats instance = new NetworkStats();

    /**
     * Probe timestamp mapped to the milliseconds of measured intervals that fall after it.
     */
    public final HashMap<Long, Long> rttMap = new HashMap();
    public final HashMap<Integer, RollingWindow> sentMap = new HashMap();
    public final HashMap<Integer, RollingWindow> receivedMap = new HashMap();
    /**
     * Number of tick calls since the last reset.
     */
    public Long tickCount = 0L;
    /**
     * Probes to drop; removal waits until iteration ends, because removing from a HashMap while
     * iterating its entries throws ConcurrentModificationException.
     */
    public final ArrayList<Long> lostKeys = new ArrayList();
    public Boolean enabled = true;

    public void addReceived(int streamId, long bytes) {
        // Non-positive stream ids and negative counts are ignored; a count of zero still creates
        // the stream's window, so getBitrate then returns 0 instead of -1.
        if (streamId > 0 && bytes >= 0 && enabled) {
            synchronized (receivedMap) {
                RollingWindow window = receivedMap.containsKey(streamId)
                        ? receivedMap.get(streamId)
                        : new RollingWindow();

                // Bytes go into the current bucket and the running total; advance subtracts them
                // again when that bucket is reused.
                if (bytes > 0) {
                    window.buckets[window.index] += bytes;
                    window.total += bytes;
                }

                receivedMap.put(streamId, window);
            }
        }
    }

    public void addSent(int streamId, long bytes) {
        if (streamId > 0 && bytes >= 0 && enabled) {
            synchronized (sentMap) {
                RollingWindow window = sentMap.containsKey(streamId)
                        ? sentMap.get(streamId)
                        : new RollingWindow();

                if (bytes > 0) {
                    window.buckets[window.index] += bytes;
                    window.total += bytes;
                }

                sentMap.put(streamId, window);
            }
        }
    }

    public void clearReceived() {
        synchronized (receivedMap) {
            receivedMap.clear();
        }
    }

    public void clearSent() {
        synchronized (sentMap) {
            sentMap.clear();
        }
    }

    public void resetTicks() {
        synchronized (tickCount) {
            tickCount = 0L;
        }
    }

    public void tick() {
        if (!enabled) return;

        synchronized (sentMap) {
            for (Map.Entry<Integer, RollingWindow> entry : sentMap.entrySet()) {
                int streamId = entry.getKey();
                RollingWindow window = entry.getValue();
                if (streamId > 0 && window != null) {
                    window.advance();
                    sentMap.put(streamId, window);
                }
            }
        }

        synchronized (receivedMap) {
            for (Map.Entry<Integer, RollingWindow> entry : receivedMap.entrySet()) {
                int streamId = entry.getKey();
                RollingWindow window = entry.getValue();
                if (streamId > 0 && window != null) {
                    window.advance();
                    receivedMap.put(streamId, window);
                }
            }
        }

        synchronized (tickCount) {
            tickCount++;
        }
    }

    public void addRttProbe(long timestamp) {
        if (!enabled) return;

        synchronized (rttMap) {
            // Each timestamp is registered once, and a repeated probe keeps the value it has built
            // up.
            if (timestamp <= 0) return;
            if (!rttMap.containsKey(timestamp)) {
                rttMap.put(timestamp, 0L);
            }
        }
    }

    public void clearRtt() {
        synchronized (rttMap) {
            rttMap.clear();
        }
    }

    /**
     * Does nothing while disabled, so counters gathered before disabling survive.
     */
    public synchronized void reset() {
        if (!enabled) return;

        clearRtt();
        clearSent();
        clearReceived();
        resetTicks();
    }

    public long getBitrate(int streamId) {
        long bitrate = -1;

        synchronized (receivedMap) {
            if (receivedMap.containsKey(streamId)) {
                RollingWindow window = receivedMap.get(streamId);
                long bps = 0;
                // Bits divided by bucket count times 1024: 256000 bytes over 10 buckets gives
                // 2048000 / 10240 = 200, and an unknown stream returns -1.
                if (window.windowCount > 0) {
                    long bit = window.total * 8;
                    bps = bit / (window.windowCount * 1024);
                }
                bitrate = bps;
            }
        }

        return bitrate;
    }

    public void setEnabled(boolean enabled) {
        synchronized (this.enabled) {
            this.enabled = enabled;
        }
    }

    public void updateRtt(long startTime, long endTime) {
        if (!enabled) return;

        synchronized (rttMap) {
            long duration = endTime - startTime;
            // Empty or reversed intervals change nothing.
            if (duration <= 0) return;

            lostKeys.clear();

            for (Map.Entry<Long, Long> entry : rttMap.entrySet()) {
                Long packetTime = entry.getKey();
                long age = System.currentTimeMillis() - packetTime;

                // Probes under 10000 ms old gain the part of the interval after them: probe 1000
                // gains 100 from 900..1100, 50 from 1100..1150 and nothing from 800..950.
                if (age < 10000) {
                    long delta = entry.getValue();

                    if (startTime < packetTime) {
                        if (endTime > packetTime) {
                            delta += endTime - packetTime;
                        }
                    } else {
                        delta += duration;
                    }

                    entry.setValue(delta);
                } else {
                    Log.e("nubo.NetworkStats", "updateRTTRenderMap. Lost packet is removed: " + packetTime);
                    lostKeys.add(packetTime);
                }
            }

            if (!lostKeys.isEmpty()) {
                for (Long key : lostKeys) {
                    rttMap.remove(key);
                }
            }
        }
    }
}
