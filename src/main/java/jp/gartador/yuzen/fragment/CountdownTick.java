/*
 * Updates a coupon countdown once per timer firing. It takes the remaining milliseconds as
 * baseTime minus the fragment's clockOffset, records them in the activity's amountByCode map under
 * couponId, and persists that map's string form through AppPreferences. It then advances
 * clockOffset by 1000, formats the remaining time into countdownText, and calls
 * stopCountdown(false) once it reaches zero or below.
 */
package jp.gartador.yuzen.fragment;

import java.util.Objects;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import app.util.AppPreferences;

/**
 * カウントダウンの1秒ごとの表示更新処理
 */
class CountdownTick implements Runnable {
    final CountdownTask task;

    CountdownTick(CountdownTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // １秒ごとに画面更新
        task.cardView.fragment.scaleFactor = task.baseTime - task.cardView.fragment.clockOffset;
        // The value stored is the remaining time before this tick's 1000 ms step, so the saved map
        // matches what is displayed.
        task.cardView.fragment.activity.amountByCode.put(task.cardView.fragment.couponId, task.cardView.fragment.scaleFactor);

        AppPreferences.getInstance(task.cardView.getContext()).setEndTimeCoupon(task.cardView.fragment.activity.appId, task.cardView.fragment.activity.amountByCode.toString());
        // 00:00:00 表示でカウントダウン
        task.cardView.fragment.clockOffset = task.cardView.fragment.clockOffset+1000;

        double time = task.cardView.fragment.scaleFactor;
        // Example: 90061000 ms gives days 1, hours 25 % 24 = 1, minutes 1501 % 60 = 1 and seconds
        // 90061 % 60 = 1.
        int days = (int) (time / (1000*60*60*24));
        int hours = (int) (time / (1000*60*60)) % 24;
        int minutes = (int) (time / (1000*60)) % 60;
        int seconds = (int) (time / 1000) % 60;

        String timerstr;

        String strhours = String.format("%1$02d", hours);
        String strminutes = String.format("%1$02d", minutes);
        String strseconds = String.format("%1$02d", seconds);

        // The day count and the date_day text appear only when at least one full day remains;
        // otherwise only zero-padded HH:MM:SS is shown.
        if(days > 0){
            String drawDay = task.cardView.fragment.resources.getString(R.string.date_day);
            timerstr = (String.valueOf(days) + drawDay + strhours) + ":" +
                    strminutes+":"+strseconds;
        }else{
            timerstr = strhours + ":" +
                    strminutes+":"+strseconds;
        }
        // 更新処理
        Objects.requireNonNull(task.cardView.fragment.activity);

        // countdownTextに現在時間を更新
        task.cardView.countdownText.setText(timerstr);

		// 0以下になったらタイマー停止
		double jpt = task.cardView.fragment.scaleFactor;
		int jptInt = (int) Math.ceil(jpt);
		// ceil of a value at or below zero is never positive, so the tick that shows zero or less
		// stops the countdown.
		if(jptInt <= 0) {
            task.cardView.stopCountdown(false);
		}
    }
}
