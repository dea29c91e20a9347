package jp.gartador.yuzen.network.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import app.util.AppPreferences

/**
 * Builds and posts one status-bar notification from the input data keys; a new instance is created
 * for each run.
 */
public class OldMyMessagingWorker(private val appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    /**
     * アイコンの種類の取得
     * @return（アイコンの種類）
     */
    private val notificationIcon: Int
        get() = R.drawable.info_icon_transfer

    /**
     * Override this method to do your actual background processing.  This method is called on a
     * background thread - you are required to **synchronously** do your work and return the
     * [ListenableWorker.Result] from this method.  Once you return from this
     * method, the Worker is considered to have finished what its doing and will be destroyed.  If
     * you need to do your work asynchronously on a thread of your own choice, see
     * [ListenableWorker].
     *
     *
     * If you need to store internal state for bookkeeping, simply use a static field within your
     * [Worker] or [ListenableWorker] implementation.  A new instance of your implementation is
     * created for every run; however, the same `static` variables will exist for the same
     * process.  However, due to the potential presence of multiple [WorkManager] WorkSpecs
     * (and thus multiple Worker instances) for the same process, if you require inter-process
     * communication, the static field must be multi-process safe.
     *
     * @return The result of the computation; note that dependent work will not execute if you use
     * [ListenableWorker.Result.failure]
     * @see ListenableWorker
     */
    override fun doWork(): ListenableWorker.Result {
        //ステータスバーに通知を表示
        try {
            // Any key absent from the input data yields null here, and the null is passed on into
            // the intent extras unchanged.
            val app_name = inputData.getString("app_name")
            val app_id = inputData.getString("app_id")
            val message = inputData.getString("message")
            val newsId = inputData.getString("news_id")
            val couponsId = inputData.getString("coupons_id")
            val ticketsId = inputData.getString("tickets_id")
            val historiesId = inputData.getString("histories_id")
            val pushMessagesId = inputData.getString("push_messages_id")
            val pushNotificationId = inputData.getString("push_notification_id")

            // 通知を受信したことをプリファレンスに記録する
            AppPreferences.getInstance(applicationContext).setStartActivitySuccess(true)

            val title = appContext.resources.getString(R.string.dialog_notification_title)
            val button = appContext.resources.getString(R.string.dialog_button_close)

            // 通知タップ時に起動するアクティビティを作成
            val intent = Intent(appContext, RootActivityImpl::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Setting a type makes this intent differ from plain launches of the activity when
            // PendingIntents are matched.
            intent.setType("notification")

            intent.putExtra("title", title)
            intent.putExtra("app_name", app_name)
            intent.putExtra("app_id", app_id)
            intent.putExtra("button", button)
            intent.putExtra("message", message)

            // push_messages_idが来たらintentに追加
            if (!pushMessagesId.isNullOrEmpty()) {
                intent.putExtra("push_messages_id", pushMessagesId)
            }
            intent.putExtra("news_id", newsId)
            intent.putExtra("coupons_id", couponsId)
            intent.putExtra("tickets_id", ticketsId)
            intent.putExtra("histories_id", historiesId)
            intent.putExtra("push_notification_id", pushNotificationId)

            // Request code 0 and the same intent shape mean every notification reuses one
            // PendingIntent; FLAG_UPDATE_CURRENT overwrites its extras with the latest message's.
            val pendingIntent: PendingIntent =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 (S) a PendingIntent must declare its mutability, or creating it
                // throws.
                PendingIntent.getActivity(
                    appContext,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getActivity(
                    appContext,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

            // 現在選択されているアプリケーションの言語コードに
            // 応じて
            // メッセージを表示するときの「タイトル」、及び、
            // 「トースト」
            val toast_title: String
            val ticker: String
            // The language stored for app_id picks the word order of the title around the "from"
            // string.
            val activeLangCode = AppPreferences.getInstance(applicationContext).getLanguage(app_id)
            if (activeLangCode.startsWith("vi")) {
                ticker = appContext.resources.getString(R.string.app_name)
            } else if (activeLangCode.startsWith("en")) {
                // For English, e.g. "from" + " " + app name; for Japanese and others the suffix
                // comes directly after the name, with no space.
                ticker = appContext.resources.getString(R.string.from) + " " + appContext.resources.getString(R.string.app_name)
            } else {
                ticker = appContext.resources.getString(R.string.app_name) + appContext.resources.getString(R.string.from)
            }
            // The ticker text is the title plus the dialog notification title string.
            toast_title = ticker + appContext.resources.getString(R.string.dialog_notification_title)

            // ！！！呼び出す音声データの場所をURIで指定する！！！
            val sd = "android.resource://" + appContext.packageName + "/" + R.raw.news
            val soundUri = Uri.parse(sd)
            // 通知システムを利用するためのオブジェクトを取得する
            val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // This id must match the one in PushNotificationHandler; both create the same channel,
            // and the later call's settings only partly apply once the channel exists.
            val channelId = appContext.packageName + ".Notification"
            // ＜通知チャンネル＞（セッティング）を作成
            val channel = NotificationChannel(
                channelId,
                title,
                NotificationManager.IMPORTANCE_HIGH
            )

            // 通知チャンネルの説明文を登録
            channel.description = appContext.packageName

            // 通知ランプを使用
            channel.enableLights(true)
            // ロック中の画面で通知を表示
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // バイブレーションを使用
            channel.enableVibration(true)

            // Channel sound and vibration are fixed at first creation; later changes to these
            // settings on an existing channel are ignored by the system.
            channel.setSound(soundUri, null)
            channel.setShowBadge(true)

            // 通知チャンネルのセッティング設定
            notificationManager.createNotificationChannel(channel)
            // ------------------------------------------------------------------
            // 作ったNotificationChannelのIDを渡して通知を作成する
            val notification : Notification = Notification.Builder(applicationContext , channelId)
                .setContentIntent(pendingIntent)        // 作成したPendingIntentを設定する
                .setSmallIcon(notificationIcon)    // 通知欄に表示されるアイコンを設定する
                .setTicker(toast_title)                    // 通知ステータスバータイトル
                .setContentTitle(ticker)                       // 通知ドロワータイトル
                .setContentText(message)
                .setWhen(System.currentTimeMillis())    // 時刻を設定する
                .setOngoing(false)                   // ずっと表示させない
                .setChannelId(channelId)
                .setAutoCancel(true)
                .setFullScreenIntent(pendingIntent, true)
                .build()         // 通知を作成する

            // Vivrateのパターン
            val vibrationPattern = longArrayOf(0, 100, 300, 1000)
            // バイブレーションのパターン及び、ライトを設定する
            notification.vibrate = vibrationPattern
            // vibrate and defaults are deprecated fields; on Android 8 and above the channel's
            // settings govern instead.
            notification.defaults = notification.defaults or Notification.DEFAULT_LIGHTS
            // 通知を発行する
            notificationManager.notify(R.string.app_name, notification)

        } catch (e: Exception) {
            // Any exception makes the work fail, with no retry, and no notification is shown.
            return ListenableWorker.Result.failure()
        }

        // The same id, R.string.app_name, is used for every notify call, so each new notification
        // replaces the previous one.
        return ListenableWorker.Result.success()
    }

    companion object {
        private val TAG = "OldMyMessagingWorker"
    }
}
