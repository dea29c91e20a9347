/*
 * Holds decoded images in one process-wide LRU map reached through static methods, so every screen
 * sees the same entries; entries are weighed by their pixel bytes rather than counted.
 */
package app.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The app's in-memory image cache, keyed by image name (or id). It keeps up to an eighth of the
 * process's memory and drops the least recently used images beyond that.
 */
public class BitmapCache {

    private static final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Must be in the same unit as the budget, bytes; a 100x100 ARGB_8888 bitmap
                    // weighs 40,000.
                    return value.getByteCount();
                }
            };

    public static boolean contains(String key) {
        // get also marks the entry as recently used, so checking for a key moves it away from
        // eviction.
        return key != null && cache.get(key) != null;
    }

    public static Bitmap getBitmap(String key) {
        return key == null ? null : cache.get(key);
    }

    // A null key or bitmap is not stored.
    public static void putBitmap(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }
}
