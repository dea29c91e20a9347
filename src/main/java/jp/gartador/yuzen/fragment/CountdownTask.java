/*
 * TimerTask that on each firing posts a CountdownTick to the fragment's handler, so the display
 * update runs on that handler's thread.
 */
package jp.gartador.yuzen.fragment;

import java.util.TimerTask;

/**
 * カウントダウンのタイマータスク
 */
class CountdownTask extends TimerTask {
    final CouponDetailFragment.CouponCardView cardView;
    /**
     * Millisecond instant the tick subtracts the fragment's clockOffset from to get the remaining
     * time.
     */
    final long baseTime;

    CountdownTask(CouponDetailFragment.CouponCardView cardView, long baseTime) {
        this.cardView = cardView;
        this.baseTime = baseTime;
    }

    @Override
    public void run() {
        cardView.fragment.handler.post(new CountdownTick(this));
    }
}
