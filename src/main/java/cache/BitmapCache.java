/*
 * Static pass-throughs: contains, get and put forward each key unchanged to app.cache.BitmapCache,
 * so both names work on the same stored bitmaps.
 */
package cache;

import android.graphics.Bitmap;

// The names two Kotlin screens use for app.cache.BitmapCache.
public class BitmapCache {

    public static boolean contains(String key) {
        return app.cache.BitmapCache.contains(key);
    }

    public static Bitmap get(String key) {
        return app.cache.BitmapCache.getBitmap(key);
    }

    public static void put(String key, Bitmap bitmap) {
        app.cache.BitmapCache.putBitmap(key, bitmap);
    }
}
