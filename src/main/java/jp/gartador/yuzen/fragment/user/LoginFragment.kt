/*
 * A login screen that reads two flags from its arguments, builds the email and password inputs in
 * code inside the inflated layout, and on a tap of the login button checks them before asking
 * UserAccountLoginViewModel to log in. The view model's uiState is collected only while the view
 * is at least STARTED, and each Loading, Success or Error state is turned into a background-task
 * call or a navigation. A KeyboardHeightObserver exists only between onResume and onPause, and its
 * height reports grow or shrink a spacer view appended to rootLayout. The title shows either an
 * organization logo, loaded through PalletImageCallbacks and scaled in onImageLoaded, or plain
 * text.
 */
package jp.gartador.yuzen.fragment.user

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import app.api.PalletImageCallbacks
import app.util.ButtonBinder
import app.util.InputValidator
import app.util.KeyboardHeightObserver

import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment
import jp.gartador.yuzen.common.method.CommonMethod
import jp.gartador.yuzen.fragment.ui.components.EmailInputView
import jp.gartador.yuzen.fragment.ui.components.InputFields
import jp.gartador.yuzen.fragment.ui.components.LayoutParamsHolder
import jp.gartador.yuzen.omiseapp.viewmodel.ApiResult
import jp.gartador.yuzen.omiseapp.viewmodel.UserAccountLoginViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Acts as its own keyboard listener, registered in onResume, and as its own image listener,
 * registered in updateTitleVisibility, so both callbacks land on this instance.
 */
class LoginFragment : AbstractCommonFragment(),
    KeyboardHeightObserver.KeyboardHeightListener,
    PalletImageCallbacks.ImageLoadListener
{
    private lateinit var rootActivity : RootActivityImpl

    // Created in onCreateView, which runs before onViewCreated, so the collector's non-null
    // assertion holds once collection starts.
    private var viewModel: UserAccountLoginViewModel? = null
    // Parent that onKeyboardHeightChanged appends the spacer to, and the view that takes focus
    // when the keyboard hides.
    private var rootLayout: LinearLayout? = null
    // Created on the first positive keyboard height, resized afterwards, and detached and cleared
    // in onDestroy.
    private var keyboardSpacer: LinearLayout? = null

    // When true, updateRegisterVisibility hides both the first-time-user text and the register
    // button.
    private var isRegistrationTop: Boolean = false
    // Passed unchanged to the activity's setLeftClickListener in onResume; it is 1 unless the
    // arguments give another value.
    private var navigationLeftActionType: Int = 1

    private lateinit var titleTextView: TextView
    private lateinit var titleImageView: ImageView
    private lateinit var emailTitleText: TextView
    private lateinit var emailText: EmailInputView
    private lateinit var emailCheckTextView: TextView
    private lateinit var passwordTitleText: TextView
    private lateinit var passwordText: EmailInputView
    private lateinit var passwordCheckTextView: TextView
    private lateinit var forgotPasswordLinkText: TextView
    private lateinit var loginButton: Button
    private lateinit var firstTimeUserText: TextView
    private lateinit var registerButton: Button

    // Non-null only between onResume and onPause, so keyboard reports reach this fragment only
    // while it is resumed.
    private var keyboardHelper: KeyboardHeightObserver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Null arguments or a missing key both give false, because the safe call yields null and
        // null == true is false.
        isRegistrationTop = arguments?.containsKey("IS_REGISTRATION_TOP") == true &&
                arguments!!.getBoolean("IS_REGISTRATION_TOP", false)

        // A missing key gives 1, the same value as the getInt default, so the result is 1 unless
        // the caller set the key.
        navigationLeftActionType = if (arguments?.containsKey("NAVIGATION_LEFT_ACTION_TYPE") == true) {
            arguments!!.getInt("NAVIGATION_LEFT_ACTION_TYPE", 1)
        } else {
            1
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Used both as the Log tag and as the source name passed to every
        // fragmentNavigator.navigate call from this screen.
        logTag = "UserAccountLoginFragment"

        // The hosting activity must be a RootActivityImpl; otherwise this cast throws a
        // ClassCastException.
        rootActivity = activity as RootActivityImpl

        //ViewModelの作成
        val factory = UserAccountLoginViewModel.ViewModelFactory(rootActivity)
        // Scoped to this fragment, so the same view model instance and its uiState are returned
        // for as long as this fragment's ViewModelStore lives.
        viewModel = ViewModelProvider(this, factory)[UserAccountLoginViewModel::class.java]

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        val rootView = inflater.inflate(R.layout.fragment_user_account_login, container, false)

        // Apply settings
        bindViews(rootView)

        return rootView
    }

    // Holds one collection of uiState; onViewCreated builds a fresh instance each time
    // repeatOnLifecycle starts its block.
    private inner class LoginStateCollectJob(
        private val fragment: LoginFragment
    ) {
        /**
         * The operator lets the instance be called like a function with the repeatOnLifecycle
         * scope, so the launched child is cancelled together with that block.
         */
        operator fun invoke(scope: CoroutineScope) {
            scope.launch {
                // Collection runs until the scope passed in is cancelled;
                // repeatOnLifecycle(STARTED) on the view lifecycle cancels it when that lifecycle
                // drops below STARTED and relaunches it if it rises again, so each collection
                // lasts while the fragment's view is at least STARTED.
                fragment.viewModel!!.uiState.collect { state ->
                    when (state) {
                        is ApiResult.Loading -> {
                            // onResume calls the same method with true when fragmentV2 exists, and
                            // here a Loading state passes false.
                            fragment.rootActivity.startBackgroundTask(false)
                        }
                        is ApiResult.Idle -> {}
                        is ApiResult.Success -> {
                            // A successful login leaves this screen for the "top" destination with
                            // the "addTop" action.
                            fragment.fragmentNavigator.navigate("top", "addTop", null)
                        }
                        is ApiResult.Error -> {
                            // Any error opens the account dialog, with this screen's logTag as the
                            // source.
                            fragment.fragmentNavigator.navigate(fragment.logTag, "move_user_account_dialog", null)
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    // The spacer is added to rootLayout at runtime rather than in XML, so it is detached here, and
    // the field is cleared so a later keyboard report builds a new one.
    override fun onDestroy() {
        super.onDestroy()

        // Remove spacer view when fragment destroyed
        if (keyboardSpacer != null) {
            // Remove view from parent if possible
            if (keyboardSpacer!!.parent != null) {
                // A parent reached through addView is a ViewGroup, so this cast holds for the
                // spacer added in onKeyboardHeightChanged.
                val parent = keyboardSpacer!!.parent as ViewGroup
                parent.removeView(keyboardSpacer)
            }
            keyboardSpacer = null
        }
    }

    // The listener is cleared before the helper is dropped so that a late height report cannot
    // reach this paused fragment, and onResume then builds a fresh observer.
    override fun onPause() {
        super.onPause()
        viewModel?.resetState()

        // Remove keyboard listener
        keyboardHelper?.setKeyboardHeightListener(null)
        keyboardHelper = null
    }

    // Sets up the shared navigation bar with fixed icon and click codes each time the screen
    // returns to the foreground, then starts keyboard observation.
    override fun onResume() {
        super.onResume()

        rootActivity.clearPendingFlag()

        if (rootActivity!!.fragmentV2 != null) {
            rootActivity!!.fragmentV2.setLeftNavIcon(1)
            rootActivity!!.fragmentV2.setLeftClickListener(navigationLeftActionType)
            rootActivity!!.fragmentV2.setRightNavIcon(4)
            rootActivity!!.fragmentV2.setRightClickListener(4)

            // Runs only when fragmentV2 exists; the Loading branch of the collector passes false
            // instead.
            rootActivity!!.startBackgroundTask(true)
        }

        if (rootActivity!!.mainFragment != null) {
            // Called only when the activity reports a main fragment.
            rootActivity!!.setFragmentVisible(false)
        }

        // Add keyboard listener when fragment is visible
        if (keyboardHelper == null) {
            // The null check keeps a single observer per resume, and the listener is attached
            // before start so that the first report reaches this fragment.
            keyboardHelper = KeyboardHeightObserver(rootActivity)
            keyboardHelper!!.setKeyboardHeightListener(this)
            keyboardHelper!!.start()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Collection is tied to viewLifecycleOwner rather than to the fragment, so it ends when
        // the view is destroyed even though the fragment itself may remain.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The second call passes the repeatOnLifecycle scope, which is cancelled when the
                // view drops below STARTED and recreated when it returns.
                LoginStateCollectJob(this@LoginFragment)(this)
            }
        }
    }

    // Wires every view and listener once per created view; the text watchers use
    // emailCheckTextView and passwordCheckTextView, which are assigned later in this method, and
    // that works only because no text changes before this method returns.
    private fun bindViews(view: View) {
        rootLayout = view.findViewById(R.id.login_LinearLayout)!!
        // A newly inflated layout has no spacer, so this reset lets the first positive keyboard
        // height add a spacer to the new rootLayout.
        keyboardSpacer = null

        titleTextView = view.findViewById(R.id.login_title_text)!!
        titleImageView = view.findViewById(R.id.login_title_image)!!
        emailTitleText = view.findViewById(R.id.email_input_title_textView)!!

        val emailLinearLayout = view.findViewById<LinearLayout>(R.id.email_input_linearLayout)!!

        // The input is built in code and inserted into the XML container with margins of 0, 20, 0
        // and 0 passed to the factory.
        emailText = InputFields.createEmailField(rootActivity)
        emailLinearLayout.addView(emailText, LayoutParamsHolder.factory.createLinearParamsWithMargins(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            0f,
            20f,
            0f,
            0f
        )
        )

        // タイトルカラー変更用リスナー
        emailText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Any edit clears an earlier validation error: the clear icon state is refreshed, the
            // title is reset to black and the check text is hidden.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                showFieldValid(emailText, emailTitleText, emailCheckTextView)
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // This second watcher recomputes whether the login button is enabled after every change to
        // the email.
        emailText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    updateLoginButton()
                }
            }
        })

        // Create and add check text view
        emailCheckTextView = TextView(context).apply {
            // The size is given in density-independent units, so the check text keeps the same
            // physical size on any screen.
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            gravity = Gravity.START
        }
        emailLinearLayout.addView(emailCheckTextView, LayoutParamsHolder.factory.createLinearParamsWithMargins(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            0f, 5f,
            0f, 0f
        ))
        // Stays hidden until showErrorText makes it visible with a message.
        emailCheckTextView.visibility = View.GONE

        passwordTitleText = view.findViewById(R.id.password_input_title_textView)!!

        val passwordLinearLayout = view.findViewById<LinearLayout>(
            R.id.password_input_linearLayout)!!

        passwordText = InputFields.createPasswordField(rootActivity)
        passwordLinearLayout.addView(passwordText, LayoutParamsHolder.factory.createLinearParamsWithMargins(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            0f, 20f,
            0f, 0f
        ))

        passwordText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Mirrors the email watcher, so a password error disappears as soon as the user
                // edits the field.
                showFieldValid(passwordText, passwordTitleText, passwordCheckTextView)
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // パスワード入力用リスナー
        passwordText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Recomputes the button state whenever the password changes, so both fields must
                // be non-empty before the button becomes clickable.
                if (s != null) {
                    updateLoginButton()
                }
            }
        })

        // Create and add check text view
        passwordCheckTextView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            gravity = Gravity.START
        }
        passwordLinearLayout.addView(passwordCheckTextView, LayoutParamsHolder.factory.createLinearParamsWithMargins(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            0f, 5f,
            0f, 0f
        ))
        passwordCheckTextView.visibility = View.GONE

        forgotPasswordLinkText = view.findViewById(R.id.forgot_password_link_text)!!
        // The localized text is wrapped in <u> tags and parsed by HtmlCompat, which renders it
        // underlined like a link.
        val underLineTag: String = getString(R.string.login_forgot_password_text)
        forgotPasswordLinkText.text =
            HtmlCompat.fromHtml("<u>$underLineTag</u>", HtmlCompat.FROM_HTML_MODE_COMPACT)
        forgotPasswordLinkText.setOnClickListener {
            fragmentNavigator.navigate(logTag, "move_user_account_password_reset", null)
        }

        loginButton = view.findViewById(R.id.login_button)!!

        // Validation runs first, and the view model is called only when every check passes; the
        // result arrives later through uiState.
        ButtonBinder.setOnClickAction(loginButton) {
            if (validateLoginForm()) {
                viewModel?.requestLogin(
                    rootActivity.container_app_id,
                    emailText.text.toString(),
                    passwordText.text.toString(),
                    RootActivityImpl.memberInfo.getLoginParam()
                )
            }
        }

        firstTimeUserText = view.findViewById(R.id.first_time_user_textView)!!
        registerButton = view.findViewById(R.id.register_button)!!
        // Only reachable when isRegistrationTop is false, because otherwise
        // updateRegisterVisibility hides the button.
        ButtonBinder.setOnClickAction(registerButton) {
            fragmentNavigator.navigate(logTag, "move_user_account_register", null)
        }

        // Update title image and visibility
        updateTitleVisibility()
        // login button style
        updateLoginButton()
        // registor
        updateRegisterVisibility()

    }

    // Resets a field to its neutral look; called on every edit and after each check that passes.
    private fun showFieldValid(
        input: EmailInputView,
        title: TextView,
        checkText: TextView
    ) {
        updateClearIcon(input)

        title.setTextColor(resources.getColor(R.color.colorBlack, null))
        checkText.visibility = View.GONE
    }

    // Colors the title and check text with the error line color, shows the message, and switches
    // the input to its error state.
    private fun showFieldError(
        input: EmailInputView,
        title: TextView,
        checkText: TextView,
        message: String
    ) {
        title.setTextColor(resources.getColor(R.color.colorEditTextErrorLine, null))

        showErrorText(
            checkText,
            message,
            resources.getColor(R.color.colorEditTextErrorLine, null)
        )

        input.showErrorState()
    }

    // An empty field gets the empty state, and any text gets the input state.
    private fun updateClearIcon(text: EmailInputView) {
        if (TextUtils.isEmpty(text.text)) {
            text.showEmptyState()
        } else {
            text.showInputState()
        }
    }

    // A logo id greater than 0 hides the text title and requests the image, passing the id as a
    // string for both arguments, and onImageLoaded sets the bitmap later; a null or non-positive
    // id shows the text and hides the image view.
    private fun updateTitleVisibility() {
        val organizationDto = rootActivity.omiseViewModel.getOrganization()
        val logoImageId = organizationDto?.getAppearance()?.getLogoImageId()
        if (logoImageId != null && logoImageId > 0) {
            titleTextView.visibility = View.GONE
            val palletImageCallbacks = PalletImageCallbacks(rootActivity)
            palletImageCallbacks.setListener(this)
            palletImageCallbacks.requestImage(
                getActivity(),
                logoImageId.toString(),
                logoImageId.toString()
            )
        } else {
            titleTextView.visibility = View.VISIBLE
            titleImageView.visibility = View.GONE
        }
    }

    // Scales by the activity's getScrollY factor unless it is exactly 1.0; for example, a factor
    // of 1.5 turns a 200x100 bitmap into 300x150. A null image skips scaling and clears the image
    // view.
    override fun onImageLoaded(image: Bitmap?, imageId: String?) {
        if (rootActivity.getScrollY() != 1.0f && image != null) {
            val newWidth = image.width * rootActivity.getScrollY()
            val newHeight = image.height * rootActivity.getScrollY()
            val bitmapNew = CommonMethod.scaleBitmap(image, newWidth.toDouble(), newHeight.toDouble())
            titleImageView.setImageBitmap(bitmapNew)
        } else {
            titleImageView.setImageBitmap(image)
        }
    }

    // Makes the message visible and colors it; showFieldValid hides it again on the next edit.
    fun showErrorText(textView: TextView, errorText: String, textColor: Int) {
        textView.visibility = View.VISIBLE
        textView.text = errorText
        textView.setTextColor(textColor)
    }

    // Either field empty gives the inactive drawable, grey text and no clicks; for example, an
    // email with an empty password stays inactive until a password character is typed.
    private fun updateLoginButton() {
        if (TextUtils.isEmpty(emailText.text)
            || TextUtils.isEmpty(passwordText.text)
        ) {
            loginButton.background = ContextCompat.getDrawable(
                rootActivity,
                R.drawable.round_delete_button_nonactive
            )
            loginButton.setTextColor((Color.parseColor("#A2A2A2")))
            loginButton.isClickable = false
        } else {
            InputFields.applyDeleteButtonStyle(rootActivity, loginButton)
            loginButton.isClickable = true
        }
    }

    // Both views follow the same flag, so the prompt and the button are always shown or hidden
    // together.
    private fun updateRegisterVisibility() {
        firstTimeUserText.visibility = if (isRegistrationTop) View.GONE else View.VISIBLE
        registerButton.visibility = if (isRegistrationTop) View.GONE else View.VISIBLE
    }

    // Whitespace is checked on both fields first, then the email format, then the password length,
    // and the method stops at the first later failure; for example, a valid email with the
    // password "abc" passes the first two steps, then the password field shows the length error
    // and the method returns false.
    private fun validateLoginForm(): Boolean {
        if (!validateInputFields()) {
            return false
        }

        if (!InputValidator.isValidEmail(emailText.text.toString())) {
            val errorMessage = getString(R.string.error_validation_email)
            showFieldError(emailText, emailTitleText, emailCheckTextView, errorMessage)
            return false
        }
        showFieldValid(emailText, emailTitleText, emailCheckTextView)

        // The bounds 8 and 20 are handed to InputValidator.isValidLength, which decides whether
        // they are inclusive.
        val minLength = 8
        val maxLength = 20

        if (!InputValidator.isValidLength(passwordText.text.toString(), minLength, maxLength)) {
            val errorMessage = getString(R.string.error_validation_password)
            showFieldError(passwordText, passwordTitleText, passwordCheckTextView, errorMessage)
            return false
        }
        showFieldValid(passwordText, passwordTitleText, passwordCheckTextView)

        return true
    }

    // Both fields are always checked, so each can show its own whitespace error in the same pass,
    // and the method returns false if either check fails.
    private fun validateInputFields(): Boolean {
        var isNotEmpty = true

        if (!InputValidator.isValidSpace(emailText.text.toString())
            || !InputValidator.isValidFullSpace(emailText.text.toString())
        ) {
            isNotEmpty = false
            val errorMessage = getString(R.string.error_validation_full_space_character)
            showFieldError(emailText, emailTitleText, emailCheckTextView, errorMessage)
        } else {
            showFieldValid(emailText, emailTitleText, emailCheckTextView)
        }

        if (!InputValidator.isValidSpace(passwordText.text.toString())
            || !InputValidator.isValidFullSpace(passwordText.text.toString())
        ) {
            isNotEmpty = false
            val errorMessage = getString(R.string.error_validation_full_space_character)
            showFieldError(passwordText, passwordTitleText, passwordCheckTextView, errorMessage)
        } else {
            showFieldValid(passwordText, passwordTitleText, passwordCheckTextView)
        }

        return isNotEmpty
    }

    // The first positive height creates the spacer as the last child of rootLayout at that height,
    // and later positive heights resize it; a zero height collapses it to 0 but keeps it. For
    // example, a report of 800 followed by 0 leaves a spacer of height 0 in place.
    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        Log.d(logTag, "onNotifyKeyboardHeightChanged in pixels: $height")

        if (height > 0) {
            // Create spacer if null
            if (keyboardSpacer == null) {
                val spacerParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)

                val spacerView = LinearLayout(rootActivity)
                spacerView.orientation = LinearLayout.VERTICAL
                spacerView.layoutParams = spacerParams

                // Add spacer to the root layout
                rootLayout?.addView(spacerView)

                keyboardSpacer = spacerView
            } else {
                // The existing params object is changed and assigned back, because setting
                // layoutParams requests the new layout while changing the height field alone does
                // not.
                val params = keyboardSpacer!!.layoutParams
                params.height = height
                keyboardSpacer!!.layoutParams = params
            }
        } else {
            // Keyboard hidden, reset spacer height
            if (keyboardSpacer != null) {
                val params = keyboardSpacer!!.layoutParams
                params.height = 0
                keyboardSpacer!!.layoutParams = params
            }
        }
    }

    // When the keyboard hides, focus moves to rootLayout so that neither input keeps focus.
    override fun onKeyboardStateChanged(isVisible: Boolean) {
        if (!isVisible) {
            rootLayout?.requestFocus()
        }
    }
}
