/*
 * Passes bitmap scaling and line-limited ellipsizing straight on to CommonMethod, adding no checks
 * or behaviour of its own.
 */
package jp.gartador.yuzen.common.method;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.TextView;

// The name one screen uses for these CommonMethod helpers.
public class UsableFunc {

    public static Bitmap scaleBitmap(Bitmap src, float width, float height) {
        return CommonMethod.scaleBitmap(src, width, height);
    }

    /**
     * maxLines and where are handed to CommonMethod.ellipsizeLines as given.
     */
    public static void ellipsizeLines(TextView view, int maxLines, TextUtils.TruncateAt where) {
        CommonMethod.ellipsizeLines(view, maxLines, where);
    }
}
