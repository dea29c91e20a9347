package jp.gartador.yuzen;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Click handler for the stamp overlay; keeps the two overlay images and the layout they are
 * removed from.
 */
class ClickRunnable implements View.OnClickListener {
    final RootActivityImpl activity;
    final String id;
    final boolean newStamps;
    final RelativeLayout layout;
    final ImageView firstView;
    final ImageView secondView;

    ClickRunnable(RootActivityImpl activity, RelativeLayout relativeLayout, ImageView imageView, ImageView imageView2, boolean newStamps, String id) {
        this.activity = activity;
        this.layout = relativeLayout;
        this.firstView = imageView;
        this.secondView = imageView2;
        this.newStamps = newStamps;
        this.id = id;
    }

    public void onClick(View v) {
        // Posting defers the teardown until after the click dispatch finishes.
        new Handler(Looper.getMainLooper()).post(new ClickRunnableTask(this));
    }
}
