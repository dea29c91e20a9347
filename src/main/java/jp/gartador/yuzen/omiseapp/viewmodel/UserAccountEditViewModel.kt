/*
 * Fetches and updates the user's profile through the shared ApiClient, and reports progress as an
 * ApiResult state flow. Each public request launches a coroutine on the IO dispatcher, sets
 * Loading, calls the client, and hands the raw JSON reply to a handler that sets Success or Error.
 * A successful fetch also decodes the reply's data.profile object into profile. A reply with code
 * 403 clears the stored login flag and yields Error("403"), and resetState puts the flow back to
 * Idle.
 */
package jp.gartador.yuzen.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.api2.ApiClient
import app.model.user.UserProfile2
import app.util.AppPreferences
import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class UserAccountEditViewModel(rootActivity: RootActivityImpl) : ViewModel() {

    /**
     * This is written from IO-dispatcher coroutines, and MutableStateFlow value updates are
     * thread-safe. Any new collector immediately receives the latest result.
     */
    private val state = MutableStateFlow<ApiResult>(ApiResult.Idle)
    val uiState: StateFlow<ApiResult> = state

    private val repository: ApiClient = ApiClient.getInstance()
    private val activity: RootActivityImpl = rootActivity

    /**
     * Keeps its last decoded value when a fetch fails or succeeds without a profile object.
     */
    var profile: UserProfile2? = null
        private set

    private fun effect(block: suspend () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            block()
        }
    }

    private fun handleGetProfileResponse(
        response: String,
        appId: String
    ) {
        val json = Json.parseToJsonElement(response)
        // This is true only when success is the integer 1, and a missing key gives null, so false.
        // Malformed JSON or a non-integer success value throws here, and requestGetUserProfile
        // catches it as the generic fetch error.
        val success = json.jsonObject["success"]?.jsonPrimitive?.int == 1
        if (success) {
            val data = json.jsonObject["data"]
            val profileJson = data?.jsonObject?.get("profile")?.jsonObject
            // If data or profile is absent, profileJson is null and saveProfile does nothing. The
            // state still becomes Success, and profile is left unchanged.
            saveProfile(profileJson)
            state.value = ApiResult.Success("get_profile")
        } else {
            val errorCode = json.jsonObject["code"]
            if (errorCode?.jsonPrimitive?.int == 403) {
                // The login flag is keyed by the activity's appId, not the appId argument.
                // Error("403") carries the raw code instead of a localized message, so it stays
                // distinct from the other error texts.
                AppPreferences.getInstance(activity).setAppUserLogin(activity.appId,
                    false
                )
                state.value = ApiResult.Error("403")
            } else {
                state.value = ApiResult.Error(activity.getString(R.string.error_get_user_profile))
            }
        }
    }

    private fun handleUpdateProfileResponse(
        response: String,
        appId: String,
        userId: String,
        profileJson: String
    ) {
        val json = Json.parseToJsonElement(response)
        val success = json.jsonObject["success"]?.jsonPrimitive?.int == 1
        // Only the success flag is read here. Any failure, including a 403 code, maps to the
        // localized update error.
        state.value = if (success) ApiResult.Success("update_profile") else ApiResult.Error(activity.getString(R.string.error_update_user_profile))
    }

    private fun saveProfile(profileJson: JsonObject?) {
        profileJson ?: return
        // A new Json instance is built on every save, configured to ignore unknown keys.
        val json = Json { ignoreUnknownKeys = true }
        // A profile that lacks required fields throws here. The exception reaches the caller's
        // catch and becomes the fetch error.
        profile = json.decodeFromJsonElement<UserProfile2>(profileJson)
    }

    // ========== API Interface ==========
    fun requestGetUserProfile(appId: String, userId: String) {
        effect {
            // Loading is set inside the coroutine, so the previous state stays visible until the
            // coroutine starts. If two requests overlap, each writes to the flow and the last
            // write wins.
            state.value = ApiResult.Loading
            try {
                val response = repository.fetchProfile(activity, appId, userId)
                handleGetProfileResponse(response, appId)
            } catch (e: Exception) {
                state.value = ApiResult.Error(activity.getString(R.string.error_get_user_profile))
            }
        }
    }

    fun requestUpdateUserProfile(appId: String, userId: String, profileJson: String) {
        effect {
            state.value = ApiResult.Loading
            try {
                val response = repository.updateProfile(activity, appId, userId, profileJson)
                handleUpdateProfileResponse(response, appId, userId, profileJson)
            } catch (e: Exception) {
                state.value = ApiResult.Error(activity.getString(R.string.error_update_user_profile))
            }
        }
    }

    fun resetState() {
        // After this, a collector that subscribes later receives Idle instead of the last result.
        state.value = ApiResult.Idle
    }


    /**
     * The view model takes a RootActivityImpl argument, so it needs its own factory. create
     * ignores modelClass and always builds this class.
     */
    class Factory(private val rootActivity: RootActivityImpl) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return UserAccountEditViewModel(rootActivity) as T
        }
    }
}
