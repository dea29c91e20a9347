/*
 * Forwards load, with its context and image id unchanged, to media.ImageCache.load and returns
 * that bitmap.
 */
package image;

import android.content.Context;
import android.graphics.Bitmap;

// The name the push dialog uses for media.ImageCache.load.
public class ImageCache {

    public static Bitmap load(Context context, String imageId) {
        return media.ImageCache.load(context, imageId);
    }
}
