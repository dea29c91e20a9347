/*
 * Drives the account view models through the network against a server whose state (server.state())
 * the test reads for mailed codes and changes to end sessions. The class extends ContentScreens
 * for launch() and server. Each test launches RootActivityImpl, calls one view model request and
 * waits with await until its StateFlow leaves Idle and Loading. signUp and signUpAndActivate
 * create an activated account that later steps log in with or change. Between requests on one view
 * model, resetState, resetEffect or reset must run, or await returns the previous result at once.
 */
package jp.gartador.yuzen.omiseapp.viewmodel

import android.os.Looper
import app.model.AppConfig
import app.util.AppPreferences
import jp.gartador.yuzen.RootActivityImpl
import app.api2.ApiClient
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import jp.gartador.yuzen.fragment.ContentScreens
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/**
 * The account view models against the stand-in server: the rules the account jobs rest on.
 * Conscrypt is off so that the JDK's TLS client reaches the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class UserAccountApiTest : ContentScreens() {

    /**
     * Its container_app_id selects the app in every request and keys every preference read here.
     */
    private lateinit var activity: RootActivityImpl

    @Before
    fun setUp() {
        // the app's own start-up (its user registration) ends before the account calls begin
        activity = launch()
        AppConfig.init(activity)
    }

    /**
     * Idles the main looper so main-thread updates run, then returns the first value that is
     * neither Idle nor Loading; after 400 rounds of 25 ms (about ten seconds) it returns the
     * current value, so the assertion shows the stuck state.
     */
    private fun await(flow: StateFlow<ApiResult>): ApiResult {
        for (i in 0 until 400) {
            shadowOf(Looper.getMainLooper()).idle()
            val value = flow.value
            if (value !is ApiResult.Idle && value !is ApiResult.Loading) return value
            Thread.sleep(25)
        }
        return flow.value
    }

    /** The last code the server e-mailed to the address for the kind ("signup", "email", "reset"). */
    private fun mailedCode(email: String, kind: String): String =
        server.state().events().last { it.startsWith("mail $email $kind ") }.substringAfterLast(' ')

    private fun signUp(email: String, password: String): UserAccountRegisterViewModel {
        val vm = UserAccountRegisterViewModel(activity)
        // The zip code given here is 1234567; the reset test succeeds only with that zip code and
        // fails with 7654321.
        vm.requestTemporarySignup(activity.container_app_id, "", email, password, "1", "1234567", "2000/1/5",
            "1.0", "android", "device", "")
        // Empty means the temporary signup succeeded with nothing to show.
        assertEquals(ApiResult.Empty, await(vm.state))
        return vm
    }

    /** Signs up and enters the mailed code, as the register and authentication screens do. */
    private fun signUpAndActivate(email: String, password: String) {
        val vm = signUp(email, password)
        // Back to Idle, so the next await waits for completeSignup instead of returning the
        // earlier Empty.
        vm.resetState()
        // The user id that the temporary signup saved in preferences.
        vm.completeSignup(activity.container_app_id, AppPreferences.getInstance(activity).getUserId(activity.container_app_id),
            mailedCode(email, "signup"))
        assertEquals(ApiResult.Success("activate"), await(vm.state))
    }

    @Test
    fun aSecondAccountWithTheSameAddressGetsTheServersEmailMessage() {
        signUpAndActivate("taro@example.jp", "password1")
        val second = UserAccountRegisterViewModel(activity)
        second.requestTemporarySignup(activity.container_app_id, "", "taro@example.jp", "password2", "2", "7654321", "",
            "1.0", "android", "device", "")
        // The error carries the server's message text unchanged.
        assertEquals(ApiResult.Error("The e-mail address is already registered."), await(second.state))
    }

    private fun userId() = AppPreferences.getInstance(activity).getUserId(activity.container_app_id)

    @Test
    fun passwordChangeNeedsTheCurrentPasswordAndResetNeedsTheZipCode() {
        signUpAndActivate("shiro@example.jp", "password1")
        val token = AppPreferences.getInstance(activity).getAppToken(activity.container_app_id)
        val change = UserAccountPasswordChangeViewModel(activity)
        // The JSON body gives a wrong current password, so the server refuses the change.
        change.requestUpdatePassword(activity.container_app_id, userId(), token, "password2", "{\"current_password\":\"wrong\",\"password\":\"password2\"}")
        assertTrue(await(change.effectState) is ApiResult.Error)
        // Clears the error so the next await waits for the new request.
        change.resetEffect()
        change.requestUpdatePassword(activity.container_app_id, userId(), token, "password2", "{\"current_password\":\"password1\",\"password\":\"password2\"}")
        assertEquals(ApiResult.Empty, await(change.effectState))
        // After success the view model keeps the new password.
        assertEquals("password2", change.getSavedPassword())

        change.resetEffect()
        // 7654321 is not the zip code used at signup, so the reset request fails.
        change.requestResetPassword(activity.container_app_id, userId(), "{\"app_id\":\"1001\",\"email\":\"shiro@example.jp\",\"zip_code\":\"7654321\"}")
        assertTrue(await(change.effectState) is ApiResult.Error)
        change.resetEffect()
        change.requestResetPassword(activity.container_app_id, userId(), "{\"app_id\":\"1001\",\"email\":\"shiro@example.jp\",\"zip_code\":\"1234567\"}")
        assertEquals(ApiResult.Empty, await(change.effectState))
        change.resetEffect()
        // The reset code is mailed under the kind "reset", apart from the signup code.
        val code = mailedCode("shiro@example.jp", "reset")
        change.requestPasswordResetUpdate(activity.container_app_id, userId(), "password3", "{\"email\":\"shiro@example.jp\",\"verification_code\":\"$code\",\"password\":\"password3\"}")
        assertEquals(ApiResult.Empty, await(change.effectState))
        val login = UserAccountLoginViewModel(activity)
        login.requestLogin(activity.container_app_id, "shiro@example.jp", "password3", null)
        // Logging in with the new password shows that the reset took effect.
        assertTrue(await(login.uiState) is ApiResult.Success)
    }

    @Test
    fun anEndedSessionGives403AndClearsTheLogin() {
        signUpAndActivate("hachiro@example.jp", "password1")
        val login = UserAccountLoginViewModel(activity)
        login.requestLogin(activity.container_app_id, "hachiro@example.jp", "password1", null)
        assertTrue(await(login.uiState) is ApiResult.Success)
        // Ends the user's token on the server side only; the app still holds it.
        server.state().expireToken(server.state().user(userId()))
        val edit = UserAccountEditViewModel(activity)
        edit.requestGetUserProfile(activity.container_app_id, userId())
        assertEquals(ApiResult.Error("403"), await(edit.uiState))
        // A 403 also clears the login flag kept in preferences.
        assertTrue(!AppPreferences.getInstance(activity).isAppUserLogin(activity.container_app_id))
    }

    @Test
    fun questionnaireAnswersGoToTheServerAndTheUserAnswerTable() {
        signUpAndActivate("rokuro@example.jp", "password1")
        val info = UserInfoEditViewModel(activity)
        info.requestUpdateUserQuestion(activity.container_app_id, userId(),
            "{\"answer\":{\"1\":\"Coffee\",\"3\":[\"Food\",\"Gifts\"]}}",
            "[{\"question_id\":1,\"value\":\"Coffee\"},{\"question_id\":3,\"value\":[\"Food\",\"Gifts\"]}]")
        assertEquals(ApiResult.Success("update_answers"), await(info.state))
        // Reads the first value of the observed answer flow, blocking until it arrives.
        val stored = runBlocking { ApiClient.getInstance().observeAnswer(userId()).first() }
        assertTrue(stored!!.answers!!.contains("Gifts"))
        // read back from the server once the local row is gone
        Thread { ApiClient.getInstance().clear() }.apply { start(); join() }
        info.resetState()
        info.requestGetUserQuestion(activity.container_app_id, userId())
        assertEquals(ApiResult.Success("get_answers"), await(info.state))
        // A multi-value answer comes back as an array, compared here as a list in its original
        // order.
        val gifts = info.answers!!.answers.first { it.questionId == 3 }.value as Array<*>
        assertEquals(listOf("Food", "Gifts"), gifts.toList())
    }

    @Test
    fun birthdayCouponIsShownAndTheBirthdayIsRegistered() {
        signUpAndActivate("nanako@example.jp", "password1")
        val birthday = UserBirthdayRegistrationViewModel(activity)
        birthday.requestBirthdayCouponDetail(activity.container_app_id, userId())
        // The coupon detail text is kept on the view model as content.
        assertEquals(ApiResult.Success("got_birthday_coupon"), await(birthday.state))
        assertEquals("10% off in your birthday month", birthday.content)
        // Back to Idle before the second request, so await waits for its result.
        birthday.reset()
        birthday.requestRegistrationBirthday(activity.container_app_id, userId(), "1990/4/1")
        assertEquals(ApiResult.Success("succeeded_register_user_birthday"), await(birthday.state))
        // Registration also writes the birthday into RootActivityImpl.user_data, which is shared
        // app-wide.
        assertEquals("1990/4/1", RootActivityImpl.user_data.user_Birth)
        assertTrue(birthday.hasBirthday())
    }
}
