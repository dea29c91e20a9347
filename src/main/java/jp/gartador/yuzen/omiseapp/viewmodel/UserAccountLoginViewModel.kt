/*
 * Drives a login screen: requestLogin posts email, password and an optional user_id through
 * ApiClient on a coroutine, and handleLoginResult turns the JSON reply into an ApiResult published
 * on uiState, moving from Idle to Loading to Success or Error. The integer data.reason (100, 110
 * or 120) decides which values are written to RootActivityImpl.user_data, AppPreferences and
 * CredentialStore, and whether the FCM token is registered through DeviceTokenRepository. Any
 * exception thrown while parsing or storing reaches the catch in requestLogin. resetState puts the
 * flow back to Idle, and the nested factory supplies the activity.
 */
package jp.gartador.yuzen.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.api2.ApiClient
import app.api2.DeviceTokenRepository
import auth.LoginData
import jp.gartador.yuzen.RootActivityImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import app.model.user.User
import org.json.JSONObject
import app.util.AppPreferences
import app.util.CredentialStore

/**
 * rootActivity serves as the Context for the preference and credential stores, and supplies appId
 * and omiseViewModel.
 */
class UserAccountLoginViewModel(private val rootActivity: RootActivityImpl) : ViewModel() {

    // 認証APIのレポジトリ
    private val loginRepository: ApiClient = ApiClient.getInstance()

    /**
     * Only this class writes the backing flow; callers see it through the read-only uiState.
     */
    private val mutableUiState = MutableStateFlow<ApiResult>(ApiResult.Idle)
    val uiState: StateFlow<ApiResult> = mutableUiState

    private fun runInScope(block: suspend () -> Unit) {
        // The coroutine is cancelled when the ViewModel is cleared, and every state write in
        // requestLogin happens on Dispatchers.Main.
        viewModelScope.launch(Dispatchers.Main) { block() }
    }

    private fun handleDeviceRegistrationResponse(response: String) {
        val jsonObject = Json.parseToJsonElement(response).jsonObject
        val success = jsonObject["success"]?.jsonPrimitive?.intOrNull
    }

    /**
     * success counts only when the field is the integer 1, so a missing field, a non-integer or
     * any other number takes the error path.
     */
    private fun handleLoginResult(response: String, appId: String, email: String, password: String) {
        val jsonObject = Json.parseToJsonElement(response).jsonObject
        val success = jsonObject["success"]?.jsonPrimitive?.intOrNull == 1

        // エラーメッセージがある場合 ⇒ エラーメッセージを表示するだけでよい
        if (!success) {
            // If message is absent, !! throws and requestLogin's catch reports its own fixed text
            // instead.
            mutableUiState.value = ApiResult.Error(jsonObject["message"]!!.toString())
            return
        }

        // データがあれば分析してロジック開始（ない場合 ⇒ エラー）
        val data = jsonObject["data"]?.jsonObject

        // データの中には必ずreasonがなければならない
        val reason: Int? = data?.get("reason")?.jsonPrimitive?.intOrNull

        // reason is null when data is missing, when reason is missing, or when it is not an
        // integer; the UI then gets an Error with an empty message.
        if (reason == null) {
            mutableUiState.value = ApiResult.Error("")
            return
        }

        // reasonごとに処理を分ける
        when (reason) {
            // Full login. The required values are read before anything is stored. User data and
            // token are saved before the device is registered, because registration reads user_ID
            // and the stored token; credentials and the logged-in flag only after it, so a failed
            // registration leaves the user logged out.
            100 -> {
                val responseUser: JsonObject? = data?.get("user")?.jsonObject?.get("user")?.jsonObject
                val userData = parseUser(responseUser)
                val accessToken = data?.get("user")?.jsonObject?.get("access_token")?.jsonPrimitive?.content
                // authentication, a parsed user and access_token are all required here. If any is
                // missing, !! throws before anything has been stored.
                val authentication =
                    data?.get("authentication")?.jsonPrimitive?.intOrNull!!
                // For example, id 42 becomes "0000042"; ids with seven or more digits are left
                // unchanged.
                val paddedUserId = userData!!.id.toString().padStart(7, '0')
                val token = accessToken!!
                saveUserData(userData)
                saveAccessToken(token)
                val fcm = AppPreferences.getInstance(rootActivity).deviceFcm
                // With no stored FCM token, registration is skipped and the login still completes.
                if (!fcm.isNullOrBlank()) {
                    registerDevice(
                        appId,
                        RootActivityImpl.user_data.user_ID,
                        AppPreferences.getInstance(rootActivity).deviceFcm
                    )
                }
                saveCredentials(email, password)
                // The login flag is keyed by rootActivity.appId, not by the appId argument used
                // for registration.
                AppPreferences.getInstance(rootActivity)
                    .setAppUserLogin(rootActivity.appId, true)
                mutableUiState.value = ApiResult.Success(
                    LoginData(
                        authentication, reason, paddedUserId, token, ""
                    )
                )
            }

            // Only the email is stored here. user_id is passed on unpadded and the access token is
            // not saved, so the caller receives both in LoginData.
            110 -> {
                // The email is written before the !! reads, so it stays stored even when a missing
                // field ends the request in an error.
                saveEmail(email)
                val userId =
                    data?.get("user")?.jsonObject?.get("user_id")?.jsonPrimitive?.content!!
                val accessToken =
                    data?.get("user")?.jsonObject?.get("access_token")?.jsonPrimitive?.content!!
                val authentication =
                    data?.get("authentication")?.jsonPrimitive?.intOrNull!!
                mutableUiState.value = ApiResult.Success(
                    LoginData(authentication, reason, userId, accessToken, "")
                )
            }

            // This branch relies on a user_ID already held in RootActivityImpl.user_data, and the
            // reply supplies a one-time token instead of an access token.
            120 -> {
                saveEmail(email)
                val ott =
                    data?.get("onetime_token")?.jsonPrimitive?.content
                val userId = RootActivityImpl.user_data.user_ID
                // Registration happens only when both a user_ID and an FCM token exist.
                if (!userId.isNullOrBlank()) {
                    val fcm = AppPreferences.getInstance(rootActivity).deviceFcm
                    if (!fcm.isNullOrBlank()) {
                        registerDevice(
                            appId,
                            RootActivityImpl.user_data.user_ID,
                            AppPreferences.getInstance(rootActivity).deviceFcm
                        )
                    }
                }
                val authentication =
                    data?.get("authentication")?.jsonPrimitive?.intOrNull!!
                // If onetime_token is absent, ott!! throws here, after the email has been saved
                // and the device may already have been registered.
                mutableUiState.value = ApiResult.Success(
                    LoginData(authentication, reason, RootActivityImpl.user_data.user_ID, "", ott!!)
                )
            }
            else -> mutableUiState.value = ApiResult.Error(reason.toString())
        }
    }

    /**
     * The body carries the platform string "android". A failure thrown by the repository call
     * propagates to the catch in requestLogin.
     */
    private fun registerDevice(appId: String, userId: String, fcmToken: String) {
        val parameter = JSONObject()
        parameter.put("app_id", appId)
        parameter.put("user_id", userId)
        parameter.put("device_token", fcmToken)
        parameter.put("platform", "android")

        val response = DeviceTokenRepository.getInstance().register(
            rootActivity, appId, userId, parameter.toString()
        )
        handleDeviceRegistrationResponse(response)
    }

    /**
     * A null token leaves any previously stored token in place.
     */
    private fun saveAccessToken(accessToken: String?) {
        if (accessToken != null)
            AppPreferences.getInstance(rootActivity).setAppToken(rootActivity.appId, accessToken)
    }

    // プライベート関数
    private fun saveEmail(email: String) {
        CredentialStore.getInstance(rootActivity).put("email", email)
    }

    /**
     * The email is written under the same key that saveEmail uses, so the two overwrite each
     * other.
     */
    private fun saveCredentials(email: String, password: String) {
        val credential = CredentialStore.getInstance(rootActivity)
        credential.put("email", email)
        credential.put("password", password)
    }

    /**
     * A null input yields null, which makes userData!! throw in the reason 100 branch. A decoded
     * user is pushed to omiseViewModel right away, even if a later step fails.
     */
    private fun parseUser(jsonUser: JsonObject?): User? {
        return jsonUser?.let {
            val json = Json { isLenient = true }
            val user = json.decodeFromJsonElement<User>(it)
            rootActivity.omiseViewModel.setDataSource(user)
            user
        }
    }

    /**
     * The id is padded to seven digits both in memory and in preferences; a null user changes
     * nothing.
     */
    private fun saveUserData(user: User?) {
        user?.let {
            RootActivityImpl.user_data.user_ID = it.id.toString().padStart(7, '0')
            RootActivityImpl.user_data.transferId = it.transfer_id
            AppPreferences.getInstance(rootActivity).setUserId(
                rootActivity.appId,
                it.id.toString().padStart(7, '0')
            )
            AppPreferences.getInstance(rootActivity).setTransperCode(
                rootActivity.appId,
                it.transfer_id
            )
        }
    }

    // 認証APIを叩く
    fun requestLogin(appId: String, email: String, password: String, userId: String?) {
        runInScope {
            // Loading is set inside the coroutine, so it is the first value a collector sees for
            // this request.
            mutableUiState.value = ApiResult.Loading
            try {
                val parameter = JSONObject()
                parameter.put("email", email)
                parameter.put("password", password)
                // user_id is sent only when it is non-null and non-empty.
                if (!userId.isNullOrEmpty()) {
                    parameter.put("user_id", userId)
                }

                val response = loginRepository.login(rootActivity, appId, parameter.toString())
                handleLoginResult(response, appId, email, password)
            } catch (e: Exception) {
                // Every exception, including the !! failures and decoding errors in
                // handleLoginResult, becomes this fixed message; anything stored before the throw
                // stays stored.
                mutableUiState.value = ApiResult.Error("Request login error!")
            }
        }
    }

    fun resetState() {
        // StateFlow keeps its last value, so a new collector would see the previous Success or
        // Error again until this resets it.
        mutableUiState.value = ApiResult.Idle
    }

    /**
     * The factory ignores modelClass and always builds this ViewModel, casting it to the requested
     * type.
     */
    class ViewModelFactory(private val rootActivity: RootActivityImpl) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return UserAccountLoginViewModel(rootActivity) as T
        }
    }
}
