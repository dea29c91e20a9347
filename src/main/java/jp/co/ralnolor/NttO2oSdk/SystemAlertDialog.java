/*
 * Builds the notification and popup for one message Bundle and later opens that message's URL.
 * Both a notification tap and the popup's Show button send the Intent made by
 * createNotificationIntent to LocalNotificationReceiver. openMessage uses createOpenIntent to pick
 * the browser or the saved WebView class, then cancels the notification. Each notification is
 * tagged with the message ID and numbered with the layout ID, and openMessage cancels with the
 * same pair. The dialog field, shared by showPopupDialog and openMessage, lives on the instance
 * from getInstance.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

/**
 * メッセージのポップアップダイアログと通知を扱うクラス
 */
class SystemAlertDialog {
    static final String TAG = "AlertDialogOnSystem";

    private static SystemAlertDialog instance = null;
    /**
     * Refilled from SdkPreferences on each call to createOpenIntent; the stored preference is the
     * source of the value.
     */
    private static Class<?> webViewClass = null;
    /**
     * The current popup: showPopupDialog replaces it, and openMessage may dismiss it.
     */
    private Dialog dialog = null;

    /**
     * LocalNotificationReceiver宛てのIntentを作成する
     */
    static Intent createNotificationIntent(
            Context context,
            Bundle b,
            int layoutId,
            boolean isNotification) {
        // The receiver is addressed by class and action. The id and isNotification extras are
        // written into the caller's Bundle itself, so the caller sees them afterwards.
        Intent alertIntent = new Intent();
        alertIntent.setClass(context, LocalNotificationReceiver.class);
        alertIntent.setAction("jp.co.ralnolor.NttO2oSdk.LocalNotificationReceiver.NOTIFICATION");
        b.putInt("id", layoutId);
        b.putBoolean("isNotification", isNotification);
        alertIntent.putExtras(b);
        // The message ID becomes the data URI; for example, ID 42 gives "42", and a missing ID
        // reads as 0. PendingIntent matching ignores extras but compares data, so the URI keeps
        // each message's PendingIntent separate.
        alertIntent.setData(Uri.parse(String.valueOf(b.getInt("ID"))));

        return alertIntent;
    }

    /**
     * インスタンスを取得する
     */
    static SystemAlertDialog getInstance() {
        // Created lazily on the first call; later calls return the same object and its dialog
        // field.
        if (instance == null) {
            instance = new SystemAlertDialog();
        }

        return instance;
    }

    /**
     * 遷移先のWebViewクラスを保存する
     */
    static void saveWebViewClass(Context c, Class<?> clazz) {
        // Stored through SdkPreferences, where createOpenIntent reads it back.
        SdkPreferences.setWebviewActivityClass(c, clazz);
    }

    /**
     * 通知用のIntentをブロードキャストする
     */
    static void broadcastNotification(Context context,Bundle b,int layoutId){
        // Sends isNotification true; openMessage checks the isNotification value of the Bundle it
        // receives.
        context.sendBroadcast(createNotificationIntent(context, b, layoutId, true));

    }

    /**
     * 通知を表示し、ポップアップダイアログを作成する
     */
    void showPopupDialog(
            final Context context,
            final Bundle b) {

        // 表示中のダイアログがあれば閉じる
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // The same layout ID is the dialog's content and the notification number, and openMessage
        // cancels with it.
        final int layout = context.getResources().getIdentifier("ntto2o_popup", "layout", context.getPackageName());
        // The notification is posted before the dialog is built.
        showNotification(context, b, layout);

		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);

        // アプリ名
        final int app_name =  context.getResources().getIdentifier("app_name", "id", context.getPackageName());
        TextView app = (TextView)dialog.findViewById(app_name);
        String title = context.getString(
                context.getResources().getIdentifier("ntto2o_popup_title","string",context.getPackageName()));
        // An empty ntto2o_popup_title falls back to the application label, as in showNotification.
        if(HttpUtil.isNullOrEmpty(title)){
            app.setText(context.getString(context.getApplicationInfo().labelRes));
        }else{
            app.setText(title);
        }

        // アイコン
        final int idIcon = context.getResources().getIdentifier("icon", "id", context.getPackageName());
        ImageView icon = (ImageView)dialog.findViewById(idIcon);
        int resId = context.getResources().getIdentifier("ntto2o_popup_icon", "drawable", context.getPackageName());
        // With no ntto2o_popup_icon drawable, the app icon is used; a failed lookup is logged and
        // the layout's default image stays.
        if(resId == 0){
            PackageManager manager = context.getPackageManager();
            try {
                icon.setImageDrawable(manager.getApplicationIcon(context.getPackageName()));
            } catch (PackageManager.NameNotFoundException e) {
                SdkLogger.logException(TAG, e);
            }
        }else{
            icon.setImageResource(resId);
        }

		// 表示メッセージ
		int id2 = context.getResources().getIdentifier("message", "id", context.getPackageName());
		TextView msgText = (TextView)dialog.findViewById(id2);
		msgText.setText(b.getString("MsgText"));

		// 「表示」ボタン
		int id3 = context.getResources().getIdentifier("show", "id", context.getPackageName());
		Button show = (Button)dialog.findViewById(id3);
		show.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Sends the same Intent that a notification tap sends, then closes the popup.
                broadcastNotification(context, b, layout);
                dialog.dismiss();
			}
		});

		// 「後で」ボタン
		int id4 = context.getResources().getIdentifier("finish", "id", context.getPackageName());
		Button close = (Button)dialog.findViewById(id4);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

        // 領域外は閉じないダイアログ
		dialog.setCanceledOnTouchOutside(false);

        // isShowDialog and isNotification false go into b after showNotification built its
        // PendingIntent; putExtras copied the values at that point, so that Intent keeps
        // isNotification true.
        b.putBoolean("isShowDialog", true);
        context.sendBroadcast(createNotificationIntent(context, b, layout, false));
    }

    /**
     * メッセージのURLを開き、通知を消す
     */
    void openMessage(Context context, Bundle b, int id) {
        // The MSG2 entry is logged before the open attempt, so it is recorded even when no Intent
        // can be built.
        NttO2oKpi.addLog(context, "MSG2", String.valueOf(b.get("ID")), "", "", "", "", "", "", "", "", "");

        Intent intent = createOpenIntent(context, b);
        // createOpenIntent has already shown a toast for the null case.
        if(intent == null)
            return;

        try{
            context.startActivity(intent);

            // 通知から開いた場合、表示中のダイアログがあれば閉じる
            if(b.getBoolean("isNotification",false)){
                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                    return;
                }
            }
            SdkLogger.error(TAG, "cancelNotification.messageTag:" + b.getString("messageTag"));
            SdkLogger.error(TAG, "cancelNotification.ID:" + b.getInt("ID"));
            ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(String.valueOf(b.getInt("ID")), id);

        }catch(ActivityNotFoundException e){
            SdkLogger.logException(TAG, e);
            Toast.makeText(context, "WebView\u30af\u30e9\u30b9\u304c\u8868\u793a\u51fa\u6765\u307e\u305b\u3093\u3002", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * メッセージのURLを開くIntentを作成する
     */
    Intent createOpenIntent(Context context, Bundle b) {
        Bundle extras = new Bundle();

        Intent intent;
        // isWebViewが0の場合はブラウザで開く
        if (b.getInt("isWebView", 0) == 0) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(b.getString("MsgUrl")));

            // extras is still empty on this branch.
            intent.putExtras(extras);

        } else {
            // 保存済みのWebViewクラスで開く
            webViewClass = SdkPreferences.getWebviewActivityClass(context);
            if (webViewClass != null) {
                intent = new Intent();
                intent.setClass(context, webViewClass);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                extras.putString("url", b.getString("MsgUrl"));
                intent.putExtras(extras);

            } else {
                Toast.makeText(context, "\u8868\u793a\u5bfe\u8c61\u306eWebView\u30af\u30e9\u30b9\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002", Toast.LENGTH_SHORT).show();
                // With no saved class, a toast is shown and the null return tells openMessage to
                // stop.
                return null;
            }
        }

        return intent;
    }

    /**
     * 通知を表示する
     */
    void showNotification(
            Context context,
            Bundle b,
            int layoutId) {
        SdkLogger.error(TAG, "showNotification");
        Intent alertIntent = createNotificationIntent(
                context,
                b,
                layoutId,
                true);
        if (alertIntent == null) {
            return;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT: an existing PendingIntent for the same
        // message-ID URI gets the new extras instead of a second one being made.
        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                0,
                alertIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        // タイトル
        int appNameId = context.getResources().getIdentifier("ntto2o_popup_title","string",context.getPackageName());
        String appName = context.getString(appNameId);
        if (HttpUtil.isNullOrEmpty(appName)){
            appName = context.getString(context.getApplicationInfo().labelRes);
        }
        // アイコンのリソースID
        int smallIconId = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
        Notification n = new NotificationCompat
                .Builder(context)
                .setContentTitle(appName)
                .setContentText(b.getString("MsgText"))
                .setTicker(appName)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pi).setDefaults(3)
                .setAutoCancel(true)
                .setSmallIcon(smallIconId)
                .build();
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        SdkLogger.error(TAG, "url:" + b.getString("MsgUrl"));
        SdkLogger.error(TAG, "showNotification.messageTag:" + b.getString("messageTag"));
        SdkLogger.error(TAG, "showNotification.ID:" + b.getInt("ID"));
        // The tag is the message ID as text and the number is the layout ID, so each message gets
        // its own notification, and a later one with the same ID replaces it.
        nm.notify(String.valueOf(b.getInt("ID")), layoutId, n);

        // MSG1 logs each posted notification with its message ID.
        NttO2oKpi.addLog(context, "MSG1", String.valueOf(b.get("ID")), "", "", "", "", "", "", "", "", "");
    }

}
