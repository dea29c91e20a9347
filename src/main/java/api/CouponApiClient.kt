/*
 * Fetches the app's birthday coupon with one credentialed GET on the host in AppConfig's newDbUrl
 * and hands back the reply body unparsed; one lazily made instance serves all callers.
 */
package api

import android.content.Context
import app.apirequest.ApiRequest
import app.model.AppConfig

/**
 * Asks the JSON API host for the birthday coupon of the app (api/coupon/birthday); the reply is the
 * XML resource list that UserBirthdayRegistrationViewModel reads.
 */
class CouponApiClient {

    fun requestCouponDetail(appContext: Context, appId: String, userId: String): String {
        return ApiRequest.Builder()
            .appCredentials(appContext, appId, userId)
            .url(AppConfig.getInstance().newDbUrl)
            .method("GET")
            .build()
            .executeGet("api/coupon/birthday")
    }

    companion object {
        private var instance: CouponApiClient? = null

        fun getInstance(): CouponApiClient {
            // The unlocked read skips the lock once an instance exists, and the second read inside
            // the lock stops two threads from each creating one.
            return instance ?: synchronized(this) {
                instance ?: CouponApiClient().also { instance = it }
            }
        }
    }
}
