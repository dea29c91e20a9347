/*
 * Runs the app's account and settings flows end to end under Robolectric. Each test launches the
 * root activity, moves to account and settings screens, fills their fields, clicks their buttons,
 * and checks both the screen now shown and the text events recorded by `server`. The helpers build
 * on one another: `startApp` prepares the device and waits for the config; `open` and `shown`
 * navigate and read the fragment in `root_content`; `field`, `click` and `dialogMessage` act on
 * views and alerts; `register`, `enterCode`, `newAccount` and `logIn` chain these into
 * multi-screen steps. Navigation, server answers and dialogs arrive later than the click that
 * causes them, so steps either idle the main looper or wait on a condition.
 * `RootActivityImpl.user_data` is static and carries over between tests, and `TestViews` finds
 * views by type.
 */
package jp.gartador.yuzen.fragment.user

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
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
import jp.gartador.yuzen.fragment.ContentScreens
import jp.gartador.yuzen.fragment.ui.cells.TextCell
import jp.gartador.yuzen.fragment.ui.components.FavoriteShopListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog

/**
 * The account jobs from the app's start through its screens, against the stand-in server.
 * Conscrypt is off so that the JDK's TLS client reaches the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class UserAccountJobTest : ContentScreens() {

    /** The app from its launcher with a new user, its home screen built and its account settings loaded. */
    private fun startApp(): RootActivityImpl {
        // a device has an ANDROID_ID, which the sign-up sends
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "5a1f0e3c9b2d4e6f")
        // The ANDROID_ID is written before `launch` so that it is already present when the app
        // starts and makes its first requests.
        val activity = launch()
        // Later steps read the config: the registration test copies it, and the settings list is
        // built from it. Waiting here means every test starts only after the settings answer has
        // arrived.
        waitFor { activity.omiseViewModel.getConfigData() != null }
        // The badge checks in `settingsListTogglesTheNewsAndOpensTheLogInScreen` and
        // `registerTheBirthdayFromTheSettingsList` rely on this empty birthday, whatever an
        // earlier test left behind.
        RootActivityImpl.user_data.user_Birth = "" // the new user has no birthday (the static user data outlives a test)
        return activity
    }

    /**
     * Returns the fragment now in the `root_content` container, or null while none has been added
     * there.
     */
    private fun shown(activity: RootActivityImpl): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.root_content)

    /**
     * Navigates by key with "test" as the first argument. It then waits until the container holds
     * a T whose view exists, so callers can look up views at once. The reified T lets the `is`
     * check see the real type. A key that leads to another screen type never satisfies the wait.
     */
    private inline fun <reified T : Fragment> open(activity: RootActivityImpl, key: String, args: Bundle? = null): T {
        activity.navigateTo("test", key, args)
        waitFor { shown(activity) is T && shown(activity)!!.view != null }
        return shown(activity) as T
    }

    /** The text field that the screen put into the layout. */
    private fun field(fragment: Fragment, layoutId: Int): EditText {
        // Looks only at the layout's direct children and takes the first EditText. Other children,
        // such as the error TextView that the tests read as the last child, are skipped. A layout
        // with no direct EditText child makes `first` throw.
        val layout = fragment.requireView().findViewById<ViewGroup>(layoutId)!!
        return (0 until layout.childCount).map { layout.getChildAt(it) }.first { it is EditText } as EditText
    }

    /**
     * After the click, the main looper is idled so that posted work, such as validation messages
     * and fragment transactions, runs before the next assertion. Answers from the server still
     * need `waitFor`.
     */
    private fun click(fragment: Fragment, id: Int) {
        fragment.requireView().findViewById<View>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The message of the alert now shown (closed after reading). */
    private fun dialogMessage(): String {
        // This is a function rather than a value so that each poll sees the latest dialog. `takeIf
        // { isShowing }` ignores alerts that earlier steps have already closed.
        fun shownAlert() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
        // The wait covers both the alert's appearance and its message text, since either may come
        // after the click that caused it.
        waitFor { shownAlert()?.findViewById<TextView>(android.R.id.message)?.text?.isNotEmpty() == true }
        val dialog = shownAlert()!!
        // The alert is dismissed after it is read, so that the next `dialogMessage` call cannot
        // take this old alert as the new one.
        return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString().also { dialog.dismiss() }
    }

    /**
     * Sign-up mail events have the form "mail <address> signup <code>". `last` picks the newest
     * one, so a resent code wins. The code is the text after the final space; for example, "mail x
     * signup 482913" gives "482913".
     */
    private fun mailedCode(email: String): String =
        server.state().events().last { it.startsWith("mail $email signup ") }.substringAfterLast(' ')

    /** Fills the register screen and sends it: the e-mail twice, the password, gender, zip code, terms. */
    private fun register(activity: RootActivityImpl, email: String, password: String) {
        // Each call opens a new registration screen, so fields left over from an earlier visit are
        // not reused.
        val screen = open<UserAccountRegistrationFragment>(activity, "move_user_account_register")
        field(screen, R.id.email_input_linearLayout).setText(email)
        field(screen, R.id.confirm_email_input_linearLayout).setText(email)
        field(screen, R.id.confirm_password_input_linearLayout).setText(password)
        // Gender and the terms box are set by clicks, which idle the looper. The zip code given
        // here is the one the profile-edit test later expects to find in the loaded profile.
        click(screen, R.id.male_radioButton)
        field(screen, R.id.zip_code_input_linearLayout).setText("1500001")
        click(screen, R.id.register_terms_of_use_agree_checkBox)
        click(screen, R.id.do_register_button)
    }

    /**
     * Assumes the authentication screen is already shown; the cast fails otherwise. Its confirm
     * button uses the same `do_register_button` id as the registration screen.
     */
    private fun enterCode(activity: RootActivityImpl, code: String) {
        val screen = shown(activity) as UserAccountAuthenticationFragment
        field(screen, R.id.authentication_code_input_linearLayout).setText(code)
        click(screen, R.id.do_register_button)
    }

    @Test
    fun registerAnAccountWithTheMailedCode() {
        val activity = startApp()
        // This screen is only used for the validation checks. It is popped before the real
        // sign-up.
        val screen = open<UserAccountRegistrationFragment>(activity, "move_user_account_register")
        // the harmless mistake: an empty e-mail address is shown as an error and nothing is sent
        click(screen, R.id.register_terms_of_use_agree_checkBox)
        // Only the terms box is set, so the empty e-mail is the only field that causes the
        // refusal.
        click(screen, R.id.do_register_button)
        val emailLayout = screen.requireView().findViewById<LinearLayout>(R.id.email_input_linearLayout)!!
        // The error TextView is the last child of the e-mail layout, after the EditText that
        // `field` returns.
        val emailError = emailLayout.getChildAt(emailLayout.childCount - 1) as TextView
        assertEquals(activity.getString(R.string.error_validation_empty), emailError.text.toString())
        // The check is on the server's log: no sign-up mail was sent for this address while its
        // field was empty.
        assertTrue(server.state().events().none { it.startsWith("mail ") && it.contains("signup") && it.contains("hanako.job@") })
        // an address pasted with two spaces after it: the field drops the spaces
        field(screen, R.id.email_input_linearLayout).setText("hanako.job@example.jp  ")
        // The value is read back through `field`, so this shows that the EditText itself removes
        // the trailing spaces as the text is set.
        assertEquals("hanako.job@example.jp", field(screen, R.id.email_input_linearLayout).text.toString())

        // Removes the validation screen so that `register` works on a new one.
        activity.supportFragmentManager.popBackStack()
        register(activity, "hanako.job@example.jp", "password1")
        waitFor { shown(activity) is UserAccountAuthenticationFragment && shown(activity)!!.view != null }
        // A code that was not mailed brings up the `error_register_activate` alert. The screen
        // stays in place, so the next `enterCode` finds it.
        enterCode(activity, "000000")
        assertEquals(activity.getString(R.string.error_register_activate), dialogMessage())
        enterCode(activity, mailedCode("hanako.job@example.jp"))
        // The wait is on the action button rather than just the fragment type, because `drawn` and
        // `text` below need the view tree.
        waitFor { shown(activity) is UserAccountCompleteFragment && shown(activity)!!.view?.findViewById<View>(R.id.do_action_button) != null }
        val complete = shown(activity)!!
        // `drawn` fails for a view with no visible rect, such as content inside a scroll view of
        // zero height.
        assertTrue(drawn(complete, R.id.do_action_button))
        // the completion's title and message above its button
        assertTrue(drawn(complete, R.id.header_textView))
        assertEquals(activity.getString(R.string.authentication_title_text), text(complete, R.id.header_textView))
        assertEquals(activity.getString(R.string.authentication_complete_explain_text), text(complete, R.id.complete_explain_textView))
    }

    @Test
    fun registerWhenTheSettingsHaveNoProfileColumns() {
        // The settings without profile columns are made by replacing the view model's private
        // `config` field through reflection. `copy(columns = emptyList())` keeps every other
        // setting of the loaded config.
        val activity = startApp()
        // settings without user property columns: the screen shows gender and birthday as optional
        val config = activity.omiseViewModel.javaClass.getDeclaredField("config").apply { isAccessible = true }
        config.set(activity.omiseViewModel, activity.omiseViewModel.getConfigData()!!.copy(columns = emptyList()))
        // Passing means that registration still reaches the code screen when the config lists no
        // profile columns.
        register(activity, "hachiro.job@example.jp", "password1")
        waitFor { shown(activity) is UserAccountAuthenticationFragment }
    }

    /**
     * Reads a TextView's text as a String; the lookup fails if the id is missing from the
     * fragment's view.
     */
    private fun text(fragment: Fragment, id: Int) = fragment.requireView().findViewById<TextView>(id)!!.text.toString()

    /** A new account, activated through the register and code screens. */
    private fun newAccount(activity: RootActivityImpl, email: String) {
        // Signs up and activates the account but does not log in. Tests that need a log-in call
        // `logIn` afterwards.
        register(activity, email, "password1")
        waitFor { shown(activity) is UserAccountAuthenticationFragment && shown(activity)!!.view != null }
        enterCode(activity, mailedCode(email))
        waitFor { shown(activity) is UserAccountCompleteFragment }
    }

    /**
     * Returns once the app has moved away from the log-in screen. A failed log-in keeps that
     * screen, so this helper suits only credentials that are expected to work.
     */
    private fun logIn(activity: RootActivityImpl, email: String, password: String = "password1") {
        // A new log-in screen is opened on each call, even when one is already on the back stack.
        val login = open<LoginFragment>(activity, "move_user_account_login")
        field(login, R.id.email_input_linearLayout).setText(email)
        field(login, R.id.password_input_linearLayout).setText(password)
        click(login, R.id.login_button)
        waitFor { shown(activity) !is LoginFragment }
    }

    @Test
    fun logInWithAWrongPasswordThenTheRightOneAndLogOut() {
        val activity = startApp()
        newAccount(activity, "jiro.job@example.jp")

        val login = open<LoginFragment>(activity, "move_user_account_login")
        assertTrue(drawn(login, R.id.login_button))
        field(login, R.id.email_input_linearLayout).setText("jiro.job@example.jp")
        // A wrong password for an existing account. It must bring up the `error_login_user` alert
        // and leave the log-in flag unset.
        field(login, R.id.password_input_linearLayout).setText("password2")
        click(login, R.id.login_button)
        assertEquals(activity.getString(R.string.error_login_user), dialogMessage())
        // The log-in flag is stored in AppPreferences under the app's `container_app_id`.
        assertFalse(AppPreferences.getInstance(activity).isAppUserLogin(activity.container_app_id))

        field(login, R.id.password_input_linearLayout).setText("password1")
        click(login, R.id.login_button)
        waitFor { shown(activity) !is LoginFragment }
        assertTrue(AppPreferences.getInstance(activity).isAppUserLogin(activity.container_app_id))
        // the settings list shows the log-in: the customer information row, no log-in row
        val settings = openSettings(activity)
        // The settings rows change only once the log-in state has been picked up, so the test
        // waits for the customer-information row.
        waitFor { allRows(settings).any { it.first == activity.getString(R.string.change_customer_information_text) } }
        assertTrue(allRows(settings).none { it.first == activity.getString(R.string.setting_user_login_text) })

        // log out from the account screen: its logout row, then yes
        val account = open<UserAccountFragment>(activity, "move_user_account_change")
        // The row is clicked by calling the list's item listener with the row's cell and position,
        // as a tap would.
        val list = TestViews.find(account.requireView(), FavoriteShopListView::class.java)!!
        val (logout, position) = row(account, activity.getString(R.string.change_user_logout_text))
        // After this, the confirmation alert must appear before the positive button can be
        // pressed.
        list.itemClickListener!!.onItemClick(logout, position)
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Passes only after the positive answer has cleared the log-in flag for this app id.
        waitFor { !AppPreferences.getInstance(activity).isAppUserLogin(activity.container_app_id) }
    }

    /** The row of a settings-style list whose title is the text, and its position. */
    private fun row(fragment: Fragment, title: String): Pair<TextCell, Int> {
        // Rows are found by their title, not their position, so changes in row order do not break
        // the callers.
        val list = TestViews.find(fragment.requireView(), FavoriteShopListView::class.java)!!
        // Waits for the first layout pass; before it, no view holders exist.
        waitFor { list.childCount > 0 }
        // the rows are laid out as they scroll into view
        val position = (0 until list.adapter!!.itemCount).first { position ->
            list.scrollToPosition(position)
            shadowOf(Looper.getMainLooper()).idle()
            (list.findViewHolderForAdapterPosition(position)?.itemView as? TextCell)?.title == title
        }
        // The holder is looked up again at the found position. It is the one bound by the last
        // scroll, so the cell matches that position.
        return Pair(list.findViewHolderForAdapterPosition(position)!!.itemView as TextCell, position)
    }

    /** The titles and values of all rows of a settings-style list, scrolled through as they are laid out. */
    private fun allRows(fragment: Fragment): List<Pair<String, String>> {
        // Reads every position in the same way as `row`, so the values reflect each row's own
        // binding, even in cells that were recycled from other rows.
        val list = TestViews.find(fragment.requireView(), FavoriteShopListView::class.java)!!
        waitFor { list.childCount > 0 }
        // `mapNotNull` drops positions whose view is not a TextCell, or that were not bound, so
        // only titled rows are returned.
        return (0 until list.adapter!!.itemCount).mapNotNull { position ->
            list.scrollToPosition(position)
            shadowOf(Looper.getMainLooper()).idle()
            (list.findViewHolderForAdapterPosition(position)?.itemView as? TextCell)?.let { Pair(it.title, it.value) }
        }
    }

    /** A view of the screen drawn with some height (a 0 px scroll view hides its content). */
    private fun drawn(fragment: Fragment, id: Int) = fragment.requireView().findViewById<View>(id)!!.getGlobalVisibleRect(Rect())

    /** The row of a settings-style list whose title is the text, clicked as a tap would. */
    private fun tapRow(fragment: Fragment, title: String): TextCell {
        // The list is looked up again here because `row` only returns the cell and position, not
        // the list.
        val list = TestViews.find(fragment.requireView(), FavoriteShopListView::class.java)!!
        val (row, position) = row(fragment, title)
        // The listener is called directly with the cell and position. The idle afterwards lets the
        // navigation or toggle it starts take effect.
        list.itemClickListener!!.onItemClick(row, position)
        shadowOf(Looper.getMainLooper()).idle()
        return row
    }

    /** The settings list, opened by the navigation's SETTING button (the default build's use_new_ui is 1). */
    private fun openSettings(activity: RootActivityImpl): Fragment {
        // The SETTING button is built here, configured with the text "SETTING," and
        // `NAVIGATION_NONE`, and passed to `navigate` from "TopFragment", as a press of that
        // navigation button would.
        val button = app.ui.NavigationButton(activity)
        button.configure("SETTING,", app.ui.NavigationButton.NavigationStyle.NAVIGATION_NONE)
        activity.navigate("TopFragment", button)
        waitFor { shown(activity) is jp.gartador.yuzen.fragment.SettingsFragment && shown(activity)!!.view != null }
        return shown(activity)!!
    }

    @Test
    fun settingsListTogglesTheNewsAndOpensTheLogInScreen() {
        val activity = startApp()
        val settings = openSettings(activity)

        // A new user starts with news publishing on, so a single tap must turn it off.
        assertTrue(RootActivityImpl.user_data.isNewsPublish())
        val news = tapRow(settings, activity.getString(R.string.setting_app_news_text))
        assertFalse(RootActivityImpl.user_data.isNewsPublish())
        assertFalse(news.isChecked)
        // `user_ID` is a String. It is converted so that the expected event text carries the same
        // number the server writes.
        val userId = RootActivityImpl.user_data.user_ID.toInt()
        // The toggle is sent as a user update, with the field name and the value 0.
        waitFor { server.state().events().contains("user_update user=$userId USER_NEWS_PUBLISH=0") }

        // only the birthday row carries the "not registered" badge, whichever rows reuse its view
        val badge = activity.getString(R.string.not_register_user_birthday_text)
        // Exactly one title, the birthday row's, may carry the "not registered" value. A recycled
        // cell that kept the badge would add another title to the list.
        assertEquals(listOf(activity.getString(R.string.register_user_birthday_text)),
            allRows(settings).filter { it.second == badge }.map { it.first })

        // While logged out the list still has the log-in row, and tapping it opens the log-in
        // screen.
        tapRow(settings, activity.getString(R.string.setting_user_login_text))
        waitFor { shown(activity) is LoginFragment }
    }

    /** The account screen's row with the title, opened. */
    private inline fun <reified T : Fragment> accountRow(activity: RootActivityImpl, title: Int): T {
        // Always opens a new account screen first. It then taps the row named by the string
        // resource and waits for a T with a view.
        val account = open<UserAccountFragment>(activity, "move_user_account_change")
        tapRow(account, activity.getString(title))
        waitFor { shown(activity) is T && shown(activity)!!.view != null }
        return shown(activity) as T
    }

    @Test
    fun editTheProfileAndSeeItSavedOnTheServer() {
        val activity = startApp()
        newAccount(activity, "shiro.job@example.jp")
        logIn(activity, "shiro.job@example.jp")
        var edit = accountRow<UserAccountEditFragment>(activity, R.string.change_customer_info_edit_text)
        // the profile from the server fills the form: the zip code given at sign-up
        waitFor { field(edit, R.id.zip_code_input_text_linearLayout).text.toString() == "1500001" }
        field(edit, R.id.last_name_input_linearLayout).setText("Yamada")
        field(edit, R.id.first_name_input_linearLayout).setText("Shiro")
        // The kana fields are filled along with the names, and the save must bring up the success
        // alert.
        field(edit, R.id.last_name_kana_input_linearLayout).setText("ヤマダ")
        field(edit, R.id.first_name_kana_input_linearLayout).setText("シロウ")
        click(edit, R.id.do_register_button)
        assertEquals(activity.getString(R.string.change_customer_update_success_text), dialogMessage())

        // The edit screen is popped and opened again, so the name check below reads what the
        // server sent back, not the old form.
        activity.supportFragmentManager.popBackStack()
        edit = accountRow(activity, R.string.change_customer_info_edit_text)
        waitFor { field(edit, R.id.last_name_input_linearLayout).text.toString() == "Yamada" }
    }

    @Test
    fun changeTheEmailAddressWithTheMailedCode() {
        val activity = startApp()
        newAccount(activity, "goro.job@example.jp")
        logIn(activity, "goro.job@example.jp")
        // `send` fills both the new-address and the confirm fields with the same address, then
        // waits for the code screen.
        val change = accountRow<UserAccountEmailChangeFragment>(activity, R.string.change_user_email_edit_text)
        fun send() {
            field(change, R.id.email_change_new_email_input_linearLayout).setText("goro.new@example.jp")
            field(change, R.id.email_reset_email_input_linearLayout).setText("goro.new@example.jp")
            click(change, R.id.do_change_button)
            waitFor { shown(activity) is UserAccountAuthenticationFragment && shown(activity)!!.view != null }
        }
        send()
        // back on the change screen (its view made again) and sent again: one more code screen, not two
        activity.supportFragmentManager.popBackStack()
        // `===` checks that the same fragment instance came back. Its view is rebuilt after the
        // pop, so the wait includes `change.view != null`.
        waitFor { shown(activity) === change && change.view != null }
        // The depth is taken before the second send, so the assertion counts only the entries that
        // this send adds.
        val depth = activity.supportFragmentManager.backStackEntryCount
        send()
        finishBackgroundWork()
        // Exactly one more back-stack entry after background work finishes means that the rebuilt
        // view caused one navigation, not two.
        assertEquals(depth + 1, activity.supportFragmentManager.backStackEntryCount)
        // Change mails go to the new address and are tagged "email". The newest one holds the code
        // for the second send.
        val code = server.state().events().last { it.startsWith("mail goro.new@example.jp email ") }.substringAfterLast(' ')
        enterCode(activity, code)
        waitFor { shown(activity) is UserAccountCompleteFragment }

        // the new address logs in
        logIn(activity, "goro.new@example.jp")
    }

    @Test
    fun resetTheForgottenPasswordWithTheZipCode() {
        val activity = startApp()
        newAccount(activity, "rokuro.job@example.jp")
        val login = open<LoginFragment>(activity, "move_user_account_login")
        // The forgotten-password link on the log-in screen opens the reset screen.
        click(login, R.id.forgot_password_link_text)
        waitFor { shown(activity) is UserAccountPasswordResetFragment && shown(activity)!!.view != null }
        val reset = shown(activity)!!
        field(reset, R.id.password_reset_email_input_linearLayout).setText("rokuro.job@example.jp")
        // the harmless mistake: a zip code of the wrong length is shown as an error and nothing is sent
        field(reset, R.id.zip_code_input_text_linearLayout).setText("15000")
        click(reset, R.id.do_send_button)
        val zipLayout = reset.requireView().findViewById<LinearLayout>(R.id.zip_code_input_text_linearLayout)!!
        // As on the registration screen, the error is the layout's last child.
        assertEquals(activity.getString(R.string.error_validation_zip_code),
            (zipLayout.getChildAt(zipLayout.childCount - 1) as TextView).text.toString())
        // Checks that the refused send mailed nothing.
        assertTrue(server.state().events().none { it.startsWith("mail rokuro.job@example.jp reset ") })

        field(reset, R.id.zip_code_input_text_linearLayout).setText("1500001")
        click(reset, R.id.do_send_button)
        waitFor { shown(activity) is UserAccountCompleteFragment && shown(activity)!!.view != null }
        // back to the reset screen (its view made again) and sent again: one more completion screen, not two
        val depth = activity.supportFragmentManager.backStackEntryCount
        activity.supportFragmentManager.popBackStack()
        waitFor { shown(activity) === reset && reset.view != null }
        field(reset, R.id.password_reset_email_input_linearLayout).setText("rokuro.job@example.jp")
        field(reset, R.id.zip_code_input_text_linearLayout).setText("1500001")
        click(reset, R.id.do_send_button)
        waitFor { shown(activity) is UserAccountCompleteFragment && shown(activity)!!.view != null }
        assertEquals(depth, activity.supportFragmentManager.backStackEntryCount)
        // The newest reset mail holds the code that the next screen takes as its "current
        // password".
        val code = server.state().events().last { it.startsWith("mail rokuro.job@example.jp reset ") }.substringAfterLast(' ')

        // "E-mail sent" leads on to the mailed code and the new password
        click(shown(activity)!!, R.id.do_action_button)
        waitFor { shown(activity) is UserAccountPasswordChangeFragment && shown(activity)!!.view != null }
        val step2 = shown(activity)!!
        // The password-change screen's inputs are EditTexts found directly by id, not through
        // `field` on a layout.
        fun enter(id: Int, value: String) = step2.requireView().findViewById<EditText>(id)!!.setText(value)
        // A code that was not mailed must be refused with `error_update_password` before the real
        // code is tried.
        enter(R.id.current_password_editText, "000000")
        enter(R.id.new_password_editText, "password9")
        enter(R.id.confirm_new_password_editText, "password9")
        click(step2, R.id.do_change_button)
        assertEquals(activity.getString(R.string.error_update_password), dialogMessage())
        // The mailed reset code goes in the current-password field.
        enter(R.id.current_password_editText, code)
        click(step2, R.id.do_change_button)
        waitFor { shown(activity) is UserAccountCompleteFragment && shown(activity)!!.view != null }
        // The completion screen shows its own password-complete text.
        assertEquals(activity.getString(R.string.password_change_complete_text), text(shown(activity)!!, R.id.complete_info_textView))

        // the new password logs in
        logIn(activity, "rokuro.job@example.jp", "password9")
        // Logging in with the new password sets the log-in flag.
        assertTrue(AppPreferences.getInstance(activity).isAppUserLogin(activity.container_app_id))
    }

    @Test
    fun deleteTheAccountAfterTheFourChecks() {
        val activity = startApp()
        newAccount(activity, "nanako.job@example.jp")
        // The id is read before the deletion, while the account still exists, for the expected
        // cancel event.
        val userId = RootActivityImpl.user_data.user_ID.toInt()
        val delete = accountRow<UserAccountDeleteFragment>(activity, R.string.change_user_delete_text)
        val button = delete.requireView().findViewById<View>(R.id.do_delete_button)!!
        // Three checked boxes are not enough: the delete button stays unclickable until the fourth
        // is checked.
        for (box in listOf(R.id.checkbox1, R.id.checkbox2, R.id.checkbox3)) click(delete, box)
        assertFalse(button.isClickable)
        click(delete, R.id.checkbox4)
        assertTrue(button.isClickable)
        delete.requireView().findViewById<EditText>(R.id.opinion_edit_text)!!.setText("moving away")
        // The button reference was taken before the boxes were clicked. Its clickable state is
        // read from the same view.
        button.performClick()
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The deleted state is shown inside the same fragment's view, not on a new screen.
        waitFor { delete.view?.findViewById<View>(R.id.account_deleted_textView) != null }
        // The cancel event carries the user id and the opinion text as the note.
        assertTrue(server.state().events().contains("cancel user=$userId note=moving away"))
    }

    @Test
    fun deleteTheAccountWithANoteOfAmpersandAndJapanese() {
        val activity = startApp()
        newAccount(activity, "hachiko.job@example.jp")
        val userId = RootActivityImpl.user_data.user_ID.toInt()
        val delete = accountRow<UserAccountDeleteFragment>(activity, R.string.change_user_delete_text)
        for (box in listOf(R.id.checkbox1, R.id.checkbox2, R.id.checkbox3, R.id.checkbox4)) click(delete, box)
        // Characters that would need escaping in a form body (an ampersand, plus, equals,
        // parentheses) and Japanese text.
        delete.requireView().findViewById<EditText>(R.id.opinion_edit_text)!!.setText("引っ越し & 機種変更 (1+1=2)")
        delete.requireView().findViewById<View>(R.id.do_delete_button)!!.performClick()
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { delete.view?.findViewById<View>(R.id.account_deleted_textView) != null }
        // The server records the note exactly as typed, so none of those characters is lost or
        // split on the way.
        assertTrue(server.state().events().contains("cancel user=$userId note=引っ越し & 機種変更 (1+1=2)"))
    }

    @Test
    fun markAFavouriteShopFromTheSettingsList() {
        val activity = startApp()
        // No account is created first; favourites are set for the new user that `startApp` made.
        val userId = RootActivityImpl.user_data.user_ID.toInt()
        tapRow(openSettings(activity), activity.getString(R.string.setting_user_register_shop_text))
        waitFor { shown(activity) is FavoriteShopFragment && shown(activity)!!.view != null }
        // `tapRow` returns the tapped cell, which must be checked after the tap.
        assertTrue(tapRow(shown(activity)!!, "Yuzen 駅前店").isChecked)
        // The server records the favourite with the numbers 1001, this user's id and shop id 2.
        waitFor { server.state().events().contains("favorite_regist 1001/$userId 2") }
        // The app's own favourite list must also contain shop 2, matching the server.
        waitFor { RootActivityImpl.adList.getFavoriteIdList().contains(2) }

        // the list opened again shows the shop among the favourites
        activity.supportFragmentManager.popBackStack()
        // The list is opened by key rather than through settings, and it must keep the stored
        // choice: one shop checked and the other not.
        val list = open<FavoriteShopFragment>(activity, "move_user_favorite_shop")
        assertTrue(row(list, "Yuzen 駅前店").first.isChecked)
        assertFalse(row(list, "Yuzen 本店").first.isChecked)
    }

    @Test
    fun registerTheBirthdayFromTheSettingsList() {
        val activity = startApp()
        val userId = RootActivityImpl.user_data.user_ID.toInt()
        tapRow(openSettings(activity), activity.getString(R.string.register_user_birthday_text))
        waitFor { shown(activity) is UserBirthdayRegistrationFragment && shown(activity)!!.view != null }
        val screen = shown(activity)!!
        // The button must be visible before it is clicked.
        assertTrue(drawn(screen, R.id.do_register_button))
        // the harmless mistake: no date entered is refused and nothing is sent
        click(screen, R.id.do_register_button)
        // Pressing register with no date brings up the `error_not_input_birthday` alert.
        assertEquals(activity.getString(R.string.error_not_input_birthday), dialogMessage())

        // Clicking the birthday EditText opens a DatePickerDialog, which becomes the latest dialog
        // after the idle.
        field(screen, R.id.date_of_birth_input_linearLayout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from 0, so month 4 is the fifth month. That is why the expected
        // strings below show 05.
        picker.updateDate(1965, 4, 12) // before the picker's latest day, today on the test clock (1970)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        click(screen, R.id.do_register_button)
        // Before sending, an attention alert asks for confirmation, and its positive button sends
        // the date.
        assertEquals(activity.getString(R.string.setting_birthday_attention),
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The birthday is sent as a user update in the year/month/day form.
        waitFor { server.state().events().contains("user_update user=$userId USER_BIRTHDAY=1965/05/12") }
        // The static user data takes the same formatted value once the server has answered.
        waitFor { RootActivityImpl.user_data.getBirthday() == "1965/05/12" }

        // back in the list the birthday row has no badge
        activity.supportFragmentManager.popBackStack()
        waitFor { shown(activity) is jp.gartador.yuzen.fragment.SettingsFragment }
        // With a birthday stored, no row in the rebuilt list carries the "not registered" value.
        assertTrue(allRows(shown(activity)!!).none { it.second == activity.getString(R.string.not_register_user_birthday_text) })
    }

    @Test
    fun settingsRowsOpenTheTransferPagesTheMailerTheShareAndTheSettingsPages() {
        val activity = startApp()
        // the pages and the contact address of the app's settings answer (terms_url, privacy_url, license_url, contact_email)
        waitFor { RootActivityImpl.contactConfig.licenseUrl.isNotEmpty() }
        openSettings(activity)
        // Pops back to the settings list and waits for its view, so that the next `tapRow` can
        // find the list.
        fun backToSettings() {
            activity.supportFragmentManager.popBackStack()
            waitFor { shown(activity) is jp.gartador.yuzen.fragment.SettingsFragment && shown(activity)!!.view != null }
        }
        // Each row is paired with the page name expected in the URL the row opens.
        for ((row, page) in listOf(R.string.setting_app_terms_text to "terms", R.string.setting_app_privacy_text to "privacy",
                R.string.setting_app_license_text to "license")) {
            tapRow(shown(activity)!!, activity.getString(row))
            waitFor { shown(activity) is jp.gartador.yuzen.fragment.WebFragment }
            // The web screen gets its URL through the `MOVE_URL` argument, built from the host and
            // the page name.
            assertEquals("https://localhost:18443/web/$page.html", shown(activity)!!.requireArguments().getString("MOVE_URL"))
            backToSettings()
        }

        tapRow(shown(activity)!!, activity.getString(R.string.setting_app_contact_text))
        // `nextStartedActivity` removes the intent from the recorded queue, so the share check
        // below reads the next one.
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, mail.action)
        assertEquals("mailto:support@yuzen-shop.example", mail.data.toString())

        // tell a friend: the shared text keeps the spaces around its parts
        tapRow(shown(activity)!!, activity.getString(R.string.setting_app_tell_friend_text))
        // The text comes from the share intent's EXTRA_TEXT.
        val share = shadowOf(activity).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT)!!
        // The checks cover the prefix and suffix, including the spaces next to the link and the
        // introduction code. The failure message is the whole text.
        assertTrue(share, share.startsWith("Yuzen Shop is a handy app. Get it here:\nhttps://localhost:18443/web/app/1001.html Introduction code"))
        assertTrue(share, share.endsWith(" Introduction code (${RootActivityImpl.user_data.user_ID}) Please try it."))

        // transfer settings: the member's own code, to be carried to a new phone
        val userId = RootActivityImpl.user_data.user_ID
        tapRow(shown(activity)!!, activity.getString(R.string.setting_user_transfer_information_text))
        waitFor { shown(activity) is jp.gartador.yuzen.fragment.MemberFragment
            && shown(activity)!!.view?.findViewById<EditText>(R.id.member_move_text)?.text?.isNotEmpty() == true }
        // The screen must show the transfer code that the server holds for this user.
        assertEquals(server.state().user(userId).transferCode, text(shown(activity)!!, R.id.member_move_text))
        backToSettings()

        // restore data: the transfer-code page, which refuses a code no member has
        tapRow(shown(activity)!!, activity.getString(R.string.setting_user_restore_data_text))
        // The restore page is recognized by its image button, which is also what sends the typed
        // code.
        waitFor { shown(activity) is jp.gartador.yuzen.fragment.MemberFragment
            && shown(activity)!!.view?.let { TestViews.find(it, android.widget.ImageButton::class.java) } != null }
        val transfer = shown(activity)!!.requireView()
        // A code no member has brings up `dialog_transfer_error`, and the user id stays the same.
        transfer.findViewById<EditText>(R.id.member_move_text)!!.setText("ZZZZZZ")
        TestViews.find(transfer, android.widget.ImageButton::class.java)!!.performClick()
        assertEquals(activity.getString(R.string.dialog_transfer_error), dialogMessage())
        assertEquals(userId, RootActivityImpl.user_data.user_ID)
    }

    /** The terms page from the settings list, its web view set up. */
    private fun openTermsPage(activity: RootActivityImpl): android.webkit.WebView {
        // Waits for the terms URL before tapping, so that the web screen gets a real address.
        waitFor { RootActivityImpl.contactConfig.getTermsUrl().isNotEmpty() }
        tapRow(openSettings(activity), activity.getString(R.string.setting_app_terms_text))
        // The web view's client is set after the view exists, so the wait includes it; the auth
        // and bridge tests call that client.
        waitFor { shown(activity) is jp.gartador.yuzen.fragment.WebFragment && shown(activity)!!.view != null
            && shadowOf(shown(activity)!!.requireView().findViewById<android.webkit.WebView>(R.id.webView1)).webViewClient != null }
        return shown(activity)!!.requireView().findViewById<android.webkit.WebView>(R.id.webView1)!!
    }

    /** What the page's client answers to a Basic auth request from the host: the user and password sent, or "cancel". */
    private fun answerToAuth(view: android.webkit.WebView, host: String): String? {
        // Stays null if the client neither proceeds nor cancels.
        var answer: String? = null
        // The handler records which of its two answers the client picked, together with any user
        // and password passed in.
        shadowOf(view).webViewClient.onReceivedHttpAuthRequest(view, object : android.webkit.HttpAuthHandler() {
            override fun proceed(user: String?, password: String?) { answer = "$user:$password" }
            override fun cancel() { answer = "cancel" }
        }, host, "realm")
        return answer
    }

    @Test
    fun settingsPageSendsTheBasicAuthOnlyToItsOwnHost() {
        val view = openTermsPage(startApp())
        assertEquals("https://localhost:18443/web/terms.html", shadowOf(view).lastLoadedUrl)
        // The app's own host receives the credentials configured for the app's pages.
        assertEquals("yuzen-app:stand-in-pass", answerToAuth(view, "localhost"))
        // a site that the user reaches from the page asks too: it gets no credentials
        assertEquals("cancel", answerToAuth(view, "other.example"))
    }

    @Test
    fun settingsPageBridgeAnswersOnlyTheAppsOwnPages() {
        val activity = startApp()
        val view = openTermsPage(activity)
        // what the page's script would call: android.postMessage(action, param)
        fun postMessage(action: String) {
            // The bridge object is the one registered under the name "android", as a page script
            // would reach it.
            val bridge = shadowOf(view).getJavascriptInterface("android")
            // `postMessage` is found and called through reflection with an empty parameter, as a
            // script call would make it.
            bridge.javaClass.getMethod("postMessage", String::class.java, String::class.java).apply { isAccessible = true }.invoke(bridge, action, "")
            shadowOf(Looper.getMainLooper()).idle()
        }
        // the user follows a link to another site, which stays in the web view: its script moves nothing
        assertFalse(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, "https://other.example/"))
        // This makes the other site the web view's current page, the one the bridge checks before
        // acting.
        shadowOf(view).pushEntryToHistory("https://other.example/")
        postMessage("member")
        // While the other site is current, the "member" message leaves the web screen in place.
        assertTrue(shown(activity) is jp.gartador.yuzen.fragment.WebFragment)
        // back on the app's own page the bridge moves to the member card
        shadowOf(view).pushEntryToHistory("https://localhost:18443/web/terms.html")
        postMessage("member")
        // Once the app's own page is current again, the same message opens the screen tagged
        // "move_member".
        waitFor { shown(activity)?.tag == "move_member" }
    }
}

/** Finds views by type under a root. */
object TestViews {
    /**
     * Searches depth-first: the root is checked first, then each child in order. The first match
     * is returned, or null if none is found.
     */
    fun <T : View> find(root: View, type: Class<T>): T? {
        if (type.isInstance(root)) return type.cast(root)
        if (root is ViewGroup) {
            // A match found in any subtree returns at once, so later siblings are not searched.
            for (i in 0 until root.childCount) find(root.getChildAt(i), type)?.let { return it }
        }
        return null
    }
}
