/*
 * Turns a binary draw-command stream into Android graphics objects: paints, paths, matrices,
 * rectangles, strings, bundles, media formats and bitmaps. Values use DataInputStream's big-endian
 * primitives, except the little-endian path payload. Cached elements carry a send/receive type: 1
 * brings the value, a hash and a cache-size figure, and the value is stored in the ItemCache that
 * processCaches returns for the process id; 2 brings only the hash and returns the stored value.
 * Fonts and resource bitmaps are written under the cache directory, fetched over HTTP when absent,
 * and kept in memory caches. Readers must run in the exact order the sender wrote fields, since
 * all consume one stream.
 */
package app.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import androidx.collection.LruCache;

import cache.BitmapCacheItem;
import cache.BitmapLruCache;
import cache.ByteArrayCacheItem;
import cache.CacheItem;
import cache.FloatArrayCacheItem;
import cache.GlobalResCache;
import cache.ItemCache;
import cache.PathCacheItem;
import cache.StringCacheItem;

import camera.CameraLogBuilder;
import camera.CameraLog;

import app.client.support.DeviceParams;

import app.client.support2.GeneralUtils;

import com.taldalio.api.ApiUrls;
import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboParams;
import com.taldalio.api.ParamAppender;
import com.taldalio.api.StringAppender;
import com.taldalio.api.UrlBuilder;
import com.taldalio.login.R;
import com.taldalio.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An extension of {@link DataInputStream} that is capable to read draw command
 * elements such as colors, matrices, rectangles, shaders, path cache and bitmap
 *
 */
public final class DrawCommandReader extends DataInputStream {

    /**
     * Supplies the cache directory in the constructor and is handed to getSystemTypeface for the
     * bundled font resources.
     */
    public final Context context;
    /**
     * Static monitor shared by every reader; fetchResourceFromServer starts its fetch thread while
     * holding it and then waits on it for at most two seconds.
     */
    public static final Object waitLock = new Object();
    /**
     * Root for the webfonts directory holding fonts received inside paints and the extres
     * directory holding fetched resource files.
     */
    public final File cacheDir;
    /**
     * Typefaces keyed by family name, an underscore and the style number, for example
     * sans-serif_1; shared by all readers and guarded by synchronizing on the map itself in
     * getSystemTypeface.
     */
    public static final HashMap typefaceCache = new HashMap();
    /**
     * Reused to build the extres/ keys in readBitmap, so each use starts by resetting its length
     * to zero.
     */
    public final StringBuilder pathBuilder = new StringBuilder();
    /**
     * Set once the first font sent as bytes has been handled, so the webfonts directory check runs
     * once per reader.
     */
    public boolean cacheDirReady = false;
    /**
     * Built by the first sans-serif request on Android Q or later, then reused for every later
     * custom fallback typeface in the process.
     */
    public static FontFamily defaultFamily = null;
    public static FontFamily fallbackFamily = null;
    /**
     * Absolute webfonts path ending with a separator, so a file name can be appended directly;
     * readPaint also uses it as the base for its containment check.
     */
    public String webfontsDirPath = "";
    /**
     * Decode buffer reused across bitmap reads; it only grows, and after a read its first
     * bufferLen bytes hold the payload that readBitmap copies into byte-array cache items.
     */
    public byte[] bufferBytes;
    /**
     * The three direct buffers below are scratch space for diff merging in readBitmap; each is
     * reallocated only when the bitmap byte count changes.
     */
    public ByteBuffer targetPixels;
    public ByteBuffer previousPixels;
    public ByteBuffer resultPixels;
    /**
     * Length of bufferBytes; -1 before the first read so any length, zero included, allocates the
     * buffer.
     */
    public int bufferCapacity = -1;
    /**
     * Resource paths already requested from the server; a path is recorded before its fetch
     * starts, so it is requested at most once per reader even when that fetch fails.
     */
    public final HashMap fetchedResources;

    /**
     * Per-process caches: its cache map goes from process id to ItemCache and its order list
     * records process ids, which clearAllCaches walks.
     */
    public final IdCache processCaches;

    /**
     * Shared instance from GlobalResCache.instance; its bitmapCache holds resource bitmaps keyed
     * by their extres/ path, visible to every reader.
     */
    public final GlobalResCache globalResCache;
    /**
     * Typefaces loaded from files, keyed by file path or by asset path; each entry carries the
     * font file length.
     */
    public final FontCache fontCache;
    /**
     * Resource keys whose fetch or decode failed; loadAssetBitmap skips them for the life of this
     * reader.
     */
    public final HashMap invalidResources;
    public final CacheSizes cacheSizes;
    /**
     * Decoded copies of large bitmaps whose process-cache item keeps only encoded bytes, so a
     * repeated reference can skip decoding.
     */
    public final BitmapCache largeBitmapCache;

    // Bitmaps larger than the screen buffer size / 20 are cached as raw bytes
    public final int largeBitmapThreshold;
    /**
     * Shared decode options; readBitmap overwrites inPreferredConfig before each decode, so one
     * read's setting stays in place until the next bitmap read changes it.
     */
    public final BitmapFactory.Options decodeOptions;


    /**
     * Wires the reader to the stream and prepares caches and thresholds; nothing is read from the
     * stream here.
     */
    public DrawCommandReader(FilterInputStream in, Context context) {
        super(in);
        fetchedResources = new HashMap();
        this.context = context;
        this.cacheDir = context.getCacheDir();
        this.webfontsDirPath = cacheDir.getAbsolutePath() + File.separator + "webfonts" + File.separator;
        this.cacheSizes = new CacheSizes(this);

        invalidResources = new HashMap();
        new HashMap();

        GeneralUtils.getDeviceName();
        this.fontCache = new FontCache();
        // The first reader sets the shared resource cache and later readers reuse it, so resource
        // bitmaps loaded by one reader are visible to the next.
        if (GlobalResCache.instance == null) {
            GlobalResCache.instance = new GlobalResCache();
        }
        globalResCache = GlobalResCache.instance;

        this.processCaches = new IdCache(this);

        DeviceParams params = DeviceParams.getInstance(context);
        // Integer division: a screenBufferSize of 8,294,400 gives a threshold of 414,720, and any
        // remainder is dropped.
        largeBitmapThreshold = params.screenBufferSize / 20;
        this.decodeOptions = new BitmapFactory.Options();
        // Decoded bitmaps come back immutable; diff merging in readBitmap builds a new bitmap
        // instead of writing into a decoded one.
        this.decodeOptions.inMutable = false;
        largeBitmapCache = new BitmapCache(this);
    }

    /**
     * Clears all process caches, the large bitmap cache, the font cache and the cached web font files.
     */
    public final void clearAllCaches() {
        int i;
        // Clear the process caches

        for(i = 0; i < this.processCaches.order.size(); ++i) {
            // Each listed process id is removed from the map, every queued item is released, and
            // map and queue are emptied; ids with no cache left are skipped.
            Integer _processId = Integer.valueOf(this.processCaches.order.get(i));
            ItemCache cache = this.processCaches.cache.remove(_processId);
            if (cache != null) {
                Iterator iterator  = cache.queue.iterator();
                while(iterator.hasNext()) {
                    CacheItem cacheItem = (CacheItem)iterator.next();
                    cacheItem.release();
                }
                cache.map.clear();
                cache.queue.clear();
                // System.gc only requests a collection, made after each process cache so released
                // bitmaps can be reclaimed before the next one is cleared.
                System.gc();
            }
        }

        // The order list is cleared only after the loop, since the loop indexes into it.
        this.processCaches.order.clear();

        // Decoded large bitmaps go too, since they mirror items that were just released.
        largeBitmapCache.clear();

        // Clear Typefaces cache
        if (fontCache != null) {
            Log.d("nubo.VWEInputStream", "clearAllProcessesCaches. clear mFontsCache. mFontsCacheSize: " + fontCache.size());
            this.fontCache.evictAll();
        }

        // Delete cached web font files
        TtfFilter filter = new TtfFilter();
        // Only files accepted by TtfFilter in the webfonts directory are deleted; subdirectories
        // stay, and listFiles gives null when the directory does not exist yet.
        File cacheFile = new File(this.cacheDir, "webfonts");
        File[] files = cacheFile.listFiles(filter);
        if (files != null) {
            int size = files.length;
            int j = 0;

            while (j < size) {
                File file = files[j];
                if (file.isFile()) {
                    file.delete();
                }

                ++j;
            }
        }
    }

    /**
     * Finds the PorterDuff.Mode whose ordinal equals the wire value; values past the last
     * constant, which a 5-bit field can carry, give null and callers then set no mode.
     */
    public static PorterDuff.Mode getPorterDuff(int ordinal) {
        PorterDuff.Mode[] arr = PorterDuff.Mode.values();
        int length = arr.length;

        for(int i = 0; i < length; ++i) {
            PorterDuff.Mode mode = arr[i];
            if (mode.ordinal() == ordinal) {
                return mode;
            }
        }

        return null;
    }

    /**
     * Maps a 2-bit wire value to CLAMP, MIRROR or REPEAT by ordinal; any other value, 3 included,
     * gives null.
     */
    public static Shader.TileMode getTilesMode(int tilesMode) {
        Shader.TileMode tilesMode2 = Shader.TileMode.CLAMP;
        if (tilesMode != tilesMode2.ordinal()) {
            tilesMode2 = Shader.TileMode.MIRROR;
            if (tilesMode != tilesMode2.ordinal()) {
                tilesMode2 = Shader.TileMode.REPEAT;
                if (tilesMode != tilesMode2.ordinal()) {
                    tilesMode2 = null;
                }
            }
        }

        return tilesMode2;
    }

    /**
     * get next integer elements as a cached float array
     *
     * @param processId the process id cache to use
     * @return float array from cache if its already send or data from input stream and adds it to cache.
     * @throws IOException on read error
     */
    public final float[] readCachedFloatArray(int processId) throws IOException {
        // Wire order: byte send/receive type, int hash, then for type 1 an int count, that many
        // floats and an int cache size. The int hash widens to long, so a hash of -1 still equals
        // -1L and turns caching off.
        float[] floatArray = null;
        ItemCache cache = this.processCaches.get(processId);
        byte sendRcvType = this.readByte();
        long hashCode = this.readInt();
        int cacheSize;
        // Type 1 always consumes the trailing cache-size int, even when the hash is -1 and nothing
        // is stored, so the next field stays aligned.
        if (sendRcvType == 1) {
            int length = this.readInt();
            floatArray = new float[length];

            for(int i = 0; i < length; ++i) {
                floatArray[i] = this.readFloat();
            }

            cacheSize = this.readInt();
            if (hashCode != -1L) {
                CacheItem cacheItem = new FloatArrayCacheItem(hashCode, floatArray);
                // The sender's cache-size figure goes to evict before the new item is added; the
                // item must enter both map and queue, since lookups use the map and clearAllCaches
                // releases through the queue.
                cache.evict(cacheSize);
                cache.map.put(cacheItem.key, cacheItem);
                cache.queue.add(cacheItem);
            }
        } else {
            if (sendRcvType == 2) {
                // Type 2 carries no payload; the earlier array is found by hash in this process's
                // cache only, so a hash stored under another process id is not found.
                CacheItem cacheItemTmp = (CacheItem)cache.map.get(hashCode);
                if (cacheItemTmp == null) {
                    Log.e("nubo.VWEInputStream", "readCachedFloatArray. could not find string hash in cache. hashCode=" + hashCode);
                    return null;
                }

                // Kind 8 is the float-array kind this method casts; any other kind under this hash
                // means the hash names a different element type, and null is returned.
                if (cacheItemTmp.kind != 8) {
                    Log.e("nubo.VWEInputStream", "hashCode belong to incorrect NuboCacheItem. This means hashcode collision received from platform." + hashCode);
                    return null;
                }

                floatArray = (float[])cacheItemTmp.getValue();
            } else {
                // Any other type is logged and yields null without reading more bytes.
                CameraLog.logError("readCachedFloatArray. undefined sendRcvType: ", sendRcvType, "nubo.VWEInputStream");
            }
        }

        return floatArray;
    }

    /**
     * Reads a path, either serialized in the stream (and then added to the process cache)
     * or referenced by its hash in the process cache.
     *
     * @param processId the cacheId to use
     * @return the path, or null if absent, not found or malformed
     * @throws IOException on read error
     */
    public final Path readCachedPath(int processId) throws IOException {
        // Wire order: boolean null flag, byte type, long hash; type 1 then carries a
        // length-prefixed byte payload, an int item size and an int cache size, while type 2
        // carries nothing more.
        Path res = null;

        if (readBoolean()) {
            return null;
        }

        ItemCache cache = this.processCaches.get(processId);
        byte sendRcvType = this.readByte();
        long hashCode = this.readLong();
        if (sendRcvType == 1) {
            Path path1 = new Path();
            byte[] bytesArray = this.readByteArray();
            // The payload is little-endian, unlike the surrounding stream: an int point count, an
            // int verb count, an int flags word, two floats per point, then one byte per verb.
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytesArray).order(ByteOrder.LITTLE_ENDIAN);
            int pointsSize = byteBuffer.getInt();
            int verbsSize = byteBuffer.getInt();
            int flags = byteBuffer.getInt();
            // loopLen counts payload bytes consumed, starting after the 12-byte header; for 3
            // points and 4 verbs it ends at 12 + 24 + 4 = 40.
            int loopLen = 12;
            float[] floats = new float[pointsSize * 2];

            int loopLen2;
            for(int i = 0; i < floats.length; ++i) {
                floats[i] = byteBuffer.getFloat();
                loopLen2 = loopLen + 4;
                loopLen = loopLen2;
            }

            byte[] verbs = new byte[verbsSize];

            for(int i = 0; i < verbs.length; ++i) {
                verbs[i] = byteBuffer.get();
                loopLen2 = loopLen + 1;
                loopLen = loopLen2;
            }

            // Up to 3 trailing padding bytes are accepted: with 40 bytes consumed, a payload of 40
            // to 43 bytes is decoded, while one of 44 or more is logged and leaves the result
            // null.
            if (bytesArray.length - loopLen > 3) {
                Log.e("nubo.VWEInputStream", "Error: mismatch sizes len = " + bytesArray.length + "; padding = " + (bytesArray.length - loopLen));
            } else {
                // The flags word holds the fill type from bit 8 up and per-verb switches below:
                // bit 0 enables lines, bit 1 quads, bit 2 cubics. For example 0x105 gives fill
                // type 1, EVEN_ODD, with lines and cubics drawn and quads skipped.
                int fillType = flags >> 8;
                Path.FillType fillType2 = null;
                if (fillType == 0) {
                    fillType2 = Path.FillType.WINDING;
                } else if (fillType == 1) {
                    fillType2 = Path.FillType.EVEN_ODD;
                } else if (fillType == 2) {
                    fillType2 = Path.FillType.INVERSE_WINDING;
                } else if (fillType == 3) {
                    fillType2 = Path.FillType.INVERSE_EVEN_ODD;
                } else {
                    CameraLog.logError("Wrong fillType ", fillType, "nubo.VWEInputStream");
                }

                // An unknown fill type leaves the path empty
                if (fillType2 != null) {
                    path1.setFillType(fillType2);
                    // offset counts points, not floats, so point n sits at floats[n * 2] and
                    // floats[n * 2 + 1].
                    int offset = 0;

                    verbLoop:
                    for(loopLen = 0; loopLen < verbsSize; ++loopLen) {
                        // loopLen is reused here as the verb index.
                        switch(verbs[loopLen]) {
                        case 0:
                            path1.moveTo(floats[offset * 2], floats[offset * 2 + 1]);
                            ++offset;
                            break;
                        case 1:
                            // A disabled line still advances offset past its point, keeping later
                            // verbs matched to their coordinates; disabled quads and cubics skip
                            // their 2 and 3 points the same way.
                            if ((flags & 1) != 0) {
                                path1.lineTo(floats[offset * 2], floats[offset * 2 + 1]);
                            }

                            ++offset;
                            break;
                        case 2:
                            if ((flags & 2) != 0) {
                                path1.quadTo(floats[offset * 2], floats[offset * 2 + 1], floats[(offset + 1) * 2], floats[(offset + 1) * 2 + 1]);
                            }

                            offset += 2;
                            break;
                        case 3:
                            if ((flags & 4) != 0) {
                                path1.cubicTo(floats[offset * 2], floats[offset * 2 + 1], floats[(offset + 1) * 2], floats[(offset + 1) * 2 + 1], floats[(offset + 2) * 2], floats[(offset + 2) * 2 + 1]);
                            }

                            offset += 3;
                            break;
                        case 4:
                            // close takes no point, so offset stays put.
                            path1.close();
                            break;
                        // Verb 5 ends the path early; an unknown verb is logged and also stops the
                        // loop, keeping what was built so far.
                        case 5:
                            break verbLoop;
                        default:
                            Log.e("nubo.VWEInputStream", "Wrong verb type " + verbs[loopLen] + " of point " + loopLen);
                            break verbLoop;
                        }
                    }
                }

                res = path1;
            }

            // Both ints are read for every type-1 path, decoded or not, so the next field starts
            // at the right byte; itemSize becomes the cache item's size instead of a measured one.
            int itemSize = this.readInt();
            int cacheSize = this.readInt();
            // A hash of -1 means the sender asks not to cache this path.
            if (hashCode != -1L) {
                CacheItem cacheItem = new PathCacheItem(hashCode, res, itemSize);
                cache.evict(cacheSize);
                cache.map.put(cacheItem.key, cacheItem);
                cache.queue.add(cacheItem);
            }
        } else if (sendRcvType == 2) {
            // Type 2 looks up the stored path by hash; kind 7 is the path kind this branch casts,
            // and any other kind is treated as a hash clash.
            CacheItem cacheItemTmp = (CacheItem)cache.map.get(hashCode);
            if (cacheItemTmp == null) {
                Log.e("nubo.VWEInputStream", "readCachedPath. could not find path hash in cache. hashCode=" + hashCode);
                return null;
            }

            if (cacheItemTmp.kind != 7) {
                Log.e("nubo.VWEInputStream", "readCachedPath. hashCode belong to incorrect NuboCacheItem. This means hashcode collision received from platform." + hashCode);
                return null;
            }

            res = (Path)cacheItemTmp.getValue();
        } else {
            CameraLog.logError("readCachedPath. undefined sendRcvType: ", sendRcvType, "nubo.VWEInputStream");
        }

        return res;
    }

    /**
     * get next string as cached String or data from input stream and adds it to cache. The string will be <code>null</code>
     * if {@link #readBoolean()} would had returned <code>true</code>
     *
     * @param processId the processId to use
     * @return null if {@link #readBoolean() readBoolean} == true
     * @throws IOException on read error
     */
    public final String readCachedString(int processId) throws IOException {
        // Same header as readCachedPath: null flag, byte type, long hash. Unlike the float and
        // path readers, a type-1 string is followed by its cache-size int only when the hash is
        // not -1.
        String stringTmp = null;
        String result;
        if (this.readBoolean()) {
            result = null;
        } else {
            ItemCache cache = this.processCaches.get(processId);
            byte sendRcvType = this.readByte();
            long hashCode = this.readLong();
            if (sendRcvType == 1) {
                // readUTF reads a 2-byte length then modified UTF-8, so one string carries at most
                // 65,535 encoded bytes.
                stringTmp = this.readUTF();
                String encoded = stringTmp;
                // When NuboParams.withService is set, a value prefixed with #B64# is URL-decoded
                // and then Base64-decoded, and the bytes become a String in the platform default
                // charset; the decoded text, not the wire form, is cached.
                if (NuboParams.withService && stringTmp.startsWith("#B64#")) {
                    encoded = stringTmp.substring("#B64#".length());
                    try {
                        encoded = URLDecoder.decode(encoded, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    stringTmp = new String(Base64.decode(encoded, Base64.DEFAULT));
                }

                if (hashCode != -1L) {
                    int cacheSize = this.readInt();
                    CacheItem cacheItem = new StringCacheItem(hashCode, stringTmp);
                    cache.evict(cacheSize);
                    cache.map.put(cacheItem.key, cacheItem);
                    cache.queue.add(cacheItem);
                }
            } else {
                if (sendRcvType == 2) {
                    // Type 2 lookups accept only kind 6, the string kind this branch casts.
                    CacheItem cacheItemTmp = (CacheItem)cache.map.get(hashCode);
                    if (cacheItemTmp == null) {
                        Log.e("nubo.VWEInputStream", "readCachedString. could not find string hash in cache. hashCode=" + hashCode);
                        return null;
                    }

                    if (cacheItemTmp.kind != 6) {
                        Log.e("nubo.VWEInputStream", "hashCode belongs to incorrect NuboCacheItem. This means hashcode collision received from platform." + hashCode);
                        return null;
                    }

                    stringTmp = (String)cacheItemTmp.getValue();
                } else {
                    CameraLog.logError("readCachedString. undefined sendRcvType: ", sendRcvType, "nubo.VWEInputStream");
                }
            }

            result = stringTmp;
        }

        return result;
    }

    /**
     * Reads a paint whose properties are packed in a long bit field, followed by the optional
     * color, text scale, text skew, shader, typeface and color filter data.
     *
     * @param id the process cache to use for a bitmap shader
     * @return the paint object from the command stream, or null if absent
     * @throws IOException on read error
     */
    public final Paint readPaint(int id) throws IOException {
        // Wire order after the null flag: one long of packed settings, then as its bits require a
        // color int, a text scale float, a text skew float, the shader data, the font strings and
        // bytes, and the color filter ints; each optional value is read only when its bit is set.
        Paint paint = null;

        if (this.readBoolean()) {
            paint = null;
        } else {
            paint = new Paint();
            long params = this.readLong();

            // Bits 0 to 8 go in as raw flags, and bits 0 to 7 are then applied again through their
            // own setters.
            paint.setFlags((int) params & 0x000001ff);

            // 1st byte
            paint.setAntiAlias((params & 1) != 0);
            paint.setFilterBitmap((params & 2) != 0);
            paint.setDither((params & 4) != 0);
            paint.setUnderlineText((params & 8) != 0);
            paint.setStrikeThruText((params & 0x10) != 0);
            paint.setFakeBoldText((params & 0x20) != 0);
            paint.setLinearText((params & 0x40) != 0);
            paint.setSubpixelText((params & 0x80) != 0);

            // Bit layout of the long: 9-11 typeface style, 12-13 paint style, 14-15 cap, 16-17
            // join, 18-19 text alignment; a 2-bit value of 3 matches no case and keeps the Paint
            // default.
            int style = (int) (params >> 12 & 3);
            switch (style) {
                case 0:
                    paint.setStyle(Paint.Style.FILL);
                    break;

                case 1:
                    paint.setStyle(Paint.Style.STROKE);
                    break;

                case 2:
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    break;
            }

            int cap = (int) (params >> 14 & 3);
            switch (cap) {
                case 0:
                    paint.setStrokeCap(Paint.Cap.BUTT);
                    break;

                case 1:
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    break;

                case 2:
                    paint.setStrokeCap(Paint.Cap.SQUARE);
                    break;
            }

            int join = (int) (params >> 16 & 3);
            switch (join) {
                case 0:
                    paint.setStrokeJoin(Paint.Join.MITER);
                    break;

                case 1:
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    break;

                case 2:
                    paint.setStrokeJoin(Paint.Join.BEVEL);
                    break;
            }

            int textAlign = (int) (params >> 18 & 3);
            switch (textAlign) {
                case 0:
                    paint.setTextAlign(Paint.Align.LEFT);
                    break;

                case 1:
                    paint.setTextAlign(Paint.Align.CENTER);
                    break;

                case 2:
                    paint.setTextAlign(Paint.Align.RIGHT);
                    break;
            }

            // Bit 26 is the hinting mode, 0 or 1.
            paint.setHinting((int) (params >> 26 & 1));

            // Bits 27 to 31 hold a PorterDuff ordinal for the transfer mode; an unknown ordinal
            // leaves no transfer mode set.
            PorterDuff.Mode xfermodeMode = getPorterDuff((int) (params >> 27 & 31));
            if (xfermodeMode != null) {
                paint.setXfermode(new PorterDuffXfermode(xfermodeMode));
            }

            // Text size is an integer in bits 32 to 43, 0 to 4095, and stroke width one in bits 44
            // to 51, 0 to 255, so fractions do not survive; for example 0x18 in bits 32-43 gives a
            // text size of 24.
            paint.setTextSize((params >> 32) & 0xfff);
            paint.setStrokeWidth((params >> 44) & 0xff);
            // Bit 56 says a color int follows; without it the paint is opaque black.
            boolean hasColor = (params >> 56 & 1) == 1;
            if (hasColor) {
                int color = this.readInt();
                paint.setColor(color);
                paint.setAlpha(color >> 24 & 0xff);
            } else {
                paint.setColor(Color.BLACK);
                paint.setAlpha(0xff);
            }

            // Bits 52 and 53 say a text scale float and a text skew float follow, read in that
            // order; absent values give scale 1 and skew 0.
            paint.setTextScaleX(((params >> 52 & 1) == 1) ? this.readFloat() : 1.0f);
            if ((params >> 53 & 1) == 1) {
                paint.setTextSkewX(this.readFloat());
            } else {
                paint.setTextSkewX(0.0f);
            }

            // Shader
            int shaderBitMask = (int) (params >> 20 & 63);
            // All six bits 20 to 25 set, value 63, means no shader and nothing is read for it;
            // otherwise bits 24-25 pick the type, bits 20-21 the x tile mode and bits 22-23 the y
            // tile mode.
            if (shaderBitMask != 63) {
                Shader shader = null;
                int shaderType = (int) (params >> 24 & 3);
                Matrix m;
                int[] colors;
                if (shaderType == 1) {
                    // Linear shader
                    float sx = this.readFloat();
                    float sy = this.readFloat();
                    float ex = this.readFloat();
                    float ey = this.readFloat();

                    // Linear wire order: start x, start y, end x, end y, a color count and colors,
                    // a null flag then a stop count and stops, and finally a matrix.
                    int colorsLen = this.readInt();
                    colors = new int[colorsLen];

                    for (int idx = 0; idx < colorsLen; ++idx) {
                        colors[idx] = this.readInt();
                    }

                    float[] stops = null;
                    if (!this.readBoolean()) {
                        int stopsLen = this.readInt();
                        stops = new float[stopsLen];
                        for (int idx = 0; idx < stopsLen; ++idx) {
                            stops[idx] = this.readFloat();
                        }
                    }

                    Shader.TileMode tile = getTilesMode(shaderBitMask & 3);
                    m = this.readMatrix();
                    if (stops != null) {
                        shader = new LinearGradient(sx, sy, ex, ey, colors, stops, tile);
                    } else {
                        // Without stops only the first two colors are used, so the sender must
                        // send at least two.
                        shader = new LinearGradient(sx, sy, ex, ey, colors[0], colors[1], tile);
                    }

                    // readMatrix may give null, which setLocalMatrix treats as the identity.
                    shader.setLocalMatrix(m);
                } else if (shaderType == 2) {
                    // A bitmap shader starts with a null flag; when it is set nothing else is
                    // read, not even a matrix, and the shader stays null.
                    if (!this.readBoolean()) {
                        Bitmap[] bitmap = new Bitmap[1];
                        // The bitmap and its matrix are both read before any check, so a bitmap
                        // that fails to load still leaves the stream aligned for the next field.
                        int result = this.readBitmap(bitmap, id);
                        m = this.readMatrix();

                        Shader.TileMode tileX = DrawCommandReader.getTilesMode(shaderBitMask & 3);
                        Shader.TileMode tileY = DrawCommandReader.getTilesMode((int) (params >> 22 & 3));

                        if (result != -1 && bitmap[0] != null) {
                            if (tileX != null && tileY != null) {
                                shader = new BitmapShader(bitmap[0], tileX, tileY);
                                shader.setLocalMatrix(m);
                            } else {
                                Log.e("nubo.Debugger", "could not read tiles mode of paint shader");
                            }
                        } else {
                            Log.e("nubo.Debugger", "readShader: bitmap could not be retrieved");
                        }
                    } else {
                        Log.e("nubo.Debugger", "could not read bitmap of paint shader");
                    }
                } else if (shaderType == 3) {
                    // Radial shader
                    float cx = this.readFloat();
                    // Radial wire order: center x, center y, radius, colors, optional stops, then
                    // the matrix.
                    float cy = this.readFloat();
                    float rx = this.readFloat();

                    int colorsLen = this.readInt();
                    colors = new int[colorsLen];
                    for (int idx = 0; idx < colorsLen; ++idx) {
                        colors[idx] = this.readInt();
                    }

                    float[] stops = null;
                    if (!this.readBoolean()) {
                        int stopsLen = this.readInt();
                        stops = new float[stopsLen];
                        for (int idx = 0; idx < stopsLen; ++idx) {
                            stops[idx] = this.readFloat();
                        }
                    }

                    Shader.TileMode tile = getTilesMode(shaderBitMask & 3);
                    // RadialGradient needs a positive radius, so zero or less leaves the shader
                    // null; the matrix is still read below to keep the stream aligned.
                    if (rx > 0.0f) {
                        shader = new RadialGradient(cx, cy, rx, colors, stops, tile);
                    }

                    m = this.readMatrix();
                    if (shader != null) {
                        shader.setLocalMatrix(m);
                    } else {
                        shader = null;
                    }
                } else {
                    // Type 0 with a mask other than 63 reads nothing more and clears the shader.
                    Log.e("nubo.Debugger", "Illegal shader type");
                }

                // A null shader here removes any shader from the paint.
                paint.setShader(shader);
            }

            // Read typeface
            int style2 = (int) (params >> 9 & 7);
            // Only styles 0 to 3 load a typeface; values 4 to 7 in bits 9-11 skip every font
            // field, so the sender must not set bits 54 or 55 with them.
            if (style2 >= 0 && style2 <= 3) {
                String stringTmp;
                // Bit 54 says a font string follows; its prefix picks the source: cache for font
                // bytes sent inline, assets for a resource fetched by path, anything else a file
                // path.
                if ((params >> 54 & 1) == 1) {
                    stringTmp = this.readString();
                } else {
                    stringTmp = "";
                }

                Typeface tf = null;

                if (stringTmp.startsWith("cache ")) {
                    // Font is sent as byte array. We want to store it in a file for future usage
                    byte[] fontStream = this.readByteArray();

                    if (!this.cacheDirReady) {
                        File webfontsDir = new File(this.cacheDir, "webfonts");
                        if (!webfontsDir.exists()) {
                            webfontsDir.mkdirs();
                        }
                    }

                    this.cacheDirReady = true;

                    tf = null;
                    // Load font from cache directory
                    String fontFilename = stringTmp.substring("cache ".length()) + ".ttf";
                    File targetFile = new File(this.webfontsDirPath, fontFilename);
                    if (!isInsideDir(new File(this.webfontsDirPath), targetFile)) {
                        Log.e("nubo.VWEInputStream", "readPaint. Illegal font file name: " + fontFilename);
                        stringTmp = "";
                    } else {
                    if (fontStream.length > 0) {
                        Long.valueOf(stringTmp.substring(8), 16);
                        // deleteOnExit asks the VM to remove the file when it exits;
                        // clearAllCaches also deletes these files.
                        targetFile.deleteOnExit();

                        FileOutputStream fileOutputStream = null;
                        try {
                            // The output stream is closed in finally, and a write failure
                            // propagates as IOException out of readPaint.
                            fileOutputStream = new FileOutputStream(targetFile);
                            fileOutputStream.write(fontStream);
                            fileOutputStream.flush();
                        } finally {
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                        }
                    }

                    // The written font is then loaded from its path below
                    stringTmp = this.webfontsDirPath + fontFilename;
                    }
                }

                if (stringTmp.startsWith("assets ")) {
                    // Asset fonts are loaded by getTypefaceFromAsset; on this branch no
                    // family-name string is read.
                    String fontid = stringTmp.substring("assets ".length());
                    tf = this.getTypefaceFromAsset(fontid);
                } else {
                    String familyName = "";

                    // Bit 55 says a family name follows.
                    if ((params >> 55 & 1) == 1) {
                        familyName = this.readString();
                    }

                    // Load font from the given path
                    if (!TextUtils.isEmpty(stringTmp)) {
                        // fontCache is keyed by full path, so a font file is parsed once until
                        // evicted; a path that does not exist gives no typeface.
                        TypefaceEntry typefaceEntry = (TypefaceEntry) fontCache.get(stringTmp);
                        if (typefaceEntry != null) {
                            tf = typefaceEntry.typeface;
                        } else {
                            File fontFile = new File(stringTmp);
                            if (fontFile.exists()) {
                                tf = Typeface.createFromFile(fontFile);
                                typefaceEntry = new TypefaceEntry(tf, (int)fontFile.length());
                                fontCache.put(stringTmp, typefaceEntry);
                            }
                        }
                    }

                    // With no file typeface, the named family, or sans-serif when none was sent,
                    // comes from getSystemTypeface with the style value 0 to 3.
                    if (tf == null) {
                        if (!TextUtils.isEmpty(familyName)) {
                            // Load font by family name.
                            tf = getSystemTypeface(familyName, style2, context);
                        } else {
                            // Load font by default family name.
                            tf = getSystemTypeface("sans-serif", style2, context);
                        }
                    }
                }

                if (tf != null) {
                    paint.setTypeface(tf);
                }
            }

            // Bit 58 selects a PorterDuff color filter with its mode in bits 59 to 63; its color
            // int is read only when that mode resolves.
            boolean hasMatrixColorFilter = (params >> 58 & 1L) == 1L;
            if (hasMatrixColorFilter) {
                int matrixColorFilterPorterDuff = (int)(params >> 59 & 31L);
                PorterDuff.Mode porterDuffMode = DrawCommandReader.getPorterDuff(matrixColorFilterPorterDuff);
                if (porterDuffMode != null) {
                    paint.setColorFilter(new PorterDuffColorFilter(this.readInt(), porterDuffMode));
                }
            }

            // Bit 60 lies inside the mode field above, so it counts as the plain color-filter flag
            // only when bit 58 is clear; two ints then follow, color and then mode.
            boolean hasColorFilter = (params >> 60 & 1L) == 1L;

            if (hasColorFilter && !hasMatrixColorFilter) {
                int color = this.readInt();
                int mode = this.readInt();
                // On Android Q and later the mode is a BlendMode ordinal; earlier versions read it
                // as a PorterDuff ordinal, and an unknown ordinal sets no filter.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    android.graphics.BlendMode blendMode = null;
                    android.graphics.BlendMode[] modes = BlendMode.values();

                    for (int i = 0; i < modes.length; ++i) {
                        android.graphics.BlendMode modeTmp = modes[i];
                        if (modeTmp.ordinal() == mode) {
                            blendMode = modeTmp;
                            break;
                        }
                    }

                    if (blendMode != null) {
                        paint.setColorFilter(new BlendModeColorFilter(color, blendMode));
                    }
                } else {
                    PorterDuff.Mode porterDuffMode = getPorterDuff(mode);
                    if (porterDuffMode != null) {
                        paint.setColorFilter(new PorterDuffColorFilter(color, porterDuffMode));
                    }
                }
            }
        }

        return paint;
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links; the separator
     * appended to the directory keeps a sibling such as webfonts2 from matching the prefix
     * webfonts.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Loads a font from the external resources, downloading it if it is not stored yet.
     *
     * @param fontPath the resource path of the font
     * @return the typeface, or null if it could not be loaded
     */
    private Typeface getTypefaceFromAsset(String fontPath) {
        // An empty path is rejected before any lookup.
        if (fontPath.equals("")) {
            Log.e("nubo.VWEInputStream", "VWEInputStream::getTypefaceFromAsset: bad font path: ".concat(fontPath));
            return null;
        }

        // A cached typeface skips all file and network work.
        TypefaceEntry typefaceEntry = (TypefaceEntry) fontCache.get(fontPath);
        if (typefaceEntry != null) {
            return typefaceEntry.typeface;
        }

        File extResDir = new File(this.cacheDir + "/extres");
        if (!extResDir.exists()) {
            extResDir.mkdirs();
        }

        // The file name comes from ApiUrls.sha256Hex of the path, the same scheme loadAssetBitmap
        // uses, so one path maps to one file in extres.
        String fileName = ApiUrls.sha256Hex(fontPath);
        File fontFile = new File(extResDir, fileName);
        // An existing regular file is used as is; otherwise fetchResourceFromServer must return 1
        // before the file is parsed, and any other result gives null.
        if ((fontFile.exists() && !fontFile.isDirectory()) || this.fetchResourceFromServer(fontFile, fontPath) == 1) {
            Typeface tf = Typeface.createFromFile(fontFile.getPath());
            fontCache.put(fontPath, new TypefaceEntry(tf, (int) fontFile.length()));
            return tf;
        }

        return null;
    }

    /**
     * get next string or null if {@link #readBoolean()} would had returned <code>true</code>.
     * @return null or string from {@link #readUTF}
     * @throws IOException on error
     */
    public final String readString() throws IOException {
        // Wire form: boolean null flag, then readUTF's 2-byte length and modified UTF-8 bytes; the
        // #B64# handling matches readCachedString.
        String res;
        if (this.readBoolean()) {
            res = null;
        } else {
            res = this.readUTF();
            if (NuboParams.withService && res.startsWith("#B64#")) {
                String actual = res.substring("#B64#".length());

                try {
                    actual = URLDecoder.decode(actual, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                res = new String(Base64.decode(actual, Base64.DEFAULT));
            }
        }

        return res;
    }

    /**
     * Called after out-of-memory errors; logs heap use and empties only the large bitmap cache,
     * leaving process caches in place.
     */
    public final void releaseLargeBitmaps() {
        // Figures are in MiB: totalMemory is heap already allocated, freeMemory its unused part,
        // maxMemory the ceiling; for example 64 MiB allocated of a 256 MiB ceiling logs
        // percentAllocated 0.25.
        float allocatedMemory = Runtime.getRuntime().totalMemory() / 1048576.0F;
        float freeMemory = Runtime.getRuntime().freeMemory() / 1048576.0F;
        float totalMemory = 1.0F * (Runtime.getRuntime().maxMemory() / 1048576.0F);
        float percentAllocated = allocatedMemory * 1.0F / totalMemory;
        float percentFree = 1.0F * freeMemory / totalMemory;
        Log.d("nubo.VWEInputStream", "releaseLargebitmapsMem. percentAllocated: " + percentAllocated + ", percentFree: " + percentFree + ", allocatedMemory: " + allocatedMemory + ", freeMemory: " + freeMemory);
        if (this.largeBitmapCache != null) {
            this.largeBitmapCache.clear();
        }
    }

    /**
     * Reads a JSON string and converts it to a bundle.
     * @return the bundle, or null if the string is absent or not valid JSON
     * @throws IOException on error
     */
    public final Bundle readBundle() throws IOException {
        // An absent string becomes a null bundle without parsing.
        String bundleJsonString = readString();
        if(bundleJsonString == null) {
            return null;
        }
        try {
            java.lang.Object jObject = new JSONObject(bundleJsonString);
            Bundle bundle = jsonToBundle((JSONObject)jObject);
            return bundle;
        }catch(JSONException e) {
            Log.e("nubo.VWEInputStream", "Error parsing json represntation of bundle: " + bundleJsonString, e);
            return null;
        }

    }

    /**
     * Reads an int length then exactly that many bytes; zero gives an empty array, and if
     * allocation fails the method returns null without reading the payload.
     */
    public final byte[] readByteArray() throws IOException {
        int length = this.readInt();
        byte[] result = null;

        try {
            result = new byte[length];
            if (length > 0) {
                this.readFully(result, 0, length);
            }
            return result;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * Converts each key by the simple class name of its parsed value; parsing JSON text gives
     * Integer or Long for whole numbers and Double for others, so the Float branches are reached
     * only by values put as Float.
     */
    public static Bundle jsonToBundle(JSONObject jsonObject) throws JSONException{
        Bundle bundle = new Bundle();
        java.lang.Object object;
        Iterator iter = jsonObject.keys();
        while(iter.hasNext()) {
            String key = (String)iter.next();
            object = jsonObject.get(key);
            String objectClass = object.getClass().getSimpleName();
            if(objectClass.equals("String")) {
                bundle.putString(key, (String)object);
            }else if(objectClass.equals("Integer")) {
                bundle.putInt(key, (Integer)object);
            }else if(objectClass.equals("Long")) {
                bundle.putLong(key, (Long)object);
            }else if(objectClass.equals("Float")) {
                bundle.putFloat(key, (Float)object);
            }else if(objectClass.equals("JSONArray")) {
                // The element type of an array comes from its first element only; an empty array
                // adds no key.
                JSONArray jsonArray = (JSONArray)object;
                if(jsonArray.length() > 0) {
                    java.lang.Object first = jsonArray.opt(0);
                    objectClass = first.getClass().getSimpleName();
                    if(objectClass.equals("String")) {
                        String[] strings = new String[jsonArray.length()];
                        for(int i = 0; i < jsonArray.length(); ++i) {
                            try {
                                strings[i] = jsonArray.getString(i);
                            }catch(JSONException e) {
                                Log.e("nubo.VWEInputStream", "Unable to parse json array", e);
                                strings[i] = "";
                            }
                        }
                        bundle.putStringArray(key, strings);
                    }else if(objectClass.equals("Integer")) {
                        // Integer elements are parsed back from their string form, so each later
                        // element must also parse as an int.
                        int[] ints = new int[jsonArray.length()];
                        for(int i = 0; i < jsonArray.length(); ++i) {
                            try {
                                ints[i] = Integer.parseInt(jsonArray.getString(i));
                            }catch(JSONException e) {
                                Log.e("nubo.VWEInputStream", "Unable to parse json array", e);
                                ints[i] = 0;
                            }
                        }
                        bundle.putIntArray(key, ints);
                    }else if (objectClass.equals("Float")) {
                        float[] floats = new float[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            try {
                                floats[i] = Float.parseFloat(jsonArray.getString(i));
                            } catch (JSONException e) {
                                Log.e("nubo.VWEInputStream", "Unable to parse json float array", e);
                                floats[i] = 0;
                            }
                        }
                        bundle.putFloatArray(key, floats);
                    }else if(objectClass.equals("Double")) {
                        // Double arrays are stored as float arrays, so values keep only float
                        // precision and range.
                        float[] floats = new float[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            try {
                                floats[i] = Float.parseFloat(jsonArray.getString(i));
                            } catch (JSONException e) {
                                Log.e("nubo.VWEInputStream", "Unable to parse json float array", e);
                                floats[i] = 0;
                            }
                        }
                        bundle.putFloatArray(key, floats);
                    }else if(objectClass.equals("Boolean")) {
                        boolean[] bools = new boolean[jsonArray.length()];
                        for(int i = 0; i < jsonArray.length(); ++i) {
                            try {
                                bools[i] = Boolean.parseBoolean(jsonArray.getString(i));
                            }catch(JSONException e) {
                                Log.e("nubo.VWEInputStream", "Unable to parse json array", e);
                                bools[i] = false;
                            }
                        }
                        bundle.putBooleanArray(key, bools);
                    }else {
                        Log.e("nubo.VWEInputStream", "Unable to parse array of type: " + objectClass);
                    }
                }
            }else if(objectClass.equals("Boolean")) {
                bundle.putBoolean(key, (Boolean)object);
            }else if(objectClass.equals("JSONObject")) {
                // Nested objects recurse, giving one inner bundle per JSON level.
                Bundle innerBundle = jsonToBundle((JSONObject)object);
                Log.e("nubo.VWEInputStream", "Parse json key as bundle: " + key);
                bundle.putBundle(key, innerBundle);
            }else if(objectClass.equals("Double")) {
                bundle.putDouble(key, (Double)object);
            }else {
                // Any other value is stored as the string of its class's simple name.
                bundle.putString(key, object.getClass().getSimpleName());
            }
        }
        return bundle;
    }

    public final Matrix readMatrix() throws IOException {
        // Wire form: boolean null flag, a mask byte, then one float per set bit among bits 0 to 6;
        // a mask of 0 gives the identity matrix.
        Matrix m = null;
        if (this.readBoolean()) {
            m = null;
        } else {
            m = new Matrix();
            byte bitMask = readByte();
            if (bitMask != 0) {
                // Bits 0 to 5 fill cells 0 to 5, scale x, skew x, translate x, skew y, scale y,
                // translate y; bit 6 fills cell 8. Missing scales and cell 8 default to 1, other
                // cells to 0, and cells 6 and 7 are always 0. For example mask 0x05 reads two
                // floats, into scale x and translate x.
                float[] mat = new float[9];
                for (int i = 0; i < 7; ++i) {
                    if (((bitMask >> i) & 1) == 1) {
                        float f = readFloat();
                        switch (i) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                mat[i] = f;
                                break;
                            case 6:
                                // Stored in the last matrix cell
                                mat[8] = f;
                                break;
                        }
                    } else {
                        switch (i) {
                            case 0:
                            case 4:
                                mat[i] = 1;
                                break;
                            case 6:
                                mat[8] = 1;
                                break;
                        }
                    }
                }

                m.setValues(mat);
            }
        }

        return m;
    }

    public final Rect readRect() throws IOException {
        // Four ints after the null flag, in the order left, top, right, bottom.
        Rect rect = null;
        if (this.readBoolean()) {
            rect = null;
        } else {
            rect = new Rect();
            rect.left = this.readInt();
            rect.top = this.readInt();
            rect.right = this.readInt();
            rect.bottom = this.readInt();
        }

        return rect;
    }

    /**
     * Reads exactly bufferLen encoded image bytes into the shared buffer and decodes them with
     * decodeOptions; gives null when decoding fails, and a decode out-of-memory error is handled
     * here after the bytes are already consumed.
     */
    public final Bitmap readColorBitmap(int bufferLen) throws IOException {
        Bitmap bitmap = null;

        try {
            // The buffer grows to the largest payload seen and never shrinks.
            if (bufferLen > this.bufferCapacity) {
                this.bufferCapacity = bufferLen;
                this.bufferBytes = new byte[bufferLen];
            }

            // readFully blocks until every byte arrives and throws EOFException if the stream ends
            // first.
            readFully(bufferBytes, 0, bufferLen);

            System.currentTimeMillis();
            bitmap = BitmapFactory.decodeByteArray(bufferBytes, 0, bufferLen, this.decodeOptions);
        } catch (OutOfMemoryError memError) {
            this.releaseLargeBitmaps();
            Log.e("nubo.VWEInputStream", "readFullBitmap(color). e=", memError);
        }

        return bitmap;
    }

    /**
     * Returns the fetch thread's result, which callers treat as success when it is 1, or 0 when
     * the path has no slash, was already requested, or lacks an app name or file part.
     */
    public final int fetchResourceFromServer(File f, String fullResPath) {
        if (!fullResPath.contains("/")) {
            return 0;
        } else {
            // Leading slashes are stripped so /a/b and a/b count as the same request.
            while (fullResPath.startsWith("/")) {
                fullResPath = fullResPath.substring(1);
            }

            if (this.fetchedResources.containsKey(fullResPath)) {
                Log.e("nubo.VWEInputStream", "Resource already fetched: " + fullResPath);
                return 0;
            } else {
                // Recorded before the fetch, so even a failed or timed-out path is not requested
                // again by this reader.
                this.fetchedResources.put(fullResPath, true);
                // Example: extres/pkg/img/a.png splits into extres and pkg/img/a.png, and the
                // extres segment is dropped, giving app name pkg and resource path img/a.png.
                String[] resPathParts = fullResPath.split("/", 2);
                if (resPathParts[0].contains("extres") && resPathParts[1].contains("/")) {
                    resPathParts = resPathParts[1].split("/", 2);
                }

                String appName = resPathParts[0];
                String resourcePath = resPathParts[1];
                // The URL is /getResource?packageName= with the app name, then &fileName= with the
                // resource path, appended through the helper builders; the session id is added
                // when NuboParams.withService is set.
                String url = UrlBuilder.encodeAndAppend(resourcePath, ParamAppender.encodeAndAppendWithSeparator(appName, StringAppender.appendToken("/getResource?packageName=", new StringBuilder()), "&fileName="));
                if (NuboParams.withService) {
                    url = ApiUrls.withSessionId(url);
                }

                // A path such as pkg/ leaves an empty file part and is refused after the URL is
                // built, without starting a thread.
                if (!TextUtils.isEmpty(resPathParts[0]) && !TextUtils.isEmpty(resPathParts[1])) {
                    // One-element arrays are handed to the fetch thread to carry its result and
                    // its pending state back to this method.
                    int[] fetchResult = {0};
                    int[] pending = {1};
                    Thread thread = new ResourceCallback(this, url, fetchResult, f, pending);
                    int result;
                    // Wait up to two seconds for the fetch thread and interrupt it if it is still pending
                    synchronized (waitLock) {
                        try {
                            thread.start();
                            // wait releases waitLock and returns after a notify or after 2000 ms
                            // at most; a thread still pending is then interrupted and the result
                            // read at that moment, which stays 0 unless the thread set it.
                            waitLock.wait(2000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (pending[0] == 1) {
                            thread.interrupt();
                        }
                        result = fetchResult[0];
                    }
                    return result;
                }

                Log.e("nubo.VWEInputStream", "getResourceFromMGMT. Illegal fullResPath: " + fullResPath);
                return 0;
            }
        }
    }

    public final MediaFormat readMediaFormat() throws IOException {
        // Wire form: an int entry count, then per entry a key string, a type string holding a Java
        // class name, and a value read to match that type; an unknown type consumes no value
        // bytes.
        MediaFormat res = new MediaFormat();
        int size = this.readInt();

        for(int i = 0; i < size; ++i) {
            String key = this.readString();
            String type = this.readString();
            if (type.equals("java.lang.Integer")) {
                res.setInteger(key, this.readInt());
            } else if (type.equals("java.lang.Long")) {
                res.setLong(key, this.readLong());
            } else if (type.equals("java.lang.Float")) {
                res.setFloat(key, this.readFloat());
            } else if (type.equals("java.lang.String")) {
                // String values use readString and so may be null.
                res.setString(key, this.readString());
            } else if (type.equals("java.nio.ByteBuffer")) {
                res.setByteBuffer(key, ByteBuffer.wrap(this.readByteArray()));
            } else {
                Log.e("nubo.VWEInputStream", "readMediaFormat unknown type " + type + " of key " + key);
            }
        }

        return res;
    }

    public final RectF readRectF() throws IOException {
        // Four floats after the null flag, in the order left, top, right, bottom.
        RectF rect = null;
        if (this.readBoolean()) {
            rect = null;
        } else {
            rect = new RectF();
            rect.left = this.readFloat();
            rect.top = this.readFloat();
            rect.right = this.readFloat();
            rect.bottom = this.readFloat();
        }

        return rect;
    }

    public static Typeface getSystemTypeface(String familyName, int style, Context context) {
        // The whole lookup and build runs under the static map's lock, so the shared font families
        // are built at most once and concurrent callers wait for each other.
        synchronized (DrawCommandReader.typefaceCache) {
            // Example key: sans-serif with style 1 gives sans-serif_1.
            String key = familyName + "_" + style;
            Typeface typeface = (Typeface) DrawCommandReader.typefaceCache.get(key);

            if (typeface != null) {
                return typeface;
            }

            // On Android Q and later, sans-serif is built from bundled fonts: a regular default
            // family, a fallback family of two more bundled fonts, then the system sans-serif for
            // glyphs neither covers.
            if (familyName.equals("sans-serif") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    // The families are static, so they are loaded once for every reader in the
                    // process.
                    if (DrawCommandReader.defaultFamily == null) {
                        Log.i("nubo.VWEInputStream", "getSystemTypeface. loading custom fonts");

                        // Load default font
                        Font robotoFont = new Font.Builder(context.getResources(), R.font.robotoregular).build();
                        DrawCommandReader.defaultFamily = new FontFamily.Builder(robotoFont).build();

                        // Load fallback fonts
                        Font fallback1 = new Font.Builder(context.getResources(), R.font.notosanskrregular).build();
                        Font fallback2 = new Font.Builder(context.getResources(), R.font.notosanskrbold).build();
                        DrawCommandReader.fallbackFamily = new FontFamily.Builder(fallback1)
                                .addFont(fallback2)
                                .build();
                    }

                    // Find font style.
                    // style 0: normal, 1: bold, 2: italic, 3: bold-italic
                    FontStyle fontStyle;
                    switch (style) {
                        case 1: // Bold
                            fontStyle = new FontStyle(FontStyle.FONT_WEIGHT_BOLD, FontStyle.FONT_SLANT_UPRIGHT);
                            break;
                        case 2: // italic
                            fontStyle = new FontStyle(FontStyle.FONT_WEIGHT_NORMAL, FontStyle.FONT_SLANT_ITALIC);
                            break;
                        case 3: // Bold + italic
                            fontStyle = new FontStyle(FontStyle.FONT_WEIGHT_BOLD, FontStyle.FONT_SLANT_ITALIC);
                            break;
                        default: // normal
                            fontStyle = new FontStyle(FontStyle.FONT_WEIGHT_NORMAL, FontStyle.FONT_SLANT_UPRIGHT);
                            break;
                    }

                    Log.i("nubo.VWEInputStream", "getSystemTypeface. Create font family: " + familyName + ", style: " + style + ", fontStyle: " + fontStyle.toString());

                    // Create font family
                    typeface = new Typeface.CustomFallbackBuilder(DrawCommandReader.defaultFamily)
                            .addCustomFallback(DrawCommandReader.fallbackFamily)
                            .setSystemFallback("sans-serif")
                            .setStyle(fontStyle)
                            .build();
                } catch (IOException io) {
                    // If the bundled fonts fail to load, typeface stays null and the platform
                    // lookup below is used.
                    Log.e("nubo.VWEInputStream", "getSystemTypeface. could not find custom fonts", io);
                }
            }

            // Typeface.create serves every other family and Android versions before Q.
            if (typeface == null) {
                typeface = Typeface.create(familyName, style);
            }

            // Stored so later calls with the same family and style get the same object.
            typefaceCache.put(key, typeface);
            return typeface;
        }
    }

    /**
     * Reads a bitmap into bitmaps[0]: a full bitmap, a cached one, a resource or asset bitmap,
     * or a diff against the previously sent bitmap.
     *
     * @param bitmaps   receives the bitmap
     * @param processId the id to use of process
     * @return 1 if a bitmap was read, else 0
     * @throws IOException if reading from {@link #in} throws IOException
     */
    public final int readBitmap(Bitmap[] bitmaps, int processId) throws IOException {
        // The out slot is cleared first so a bitmap left by the caller never survives an early
        // return.
        bitmaps[0] = null;
        // A true null flag means no bitmap and nothing more is read; otherwise a type byte picks
        // the source: 1 full encoded bitmap, 2 cached by hash, 3 resource, 4 asset, 5 diff against
        // the process's last bitmap.
        if (!readBoolean()) {
            byte sendRcvType = this.readByte();
            if (sendRcvType == 1) {
                // Type 1 wire order: long hash, a config byte when the cached revision is at least
                // 80, a density int when it is at least 270, an int length, the encoded bytes, and
                // an int cache size.
                long hashCode = this.readLong();
                byte bitmapConfig;

                if (ClientApp.getCachedRevision() >= 80) {
                    bitmapConfig = this.readByte();
                } else {
                    bitmapConfig = 5;
                }

                int bitmapDensity = 0;
                if (ClientApp.getCachedRevision() >= 270) {
                    bitmapDensity = this.readInt();
                }

                Bitmap.Config config = null;
                // Config codes 1, 3, 4 and 5 map to ALPHA_8, RGB_565, ARGB_4444 and ARGB_8888; any
                // other code leaves null, which lets the decoder choose.
                switch(bitmapConfig) {
                case 1:
                    config = Bitmap.Config.ALPHA_8;
                    break;
                case 3:
                    config = Bitmap.Config.RGB_565;
                    break;
                case 4:
                    config = Bitmap.Config.ARGB_4444;
                    break;
                case 5:
                    config = Bitmap.Config.ARGB_8888;
                    break;
                default:
                    CameraLog.logError("ordinalToBitmapConfig. Undefined bitmap config. config: ", bitmapConfig, "nubo.VWEInputStream");
                }

                // Set on the shared options so readColorBitmap decodes with it; the same value is
                // stored in byte-array cache items.
                this.decodeOptions.inPreferredConfig = config;
                int bufferLen = this.readInt();
                Bitmap result = null;

                try {
                    result = this.readColorBitmap(bufferLen);
                } catch (OutOfMemoryError memError) {
                    this.releaseLargeBitmaps();
                    Log.e("nubo.VWEInputStream", "readFullBitmap. e=", memError);
                    this.readInt(); // skip size
                    return 0;
                }

                try {
                    bitmaps[0] = result;
                } catch (OutOfMemoryError memError) {
                    this.releaseLargeBitmaps();
                    Log.e("nubo.VWEInputStream", "readFullBitmap. e=", memError);
                    this.readInt(); // skip size
                    return 0;
                }
                // A failed decode still consumes the trailing cache-size int so the next field
                // starts at its byte.
                if (result == null) {
                    Log.e("nubo.VWEInputStream", "readFullBitmap. failed to decode bitmap from stream. hashCode: " + hashCode);
                    this.readInt(); // skip size
                    return 0;
                } else {
                    // A density of 0, the value used when the revision is below 270, keeps the
                    // decoder's density.
                    if (bitmapDensity > 0) {
                        result.setDensity(bitmapDensity);
                    }
                    int cacheSize = this.readInt();

                    int bmpSize = 0;
                    Bitmap bitmap = bitmaps[0];
                    if (bitmap != null) {
                        // Size is row bytes times height: 1080 ARGB_8888 pixels give 4,320 row
                        // bytes, and 1,920 rows give 8,294,400 bytes.
                        bmpSize = bitmap.getRowBytes() * bitmap.getHeight();
                    }

                    // A hash of -1 means the sender does not cache this bitmap.
                    if (hashCode != -1L) {
                        CacheItem cacheItem;

                        // Add to caches
                        if (bmpSize > this.largeBitmapThreshold) {
                            // Above the threshold the process cache keeps a copy of the encoded
                            // bytes just read instead of pixels; an 8,294,400 byte bitmap against
                            // a 414,720 threshold takes this branch.
                            byte[] colorBytesArray = Arrays.copyOf(this.bufferBytes, bufferLen);
                            cacheItem = new ByteArrayCacheItem(hashCode, colorBytesArray, this.decodeOptions.inPreferredConfig, bitmapDensity);

                            // Also keep the decoded bitmap in the large bitmap cache
                            CacheItem cacheBmpItem = this.largeBitmapCache.find(hashCode);
                            if (cacheBmpItem == null) {
                                try {
                                    this.largeBitmapCache.put(new BitmapCacheItem(hashCode, bitmaps[0]));
                                } catch (OutOfMemoryError oom) {
                                    Log.e("nubo.VWEInputStream", "readFullBitmap e=", oom);
                                }
                            }
                        } else {
                            // Bitmaps at or below the threshold are stored decoded.
                            cacheItem = new BitmapCacheItem(hashCode, bitmaps[0]);
                        }

                        ItemCache cache = this.processCaches.get(processId);
                        // Eviction runs before insertion, and the item enters both map and queue
                        // as in the other cached readers.
                        cache.evict(cacheSize);
                        cache.map.put(cacheItem.key, cacheItem);
                        cache.queue.add(cacheItem);
                    } else {
                        // Clear the large bitmap cache when an uncached bitmap exceeds its size
                        if (bmpSize > this.largeBitmapCache.maxSize) {
                            this.largeBitmapCache.clear();
                        }
                    }

                    return 1;
                }
            } else {
                CacheItem cacheItemWrapper;
                if (sendRcvType == 2) {
                    // Type 2 wire form is only a long hash, looked up in this process's cache.
                    long hashCode = this.readLong();
                    ItemCache usedCache = this.processCaches.get(processId);
                    cacheItemWrapper = (CacheItem) usedCache.map.get(hashCode);

                    // Large bitmaps are cached as raw bytes; prefer the decoded copy
                    if (cacheItemWrapper != null && cacheItemWrapper.kind == 4) {
                        // For kind 4 a decoded copy in the large bitmap cache wins; otherwise the
                        // item's value is taken as a Bitmap and put into the large cache for the
                        // next reference.
                        CacheItem largeBmpCacheItem = this.largeBitmapCache.find(hashCode);
                        if (largeBmpCacheItem != null) {
                            cacheItemWrapper = largeBmpCacheItem;
                        } else {
                            bitmaps[0] = (Bitmap) cacheItemWrapper.getValue();
                            if (bitmaps[0] == null) {
                                Log.e("nubo.VWEInputStream", "readCachedBitmap bitmap is null");
                                return 0;
                            }
                            try {
                                this.largeBitmapCache.put(new BitmapCacheItem(hashCode, bitmaps[0]));
                            } catch (OutOfMemoryError e1) {
                                this.releaseLargeBitmaps();
                                Log.e("nubo.VWEInputStream", "readCachedBitmap e=", e1);
                            }
                        }
                    }

                    if (cacheItemWrapper == null) {
                        Log.e("nubo.VWEInputStream", "could not find bitmap hash in bitmap cache. hashCode=" + hashCode);
                        return 0;
                    }

                    // Kinds other than 1 and 4 mean the hash names some other element type, and 0
                    // is returned.
                    if (cacheItemWrapper.kind != 1 && cacheItemWrapper.kind != 4) {
                        Log.e("nubo.VWEInputStream", "hashCode belong to incorrect NuboCacheItem. This means hashcode collision received from platform." + hashCode);
                        return 0;
                    }

                    // Filled here only when the kind-4 branch has not already supplied the bitmap.
                    if (bitmaps[0] == null) {
                        bitmaps[0] = (Bitmap) cacheItemWrapper.getValue();
                    }

                    if (bitmaps[0] == null) {
                        Log.e("nubo.VWEInputStream", "readBitmapCache Error. could not find in cache");
                        return 0;
                    }

                    return 1;
                } else if (sendRcvType == 3) {
                    // read bitmap from resource.
                    int resId = this.readInt();
                    // Type 3 wire form: an int resource id, used only in the log, then a path
                    // string; an empty or absent path reads nothing more and gives 0.
                    String resPath = this.readString();

                    if (resPath != null && !resPath.equals("")) {
                        // The key is extres/ plus the path, for example
                        // extres/pkg/drawable/icon.png, the same key the global resource cache
                        // uses.
                        this.pathBuilder.setLength(0);
                        this.pathBuilder.append("extres/").append(resPath);
                        if (loadAssetBitmap(bitmaps, this.pathBuilder) == 0) {
                            // When the loader fails, the global cache is checked again under its
                            // lock, creating the LRU cache if none exists; the package name is the
                            // first path segment and only appears in the log.
                            String packageName = resPath.split(File.separator)[0];
                            String resourceKey = this.pathBuilder.toString();

                            Bitmap resourceBitmap = null;
                            synchronized (this.globalResCache) {
                                if (TextUtils.isEmpty(resourceKey)) {
                                    Log.e("nubo.GlobalResCache", "get. Illegal fileName: " + resourceKey);
                                } else {
                                    LruCache bitmapCache = this.globalResCache.bitmapCache;
                                    if (bitmapCache == null) {
                                        this.globalResCache.bitmapCache = new BitmapLruCache(this.globalResCache);
                                    } else {
                                        resourceBitmap = (Bitmap) bitmapCache.get(resourceKey);
                                    }
                                }
                            }
                            bitmaps[0] = resourceBitmap;

                            if (bitmaps[0] == null) {
                                CameraLogBuilder.logValue(new StringBuilder("VWEInputStream::readResourceBitmap Error. could not find in resource. packName=").append(packageName).append(", resPath=").append(resPath).append(", resId="), resId, "nubo.Debugger");
                                return 0;
                            }
                        }

                        return 1;
                    } else {
                        Log.e("nubo.Debugger", "readBitmapFromExtRes. Illegal input.  resPath=" + resPath);
                        return 0;
                    }
                } else if (sendRcvType == 4) {
                    // Type 4 wire form is only the path string, loaded through the same extres/
                    // key with no second cache lookup.
                    String resPath = this.readString();
                    this.pathBuilder.setLength(0);
                    this.pathBuilder.append("extres/").append(resPath);

                    if (loadAssetBitmap(bitmaps, this.pathBuilder) == 0) {
                        Log.e("nubo.Debugger", "VWEInputStream::readAssetBitmap Error. could not find in asset. resPath=" + resPath);
                        return 0;
                    }

                    return 1;
                } else if (sendRcvType == 5) {
                    // Type 5 wire order: an int count and that many ints of row ranges, a long
                    // hash, the config byte and density int under the same revision rules as type
                    // 1, an int length, the encoded diff image, and an int cache size.
                    int diffLen = this.readInt();
                    int[] diffIndicator = new int[diffLen];
                    for(int i = 0; i < diffLen; ++i) {
                        diffIndicator[i] = this.readInt();
                    }

                    long hashCode = this.readLong();

                    byte bitmapConfig;
                    if (ClientApp.getCachedRevision() >= 80) {
                        bitmapConfig = this.readByte();
                    } else {
                        bitmapConfig = 5;
                    }

                    int bitmapDensity = 0;
                    if (ClientApp.getCachedRevision() >= 270) {
                        bitmapDensity = this.readInt();
                    }

                    // Load image based on configuration.
                    if (bitmapConfig > 0) {
                        // Set configuration.
                        Bitmap.Config config = null;
                        // Unlike type 1, a config byte of 0 or less sets no preferred config at
                        // all.
                        switch(bitmapConfig) {
                            case 1:
                                config = Bitmap.Config.ALPHA_8;
                                break;
                            case 3:
                                config = Bitmap.Config.RGB_565;
                                break;
                            case 4:
                                config = Bitmap.Config.ARGB_4444;
                                break;
                            case 5:
                                config = Bitmap.Config.ARGB_8888;
                                break;
                            default:
                                CameraLog.logError("ordinalToBitmapConfig. Undefined bitmap config. config: ", bitmapConfig, "nubo.VWEInputStream");
                        }
                        this.decodeOptions.inPreferredConfig = config;
                    } else {
                        this.decodeOptions.inPreferredConfig = null;
                    }


                    int bufferLen = this.readInt();
                    ItemCache cache = this.processCaches.get(processId);
                    // The last bitmap stored for this process is the base that diff rows are
                    // merged into.
                    Bitmap prevBitmap = cache.bitmap;
                    if (bufferLen != 0) {
                        try {
                            bitmaps[0] = this.readColorBitmap(bufferLen);
                        } catch (OutOfMemoryError memError) {
                            this.releaseLargeBitmaps();
                            Log.e("nubo.VWEInputStream", "readFullBitmap. e=", memError);
                            this.readInt(); // skip size
                            return 0;
                        }
                    } else { // zero length means that bitmap did not change, using last sent bitmap
                        if (prevBitmap != null) {
                            bitmaps[0] = prevBitmap;
                            this.readInt(); // skip size
                            return 1;
                        }
                    }

                    Bitmap diffImg = bitmaps[0];

                    // Also reached when the length is 0 and the process has no earlier bitmap.
                    if (diffImg == null) {
                        Log.e("nubo.VWEInputStream", "readDiffBitmap. failed to decode bitmap from stream. hashCode: " + hashCode);
                        this.readInt(); // skip size
                        return 0;
                    }

                    if (bitmapDensity > 0) {
                        diffImg.setDensity(bitmapDensity);
                    }

                    int cacheSize = this.readInt();

                    // Merging needs an earlier bitmap and at least one range; otherwise the
                    // decoded image is used as a whole bitmap.
                    if (prevBitmap != null && diffLen > 0) {
                        // Rows are copied as whole byte rows, so both images must share a row
                        // size.
                        if (prevBitmap.getRowBytes() != diffImg.getRowBytes()) {
                            Log.e("nubo.VWEInputStream", "readDiffBitmap. Error prevImage row size is diffrent than diff image!");
                            return 0;
                        }

                        int len = prevBitmap.getByteCount();
                        int rowBytes = prevBitmap.getRowBytes();
                        int rowCount = prevBitmap.getHeight();

                        // Each scratch buffer is kept and reset when its capacity matches the byte
                        // count; otherwise a direct buffer of the new size is allocated.
                        if (this.targetPixels == null || this.targetPixels.capacity() != len) {
                            this.targetPixels = ByteBuffer.allocateDirect(len);
                        } else {
                            this.targetPixels.clear();
                        }

                        diffImg.copyPixelsToBuffer(this.targetPixels);
                        byte[] diffStaleByteArray = this.targetPixels.array();

                        if (this.previousPixels == null || this.previousPixels.capacity() != len) {
                            this.previousPixels = ByteBuffer.allocateDirect(len);
                        } else {
                            this.previousPixels.clear();
                        }

                        prevBitmap.copyPixelsToBuffer(this.previousPixels);
                        byte[] prevByteArray = this.previousPixels.array();

                        if (this.resultPixels == null || this.resultPixels.capacity() != len) {
                            this.resultPixels = ByteBuffer.allocateDirect(len);
                        } else {
                            this.resultPixels.clear();
                        }

                        byte[] resultByteArray = this.resultPixels.array();
                        // sourceRowIdx walks rows of the decoded diff image, resultRowIdx rows of
                        // the merged output.
                        int sourceRowIdx = 0;
                        int resultRowIdx = 0;

                        // Ranges come in triples of shift, first row and last row: rows before the
                        // first row come from the diff image, then rows first through last
                        // inclusive come from the earlier bitmap at row minus shift. Example: (2,
                        // 5, 9) fills result rows 0 to 4 from diff rows 0 to 4, then rows 5 to 9
                        // from earlier rows 3 to 7. A trailing incomplete triple is ignored.
                        for(int i = 0; i < diffIndicator.length - 2; i = i + 3) {
                            int start = diffIndicator[i];
                            int end = diffIndicator[i + 1];
                            int count = diffIndicator[i + 2];
                            if (resultRowIdx < end) {
                                int diff = end - resultRowIdx;
                                System.arraycopy(diffStaleByteArray, sourceRowIdx * rowBytes, resultByteArray, resultRowIdx * rowBytes, rowBytes * diff);
                                sourceRowIdx += diff;
                                resultRowIdx += diff;
                            }

                            int diff = count - end + 1;
                            System.arraycopy(prevByteArray, (end - start) * rowBytes, resultByteArray, end * rowBytes, rowBytes * diff);
                            resultRowIdx += diff;
                        }

                        // Rows after the last range come from the remaining diff rows.
                        if (resultRowIdx < rowCount) {
                            int diff = rowCount - resultRowIdx;
                            System.arraycopy(diffStaleByteArray, sourceRowIdx * rowBytes, resultByteArray, resultRowIdx * rowBytes, rowBytes * diff);
                            sourceRowIdx += diff;
                            resultRowIdx += diff;
                        }

                        // When the diff image holds exactly the rows it contributes, both
                        // remainders are 0; any other figure is only logged.
                        int remainingBytesInBuff = diffImg.getByteCount() - sourceRowIdx * rowBytes;
                        int remainingBytesInTarget = prevBitmap.getByteCount() - resultRowIdx * rowBytes;
                        if (remainingBytesInBuff != 0 || remainingBytesInTarget != 0) {
                            Log.e("nubo.VWEInputStream", "readDiffBitmap. remaining buffer: " + remainingBytesInBuff + ", remainingBytesInTarget: " + remainingBytesInTarget);
                        }

                        // The merged pixels go into a new bitmap with the earlier bitmap's size
                        // and config, which replaces the out value.
                        Bitmap tmp = Bitmap.createBitmap(prevBitmap.getWidth(), prevBitmap.getHeight(), prevBitmap.getConfig());
                        tmp.copyPixelsFromBuffer(this.resultPixels);
                        if (bitmapDensity > 0) {
                            tmp.setDensity(bitmapDensity);
                        }
                        bitmaps[0] = tmp;
                    } else {
                        Log.i("nubo.VWEInputStream", "readDiffBitmap. reading full bitmap. size: " + bitmaps[0].getByteCount());
                    }

                    int bmpSize = 0;
                    // The result, merged or taken whole, becomes the base for this process's next
                    // diff.
                    cache.bitmap = bitmaps[0];

                    if (cache.bitmap != null) {
                        bmpSize = cache.bitmap.getRowBytes() * cache.bitmap.getHeight();
                    }

                    // Caching follows the same threshold split as type 1.
                    if (hashCode != -1L) {
                        CacheItem cacheItem;

                        // Add to caches
                        if (bmpSize > this.largeBitmapThreshold) {
                            byte[] colorBytesArray = Arrays.copyOf(this.bufferBytes, bufferLen);
                            cacheItem = new ByteArrayCacheItem(hashCode, colorBytesArray, this.decodeOptions.inPreferredConfig, bitmapDensity);

                            // Also keep the decoded bitmap in the large bitmap cache
                            CacheItem cacheBmpItem = this.largeBitmapCache.find(hashCode);
                            if (cacheBmpItem == null) {
                                try {
                                    this.largeBitmapCache.put(new BitmapCacheItem(hashCode, bitmaps[0]));
                                } catch (OutOfMemoryError oom) {
                                    Log.e("nubo.VWEInputStream", "readFullBitmap e=", oom);
                                }
                            }
                        } else {
                            cacheItem = new BitmapCacheItem(hashCode, bitmaps[0]);
                        }

                        cache.evict(cacheSize);
                        cache.map.put(cacheItem.key, cacheItem);
                        cache.queue.add(cacheItem);
                    }

                    return 1;
                } else {
                    // Unknown type bytes give 0 with nothing more read.
                    return 0;
                }
            }
        }

        return 0;
    }

    /**
     * Loads the bitmap for an extres/ key into bitmaps[0], trying the global resource cache, then
     * a file in cacheDir/extres named by ApiUrls.sha256Hex of the key, then a server fetch into
     * that file; returns 1 on success and 0 otherwise.
     */
    public final int loadAssetBitmap(Bitmap[] bitmaps, StringBuilder sb) {
        Bitmap bmp = null;
        String resPath = sb.toString();
        // Empty keys and keys already marked invalid skip every lookup and give 0.
        if (!resPath.equals("") && this.invalidResources.get(resPath) == null) {
            synchronized (this.globalResCache) {
                if (TextUtils.isEmpty(resPath)) {
                    Log.e("nubo.GlobalResCache", "get. Illegal fileName: ".concat(resPath));
                } else {
                    LruCache bitmapCache = this.globalResCache.bitmapCache;
                    if (bitmapCache != null) {
                        bmp = (Bitmap) bitmapCache.get(resPath);
                    } else {
                        // The LRU cache is created on first use, so that first lookup always
                        // misses.
                        this.globalResCache.bitmapCache = new BitmapLruCache(this.globalResCache);
                    }
                }
            }

            if (bmp == null) {
                File extResDir = new File(this.cacheDir + "/extres");
                if (!extResDir.exists()) {
                    extResDir.mkdirs();
                }

                String fileName = ApiUrls.sha256Hex(resPath);
                File f = new File(extResDir, fileName);

                try {
                    if (!f.exists()) {
                        // A fetch state of 10 marks the key invalid for good; other failures
                        // return 0 without marking, and fetchResourceFromServer still refuses to
                        // request the same path again.
                        int fetchResourceState = this.fetchResourceFromServer(f, resPath);
                        if (fetchResourceState != 1) {
                            String errorString;
                            if (fetchResourceState == 10) {
                                this.invalidResources.put(resPath, fileName);
                                errorString = "Invalid resource";
                            } else {
                                errorString = "Error decoding resource";
                            }

                            Log.e("nubo.Debugger", errorString);
                            bitmaps[0] = null;
                            return 0;
                        }

                        try {
                            // An out-of-memory error while decoding leaves bmp null instead of
                            // propagating.
                            bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                        } catch (OutOfMemoryError memErr2) {
                            Log.e("nubo.Debugger", "Out Of  Memory retrieveing bitmap asset");
                        }
                    } else {
                        try {
                            bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                        } catch (OutOfMemoryError memErr) {
                            Log.e("nubo.Debugger", "Out Of  Memory retrieveing bitmap asset");
                        }
                    }
                } catch (NullPointerException npe) {
                    Log.e("nubo.Debugger", "NullPointerException", npe);
                }

                if (bmp != null) {
                    // A decoded bitmap goes into the shared cache for all readers; a missing or
                    // undecodable file marks the key invalid.
                    this.globalResCache.put(resPath, bmp);
                } else {
                    this.invalidResources.put(resPath, fileName);
                }
            }
        }

        // The out slot always reflects the outcome, null on failure.
        bitmaps[0] = bmp;
        if (bmp == null) {
            return 0;
        }

        return 1;
    }
}
