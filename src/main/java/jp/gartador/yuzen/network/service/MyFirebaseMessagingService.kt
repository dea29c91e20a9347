/*
 * Routes incoming Firebase Cloud Messaging traffic into the app's own alert paths.
 * onMessageReceived sends messages that carry a notification block to handleNotificationMessage
 * and all others to handleDataMessage. handleNotificationMessage turns the data map into a
 * PushPayloadData, keeps it only when its app id matches the stored one, then opens
 * RootActivityImpl while the isShowPushMessageDialog preference is false, or otherwise hands the
 * payload to PushNotificationHandler. handleDataMessage filters by the stored shop list, then
 * either vibrates and opens SleepAlertDialogActivity in batch-install mode or enqueues
 * OldMyMessagingWorker. Token and installation-id updates are written to AppPreferences.
 */
package jp.gartador.yuzen.network.service

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import jp.gartador.yuzen.omiseapp.data.model.push.Action
import jp.gartador.yuzen.omiseapp.data.model.push.Destination
import jp.gartador.yuzen.omiseapp.data.model.push.PushPayloadData

import org.json.JSONObject

import app.util.AppPreferences

@SuppressLint("MissingFirebaseInstanceTokenRefresh", "ShortAlarm")
class MyFirebaseMessagingService : FirebaseMessagingService() {

    init {
        // The listener runs later, when the installation-id task completes, so applicationContext
        // is read then rather than during construction; a failed task stores nothing and is not
        // retried here.
        FirebaseInstallations.getInstance().id.addOnCompleteListener {task-> run {
            if(task.isSuccessful){
                AppPreferences.getInstance(applicationContext).setDeviceIdFcm(task.result)
            }
        }}
    }

    companion object {

    }

    /**
     * Copies the message fields into WorkManager input Data; "apps_name" and "apps_id" are renamed
     * to "app_name" and "app_id", missing keys are stored as null, and the dialog title and button
     * text come from string resources.
     */
    private fun enqueueOldMessagingWork(notificationData:Map<String,String>) {
        val data = Data.Builder()
            .putString("app_name", notificationData["apps_name"])
            .putString("app_id", notificationData["apps_id"])
            .putString("title", getString(R.string.dialog_notification_title))
            .putString("button", getString(R.string.dialog_button_close))
            .putString("message", notificationData["message"])
            .putString("push_messages_id", notificationData["push_messages_id"])
            .putString("news_id", notificationData["news_id"])
            .putString("coupons_id", notificationData["coupons_id"])
            .putString("tickets_id", notificationData["tickets_id"])
            .putString("histories_id", notificationData["histories_id"])
            .putString("push_notification_id", notificationData["push_notification_id"])
            .build()

        val workRequest = OneTimeWorkRequest.Builder(OldMyMessagingWorker::class.java)
            .setInputData(data)
            .build()

        // No unique-work name is used, so every data message gets its own independent request.
        WorkManager.getInstance(this).beginWith(workRequest).enqueue()
    }

    private fun handleDataMessage(remoteMessage: RemoteMessage) {
        // A message with an empty data map is ignored.
        if(remoteMessage.data.isNotEmpty()){
            val appName = remoteMessage.data["apps_name"]
            val appId = remoteMessage.data["apps_id"]
            val message = remoteMessage.data["message"]
            val newsId = remoteMessage.data["news_id"]
            val couponsId = remoteMessage.data["coupons_id"]
            val ticketsId = remoteMessage.data["tickets_id"]
            val historiesId = remoteMessage.data["histories_id"]
            val pushNotificationId = remoteMessage.data["push_notification_id"]

            val preferences = AppPreferences.getInstance(applicationContext)
            // This flag is set for every non-empty data message, before the shop filter decides
            // whether anything is shown.
            preferences.isStartActivitySuccess = true
            val shopsJson = AppPreferences.getInstance(this).arrayShop
            // An empty stored shop string lets every message through; otherwise the raw JSON text
            // must contain "APP_ID": followed directly by the id, with no space, so appId "7"
            // needs the text "APP_ID":7 and a missing id searches for "APP_ID":null.
            val canShowPush = shopsJson.isEmpty() || shopsJson.contains("\"APP_ID\":" + appId)

            if (canShowPush) {

                // In batch-install mode the alert is raised immediately from the service; in every
                // other case the work is deferred to OldMyMessagingWorker.
                if (RootActivityImpl.BatchInstallMode == true) {
                    // バイブさせるパターン
                    val vibrationPattern = longArrayOf(0, 100, 300, 1000)

                    //-1 はバイブを繰り返さない
                    //0 を指定すると、パターンの最初からバイブが繰り返す
                    val vibratorService = applicationContext.getSystemService(VIBRATOR_SERVICE) as Vibrator
                    // The waveform alternates off and on times, so this waits 0 ms, vibrates 100
                    // ms, pauses 300 ms, then vibrates 1000 ms.
                    vibratorService.vibrate(VibrationEffect.createWaveform(vibrationPattern, -1))

                    // 最前面に表示するダイアログ
                    val activityWindowIntent = Intent(applicationContext, SleepAlertDialogActivity::class.java)
                    activityWindowIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // NEW_TASK is needed because the activity is started from a service context
                    // rather than from an activity.
                    activityWindowIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activityWindowIntent.type = "notification"
                    activityWindowIntent.putExtra("message", message)
                    activityWindowIntent.putExtra("app_name", appName)
                    activityWindowIntent.putExtra("app_id", appId)
                    activityWindowIntent.putExtra("news_id", newsId)
                    activityWindowIntent.putExtra("coupons_id", couponsId)
                    activityWindowIntent.putExtra("tickets_id", ticketsId)
                    activityWindowIntent.putExtra("histories_id", historiesId)
                    activityWindowIntent.putExtra("push_notification_id", pushNotificationId)
                    // Unlike the worker path, push_messages_id is not forwarded to the dialog.
                    applicationContext.startActivity(activityWindowIntent)

                } else {
                    enqueueOldMessagingWork(remoteMessage.data)
                }
            }
        }
    }

    /**
     * Any exception in here, including a JSONException from malformed "action" or "destination"
     * text, is logged and the whole message is dropped.
     */
    private fun handleNotificationMessage(remoteMessage: RemoteMessage) {
        try {
            if (remoteMessage.data.isNotEmpty()) {
                val data = remoteMessage.data
                val appId = data.getOrDefault("app_id", "")
                // A missing app_id becomes "", which is what gets passed to getAppId.
                val currentAppId = AppPreferences.getInstance(applicationContext).getAppId(appId)

                if (appId == null || currentAppId == null) {
                    return
                }

                // Messages addressed to a different app id are dropped without any notice.
                if (appId != currentAppId) {
                    return
                }

                val payloadData = PushPayloadData()
                payloadData.appName = data.getOrDefault("app_name", "")
                payloadData.appId = data.getOrDefault("app_id", "")
                payloadData.message = data.getOrDefault("message", "")
                payloadData.title = data.getOrDefault("title", "")
                payloadData.imageUrl = data.getOrDefault("image_url", "")
                payloadData.userNotificationId = data.getOrDefault("user_notification_id", "")
                payloadData.notificationId = data.getOrDefault("notification_id", "")

                // With no "action" key the text defaults to "{}", which parses to an object
                // without "type", so no Action is set; an object that has "type" but lacks "param"
                // makes getString throw and ends the whole message.
                var actionJSONStr = data.getOrDefault("action", "{}")
                if (actionJSONStr != null && actionJSONStr.isNotEmpty() && actionJSONStr != "[]") {
                    val actionRawData = JSONObject(actionJSONStr)

                    if (!actionRawData.isNull("type")) {
                        val action = Action()
                        action.type = actionRawData.getString("type")
                        action.param = actionRawData.getString("param")
                        payloadData.action = action
                    }
                }

                // Each destination field is optional and set only when present and non-null; "{}"
                // or an empty string leaves payloadData.destination unset.
                actionJSONStr = data.getOrDefault("destination", "{}")
                if (actionJSONStr != null && actionJSONStr.isNotEmpty() && actionJSONStr != "{}") {
                    val destinationRawData = JSONObject(actionJSONStr)
                    var destination = Destination()

                    if (!destinationRawData.isNull("is_message")) {
                        destination.isMessage = destinationRawData.getBoolean("is_message")
                    }
                    if (!destinationRawData.isNull("user_coupon_id")) {
                        destination.userCouponId = destinationRawData.getString("user_coupon_id")
                    }
                    if (!destinationRawData.isNull("user_news_id")) {
                        destination.userNewsId = destinationRawData.getString("user_news_id")
                    }

                    payloadData.destination = destination
                }

                if (AppPreferences.getInstance(applicationContext).isShowPushMessageDialog == false) {
                    // The flag is set before launching, so while it stays true, later messages
                    // take the showNotification path instead of opening another activity.
                    AppPreferences.getInstance(applicationContext).isShowPushMessageDialog = true

                    val intent = Intent(applicationContext, RootActivityImpl::class.java)
                    val b = Bundle()
                    b.putParcelable("PUSH_PAYLOAD_DATA", payloadData)
                    intent.putExtras(b)
                    intent.type = "push_notification_received"
                    // NEW_TASK allows the launch from a service, and CLEAR_TOP reuses an existing
                    // RootActivityImpl by clearing the activities above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)

                } else {
                    showNotification(remoteMessage, payloadData)
                }
            }
        } catch (e: Exception) {
            Log.e("MyFirebaseMessagingService", e.toString())
        }
    }

    private fun showNotification(remoteMessage: RemoteMessage, payloadData: PushPayloadData) {
        // PushNotificationHandler receives the raw message together with the parsed payload.
        PushNotificationHandler(applicationContext, remoteMessage, payloadData).enqueue()
    }

    private fun broadcastNewToken(firebaseMessageId:String) {
        val intent = Intent()
        intent.action = RootActivityImpl.newTokenAction
        // The broadcast carries only the action and no extras; the refreshed token is not attached
        // to it.
        sendBroadcast(intent)
    }

    /**
     * Only the presence of a notification block decides the path; a message that has both a
     * notification and data goes to handleNotificationMessage.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            if (remoteMessage.notification != null) {
                // Notification message
                handleNotificationMessage(remoteMessage)
            } else {
                // Data message
                handleDataMessage(remoteMessage)
            }
        }catch (e : Exception){
            Log.e("MyFirebaseMessagingService",e.toString())
        }
    }

    override fun onNewToken(refreshedToken: String) {
        AppPreferences.getInstance(applicationContext).setDeviceFcm(refreshedToken)
        // The token is saved before the broadcast is sent, so the preference already holds the new
        // token when the broadcast goes out.
        broadcastNewToken(refreshedToken)
    }

}
