/*
 * Adds 0.5 before truncating, to round; 3 dp at density 1.5 gives 5 px.
 */
package o7;

import android.content.Context;

/**
 * dp to pixel conversion for the message dialog.
 */
public class DensityUtil {

    public static int dpToPx(Context context, double dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5);
    }
}
