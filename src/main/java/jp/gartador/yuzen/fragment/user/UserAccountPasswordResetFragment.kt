/*
 * Runs a password-reset form that asks for an email address plus either a zip code or a date of
 * birth, and passes the request to a view model. Two radio cells switch which of the two sections
 * is expanded. Text watchers and the date picker restyle the fields and keep the send button's
 * state current as the user types or picks a date. The send button validates the form, builds a
 * JSON parameter string and hands it to the view model. Between onResume and onPause a keyboard
 * height observer resizes a spacer view so the form stays above the keyboard.
 */
package jp.gartador.yuzen.fragment.user

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.graphics.Color
import android.icu.text.SimpleDateFormat
import android.icu.util.Calendar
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
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import kotlinx.coroutines.launch

import java.text.ParseException
import java.util.Locale

import org.json.JSONObject

import app.util.ButtonBinder
import app.util.InputValidator
import app.util.KeyboardHeightObserver

import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment
import jp.gartador.yuzen.fragment.ui.cells.RadioButtonTextCell
import jp.gartador.yuzen.fragment.ui.components.EmailInputView
import jp.gartador.yuzen.fragment.ui.components.ExpandableView
import jp.gartador.yuzen.fragment.ui.components.InputFields
import jp.gartador.yuzen.fragment.ui.components.LayoutParamsHolder
import jp.gartador.yuzen.omiseapp.viewmodel.UserAccountPasswordChangeViewModel

/**
 * Receives keyboard height and visibility callbacks from the KeyboardHeightObserver that it
 * registers itself as the listener of in onResume.
 */
class UserAccountPasswordResetFragment : AbstractCommonFragment(), KeyboardHeightObserver.KeyboardHeightListener {

    // ---- UI ----
    private var passwordResetLayout: ConstraintLayout? = null
    /**
     * Bound in bindViews; the keyboard spacer logic reaches the same view by its resource id in a
     * ConstraintSet rather than through this field.
     */
    private lateinit var contentsLayout: LinearLayout
    /**
     * Fields marked internal rather than private can be read and written by other code in the same
     * module as well as by this class.
     */
    internal lateinit var emailTitleText: TextView
    internal lateinit var emailText: EmailInputView
    internal lateinit var emailCheckTextView: TextView

    /**
     * Its text view doubles as the title that is recolored for zip code errors.
     */
    internal lateinit var zipCodeRadioButtonTextCell: RadioButtonTextCell
    private lateinit var dateOfBirthRadioButtonTextCell: RadioButtonTextCell

    // true = 郵便番号を選択中、false = 生年月日を選択中
    internal var zipCodeSelected:Boolean = false
    /**
     * Set only by the two radio click handlers, always to the opposite of zipCodeSelected. Before
     * any click it is false while zipCodeSelected is true, so the send handler and validateInputs
     * test each flag on its own.
     */
    internal var dateOfBirthSelected:Boolean = false

    /**
     * Only one of the two expandable sections is open at a time; updateSelectionViews expands one
     * and collapses the other from zipCodeSelected.
     */
    private lateinit var zipCodeExpandableView: ExpandableView
    private lateinit var dateOfBirthExpandableView: ExpandableView

    internal lateinit var zipCodeText: EmailInputView
    internal lateinit var zipCodeCheckTextView: TextView
    internal lateinit var dateOfBirthText: EmailInputView
    private lateinit var dateOfBirthCheckTextView: TextView

    private lateinit var sendButton: Button
    private lateinit var backButton: Button

    // ---- Keyboard ----
    private var keyboardHeightProvider: KeyboardHeightObserver? = null
    /**
     * Created on the first keyboard show, left in place with height 0 while the keyboard is
     * hidden, and removed in onDestroyView.
     */
    private var keyboardSpacer: LinearLayout? = null

    // ---- ViewModel / data ----
    internal var viewModel: UserAccountPasswordChangeViewModel? = null
    internal lateinit var rootActivity: RootActivityImpl

    /**
     * Keeps a spacer at the bottom of the constraint layout as tall as the keyboard, with the
     * contents layout's bottom tied to the spacer's top, so the form is pushed up. Example: a
     * report of 800 creates the spacer at 800, a later 600 resizes it to 600, and 0 shrinks it to
     * 0 but keeps it, so the next positive report only resizes it.
     */
    override fun onNotifyKeyboardHeightChanged(heightInPixels: Int, orientation: Int) {
        Log.d(TAG, "onNotifyKeyboardHeightChanged in pixels: $heightInPixels")

        if (heightInPixels > 0) {
            // キーボードが表示された場合
            if (keyboardSpacer == null) {
                // スペーサーレイアウトがなければ作成
                val spacerParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    heightInPixels
                )

                // Built on rootActivity, which onCreateView assigns; callbacks start only after
                // onResume, which runs later.
                val spacerLayout = LinearLayout(rootActivity).apply {
                    this.orientation = LinearLayout.VERTICAL
                    layoutParams = spacerParams
                    id = View.generateViewId() // ViewのIDを動的に生成
                }

                // ConstraintLayoutに空のLinearLayoutを追加
                passwordResetLayout?.addView(spacerLayout)

                // Clones the layout's current constraints so that only the two new connections
                // change. A target id of 0 is ConstraintSet.PARENT_ID, which pins the spacer to
                // the parent's bottom.
                val constraintSet = ConstraintSet()
                constraintSet.clone(passwordResetLayout)
                constraintSet.connect(spacerLayout.id, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM)
                constraintSet.connect(R.id.contents_linearLayout, ConstraintSet.BOTTOM, spacerLayout.id, ConstraintSet.TOP)
                constraintSet.applyTo(passwordResetLayout)

                // スペーサーを保持
                keyboardSpacer = spacerLayout
            } else {
                // スペーサーレイアウトがすでにある場合は高さを変更
                val params = keyboardSpacer!!.layoutParams
                // The layout params must be assigned again for the new height to trigger a
                // relayout.
                params.height = heightInPixels
                keyboardSpacer!!.layoutParams = params
            }
        } else {
            // キーボードが非表示の場合
            keyboardSpacer?.let {
                val params = it.layoutParams
                params.height = 0
                it.layoutParams = params
            }
        }
    }

    /**
     * Moves focus to the parent layout so that no input field keeps focus after the keyboard
     * closes.
     */
    override fun onKeyboardVisibilityChanged(visible: Boolean) {
        if (!visible) {
            // キーボードが非表示になった場合、フォーカスを親レイアウトへ移す
            passwordResetLayout?.requestFocus()
        }
    }

    // ------------------1. ライフサイクル ライフサイクル------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * rootActivity must be assigned before bindViews, because the field factories and the views
     * created there take it as their context.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootActivity = activity as RootActivityImpl
        viewModel = ViewModelProvider(
            this,
            UserAccountPasswordChangeViewModel.UserAccountPasswordChangeViewModelFactory(rootActivity)
        )[UserAccountPasswordChangeViewModel::class.java]

        val view = inflater.inflate(R.layout.fragment_user_account_password_reset, container, false)

        // Must run before bindViews, whose last step calls updateSelectionViews, so that the zip
        // code section opens first.
        selectZipCodeMode()

        bindViews(view)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // repeatOnLifecycle starts the collect job each time the view lifecycle reaches CREATED
        // and cancels it when the view is destroyed. It suspends this coroutine until then.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(
                Lifecycle.State.CREATED,
                PasswordResetCollectJob(this@UserAccountPasswordResetFragment)
            )
        }
    }

    /**
     * The spacer belongs to the old view hierarchy. Removing it and nulling the reference makes
     * the next keyboard show build a new spacer inside the new layout.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        // キーボードスペーサーを削除
        keyboardSpacer?.let {
            (it.parent as ViewGroup).removeView(it)
            keyboardSpacer = null
        }
    }

    /**
     * The ViewModel's last result is reset and the keyboard observer is released on every
     * pause. onResume creates a new observer only when this reference is null, so clearing it here
     * is what allows the observer to be started again.
     */
    override fun onPause() {
        super.onPause()
        viewModel?.resetEffect()
        keyboardHeightProvider?.setListener(null)
        keyboardHeightProvider = null
    }

    /**
     * Sets up the navigation bar on every resume. A negative button type from the base fragment
     * falls back to the fixed arguments 1 and 4.
     */
    override fun onResume() {
        super.onResume()

        rootActivity.clearPendingFlag()

        if (rootActivity.fragmentV2 != null) {
            if (leftButtonType >= 0) {
                rootActivity.fragmentV2.setNavIcon(leftButtonType, 0)
                rootActivity.fragmentV2.setNavClickListener(leftButtonType, 0)
            } else {
                rootActivity.fragmentV2.setLeftNavIcon(1)
                rootActivity.fragmentV2.setLeftClickListener(1)
            }
            if (rightButtonType >= 0) {
                rootActivity.fragmentV2.setNavIcon(rightButtonType, 1)
                rootActivity.fragmentV2.setNavClickListener(rightButtonType, 1)
            } else {
                rootActivity.fragmentV2.setRightNavIcon(4)
                rootActivity.fragmentV2.setRightClickListener(4)
            }
            rootActivity.startBackgroundTask(true)
        }
        if (rootActivity.mainFragment != null) {
            rootActivity.setFragmentVisible(false)
        }

        // Skipped when an observer already exists, so only one observer is registered at a time;
        // onPause clears the reference.
        if (keyboardHeightProvider == null) {
            val provider = KeyboardHeightObserver(rootActivity)
            keyboardHeightProvider = provider
            provider.setListener(this)
            provider.start()
        }
    }

    // ------------------2. 画面内容のセットアップ------------------

    private fun bindViews(view: View) {
        // The not-null assertions make a missing id fail here at bind time instead of later, when
        // a lateinit property is first read.
        passwordResetLayout = view.findViewById(R.id.password_reset_constraintLayout)!!
        contentsLayout = view.findViewById(R.id.contents_linearLayout)!!
        // -------------- email input --------------
        emailTitleText = view.findViewById(R.id.email_input_title_textView)!!
        val emailInputLayout = view.findViewById<LinearLayout>(R.id.password_reset_email_input_linearLayout)!!
        // The email field is built in code, not inflated, and is added to the email container
        // before its message view, so the message appears below it.
        emailText =
            InputFields.createEmailField(rootActivity).apply {
                emailInputLayout.addView(
                    this,
                    LayoutParamsHolder.createLinearParamsWithMargins(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        0f, 20f, 0f, 0f
                    )
                )
                // Each edit resets the field to its normal style and hides any error that
                // validateInputs showed. The error returns only on the next send attempt.
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        applyValidStyle(emailText, emailTitleText, emailCheckTextView)
                    }
                    override fun afterTextChanged(editable: Editable?){}
                })
                // A second watcher re-evaluates the send button once the edit is complete.
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(editable: Editable?) {
                        if (editable != null) {
                            updateSendButton()
                        }
                    }
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                })
            }
        // Starts hidden and is shown only by showFieldError with the email validation message.
        emailCheckTextView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f) // 文字のサイズを15dpに設定
            gravity = Gravity.START
            emailInputLayout.addView(
                this,
                LayoutParamsHolder.createLinearParamsWithMargins(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    0f, 5f, 0f, 0f
                )
            )
            visibility = View.GONE
        }

        // -------------- two single-line alternatives --------------
        zipCodeRadioButtonTextCell = view.findViewById(R.id.zip_code_radioButton)!!
        zipCodeRadioButtonTextCell.setColors(
            InputFields.getPlaceholderColorHex(rootActivity),
            InputFields.getActiveButtonColorHex(rootActivity)
        )

        zipCodeRadioButtonTextCell.setText(getString(R.string.register_zip_code_text))
        // Multiline is enabled so that long option labels wrap inside the cell.
        zipCodeRadioButtonTextCell.setMultiline(true)
        zipCodeRadioButtonTextCell.setOnClickListener { v -> onZipCodeRadioClick(v) }

        val zipCodeInputLayout = view.findViewById<LinearLayout>(R.id.zip_code_input_text_linearLayout)!!
        zipCodeText =
            InputFields.createZipCodeField(rootActivity).apply {
                zipCodeInputLayout.addView(
                    this,
                    LayoutParamsHolder.createLinearParamsWithMargins(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        0f, 0f, 0f, 0f
                    )
                )
                // Same pattern as the email field, except that the title recolored on error is the
                // zip code radio cell's text view.
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                        applyValidStyle(zipCodeText, zipCodeRadioButtonTextCell.text, zipCodeCheckTextView)
                    }

                    override fun afterTextChanged(editable: Editable?) {}
                })
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(editable: Editable?) {
                        if (editable != null) {
                            updateSendButton()
                        }
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                    }
                })

            }
        zipCodeCheckTextView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f) // 文字のサイズを15dpに設定
            gravity = Gravity.START
            zipCodeInputLayout.addView(
                this,
                LayoutParamsHolder.createLinearParamsWithMargins(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    0f, 5f, 0f, 0f
                )
            )
            visibility = View.GONE
        }

        dateOfBirthRadioButtonTextCell = view.findViewById(R.id.date_of_birth_radioButton)!!
        dateOfBirthRadioButtonTextCell.setColors(
            InputFields.getPlaceholderColorHex(rootActivity),
            InputFields.getActiveButtonColorHex(rootActivity)
        )

        dateOfBirthRadioButtonTextCell.setText(getString(R.string.register_date_of_birth_text))
        dateOfBirthRadioButtonTextCell.setMultiline(true)
        dateOfBirthRadioButtonTextCell.setOnClickListener { v -> onDateOfBirthRadioClick(v) }

        // The two expandable sections each get their own expansion listener instance.
        zipCodeExpandableView = view.findViewById(R.id.zip_code_expandableView)!!
        zipCodeExpandableView.setOnExpansionUpdateListener(NoOpExpandListenerA())
        dateOfBirthExpandableView = view.findViewById(R.id.date_of_birth_expandableView)!!
        dateOfBirthExpandableView.setOnExpansionUpdateListener(NoOpExpandListenerB())

        // -------------- date of birth input --------------

        val dateOfBirthInputLayout = view.findViewById<LinearLayout>(R.id.date_of_birth_input_text_linearLayout)!!
        // The date format hint from resources is used as the birthday field's placeholder.
        val hint = resources.getString(R.string.register_date_format_text)
        dateOfBirthText = InputFields.createBorderedField(
            rootActivity, hint, false, false
        ).apply {
            dateOfBirthInputLayout.addView(
                this,
                LayoutParamsHolder.createLinearParamsWithMargins(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    0f, 0f, 0f, 0f
                )
            )
            // The birthday field has no text watcher; its value is set only through the date
            // picker, whose callback restyles it and updates the send button.
            setOnClickListener { v -> showDatePicker(v) }
        }
        dateOfBirthCheckTextView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            gravity = Gravity.START
            dateOfBirthInputLayout.addView(
                this,
                LayoutParamsHolder.createLinearParamsWithMargins(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    0f, 5f, 0f, 0f
                )
            )
            visibility = View.GONE
        }

        // -------------- send and back --------------
        sendButton = view.findViewById(R.id.do_send_button)!!
        // Nothing is sent when validation fails; validateInputs has already shown the error for
        // the first invalid field. When both flags are false, or the selected field is empty, the
        // JSON has only app_id and email.
        ButtonBinder.bindClick(sendButton) {
            if (!validateInputs()) {
                return@bindClick
            }

            // The request body holds app_id and email, plus either zip_code or birthday depending
            // on which option is selected. Only one of the two is ever added.
            val parameter = JSONObject()
            parameter.put("app_id", rootActivity.container_app_id)
            parameter.put("email", emailText.text.toString())
            if (zipCodeSelected and zipCodeText.text.toString().isNotEmpty()) {
                // 郵便番号でパスワードリセット
                parameter.put("zip_code", zipCodeText.text.toString())
            } else if (dateOfBirthSelected and dateOfBirthText.text.toString().isNotEmpty()) {
                // 生年月日でパスワードリセット
                parameter.put("birthday", dateOfBirthText.text.toString())
            }
            val vm = viewModel
            if (vm != null) {
                // The JSON is passed as a string together with the app id and user ID; no request
                // is made while viewModel is null.
                vm.requestResetPassword(rootActivity.container_app_id, RootActivityImpl.user_data.user_ID, parameter.toString())
            }
        }
        backButton = view.findViewById(R.id.back_button)!!
        // Back simply pops the fragment back stack of the hosting activity.
        ButtonBinder.bindClick(backButton) {
            rootActivity.supportFragmentManager.popBackStack()
        }

        // Runs last, because it needs the radio cells, the expandable sections and the send button
        // to be bound.
        updateSelectionViews()
    }

    // ------------------3. 入力検証・表示更新------------------
    private fun isEmailFilled(): Boolean = !TextUtils.isEmpty(emailText.text)
    private fun isZipCodeFilled(): Boolean = !TextUtils.isEmpty(zipCodeText.text)
    private fun isDateOfBirthFilled(): Boolean = !TextUtils.isEmpty(dateOfBirthText.text)

    /**
     * Enables sending when email is non-empty and either the zip code or the birthday is
     * non-empty, whichever option is selected. For example, with email filled, birthday mode
     * selected and text left in the hidden zip code field, the button is still enabled. Validation
     * of the selected field happens only on send.
     */
    internal fun updateSendButton() {
        val enable = isEmailFilled() and (isZipCodeFilled() or isDateOfBirthFilled())
        if (enable) {
            InputFields.applyDeleteButtonStyle(rootActivity, sendButton)
            sendButton.isClickable = true
        } else {
            // When disabled, the button uses the inactive drawable and grey text and is made
            // unclickable.
            sendButton.background = ContextCompat.getDrawable(rootActivity, R.drawable.round_delete_button_nonactive)
            sendButton.setTextColor(Color.parseColor("#A2A2A2"))
            sendButton.isClickable = false
        }
    }

    private fun selectZipCodeMode() {
        zipCodeSelected = true
    }

    /**
     * The checked state of both cells comes only from zipCodeSelected: the birthday cell always
     * shows its negation.
     */
    private fun updateSelectionViews() {
        zipCodeRadioButtonTextCell.setChecked(zipCodeSelected, true)
        dateOfBirthRadioButtonTextCell.setChecked(!zipCodeSelected, true)

        if (zipCodeSelected) {
            zipCodeExpandableView.expand()
            dateOfBirthExpandableView.collapse()
        } else {
            zipCodeExpandableView.collapse()
            dateOfBirthExpandableView.expand()
        }

        updateSendButton()
    }

    /**
     * Returns early when zip code is already selected, so repeated taps do not rerun the expand
     * and collapse and button updates.
     */
    private fun onZipCodeRadioClick(view: View) {
        if (zipCodeSelected) return

        val cell = view as RadioButtonTextCell
        zipCodeSelected = true
        dateOfBirthSelected = false

        updateSelectionViews()
    }

    private fun onDateOfBirthRadioClick(view: View) {
        if (!zipCodeSelected) return

        val cell = view as RadioButtonTextCell
        zipCodeSelected = false
        dateOfBirthSelected = true

        updateSelectionViews()
    }

    /**
     * Opens a spinner-style date dialog. It starts on today, or on the date already in the field
     * when that text parses as yyyy/MM/dd. If parsing fails the exception is only printed, the
     * calendar stays on today, and the values read again are today's.
     */
    private fun showDatePicker(view: View) {
        val calendar = Calendar.getInstance()
        var year = calendar[Calendar.YEAR]
        var month = calendar[Calendar.MONTH]
        var day = calendar[Calendar.DAY_OF_MONTH]

        val birthText = view as EditText
        val birthday = birthText.text.toString()
        if (birthday != "") {
            val simpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN)
            try {
                val date = simpleDateFormat.parse(birthText.text.toString())
                calendar.time = date
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            year = calendar[Calendar.YEAR]
            month = calendar[Calendar.MONTH]
            day = calendar[Calendar.DAY_OF_MONTH]
        }

        // maxDate is set to now, so a date after today cannot be picked.
        val today = Calendar.getInstance()
        val dialog = DatePickerDialog(
            rootActivity,
            AlertDialog.THEME_HOLO_LIGHT,
            null,
            year, month, day
        )

        dialog.datePicker.maxDate = today.getTimeInMillis()
        dialog.setTitle("")

        dialog.datePicker.calendarViewShown = false

        // The listener is attached after construction, since null was passed to the constructor.
        dialog.setOnDateSetListener { datePicker, year, month, day ->
            onDateSet(
                datePicker,
                year,
                month,
                day
            )
        }
        dialog.show()
    }

    /**
     * The picker's month is zero-based, so 1 is added. Picking 5 January 2000 gives year 2000,
     * month 0 and day 5, which is written as 2000/1/5. Because this field has no text watcher,
     * both the restyle and the send button update are called here directly.
     */
    private fun onDateSet(datePicker: DatePicker, year: Int, month: Int, day: Int) {
        // 選択した日付を yyyy/M/d 形式で入力欄に表示する。
        val selectDate = String.format("%s/%s/%s", year, month + 1, day)
        dateOfBirthText.setText(selectDate)

        applyValidStyle(
            dateOfBirthText,
            dateOfBirthRadioButtonTextCell.text,
            dateOfBirthCheckTextView
        )
        updateSendButton()
    }

    // ------------------4. メアドとエラーチェック------------------

    internal fun validateInputs(): Boolean {
        if (!InputValidator.isValidEmail(emailText.getText().toString())) {
            val errorText = getString(R.string.error_validation_email)
            showFieldError(emailText, emailTitleText, emailCheckTextView, errorText)

            return false
        }
        applyValidStyle(emailText, emailTitleText, emailCheckTextView)

        if (zipCodeSelected) {
            // The value 7 is passed to the validator as its second argument alongside the zip code
            // text.
            if (!InputValidator.isValidZipCode(zipCodeText.getText().toString(), 7)) {

                val errorText = getString(R.string.error_validation_zip_code)
                showFieldError(zipCodeText, zipCodeRadioButtonTextCell.text, zipCodeCheckTextView, errorText)

                return false
            }
            applyValidStyle(zipCodeText, zipCodeRadioButtonTextCell.text, zipCodeCheckTextView)
        } else if (dateOfBirthSelected) {
            // Birthday mode only checks that a date has been filled in; its format comes from
            // onDateSet.
            if (!isDateOfBirthFilled()) {

                val errorText = getString(R.string.error_validation_require_birthday)
                showFieldError(dateOfBirthText, dateOfBirthRadioButtonTextCell.text, dateOfBirthCheckTextView, errorText)

                return false
            }
            applyValidStyle(dateOfBirthText, dateOfBirthRadioButtonTextCell.text, dateOfBirthCheckTextView)
        }
        return true
    }

    // 見た目系
    internal fun applyValidStyle(
        field: EmailInputView,
        titleText: TextView,
        checkTextView: TextView,
    ) {
        // The field's own empty or filled look depends on whether it currently has text; the title
        // goes back to black and the message view is hidden.
        updateFieldStyle(field)
        titleText.setTextColor(resources.getColor(R.color.colorBlack, null))
        checkTextView.visibility = View.GONE
    }

    private fun updateFieldStyle(placeholderEditText: EmailInputView) {
        if (placeholderEditText.text.isNullOrEmpty()) {
            placeholderEditText.setEmptyState()
        } else {
            placeholderEditText.setFilledState()
        }
    }

    /**
     * Recolors the title and shows the message in the same error color, then puts the field into
     * its error state; applyValidStyle reverses all three.
     */
    private fun showFieldError(
        field: EmailInputView,
        titleText: TextView,
        checkTextView: TextView,
        errorText: String
    ) {
        titleText.setTextColor(resources.getColor(R.color.colorEditTextErrorLine, null))
        setErrorText(checkTextView, errorText, resources.getColor(R.color.colorEditTextErrorLine, null))
        field.setErrorState()
    }

    /**
     * Public, unlike most members here; it makes the view visible before setting the text and
     * color.
     */
    fun setErrorText(textView: TextView, errorText: String, color: Int) {
        textView.visibility = View.VISIBLE
        textView.text = errorText
        textView.setTextColor(color)
    }

    // ------------------5. 画面遷移先------------------
    internal fun navigateToComplete() {
        // 変更完了画面へ遷移する。
        val args = Bundle().apply {
            this.putBoolean("LEFT_NAVI_HIDE", !rootActivity.isInstallComplete())
            this.putBoolean("BACK_SETTINGS", rootActivity.isInstallComplete())
            this.putInt("COMPLETE_TYPE", 2)
            this.putString("EMAIL", emailText.text.toString())
        }

        fragmentCallback.onMoveRequested(
            TAG,
            "move_user_account_change_complete",
            args
        )
    }

}
