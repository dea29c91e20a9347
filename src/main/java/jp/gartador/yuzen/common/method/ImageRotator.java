/*
 * Passes the source bitmap and target width and height unchanged to CommonMethod.scaleBitmap and
 * returns its result.
 */
package jp.gartador.yuzen.common.method;

import android.graphics.Bitmap;

// The name one screen uses for CommonMethod.scaleBitmap.
public class ImageRotator {

    public static Bitmap scaleBitmap(Bitmap src, float width, float height) {
        return CommonMethod.scaleBitmap(src, width, height);
    }
}
