package jp.gartador.yuzen.fragment.user

import android.app.AlertDialog
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.util.AppPreferences
import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import jp.gartador.yuzen.fragment.ui.cells.TextCell
import jp.gartador.yuzen.fragment.ui.components.FavoriteShopListView
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import server.StandInServer

/**
 * The account jobs from the app's start through its screens, against the stand-in server.
 * Conscrypt is off so that the JDK's TLS client reaches the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class UserAccountJobTest {

    companion object {
        private lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StandInServer.startForTests()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
        }
    }

    private fun await(condition: () -> Boolean) {
        for (i in 0 until 400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        assertTrue("timed out", condition())
    }

    /** The app from its launcher with a new user, its home screen built and its account settings loaded. */
    private fun startApp(): RootActivityImpl {
        val app = RuntimeEnvironment.getApplication()
        AppPreferences.getInstance(app).setUserId("1001", "")
        AppPreferences.getInstance(app).setAppUserLogin("1001", false)
        // a device has an ANDROID_ID, which the sign-up sends
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5a1f0e3c9b2d4e6f")
        val activity = Robolectric.buildActivity(RootActivityImpl::class.java).setup().get()
        await { !activity.isFirstLaunch && activity.omiseViewModel.getConfigData() != null }
        return activity
    }

    private fun shown(activity: RootActivityImpl): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.root_content)

    private inline fun <reified T : Fragment> open(activity: RootActivityImpl, key: String, args: Bundle? = null): T {
        activity.navigateTo("test", key, args)
        await { shown(activity) is T && shown(activity)!!.view != null }
        return shown(activity) as T
    }

    /** The text field that the screen put into the layout. */
    private fun field(fragment: Fragment, layoutId: Int): EditText {
        val layout = fragment.requireView().findViewById<ViewGroup>(layoutId)!!
        return (0 until layout.childCount).map { layout.getChildAt(it) }.first { it is EditText } as EditText
    }

    private fun click(fragment: Fragment, id: Int) {
        fragment.requireView().findViewById<View>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The message of the alert now shown (closed after reading). */
    private fun dialogMessage(): String {
        fun shownAlert() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
        await { shownAlert()?.findViewById<TextView>(android.R.id.message)?.text?.isNotEmpty() == true }
        val dialog = shownAlert()!!
        return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString().also { dialog.dismiss() }
    }

    private fun mailedCode(email: String): String =
        server.state().events().last { it.startsWith("mail $email signup ") }.substringAfterLast(' ')

    /** Fills the register screen and sends it: the e-mail twice, the password, gender, zip code, terms. */
    private fun register(activity: RootActivityImpl, email: String, password: String) {
        val screen = open<UserAccountRegistrationFragment>(activity, "move_user_account_register")
        field(screen, R.id.email_input_linearLayout).setText(email)
        field(screen, R.id.confirm_email_input_linearLayout).setText(email)
        field(screen, R.id.confirm_password_input_linearLayout).setText(password)
        click(screen, R.id.male_radioButton)
        field(screen, R.id.zip_code_input_linearLayout).setText("1500001")
        click(screen, R.id.register_terms_of_use_agree_checkBox)
        click(screen, R.id.do_register_button)
    }

    private fun enterCode(activity: RootActivityImpl, code: String) {
        val screen = shown(activity) as UserAccountAuthenticationFragment
        field(screen, R.id.authentication_code_input_linearLayout).setText(code)
        click(screen, R.id.do_register_button)
    }

    @Test
    fun registerAnAccountWithTheMailedCode() {
        val activity = startApp()
        val screen = open<UserAccountRegistrationFragment>(activity, "move_user_account_register")
        // the harmless mistake: an empty e-mail address is shown as an error and nothing is sent
        click(screen, R.id.register_terms_of_use_agree_checkBox)
        click(screen, R.id.do_register_button)
        val emailLayout = screen.requireView().findViewById<LinearLayout>(R.id.email_input_linearLayout)!!
        val emailError = emailLayout.getChildAt(emailLayout.childCount - 1) as TextView
        assertEquals(activity.getString(R.string.error_validation_empty), emailError.text.toString())
        assertTrue(server.state().events().none { it.startsWith("mail ") && it.contains("signup") && it.contains("hanako.job@") })

        activity.supportFragmentManager.popBackStack()
        register(activity, "hanako.job@example.jp", "password1")
        await { shown(activity) is UserAccountAuthenticationFragment && shown(activity)!!.view != null }
        enterCode(activity, "000000")
        assertEquals(activity.getString(R.string.error_register_activate), dialogMessage())
        enterCode(activity, mailedCode("hanako.job@example.jp"))
        await { shown(activity) is UserAccountCompleteFragment }
    }

    @Test
    fun logInWithAWrongPasswordThenTheRightOneAndLogOut() {
        val activity = startApp()
        register(activity, "jiro.job@example.jp", "password1")
        await { shown(activity) is UserAccountAuthenticationFragment && shown(activity)!!.view != null }
        enterCode(activity, mailedCode("jiro.job@example.jp"))
        await { shown(activity) is UserAccountCompleteFragment }

        val login = open<LoginFragment>(activity, "move_user_account_login")
        field(login, R.id.email_input_linearLayout).setText("jiro.job@example.jp")
        field(login, R.id.password_input_linearLayout).setText("password2")
        click(login, R.id.login_button)
        assertEquals(activity.getString(R.string.error_login_user), dialogMessage())
        assertFalse(AppPreferences.getInstance(activity).isAppUserLogin(activity.container_app_id))

        field(login, R.id.password_input_linearLayout).setText("password1")
        click(login, R.id.login_button)
        await { shown(activity) !is LoginFragment }
        assertTrue(AppPreferences.getInstance(activity).isAppUserLogin(activity.container_app_id))

        // log out from the account screen: its logout row, then yes
        val account = open<UserAccountFragment>(activity, "move_user_account_change")
        val list = TestViews.find(account.requireView(), FavoriteShopListView::class.java)!!
        await { list.childCount > 0 }
        val logout = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it is TextCell && it.title == activity.getString(R.string.change_user_logout_text) }
        list.itemClickListener!!.onItemClick(logout, list.getChildAdapterPosition(logout))
        await { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { !AppPreferences.getInstance(activity).isAppUserLogin(activity.container_app_id) }
    }

    /** The row of a settings-style list whose title is the text, clicked as a tap would. */
    private fun tapRow(fragment: Fragment, title: String): TextCell {
        val list = TestViews.find(fragment.requireView(), FavoriteShopListView::class.java)!!
        await { list.childCount > 0 }
        // the rows are laid out as they scroll into view
        val position = (0 until list.adapter!!.itemCount).first { position ->
            list.scrollToPosition(position)
            shadowOf(Looper.getMainLooper()).idle()
            (list.findViewHolderForAdapterPosition(position)?.itemView as? TextCell)?.title == title
        }
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView as TextCell
        list.itemClickListener!!.onItemClick(row, position)
        shadowOf(Looper.getMainLooper()).idle()
        return row
    }

    @Test
    fun settingsListTogglesTheNewsAndOpensTheLogInScreen() {
        val activity = startApp()
        val button = app.ui.NavigationButton(activity)
        button.configure("SETTING,", app.ui.NavigationButton.NavigationStyle.NAVIGATION_NONE)
        activity.navigate("TopFragment", button)
        await { shown(activity) is jp.gartador.yuzen.fragment.SettingsFragment && shown(activity)!!.view != null }
        val settings = shown(activity)!!

        assertTrue(RootActivityImpl.user_data.isNewsPublish())
        val news = tapRow(settings, activity.getString(R.string.setting_app_news_text))
        assertFalse(RootActivityImpl.user_data.isNewsPublish())
        assertFalse(news.isChecked)
        val userId = RootActivityImpl.user_data.user_ID.toInt()
        await { server.state().events().contains("user_update user=$userId USER_NEWS_PUBLISH=0") }

        tapRow(settings, activity.getString(R.string.setting_user_login_text))
        await { shown(activity) is LoginFragment }
    }
}

/** Finds views by type under a root. */
object TestViews {
    fun <T : View> find(root: View, type: Class<T>): T? {
        if (type.isInstance(root)) return type.cast(root)
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) find(root.getChildAt(i), type)?.let { return it }
        }
        return null
    }
}