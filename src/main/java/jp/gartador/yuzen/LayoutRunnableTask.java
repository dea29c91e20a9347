/*
 * Applies the navigation visibility from its LayoutRunnable on the main thread, and does nothing
 * if the activity is finishing or has no navigation fragment.
 */
package jp.gartador.yuzen;

import android.widget.RelativeLayout;

import jp.gartador.yuzen.fragment.NavigationFragment;

class LayoutRunnableTask implements Runnable {
    final LayoutRunnable runnable;

    LayoutRunnableTask(LayoutRunnable runnable) {
        this.runnable = runnable;
    }

    public void run() {
        if (!this.runnable.activity.isFinishing()) {
            NavigationFragment f = this.runnable.activity.navigationFragment;
            if (f != null) {
                f.setNavVisible(this.runnable.visible);
                // The drawer's own params are changed and then set back, because setLayoutParams
                // is what asks for a new layout pass.
                RelativeLayout.LayoutParams drawerParams = (RelativeLayout.LayoutParams) this.runnable.activity.drawerLayout.getLayoutParams();
                // Anchor 0 clears the rule, letting the drawer move up when the header is hidden.
                drawerParams.addRule(RelativeLayout.BELOW, this.runnable.visible ? R.id.header : 0);
                this.runnable.activity.drawerLayout.setLayoutParams(drawerParams);
            }
        }
    }
}
