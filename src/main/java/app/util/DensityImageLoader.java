/*
 * Every entry point ends in loadBitmapWithOptions. loadBitmap, decodeFile(path) and load differ
 * only in name, and all of them turn off density scaling.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Reads image files of the downloaded design data. The bitmap keeps the pixel size of the file:
 * the screens scale it themselves by the activity's scale factor. Null when the file is missing or
 * is not an image.
 */
public class DensityImageLoader {

    public static Bitmap loadBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        return loadBitmapWithOptions(path, options);
    }

    // The file decoded with the caller's options (inJustDecodeBounds fills only outWidth/outHeight).
    public static Bitmap loadBitmapWithOptions(String path, BitmapFactory.Options options) {
        // A null path gives null without calling BitmapFactory. The caller's options are used as
        // given, so their own inScaled setting applies.
        if (path == null) {
            return null;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeFile(String path) {
        return loadBitmap(path);
    }

    public static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        return loadBitmapWithOptions(path, options);
    }

    public static Bitmap load(String path) {
        return loadBitmap(path);
    }
}
