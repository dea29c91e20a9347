/*
 * Turns a marked broadcast into an alert screen. If the "reciever" extra equals the literal
 * "reciever", it copies the message, app name, app id and the news, coupon, ticket and history ids
 * into an intent for SleepAlertDialogActivity and starts that activity.
 */
package jp.gartador.yuzen.network.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        String reciever = intent.getStringExtra("reciever");
        // Broadcasts without this exact marker are ignored, and so is a null extra, which the null
        // check keeps from throwing.
        if (reciever != null && reciever.equals("reciever")) {
            String message = intent.getStringExtra("message");
            String appName = intent.getStringExtra("app_name");
            String appId = intent.getStringExtra("app_id");
            String newsId = intent.getStringExtra("news_id");
            String couponsId = intent.getStringExtra("coupons_id");
            String ticketsId = intent.getStringExtra("tickets_id");
            String historiesId = intent.getStringExtra("histories_id");
            Intent intentDlg = new Intent(context, SleepAlertDialogActivity.class);
            intentDlg.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Starting an activity from a receiver's context, which is not an activity, needs
            // FLAG_ACTIVITY_NEW_TASK.
            intentDlg.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The dialog activity's onNewIntent shows a dialog only for this type, so it must
            // match there.
            intentDlg.setType("notification");
            intentDlg.putExtra("message", message);
            intentDlg.putExtra("app_name", appName);
            intentDlg.putExtra("app_id", appId);
            intentDlg.putExtra("news_id", newsId);
            intentDlg.putExtra("coupons_id", couponsId);
            intentDlg.putExtra("tickets_id", ticketsId);
            // push_notification_id and reserve_event are not copied, so the dialog reads them as
            // null on this path.
            intentDlg.putExtra("histories_id", historiesId);

            context.startActivity(intentDlg);
        }
    }

}
