/*
 * Turns push notification data into user-facing actions. It reads the launching intent into a
 * PushPayloadData, reports receipt and access events, and routes the user to a web action, a
 * coupon, a news item or a message. Coupon and news routes first show the loading state through
 * setPushHandling. They then send an HTTP request whose response callback refreshes the shared
 * stores on RootActivityImpl and passes a success flag to a completion block. Network and tracking
 * work is launched on a Default-dispatcher scope, and UI steps switch to Dispatchers.Main. The
 * nested PushMessageDialog shows the message and an optional cached image, and its Open button
 * routes back into the handler.
 */
package jp.gartador.yuzen.omiseapp.data.model.push

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import app.api2.EventTracker
import app.api2.MessageRepository
import cache.BitmapCache
import http.HttpAsyncHost
import image.ImageCache
import app.model.AppConfig
import app.util.AppPreferences

import java.io.IOException
import java.util.Date

import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import jp.gartador.yuzen.common.method.CommonMethod

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.apache.commons.lang.math.NumberUtils
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParserException

/**
 * Both activity and intent may be null. Most methods return quietly without an activity, and only
 * checkPayload reads the intent.
 */
class PushMessageHandler(val activity: RootActivityImpl?, private val intent: Intent?) {

    /**
     * The scope is not bound to any lifecycle, and no code here cancels it, so launched work
     * continues until it completes.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    // 処理中状態: shown to the user as the loading state of the activity
    internal var isProcessing: Boolean = false
        set(value) {
            field = value
            // Every assignment to isProcessing is forwarded, so setting it also toggles the
            // activity's first-launch flag and its loading dialog.
            setPushHandling(value)
        }

    // タグで指定したダイアログを閉じ、フラグメントを取り除く
    private fun dismissDialogByTag(fm: FragmentManager?, tag: String) {
        // Does nothing when there is no fragment manager or no fragment under the tag, and the
        // preference flag at the end is then left unchanged.
        if (fm == null) return
        val frag = fm.findFragmentByTag(tag) ?: return

        // Only a DialogFragment has a dialog here, so any other fragment under the tag is simply
        // removed.
        val dialog = (frag as? DialogFragment)?.dialog
        if (dialog != null && dialog.isShowing) {
            // The visible dialog is dismissed and onDismiss is called explicitly before the
            // fragment is removed.
            dialog.dismiss()
            (frag as DialogFragment).onDismiss(dialog)
        }
        val ft = fm.beginTransaction()
        ft.remove(frag)
        ft.commit()
        // Pending transactions run at once, so the removal is finished before showPushDialog adds
        // a new dialog under the same tag.
        fm.executePendingTransactions()
        // Removing the dialog also clears the stored shown-push-dialog flag.
        AppPreferences.getInstance(activity).setShowPushMessageDialog(false)
    }
    
    /**
     * Builds a basic-auth form POST to the coupon endpoint using AppConfig credentials, plus
     * headers carrying the stored app token and user id for this app id. The response is handled
     * in onCouponResponse.
     */
    internal fun requestCoupon(activity: RootActivityImpl, completedCallback: suspend (Boolean) -> Unit) {

        val request = HttpAsyncHost.RequestBuilder(
            AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().couponRequest,
            AppConfig.getInstance().userId,
            AppConfig.getInstance().userPass
        ) { urlPath, response, responseData, socketTimedOut ->
            onCouponResponse(completedCallback, urlPath, response, responseData, socketTimedOut)
        }

        request.auth(HttpAsyncHost.AuthType.BASIC)
        request.method(HttpAsyncHost.HttpMethod.POST_FORM)
        request.headers(OmiseAuthHeaders(AppPreferences.getInstance(activity).getAppToken(activity.appId), AppPreferences.getInstance(activity).getUserId(activity.appId)))
        request.timeout(60)
        request.build().execute()
    }

    /**
     * The response is processed on the handler's scope. A blank response or a socket timeout
     * reports false without touching couponStore.
     */
    private fun onCouponResponse(completedCallback: suspend (Boolean) -> Unit, urlPath: String?, response: String?, responseData: Any?, socketTimedOut: Boolean) {
        scope.launch {
            try {
                if (response.isNullOrBlank() || socketTimedOut) {
                    completedCallback(false)
                    return@launch
                }
                // The store steps run in a fixed order: clear, parse, three removal passes, then
                // sort, so sorting sees only the coupons left after filtering.
                RootActivityImpl.couponStore.clearUsedCoupons()
                RootActivityImpl.couponStore.parse(response)
                RootActivityImpl.couponStore.removeExpiredUsed()
                RootActivityImpl.couponStore.removeDuplicateUsed()
                RootActivityImpl.couponStore.removeIrrelevantUsed()
                RootActivityImpl.couponStore.sortUsedCoupons()
                completedCallback(true)
            } catch (e: IOException) {
                // Only IOException and XmlPullParserException are turned into a false result. Any
                // other exception escapes the coroutine, and completedCallback is then never
                // called.
                e.printStackTrace()
                completedCallback(false)
            } catch (e: XmlPullParserException) {
                e.printStackTrace()
                completedCallback(false)
            }
        }
    }

    /**
     * Same request shape as requestCoupon, but apps_id is appended to the URL as a query string
     * and the response refreshes the full coupon list instead of the used list.
     */
    private fun requestCouponBase(activity: RootActivityImpl, completedCallback: suspend (Boolean) -> Unit) {

        val request = HttpAsyncHost.RequestBuilder(
            AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().couponBaseRequest + "?apps_id=" + activity.appId,
            AppConfig.getInstance().userId,
            AppConfig.getInstance().userPass,
        ) { urlPath, response, responseData, socketTimedOut ->
            onCouponBaseResponse(completedCallback, urlPath, response, responseData, socketTimedOut)
        }

        request.auth(HttpAsyncHost.AuthType.BASIC)
        request.method(HttpAsyncHost.HttpMethod.POST_FORM)
        request.headers(TokenUserHeaderMap(AppPreferences.getInstance(activity).getAppToken(activity.appId), AppPreferences.getInstance(activity).getUserId(activity.appId)))
        request.timeout(60)
        request.build().execute()
    }

    /**
     * A blank response or a timeout reports false. Otherwise the coupon list is cleared, parsed
     * and normalized before true is reported.
     */
    private fun onCouponBaseResponse(completedCallback: suspend (Boolean) -> Unit, urlPath: String?, response: String?, responseData: Any?, socketTimedOut: Boolean) {
        scope.launch {
            try {
                if (response.isNullOrBlank() || socketTimedOut) {
                    completedCallback(false)
                    return@launch
                }
                RootActivityImpl.couponStore.clearCoupons()
                RootActivityImpl.couponStore.parse(response)
                RootActivityImpl.couponStore.normalizeCoupons()
                completedCallback(true)
            } catch (e: IOException) {
                e.printStackTrace()
                completedCallback(false)
            } catch (e: XmlPullParserException) {
                e.printStackTrace()
                completedCallback(false)
            }
        }
    }

    /**
     * Here the app id is appended as a path segment ("apps_id/" + id) and is also sent as form
     * parameters through AppsIdParamMap.
     */
    private fun requestNews(activity: RootActivityImpl, completedCallback: suspend (Boolean) -> Unit) {

        val request = HttpAsyncHost.RequestBuilder(
            AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().newsRequest + "apps_id/" + activity.appId,
            AppConfig.getInstance().userId,
            AppConfig.getInstance().userPass
        ) { urlPath, response, responseData, socketTimedOut ->
            onNewsResponse(completedCallback, activity, urlPath, response, responseData, socketTimedOut)
        }

        request.auth(HttpAsyncHost.AuthType.BASIC)
        request.method(HttpAsyncHost.HttpMethod.POST_FORM)
        request.headers(NewsRequestHeaderMap(AppPreferences.getInstance(activity).getAppToken(activity.appId), AppPreferences.getInstance(activity).getUserId(activity.appId)))
        request.params(AppsIdParamMap(activity))
        request.timeout(60)
        request.build().execute()
    }

    /**
     * The activity is passed in because filtering needs its localized "not selected" label.
     */
    private fun onNewsResponse(completedCallback: suspend (Boolean) -> Unit, activity: RootActivityImpl, urlPath: String?, response: String?, responseData: Any?, socketTimedOut: Boolean
    ) {
        scope.launch {
            try {
                if (response.isNullOrBlank() || socketTimedOut) {
                    completedCallback(false)
                    return@launch
                }
                // A null or empty user attribute is replaced by this label, so filterItems always
                // receives four non-empty strings. For example, if attribute2 is "", the second
                // entry becomes the label.
                val noSettingsStr = activity.getString(R.string.attribute_not_selected)
                val attr1 = RootActivityImpl.userInfo.attribute1?.takeUnless { it.isEmpty() } ?: noSettingsStr
                val attr2 = RootActivityImpl.userInfo.attribute2?.takeUnless { it.isEmpty() } ?: noSettingsStr
                val attr3 = RootActivityImpl.userInfo.attribute3?.takeUnless { it.isEmpty() } ?: noSettingsStr
                val attr4 = RootActivityImpl.userInfo.attribute4?.takeUnless { it.isEmpty() } ?: noSettingsStr
                // The list is reset before parsing, then display texts and reserve dates are
                // derived, then items are filtered, favorites separated, and the result sorted.
                RootActivityImpl.newsRepository.resetLists()
                RootActivityImpl.newsRepository.parse(response)
                RootActivityImpl.newsRepository.formatDisplayTexts()
                RootActivityImpl.newsRepository.parseReserveDates()
                RootActivityImpl.newsRepository.filterItems(arrayOf(attr1, attr2, attr3, attr4))
                RootActivityImpl.newsRepository.separateFavorites()
                RootActivityImpl.newsRepository.sortItems()
                completedCallback(true)
            } catch (e: IOException) {
                e.printStackTrace()
                completedCallback(false)
            } catch (e: XmlPullParserException) {
                e.printStackTrace()
                completedCallback(false)
            }
        }
    }

    /**
     * Reports that the user acted on a notification. It returns without sending when there is no
     * activity or the user notification id is null or blank. A null appId throws at the !! and is
     * logged by the catch.
     */
    internal suspend fun sendNotificationAck(payloadData: PushPayloadData) {
        try {
            val act = activity ?: return
            val userNotificationId = payloadData.userNotificationId?.takeIf { it.isNotBlank() } ?: return
            val appId = payloadData.appId!!
            val userId = AppPreferences.getInstance(act).getUserId(appId)
            EventTracker.accessPushNotification(act, appId, userId, userNotificationId)
        } catch (e: Exception) {
            Log.e("PushMessageHandler", "error: ", e)
        }
    }

    /**
     * Same guards as sendNotificationAck, but reports the opening event. checkPayload calls it
     * when a notification is received, before any routing.
     */
    internal suspend fun sendNotificationReceipt(payloadData: PushPayloadData) {
        try {
            val act = activity ?: return
            val userNotificationId = payloadData.userNotificationId?.takeIf { it.isNotBlank() } ?: return
            val appId = payloadData.appId!!
            val userId = AppPreferences.getInstance(act).getUserId(appId)
            EventTracker.openPushNotification(act, appId, userId, userNotificationId)
        } catch (e: Exception) {
            Log.e("PushMessageHandler", "error: ", e)
        }
    }

    /**
     * The same value drives both the activity's isFirstLaunch flag and its loading dialog. Without
     * an activity nothing happens.
     */
    internal fun setPushHandling(value: Boolean) {
        activity?.let {
            it.isFirstLaunch = value
            it.showLoadingDialog(value)
        }
    }

    /**
     * A null or blank param returns before anything runs. Otherwise two blocks run one after the
     * other on the main thread, and the second receives the param and this handler.
     */
    internal suspend fun actionWeb(param: String?) {
        try {
            if (param.isNullOrBlank()) return
            withContext(Dispatchers.Main, ActionWebSuspend())
            withContext(Dispatchers.Main, ActionWebMoveSuspend(param, this))
        } catch (e: Exception) {
            Log.e("PushMessageHandler", "error: ", e)
        }
    }

    internal fun checkAction(payloadData: PushPayloadData) {
        // Only the action type "url" triggers actionWeb, but the acknowledgement is sent for any
        // non-null action. The two launches are independent, so their order is not fixed.
        if (payloadData.action != null) {
            // 「アクション」あり
            if (payloadData.action!!.type == "url") {
                scope.launch { actionWeb(payloadData.action!!.param) }
            }
            scope.launch { sendNotificationAck(payloadData) }
        }
    }

    internal fun checkDestination(payloadData: PushPayloadData) {
        // Targets are checked in priority order: news id, then coupon id, then the isMessage flag.
        // A payload with both a news id and a coupon id opens only the news item.
        if (payloadData.destination != null) {
            // 「送り先」あり
            val newsId = payloadData.destination!!.userNewsId
            if (!newsId.isNullOrBlank()) {
                // ニュース
                scope.launch { destinationNews(payloadData.destination!!.userNewsId!!) }
            } else {
                val couponId = payloadData.destination!!.userCouponId
                if (!couponId.isNullOrBlank()) {
                    // クーポン
                    scope.launch { destinationCoupon(payloadData.destination!!.userCouponId!!) }
                } else {
                    if (payloadData.destination!!.isMessage) {
                        // メッセージ
                        scope.launch { destinationMessage(payloadData) }
                    }
                }
            }
            // The acknowledgement is sent whenever a destination exists, even if none of the three
            // targets matched.
            scope.launch { sendNotificationAck(payloadData) }
        }
    }

    private fun vibrate() {
        val act = activity ?: return
        // API 31 and later get the default vibrator from VibratorManager, while older versions use
        // the deprecated vibrator service.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = act.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            act.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }

        // Waveform timings alternate off and on, starting with off: no delay, 100 ms on, 200 ms
        // off, then 200 ms on.
        val timings = longArrayOf(0, 100, 200, 200)
        // A repeat index of -1 plays the pattern once.
        val effect = VibrationEffect.createWaveform(timings, -1)
        vibrator.vibrate(effect)
    }

    /**
     * Loading is shown on the main thread before the coupon list request starts, and
     * CouponDestinationSuspend receives the result with the coupon id.
     */
    internal suspend fun destinationCoupon(couponId: String) {
        try {
            val act = activity ?: return
            withContext(Dispatchers.Main) { setPushHandling(true) }
            requestCouponBase(act, CouponDestinationSuspend(this, act, couponId))
            // The app time is saved once building and executing the request returns without
            // throwing. It does not depend on the success flag later passed to the callback.
            val currentTime = Date().time
            AppPreferences.getInstance(act).setTimeApp(act.appId, currentTime)
        } catch (e: Exception) {
            Log.e("PushMessageHandler", "actionWeb error: ", e)
        }
    }

    /**
     * The user notification id must be non-blank, but the fetch uses notificationId. A null appId
     * or notificationId throws at the !! and the exception is logged.
     */
    internal suspend fun destinationMessage(payloadData: PushPayloadData) {
        try {
            val act = activity ?: return
            if (payloadData.userNotificationId.isNullOrBlank()) return
            withContext(Dispatchers.Main) { setPushHandling(true) }
            val uid = AppPreferences.getInstance(act).getUserId(payloadData.appId!!)
            val success = MessageRepository.fetchNotification(act, payloadData.appId!!, uid, payloadData.notificationId!!)
            // Only a successful fetch hands the id to processStringAsync and launches
            // MessageDestinationSuspend.
            if (success) {
                act.processStringAsync(payloadData.notificationId!!)
                scope.launch(block = MessageDestinationSuspend(this, payloadData))
            }
            // This block runs on the main thread whether or not the fetch succeeded.
            withContext(Dispatchers.Main, MessageFallbackSuspend(this))
        } catch (e: Exception) {
            Log.e("PushMessageHandler", "error: ", e)
        }
    }

    // メッセージ表示時の通知 (the dialog itself is posted by RootActivityImpl.processStringAsync)
    internal fun showMessage(payloadData: PushPayloadData?) {
        // Only vibrates, and only when a payload is given.
        if (payloadData != null) {
            vibrate()
        }
    }

    internal suspend fun destinationNews(newsId: String) {
        try {
            val act = activity ?: return
            withContext(Dispatchers.Main) { setPushHandling(true) }
            // Loading is shown first, and NewsDestinationSuspend receives the news id with the
            // refresh result.
            requestNews(act, NewsDestinationSuspend(this, newsId))
        } catch (e: Exception) {
            Log.e("PushMessageHandler", "error: ", e)
        }
    }

    internal fun moveToCouponDetail(couponId: String) {
        val activity = activity ?: return
        // The id must be numeric, because toInt throws NumberFormatException, which this method
        // does not catch. Only the used-coupon list is searched, and if nothing matches there is
        // no navigation.
        val couponData = RootActivityImpl.couponStore.getUsedCoupons().find { it.id == couponId.toInt() } ?: return

        val args = Bundle().apply {
            putInt("COUPON_ID", couponData.id)
        }
        activity.navigateTo("PushMessageHandler", "move_coupon_detail", args)
    }

    internal fun moveToNewsDetail(newsId: String) {
        val activity = activity ?: return
        // Matches on usersNewsId, but the detail screen is given itemId. If nothing matches, the
        // method returns without navigating.
        val newsData = RootActivityImpl.newsRepository.getItems().find { it.usersNewsId == newsId.toInt() } ?: return

        val args = Bundle().apply {
            // The date is year, month and day joined with "/" as stored, and no padding is added
            // here.
            putString("NEWS_DATE", newsData.reserveYear + "/" + newsData.reserveMonth + "/" + newsData.reserveDate)
            putInt("NEWS_ID", newsData.itemId)
        }
        activity.navigateTo("PushMessageHandler", "move_news_detail", args)
    }

    /**
     * Any dialog already under the same tag is removed first, so only one push dialog is shown at
     * a time.
     */
    fun showPushDialog(payloadData: PushPayloadData, isBackground: Boolean) {
        activity?.let { activity ->
            dismissDialogByTag(activity.supportFragmentManager, "PushMessageDialog")
            PushMessageDialog.newInstance(this, payloadData, isBackground)
                .show(activity.supportFragmentManager, "PushMessageDialog")
        }
    }

    fun checkPayload() {
        // Behaviour depends on the intent type, and without an intent nothing happens.
        val intent = intent ?: return

        // 外部パラメータが存在する場合
        when (intent.type) {
            "notification_push_alert_access" -> {
                // For an access intent, only the action is checked. Any destination is ignored,
                // and no receipt is sent on this path.
                intent.extras?.let { bundle ->
                    bundle.getParcelable<PushPayloadData>("PUSH_PAYLOAD_DATA")?.let { payloadData ->
                        checkAction(payloadData)
                    }
                }
            }
            "push_notification_received" -> {
                // A title or message that is empty, or a message of "[]", ends checkPayload
                // through a non-local return, with no vibration, dialog or receipt. A null title
                // or message throws at the !!.
                intent.extras?.let { bundle ->
                    bundle.getParcelable<PushPayloadData>("PUSH_PAYLOAD_DATA")?.let { payload ->
                        if (payload.title!!.isEmpty() || payload.message!!.isEmpty() || payload.message == "[]") {
                            return
                        }
                        // vibrate
                        vibrate()
                        // The dialog is marked as background, so it shows no Open button, only
                        // Close.
                        showPushDialog(payload, true)
                        scope.launch { sendNotificationReceipt(payload) }
                    }
                }
            }
            else -> {
                // Any other type rebuilds the payload from plain string extras. Default values of
                // "" keep title and message non-null for the !! check below.
                intent.extras?.let { bundle ->
                    val payloadData = PushPayloadData().apply {
                        appId = bundle.getString("app_id", "")
                        appName = bundle.getString("app_name", "")
                        title = bundle.getString("title", "")
                        message = bundle.getString("message", "")
                        imageUrl = bundle.getString("image_url", "")
                        userNotificationId = bundle.getString("user_notification_id", "")
                        notificationId = bundle.getString("notification_id", "")

                        // An empty string or "[]" means no action. The default "{}" parses to an
                        // empty object whose type is null, so no Action is set. A present type
                        // requires a param, or getString throws.
                        bundle.getString("action", "{}")?.let { action ->
                            if (action.isNotEmpty() && action != "[]") {
                                val jsonObject = JSONObject(action)
                                if (!jsonObject.isNull("type")) {
                                    this.action = Action().apply {
                                        type = jsonObject.getString("type")
                                        param = jsonObject.getString("param")
                                    }
                                }
                            }
                        }

                        // Each of the three destination keys is optional and is copied only when
                        // present and not JSON null.
                        bundle.getString("destination", "{}")?.let { destination ->
                            if (destination.isNotEmpty() && destination != "{}") {
                                val jsonObject = JSONObject(destination)
                                val dest = Destination()
                                if (!jsonObject.isNull("is_message")) {
                                    dest.isMessage = jsonObject.getBoolean("is_message")
                                }
                                if (!jsonObject.isNull("user_coupon_id")) {
                                    dest.userCouponId = jsonObject.getString("user_coupon_id")
                                }
                                if (!jsonObject.isNull("user_news_id")) {
                                    dest.userNewsId = jsonObject.getString("user_news_id")
                                }
                                this.destination = dest
                            }
                        }
                    }

                    // Same validity rule as the received branch. An invalid payload returns before
                    // a receipt is sent.
                    if (payloadData.title!!.isEmpty() || payloadData.message!!.isEmpty() || payloadData.message == "[]") {
                        return
                    }
                    // The receipt is sent before routing and does not wait for it.
                    scope.launch { sendNotificationReceipt(payloadData) }

                    when {
                        // An action takes precedence over a destination. With neither, the method
                        // returns before the preference flag is reset.
                        payloadData.action != null -> checkAction(payloadData)
                        payloadData.destination != null -> checkDestination(payloadData)
                        else -> return
                    }

                    // フラグをリセット
                    AppPreferences.getInstance(activity).setShowPushMessageDialog(false)
                }
            }
        }
    }

    companion object {
    }

    /**
     * Holds the handler and the payload it displays. When isBackground is true, the Open button is
     * left out.
     */
    class PushMessageDialog(
        internal val pushMessageHandler: PushMessageHandler,
        private val payloadData: PushPayloadData,
        private val isBackground: Boolean
    ) : DialogFragment() {

        /**
         * The image loading launched from onCreateDialog runs here.
         */
        private val scope = CoroutineScope(Dispatchers.Default)

        /**
         * Assigned in onCreateDialog before the image load is launched, so showPushImage and
         * hidePushImage can reach it.
         */
        internal lateinit var pushImageView: ImageView

        companion object {
            fun newInstance(pushMessageHandler: PushMessageHandler, payloadData: PushPayloadData, isBackground: Boolean): PushMessageDialog {
                return PushMessageDialog(pushMessageHandler, payloadData, isBackground)
            }
        }

        internal suspend fun checkPushImage(act: RootActivityImpl, url: String) {
            try {
                // The cache key is the first segment of the URL path. For example, "123/photo"
                // gives "123", which is numeric and so loaded. A URL starting with a scheme gives
                // something like "https:", which is not numeric, so the image is hidden.
                val fileName = url.split("/").first()
                if (NumberUtils.isNumber(fileName)) {
                    var bitmap: Bitmap? = null
                    var isCached = false

                    // A bitmap found in BitmapCache is used directly. Otherwise it comes from
                    // ImageCache.load, and a non-null result is stored back into BitmapCache so
                    // the next lookup hits.
                    if (BitmapCache.contains(fileName)) {
                        bitmap = BitmapCache.get(fileName)
                        isCached = true
                    } else {
                        bitmap = ImageCache.load(act, fileName)
                    }

                    if (bitmap != null && !isCached) {
                        BitmapCache.put(fileName, bitmap)
                    }
                    withContext(Dispatchers.Main) { showPushImage(bitmap) }
                } else {
                    withContext(Dispatchers.Main) { hidePushImage() }
                }
            } catch (e: Exception) {
                Log.e("PushMessageHandler", "error: ", e)
            }
        }


        private fun showPushImage(bitmap: Bitmap?) {
            val activity = pushMessageHandler.activity!!
            // Any factor other than 1.0 scales both sides. For example, a 200x100 bitmap with a
            // factor of 1.5 becomes 300x150.
            if (activity.scrollY != 1.0f && bitmap != null) {
                val scaledBitmap = CommonMethod.scaleBitmap(bitmap, bitmap.width * activity.scrollY, bitmap.height * activity.scrollY)
                pushImageView.visibility = View.VISIBLE
                pushImageView.setImageBitmap(scaledBitmap)
            } else {
                // A null bitmap leaves the view as it is, neither shown nor hidden.
                if (bitmap != null) {
                    pushImageView.visibility = View.VISIBLE
                    pushImageView.setImageBitmap(bitmap)
                }
            }
        }

        private fun hidePushImage() {
            pushImageView.visibility = View.GONE
        }

        private fun addOpenButton(builder: AlertDialog.Builder) {
            // No Open button is added when there is no activity or when the dialog was raised in
            // the background.
            val activity = pushMessageHandler.activity ?: return
            if (isBackground) {
                return
            }
            builder.setPositiveButton(R.string.dialog_button_open) { dialog, which ->
                onOpenButtonClick(activity, dialog, which)
            }
        }

        private fun onOpenButtonClick(act: RootActivityImpl, dialog: DialogInterface, which: Int) {
            // Uses the same precedence as checkPayload, action before destination. If neither
            // exists, the flag is not reset.
            when {
                payloadData.action != null -> pushMessageHandler.checkAction(payloadData)
                payloadData.destination != null -> pushMessageHandler.checkDestination(payloadData)
                else -> return
            }
            // フラグをリセット
            AppPreferences.getInstance(act).setShowPushMessageDialog(false)
        }

        private fun onCloseButtonClick(act: RootActivityImpl, dialog: DialogInterface, which: Int) {
            // フラグをリセット
            AppPreferences.getInstance(act).setShowPushMessageDialog(false)
        }

        /**
         * Builds the message dialog with a title, icon, optional Open button, Close button and
         * custom view. It throws IllegalStateException when the handler has no activity.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return pushMessageHandler.activity?.let { activity ->
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(getString(R.string.dialog_notification_title))
                builder.setIcon(R.drawable.info_icon)

                addOpenButton(builder)

                builder.setNegativeButton(R.string.dialog_button_close) { dialog, which ->
                    onCloseButtonClick(activity, dialog, which)
                }

                val view = layoutInflater.inflate(R.layout.dialog_push_message, null)

                val textView = view.findViewById<TextView>(R.id.message_textView)!!
                // Joins the app name in brackets and two spaces before the message. For example,
                // "A" and "Hi" give "[A]  Hi".
                val messageText = "[" + payloadData.appName + "]  " + payloadData.message
                textView.text = messageText

                // Must be assigned before checkPushImage is launched, because the image callbacks
                // write to this view.
                pushImageView = view.findViewById(R.id.push_imageView)!!
                val imageUrl = payloadData.imageUrl
                if (!imageUrl.isNullOrEmpty()) {
                    scope.launch { checkPushImage(activity, imageUrl) }
                }

                builder.setView(view)
                // The dialog cannot be cancelled, so it closes only through its buttons, which
                // also reset the preference flag.
                isCancelable = false
                builder.create()
            } ?: run {
                throw IllegalStateException("Activity cannot be null")
            }
        }
    }
}
