/*
 * Runs three password API calls on the IO dispatcher: a reset update, a reset publication and an
 * access-token update. Each reports through one StateFlow of ApiResult. A request sets Loading,
 * calls ApiClient, then parses the JSON reply: success equal to 1 gives Empty, code 403 clears the
 * app login flag and gives Error("403"), and anything else or any exception gives a localized
 * error. Successful updates also store the new password in CredentialStore, which getSavedPassword
 * reads back. Callers observe effectState and call resetEffect to return it to Idle.
 */
package jp.gartador.yuzen.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import app.api2.ApiClient
import app.util.AppPreferences
import app.util.CredentialStore

class UserAccountPasswordChangeViewModel(private val rootActivity: RootActivityImpl) : ViewModel() {

    private val api = ApiClient.getInstance()

    /**
     * All three requests share this flow, so a later request overwrites the state left by an
     * earlier one.
     */
    private val mutableEffect = kotlinx.coroutines.flow.MutableStateFlow<ApiResult>(ApiResult.Idle)
    val effectState: StateFlow<ApiResult> = mutableEffect

    private fun effect(block: suspend () -> Unit) {
        // The coroutine is launched in viewModelScope, so it is cancelled when the view model is
        // cleared; the state writes happen off the main thread, which MutableStateFlow permits.
        viewModelScope.launch(Dispatchers.IO) { block() }
    }

    /**
     * success is checked before code, so a reply with success 1 counts as success whatever its
     * code, while {"success":0,"code":403} logs the user out. A non-object root or a non-numeric
     * value throws, and the caller's catch block turns that into the generic update error.
     */
    private fun applyUpdatePasswordResult(json: String, password: String) {
        val root = Json.parseToJsonElement(json)
        val success = root.jsonObject["success"]?.jsonPrimitive
        if (success != null && success.int == 1) {
            saveLocalPassword(password)
            mutableEffect.value = ApiResult.Empty
            return
        }
        val code = root.jsonObject["code"]?.jsonPrimitive
        if (code != null && code.int == 403) {
            AppPreferences.getInstance(rootActivity).setAppUserLogin(rootActivity.appId, false)
            mutableEffect.value = ApiResult.Error("403")
            return
        }
        mutableEffect.value = ApiResult.Error(rootActivity.getString(R.string.error_update_password))
    }

    /**
     * Follows the same decision order as the update path, but a success stores nothing because no
     * new password is known here, and the fallback message is the reset error.
     */
    private fun applyResetPasswordResult(json: String) {
        val root = Json.parseToJsonElement(json)
        val success = root.jsonObject["success"]?.jsonPrimitive
        if (success != null && success.int == 1) {
            mutableEffect.value = ApiResult.Empty
            return
        }
        val code = root.jsonObject["code"]?.jsonPrimitive
        if (code != null && code.int == 403) {
            AppPreferences.getInstance(rootActivity).setAppUserLogin(rootActivity.appId, false)
            mutableEffect.value = ApiResult.Error("403")
            return
        }
        mutableEffect.value = ApiResult.Error(rootActivity.getString(R.string.error_reset_password))
    }

    /**
     * Uses the same branching as applyUpdatePasswordResult, applied here to the access-token
     * update.
     */
    private fun applyTokenPasswordUpdateResult(json: String, password: String) {
        val root = Json.parseToJsonElement(json)
        val success = root.jsonObject["success"]?.jsonPrimitive
        if (success != null && success.int == 1) {
            saveLocalPassword(password)
            mutableEffect.value = ApiResult.Empty
            return
        }
        val code = root.jsonObject["code"]?.jsonPrimitive
        if (code != null && code.int == 403) {
            AppPreferences.getInstance(rootActivity).setAppUserLogin(rootActivity.appId, false)
            mutableEffect.value = ApiResult.Error("403")
            return
        }
        mutableEffect.value = ApiResult.Error(rootActivity.getString(R.string.error_update_password))
    }

    private fun saveLocalPassword(password: String) {
        // The key "password" is shared with getSavedPassword, so the two must change together.
        CredentialStore.getInstance(rootActivity).putString("password", password)
    }

    /**
     * Returns an empty string when nothing has been stored.
     */
    fun getSavedPassword(): String =
        CredentialStore.getInstance(rootActivity).getString("password").orEmpty()

    fun requestPasswordResetUpdate(
        appId: String,
        userId: String,
        password: String,
        parameterJson: String
    ) {
        effect {
            mutableEffect.value = ApiResult.Loading
            try {
                val json = api.updatePasswordReset(rootActivity, appId, userId, parameterJson)
                applyUpdatePasswordResult(json, password)
            } catch (_: Exception) {
                // Network and parse exceptions are caught alike, so the user sees the generic
                // update error whatever failed.
                mutableEffect.value = ApiResult.Error(rootActivity.getString(R.string.error_update_password))
            }
        }
    }

    fun requestResetPassword(appId: String, userId: String, parameterJson: String) {
        effect {
            mutableEffect.value = ApiResult.Loading
            try {
                val json = api.publishPasswordReset(rootActivity, appId, userId, parameterJson)
                applyResetPasswordResult(json)
            } catch (_: Exception) {
                mutableEffect.value = ApiResult.Error(rootActivity.getString(R.string.error_reset_password))
            }
        }
    }

    fun requestUpdatePassword(
        appId: String,
        userId: String,
        accessToken: String,
        password: String,
        parameterJson: String
    ) {
        effect {
            mutableEffect.value = ApiResult.Loading
            try {
                val json = api.updatePassword(rootActivity, appId, userId, accessToken, parameterJson)
                applyTokenPasswordUpdateResult(json, password)
            } catch (_: Exception) {
                mutableEffect.value = ApiResult.Error(rootActivity.getString(R.string.error_update_password))
            }
        }
    }

    fun resetEffect() {
        mutableEffect.value = ApiResult.Idle
    }

    /**
     * Ignores modelClass and always builds this view model; because the cast is unchecked, asking
     * it for another ViewModel class fails only where the result is used.
     */
    class UserAccountPasswordChangeViewModelFactory(private val rootActivity: RootActivityImpl) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return UserAccountPasswordChangeViewModel(rootActivity) as T
        }
    }
}
