/*
 * Drives a birthday-coupon screen by fetching coupon details and registering the user's birthday
 * through two API clients on an IO coroutine. Each XML reply is read with a pull parser, and the
 * outcome is published through a state flow that goes from Idle to Loading to Success or Error.
 * Coupon text found while parsing is kept in content and attention, readable after a Success. A
 * successful registration overwrites the birthday held in RootActivityImpl's shared user data, and
 * reset puts the state back to Idle.
 */
package jp.gartador.yuzen.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import jp.gartador.yuzen.RootActivityImpl

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

import app.api2.ApiClient
import api.CouponApiClient

class UserBirthdayRegistrationViewModel(
    private val rootActivity: RootActivityImpl
) : ViewModel() {

    private val couponService = CouponApiClient.getInstance()
    private val userService = ApiClient.getInstance()

    /**
     * Holds the latest request outcome. It starts Idle, and each request sets Loading before its
     * reply is parsed.
     */
    private val stateFlow = MutableStateFlow<ApiResult>(ApiResult.Idle)
    val state: StateFlow<ApiResult> = stateFlow

    var content: String? = null
        private set
    var attention: String? = null
        private set

    /**
     * Category of the most recently parsed element. It is cleared at the start of each coupon
     * parse so that a previous reply's "birthday" cannot decide the next result.
     */
    private var category: String? = null

    val birthday: String
        get() = RootActivityImpl.user_data.user_Birth

    /**
     * Coroutine-scoped launch — automatically cancelled when ViewModel is cleared.
     */
    private fun effect(block: suspend () -> Unit) {
        // Network calls and XML parsing run on Dispatchers.IO, off the main thread.
        viewModelScope.launch(Dispatchers.IO) { block() }
    }

    fun hasBirthday(): Boolean {
        val registeredBirthday = RootActivityImpl.user_data.user_Birth
        // Both null and an empty string count as no registered birthday.
        return !registeredBirthday.isNullOrEmpty()
    }

    fun requestBirthdayCouponDetail(appId: String, userId: String) {
        effect {
            stateFlow.value = ApiResult.Loading
            try {
                // Any exception from the request or from parsing lands in the catch and becomes an
                // Error.
                val response = couponService.requestCouponDetail(rootActivity, appId, userId)
                parseCouponResponse(response)
            } catch (_: Exception) {
                stateFlow.value = ApiResult.Error("Request birthday coupon error!")
            }
        }
    }

    private fun parseCouponResponse(response: String) {
        category = null
        val factory = XmlPullParserFactory.newInstance()
        val parser = factory.newPullParser()
        parser.setInput(java.io.StringReader(response))

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    // nextText returns the element's text and leaves the parser on its end tag.
                    when (parser.name) {
                        "category" -> category = parser.nextText()
                        "content" -> content = parser.nextText()
                        "attention" -> attention = parser.nextText()
                    }
                }
                XmlPullParser.END_TAG -> {
                    // Stops at the first closing resource whose category is birthday, so later
                    // resources cannot overwrite content and attention. Example: resource A with
                    // category sale, then B with category birthday, means the loop exits when B
                    // closes, keeping B's text.
                    if (parser.name == "resource" && category == "birthday") {
                        break
                    }
                }
            }
            event = parser.next()
        }

        // If no resource was a birthday one, category holds the last value parsed, so the result
        // is Error.
        if (category == "birthday") {
            stateFlow.value = ApiResult.Success("got_birthday_coupon")
        } else {
            stateFlow.value = ApiResult.Error("not_found_birthday_coupon")
        }
    }

    fun requestRegistrationBirthday(appId: String, userId: String, birthday: String) {
        effect {
            stateFlow.value = ApiResult.Loading
            try {
                // The birthday is sent as the USER_BIRTHDAY query parameter.
                val extraParams = "?USER_BIRTHDAY=$birthday"
                val response = userService.postParameters(rootActivity, appId, userId, extraParams)
                parseUpdateResponse(response, birthday)
            } catch (_: Exception) {
                stateFlow.value = ApiResult.Error("Request user update error!")
            }
        }
    }

    private fun parseUpdateResponse(response: String, birthday: String) {
        val factory = XmlPullParserFactory.newInstance()
        val parser = factory.newPullParser()
        parser.setInput(java.io.StringReader(response))

        var result: String? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            // Only the first result element is read.
            if (event == XmlPullParser.START_TAG && parser.name == "result") {
                result = parser.nextText()
                break
            }
            event = parser.next()
        }

        // Anything but exactly "OK", including a missing result element, is a failure and leaves
        // the stored birthday unchanged.
        if (result == "OK") {
            RootActivityImpl.user_data.user_Birth = birthday
            stateFlow.value = ApiResult.Success("succeeded_register_user_birthday")
        } else {
            stateFlow.value = ApiResult.Error("failed_register_user_birthday")
        }
    }

    fun reset() {
        stateFlow.value = ApiResult.Idle
    }

    class ViewModelFactory(
        private val rootActivity: RootActivityImpl
    ) : ViewModelProvider.NewInstanceFactory() {

        /**
         * Ignores modelClass and always builds this view model with the given activity.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return UserBirthdayRegistrationViewModel(rootActivity) as T
        }
    }
}
