/*
 * Click listener that carries what ClickRunnableTask needs to close a stamp overlay; each click
 * posts one such task to the main looper.
 */
package jp.gartador.yuzen;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

class ClickRunnable implements View.OnClickListener {
    final RootActivityImpl activity;
    final String id;
    final boolean newStamps;
    final RelativeLayout layout;
    final ImageView firstView;
    final ImageView secondView;

    ClickRunnable(RootActivityImpl activity, RelativeLayout layout, ImageView firstView, ImageView secondView, boolean newStamps, String id) {
        this.activity = activity;
        this.layout = layout;
        this.firstView = firstView;
        this.secondView = secondView;
        this.newStamps = newStamps;
        this.id = id;
    }

    public void onClick(View v) {
        // Posting runs the task in a later main-thread message rather than inside this click
        // dispatch.
        new Handler(Looper.getMainLooper()).post(new ClickRunnableTask(this));
    }
}
