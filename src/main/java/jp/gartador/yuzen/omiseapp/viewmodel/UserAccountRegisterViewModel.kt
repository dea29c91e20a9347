/*
 * Drives account registration against the API. signUp chooses between creating a user for the
 * selected shops and a temporary signup. Activation, signup completion and code or email republish
 * follow as separate calls. Each request runs through launchRequest, sets stateFlow to Loading,
 * then a handler reads the JSON "success" field and sets Success, Empty or Error; any exception
 * becomes Error with a string resource message. The class shares stateFlow,
 * RootActivityImpl.memberInfo and omiseViewModel's selected ids and answers, and resetState puts
 * the flow back to Idle after a result is consumed.
 */
package jp.gartador.yuzen.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.api2.ApiClient
import app.api2.DeviceTokenRepository
import app.model.AppConfig
import entity.SignupRequest
import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import model.SignupUserData
import org.json.JSONObject
import app.util.AppPreferences

/**
 * RootActivityImpl 用アカウント登録ViewModel
 */
class UserAccountRegisterViewModel(internal val rootActivity: RootActivityImpl) : ViewModel() {

    /**
     * One ApiClient instance serves every request made here, except device token registration.
     */
    private val repository = ApiClient.getInstance()

    /**
     * Internal so code in the same module can push states; the UI observes the read-only state
     * below, which is this same flow.
     */
    internal val stateFlow = MutableStateFlow<ApiResult>(ApiResult.Idle)
    val state: StateFlow<ApiResult> = stateFlow

    /** 状態をアイドルに戻す */
    fun resetState() {
        stateFlow.value = ApiResult.Idle
    }

    /** 仮登録リクエストを発行する */
    fun signUp(
        appId: String,
        userId: String,
        email: String,
        password: String,
        gender: String,
        zipCode: String,
        birthday: String,
        appVersion: String,
        deviceType: String,
        deviceId: String,
        pushDeviceIdFcm: String
    ) {
        // When shops are selected the user is created through registerApp with their ids, and
        // userId is not forwarded on that path; otherwise the full profile goes to a temporary
        // signup.
        if (!rootActivity.omiseViewModel.isSelectedIdsEmpty()) {
            requestUserCreate(appId, email, password, gender, zipCode, birthday, appVersion, deviceType, deviceId, pushDeviceIdFcm)
        } else {
            requestTemporarySignup(appId, userId, email, password, gender, zipCode, birthday, appVersion, deviceType, deviceId, pushDeviceIdFcm)
        }
    }

    /** コード再発行リクエストを発行する */
    fun republishCode(appId: String, userId: String) {
        // Any exception from the network call or from JSON parsing in the handler is caught here
        // and ends in Error.
        launchRequest {
            stateFlow.value = ApiResult.Loading
            try {
                val result = repository.republishSignup(rootActivity, appId, userId)
                handleRepublishCodeResult(result)
            } catch (e: Exception) {
                stateFlow.value = ApiResult.Error(rootActivity.getString(R.string.error_register_republish_code))
            }
        }
    }

    /** メール再発行リクエストを発行する */
    fun republishEmail(appId: String, userId: String) {
        launchRequest {
            stateFlow.value = ApiResult.Loading
            try {
                val result = repository.republishEmail(rootActivity, appId, userId)
                handleRepublishEmailResult(result)
            } catch (e: Exception) {
                // Email republish failures reuse the code republish error string.
                stateFlow.value = ApiResult.Error(rootActivity.getString(R.string.error_register_republish_code))
            }
        }
    }

    /** メール認証リクエストを発行する */
    fun activateEmail(appId: String, userId: String, verificationCode: String) {
        launchRequest {
            stateFlow.value = ApiResult.Loading
            try {
                val result = repository.activateEmail(rootActivity, appId, userId, verificationCode)
                handleActivateEmailResult(result)
            } catch (e: Exception) {
                // Email activation and signup completion share this error string.
                stateFlow.value = ApiResult.Error(rootActivity.getString(R.string.error_register_activate))
            }
        }
    }

    /** 本登録リクエストを発行する */
    fun completeSignup(appId: String, userId: String, verificationCode: String) {
        launchRequest {
            stateFlow.value = ApiResult.Loading
            try {
                val result = repository.activateSignup(rootActivity, appId, userId, verificationCode)
                handleCompleteSignupResult(result)
            } catch (e: Exception) {
                stateFlow.value = ApiResult.Error(rootActivity.getString(R.string.error_register_activate))
            }
        }
    }

    /** IO スレッドでリクエスト処理を実行する */
    private fun launchRequest(block: suspend () -> Unit) {
        // The block runs on the IO dispatcher inside viewModelScope, so it is cancelled when the
        // view model is cleared.
        viewModelScope.launch(Dispatchers.IO, block = RegisterEffectCoroutine(block))
    }

    private fun requestUserCreate(
        appId: String,
        email: String,
        password: String,
        gender: String,
        zipCode: String,
        birthday: String,
        appVersion: String,
        deviceType: String,
        deviceId: String,
        pushDeviceIdFcm: String
    ) {
        launchRequest {
            stateFlow.value = ApiResult.Loading
            try {
                // Form fields for registerApp; combined_app is taken from AppConfig and sent as
                // its string form.
                val data = mutableMapOf(
                    "apps_id" to appId,
                    "device_id" to deviceId,
                    "device_type" to deviceType,
                    "app_version" to appVersion,
                    "combined_app" to AppConfig.getInstance().combinedApp.toString(),
                    "push_device_id_fcm" to pushDeviceIdFcm
                )
                // Each selected id becomes an indexed key in iteration order, so ids 12 and 40
                // give shops_id[0]=12 and shops_id[1]=40. The non-null assertion relies on signUp
                // only taking this path when the selection is not empty.
                for (index in rootActivity.omiseViewModel.getSelectedIds()!!.indices) {
                    data["shops_id[$index]"] = rootActivity.omiseViewModel.getSelectedIds()!!.elementAt(index).toString()
                }
                val result = repository.registerApp(rootActivity, appId, data)
                // checkUserIdExists fills memberInfo from the response and passes the callback
                // whether a user id came back; the profile fields travel with the callback, with
                // pushDeviceIdFcm placed second.
                checkUserIdExists(result, RegisterSignupCallback(
                    this@UserAccountRegisterViewModel,
                    appId,
                    pushDeviceIdFcm,
                    email,
                    password,
                    gender,
                    zipCode,
                    birthday,
                    appVersion,
                    deviceType,
                    deviceId
                ))
            } catch (e: Exception) {
                stateFlow.value = ApiResult.Error(rootActivity.getString(R.string.error_register_signup))
            }
        }
    }

    /**
     * Builds a JSON body for the signup API; user_id is added only when non-empty, so a first
     * signup sends no user_id key.
     */
    internal fun requestTemporarySignup(
        appId: String,
        userId: String,
        email: String,
        password: String,
        gender: String,
        zipCode: String,
        birthday: String,
        appVersion: String,
        deviceType: String,
        deviceId: String,
        pushDeviceIdFcm: String
    ) {
        launchRequest {
            stateFlow.value = ApiResult.Loading
            try {
                val request = JSONObject().apply {
                    put("app_id", appId)
                    if (userId.isNotEmpty()) put("user_id", userId)
                    put("email", email)
                    put("password", password)
                    put("gender", gender)
                    put("zip_code", zipCode)
                    put("birthday", birthday)
                    put("app_version", appVersion)
                    put("device_type", deviceType)
                    put("device_id", deviceId)
                    put("push_device_id_fcm", pushDeviceIdFcm)
                }
                // On success the handler saves the returned user data and may chain the free
                // question update.
                val result = repository.signUp(rootActivity, appId, userId, request.toString())
                handleSignupDataResult(result, appId)
            } catch (e: Exception) {
                stateFlow.value = ApiResult.Error(rootActivity.getString(R.string.error_register_signup))
            }
        }
    }

    /**
     * Sends the answer JSON to the server; saveAnswerJson is only used after success, to store the
     * answers locally.
     */
    private fun requestUpdateUserQuestion(
        appId: String,
        userId: String,
        answerJson: String,
        saveAnswerJson: String
    ) {
        launchRequest {
            stateFlow.value = ApiResult.Loading
            try {
                val result = repository.updateFreeQuestion(rootActivity, appId, userId, answerJson)
                handleSignupResult(result, appId, userId, saveAnswerJson)
            } catch (e: Exception) {
                stateFlow.value = ApiResult.Error(rootActivity.getString(R.string.error_register_signup))
            }
        }
    }

    /**
     * Unlike the other requests this does not use launchRequest, so it runs on the caller's thread
     * and never changes stateFlow.
     */
    internal fun registerDeviceToken(
        appId: String,
        userId: String,
        deviceToken: String
    ) {
        val body = JSONObject().apply {
            put("app_id", appId)
            put("user_id", userId)
            put("device_token", deviceToken)
            put("platform", "android")
        }.toString()
        val result = DeviceTokenRepository.getInstance().sendDeviceToken(rootActivity, appId, userId, body)
        handleDeviceTokenResult(result)
    }

    /** レスポンスを会員情報に反映し、ユーザーIDが取得できたかをコールバックに渡す */
    private fun checkUserIdExists(response: String?, callback: (Boolean) -> Unit) {
        // A null or blank response sets Error and the callback is never invoked.
        if (response != null && !response.isBlank()) {
            // Parsing overwrites the shared memberInfo, so the userId read next comes from this
            // response.
            RootActivityImpl.memberInfo.parse(response)
            val userId = RootActivityImpl.memberInfo.userId
            callback(!userId.isNullOrEmpty())
        } else {
            stateFlow.value = ApiResult.Error(rootActivity.getString(R.string.error_register_signup))
        }
    }

    private fun handleSignupResult(response: String, appId: String, submittedUserId: String, saveAnswerJson: String) {
        // True only when "success" is the integer 1; a missing key yields null and counts as
        // failure, while a non-integer value makes .int throw into the caller's catch.
        val success = Json.parseToJsonElement(response).jsonObject["success"]
            ?.jsonPrimitive
            ?.int == 1
        if (success) {
            // Both ids go through toInt, so a zero-padded id such as "0001234" becomes 1234; a
            // non-numeric id throws and the surrounding catch reports Error.
            repository.saveAnswer(SignupRequest(
                submittedUserId.toInt(),
                appId.toInt(),
                saveAnswerJson
            ))
            // Answers are cleared only after the save, so a failed update keeps them for another
            // attempt.
            rootActivity.omiseViewModel.clearAnswers()
            // Empty marks completion with no payload.
            stateFlow.value = ApiResult.Empty
        } else {
            stateFlow.value = ApiResult.Error(rootActivity.getString(R.string.error_register_signup))
        }
    }

    /**
     * The first message in the "email" list wins over the one in "user_id". For example
     * {"email":["taken"]} yields "taken", and anything else yields the generic signup error.
     */
    private fun getEmailOrErrorMessage(errorElement: JsonElement?): String {
        return when {
            errorElement != null && errorElement.jsonObject.containsKey("email") -> {
                errorElement.jsonObject["email"]!!.jsonArray[0].jsonPrimitive.content
            }
            errorElement != null && errorElement.jsonObject.containsKey("user_id") -> {
                errorElement.jsonObject["user_id"]!!.jsonArray[0].jsonPrimitive.content
            }
            else -> rootActivity.getString(R.string.error_register_signup)
        }
    }

    private fun handleSignupDataResult(response: String, appId: String) {
        val root = Json.parseToJsonElement(response).jsonObject
        val success = root["success"]
            ?.jsonPrimitive
            ?.int == 1
        if (success) {
            // Must run before the branch below, because it stores the user id that the question
            // update reads from memberInfo.
            saveSignupData(root["data"]?.jsonObject, appId)
            val answerJson = rootActivity.omiseViewModel.answerJson
            val saveAnswerJson = rootActivity.omiseViewModel.saveAnswerJson
            // Without both answer strings the signup ends here. Otherwise a second request starts,
            // which sets Loading again before its own result.
            if (answerJson.isNullOrBlank() || saveAnswerJson.isNullOrBlank()) {
                stateFlow.value = ApiResult.Empty
            } else {
                val userId = RootActivityImpl.memberInfo.userId
                requestUpdateUserQuestion(
                    appId,
                    userId,
                    rootActivity.omiseViewModel.answerJson!!,
                    rootActivity.omiseViewModel.saveAnswerJson!!
                )
            }
        } else {
            // The server's message object is mapped to a field-specific text when one exists.
            stateFlow.value = ApiResult.Error(getEmailOrErrorMessage(root["message"]!!))
        }
    }

    private fun saveSignupData(data: JsonObject?, appId: String) {
        if (data != null) {
            // Unknown keys are ignored so extra fields in the response do not fail decoding into
            // SignupUserData.
            val json = Json { ignoreUnknownKeys = true }
            val signUpData = json.decodeFromJsonElement<SignupUserData>(data)
            // ユーザーIDは7桁にゼロ埋めして保存する
            val formattedUserId = signUpData.userId.padStart(7, '0')
            RootActivityImpl.memberInfo.setUserId(formattedUserId)
            // User id and app token are stored per appId so later launches can restore the session
            // for that app.
            AppPreferences.getInstance(rootActivity).setUserId(appId, formattedUserId)
            AppPreferences.getInstance(rootActivity).setAppToken(appId, signUpData.appToken)
            rootActivity.saveInstallTag(appId, "USER_SIGNUP")
        }
    }

    private fun handleDeviceTokenResult(response: String) {
        val root = Json.parseToJsonElement(response).jsonObject
        root["success"]?.jsonPrimitive?.int
    }

    private fun handleActivateEmailResult(response: String) {
        val success = Json.parseToJsonElement(response).jsonObject["success"]
            ?.jsonPrimitive
            ?.int == 1
        // Email activation and signup completion both report the same "activate" tag, so observers
        // cannot tell them apart by the tag alone.
        stateFlow.value = if (success) ApiResult.Success("activate") else ApiResult.Error(rootActivity.getString(R.string.error_register_activate))
    }

    private fun handleCompleteSignupResult(response: String) {
        val success = Json.parseToJsonElement(response).jsonObject["success"]
            ?.jsonPrimitive
            ?.int == 1
        stateFlow.value = if (success) ApiResult.Success("activate") else ApiResult.Error(rootActivity.getString(R.string.error_register_activate))
    }

    private fun handleRepublishCodeResult(response: String) {
        val success = Json.parseToJsonElement(response).jsonObject["success"]
            ?.jsonPrimitive
            ?.int == 1
        // Both republish calls report the "republish" tag on success.
        stateFlow.value = if (success) ApiResult.Success("republish") else ApiResult.Error(rootActivity.getString(R.string.error_register_republish_code))
    }

    private fun handleRepublishEmailResult(response: String) {
        val success = Json.parseToJsonElement(response).jsonObject["success"]
            ?.jsonPrimitive
            ?.int == 1
        stateFlow.value = if (success) ApiResult.Success("republish") else ApiResult.Error(rootActivity.getString(R.string.error_register_republish_code))
    }

    /** ViewModel ファクトリー。rootActivity を内部に保持してインスタンスを生成する。 */
    class ViewModelFactory(private val rootActivity: RootActivityImpl) : ViewModelProvider.NewInstanceFactory() {
        /**
         * modelClass is ignored: every request gets a new UserAccountRegisterViewModel bound to
         * the stored activity, cast unchecked to T.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return UserAccountRegisterViewModel(rootActivity) as T
        }
    }
}
