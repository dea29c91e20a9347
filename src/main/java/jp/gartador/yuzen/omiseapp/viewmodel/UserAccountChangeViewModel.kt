/*
 * Sends a logout request for the current user and publishes its outcome through a state flow that
 * the UI observes. requestLogout runs on an IO coroutine in viewModelScope: it sets Loading, calls
 * the repository, then hands the raw JSON reply to handleLogoutResponse. That handler moves the
 * state to Empty, Error("403") or a localized logout error. resetState puts the flow back to Idle
 * once a result has been handled, and the nested factory builds the view model with the activity
 * it depends on.
 */
package jp.gartador.yuzen.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.api2.ApiClient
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

class UserAccountChangeViewModel(
    private val activity: RootActivityImpl
) : ViewModel() {

    private val repository = ApiClient.getInstance()

    /**
     * Starts as Idle; only this class writes it, and observers read it through state.
     */
    private val mutableState = MutableStateFlow<ApiResult>(ApiResult.Idle)
    val state: StateFlow<ApiResult> = mutableState

    private fun clearCredentials() {
        CredentialStore.KEYS.forContext(activity).remove("email")
        CredentialStore.KEYS.forContext(activity).remove("password")
        AppPreferences.getInstance(activity).setAppUserLogin(activity.appId, false)
    }

    /**
     * Runs the block off the main thread; viewModelScope cancels it when the view model is
     * cleared.
     */
    private fun runEffect(block: suspend () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) { block() }
    }

    // The server answers with "success": 1 on success, otherwise an error "code"
    private fun handleLogoutResponse(s: String) {
        val root           = JsonParser.parse(s)
        // Each step can yield null, so a missing or non-numeric "success" compares as null == 1
        // and counts as failure.
        val isSuccess      = JsonHelper.asMap(root)["success"]?.let { JsonHelper.asPrimitive(it) }?.let { JsonHelper.asInt(it) } == 1
        when {
            isSuccess -> {
                this.clearCredentials()
                this.mutableState.value = ApiResult.Empty
            }
            // On 403 the stored email and password stay, but the user is marked logged out; the
            // literal "403" lets the UI tell this case apart from other errors.
            JsonHelper.asMap(root)["code"]?.let { JsonHelper.asPrimitive(it) }?.let { JsonHelper.asInt(it) } == 403 -> {
                AppPreferences.getInstance(activity).setAppUserLogin(activity.appId, false)
                this.mutableState.value = ApiResult.Error("403")
            }
            else -> {
                this.mutableState.value = ApiResult.Error(activity.getString(R.string.error_logout_user))
            }
        }
    }

    fun requestLogout(appId: String, userId: String) {
        runEffect {
            mutableState.value = ApiResult.Loading
            try {
                val response = repository.logout(activity, appId, userId)
                handleLogoutResponse(response)
            } catch (e: Exception) {
                // Parsing runs inside the try, so a malformed reply ends here with the same
                // generic message as a network failure.
                mutableState.value = ApiResult.Error(activity.getString(R.string.error_logout_user))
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
         * Unchecked: whatever class is asked for, a UserAccountChangeViewModel is returned.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            UserAccountChangeViewModel(activity) as T
    }
}
