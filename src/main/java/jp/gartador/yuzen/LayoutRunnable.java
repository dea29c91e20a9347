/*
 * Runnable that posts a LayoutRunnableTask with the requested navigation visibility to the main
 * looper, so it can be run from any thread.
 */
package jp.gartador.yuzen;

import android.os.Handler;
import android.os.Looper;

class LayoutRunnable implements Runnable {
    final RootActivityImpl activity;
    final boolean visible;

    LayoutRunnable(RootActivityImpl activity, boolean visible) {
        this.activity = activity;
        this.visible = visible;
    }

    public void run() {
        new Handler(Looper.getMainLooper()).post(new LayoutRunnableTask(this));
    }
}
