/*
 * Bundles the app's server calls and its local answer storage behind one shared object. Every
 * network method builds a fresh ApiRequest through its Builder, choosing headers, a credential
 * style, a base URL, form parameters or a JSON body, and an HTTP method. It then runs executePost
 * or executeGet with a relative path and returns the resulting string as is. Most calls go to
 * newDbUrl; registerApp and postParameters go to baseUrl with basic authentication taken from
 * AppConfig. The answer methods pass straight through to UserAnswerDao, and getInstance lazily
 * creates the one client from the application database.
 */
package app.api2

import android.content.Context
import app.apirequest.ApiRequest
import app.db.UserAnswerDao
import entity.SignupRequest
import app.model.AppConfig
import jp.gartador.yuzen.omiseapp.OmiseAppApplication
import kotlinx.coroutines.flow.Flow

class ApiClient(private val answerDao: UserAnswerDao) {

    /**
     * Both URLs are read once when the client is constructed, so a later change in AppConfig does
     * not reach an existing instance.
     */
    private val newDbUrl = AppConfig.getInstance().newDbUrl
    private val baseUrl = AppConfig.getInstance().baseUrl

    fun clear() {
        this.answerDao.deleteAll()
    }

    fun observeAnswer(userId: String): Flow<SignupRequest?> {
        // The id is parsed with toInt, so a non-numeric value such as "12a" throws
        // NumberFormatException before the DAO is reached.
        return this.answerDao.get(userId.toInt())
    }

    fun saveAnswer(userAnswerEntity: SignupRequest) {
        // Stores the same SignupRequest type that observeAnswer emits, so a saved answer and an
        // observed one share one shape.
        this.answerDao.upsert(userAnswerEntity)
    }

    fun activateEmail(
        appContext: Context,
        appId: String,
        userId: String,
        verificationCode: String
    ): String {
        // Sent as a form field, which matches the url-encoded content type set on the next line.
        val parameters = mapOf("verification_code" to verificationCode)
        val headers = mapOf("content-type" to "application/x-www-form-urlencoded")
        return ApiRequest.Builder()
            .headers(headers)
            .appCredentials(appContext, appId, userId)
            .url(this.newDbUrl)
            .parameters(parameters)
            .method("POST")
            .build()
            .executePost("api/user/email/activate")
    }

    fun cancelUser(appContext: Context, appId: String, userId: String, note: String): String {
        // The note travels as a form field alongside the app credentials for this user.
        val parameters = mapOf("note" to note)
        val headers = mapOf("content-type" to "application/x-www-form-urlencoded")
        return ApiRequest.Builder()
            .headers(headers)
            .appCredentials(appContext, appId, userId)
            .url(this.newDbUrl)
            .parameters(parameters)
            .method("PUT")
            .build()
            .executePost("api/user/cancel")
    }

    /**
     * Sends the same verification_code field as activateEmail but sets no content-type header of
     * its own.
     */
    fun activateSignup(
        appContext: Context,
        appId: String,
        userId: String,
        verificationCode: String
    ): String {
        val parameters = mapOf("verification_code" to verificationCode)
        return ApiRequest.Builder()
            .appCredentials(appContext, appId, userId)
            .url(this.newDbUrl)
            .parameters(parameters)
            .method("POST")
            .build()
            .executePost("api/signup/activate")
    }

    /**
     * The user is identified only through appCredentials; the request has no parameters or body.
     */
    fun fetchProfile(appContext: Context, appId: String, userId: String): String {
        return ApiRequest.Builder()
            .appCredentials(appContext, appId, userId)
            .url(this.newDbUrl)
            .method("GET")
            .build()
            .executeGet("api/user/profile")
    }

    fun fetchAppConfig(appContext: Context, appId: String): String {
        // Takes no user id, so the app is identified only by this header instead of
        // appCredentials.
        val headers = mapOf("x-omise-app-app-id" to appId)
        return ApiRequest.Builder()
            .headers(headers)
            .url(this.newDbUrl)
            .method("GET")
            .build()
            .executeGet("api/app/config")
    }

    fun fetchFreeQuestion(appContext: Context, appId: String, userId: String): String {
        return ApiRequest.Builder()
            .appCredentials(appContext, appId, userId)
            .url(this.newDbUrl)
            .method("GET")
            .build()
            .executeGet("api/user/free_question")
    }


    /**
     * The JSON body arrives already serialized from the caller, and with no user id the app is
     * named only through the header.
     */
    fun login(
        appContext: Context,
        appId: String,
        parameterJson: String
    ): String {
        val headers = mapOf(
            "content-type" to "application/json; charset=utf-8",
            "x-omise-app-app-id" to appId
        )
        return ApiRequest.Builder()
            .headers(headers)
            .url(this.newDbUrl)
            .body(parameterJson)
            .method("POST")
            .build()
            .executePost("api/auth/login")
    }

    fun logout(
        appContext: Context,
        appId: String,
        userId: String
    ): String {
        val headers = mapOf(
            "content-type" to "application/json; charset=utf-8"
        )
        // Identifies the user through appCredentials; the builder is given no body or parameters.
        return ApiRequest.Builder()
            .headers(headers)
            .appCredentials(appContext, appId, userId)
            .url(this.newDbUrl)
            .method("POST")
            .build()
            .executePost("api/auth/logout")
    }

    /**
     * Although userId is accepted, no credentials are attached, so only the content type and the
     * JSON body go with the request.
     */
    fun updatePasswordReset(
        appContext: Context,
        appId: String,
        userId: String,
        parameterJson: String
    ): String {
        val headers = mapOf(
            "content-type" to "application/json; charset=utf-8"
        )
        return ApiRequest.Builder()
            .headers(headers)
            .url(this.newDbUrl)
            .body(parameterJson)
            .method("PUT")
            .build()
            .executePost("api/password_reset/update")
    }

    /**
     * Republish calls carry only appCredentials, with no parameters or body.
     */
    fun republishSignup(appContext: Context, appId: String, userId: String): String {
        return ApiRequest.Builder()
            .appCredentials(appContext, appId, userId)
            .url(this.newDbUrl)
            .method("POST")
            .build()
            .executePost("api/signup/republish")
    }

    fun republishEmail(appContext: Context, appId: String, userId: String): String {
        return ApiRequest.Builder()
            .appCredentials(appContext, appId, userId)
            .url(this.newDbUrl)
            .method("POST")
            .build()
            .executePost("api/user/email/republish")
    }

    /**
     * Like updatePasswordReset, this attaches no credentials; only the content type and the JSON
     * body are sent.
     */
    fun publishPasswordReset(
        appContext: Context,
        appId: String,
        userId: String,
        parameterJson: String
    ): String {
        val headers = mapOf(
            "content-type" to "application/json; charset=utf-8"
        )
        return ApiRequest.Builder()
            .headers(headers)
            .url(this.newDbUrl)
            .body(parameterJson)
            .method("POST")
            .build()
            .executePost("api/password_reset/publish")
    }

    fun signUp(appContext: Context, appId: String, userId: String, signUpJson: String): String {

        val headers = mapOf(
            "content-type" to "application/json; charset=utf-8"
        )

        val builder = ApiRequest.Builder()
            .headers(headers)

        // Credentials are only attached when a user id is already known
        val requestBuilder = if (userId.isNotEmpty()) {
            // A non-empty id such as "7" adds appCredentials before the URL and body are set.
            builder.appCredentials(appContext, appId, userId)
        } else {
            // An empty id, for example "", leaves only the content-type header on the builder, so
            // the signup goes out without user credentials.
            builder
        }

        return requestBuilder
            .url(this.newDbUrl)
            .body(signUpJson)
            .method("POST")
            .build()
            .executePost("api/signup/new")
    }

    fun updateEmail(appContext: Context, appId: String, userId: String, email: String): String {
        // The new address is sent as a url-encoded form field, not as JSON.
        val parameters = mapOf("email" to email)
        val headers = mapOf("content-type" to "application/x-www-form-urlencoded")
        return ApiRequest.Builder()
            .headers(headers)
            .appCredentials(appContext, appId, userId)
            .url(this.newDbUrl)
            .parameters(parameters)
            .method("PUT")
            .build()
            .executePost("api/user/email/update")
    }

    /**
     * This is the only method that uses tokenCredentials, passing the caller's accessToken along
     * with the app and user ids.
     */
    fun updatePassword(
        appContext: Context,
        appId: String,
        userId: String,
        accessToken: String,
        parameterJson: String
    ): String {

        val headers = mapOf(
            "content-type" to "application/json; charset=utf-8"
        )

        return ApiRequest.Builder()
            .headers(headers)
            .tokenCredentials(appContext, appId, userId, accessToken)
            .url(this.newDbUrl)
            .body(parameterJson)
            .method("PUT")
            .build()
            .executePost("api/user/password/update")
    }

    /**
     * The profile JSON is sent with PUT to the same path that fetchProfile reads with GET.
     */
    fun updateProfile(
        appContext: Context,
        appId: String,
        userId: String,
        profileJson: String
    ): String {

        val headers = mapOf(
            "content-type" to "application/json; charset=utf-8"
        )

        return ApiRequest.Builder()
            .headers(headers)
            .appCredentials(appContext, appId, userId)
            .url(this.newDbUrl)
            .body(profileJson)
            .method("PUT")
            .build()
            .executePost("api/user/profile")
    }

    /**
     * Writes to the same path that fetchFreeQuestion reads with GET, using a JSON body and PUT.
     */
    fun updateFreeQuestion(
        appContext: Context,
        appId: String,
        userId: String,
        answerJson: String
    ): String {

        val headers = mapOf(
            "content-type" to "application/json; charset=utf-8"
        )

        return ApiRequest.Builder()
            .headers(headers)
            .appCredentials(appContext, appId, userId)
            .url(this.newDbUrl)
            .body(answerJson)
            .method("PUT")
            .build()
            .executePost("api/user/free_question")
    }

    /**
     * Registers the app against the base server using basic authentication.
     */
    fun registerApp(
        appContext: Context,
        appId: String,
        parameters: Map<String, String>
    ): String {

        // The basic-auth id and password come from AppConfig, not from the caller.
        val id = AppConfig.getInstance().userId
        val pass = AppConfig.getInstance().userPass
        // Path pieces are joined with no separator added except "apps_id/", so appId "42" yields
        // userRegistUrl followed by "apps_id/42".
        val path = AppConfig.getInstance().userRegistUrl + "apps_id/" + appId

        val headers = mapOf(
            "content-type" to "application/x-www-form-urlencoded"
        )

        // Unlike the newDbUrl calls, this one targets baseUrl and authenticates with basicAuth,
        // sending the caller's map as form parameters.
        return ApiRequest.Builder()
            .headers(headers)
            .basicAuth(id, pass)
            .url(this.baseUrl)
            .parameters(parameters)
            .method("POST")
            .build()
            .executePost(path)
    }

    fun postParameters(
        appContext: Context,
        appId: String,
        userId: String,
        parameters: String
    ): String {

        val id = AppConfig.getInstance().userId
        val pass = AppConfig.getInstance().userPass
        // The caller's string is appended raw, with no separator or encoding, so an input of "a=1"
        // produces userUpdateRequest immediately followed by "a=1".
        val path = AppConfig.getInstance().userUpdateRequest + parameters

        // Combines sessionCredentials with basicAuth, sets no content-type header and sends no
        // body, so all data rides in the path.
        return ApiRequest.Builder()
            .sessionCredentials(appContext, appId, userId)
            .basicAuth(id, pass)
            .url(this.baseUrl)
            .method("POST")
            .build()
            .executePost(path)
    }

    fun fetchToken(
        appContext: Context,
        appId: String,
        userId: String
    ): String {
        // Fetches with plain appCredentials, the same style as fetchProfile.
        return ApiRequest.Builder()
            .appCredentials(appContext, appId, userId)
            .url(this.newDbUrl)
            .method("GET")
            .build()
            .executeGet("api/auth/token")
    }

    companion object {
        /**
         * Holds the one client shared across the process once getInstance has created it.
         */
        private var instance: ApiClient? = null
        fun getInstance(): ApiClient {
            // The first check skips the lock once an instance exists; the second check, under the
            // lock, lets a thread that waited reuse the instance another thread just built instead
            // of making a second one.
            return instance ?: synchronized(this) {
                // The first creation reads OmiseAppApplication.database, so it depends on that
                // property being readable at the time of the call.
                instance ?: ApiClient(OmiseAppApplication.database.userAnswerDao()).also {
                    instance = it
                }
            }
        }
    }
}
