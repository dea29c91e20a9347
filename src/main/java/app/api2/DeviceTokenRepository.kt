/*
 * Posts a user's push token to the JSON API and returns the reply as a string. register builds the
 * request with a JSON content-type header and the app and user credentials, sendDeviceToken passes
 * straight through to it, and one lazily made instance is shared.
 */
package app.api2

import android.content.Context
import app.apirequest.ApiRequest
import app.model.AppConfig

/**
 * Sends the device's push token of a user to the JSON API (api/user/device_token).
 */
class DeviceTokenRepository {

    fun register(appContext: Context, appId: String, userId: String, params: String): String {
        // The body is sent exactly as given, so params must already be JSON text; this header only
        // labels it.
        val headers = mapOf("content-type" to "application/json; charset=utf-8")
        return ApiRequest.Builder()
            .headers(headers)
            .appCredentials(appContext, appId, userId)
            .url(AppConfig.getInstance().newDbUrl)
            .body(params)
            .method("POST")
            .build()
            .executePost("api/user/device_token")
    }

    fun sendDeviceToken(appContext: Context, appId: String, userId: String, body: String): String =
        register(appContext, appId, userId, body)

    companion object {
        private var instance: DeviceTokenRepository? = null

        fun getInstance(): DeviceTokenRepository {
            return instance ?: synchronized(this) {
                instance ?: DeviceTokenRepository().also { instance = it }
            }
        }
    }
}
