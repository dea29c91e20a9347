/*
 * Turns a received push message into queued background work. Constructing the handler registers
 * the high-importance notification channel. enqueue then copies the payload fields, and any
 * notification fields from the remote message, into WorkManager input data for a one-time
 * MyMessagingWorker run. The channel ID built here is the package name plus ".Notification", the
 * same ID OldMyMessagingWorker posts to.
 */
package jp.gartador.yuzen.network.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import jp.gartador.yuzen.R
import jp.gartador.yuzen.omiseapp.data.model.push.PushPayloadData

public class PushNotificationHandler (private val appContext: Context, private val remoteMessage: RemoteMessage, private val payloadData : PushPayloadData){
    companion object {}
    // 通知チャンネルを事前に作っておく
    init {
        // 通知チャンネルを事前に作っておく
        createNotificationChannel()
    }

    /**
     * Called from init, so the channel exists before any work is enqueued; registering a channel
     * whose ID already exists keeps the existing one instead of adding a second.
     */
    private fun createNotificationChannel(){
        // 「通知セッティングのチャンネルID」と「ダイアログに表示される通知セッティングのチャンネル名」を定義する
        val channelId = appContext.packageName + ".Notification"
        val channelName = appContext.getString(R.string.dialog_notification_title)

        // 通知セッティングのチャンネルを作成
        // NotificationChannelは重要度もパラメータに含んでいるので、表示方法を決める要素がまとまっている
        // NotificationChannelはアプリケーション起動時に都度作成をして良い
        val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
        // 通知セッティングの説明文を入力
        channel.description = ""

        val notificationManager =
            appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // 通知セッティングのチャンネルを作成する
        notificationManager.createNotificationChannel(channel)
    }

    //  受信したメッセージの処理をローカルのWorkManagerのキューに入れる
    public fun enqueue() {
        val dataBuilder = Data.Builder()
        dataBuilder.putString("app_name", payloadData.appName)
        dataBuilder.putString("app_id", payloadData.appId)
        dataBuilder.putString("title", payloadData.title)
        dataBuilder.putString("message", payloadData.message)
        dataBuilder.putString("image_url", payloadData.imageUrl)
        dataBuilder.putString("user_notification_id", payloadData.userNotificationId)
        // Action keys are written only when the payload carries an action; otherwise the input
        // data has no action_type or action_param entries.
        payloadData.action?.let {
            dataBuilder.putString("action_type", it.type)
            dataBuilder.putString("action_param", it.param)
        }
        // Notification fields exist only for messages sent with a notification block, and each key
        // is added only for a non-null value, so a data-only message contributes none of them.
        remoteMessage.notification?.let {
            it.title?.let{v -> dataBuilder.putString("notification_title", v)}
            it.body?.let{v -> dataBuilder.putString("notification_body", v)}
            it.imageUrl?.let{v -> dataBuilder.putString("notification_image_url", v.toString())}
        }
        val workRequest = OneTimeWorkRequest.Builder(MyMessagingWorker::class.java)
            .setInputData(dataBuilder.build())
            .build()
        WorkManager
            .getInstance(appContext)
            .beginWith(workRequest)
            .enqueue()
    }
}
