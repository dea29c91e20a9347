/*
 * Builds and runs a user sign-up form (email twice, password, gender, date of birth, zip code and
 * terms consent) and passes the collected values to the view model's signUp. onCreateView sets
 * rootActivity and viewModel, then runs initViews, which finds the layout views, creates the
 * inputs and their hidden error texts in code, and wires the listeners. The root activity's config
 * data decides whether gender and birthday are marked and checked as required. Pressing register
 * runs validateAndCollectForm, which either scrolls to the first bad field or returns a value map
 * for signUp. A keyboard height observer, started in onResume and dropped in onPause, resizes a
 * spacer so the buttons stay above the keyboard.
 */
package jp.gartador.yuzen.fragment.user

import android.app.DatePickerDialog
import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.icu.text.SimpleDateFormat
import android.icu.util.Calendar
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment
import jp.gartador.yuzen.fragment.ui.cells.CheckBoxTextCell
import jp.gartador.yuzen.fragment.ui.cells.RadioButtonTextCell
import jp.gartador.yuzen.fragment.ui.components.EmailInputView
import jp.gartador.yuzen.fragment.ui.components.InputFields
import jp.gartador.yuzen.fragment.ui.components.LayoutParamsHolder
import jp.gartador.yuzen.omiseapp.viewmodel.UserAccountRegisterViewModel
import app.util.AppPreferences
import app.util.ButtonBinder
import app.util.InputValidator
import app.util.KeyboardHeightObserver
import app.util.LocaleManager
import kotlinx.coroutines.launch
import java.text.ParseException
import java.util.Locale

/**
 * Implements KeyboardHeightListener so that the observer built in onResume can report height
 * changes to onKeyboardHeightChanged. Every method here assumes that onCreateView has already set
 * rootActivity.
 */
class UserAccountRegistrationFragment : AbstractCommonFragment(), KeyboardHeightObserver.KeyboardHeightListener {

    // ── RootActivity ──────────────────────────────────────────────────────────
    internal lateinit var rootActivity: RootActivityImpl

    // ── Views ──────────────────────────────────────────────────────────────────
    private lateinit var emailSettingsLinkText: TextView

    /**
     * Each form row holds the same trio of views. The title turns red on error. The input is the
     * field itself. The check text shows the error message and is GONE otherwise.
     */
    private lateinit var emailTitleText: TextView
    private lateinit var emailText: EmailInputView
    private lateinit var emailCheckTextView: TextView

    private lateinit var confirmEmailTitleText: TextView
    private lateinit var confirmEmailText: EmailInputView
    private lateinit var confirmEmailCheckTextView: TextView

    private lateinit var passwordTitleText: TextView
    private lateinit var passwordText: EmailInputView
    private lateinit var passwordCheckTextView: TextView

    private lateinit var genderTitleText: TextView
    private lateinit var isRequiredGenderImageView: ImageView
    private lateinit var maleRadioButtonTextCell: RadioButtonTextCell
    private lateinit var femaleRadioButtonTextCell: RadioButtonTextCell
    private lateinit var genderCheckTextView: TextView
    /**
     * onMaleSelected and onFemaleSelected keep these two flags exclusive. Both are false until the
     * user taps a radio button, and that state is sent as gender 0 when gender is optional.
     */
    private var isMaleSelected: Boolean = false
    private var isFemaleSelected: Boolean = false

    private lateinit var dateOfBirthTitleText: TextView
    private lateinit var isRequiredBirthdayImageView: ImageView
    /**
     * Gets its text only from onBirthDateSet, in year/month/day form with no zero padding.
     */
    private lateinit var dateOfBirthText: EmailInputView
    private lateinit var dateOfBirthCheckTextView: TextView

    private lateinit var zipCodeTitleText: TextView
    private lateinit var zipCodeText: EmailInputView
    private lateinit var zipCodeCheckTextView: TextView

    private lateinit var termsOfUseAgreeText: TextView
    private lateinit var termsOfUseAgreeCheckBox: CheckBoxTextCell

    private lateinit var registerButton: Button
    private lateinit var backButton: Button

    // ── Other fields ──────────────────────────────────────────────────────────
    internal var viewModel: UserAccountRegisterViewModel? = null
    /**
     * Scroll target used by validateAndCollectForm and scrollToTop. validateAndCollectForm uses it
     * with !!, so initViews must have set it first.
     */
    private var rootScrollView: NestedScrollView? = null
    private var registerLayout: ConstraintLayout? = null
    /**
     * Created on the first positive keyboard height and reused after that. onCreateView sets it
     * back to null so that each new view gets its own spacer.
     */
    private var keyboardSpacerLayout: LinearLayout? = null
    /**
     * Non-null only between onResume and onPause.
     */
    private var keyboardObserver: KeyboardHeightObserver? = null


    /**
     * Clears a row's error look. It restores the empty or filled field style from the current
     * text, turns the title black and hides the check text. Each field's inline text watcher also
     * calls it, so an edit removes an old error at once.
     */
    private fun markFieldValid(field: EmailInputView, titleText: TextView, checkText: TextView) {
        updateFieldState(field)
        titleText.setTextColor(resources.getColor(R.color.colorBlack, null))
        checkText.visibility = View.GONE
    }


    /** Scrolls so that the given view ends up around the middle of the scroll view. */
    private fun scrollToView(scrollViewParent: NestedScrollView, view: View) {
        // Example: if the view's top is 900px below the scroll view's content top and the scroll
        // view is 600px tall, the target is 900 - 300 = 600, which puts the view's top at
        // mid-height.
        val childOffset = Point()
        sumOffsetToAncestor(scrollViewParent, view.parent, view, childOffset)
        scrollViewParent.smoothScrollTo(0, childOffset.y - (scrollViewParent.bottom - scrollViewParent.top) / 2)
    }


    /**
     * Error look for the gender row, which has no input field, so only the title and check text
     * change.
     */
    private fun showErrorLabel(
        titleText: TextView,
        checkText: TextView,
        errorMessage: String,
    ) {
        titleText.setTextColor(resources.getColor(R.color.colorEditTextErrorLine, null))
        showErrorText(checkText, errorMessage, resources.getColor(R.color.colorEditTextErrorLine, null))
    }

    /**
     * Error look for rows with an input. It makes the same title and message change as
     * showErrorLabel and also switches the field to its error state. Both use
     * colorEditTextErrorLine.
     */
    private fun showFieldError(
        field: EmailInputView,
        titleText: TextView,
        checkText: TextView,
        errorMessage: String,
    ) {
        titleText.setTextColor(resources.getColor(R.color.colorEditTextErrorLine, null))
        showErrorText(checkText, errorMessage, resources.getColor(R.color.colorEditTextErrorLine, null))
        field.showErrorState()
    }


    /** Returns true when the date of birth field has been filled in. */
    private fun isDateOfBirthEntered(): Boolean {
        // TextUtils.isEmpty counts both null and zero-length text as empty.
        return !TextUtils.isEmpty(dateOfBirthText.text)
    }

    /** Returns true when the confirm-email field has been filled in. */
    private fun isConfirmEmailEntered(): Boolean {
        return !TextUtils.isEmpty(confirmEmailText.text)
    }

    /** Returns true when the primary email field has been filled in. */
    private fun isEmailEntered(): Boolean {
        return !TextUtils.isEmpty(emailText.text)
    }


    /**
     * Update field appearance based on its content: empty vs filled.
     */
    private fun updateFieldState(field: EmailInputView) {
        // A null text also counts as empty and gets the empty style.
        if (field.text.isNullOrEmpty()) {
            field.showEmptyState()
        } else {
            field.showFilledState()
        }
    }

    /** Returns true if any gender radio button is selected. */
    private fun isGenderSelected(): Boolean {
        return isMaleSelected || isFemaleSelected
    }

    /** Syncs the radio-button checked state cells from the boolean flags. */
    private fun updateGenderRadios() {
        // Female is derived from the male flag. This holds only because the callers set the two
        // flags as opposites just before calling.
        maleRadioButtonTextCell.setChecked(isMaleSelected, true)
        femaleRadioButtonTextCell.setChecked(!isMaleSelected, true)
    }


    /**
     * Checks the fields in page order and never stops early, so every row shows its error or valid
     * look in one pass. firstInvalidView keeps only the first failing view in that order. If any
     * check failed, it scrolls there and returns null. Otherwise it returns the map with keys
     * email, password, gender, birthday and zipCode. Config data must already be loaded, or the !!
     * throws.
     */
    private fun validateAndCollectForm(): MutableMap<String, String>? {
        val config = rootActivity.omiseViewModel.getConfigData()!!
        val userInfo = mutableMapOf<String, String>()
        var firstInvalidView: View? = null
        // Set by an empty or malformed value in either email field so that the equality check is
        // skipped. A mismatch does not set it, but it does set firstInvalidView.
        var hasEmailError = false

        // ── Email ────────────────────────────────────────────────────────────
        if (InputValidator.isEmpty(emailText.text.toString())) {
            showFieldError(emailText, emailTitleText, emailCheckTextView, getString(R.string.error_validation_empty))
            firstInvalidView = emailText
            hasEmailError = true
        } else if (!InputValidator.isValidEmail(emailText.text.toString())) {
            showFieldError(emailText, emailTitleText, emailCheckTextView, getString(R.string.error_validation_email))
            firstInvalidView = emailText
            hasEmailError = true
        } else {
            markFieldValid(emailText, emailTitleText, emailCheckTextView)
        }

        // ── Confirm Email ─────────────────────────────────────────────────────
        if (InputValidator.isEmpty(confirmEmailText.text.toString())) {
            showFieldError(confirmEmailText, confirmEmailTitleText, confirmEmailCheckTextView, getString(R.string.error_validation_empty))
            if (firstInvalidView == null) firstInvalidView = confirmEmailText
            hasEmailError = true
        } else if (!InputValidator.isValidEmail(confirmEmailText.text.toString())) {
            showFieldError(confirmEmailText, confirmEmailTitleText, confirmEmailCheckTextView, getString(R.string.error_validation_email))
            if (firstInvalidView == null) firstInvalidView = confirmEmailText
            hasEmailError = true
        } else {
            markFieldValid(confirmEmailText, confirmEmailTitleText, confirmEmailCheckTextView)
        }

        // ── Both emails match? ────────────────────────────────────────────────
        if (!hasEmailError && isEmailEntered() && isConfirmEmailEntered()) {
            // Email goes into the map only here, so a mismatch leaves it out. No earlier check can
            // have failed when the else branch runs, so emailText always becomes the scroll target
            // in that case.
            if (emailText.text.toString() == confirmEmailText.text.toString()) {
                userInfo["email"] = emailText.text.toString()
            } else {
                showFieldError(emailText, emailTitleText, emailCheckTextView, getString(R.string.error_validation_mismatch_email))
                if (firstInvalidView == null) firstInvalidView = emailText
                showFieldError(confirmEmailText, confirmEmailTitleText, confirmEmailCheckTextView, getString(R.string.error_validation_mismatch_email))
            }
        }

        // ── Password ─────────────────────────────────────────────────────────
        if (InputValidator.isEmpty(passwordText.text.toString())) {
            showFieldError(passwordText, passwordTitleText, passwordCheckTextView, getString(R.string.error_validation_empty))
            if (firstInvalidView == null) firstInvalidView = passwordText
        } else if (!InputValidator.isLengthInRange(passwordText.text.toString(), 8, 20)) {
            showFieldError(passwordText, passwordTitleText, passwordCheckTextView, getString(R.string.error_validation_password))
            if (firstInvalidView == null) firstInvalidView = passwordText
        } else {
            markFieldValid(passwordText, passwordTitleText, passwordCheckTextView)
            userInfo["password"] = passwordText.text.toString()
        }

        // ── Gender ────────────────────────────────────────────────────────────
        val cols0 = config.getUserPropertyColumns()
        // Only a flag of exactly 1 makes gender required; any other flag, or no property column,
        // makes it optional. The required icon in initViews treats any non-zero value as required.
        if (cols0.isNotEmpty() && cols0[0].getIsRequiredGender() == 1) {
            if (!isGenderSelected()) {
                showErrorLabel(genderTitleText, genderCheckTextView, getString(R.string.error_validation_require_gender))
                if (firstInvalidView == null) firstInvalidView = genderTitleText
            } else {
                // Gender codes are 0 when neither option is chosen, 1 for male and 2 for female.
                // In this required branch one option is always chosen, so 0 cannot occur here.
                userInfo["gender"] = if (!isMaleSelected && !isFemaleSelected) "0" else if (isMaleSelected) "1" else "2"
                showGenderValid(genderTitleText, genderCheckTextView)
            }
        } else {
            // When gender is optional it is always sent and the row always shows as valid, so an
            // unchosen gender goes as 0.
            userInfo["gender"] = if (!isMaleSelected && !isFemaleSelected) "0" else if (isMaleSelected) "1" else "2"
            showGenderValid(genderTitleText, genderCheckTextView)
        }

        // ── Birthday ──────────────────────────────────────────────────────────
        if (cols0.isNotEmpty() && cols0[0].getIsRequiredBirthday() == 1) {
            if (InputValidator.isEmpty(dateOfBirthText.text.toString())) {
                showFieldError(dateOfBirthText, dateOfBirthTitleText, dateOfBirthCheckTextView, getString(R.string.error_validation_empty))
                if (firstInvalidView == null) firstInvalidView = dateOfBirthText
            } else if (isDateOfBirthEntered()) {
                userInfo["birthday"] = dateOfBirthText.text.toString()
                markFieldValid(dateOfBirthText, dateOfBirthTitleText, dateOfBirthCheckTextView)
            } else {
                showFieldError(dateOfBirthText, dateOfBirthTitleText, dateOfBirthCheckTextView, getString(R.string.error_validation_require_birthday))
                if (firstInvalidView == null) firstInvalidView = dateOfBirthText
            }
        } else {
            // When the birthday is optional it is always sent, as an empty string if no date was
            // picked, and the row shows as valid.
            userInfo["birthday"] = dateOfBirthText.text.toString()
            markFieldValid(dateOfBirthText, dateOfBirthTitleText, dateOfBirthCheckTextView)
        }

        // ── Zip code ──────────────────────────────────────────────────────────
        if (InputValidator.isEmpty(zipCodeText.text.toString())) {
            showFieldError(zipCodeText, zipCodeTitleText, zipCodeCheckTextView, getString(R.string.error_validation_empty))
            if (firstInvalidView == null) firstInvalidView = zipCodeText
        } else if (!InputValidator.isLengthExact(zipCodeText.text.toString(), 7)) {
            showFieldError(zipCodeText, zipCodeTitleText, zipCodeCheckTextView, getString(R.string.error_validation_zip_code))
            if (firstInvalidView == null) firstInvalidView = zipCodeText
        } else {
            userInfo["zipCode"] = zipCodeText.text.toString()
            markFieldValid(zipCodeText, zipCodeTitleText, zipCodeCheckTextView)
        }

        // rootScrollView must have been set by initViews, or the !! throws.
        return if (firstInvalidView != null) {
            scrollToView(rootScrollView!!, firstInvalidView)
            null
        } else {
            userInfo
        }
    }


    /** Adds the offsets of targetView and its parents to offset until ancestor is reached. */
    private fun sumOffsetToAncestor(
        ancestor: ViewGroup,
        view: ViewParent,
        targetView: View,
        offset: Point,
    ) {
        // Walks up the parent chain. Each call adds the current child's left and top, which are
        // relative to its parent, then repeats with that parent as the child. It stops after
        // adding the direct child of ancestor. Example: a field at top 40 in a row at top 300,
        // whose parent is ancestor, gives y = 340. targetView must lie inside ancestor; otherwise
        // the cast to ViewGroup fails once the chain leaves the view tree.
        val currentView = view as ViewGroup
        offset.x += targetView.left
        offset.y += targetView.top
        if (currentView == ancestor) {
            return
        }
        sumOffsetToAncestor(ancestor, currentView.parent, currentView, offset)
    }


    private fun initViews(rootView: View) {
        // Config data must be loaded before the view is built. Each findViewById!! also requires
        // that id to exist in fragment_user_account_registration.
        val config = rootActivity.omiseViewModel.getConfigData()!!

        rootScrollView = rootView.findViewById(R.id.root_scrollView)!!
        registerLayout = rootView.findViewById(R.id.register_constraintLayout)!!

        // ── Email settings link ───────────────────────────────────────────────
        emailSettingsLinkText = rootView.findViewById(R.id.email_settings_link_textView)!!
        val linkText = getString(R.string.register_email_settings_link_text)
        // Wrapping the text in a u tag makes it render underlined, so it reads as a link.
        emailSettingsLinkText.text =
            HtmlCompat.fromHtml("<u>$linkText</u>", 63)
        // Opens the settings URL through the navigator's move_web route, passing the REGIST and
        // ACCESS extras along with MOVE_URL.
        ButtonBinder.bindClick(emailSettingsLinkText) {
            val url = getString(R.string.register_email_settings_url)
            val bundle = Bundle()
            bundle.putString("MOVE_URL", url)
            bundle.putBoolean("REGIST", true)
            bundle.putString("ACCESS", "1")
            navigator.navigateTo(logTag, "move_web", bundle)
        }

        // ── Email input field ─────────────────────────────────────────────────
        emailTitleText = rootView.findViewById(R.id.email_input_title_textView)!!
        // Inputs are built in code and added to the row's LinearLayout: the field first, then its
        // check text. The error message therefore sits under the field.
        val emaiLayout: LinearLayout =
            rootView.findViewById(R.id.email_input_linearLayout)!!
        emailText = InputFields.createEmailField(rootActivity)
        emaiLayout.addView(
            emailText,
            LayoutParamsHolder.createLinearParamsWithMargins(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0f, 20f, 0f, 0f,
            ),
        )
        // Any edit clears the error shown by the last validation. Validation itself runs only when
        // register is pressed.
        emailText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                markFieldValid(emailText, emailTitleText, emailCheckTextView)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        emailText.addTextChangedListener(EmailTextWatcher())
        emailCheckTextView = TextView(context)
        // The error text is 15dp regardless of the font scale unit.
        emailCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f)
        emailCheckTextView.gravity = Gravity.START
        emaiLayout.addView(
            emailCheckTextView,
            LayoutParamsHolder.createLinearParamsWithMargins(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0f, 5f, 0f, 0f,
            ),
        )
        // Stays hidden until showErrorText makes it visible.
        emailCheckTextView.visibility = View.GONE

        // ── Confirm Email input field ─────────────────────────────────────────
        confirmEmailTitleText = rootView.findViewById(R.id.confirm_email_input_title_textView)!!
        val confirmEmailLayout: LinearLayout =
            rootView.findViewById(R.id.confirm_email_input_linearLayout)!!
        // Same construction and listeners as the email row.
        confirmEmailText = InputFields.createEmailField(rootActivity)
        confirmEmailLayout.addView(
            confirmEmailText,
            LayoutParamsHolder.createLinearParamsWithMargins(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0f, 20f, 0f, 0f,
            ),
        )
        confirmEmailText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                markFieldValid(confirmEmailText, confirmEmailTitleText, confirmEmailCheckTextView)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        confirmEmailText.addTextChangedListener(ConfirmEmailTextWatcher())
        confirmEmailCheckTextView = TextView(context)
        confirmEmailCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f)
        confirmEmailCheckTextView.gravity = Gravity.START
        confirmEmailLayout.addView(
            confirmEmailCheckTextView,
            LayoutParamsHolder.createLinearParamsWithMargins(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0f, 5f, 0f, 0f,
            ),
        )
        confirmEmailCheckTextView.visibility = View.GONE

        // ── Password input field ──────────────────────────────────────────────
        passwordTitleText = rootView.findViewById(R.id.confirm_password_input_title_textView)!!
        val passwordLayout: LinearLayout =
            rootView.findViewById(R.id.confirm_password_input_linearLayout)!!
        // Built by createPasswordField rather than createEmailField, but it is still held as an
        // EmailInputView like the other inputs.
        passwordText = InputFields.createPasswordField(rootActivity)
        passwordLayout.addView(
            passwordText,
            LayoutParamsHolder.createLinearParamsWithMargins(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0f, 20f, 0f, 0f,
            ),
        )
        passwordText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                markFieldValid(passwordText, passwordTitleText, passwordCheckTextView)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        passwordText.addTextChangedListener(PasswordTextWatcher())
        passwordCheckTextView = TextView(context)
        passwordCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f)
        passwordCheckTextView.gravity = Gravity.START
        passwordLayout.addView(
            passwordCheckTextView,
            LayoutParamsHolder.createLinearParamsWithMargins(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0f, 5f, 0f, 0f,
            ),
        )
        passwordCheckTextView.visibility = View.GONE

        // ── Gender field ──────────────────────────────────────────────────────
        genderTitleText = rootView.findViewById(R.id.gender_input_title_textView)!!
        isRequiredGenderImageView = rootView.findViewById(R.id.is_required_gender_ImageView)!!

        // Only the first element of getUserPropertyColumns is read. An empty list shows the
        // optional mark.
        val cols1 = config.getUserPropertyColumns()
        isRequiredGenderImageView.setImageResource(
            if (cols1.isNotEmpty() && cols1[0].getIsRequiredGender() != 0)
                R.drawable.form_mark_required
            else
                R.drawable.form_mark_required_no,
        )

        val genderLayout: LinearLayout =
            rootView.findViewById(R.id.gender_input_linearLayout)!!
        // ── Male radio button ─────────────────────────────────────────────────
        maleRadioButtonTextCell = rootView.findViewById(R.id.male_radioButton)!!
        maleRadioButtonTextCell.setColors(
            InputFields.getPlaceholderColorHex(rootActivity),
            InputFields.getActiveButtonColorHex(rootActivity),
        )
        maleRadioButtonTextCell.setText(getString(R.string.register_gender_male_text))
        maleRadioButtonTextCell.isMultiline = true
        // Clicks go through onMaleSelected and onFemaleSelected, which set the flags and then sync
        // both cells.
        maleRadioButtonTextCell.setOnClickListener { onMaleSelected(it) }

        // ── Female radio button ───────────────────────────────────────────────
        femaleRadioButtonTextCell = rootView.findViewById(R.id.female_radioButton)!!
        femaleRadioButtonTextCell.setColors(
            InputFields.getPlaceholderColorHex(rootActivity),
            InputFields.getActiveButtonColorHex(rootActivity),
        )
        femaleRadioButtonTextCell.setText(getString(R.string.register_gender_female_text))
        femaleRadioButtonTextCell.isMultiline = true
        femaleRadioButtonTextCell.setOnClickListener { onFemaleSelected(it) }

        // ── Gender error text ─────────────────────────────────────────────────
        genderCheckTextView = TextView(context)
        genderCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f)
        genderCheckTextView.gravity = Gravity.START
        genderLayout.addView(
            genderCheckTextView,
            LayoutParamsHolder.createLinearParamsWithMargins(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0f, 5f, 0f, 0f,
            ),
        )
        genderCheckTextView.visibility = View.GONE

        // ── Date of Birth field ───────────────────────────────────────────────
        isRequiredBirthdayImageView = rootView.findViewById(R.id.is_required_birthday_ImageView)!!
        val cols2 = config.getUserPropertyColumns()
        isRequiredBirthdayImageView.setImageResource(
            if (cols2.isNotEmpty() && cols2[0].getIsRequiredBirthday() != 0)
                R.drawable.form_mark_required
            else
                R.drawable.form_mark_required_no,
        )

        dateOfBirthTitleText = rootView.findViewById(R.id.date_of_birth_input_title_textView)!!
        val birthdayLayout: LinearLayout =
            rootView.findViewById(R.id.date_of_birth_input_linearLayout)!!
        val dateFormatHint = resources.getString(R.string.register_date_format_text)
        // This field has no text watcher. onBirthDateSet fills it and also clears its error.
        dateOfBirthText = InputFields.createBorderedField(
            rootActivity,
            dateFormatHint,
            isRegisterFlag = false,
            isJapaneseAddressFlag = true,
        )
        birthdayLayout.addView(
            dateOfBirthText,
            LayoutParamsHolder.createLinearParamsWithMargins(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0f, 20f, 0f, 0f,
            ),
        )
        // A tap opens the date picker, which starts from the date already in the field.
        dateOfBirthText.setOnClickListener { showBirthDatePicker(it) }

        // ── Birthday error text ───────────────────────────────────────────────
        dateOfBirthCheckTextView = TextView(context)
        dateOfBirthCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f)
        dateOfBirthCheckTextView.gravity = Gravity.START
        birthdayLayout.addView(
            dateOfBirthCheckTextView,
            LayoutParamsHolder.createLinearParamsWithMargins(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0f, 5f, 0f, 0f,
            ),
        )
        dateOfBirthCheckTextView.visibility = View.GONE

        // ── Zip code field ────────────────────────────────────────────────────
        zipCodeTitleText = rootView.findViewById(R.id.zip_code_input_title_textView)!!
        val zipLayout: LinearLayout =
            rootView.findViewById(R.id.zip_code_input_linearLayout)!!
        zipCodeText = InputFields.createZipCodeField(rootActivity)
        zipLayout.addView(
            zipCodeText,
            LayoutParamsHolder.createLinearParamsWithMargins(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0f, 20f, 0f, 0f,
            ),
        )
        zipCodeText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                markFieldValid(zipCodeText, zipCodeTitleText, zipCodeCheckTextView)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        zipCodeText.addTextChangedListener(ZipCodeTextWatcher())
        zipCodeCheckTextView = TextView(context)
        zipCodeCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f)
        zipCodeCheckTextView.gravity = Gravity.START
        zipLayout.addView(
            zipCodeCheckTextView,
            LayoutParamsHolder.createLinearParamsWithMargins(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0f, 5f, 0f, 0f,
            ),
        )
        zipCodeCheckTextView.visibility = View.GONE

        // ── Terms of use ──────────────────────────────────────────────────────
        termsOfUseAgreeText = rootView.findViewById(R.id.terms_of_use_agree_text_textView)!!
        // Lets long terms text scroll inside its own TextView.
        termsOfUseAgreeText.movementMethod = ScrollingMovementMethod()
        val term = config.getTerm()
        // When there is no term the text is set to null, which leaves the view empty.
        termsOfUseAgreeText.text = term?.getTermText()
        termsOfUseAgreeCheckBox =
            rootView.findViewById(R.id.register_terms_of_use_agree_checkBox)!!
        termsOfUseAgreeCheckBox.setColors(
            InputFields.getPlaceholderColorHex(rootActivity),
            InputFields.getActiveButtonColorHex(rootActivity),
            "#FFFFFFFF",
        )
        termsOfUseAgreeCheckBox.setText(getString(R.string.register_terms_of_use_agree_text))
        termsOfUseAgreeCheckBox.text.setTypeface(Typeface.DEFAULT_BOLD)
        // Toggling this box is the only thing that enables or disables the register button.
        termsOfUseAgreeCheckBox.setOnClickListener { onTermsCheckClicked(it) }

        // ── Register button ───────────────────────────────────────────────────
        registerButton = rootView.findViewById(R.id.do_register_button)!!
        ButtonBinder.bindClick(registerButton) {
            // signUp reads every key with !!. Email, password, gender, zipCode and birthday are
            // always present once validation passes.
            val userInfo = validateAndCollectForm() ?: return@bindClick

            // ── Resolve FCM token ─────────────────────────────────────────────
            val fcm =
                if (RootActivityImpl.user_data.user_Device_FCM == null ||
                    RootActivityImpl.user_data.user_Device_FCM == ""
                ) {
                    AppPreferences.getInstance(rootActivity).deviceFcm ?: ""
                } else {
                    RootActivityImpl.user_data.user_Device_FCM
                }

            // ── Call ViewModel signUp ─────────────────────────────────────────
            viewModel?.signUp(
                appId = rootActivity.container_app_id,
                userId = RootActivityImpl.user_data.user_ID,
                email = userInfo["email"]!!,
                password = userInfo["password"]!!,
                gender = userInfo["gender"]!!,
                zipCode = userInfo["zipCode"]!!,
                birthday = userInfo["birthday"]!!,
                appVersion = RootActivityImpl.user_data.app_Version,
                deviceType = "android",
                deviceId = Settings.Secure.getString(rootActivity.contentResolver, Settings.Secure.ANDROID_ID),
                pushDeviceIdFcm = fcm,
            )
        }

        // ── Back button ───────────────────────────────────────────────────────
        backButton = rootView.findViewById(R.id.back_button)!!
        ButtonBinder.bindClick(backButton) {
            // Back pops the activity's fragment back stack without running validation.
            rootActivity.supportFragmentManager.popBackStack()
        }

        // Sets the button's first state from the checkbox before any user input.
        updateRegisterButton()
        LocaleManager.post { scrollToTop() }
    }

    /**
     * Gender's counterpart of markFieldValid. There is no field style to reset.
     */
    private fun showGenderValid(titleTextView: TextView, checkTextView: TextView) {
        titleTextView.setTextColor(resources.getColor(R.color.colorBlack, null))
        checkTextView.visibility = View.GONE
    }

    /**
     * Only the terms checkbox decides the button state. Whether the fields are valid is checked
     * later, on click.
     */
    private fun updateRegisterButton() {
        val isEnabled: Boolean
        if (!termsOfUseAgreeCheckBox.isChecked) {
            registerButton.background =
                ContextCompat.getDrawable(rootActivity, R.drawable.round_delete_button_nonactive)
            registerButton.setTextColor(Color.parseColor("#A2A2A2"))
            isEnabled = false
        } else {
            InputFields.applyDeleteButtonStyle(rootActivity, registerButton)
            isEnabled = true
        }
        // The button is made non-clickable rather than disabled. Its grey look comes from the
        // background and text colour set above.
        registerButton.isClickable = isEnabled
    }

    private fun onMaleSelected(view: View) {
        // Tapping the option already chosen does nothing, so once a gender is chosen it can only
        // be switched, never cleared.
        if (isMaleSelected) return
        view as RadioButtonTextCell
        isMaleSelected = true
        isFemaleSelected = false
        updateGenderRadios()
    }

    private fun onFemaleSelected(view: View) {
        if (isFemaleSelected) return
        view as RadioButtonTextCell
        isMaleSelected = false
        isFemaleSelected = true
        updateGenderRadios()
    }

    /**
     * Starts the dialog on the date in the field, or on today when the field is empty. maxDate is
     * capped at now, so a future birthday cannot be picked.
     */
    private fun showBirthDatePicker(view: View?) {
        val year: Int
        val month: Int
        val dayOfMonth: Int
        val calendar = Calendar.getInstance()
        // Calendar fields 1, 2 and 5 are YEAR, zero-based MONTH and DAY_OF_MONTH.
        val date = calendar.get(1)
        val month2 = calendar.get(2)
        val day = calendar.get(5)
        val editView = view as EditText
        if (editView.text.toString() != "") {
            val dateFormat =
                SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN)
            try {
                // If parsing fails the calendar keeps today's value, so the picker opens on today.
                calendar.time = dateFormat.parse(editView.text.toString())!!
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            year = calendar.get(1)
            month = calendar.get(2)
            dayOfMonth = calendar.get(5)
        } else {
            year = date
            month = month2
            dayOfMonth = day
        }
        val today = Calendar.getInstance()
        // No listener is passed here. setOnDateSetListener below sends the chosen date to
        // onBirthDateSet.
        val picker = DatePickerDialog(rootActivity, 3, null, year, month, dayOfMonth)
        picker.datePicker.maxDate = today.timeInMillis
        picker.setTitle("")
        // Hides the calendar view, so only the date spinners are shown.
        picker.datePicker.calendarViewShown = false
        picker.setOnDateSetListener(
            DatePickerDialog.OnDateSetListener { picker2, selectedYear, selectedMonth, selectedDay ->
                onBirthDateSet(picker2, selectedYear, selectedMonth, selectedDay)
            },
        )

        picker.show()
    }


    private fun onBirthDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
        // DatePicker months are zero-based, hence month + 1. There is no zero padding: year 1990,
        // month 0 and day 5 give 1990/1/5, which is the text later sent as birthday.
        val formatted = String.format("%s/%s/%s", year, month + 1, day)
        dateOfBirthText.setText(formatted)
        markFieldValid(dateOfBirthText, dateOfBirthTitleText, dateOfBirthCheckTextView)
    }

    private fun onTermsCheckClicked(view: View) {
        val cell = view as CheckBoxTextCell
        // Toggles the cell by hand, then recomputes the button state from its new checked value.
        cell.setChecked(!cell.isChecked, true)
        updateRegisterButton()
    }

    private fun scrollToTop() {
        rootScrollView?.scrollTo(0, 0)
    }

    /**
     * Used by both error helpers to show the message in the given colour.
     */
    fun showErrorText(textView: TextView, errorText: String, color: Int) {
        textView.visibility = View.VISIBLE
        textView.text = errorText
        textView.setTextColor(color)
    }


    /**
     * Keeps the buttons above the software keyboard with a spacer at the bottom of registerLayout.
     * The first positive height creates the spacer and rewires the constraints. Later heights only
     * resize it. A height of 0 shrinks it to 0 but keeps it for reuse.
     */
    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        Log.d(logTag, "onNotifyKeyboardHeightChanged in pixels: $height")

        if (height > 0) {
            if (keyboardSpacerLayout == null) {
                // Create spacer layout sized to keyboard height
                val lp = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height,
                )
                val spacerContainer = LinearLayout(rootActivity).apply {
                    setOrientation(LinearLayout.VERTICAL)
                    layoutParams = lp
                    // A generated id lets ConstraintSet refer to the spacer, which was added in
                    // code.
                    this.id = View.generateViewId()
                }
                registerLayout?.addView(spacerContainer)

                val constraintSet = ConstraintSet()
                // Cloning the current constraints first keeps every other view as it was, so only
                // the two connections below change.
                constraintSet.clone(registerLayout)
                constraintSet.connect(
                    spacerContainer.id,
                    ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM,
                )
                // Tying the bottom of buttons_linearLayout to the spacer's top lifts the buttons
                // by the spacer's height, for example 800px for an 800px keyboard.
                constraintSet.connect(
                    R.id.buttons_linearLayout,
                    ConstraintSet.BOTTOM,
                    spacerContainer.id,
                    ConstraintSet.TOP,
                )
                constraintSet.applyTo(registerLayout)
                keyboardSpacerLayout = spacerContainer
            } else {
                val layoutParams = keyboardSpacerLayout!!.layoutParams
                layoutParams.height = height
                // Reassigning layoutParams makes the new height take effect.
                keyboardSpacerLayout!!.layoutParams = layoutParams
            }
        } else if (keyboardSpacerLayout != null) {
            val layoutParams = keyboardSpacerLayout!!.layoutParams
            layoutParams.height = 0
            keyboardSpacerLayout!!.layoutParams = layoutParams
        }
    }


    override fun onFocusChanged(hasFocus: Boolean) {
        if (!hasFocus) {
            // When an input loses focus, focus moves to the form container.
            registerLayout?.requestFocus()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // activity must be a RootActivityImpl, or the cast throws. rootActivity and viewModel are
        // both set before initViews, which uses them.
        rootActivity = activity as RootActivityImpl

        // Create ViewModel
        val factory = UserAccountRegisterViewModel.ViewModelFactory(rootActivity)
        viewModel = ViewModelProvider(this, factory)[UserAccountRegisterViewModel::class.java]

        val view = inflater.inflate(R.layout.fragment_user_account_registration, container, false)
        // The spacer belongs to the previous layout, so a newly inflated view starts without one.
        keyboardSpacerLayout = null
        initViews(view)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the spacer from its parent so it does not outlive the fragment.
        keyboardSpacerLayout?.let { spacer ->
            val parent = spacer.parent as ViewGroup
            parent.removeView(spacer)
            keyboardSpacerLayout = null
        }
    }

    override fun onPause() {
        super.onPause()
        // Resets the view model's state on every pause. The observer is detached and dropped, so
        // onResume builds a new one.
        viewModel?.resetState()

        // Stop keyboard observer
        keyboardObserver?.setListener(null)
        keyboardObserver = null
    }

    override fun onResume() {
        super.onResume()
        rootActivity.clearPendingFlag()
        // The nav icon setup and startBackgroundTask run only when fragmentV2 exists.
        if (rootActivity.fragmentV2 != null) {
            rootActivity.fragmentV2?.setLeftNavIcon(1)
            rootActivity.fragmentV2?.setLeftClickListener(1)
            rootActivity.fragmentV2?.setRightNavIcon(4)
            rootActivity.fragmentV2?.setRightClickListener(4)
            rootActivity.startBackgroundTask(true)
        }
        // setFragmentVisible(false) is called only when mainFragment exists.
        if (rootActivity.mainFragment != null) {
            rootActivity.setFragmentVisible(false)
        }

        // Start keyboard observer
        if (keyboardObserver == null) {
            keyboardObserver = KeyboardHeightObserver(rootActivity).apply {
                setListener(this@UserAccountRegistrationFragment)
                start()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewLifecycleOwner.lifecycleScope.launch {
            // The observation restarts whenever the lifecycle returns to CREATED and is cancelled
            // below it, which ties it to this fragment's view lifetime.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                observeState(this@UserAccountRegistrationFragment)
            }
        }
    }
}
