/*
 * Reports app events to the tracking server, one method per event kind. Every method builds an
 * ApiRequest with the caller's app credentials, the tracking base URL and a small parameter map,
 * then sends it with executeGet to an endpoint path under api/ and discards the response. The
 * methods share only baseUrl, which is read from AppConfig once when the object is first used, so
 * a later config change is not picked up. No method depends on another having been called first.
 */
package app.api2

import android.content.Context
import android.os.Build
import app.apirequest.ApiRequest
import app.model.AppConfig
import app.util.AppInfo

/**
 * イベントトラッカー
 */
object EventTracker {

    private val baseUrl = AppConfig.getInstance().trackingUrl

    fun checkAppUpdate(appContext: Context, appId: String, userId: String) {
        // userId goes into appCredentials and is also sent as the user_id parameter, as in every
        // method of this object.
        val apiRequest = ApiRequest.Builder()
            .appCredentials(appContext, appId, userId)
            .url(baseUrl)
            .parameters(mapOf(
                "app_version" to AppInfo.getVersionName(appContext),
                "os" to "Android${Build.VERSION.RELEASE}",
                "user_id" to userId
            ))
            .method("GET")
            .build()
        // The endpoint path is passed to executeGet together with the request built on baseUrl,
        // and the returned body is not used.
        apiRequest.executeGet("api/activation/app_update")
    }

    fun useCoupon(appContext: Context, appId: String, userId: String, couponId: String) {
        // Only the coupon id and user id are sent; the request carries no amount or result of the
        // coupon use.
        val apiRequest = ApiRequest.Builder()
            .appCredentials(appContext, appId, userId)
            .url(baseUrl)
            .parameters(mapOf(
                "coupon_id" to couponId,
                "user_id" to userId
            ))
            .method("GET")
            .build()
        apiRequest.executeGet("api/revenue/using_coupon")
    }

    fun trackNewsRetention(appContext: Context, appId: String, userId: String, newsId: String) {
        val apiRequest = ApiRequest.Builder()
            .appCredentials(appContext, appId, userId)
            .url(baseUrl)
            .parameters(mapOf(
                "news_id" to newsId,
                "user_id" to userId
            ))
            .method("GET")
            .build()
        apiRequest.executeGet("api/retention/news")
    }

    /**
     * Sends pushNotificationId to api/retention/push_notification, while the access and open
     * methods below send a user notification id to different endpoints.
     */
    fun trackPushNotification(appContext: Context, appId: String, userId: String, pushNotificationId: String) {
        val apiRequest = ApiRequest.Builder()
            .appCredentials(appContext, appId, userId)
            .url(baseUrl)
            .parameters(mapOf(
                "push_notification_id" to pushNotificationId,
                "user_id" to userId
            ))
            .method("GET")
            .build()
        apiRequest.executeGet("api/retention/push_notification")
    }

    fun accessPushNotification(appContext: Context, appId: String, userId: String, userNotificationId: String) {
        // Only accessPushNotification and openPushNotification set this JSON content-type header,
        // yet the request is still a GET carrying the ids as parameters.
        val headers = mapOf(
            "content-type" to "application/json; charset=utf-8"
        )

        val params = mapOf(
            "user_notification_id" to userNotificationId,
            "user_id" to userId
        )

        val apiRequest = ApiRequest.Builder().
            headers(headers).
            appCredentials(appContext, appId, userId)
            .url(baseUrl)
            .parameters(params)
            .method("GET")
            .build()

        apiRequest.executeGet("api/push_notification/access")
    }

    fun openPushNotification(appContext: Context, appId: String, userId: String, userNotificationId: String) {
        val headers = mapOf(
            "content-type" to "application/json; charset=utf-8"
        )

        // Same fields as accessPushNotification; only the endpoint path differs.
        val params = mapOf(
            "user_notification_id" to userNotificationId,
            "user_id" to userId
        )

        val apiRequest = ApiRequest.Builder().
            headers(headers).
            appCredentials(appContext, appId, userId)
            .url(baseUrl)
            .parameters(params)
            .method("GET")
            .build()
        apiRequest.executeGet("api/push_notification/open")
    }
    
    /**
     * The url argument travels as a parameter value; the request itself always goes to baseUrl.
     */
    fun trackWebview(appContext: Context, appId: String, userId: String, url: String) {
        val apiRequest = ApiRequest.Builder()
            .appCredentials(appContext, appId, userId)
            .url(baseUrl)
            .parameters(mapOf(
                "url" to url,
                "user_id" to userId
            ))
            .method("GET")
            .build()
        apiRequest.executeGet("api/retention/webview")
    }
}
