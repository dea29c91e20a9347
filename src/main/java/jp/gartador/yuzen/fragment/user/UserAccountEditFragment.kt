/*
 * Shows the current user's profile in an editable form and sends the edited profile to
 * UserAccountEditViewModel. onCreateView requests the profile, inflates the layout and builds each
 * input in code inside its layout container. When the profile arrives, fillFromViewModel copies it
 * into the inputs. Each edit clears that field's error display and re-evaluates whether the
 * register button can be tapped. A tap on register runs validateAndBuildProfile, wraps the result
 * as {"profile": ...} and sends it; whether gender, birthday, address and phone are required comes
 * from the flags in config.columns[0]. From onResume to onPause a keyboard observer resizes a
 * spacer that keeps the buttons above the keyboard.
 */
package jp.gartador.yuzen.fragment.user

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Color
import android.icu.text.SimpleDateFormat
import android.icu.util.Calendar
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import app.util.InputValidator
import app.util.KeyboardHeightObserver
import util.bindClick

import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment
import jp.gartador.yuzen.fragment.ui.cells.RadioButtonTextCell
import jp.gartador.yuzen.fragment.ui.components.EmailInputView
import jp.gartador.yuzen.fragment.ui.components.InputFields
import jp.gartador.yuzen.fragment.ui.components.LayoutParamsHolder
import jp.gartador.yuzen.omiseapp.viewmodel.ApiResult
import jp.gartador.yuzen.omiseapp.viewmodel.UserAccountEditViewModel

import kotlinx.coroutines.launch

import org.json.JSONObject

import java.text.ParseException
import java.util.Locale

/**
 * Implements KeyboardHeightListener so the observer created in onResume can report keyboard height
 * and visibility back to this fragment; onPause clears that listener again.
 */
class UserAccountEditFragment : AbstractCommonFragment(), KeyboardHeightObserver.KeyboardHeightListener {
    /**
     * Spacer placed under the buttons the first time a positive keyboard height arrives. It is
     * null until then and again after onDestroy; after creation it is reused and only its height
     * changes.
     */
    private var keyboardSpacerLayout: LinearLayout? = null
    /**
     * Non-null only between onResume and onPause; setupKeyboardObserver checks it for null, so
     * each resume creates at most one observer.
     */
    private var keyboardHeightObserver: KeyboardHeightObserver? = null
    /**
     * Assigned at the very top of onCreateView, before anything reads config or builds an input,
     * because the config getter and every InputFields factory call go through it.
     */
    internal lateinit var rootActivity: RootActivityImpl
    /**
     * Root of the form: the keyboard spacer is added to it, its constraints are rewritten with
     * ConstraintSet, and focus moves to it when the keyboard closes.
     */
    private var registerConstraintLayout: ConstraintLayout? = null


    // Views - Name fields
    private lateinit var nameTitleText: TextView
    private lateinit var lastNameText: EmailInputView
    private lateinit var firstNameText: EmailInputView
    /**
     * One error label shared by the last-name and first-name inputs. It is created at the end of
     * initNameFields and stays hidden until a name check fails; editing either input hides it
     * again.
     */
    private lateinit var nameCheckTextView: TextView

    // Views - Name Kana fields
    private lateinit var nameKanaTitleText: TextView
    private lateinit var lastNameKanaText: EmailInputView
    private lateinit var firstNameKanaText: EmailInputView
    /**
     * Shared by both kana inputs in the same way nameCheckTextView is shared by the name inputs.
     */
    private lateinit var nameKanaCheckTextView: TextView

    // Views - Gender field
    private lateinit var genderTitleText: TextView
    private lateinit var isRequiredGenderImageView: ImageView
    private lateinit var maleRadioButtonTextCell: RadioButtonTextCell
    private lateinit var femaleRadioButtonTextCell: RadioButtonTextCell
    private lateinit var genderCheckTextView: TextView
    /**
     * The click handlers and fillFromViewModel keep at most one of isMaleSelected and
     * isFemaleSelected true. Both false means nothing is chosen, which is sent as "0" when gender
     * is optional.
     */
    private var isMaleSelected: Boolean = false
    private var isFemaleSelected: Boolean = false

    // Views - Birthday field
    private lateinit var dateOfBirthTitleText: TextView
    private lateinit var isRequiredBirthdayImageView: ImageView
    /**
     * Filled through a date picker on click. Once fillFromViewModel loads a non-empty birthday,
     * this input is disabled, which also leaves the birthday out of the submitted profile.
     */
    private lateinit var dateOfBirthText: EmailInputView
    private lateinit var dateOfBirthCheckTextView: TextView

    // Views - Address fields
    private lateinit var zipCodeTitleText: TextView
    private lateinit var zipCodeText: EmailInputView
    private lateinit var zipCodeCheckTextView: TextView

    private lateinit var prefecturesCodeTitleText: TextView
    private lateinit var isRequiredPrefecturesCodeImageView: ImageView
    /**
     * Holds a prefecture name from R.array.prefectures; what gets sent is that name's position in
     * the array, not the text.
     */
    private lateinit var prefecturesCodeText: EmailInputView
    private lateinit var prefecturesCodeCheckTextView: TextView

    private lateinit var addressCityTitleText: TextView
    private lateinit var isRequiredAddressCityImageView: ImageView
    private lateinit var addressCityText: EmailInputView
    private lateinit var addressCityCheckTextView: TextView

    private lateinit var addressStreetTitleText: TextView
    private lateinit var isRequiredAddressStreetImageView: ImageView
    private lateinit var addressStreetText: EmailInputView
    private lateinit var addressStreetCheckTextView: TextView

    private lateinit var addressBuildingTitleText: TextView
    private lateinit var isRequiredAddressBuildingImageView: ImageView
    private lateinit var addressBuildingText: EmailInputView
    private lateinit var addressBuildingCheckTextView: TextView

    private lateinit var telTitleText: TextView
    private lateinit var isRequiredTelImageView: ImageView
    private lateinit var telText: EmailInputView
    private lateinit var telCheckTextView: TextView

    // Views - Buttons
    private lateinit var registerButton: Button
    private lateinit var backButton: Button

    /**
     * Created in onCreateView through UserAccountEditViewModel.Factory. It is nullable, so callers
     * use ?. and fillFromViewModel returns early while it is null.
     */
    internal var viewModel: UserAccountEditViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Order matters here: rootActivity first, because everything below reads it; then the view
     * model and the profile request; then inflation and setupViews, which builds every input and
     * ends with refreshRegisterButton.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The cast and !! throw if the fragment is not attached to a RootActivityImpl, so this
        // screen can only be hosted by that activity.
        rootActivity = (activity as RootActivityImpl?)!!
        val factory = UserAccountEditViewModel.Factory(rootActivity)
        // Scoped to this fragment: ViewModelProvider returns the instance already stored for it if
        // there is one, and only otherwise asks the factory to build one.
        viewModel = ViewModelProvider(this, factory)[UserAccountEditViewModel::class.java]
        // The profile request is sent before the layout is inflated. The result is applied later
        // through observeEditState, so the views exist by the time it arrives.
        viewModel?.requestGetUserProfile(rootActivity.container_app_id,
            RootActivityImpl.user_data.user_ID
        )

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_user_account_edit, container, false)
        setupViews(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Collection is tied to the view's lifecycle. repeatOnLifecycle(CREATED) runs
        // observeEditState while the view is at least CREATED and cancels it when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                observeEditState(this@UserAccountEditFragment)
            }
        }
    }

    /**
     * Builds every input in screen order, then wires the two buttons. registerButton is assigned
     * only after all init functions, so nothing that runs inside them may call
     * refreshRegisterButton; the watchers they register only fire later, on real text changes.
     */
    private fun setupViews(view: View) {
        registerConstraintLayout = view.findViewById(R.id.register_constraintLayout)!!
        initNameFields(view)
        initNameKanaFields(view)
        initGenderField(view)
        initDateOfBirthField(view)
        initZipCodeField(view)
        initPrefecturesField(view)
        initAddressCityField(view)
        initAddressStreetField(view)
        initAddressBuildingField(view)
        initTelField(view)

        registerButton = view.findViewById(R.id.do_register_button)!!
        bindClick(registerButton) { onRegisterClicked() }

        backButton = view.findViewById(R.id.back_button)!!
        bindClick(backButton) { onBackClicked() }

        // Sets the starting look of the button. While the name inputs are empty the name check
        // fails, so the button starts grey and not clickable.
        refreshRegisterButton()
    }

    /**
     * Read fresh on each access, and the !! throws if the root view model has no config yet. Each
     * required-flag check reads columns[0]; validation and the button treat 1 as required.
     */
    private val config
        get() = rootActivity.omiseViewModel.getConfigData()!!

    /**
     * Each name input gets two watchers. The first clears the shared error display on every change
     * through setFieldValid; the second re-evaluates the register button after the change.
     * TextView calls every watcher's onTextChanged before any afterTextChanged, so the error is
     * cleared before the button is refreshed.
     */
    private fun initNameFields(view: View) {
        nameTitleText = view.findViewById(R.id.name_input_title_textView)!!

        val lastNameLayout = view.findViewById<LinearLayout>(R.id.last_name_input_linearLayout)!!
        lastNameText = InputFields.createOptionallyKatakanaField(rootActivity, 10,false)
        lastNameText.setHint(rootActivity.getResources().getString(R.string.change_customer_last_name_text))
        lastNameLayout.addView(
            lastNameText, LayoutParamsHolder.createLinearParamsWithMargins(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0f, 20f, 7f, 0f
            )
        )
        lastNameText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Hides the shared error even if the first-name input is still empty; the next
                // register tap runs validateAndBuildProfile and shows it again.
                setFieldValid(lastNameText, nameTitleText, nameCheckTextView)
            }

            override fun afterTextChanged(text: Editable?) {

            }
        })
        lastNameText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(text: Editable?) {
                // The null check only guards the call; an empty Editable still refreshes the
                // button, so clearing the text greys it out again.
                if (text != null) {
                    refreshRegisterButton()
                }
            }
        })

        val firstNameLayout = view.findViewById<LinearLayout>(R.id.first_name_input_linearLayout)!!
        firstNameText = InputFields.createOptionallyKatakanaField(rootActivity, 10,false)
        firstNameText.setHint(rootActivity.getResources().getString(R.string.change_customer_first_name_text))
        firstNameLayout.addView(
            firstNameText, LayoutParamsHolder.createLinearParamsWithMargins(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 7f, 20f, 0f, 0f
            )
        )
        firstNameText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                setFieldValid(firstNameText, nameTitleText, nameCheckTextView)
            }

            override fun afterTextChanged(text: Editable?) {

            }
        })
        firstNameText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(text: Editable?) {
                if (text != null) {
                    refreshRegisterButton()
                }
            }
        })

        // The error label is created in code and appended to the name container after the inputs.
        // It starts GONE, so it takes no space until showFieldError makes it visible.
        val errorLayout = view.findViewById<LinearLayout>(R.id.name_container_linearLayout)!!
        nameCheckTextView = TextView(context)
        nameCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        nameCheckTextView.setGravity(Gravity.START)
        errorLayout.addView(
            nameCheckTextView, LayoutParamsHolder.createLinearParamsWithMargins(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        nameCheckTextView.setVisibility(View.GONE)
    }

    private fun initNameKanaFields(view: View) {
        nameKanaTitleText = view.findViewById(R.id.name_kana_input_title_textView)!!

        val lastNameKanaLayout = view.findViewById<LinearLayout>(R.id.last_name_kana_input_linearLayout)!!
        // Built like the name inputs apart from the last argument (true here). Otherwise the kana
        // inputs follow initNameFields exactly, with two watchers each and the shared
        // nameKanaCheckTextView.
        lastNameKanaText = InputFields.createOptionallyKatakanaField(rootActivity, 10,true)
        lastNameKanaText.setHint(rootActivity.getResources().getString(R.string.change_customer_last_name_kana_text))
        lastNameKanaLayout.addView(
            lastNameKanaText, LayoutParamsHolder.createLinearParamsWithMargins(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0f, 20f, 0f, 0f
            )
        )
        lastNameKanaText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                setFieldValid(lastNameKanaText, nameKanaTitleText, nameKanaCheckTextView)
            }

            override fun afterTextChanged(text: Editable?) {

            }
        })

        lastNameKanaText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(text: Editable?) {
                if (text != null) {
                    refreshRegisterButton()
                }
            }
        })

        val firstNameKanaLayout = view.findViewById<LinearLayout>(R.id.first_name_kana_input_linearLayout)!!
        firstNameKanaText = InputFields.createOptionallyKatakanaField(rootActivity, 10,true)
        firstNameKanaText.setHint(rootActivity.getResources().getString(R.string.change_customer_first_name_kana_text))
        firstNameKanaLayout.addView(
            firstNameKanaText, LayoutParamsHolder.createLinearParamsWithMargins(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0f, 20f, 0f, 0f
            )
        )
        firstNameKanaText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                setFieldValid(firstNameKanaText, nameKanaTitleText, nameKanaCheckTextView)
            }

            override fun afterTextChanged(text: Editable?) {

            }
        })
        firstNameKanaText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(text: Editable?) {
                if (text != null) {
                    refreshRegisterButton()
                }
            }
        })

        val errorLayout = view.findViewById<LinearLayout>(R.id.name_kana_container_linearLayout)!!
        nameKanaCheckTextView = TextView(context)
        nameKanaCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        nameKanaCheckTextView.setGravity(Gravity.START)
        errorLayout.addView(
            nameKanaCheckTextView, LayoutParamsHolder.createLinearParamsWithMargins(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        nameKanaCheckTextView.setVisibility(View.GONE)
    }

    /**
     * The required mark only tests the flag for zero. validateAndBuildProfile and
     * refreshRegisterButton treat only 1 as required, so with a flag such as 2 the mark reads
     * required, yet gender is neither checked nor sent.
     */
    private fun initGenderField(view: View) {
        genderTitleText = view.findViewById(R.id.gender_input_title_textView)!!
        isRequiredGenderImageView = view.findViewById(R.id.is_required_gender_ImageView)!!
        val genderRequired = config.columns[0].getIsRequiredGender()
        isRequiredGenderImageView.setImageResource(if (genderRequired == 0) R.drawable.form_mark_required_no else R.drawable.form_mark_required)

        maleRadioButtonTextCell = view.findViewById(R.id.male_radioButton)!!
        maleRadioButtonTextCell.setTextAndColor(
            InputFields.getPlaceholderColorHex(rootActivity),
            InputFields.getActiveButtonColorHex(rootActivity))
        maleRadioButtonTextCell.setText(getString(R.string.register_gender_male_text))
        // Clicks go through onMaleSelected rather than toggling the cell itself, so
        // updateGenderSelection keeps the two cells opposite each other.
        maleRadioButtonTextCell.setOnClickListener { onMaleSelected() }

        femaleRadioButtonTextCell = view.findViewById(R.id.female_radioButton)!!
        femaleRadioButtonTextCell.setTextAndColor(
            InputFields.getPlaceholderColorHex(rootActivity),
            InputFields.getActiveButtonColorHex(rootActivity))
        femaleRadioButtonTextCell.setText(getString(R.string.register_gender_female_text))
        femaleRadioButtonTextCell.setOnClickListener { onFemaleSelected() }

        // The gender error label goes into the gender row's own layout, after the two cells;
        // gender has no input view for markError, so showGenderError only uses this label and the
        // title.
        val errorLayout = view.findViewById<LinearLayout>(R.id.gender_input_linearLayout)!!
        genderCheckTextView = TextView(context)
        genderCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        genderCheckTextView.setGravity(Gravity.START)
        errorLayout.addView(
            genderCheckTextView, LayoutParamsHolder.createLinearParamsWithMargins(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        genderCheckTextView.setVisibility(View.GONE)
    }

    /**
     * A tap on the cell that is already selected returns early. Once a gender is chosen it can be
     * switched but not cleared from this screen.
     */
    private fun onMaleSelected() {
        if (isMaleSelected) {
            return
        }
        isMaleSelected = true
        isFemaleSelected = false
        updateGenderSelection()
    }

    private fun onFemaleSelected() {
        if (isFemaleSelected) {
            return
        }
        isMaleSelected = false
        isFemaleSelected = true
        updateGenderSelection()
    }


    /**
     * The input is filled only by the picker opened on click; no text watcher is attached, so
     * onBirthdaySet resets the error and refreshes the button itself. The error label is added to
     * the same layout, after the input.
     */
    private fun initDateOfBirthField(view: View) {
        dateOfBirthTitleText = view.findViewById(R.id.birthday_input_title_textView)!!
        isRequiredBirthdayImageView = view.findViewById(R.id.is_required_birthday_ImageView)!!
        val birthdayRequired = config.columns[0].getIsRequiredBirthday()
        isRequiredBirthdayImageView.setImageResource(if (birthdayRequired == 0) R.drawable.form_mark_required_no else R.drawable.form_mark_required)

        val inputLayout = view.findViewById<LinearLayout>(R.id.date_of_birth_input_linearLayout)!!
        val formatText = getResources().getString(R.string.register_date_format_text)
        dateOfBirthText = InputFields.createBorderedField(
            rootActivity,
            formatText,
            false, true
        )
        dateOfBirthText.setHint(rootActivity.getResources().getString(R.string.register_date_format_text))
        inputLayout.addView(
            dateOfBirthText, LayoutParamsHolder.createLinearParamsWithMargins(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0f, 20f, 0f, 0f
            )
        )
        // Disabled views do not deliver clicks, so after fillFromViewModel disables the field for
        // a stored birthday, this picker no longer opens.
        dateOfBirthText.setOnClickListener { showBirthdayPicker(it) }

        dateOfBirthCheckTextView = TextView(context)
        dateOfBirthCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        dateOfBirthCheckTextView.setGravity(Gravity.START)
        inputLayout.addView(
            dateOfBirthCheckTextView, LayoutParamsHolder.createLinearParamsWithMargins(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        dateOfBirthCheckTextView.setVisibility(View.GONE)
    }

    /**
     * Opens on today's date, or on the date in the field when it parses as yyyy/MM/dd in
     * Locale.JAPAN. calendar only changes on a successful parse, so on a ParseException the stack
     * trace is printed and the picker still opens on today.
     */
    private fun showBirthdayPicker(view: View) {
        val calendar = Calendar.getInstance()
        var year = calendar[Calendar.YEAR]
        var month = calendar[Calendar.MONTH]
        var dayOfMonth = calendar[Calendar.DAY_OF_MONTH]

        // Only dateOfBirthText registers this handler; the cast throws ClassCastException if the
        // clicked view is not an EditText.
        val editText = view as EditText
        val birthday = editText.text.toString()
        if (birthday != "") {
            val sdf = SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN)
            try {
                val date = sdf.parse(editText.text.toString())
                calendar.time = date
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            year = calendar[Calendar.YEAR]
            month = calendar[Calendar.MONTH]
            dayOfMonth = calendar[Calendar.DAY_OF_MONTH]
        }

        // The listener argument is null here and is set just below. year, month and dayOfMonth use
        // Calendar's zero-based month, which DatePickerDialog also expects.
        val pickerDialog = DatePickerDialog(
            rootActivity,
            AlertDialog.THEME_HOLO_LIGHT, null, year, month, dayOfMonth
        )
        // Hides the calendar grid so the holo picker shows only the date spinners.
        pickerDialog.datePicker.setCalendarViewShown(false)
        pickerDialog.setOnDateSetListener { dataPicker, y, m, d ->
            onBirthdaySet(dataPicker, y, m, d)
        }
        pickerDialog.show()
    }

    /**
     * Writes the chosen date with hyphens and no zero padding. The picker's month is zero-based,
     * so picking 5 January 1990 gives year 1990, month 0, day 5 and the text "1990-1-5".
     * validateAndBuildProfile later sends this text unchanged as birthday.
     */
    private fun onBirthdaySet(datePicker: DatePicker?, year: Int, month: Int, day: Int) {
        val inputText = String.format("%s-%s-%s", year, month + 1, day)
        dateOfBirthText.setText(inputText)
        // This input has no text watchers, so setText alone would neither reset the error display
        // nor refresh the button; both are done here.
        setFieldValid(dateOfBirthText, dateOfBirthTitleText, dateOfBirthCheckTextView)
        refreshRegisterButton()
    }


    /**
     * Zip code has no config flag and is required in every case. The button needs non-empty text,
     * and submission needs the text to pass InputValidator.hasLength with 7.
     */
    private fun initZipCodeField(view: View) {
        zipCodeTitleText = view.findViewById(R.id.zip_code_input_title_textView)!!

        val inputLayout = view.findViewById<LinearLayout>(R.id.zip_code_input_text_linearLayout)!!
        zipCodeText = InputFields.createZipCodeField(rootActivity)
        zipCodeText.setHint(rootActivity.getResources().getString(R.string.register_zip_code_place_holder_text))
        inputLayout.addView(
            zipCodeText, LayoutParamsHolder.createLinearParamsWithMargins(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0f, 20f, 0f, 0f
            )
        )
        zipCodeText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Clears the zip error as soon as the text changes; the length rule is checked
                // again only on the next register tap.
                setFieldValid(zipCodeText, zipCodeTitleText, zipCodeCheckTextView)
            }

            override fun afterTextChanged(text: Editable?) {

            }
        })

        zipCodeText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(text: Editable?) {
                if (text != null) {
                    refreshRegisterButton()
                }
            }
        })

        // Zip error label, appended to the same layout after the input and hidden until
        // showFieldError makes it visible.
        zipCodeCheckTextView = TextView(context)
        zipCodeCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        zipCodeCheckTextView.setGravity(Gravity.START)
        inputLayout.addView(
            zipCodeCheckTextView, LayoutParamsHolder.createLinearParamsWithMargins(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        zipCodeCheckTextView.setVisibility(View.GONE)
    }

    /**
     * The prefecture, city and street marks all follow the one address flag. This input is filled
     * by the dialog opened on click or by fillFromViewModel, never by typing a watched change.
     */
    private fun initPrefecturesField(view: View) {
        // Reads the config getter once into a local, so the !! lookup is not repeated below.
        val config = config
        prefecturesCodeTitleText = view.findViewById(R.id.prefectures_input_title_textView)!!
        val addressRequired = config.columns[0].getIsRequiredAddress()
        isRequiredPrefecturesCodeImageView = view.findViewById(R.id.is_required_prefectures_ImageView)!!
        isRequiredPrefecturesCodeImageView.setImageResource(if (addressRequired == 0) R.drawable.form_mark_required_no else R.drawable.form_mark_required)

        val inputLayout = view.findViewById<LinearLayout>(R.id.prefectures_input_linearLayout)!!
        prefecturesCodeText = InputFields.createDropdownField(rootActivity, true)
        prefecturesCodeText.setHint(rootActivity.getResources().getString(R.string.change_customer_prefectures_code_place_holder_text))
        inputLayout.addView(
            prefecturesCodeText, LayoutParamsHolder.createLinearParamsWithMargins(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0f, 20f, 0f, 0f
            )
        )
        // No text watcher is attached to this input, so onPrefectureSelected does the error reset
        // and the button refresh itself.
        prefecturesCodeText.setOnClickListener { showPrefecturesDialog(it) }

        prefecturesCodeCheckTextView = TextView(context)
        prefecturesCodeCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        prefecturesCodeCheckTextView.setGravity(Gravity.START)
        inputLayout.addView(
            prefecturesCodeCheckTextView, LayoutParamsHolder.createLinearParamsWithMargins(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        prefecturesCodeCheckTextView.setVisibility(View.GONE)
    }

    /**
     * Lists R.array.prefectures in a plain item dialog, which closes when an item is tapped. The
     * same array is passed on to the handler, so the tapped index maps to the name that was shown.
     */
    private fun showPrefecturesDialog(view: View) {
        val prefectures = resources.getStringArray(R.array.prefectures)
        val builder = AlertDialog.Builder(rootActivity)
        builder.setTitle(getString(R.string.change_customer_prefectures_code_place_holder_text))
            .setItems(prefectures) { dialog, which -> onPrefectureSelected(prefectures, dialog, which) }
        builder.create().show()
    }

    private fun onPrefectureSelected(prefectures: Array<String>, dialog: DialogInterface?, which: Int) {
        // which is the tapped position within prefectures; only the name is stored, and
        // validateAndBuildProfile turns it back into a position with indexOf.
        prefecturesCodeText.setText(prefectures[which])
        setFieldValid(prefecturesCodeText, prefecturesCodeTitleText, prefecturesCodeCheckTextView)
        refreshRegisterButton()
    }

    /**
     * Same pattern as the name inputs: one watcher clears the error display, the other refreshes
     * the button.
     */
    private fun initAddressCityField(view: View) {
        val config = config
        addressCityTitleText = view.findViewById(R.id.address_city_input_title_textView)!!
        val addressRequired = config.columns[0].getIsRequiredAddress()
        isRequiredAddressCityImageView = view.findViewById(R.id.is_required_address_city_ImageView)!!
        isRequiredAddressCityImageView.setImageResource(if (addressRequired == 0) R.drawable.form_mark_required_no else R.drawable.form_mark_required)

        val inputLayout = view.findViewById<LinearLayout>(R.id.address_city_input_linearLayout)!!
        addressCityText = InputFields.createOptionallyKatakanaField(rootActivity, 20, false)
        addressCityText.setHint(rootActivity.getResources().getString(R.string.change_customer_address_city_place_holder_text))
        inputLayout.addView(
            addressCityText, LayoutParamsHolder.createLinearParamsWithMargins(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0f, 20f, 0f, 0f
            )
        )
        addressCityText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                setFieldValid(addressCityText, addressCityTitleText, addressCityCheckTextView)
            }

            override fun afterTextChanged(text: Editable?) {

            }
        })

        addressCityText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(text: Editable?) {
                if (text != null) {
                    refreshRegisterButton()
                }
            }
        })

        addressCityCheckTextView = TextView(context)
        addressCityCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        addressCityCheckTextView.setGravity(Gravity.START)
        inputLayout.addView(
            addressCityCheckTextView, LayoutParamsHolder.createLinearParamsWithMargins(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        addressCityCheckTextView.setVisibility(View.GONE)
    }

    /**
     * Built exactly like the city input; both follow the address flag and have their own error
     * label.
     */
    private fun initAddressStreetField(view: View) {
        val config = config
        addressStreetTitleText = view.findViewById(R.id.address_street_input_title_textView)!!
        val addressRequired = config.columns[0].getIsRequiredAddress()
        isRequiredAddressStreetImageView = view.findViewById(R.id.is_required_address_street_ImageView)!!
        isRequiredAddressStreetImageView.setImageResource(if (addressRequired == 0) R.drawable.form_mark_required_no else R.drawable.form_mark_required)

        val inputLayout = view.findViewById<LinearLayout>(R.id.address_street_input_linearLayout)!!
        addressStreetText = InputFields.createOptionallyKatakanaField(rootActivity, 20, false)
        addressStreetText.setHint(rootActivity.getResources().getString(R.string.change_customer_address_street_place_holder_text))
        inputLayout.addView(
            addressStreetText, LayoutParamsHolder.createLinearParamsWithMargins(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0f, 20f, 0f, 0f
            )
        )
        addressStreetText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                setFieldValid(addressStreetText, addressStreetTitleText, addressStreetCheckTextView)
            }

            override fun afterTextChanged(text: Editable?) {

            }
        })

        addressStreetText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(text: Editable?) {
                if (text != null) {
                    refreshRegisterButton()
                }
            }
        })

        addressStreetCheckTextView = TextView(context)
        addressStreetCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        addressStreetCheckTextView.setGravity(Gravity.START)
        inputLayout.addView(
            addressStreetCheckTextView, LayoutParamsHolder.createLinearParamsWithMargins(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        addressStreetCheckTextView.setVisibility(View.GONE)
    }

    /**
     * Building is optional in every case: its mark is set to not-required, it is not part of
     * isAddressFilled, and validateAndBuildProfile adds it only when it is non-blank.
     */
    private fun initAddressBuildingField(view: View) {
        val config = config
        addressBuildingTitleText = view.findViewById(R.id.address_building_input_title_textView)!!
        isRequiredAddressBuildingImageView = view.findViewById(R.id.is_required_address_building_ImageView)!!
        isRequiredAddressBuildingImageView.setImageResource(R.drawable.form_mark_required_no)

        val inputLayout = view.findViewById<LinearLayout>(R.id.address_building_input_linearLayout)!!
        addressBuildingText = InputFields.createOptionallyKatakanaField(rootActivity, 20, false)
        addressBuildingText.setHint(rootActivity.getResources().getString(R.string.change_customer_address_building_place_holder_text))
        inputLayout.addView(
            addressBuildingText, LayoutParamsHolder.createLinearParamsWithMargins(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0f, 20f, 0f, 0f
            )
        )
        addressBuildingText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                setFieldValid(addressBuildingText, addressBuildingTitleText, addressBuildingCheckTextView)
            }

            override fun afterTextChanged(text: Editable?) {

            }
        })

        addressBuildingText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(text: Editable?) {
                if (text != null) {
                    refreshRegisterButton()
                }
            }
        })

        addressBuildingCheckTextView = TextView(context)
        addressBuildingCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        addressBuildingCheckTextView.setGravity(Gravity.START)
        inputLayout.addView(
            addressBuildingCheckTextView, LayoutParamsHolder.createLinearParamsWithMargins(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        addressBuildingCheckTextView.setVisibility(View.GONE)
    }

    /**
     * The tel mark follows the same zero or non-zero rule as gender; the input comes from
     * InputFields.createNumberField.
     */
    private fun initTelField(view: View) {
        val config = config
        telTitleText = view.findViewById(R.id.tel_input_title_textView)!!
        val telRequired = config.columns[0].getIsRequiredTel()
        isRequiredTelImageView = view.findViewById(R.id.is_required_tel_ImageView)!!
        isRequiredTelImageView.setImageResource(if (telRequired == 0) R.drawable.form_mark_required_no else R.drawable.form_mark_required)

        val inputLayout = view.findViewById<LinearLayout>(R.id.tel_input_linearLayout)!!
        telText = InputFields.createNumberField(rootActivity, 20)
        telText.setHint(rootActivity.getResources().getString(R.string.change_customer_tel_place_holder_text))
        inputLayout.addView(
            telText, LayoutParamsHolder.createLinearParamsWithMargins(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0f, 20f, 0f, 0f
            )
        )
        telText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                setFieldValid(telText, telTitleText, telCheckTextView)
            }

            override fun afterTextChanged(text: Editable?) {

            }
        })

        telText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(text: Editable?) {
                if (text != null) {
                    refreshRegisterButton()
                }
            }
        })

        telCheckTextView = TextView(context)
        telCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        telCheckTextView.setGravity(Gravity.START)
        inputLayout.addView(
            telCheckTextView, LayoutParamsHolder.createLinearParamsWithMargins(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        telCheckTextView.setVisibility(View.GONE)
    }

    /**
     * validateAndBuildProfile returns null after it shows the first error, so nothing is sent
     * until every checked field passes. The body is the profile nested one level down, e.g.
     * {"profile":{"last_name":"…","gender":"1","zip_code":"…","prefecture_code":12}}.
     */
    private fun onRegisterClicked() {
        val profileJson = validateAndBuildProfile() ?: return

        val requestJson = JSONObject()
        requestJson.put("profile", profileJson)

        // ViewModel にリクエスト送信
        viewModel?.requestUpdateUserProfile(
            rootActivity.container_app_id,
            RootActivityImpl.user_data.user_ID,
            requestJson.toString()
        )
    }

    /**
     * Also used when the update succeeds, so both the back button and a successful save leave the
     * screen by popping the activity's back stack.
     */
    private fun onBackClicked() {
        rootActivity.getSupportFragmentManager().popBackStack()
    }

    /**
     * Called from every onResume. onPause clears keyboardHeightObserver, so each resume starts a
     * new observer with this fragment as its listener.
     */
    private fun setupKeyboardObserver() {
        if (keyboardHeightObserver == null) {
            // KeyboardHeightObserver を生成する
            keyboardHeightObserver = KeyboardHeightObserver(rootActivity)
            keyboardHeightObserver!!.setListener(this)
            keyboardHeightObserver!!.start()
        }
    }

    /**
     * Keeps the buttons above the keyboard with a spacer under them. The first positive height
     * creates the spacer, pins it to the parent's bottom and puts the buttons on top of it; later
     * heights only resize it. A height of zero or less shrinks it to 0 but keeps it in place, e.g.
     * heights 700, 650, 0 give one spacer sized 700, 650, 0.
     */
    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        Log.d(TAG, "onNotifyKeyboardHeightChanged in pixels: $height")
        if (height > 0) {
            if (keyboardSpacerLayout == null) {
                // 生成する View のサイズを指定する
                val params = ViewGroup.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, height)
                // View を生成する
                val newView = LinearLayout(rootActivity)
                newView.orientation = LinearLayout.VERTICAL
                newView.layoutParams = params
                // ConstraintSet.clone throws if any child of the layout has no id, so the new view
                // gets an id before it is added and cloned; the connections below also refer to
                // that id.
                newView.id = View.generateViewId()
                // キーボードと同じ高さの View を Fragment に追加する
                registerConstraintLayout?.addView(newView)

                // Fragment のレイアウトを調整する（キーボードの大きさ分、ボタンを上にずらす）
                val constraintSet = ConstraintSet()
                constraintSet.clone(registerConstraintLayout)
                constraintSet.connect(newView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                // Only the bottom of buttons_linearLayout is moved; its other constraints come
                // from the clone of the current layout.
                constraintSet.connect(R.id.buttons_linearLayout, ConstraintSet.BOTTOM, newView.id, ConstraintSet.TOP)
                constraintSet.applyTo(registerConstraintLayout)

                keyboardSpacerLayout = newView
            } else {
                // 既にキーボード表示と同じ大きさの View がある場合、高さを調整する
                val layoutParams = keyboardSpacerLayout!!.layoutParams
                layoutParams.height = height
                // Reassigning layoutParams makes the view request a new layout; changing the
                // height on the params object alone would not.
                keyboardSpacerLayout!!.layoutParams = layoutParams
            }
        } else {
            // キーボードが非表示になった場合
            if (keyboardSpacerLayout != null) {
                // The spacer is shrunk rather than removed, so its constraints stay set up and the
                // next positive height only resizes it.
                val layoutParams = keyboardSpacerLayout!!.layoutParams
                layoutParams.height = 0
                keyboardSpacerLayout!!.layoutParams = layoutParams
            }
        }
    }

    override fun onKeyboardVisibilityChanged(visible: Boolean) {
        if (!visible) {
            // キーボードが閉じたらフォーカスをレイアウトに移す
            registerConstraintLayout?.requestFocus()
        }
    }

    /**
     * Removes the spacer only if it is still attached. The cast to ViewGroup holds because the
     * spacer was added to registerConstraintLayout.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (keyboardSpacerLayout != null) {
            if (keyboardSpacerLayout!!.parent != null) {
                val parent = keyboardSpacerLayout!!.parent as ViewGroup
                parent.removeView(keyboardSpacerLayout)
            }
            keyboardSpacerLayout = null
        }
    }

    /**
     * Calls resetState on the view model on every pause. The observer's listener is cleared before
     * the reference is dropped, and the next resume builds a new observer.
     */
    override fun onPause() {
        super.onPause()
        viewModel?.resetState()

        // オブザーバーのリスナーを外して破棄する
        if (keyboardHeightObserver != null) {
            keyboardHeightObserver!!.setListener(null)
            keyboardHeightObserver = null
        }
    }

    /**
     * Runs each time this screen comes back to the front: clears the activity's pending flag, sets
     * the navigation icons and click listeners on fragmentV2 with the values 1 and 4, starts the
     * background task, and hides mainFragment when present. The keyboard observer is created last.
     */
    override fun onResume() {
        super.onResume()
        rootActivity.clearPendingFlag()

        if (rootActivity.fragmentV2 != null) {
            rootActivity.fragmentV2.setLeftNavIcon(1)
            rootActivity.fragmentV2.setLeftClickListener(1)
            rootActivity.fragmentV2.setRightNavIcon(4)
            rootActivity.fragmentV2.setRightClickListener(4)
            rootActivity.startBackgroundTask(true)
        }
        if (rootActivity.mainFragment != null) {
            rootActivity.setFragmentVisible(false)
        }

        // キーボード高さのオブザーバーを作成する
        setupKeyboardObserver();
    }

    /**
     * Reacts to each profile state in a fixed order: loading, load error, updating, update
     * failure, update success, and only then a loaded profile. A state must be fully settled in
     * the earlier checks before it reaches fillFromViewModel, because any state that passes them
     * all is treated as a loaded profile. The view model has one state (ApiResult), read here as
     * well as by UserAccountEditStateCollector, which the screen starts.
     */
    private suspend fun collectUserProfile() {
        viewModel!!.uiState
            .collect { state ->
                // プロフィール取得中
                if (state is ApiResult.Loading) {
                    return@collect
                }

                // プロフィール取得失敗
                if (state is ApiResult.Error && state.error != null) {
                    // Both Error branches show the message in a dialog and call resetState when it
                    // is dismissed. The first branch takes every Error with a non-null message, so
                    // the second one is reached only when state.error is null.
                    val dialog = AlertDialog.Builder(rootActivity)
                        .setMessage(state.error)
                        .setOnDismissListener {
                            viewModel!!.resetState()
                        }
                        .create()
                    dialog.show()
                    return@collect
                }

                // プロフィール更新中
                if (state is ApiResult.Idle) {
                    return@collect
                }

                // プロフィール更新失敗
                if (state is ApiResult.Error) {
                    val dialog = AlertDialog.Builder(rootActivity)
                        .setMessage(state.error)
                        .setOnDismissListener {
                            viewModel!!.resetState()
                        }
                        .create()
                    dialog.show()
                    return@collect
                }

                // プロフィール更新成功
                if (state == ApiResult.Success("update_profile")) {
                    // Leaves the screen in the same way as the back button.
                    onBackClicked()
                    return@collect
                }

                // プロフィール取得成功
                assert(viewModel!!.profile != null)
                fillFromViewModel()
            }
    }

    /**
     * 入力値のバリデーションと JSONObject の構築
     */
    private fun validateAndBuildProfile(): JSONObject? {
        // Checks fields in screen order and stops at the first failure: that field shows its error
        // and null is returned. Fields after it keep their old display, and fields before it have
        // already had their errors cleared. A key is added only for a field that passes, or for an
        // optional field that is filled.
        val config = config
        val profileJson = JSONObject()

        // 氏名
        if (!isLastNameFilled()) {
            showFieldError(lastNameText,nameTitleText, nameCheckTextView, getString(R.string.error_validation_name))
            return null
        } else {
            // The text is sent exactly as typed, spaces included; isNullOrBlank only decides
            // whether it counts as filled.
            profileJson.put("last_name", lastNameText.getText().toString())
            setFieldValid(lastNameText,nameTitleText, nameCheckTextView)
        }

        if (!isFirstNameFilled()) {
            showFieldError(
                firstNameText,
                nameTitleText,
                nameCheckTextView,
                getString(R.string.error_validation_name)
            )
            return null
        } else {
            profileJson.put("first_name", firstNameText.getText().toString())
            setFieldValid(firstNameText, nameTitleText, nameCheckTextView)
        }

        // 氏名カナ
        if (!isLastNameKanaFilled()) {
            showFieldError(lastNameKanaText,nameKanaTitleText, nameKanaCheckTextView,
                getString(R.string.error_validation_name_kana)
            )
            return null
        } else {
            profileJson.put("last_name_kana", lastNameKanaText.getText().toString())
            setFieldValid(lastNameKanaText, nameKanaTitleText, nameKanaCheckTextView)
        }

        if (!isFirstNameKanaFilled()) {
            showFieldError(
                firstNameKanaText,
                nameKanaTitleText,
                nameKanaCheckTextView,
                getString(R.string.error_validation_name_kana)
            )
            return null
        } else {
            profileJson.put("first_name_kana", firstNameKanaText.getText().toString())
            setFieldValid(firstNameKanaText, nameKanaTitleText, nameKanaCheckTextView)
        }

        // 性別
        val genderRequired = config.columns[0].getIsRequiredGender()
        // Only 1 makes gender required and only 0 makes it optional; any other flag skips both
        // branches and leaves gender out. It is sent as a string: "0" none, "1" male, "2" female.
        // In the required branch "0" cannot occur because of the check above.
        if (genderRequired == 1) {
            if (!isGenderSelected()) {
                showGenderError(genderTitleText, genderCheckTextView,
                    getString(R.string.error_validation_require_gender)
                )
                return null
            }
            val value = if (!isMaleSelected && !isFemaleSelected) "0" else if (isMaleSelected) "1" else "2"
            profileJson.put("gender", value)
            setNormalState(genderTitleText, genderCheckTextView)
        } else if (genderRequired == 0) {
            val value = if (!isMaleSelected && !isFemaleSelected) "0" else if (isMaleSelected) "1" else "2"
            profileJson.put("gender", value)
            setNormalState(genderTitleText, genderCheckTextView)
        }

        // 誕生日
        if (dateOfBirthText.isEnabled()) {
            val birthdayRequired = config.columns[0].getIsRequiredBirthday()
            if (birthdayRequired == 1) {
                if (!isDateOfBirthFilled()) {
                    showFieldError(
                        dateOfBirthText,
                        dateOfBirthTitleText,
                        dateOfBirthCheckTextView,
                        getString(R.string.error_validation_require_birthday)
                    )
                    return null
                }
                profileJson.put("birthday", dateOfBirthText.getText().toString())
                setFieldValid(dateOfBirthText, dateOfBirthTitleText, dateOfBirthCheckTextView)
            } else if (birthdayRequired == 0) {
                if (isDateOfBirthFilled()) {
                    profileJson.put("birthday", dateOfBirthText.getText().toString())
                    setFieldValid(dateOfBirthText, dateOfBirthTitleText, dateOfBirthCheckTextView)
                }
            }
        }

        // 郵便番号
        if (!InputValidator.hasLength(zipCodeText.getText().toString(), 7)) {
            showFieldError(zipCodeText,zipCodeTitleText, zipCodeCheckTextView,
                getString(R.string.error_validation_zip_code)
            )
            return null
        } else {
            profileJson.put("zip_code", zipCodeText.getText().toString())
            setFieldValid(zipCodeText,zipCodeTitleText, zipCodeCheckTextView)
        }

        // 都道府県
        val addressRequired = config.columns[0].getIsRequiredAddress()
        // Only the presence of text is checked here; the index lookup below runs for every flag
        // value.
        if (addressRequired == 1) {
            if (!isPrefectureFilled()) {
                showFieldError(prefecturesCodeText,prefecturesCodeTitleText, prefecturesCodeCheckTextView,
                    getString(R.string.error_validation_require_prefectures_code)
                )
                return null
            }
        }
        val prefectures: Array<String> = resources.getStringArray(R.array.prefectures)
        val prefecturesValue = prefecturesCodeText.getText().toString()
        // The code sent is the zero-based position of the shown name in R.array.prefectures, as an
        // Int, e.g. the 13th entry becomes 12. Text not found in the array, empty text included,
        // gives -1, and the key is left out.
        val prefectureIndex = prefectures.indexOf(prefecturesValue)
        if (prefectureIndex >= 0) {
            profileJson.put("prefecture_code", prefectureIndex)
            setFieldValid(prefecturesCodeText, prefecturesCodeTitleText, prefecturesCodeCheckTextView)
        }

        // 市区町村
        if (addressRequired == 1) {
            if (!isAddressCityFilled()) {
                showFieldError(addressCityText,addressCityTitleText, addressCityCheckTextView,
                    getString(R.string.error_validation_require_address_city)
                )
                return null
            } else {
                profileJson.put("address_city", addressCityText.getText().toString())
                setFieldValid(addressCityText,addressCityTitleText, addressCityCheckTextView)
            }
        } else {
            if (isAddressCityFilled()) {
                profileJson.put("address_city", addressCityText.getText().toString())
                setFieldValid(addressCityText,addressCityTitleText, addressCityCheckTextView)
            }
        }

        // 番地
        if (addressRequired == 1) {
            if (!isAddressStreetFilled()) {
                showFieldError(addressStreetText,addressStreetTitleText, addressStreetCheckTextView,
                    getString(R.string.error_validation_require_address_street)
                )
                return null
            } else {
                profileJson.put("address_street", addressStreetText.getText().toString())
                setFieldValid(addressStreetText,addressStreetTitleText, addressStreetCheckTextView)
            }
        } else {
            if (isAddressStreetFilled()) {
                profileJson.put("address_street", addressStreetText.getText().toString())
                setFieldValid(addressStreetText,addressStreetTitleText, addressStreetCheckTextView)
            }
        }

        // 建物名
        if (isAddressBuildingFilled()) {
            profileJson.put("address_building", addressBuildingText.getText().toString())
        }

        // 電話番号
        val telRequired = config.columns[0].getIsRequiredTel()
        // Same rule as gender: 1 is required, 0 is optional, and any other value leaves tel out
        // even when it is filled.
        if (telRequired == 1) {
            if (!isTelFilled()) {
                showFieldError(telText,telTitleText, telCheckTextView,
                    getString(R.string.error_validation_require_tel)
                )
                return null
            } else {
                profileJson.put("tel", telText.getText().toString())
                setFieldValid(telText,telTitleText, telCheckTextView)
            }
        } else if (telRequired == 0) {
            if (isTelFilled()) {
                profileJson.put("tel", telText.getText().toString())
                setFieldValid(telText,telTitleText, telCheckTextView)
            }
        }

        return profileJson
    }

    /**
     * ViewModel のデータから画面を埋める
     */
    internal fun fillFromViewModel() {
        // Returns without changes while the view model or its profile is missing. Each setText
        // below fires the watchers of inputs that have them, which resets that field's error
        // display and refreshes the button per field; the final refreshRegisterButton covers the
        // birthday and prefecture inputs, which have no watchers.
        val viewModel = viewModel ?: return
        val profile = viewModel.profile ?: return

        // 氏名
        lastNameText.setText(profile.lastName, TextView.BufferType.NORMAL)
        firstNameText.setText(profile.firstName, TextView.BufferType.NORMAL)

        // 氏名カナ
        lastNameKanaText.setText(profile.lastNameKana, TextView.BufferType.NORMAL)
        firstNameKanaText.setText(profile.firstNameKana, TextView.BufferType.NORMAL)

        // 性別
        if (profile.gender > 0) {
            isMaleSelected = profile.gender == 1
            isFemaleSelected = profile.gender == 2
            updateGenderSelection()
        }

        // 生年月日
        dateOfBirthText.setText(profile.birthday, TextView.BufferType.NORMAL)
        // A stored birthday locks the input: disabled, not focusable and grey. That stops the
        // picker and makes validateAndBuildProfile skip the birthday. setFieldValid is called here
        // because this input has no text watcher.
        if (!profile.birthday.isNullOrEmpty()) {
            dateOfBirthText.setEnabled(false)
            dateOfBirthText.setFocusable(false)
            dateOfBirthText.setTextColor(Color.parseColor("#A2A2A2"))
            setFieldValid(dateOfBirthText, dateOfBirthTitleText, dateOfBirthCheckTextView)
        }

        // 郵便番号
        zipCodeText.setText(profile.zipCode, TextView.BufferType.NORMAL)

        // 都道府県
        val prefectureCode = profile.prefectureCode
        if (prefectureCode != null) {
            // The stored code is read as a zero-based index into the same array that
            // validateAndBuildProfile searches, so a code of 12 sent earlier shows the 13th name
            // again; negative codes leave the input as it was.
            val intPrefectureCode = prefectureCode.toInt()
            val prefectures: Array<String> = resources.getStringArray(R.array.prefectures)
            if (-1 < intPrefectureCode) {
                prefecturesCodeText.setText(prefectures[intPrefectureCode], TextView.BufferType.NORMAL)
                setFieldValid(prefecturesCodeText, prefecturesCodeTitleText, prefecturesCodeCheckTextView)
            }
        }

        // 住所
        addressCityText.setText(profile.addressCity, TextView.BufferType.NORMAL)
        addressStreetText.setText(profile.addressStreet, TextView.BufferType.NORMAL)
        addressBuildingText.setText(profile.addressBuilding, TextView.BufferType.NORMAL)

        // 電話番号
        telText.setText(profile.tel, TextView.BufferType.NORMAL)

        refreshRegisterButton()
    }

    /**
     * True only when all four name inputs are non-blank; the button needs this whatever the config
     * says.
     */
    private fun isNameFilled(): Boolean {
        return isLastNameFilled() &&
                isFirstNameFilled() &&
                isLastNameKanaFilled() &&
                isFirstNameKanaFilled()
    }

    private fun isLastNameFilled(): Boolean = !lastNameText.getText().isNullOrBlank()
    private fun isFirstNameFilled(): Boolean = !firstNameText.getText().isNullOrBlank()
    private fun isLastNameKanaFilled(): Boolean = !lastNameKanaText.getText().isNullOrBlank()
    private fun isFirstNameKanaFilled(): Boolean = !firstNameKanaText.getText().isNullOrBlank()

    /**
     * With the handlers keeping the flags exclusive, this is true exactly when one gender has been
     * chosen.
     */
    private fun isGenderSelected(): Boolean = isMaleSelected || isFemaleSelected

    private fun updateGenderSelection() {
        maleRadioButtonTextCell.setChecked(isMaleSelected, true)
        // The female cell follows !isMaleSelected rather than isFemaleSelected, so the two cells
        // are checked opposite to each other on every call.
        femaleRadioButtonTextCell.setChecked(!isMaleSelected, true)
        refreshRegisterButton()
    }

    private fun isDateOfBirthFilled(): Boolean = !dateOfBirthText.getText().isNullOrBlank()

    private fun isAddressStreetFilled(): Boolean = !addressStreetText.getText().isNullOrBlank()

    /**
     * Uses isNullOrEmpty, unlike the other checks, so zip text of only spaces counts as filled for
     * the button; submission still applies InputValidator.hasLength.
     */
    private fun isZipCodeFilled(): Boolean = !zipCodeText.getText().isNullOrEmpty()

    private fun isPrefectureFilled(): Boolean = !prefecturesCodeText.getText().isNullOrBlank()

    private fun isAddressCityFilled(): Boolean = !addressCityText.getText().isNullOrBlank()

    private fun isAddressBuildingFilled(): Boolean = !addressBuildingText.getText().isNullOrBlank()

    /**
     * Building is not part of this; only prefecture, city and street count when the address flag
     * is 1.
     */
    private fun isAddressFilled(): Boolean =
        isPrefectureFilled() &&
            isAddressCityFilled() &&
            isAddressStreetFilled()

    private fun isTelFilled(): Boolean = !telText.getText().isNullOrBlank()

    /**
     * A flag other than 1 counts as satisfied; names and zip are needed in every case. E.g. with
     * gender flag 1 and no choice, isGenderFilled is false and the button stays grey even if every
     * text input is filled. Only presence is checked here; the zip length and the other rules are
     * left to validateAndBuildProfile.
     */
    private fun refreshRegisterButton() {
        val isNameFilled = isNameFilled()
        val isGenderFilled = config.columns[0].getIsRequiredGender() != 1 || isGenderSelected()
        val isBirthdayFilled = config.columns[0].getIsRequiredBirthday() != 1 || isDateOfBirthFilled()
        val isAddressFilled = config.columns[0].getIsRequiredAddress() != 1 || isAddressFilled()
        val isTelFilled = config.columns[0].getIsRequiredTel() != 1 || isTelFilled()
        val isZipCodeFilled = isZipCodeFilled()

        val disabled = !isNameFilled ||
            !isGenderFilled ||
            !isBirthdayFilled ||
            !isAddressFilled ||
            !isTelFilled ||
            !isZipCodeFilled
        if (disabled) {
            registerButton.setBackground(ContextCompat.getDrawable(rootActivity, R.drawable.round_delete_button_nonactive))
            registerButton.setTextColor(Color.parseColor("#A2A2A2"))

            // Taps are blocked by setClickable(false); the background and text colour only change
            // the look. A later setOnClickListener on this button would make it clickable again,
            // because View.setOnClickListener turns clickable on.
            registerButton.setClickable(false)
        } else {
            // InputFields.applyDeleteButtonStyle gives the enabled look, and setClickable(true)
            // allows taps again.
            InputFields.applyDeleteButtonStyle(rootActivity, registerButton)
            registerButton.setClickable(true)
        }
    }

    /**
     * Used for gender, which has no input view: the title turns black and the error label is
     * hidden.
     */
    private fun setNormalState(titleText: TextView, errorText: TextView) {
        titleText.setTextColor(resources.getColor(R.color.colorBlack, null))
        errorText.setVisibility(View.GONE)
    }

    /**
     * Performs no content check. It marks the input as empty or filled through refreshFieldState,
     * turns the title black and hides the error label; it is called on every keystroke and after
     * each passing check.
     */
    private fun setFieldValid(inptuText: EmailInputView, titleText: TextView, errorText: TextView) {
        refreshFieldState(inptuText)
        titleText.setTextColor(resources.getColor(R.color.colorBlack, null))
        errorText.setVisibility(View.GONE)
    }

    /**
     * The title turns the error colour, the message shows in that colour and the input is marked
     * as an error. This stays until the next setFieldValid for that field, which is the next edit.
     */
    private fun showFieldError(inptuText: EmailInputView, titleText: TextView, errorText: TextView, message: String) {
        titleText.setTextColor(resources.getColor(R.color.colorEditTextErrorLine, null))
        showErrorText(errorText, message, resources.getColor(R.color.colorEditTextErrorLine, null))
        inptuText.markError()
    }

    /**
     * Same as showFieldError minus markError, since gender has only the two radio cells and no
     * input view.
     */
    private fun showGenderError(titleText: TextView, errorText: TextView, message: String) {
        titleText.setTextColor(resources.getColor(R.color.colorEditTextErrorLine, null))
        showErrorText(errorText, message, resources.getColor(R.color.colorEditTextErrorLine, null))
    }

    /**
     * Empty text calls markEmpty, anything else calls markFilled; isNullOrEmpty means text of only
     * spaces is marked filled.
     */
    private fun refreshFieldState(inputText: EmailInputView) {
        if (inputText.getText().isNullOrEmpty()) {
            inputText.markEmpty()
            return
        }
        inputText.markFilled()
    }

    /**
     * Makes the label visible before it sets the text and colour, so one call fully replaces an
     * earlier message.
     */
    fun showErrorText(textView: TextView, errorText: String, color: Int) {
        textView.setVisibility(View.VISIBLE)
        textView.setText(errorText)
        textView.setTextColor(color)
    }

}
