/*
 * Schedules a reminder for the evening before each pending reservation and shows it when the alarm
 * fires. scheduleAlarms collects 20:00 on the day before each upcoming reservation into the shared
 * alarmTimes list and sorts it. It hands the list to setAlarms, which sets only the earliest time
 * still to come and puts the later times in the alarm's intent. When the alarm arrives, onReceive
 * sets the next alarm from those carried times. It then starts a dialog activity if the static
 * isAppRunning flag is set, or posts a notification otherwise. A boot broadcast only takes a wake
 * lock.
 */
package jp.gartador.yuzen.common.method;

import app.model.ReserveParser;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;

public class ReceiveActivity extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // On boot the receiver acquires a partial wake lock and sets no alarm; a reboot clears
        // alarms set with AlarmManager.
        if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)){
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "PalletBiz");
            wl.acquire();
        } else {

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP with FULL_WAKE_LOCK turns the screen on, and the 1500 ms
            // timeout releases the lock by itself. ON_AFTER_RELEASE keeps the screen on briefly
            // after that.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.ON_AFTER_RELEASE | PowerManager.FULL_WAKE_LOCK,
                    "PalletBiz");
            wl.acquire(1500);
            // the next reservation's eve
            setAlarms(context, intent.getLongArrayExtra("laterTimes"), intent.getBooleanExtra("isAppRunning", false));


            // The flag is the value of isAppRunning at delivery time; the value captured when
            // scheduleAlarms ran is only passed on by setAlarms to each later alarm.
            if (isAppRunning) {

                String title = context.getString(R.string.app_name);
                String message = context.getString(R.string.notice_mes);

                Intent dialogIntent = new Intent(context,
                        jp.gartador.yuzen.network.service.SleepAlertDialogActivity.class);
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // A receiver has no activity task of its own, so starting an activity from it
                // needs FLAG_ACTIVITY_NEW_TASK.
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialogIntent.setType("notification");
                dialogIntent.putExtra("app_name", title);
                dialogIntent.putExtra("message", message);
                dialogIntent.putExtra("reserve_event", "eight_pm_alarm_notify");

                context.startActivity(dialogIntent);

            } else {

                showNotification(context);

            }

        }

    }


    /**
     * Posts the reminder only during the 20:00 hour, local time. An alarm delivered after 21:00
     * posts nothing.
     */
    private void showNotification(Context context) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        int HOUR_OF_DAY = cal.get(Calendar.HOUR_OF_DAY);
        if (HOUR_OF_DAY != 20) {
            return;
        }

        String title = context.getString(R.string.app_name) + context.getString(R.string.from);
        String message = context.getString(R.string.notice_mes);
        Intent rupIntent = new Intent(context, jp.gartador.yuzen.RootActivityImpl.class);
        rupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        rupIntent.setType("notification");
        rupIntent.putExtra("title", title);
        rupIntent.putExtra("app_name", context.getString(R.string.app_name));
        rupIntent.putExtra("message", message);
        rupIntent.putExtra("reserve_event", "eight_pm_alarm_notify");
        // The PendingIntent built next uses request code 0 with FLAG_UPDATE_CURRENT, so each new
        // notification replaces the extras of the previous one. FLAG_IMMUTABLE is added from API
        // level S, where a mutability flag is required.
        rupIntent.putExtra("start_activity", true);

        // 通知タップ時に実行されるPendingIntent
        PendingIntent contentIntent =
                PendingIntent.getActivity(context, 0, rupIntent,
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String tickerText = title + context.getString(R.string.dialog_notification_title);

        int icon = getNotificationIcon();
        Uri alarm = Uri.parse("android.resource://" + context.getPackageName() + "/2131689473");
        NotificationManager mgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String CHANNEL_ID = context.getPackageName() + ".Notification";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        // Creating a channel whose id already exists leaves its sound, vibration and light
        // settings unchanged. Changes to those settings therefore apply only where the channel
        // does not exist yet.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, title, importance);
        channel.setDescription(context.getPackageName());
        channel.enableLights(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.enableVibration(true);
        channel.setSound(alarm, null);
        channel.setShowBadge(true);
        mgr.createNotificationChannel(channel);


        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentIntent(contentIntent)
                .setSmallIcon(icon)
                .setTicker(tickerText)
                .setContentTitle(title)
                .setContentText(message)
                .setWhen(System.currentTimeMillis())
                .setOngoing(false)
                .setChannelId(CHANNEL_ID)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .build();

        // Values alternate between off and on, in milliseconds: start at once, vibrate 100, pause
        // 300, vibrate 1000.
        long[] pattern = {0L, 100L,
                300L, 1000L};
        notification.vibrate = pattern;

        notification.defaults |= Notification.DEFAULT_LIGHTS;

        // R.string.app_name serves as the notification id, so each reminder replaces the previous
        // one if it is still shown.
        mgr.notify(R.string.app_name, notification);

    }

    private int getNotificationIcon() {

        return R.drawable.info_icon_transfer;

    }


    /**
     * Reminder times in milliseconds, added by addAlarmDate and cleared at the start of each
     * scheduleAlarms.
     */
    static ArrayList<Long> alarmTimes = new ArrayList<>();

    /**
     * Read when an alarm is delivered to choose between the dialog and the notification.
     * scheduleAlarms also copies it into the alarm intent.
     */
    public static boolean isAppRunning = false;

    // 予約日前日の20時を通知時刻として追加
    private static void addAlarmDate(String year, String month, String day) {

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        now.set(now.YEAR, Integer.valueOf(year));
        now.set(now.MONTH, Integer.valueOf(month) - 1);
        // Subtracting one from the day relies on the lenient Calendar: day 1 becomes date 0, which
        // rolls back to the last day of the previous month, or of the previous year in January.
        now.set(now.DATE, Integer.valueOf(day) - 1);
        now.set(now.HOUR_OF_DAY, 20);
        now.set(now.MINUTE, 0);
        // MILLISECOND is not reset, so the alarm lands less than a second after 20:00:00.
        now.set(now.SECOND, 0);
        alarmTimes.add(now.getTimeInMillis());

    }

    /**
     * Sets the first reservation's eve still to come; its alarm carries the later ones, which the
     * receiver sets in turn on the same PendingIntent (setAlarms).
     */
    public static void scheduleAlarms(RootActivityImpl mContext) {

        // The list is emptied and replaced before refilling, so times from an earlier call never
        // carry over.
        if (alarmTimes != null && alarmTimes.size()>0) {

            alarmTimes.clear();
            alarmTimes = new ArrayList<>();

        }

        // findNextAlarmTime adds to alarmTimes in reservation order. The list is sorted next
        // because setAlarms treats its input as ascending.
        findNextAlarmTime();
        java.util.Collections.sort(alarmTimes);
        setAlarms(mContext, alarmTimes.stream().mapToLong(Long::longValue).toArray(), isAppRunning);

    }

    /** Sets the first of the times (in order) still to come on the one reminder PendingIntent, with the times after it. */
    static void setAlarms(Context mContext, long[] times, boolean isAppRunning) {

        // Skips every time already past. For example, with times t1 < t2 < t3 and only t1 past,
        // next is 1, the alarm is set for t2, and laterTimes carries t3.
        int next = 0;
        while (next < times.length && times[next] < System.currentTimeMillis()) next++;
        Intent intent = new Intent(mContext, ReceiveActivity.class);
        intent.setAction("ALARM ACTION");
        intent.putExtra("isAppRunning", isAppRunning);
        // Math.min keeps the range start inside the array when every time is past: next then
        // equals the length, and laterTimes is empty.
        intent.putExtra("laterTimes", java.util.Arrays.copyOfRange(times, Math.min(next + 1, times.length), times.length));
        // Intents with the same component, action and request code 0 match one PendingIntent,
        // because extras do not count in the match. FLAG_CANCEL_CURRENT drops the old
        // PendingIntent so the new extras take effect.
        PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager mgr = (AlarmManager)mContext.getSystemService(mContext.ALARM_SERVICE);
        // Cancelling first clears any pending alarm, so when no time is left the chain ends with
        // no alarm set.
        mgr.cancel(pending);
        if (next < times.length) mgr.set(AlarmManager.RTC_WAKEUP, times[next], pending);

    }

    private static long findNextAlarmTime() {

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        int year = now.get(now.YEAR);
        int month = now.get(now.MONTH) + 1;
        int day = now.get(now.DATE);

        // With no reservations, alarmTimes stays empty and setAlarms then only cancels the alarm.
        if(RootActivityImpl.reminderReserves.getReserves()==null || RootActivityImpl.reminderReserves.getReserves().isEmpty() || RootActivityImpl.reminderReserves.getReserves().size() == 0) return -1;
        SimpleDateFormat formatter = null;
        // The split below reads year, month, day at indexes 0, 1, 2, so every locale gets that
        // order.
        if (Locale.getDefault().toString().contains("ja")||
                Locale.getDefault().toString().equals("zh_TW")||
                Locale.getDefault().toString().equals("yo")) {
            formatter = new SimpleDateFormat("yyyy/MM/dd");
        } else if (Locale.getDefault().toString().contains("th") ||
                Locale.getDefault().toString().contains("vi")) {
            formatter = new SimpleDateFormat("yyyy/MM/dd");
        } else {
            formatter = new SimpleDateFormat("yyyy/MM/dd");
        }

        for (ReserveParser.Reserve item : RootActivityImpl.reminderReserves.getReserves()) {

            // Reservations already checked, or authored by "manage", get no reminder.
            if (item.isChecked()) continue;
            if (item.getAuthor().equals("manage")) continue;
            final String val = formatter.format(item.getReserveDate());
            String[] dateArray = val.split("/");
            // Dates are compared field by field against today, and only a reservation strictly
            // after today is added. A reservation for tomorrow gets an alarm at 20:00 tonight,
            // while one for today is skipped.
            if (year < Integer.valueOf(dateArray[0])) {

                addAlarmDate(dateArray[0], dateArray[1], dateArray[2]);

            } else if (year > Integer.valueOf(dateArray[0])) {

                continue;

            } else {
                if (month < Integer.valueOf(dateArray[1])) {

                    addAlarmDate(dateArray[0], dateArray[1], dateArray[2]);

                } else if (month > Integer.valueOf(dateArray[1])) {

                   continue;

                } else {

                    if (day < Integer.valueOf(dateArray[2])) {

                        addAlarmDate(dateArray[0], dateArray[1], dateArray[2]);

                    } else if (day >= Integer.valueOf(dateArray[2])) {

                        continue;

                    }

                }
            }

        }

        if (now.getTimeInMillis() < System.currentTimeMillis()) {
            return -1;
        } else {
            return now.getTimeInMillis();
        }

    }


}
