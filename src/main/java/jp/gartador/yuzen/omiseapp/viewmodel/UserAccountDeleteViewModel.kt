/*
 * Sends an account cancellation request with a note and publishes its outcome through a state
 * flow, following the same Idle, Loading and result pattern as the logout view model.
 * requestCancel runs on an IO coroutine, and handleCancelResponse maps the JSON reply to Empty,
 * Error("403") or a localized delete error. How much is wiped after a successful cancellation
 * depends on activity.allowExit. When it is true, only this app id's values are blanked. Otherwise
 * the API client, every preference, the per-app preferences file, the stored credentials and the
 * WebView cookies are all cleared.
 */
package jp.gartador.yuzen.omiseapp.viewmodel

import android.content.Context
import android.webkit.CookieManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.api2.ApiClient
import app.model.AppConfig
import app.util.AppPreferences
import app.util.CredentialStore
import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import json.JsonHelper
import json.JsonParser

class UserAccountDeleteViewModel(
    private val activity: RootActivityImpl
) : ViewModel() {

    private val repository = ApiClient.getInstance()

    private val mutableState = MutableStateFlow<ApiResult>(ApiResult.Idle)
    val state: StateFlow<ApiResult> = mutableState

    /**
     * Removes both persistent and session cookies, then flush writes the cookie store to disk.
     */
    private fun clearCookies() {
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().removeSessionCookies(null)
        CookieManager.getInstance().flush()
    }

    private fun clearLocalData() {
        // Values are overwritten with empty strings instead of removed, and each is keyed by
        // activity.appId, so entries for other app ids are kept.
        AppPreferences.getInstance(activity).setUserId(activity.appId, "")
        AppPreferences.getInstance(activity).setTransperCode(activity.appId, "")
        AppPreferences.getInstance(activity).setAppToken(activity.appId, "")
        activity.saveInstallTag(activity.appId, "")
        activity.removeItemById(activity.appId)
    }

    private fun clearAllData() {
        repository.clear()
        AppPreferences.getInstance(activity).clearAll()
        // The file name joins the configured prefix and the app id, so prefKey "p" with appId "42"
        // gives "p_42"; apply() commits asynchronously.
        activity.getSharedPreferences(
            "${AppConfig.getInstance().prefKey}_${activity.appId}",
            Context.MODE_PRIVATE
        ).edit().clear().apply()
        CredentialStore.KEYS.forContext(activity).remove("email")
        CredentialStore.KEYS.forContext(activity).remove("password")
        this.clearCookies()
    }

    private fun runEffect(block: suspend () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) { block() }
    }

    // The server answers with "success": 1 on success, otherwise an error "code"
    private fun handleCancelResponse(s: String) {
        val root           = JsonParser.parse(s)
        val isSuccess      = JsonHelper.asMap(root)["success"]?.let { JsonHelper.asPrimitive(it) }?.let { JsonHelper.asInt(it) } == 1
        when {
            isSuccess -> {
                // With allowExit set, only this app's entry is dropped; otherwise everything
                // stored locally is erased.
                if (activity.allowExit) this.clearLocalData() else this.clearAllData()
                this.mutableState.value = ApiResult.Empty
            }
            // A 403 keeps local data but marks the user logged out, and the literal "403" lets the
            // UI detect this case.
            JsonHelper.asMap(root)["code"]?.let { JsonHelper.asPrimitive(it) }?.let { JsonHelper.asInt(it) } == 403 -> {
                AppPreferences.getInstance(activity).setAppUserLogin(activity.appId, false)
                this.mutableState.value = ApiResult.Error("403")
            }
            else -> {
                this.mutableState.value = ApiResult.Error(activity.getString(R.string.error_delete_user))
            }
        }
    }

    fun requestCancel(appId: String, userId: String, note: String) {
        runEffect {
            mutableState.value = ApiResult.Loading
            try {
                val response = repository.cancelUser(activity, appId, userId, note)
                handleCancelResponse(response)
            } catch (e: Exception) {
                // A parse failure inside handleCancelResponse also lands here, giving the same
                // message as a network error.
                mutableState.value = ApiResult.Error(activity.getString(R.string.error_delete_user))
            }
        }
    }

    fun resetState() {
        mutableState.value = ApiResult.Idle
    }

    class ViewModelFactory(
        private val activity: RootActivityImpl
    ) : ViewModelProvider.NewInstanceFactory() {
        /**
         * Unchecked: a UserAccountDeleteViewModel is returned for any requested class.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            UserAccountDeleteViewModel(activity) as T
    }
}
