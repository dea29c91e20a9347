/*
 * Runs on the main looper after a ClickRunnable click: unless the activity ignores stamp closes,
 * it resets the activity's navigation, animation and back flags, removes both views from the
 * layout, and rebuilds the stamp layer.
 */
package jp.gartador.yuzen;

class ClickRunnableTask implements Runnable {
    final ClickRunnable runnable;

    ClickRunnableTask(ClickRunnable runnable) {
        this.runnable = runnable;
    }

    public void run() {
        if (!this.runnable.activity.ignoreStampClose) {
            this.runnable.activity.isNavigating = false;
            this.runnable.activity.isAnimating = false;
            this.runnable.layout.removeView(this.runnable.firstView);
            this.runnable.layout.removeView(this.runnable.secondView);
            this.runnable.activity.isBackBlocked = false;
            // With newStamps the layer is refreshed for the captured id, otherwise for the
            // member's rank type; the return keeps both refreshes from running.
            if (this.runnable.newStamps) {
                this.runnable.activity.stampFragment.clearStampLayer();
                this.runnable.activity.stampFragment.refreshStampsForLayout(true, this.runnable.id);
                return;
            }
            this.runnable.activity.stampFragment.clearStampLayer();
            this.runnable.activity.stampFragment.refreshStampsForLayout(true, RootActivityImpl.memberInfo.getRankType());
        }
    }
}
