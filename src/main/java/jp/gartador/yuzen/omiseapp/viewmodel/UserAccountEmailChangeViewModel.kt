/*
 * Sends an email-address change through the shared ApiClient and reports the outcome as an
 * ApiResult state flow. requestUpdateEmail launches on the IO dispatcher, sets Loading, calls the
 * client and passes the raw JSON reply to handleUpdateEmailResponse. On success that sets Empty,
 * and on a 403 code it clears the stored login flag and sets Error("403"). Any other failure gives
 * a localized error, and resetState returns the flow to Idle.
 */
package jp.gartador.yuzen.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.api2.ApiClient
import app.util.AppPreferences
import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class UserAccountEmailChangeViewModel(rootActivity: RootActivityImpl) : ViewModel() {

    private val state = MutableStateFlow<ApiResult>(ApiResult.Idle)
    val uiState: StateFlow<ApiResult> = state

    private val repository: ApiClient = ApiClient.getInstance()
    private val activity: RootActivityImpl = rootActivity

    private fun effect(block: suspend () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            block()
        }
    }


    private fun handleUpdateEmailResponse(
        response: String
    ) {
        val json = Json.parseToJsonElement(response)
        // A missing success key counts as failure. Unparseable JSON or a non-integer value throws,
        // and requestUpdateEmail's catch turns it into the localized error.
        val success = json.jsonObject["success"]?.jsonPrimitive?.int == 1
        if (success) {
            // A successful email update carries no payload, so the state becomes Empty and no
            // Success tag is set.
            state.value = ApiResult.Empty
        } else {
            val errorCode = json.jsonObject["code"]
            if (errorCode?.jsonPrimitive?.int == 403) {
                // The login flag is keyed by the activity's appId; the appId passed to
                // requestUpdateEmail isn't used here.
                AppPreferences.getInstance(activity).setAppUserLogin(activity.appId, false)
                state.value = ApiResult.Error("403")
            } else {
                state.value = ApiResult.Error(activity.getString(R.string.error_update_email))
            }
        }
    }


    // ========== API Interface ==========

    fun requestUpdateEmail(appId: String, userId: String, email: String) {
        effect {
            // Loading is set inside the IO coroutine, so collectors may briefly still see the
            // earlier state.
            state.value = ApiResult.Loading
            try {
                val response = repository.updateEmail(activity, appId, userId, email)
                handleUpdateEmailResponse(response)
            } catch (e: Exception) {
                state.value = ApiResult.Error(activity.getString(R.string.error_update_email))
            }
        }
    }

    fun resetState() {
        state.value = ApiResult.Idle
    }


    /**
     * Supplies the RootActivityImpl argument, and create ignores modelClass.
     */
    class Factory(private val rootActivity: RootActivityImpl) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return UserAccountEmailChangeViewModel(rootActivity) as T
        }
    }
}
