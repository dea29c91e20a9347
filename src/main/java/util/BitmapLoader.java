/*
 * Delegates straight to DensityImageLoader.loadBitmap with the same path, adding no caching or
 * checks of its own.
 */
package util;

import android.graphics.Bitmap;

import app.util.DensityImageLoader;

// The name three screens import for app.util.DensityImageLoader.loadBitmap.
public class BitmapLoader {

    public static Bitmap loadBitmap(String path) {
        return DensityImageLoader.loadBitmap(path);
    }
}
