/*
 * Shows the password change form and sends it through UserAccountPasswordChangeViewModel.
 * onCreateView gets the view model, finds the fields and switches to reset mode when an EMAIL
 * argument is present. onViewCreated collects results while the view is resumed, using
 * PasswordChangeCollectCoroutine, which is given this fragment. submit checks the input locally
 * and stops with a message on the first problem. Otherwise it sends either a reset update (e-mail,
 * code and new password) or a normal update, which adds the app token. The public getters and
 * onCompletePasswordChanged are the fragment's side of that result handling.
 */
package jp.gartador.yuzen.fragment.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.util.AppPreferences
import app.util.ButtonBinder
import app.util.InputValidator
import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment
import jp.gartador.yuzen.omiseapp.viewmodel.UserAccountPasswordChangeViewModel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Password change of a logged-in account: the current password and the new one twice. With EMAIL
 * in its arguments (the password reset's mail was sent to it) it is the reset's second step: the
 * mailed code in place of the current password. The result is handled by PasswordChangeStateCollector.
 */
class UserAccountPasswordChangeFragment : AbstractCommonFragment() {

    private lateinit var rootActivity: RootActivityImpl
    /**
     * This stays null until onCreateView runs, so the calls to the view model below are skipped
     * before then.
     */
    private var viewModel: UserAccountPasswordChangeViewModel? = null
    private lateinit var currentPasswordText: EditText
    private lateinit var passwordText: EditText
    private lateinit var confirmPasswordText: EditText
    private lateinit var checkTextView: TextView
    private var resetEmail: String? = null

    /**
     * These accessors hand the fragment's state to code that receives the fragment, such as the
     * collector coroutine.
     */
    fun getRootActivity(): RootActivityImpl = rootActivity

    fun getViewModel(): UserAccountPasswordChangeViewModel? = viewModel

    fun getNavigator(): Listener = navigator

    fun getLogTag(): String = logTag

    /** This screen changes the password of the logged-in account. */
    fun isChangingPassword(): Boolean = true

    /**
     * Leaves this screen by popping the back stack.
     */
    fun onCompletePasswordChanged() {
        rootActivity.supportFragmentManager.popBackStack()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // logTag is set before anything on this screen can use it.
        logTag = "UserAccountPasswordChangeFragment"
        rootActivity = activity as RootActivityImpl
        val factory = UserAccountPasswordChangeViewModel.UserAccountPasswordChangeViewModelFactory(rootActivity)
        // The view model is scoped to this fragment and built by a factory that needs the
        // activity.
        viewModel = ViewModelProvider(this, factory)[UserAccountPasswordChangeViewModel::class.java]
        val view = inflater.inflate(R.layout.fragment_user_account_password_change, container, false)
        // findViewById returns null when the layout lacks the id, and !! then throws at once.
        currentPasswordText = view.findViewById<EditText>(R.id.current_password_editText)!!
        passwordText = view.findViewById<EditText>(R.id.new_password_editText)!!
        confirmPasswordText = view.findViewById<EditText>(R.id.confirm_new_password_editText)!!
        checkTextView = view.findViewById<TextView>(R.id.password_check_textView)!!
        // resetEmail fixes the mode for the whole screen, both for the field labels here and for
        // the request that submit sends.
        resetEmail = arguments?.getString("EMAIL")
        if (resetEmail != null) {
            view.findViewById<TextView>(R.id.current_password_title_textView)!!.text = getString(R.string.password_reset_code_title_text)
            // In reset mode, the first field takes the mailed code as digits and no longer takes
            // the current password.
            currentPasswordText.inputType = android.text.InputType.TYPE_CLASS_NUMBER
            currentPasswordText.hint = getString(R.string.authentication_code_place_holder_text)
        }
        // A tap on the change button runs submit, which checks the input and may send a request.
        ButtonBinder.bindClick(view.findViewById<Button>(R.id.do_change_button)!!) { submit() }
        ButtonBinder.bindClick(view.findViewById<Button>(R.id.back_button)!!) {
            rootActivity.supportFragmentManager.popBackStack()
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is RESUMED. It stops on pause and starts again
            // from the beginning on each resume.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED, PasswordChangeCollectCoroutine(this@UserAccountPasswordChangeFragment))
        }
    }

    override fun onPause() {
        super.onPause()
        // This runs on every pause, so whatever resetEffect clears is cleared each time the screen
        // leaves the foreground.
        viewModel?.resetEffect()
    }

    private fun submit() {
        val password = passwordText.text.toString()
        // Only the first failing check is shown. An empty first field reports the empty error even
        // when the passwords also differ, and a new password that passes the length check but does
        // not match its confirmation reports the mismatch error.
        val error = when {
            InputValidator.isEmpty(currentPasswordText.text.toString()) || InputValidator.isEmpty(password) ->
                getString(R.string.error_validation_empty)
            // The length rule applies only to the new password; the current password or code is
            // only checked for being non-empty.
            !InputValidator.isLengthInRange(password, 8, 20) -> getString(R.string.error_validation_password)
            password != confirmPasswordText.text.toString() -> getString(R.string.error_validation_mismatch_password)
            else -> null
        }
        checkTextView.text = error ?: ""
        // The message view is hidden again once the input passes, so an old error does not stay on
        // screen.
        checkTextView.visibility = if (error == null) View.GONE else View.VISIBLE
        if (error != null) return
        val parameter = JSONObject()
        // The reset request carries the e-mail, the code and the new password, and no app token.
        if (resetEmail != null) {
            parameter.put("email", resetEmail)
            parameter.put("verification_code", currentPasswordText.text.toString())
            parameter.put("password", password)
            viewModel?.requestPasswordResetUpdate(
                rootActivity.container_app_id, RootActivityImpl.user_data.user_ID, password, parameter.toString())
            return
        }
        // The normal request sends the current password and the new one, authorised by the app
        // token stored for this container app.
        parameter.put("current_password", currentPasswordText.text.toString())
        parameter.put("password", password)
        viewModel?.requestUpdatePassword(
            rootActivity.container_app_id,
            RootActivityImpl.user_data.user_ID,
            AppPreferences.getInstance(rootActivity).getAppToken(rootActivity.container_app_id),
            password,
            parameter.toString()
        )
    }
}
