/*
 * Checks whether the saved app-user login is still valid and publishes the outcome as an ApiResult
 * StateFlow for the UI to observe. requestVerifyToken first reads the login flag from preferences.
 * If the user is logged in, it sets Loading, fetches the token response and passes it to
 * parseVerifyResponse. That method maps the JSON to Success(true or false) and clears the saved
 * login in some failure cases. The work runs in viewModelScope on the main dispatcher, and reset
 * returns the state to Idle.
 */
package jp.gartador.yuzen.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.api2.ApiClient
import json.JsonHelper
import json.JsonParser
import app.util.AppPreferences
import jp.gartador.yuzen.RootActivityImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class UserSettingViewModel(
    private val rootActivity: RootActivityImpl
) : ViewModel() {

    private val repository = ApiClient.getInstance()

    private val _uiState = MutableStateFlow<ApiResult>(ApiResult.Idle)
    val uiState: StateFlow<ApiResult> = _uiState

    fun requestVerifyToken(appId: String, userId: String) {
        launchEffect {
            val appPref = AppPreferences.getInstance(rootActivity)
            // The flag is read for the activity's appId. When no login is stored, the result is
            // Success(false) straight away: no request is sent and Loading is never emitted.
            if (!appPref.isAppUserLogin(rootActivity.appId)) {
                _uiState.value = ApiResult.Success(data = false)
                return@launchEffect
            }

            _uiState.value = ApiResult.Loading
            try {
                // Parsing runs inside the try as well, so an exception from the fetch or from the
                // parser ends as Error instead of escaping the coroutine.
                val response = repository.fetchToken(rootActivity, appId, userId)
                parseVerifyResponse(response)
            } catch (e: Exception) {
                _uiState.value = ApiResult.Error("Request verify token error!")
            }
        }
    }

    fun reset() {
        _uiState.value = ApiResult.Idle
    }

    private fun launchEffect(block: suspend () -> Unit) {
        viewModelScope.launch(Dispatchers.Main) {
            block.invoke()
        }
    }

    private fun parseVerifyResponse(response: String) {
        val jsonData = JsonParser.parse(response)
        val successVal = JsonHelper.asObject(jsonData)?.get("success")?.let { JsonHelper.asPrimitive(it) }
        // Success requires "success" to read as the integer 1. A missing key, a non-primitive
        // value or something like 0 all take the failure branch.
        val isSuccess = successVal?.let { JsonHelper.asInt(it) } == 1
        val jsonH = JsonHelper.asObject(jsonData)

        if (isSuccess) {
            val dataObj = jsonH?.get("data")?.let { JsonHelper.asObject(it) }
            val result = dataObj?.get("result")?.let { JsonHelper.asPrimitive(it) }
            val bool = result?.let { JsonHelper.asBoolean(it) }
            // For example, {"success":1,"data":{"result":true}} gives Success(true). A missing
            // data or result also clears the saved login and gives Success(false).
            if (bool != null) {
                _uiState.value = ApiResult.Success(data = bool)
            } else {
                AppPreferences.getInstance(rootActivity).setAppUserLogin(rootActivity.appId, false)
                _uiState.value = ApiResult.Success(data = false)
            }
        } else {
            val code = jsonH?.get("code")?.let { JsonHelper.asPrimitive(it) }
            code?.let {
                val codeInt = JsonHelper.asInt(it)
                // Only code 403 clears the login flag. Other codes, or no code, still give
                // Success(false) but keep the stored login.
                if (codeInt == 403) {
                    AppPreferences.getInstance(rootActivity).setAppUserLogin(rootActivity.appId, false)
                }
            }
            _uiState.value = ApiResult.Success(data = false)
        }
    }

    /**
     * The factory ignores modelClass and always builds this view model, so the cast below is
     * unchecked.
     */
    class Factory(private val rootActivity: RootActivityImpl) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return UserSettingViewModel(rootActivity) as T
        }
    }
}
