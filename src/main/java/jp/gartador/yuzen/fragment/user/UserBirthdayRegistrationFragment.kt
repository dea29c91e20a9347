/*
 * Shows a birthday coupon screen where the user picks a date of birth and confirms it for
 * registration. onCreateView wires the activity and view model, asks the view model for the coupon
 * detail, then builds the layout. initLayout either shows a bundled coupon image or starts a
 * background fetch, which checks BitmapCache and falls back to a server lookup whose XML answer
 * yields the image path. Every emission of the view model's state calls updateViewState, which
 * copies the birthday, description and terms from the view model into the views. rootActivity must
 * be set before initLayout runs, because nearly every step reads it.
 */
package jp.gartador.yuzen.fragment.user

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.graphics.Bitmap
import android.icu.text.SimpleDateFormat
import android.icu.util.Calendar
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import java.io.StringReader
import java.text.ParseException
import java.util.Locale

import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment
import jp.gartador.yuzen.common.method.CommonMethod
import jp.gartador.yuzen.fragment.ui.components.EmailInputView
import jp.gartador.yuzen.fragment.ui.components.InputFields
import jp.gartador.yuzen.fragment.ui.components.LayoutParamsHolder
import jp.gartador.yuzen.omiseapp.viewmodel.UserBirthdayRegistrationViewModel

import app.util.AppPreferences
import app.util.ButtonBinder
import app.util.LocaleManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import media.ImageCache
import cache.BitmapCache

import org.apache.commons.lang.math.NumberUtils
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class UserBirthdayRegistrationFragment : AbstractCommonFragment() {

    /**
     * Assigned at the start of onCreateView, before initLayout, which reads it.
     */
    internal lateinit var rootActivity: RootActivityImpl
    private lateinit var birthdayImageView: ImageView
    private lateinit var dateOfBirthText: EmailInputView
    private lateinit var couponExplainText: TextView
    private lateinit var couponTermsOfUseText: TextView
    private lateinit var registrationButtonLinearLayout: LinearLayout
    private lateinit var registrationButton: Button
    private lateinit var backButton: Button
    /**
     * Created in onCreateView. Every use goes through a null-safe call, so the code tolerates it
     * being absent.
     */
    internal var viewModel: UserBirthdayRegistrationViewModel? = null
    private var scrollView: NestedScrollView? = null

    /**
     * Used only for the image fetch. It runs on the Default dispatcher, so fetchBirthdayImage
     * switches to Main before touching views.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default)

    /**
     * Called at layout setup and again after a date is picked. It restyles the button through
     * InputFields and keeps it clickable.
     */
    private fun initRegistrationButton() {
        InputFields.applyDeleteButtonStyle(rootActivity, registrationButton)
        registrationButton.isClickable = true
    }

    /**
     * Any exception from the cache lookup, the request or the XML parse is caught here and only
     * printed, so the image simply stays as it was.
     */
    private suspend fun fetchBirthdayImage(imageIdFromResponse: String) {
        try {
            // A blank id, for example the "" fallback from initLayout, fails the numeric check and
            // leads to the GONE branch. That hides the image.
            if (NumberUtils.isNumber(imageIdFromResponse)) {
                var image: Bitmap? = null
                var isCached = false
                // すでにキャッシュが存在する場合はキャッシュから取得
                if (BitmapCache.contains(imageIdFromResponse)) {
                    isCached = true
                    image = BitmapCache.get(imageIdFromResponse)
                } else {
                    // キャッシュにない場合はサーバーから取得
                    val prefs = AppPreferences.getInstance(rootActivity)
                    val passId: String = prefs.getUserId(rootActivity.appId)
                    val srcImageFileXmlResponse =
                        ImageCache.requestImageInfo(rootActivity, imageIdFromResponse, rootActivity.appId, passId)
                    val srcImageFilePath: String? = parseImagePath(srcImageFileXmlResponse)
                    if (srcImageFilePath != null) {
                        image = ImageCache.loadBitmap(srcImageFilePath, rootActivity, rootActivity.appId, passId)
                    }
                }
                // Only a freshly downloaded bitmap is stored. A cache hit is not written back.
                if (image != null && !isCached) {
                    BitmapCache.put(imageIdFromResponse, image)
                }

                val finalImage = image
                // UI更新
                withContext(Dispatchers.Main) {
                    // getScrollY is used as a scale factor. With 1.5, a 400x300 bitmap is scaled
                    // to 600.0 x 450.0. At exactly 1.0 the bitmap is shown unscaled.
                    if (rootActivity.getScrollY() != 1.0f) {
                        finalImage?.let {
                            val scaledBitmap = CommonMethod.scaleBitmap(
                                it,
                                (it.width * rootActivity.getScrollY()).toDouble(),
                                (it.height * rootActivity.getScrollY()).toDouble()
                            )
                            birthdayImageView.visibility = View.VISIBLE
                            birthdayImageView.setImageBitmap(scaledBitmap)
                        }
                    } else {
                        finalImage?.let {
                            birthdayImageView.visibility = View.VISIBLE
                            birthdayImageView.setImageBitmap(it)
                        }
                    }
                }

            } else {
                // 指定画像が設定されていない場合は非表示
                withContext(Dispatchers.Main) {
                    birthdayImageView.visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            println(Unit)
        }
    }

    private fun initLayout(v: View) {

        scrollView = v.findViewById<View>(R.id.root_scrollView) as NestedScrollView

        //誕生日 - 画像
        birthdayImageView = v.findViewById(R.id.birthday_imageView)!!
        val appSettingResponse = RootActivityImpl.appSession.getAppBirthdayCouponSetting()
        // The bundled drawable is used only when a setting exists and its image id is empty. A
        // null setting also goes to the fetch branch, with an empty id.
        if (appSettingResponse != null && RootActivityImpl.appSession.getAppBirthdayCouponSetting().imageId().isEmpty()) {
            val birthdayCoupon =
                ResourcesCompat.getDrawable(resources, R.drawable.birthday_coupon_image_slide, null)
            birthdayImageView.setImageDrawable(birthdayCoupon)
        } else {
            coroutineScope.launch {
                val imageIdFromResponse: String = appSettingResponse?.imageId() ?: ""
                fetchBirthdayImage(imageIdFromResponse)
            }
        }

        // 誕生日 - 生年月日入力
        val dateOfBirthInputLinearLayout =
            v.findViewById<View>(R.id.date_of_birth_input_linearLayout) as LinearLayout
        val labelLinearLayout = dateOfBirthInputLinearLayout.findViewById<View>(R.id.birthday_label_linearLayout) as LinearLayout
        // The new field is inserted just after the label, at the label's index plus one, so it
        // appears directly under it.
        val childViewIndex = dateOfBirthInputLinearLayout.indexOfChild(labelLinearLayout)
        dateOfBirthText = InputFields.createBorderedField(
            rootActivity = rootActivity,
            hintString = resources.getString(R.string.register_birthday_format_text),
            isRegisterFlag = true,
            isJapaneseAddressFlag = false
        )
        dateOfBirthInputLinearLayout.addView(
            dateOfBirthText,
            childViewIndex + 1,
            LayoutParamsHolder.factory.createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 10f, 0f, 0f)
        )
        ButtonBinder.setClickListenerWithView(dateOfBirthText) {
            val calendar: Calendar = Calendar.getInstance()
            var year = calendar[Calendar.YEAR]
            var month = calendar[Calendar.MONTH]
            var day = calendar[Calendar.DAY_OF_MONTH]
            // A non-empty field seeds the picker with its current value. If parsing fails, the
            // calendar keeps today's date.
            if (!dateOfBirthText.text.toString().equals("")) {
                val sdfDate = SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN)
                try {
                    val date = sdfDate.parse(dateOfBirthText.text.toString())
                    calendar.time = date
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
                year = calendar[Calendar.YEAR]
                month = calendar[Calendar.MONTH]
                day = calendar[Calendar.DAY_OF_MONTH]
            }
            val maxCalendar = Calendar.getInstance()
            val dialog = DatePickerDialog(
                rootActivity,
                AlertDialog.THEME_HOLO_LIGHT,
                null,
                year,
                month,
                day
            )
            val datePickerCurrent = dialog.datePicker
            // Capping the picker at the current time stops a future date from being chosen.
            datePickerCurrent.maxDate = maxCalendar.timeInMillis
            dialog.setTitle("")
            dialog.datePicker.calendarViewShown = false
            dialog.setOnDateSetListener { _, year, month, dayOfMonth ->
                val strDate = "%04d/%02d/%02d".format(year, month + 1, dayOfMonth)
                dateOfBirthText.setText(strDate)
                initRegistrationButton()
            }
            dialog.show()
        }

        // 誕生日 - 説明文
        couponExplainText = v.findViewById(R.id.birthday_coupon_explain_textView)!!

        // 誕生日 - 利用規約
        couponTermsOfUseText = v.findViewById(R.id.birthday_coupon_terms_of_use_text_textView)!!

        // 登録ボタンレイアウト
        registrationButtonLinearLayout =
            v.findViewById(R.id.registration_button_linearLayout)!!
        // 登録ボタン
        registrationButton = v.findViewById<View>(R.id.do_register_button) as Button
        // Empty input gets only an OK dialog. Otherwise a yes/no confirmation is shown, and only
        // "yes" sends the request.
        ButtonBinder.setClickListener(registrationButton) {
            val dateText = dateOfBirthText.text
            val dialog =
                if (dateText.isNullOrEmpty()) {
                    AlertDialog.Builder(rootActivity)
                        .setMessage(getString(R.string.error_not_input_birthday))
                        .setPositiveButton(getString(R.string.dialog_button_ok)) { _, _ -> }
                        .show()
                } else {
                    AlertDialog.Builder(rootActivity)
                        .setTitle(getString(R.string.dialog_confirm_title))
                        .setMessage(getString(R.string.setting_birthday_attention))
                        .setPositiveButton(getString(R.string.dialog_button_yes)) { _, _ ->
                            viewModel?.let { vm ->
                                val appId = rootActivity.appId
                                // The pass id comes from RootActivityImpl.memberInfo here. The
                                // image fetch reads it from AppPreferences instead.
                                val passId: String = RootActivityImpl.memberInfo.getUserId()
                                // Despite the name, this holds the full yyyy/MM/dd text from the
                                // field.
                                val month = dateOfBirthText.text.toString()
                                vm.requestRegistrationBirthday(appId, passId, month)
                            }

                        }
                        .setNegativeButton(getString(R.string.dialog_button_no)) { _, _ -> }
                        .show()
                }
            // Show() has already returned the dialog, so non-cancelability is applied after it
            // appears. This holds for both branches.
            dialog.setCancelable(false)
        }

        // 戻るボタン
        backButton = v.findViewById<View>(R.id.back_button) as Button
        ButtonBinder.setClickListener(backButton) {
            val fragmentManager = rootActivity.supportFragmentManager
            // Going back pops the top entry of the activity's fragment back stack.
            fragmentManager.popBackStack()
        }

        initRegistrationButton()
        // The scroll reset is handed to LocaleManager.post rather than run inline.
        LocaleManager.post { resetScrollPosition() }
    }

    private fun resetScrollPosition() {
        scrollView?.scrollTo(0, 0)
    }

    /**
     * Returns the text of the first <path> element. For example, "<r><path>/img/a.png</path></r>"
     * gives "/img/a.png". Null or empty input, or no such element, gives null. Parser exceptions
     * are not caught here.
     */
    private fun parseImagePath(xmlData: String?): String? {
        if (xmlData.isNullOrEmpty()) return null
        var path: String? = null
        val factory = XmlPullParserFactory.newInstance()
        val parser = factory.newPullParser()
        parser.setInput(StringReader(xmlData))

        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Reading stops at the first match, so any later <path> elements are ignored.
            if (eventType == XmlPullParser.START_TAG && parser.name == "path") {
                path = parser.nextText()
                break
            }
            eventType = parser.next()
        }

        return path
    }

    /**
     * Reads the view model's fields directly rather than the emitted state value. It runs only
     * after initLayout has assigned the lateinit views.
     */
    internal fun updateViewState() {

        // UIステートを復旧
        viewModel?.let { vm ->


            val hasBirthday = vm.hasBirthday()
            // A stored birthday hides the registration row and locks the field. Nothing here
            // unlocks it, so a later state without a birthday leaves it locked.
            if (hasBirthday) {
                registrationButtonLinearLayout.visibility = View.GONE
                dateOfBirthText.setText(vm.birthday)
                dateOfBirthText.isEnabled = false
            }

            // Description and terms are overwritten on every update, whether or not a birthday
            // exists.
            couponExplainText.text = vm.content

            couponTermsOfUseText.text = vm.attention
        }


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Fails with a null-pointer error if the fragment is not attached to a RootActivityImpl.
        rootActivity = (activity as RootActivityImpl?)!!
        val factory = UserBirthdayRegistrationViewModel.ViewModelFactory(rootActivity)
        // Scoped to this fragment, so the same view model instance is kept across view recreation.
        viewModel = ViewModelProvider(this, factory)[UserBirthdayRegistrationViewModel::class.java]

        // Starts loading the coupon detail before the layout exists. The results reach the views
        // later through the state collected in onViewCreated.
        viewModel?.requestBirthdayCouponDetail(rootActivity.appId, RootActivityImpl.user_data.user_ID)

        val view = inflater.inflate(R.layout.fragment_user_birthday_registration, container, false)
        initLayout(view)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Reset on every pause, including when another screen covers this one.
        viewModel?.reset()
    }

    override fun onResume() {
        super.onResume()
        // The navigation bar setup below runs only when the activity's fragmentV2 exists. That
        // includes the background task start.
        rootActivity.clearPendingFlag()
        if (rootActivity.fragmentV2 != null) {
            rootActivity.fragmentV2.setLeftNavIcon(1)
            rootActivity.fragmentV2.setLeftClickListener(1)
            rootActivity.fragmentV2.setRightNavIcon(4)
            rootActivity.fragmentV2.setRightClickListener(4)
            rootActivity.startBackgroundTask(true)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // viewStateが変化したとき
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection starts in the CREATED state, so state updates are applied for as long as
            // the fragment's view exists, not only while it is visible.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                // Each emission triggers a full refresh from the view model. Collection stops when
                // the view is destroyed.
                viewModel?.state?.collect {

                    updateViewState()

                }
            }
        }

    }

}
