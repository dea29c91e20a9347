/*
 * Builds and posts a system notification from a WorkManager job's input Data. doWork reads
 * "notification_image_url": with no URL it posts a plain notification, otherwise fetchPushImage
 * downloads the image over HTTPS and posts the notification with it as a big picture.
 * showNotification rebuilds a PushPayloadData from the input keys and attaches it to the tap
 * intent for RootActivityImpl. When the download fails, the exception is printed, no notification
 * is posted, and doWork still returns success.
 */
package jp.gartador.yuzen.network.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters

import java.io.IOException
import java.net.MalformedURLException
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import jp.gartador.yuzen.omiseapp.data.model.push.Action
import jp.gartador.yuzen.omiseapp.data.model.push.PushPayloadData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MyMessagingWorker(private val appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    private fun getNotificationIcon():Int {
        return R.drawable.info_icon_transfer
    }

    private fun showNotification(capturedImage: Bitmap?) {
        val intent = Intent(appContext,RootActivityImpl::class.java)

        val payloadData = PushPayloadData()
        payloadData.appName = inputData.getString("app_name")
        payloadData.appId = inputData.getString("app_id")
        payloadData.message = inputData.getString("message")
        payloadData.title = inputData.getString("title")
        payloadData.imageUrl = inputData.getString("image_url")
        payloadData.userNotificationId = inputData.getString("user_notification_id")

        var actionType = inputData.getString("action_type")
        var actionParam = inputData.getString("action_param")
        // An Action is attached only when action_type is non-empty and action_param is present and
        // not the literal "[]".
        if (actionType != null && actionType.isNotEmpty() && actionParam != null && actionParam != "[]") {
            val action = Action()
            action.type = actionType
            action.param = actionParam
            payloadData.action = action
        }

        val b = Bundle().apply {
            putParcelable("PUSH_PAYLOAD_DATA", payloadData)
        }

        intent.putExtras(b)
        intent.type = "notification_push_alert_access"
        // The PendingIntent below uses the hash of this work request's UUID as its request code,
        // so separate jobs get separate PendingIntents and FLAG_UPDATE_CURRENT does not overwrite
        // another notification's payload.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // 通知が表示され、タップするとアプリが飛ぶ
        val pendingIntent = PendingIntent.getActivity(
                appContext,
                id.hashCode(),
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // The channel id is the package name plus ".Notification", e.g.
        // "com.example.Notification".
        val channelId = "${appContext.packageName}.Notification"

        // すべてのデバイスで通知を表示するには、NotificationCompat を使用する
        val notificationBuilder = NotificationCompat.Builder(appContext,channelId)
        notificationBuilder.apply {
            setSmallIcon(getNotificationIcon()) // アイコン
            // The title comes from "notification_title", not from the payload's "title" key.
            setContentTitle(inputData.getString("notification_title"))
            setContentText(payloadData.message)
            setPriority(NotificationCompat.PRIORITY_HIGH)
            setContentIntent(pendingIntent) // intent
            capturedImage?.let {
                setLargeIcon(it) // BitMapで通知画像を設定
                // The cast selects the Bitmap overload of bigLargeIcon; passing null hides the
                // large icon in the expanded view, so the picture is not shown twice.
                setStyle(NotificationCompat.BigPictureStyle().bigPicture(it).bigLargeIcon(null as Bitmap?)) //ここで画像表示
            }

            setAutoCancel(true)
        }

        // 空のIDは0として扱い、IDがない場合は通知しない
        val userNotificationId = payloadData.userNotificationId?.let { if (it.isEmpty()) "0" else it }
        val notificationManager = NotificationManagerCompat.from(appContext)
        if (userNotificationId != null) {
            // The id must be numeric, because parseInt throws on text such as "abc"; posting again
            // with the same id, for example 42, replaces the earlier notification.
            notificationManager.notify(Integer.parseInt(userNotificationId), notificationBuilder.build())
        }
    }

    /**
     * Opening and connecting the connection run on Dispatchers.IO; a stream that BitmapFactory
     * cannot decode gives null, which posts the notification without an image.
     */
    private suspend fun fetchPushImage(url: String) {
        try {
            val imageUrl = URL(url)
            val connection = withContext(Dispatchers.IO) {
                imageUrl.openConnection()
            } as HttpsURLConnection
            connection.doInput = true
            withContext(Dispatchers.IO) { connection.connect() }
            val inputStream = connection.inputStream
            showNotification(BitmapFactory.decodeStream(inputStream))
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override suspend fun doWork(): Result {
        //プッシュ画像を表示したい場合
        val imageUrl = inputData.getString("notification_image_url")

        if (imageUrl.isNullOrBlank()) {
            showNotification(null)
        } else {
            fetchPushImage(imageUrl)
        }
        // Indicate whether the work finished successfully with the Result
        return Result.success()
    }
}
