/*
 * Passes straight through to media.ImageCache.load, so the call blocks on the network and may
 * return null.
 */
package m7;

import android.content.Context;
import android.graphics.Bitmap;

// The name the message dialog uses for media.ImageCache.load.
public class ImageCache {

    public static Bitmap get(Context context, String imageId) {
        return media.ImageCache.load(context, imageId);
    }
}
