/*
 * Shows a notification alert over the lock screen for each intent it gets, both at creation and
 * for later intents of type "notification". The dialog's Open button appears only when at least
 * one target id or a reserve event is present. Pressing it starts RootActivityImpl with the app id
 * and stores each present id in AppPreferences under that app id. Close finishes the activity, and
 * the dialog can't be dismissed any other way. The id fields are shared by showNotificationDialog
 * and openApp, so they must hold the right dialog's values when openApp runs.
 */
package jp.gartador.yuzen.network.service;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import app.util.AppPreferences;

public class SleepAlertDialogActivity extends FragmentActivity {

    String TAG = "SleepAlertDialogActivity";
    String newsId, couponsId, ticketsId, historiesId, pushNotificationId;
    boolean handled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the first dialog show over the lock screen and dismiss the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        Intent intent = getIntent();
        if (intent != null) {
            showNotificationDialog(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With the mask equal to SHOW_WHEN_LOCKED, only that bit is set, and the other window
        // flags stay as they were.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (intent != null) {
            // onCreate shows any intent it gets, but a later intent shows a dialog only when its
            // type is "notification".
            String type = intent.getType();
            if (type != null && type.equals("notification")) {
                showNotificationDialog(intent);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {

    }

    /**
     * Each call overwrites the id fields; each dialog's Open button puts back its own ids
     * before storing them.
     */
    private void showNotificationDialog(Intent intent) {
        String appName = intent.getStringExtra("app_name");
        String appId = intent.getStringExtra("app_id");
        String message = intent.getStringExtra("message");
        newsId = intent.getStringExtra("news_id");
        couponsId = intent.getStringExtra("coupons_id");
        ticketsId = intent.getStringExtra("tickets_id");
        historiesId = intent.getStringExtra("histories_id");
        pushNotificationId = intent.getStringExtra("push_notification_id");
        String reserveEvent = intent.getStringExtra("reserve_event");
        // True when any of the news, coupon, ticket or history ids or the reserve event is
        // non-null. pushNotificationId alone doesn't count: an intent carrying only
        // push_notification_id gets no Open button.
        boolean hasOpenTarget = newsId != null ? true : false;
        hasOpenTarget = couponsId != null ? true : hasOpenTarget;
        hasOpenTarget = ticketsId != null ? true : hasOpenTarget;
        hasOpenTarget = historiesId != null ? true : hasOpenTarget;
        hasOpenTarget = reserveEvent != null ? true : hasOpenTarget;
        // show dialog
        AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(SleepAlertDialogActivity.this);
        dialogBuilder.setTitle(getString(R.string.dialog_notification_title));
        // Null extras appear as the text "null", so missing name and message show as "[null]
        // null".
        dialogBuilder.setMessage("[" + appName + "]  " + message);
        dialogBuilder.setIcon(R.drawable.info_icon);
        if (hasOpenTarget) {
            final String n = newsId, c = couponsId, t = ticketsId, h = historiesId, p = pushNotificationId;
            dialogBuilder.setPositiveButton(getString(R.string.dialog_button_open),
                    (a, b) -> {
                        newsId = n; couponsId = c; ticketsId = t; historiesId = h; pushNotificationId = p;
                        openApp(appId, reserveEvent, a, b);
                    });
        }
        dialogBuilder.setNegativeButton(
                getString(R.string.dialog_button_close),
                (a, b) -> {closeDialog(a, b);}
        );
        // Back presses and outside touches can't close the dialog, so the user must press Open or
        // Close.
        dialogBuilder.setCancelable(false);
        dialogBuilder.create().show();
    }

    /**
     * Sets handled, launches the root activity in a new task with app_id in its extras, raises two
     * preference flags, then writes each non-null id under appId. Absent ids are not written.
     * Unlike closeDialog, this does not finish the activity.
     */
    private void openApp(String appId, String reserveEvent, DialogInterface a, int b) {
        handled = true;
        Intent it = new Intent(SleepAlertDialogActivity.this,
                RootActivityImpl.class);
        Bundle bundle = new Bundle();
        bundle.putString("app_id", appId);
        it.putExtras(bundle);
        it.setType("notification_sleep_alert");
        // setFlags replaces any flags already on the intent, leaving only NEW_TASK.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(it);
        AppPreferences.getInstance(getApplicationContext()).setOpenAppIdOmise(true);
        AppPreferences.getInstance(getApplicationContext()).setStartActivitySuccess(true);
        // store id places
        if (newsId != null)
            AppPreferences.getInstance(getApplicationContext()).setNewsId(appId, newsId);
        if (couponsId != null)
            AppPreferences.getInstance(getApplicationContext()).setCouponId(appId, couponsId);
        if (ticketsId != null)
            AppPreferences.getInstance(getApplicationContext()).setTicketId(appId, ticketsId);
        if (historiesId != null)
            AppPreferences.getInstance(getApplicationContext()).setTimelineId(appId, historiesId);
        if (pushNotificationId != null) {
            AppPreferences.getInstance(getApplicationContext()).setNotificationId(appId, pushNotificationId);
        }
        if (reserveEvent != null) {
            // Unlike the ids, the reserve event is stored under the fixed key "reserve_event" and
            // is not keyed by app id.
            AppPreferences.getInstance(getApplicationContext()).storeRawStringBackground("reserve_event", reserveEvent);
        }
    }

    private void closeDialog(DialogInterface a, int b) {
        handled = true;
        finish();
    }
}
