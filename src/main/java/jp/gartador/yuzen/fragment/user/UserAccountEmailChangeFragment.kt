/*
 * Lets a member change their email address. The user types the new address twice into two input
 * fields that are built in code, and the submit button is styled and made clickable only while
 * both fields are non-empty. Tapping submit checks each address's format and then that the two
 * match. It then sends the app id, the user ID and the new address through the view model. From
 * onResume to onPause a keyboard observer resizes a spacer at the bottom of the root
 * ConstraintLayout, which lifts the form above the keyboard. onDestroyView removes that spacer.
 */
package jp.gartador.yuzen.fragment.user

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
import util.clickFlowSingle

import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment
import jp.gartador.yuzen.fragment.ui.components.EmailInputView
import jp.gartador.yuzen.fragment.ui.components.InputFields
import jp.gartador.yuzen.fragment.ui.components.LayoutParamsHolder
import jp.gartador.yuzen.omiseapp.viewmodel.UserAccountEmailChangeViewModel

import kotlinx.coroutines.launch

/**
 * 会員情報画面：メールアドレス変更画面フラグメント
 */
class UserAccountEmailChangeFragment :
    AbstractCommonFragment(),
    KeyboardHeightObserver.KeyboardHeightListener {
    /** ルートアクティビティ */
    internal lateinit var rootActivity: RootActivityImpl

    /** 変更するメールアドレス入力フィールド */
    internal lateinit var emailText: EmailInputView

    /** タイトル：変更するメールアドレス */
    private lateinit var emailTitleText: TextView

    /** テキストビュー：変更するメールアドレス入力チェック */
    private lateinit var emailCheckTextView: TextView

    /** 変更するメールアドレス（確認用）入力フィールド */
    private lateinit var confirmEmailText: EmailInputView

    /** タイトル：変更するメールアドレス（確認用） */
    private lateinit var confirmEmailTitleText: TextView

    /** テキストビュー：変更するメールアドレス（確認用）入力チェック */
    private lateinit var confirmEmailCheckTextView: TextView

    /** 送信ボタン */
    private lateinit var changeButton: Button

    /** 画面戻るボタン */
    private lateinit var backButton: Button

    /** ViewModel */
    internal var mViewModel: UserAccountEmailChangeViewModel? = null

    // キーボードの高さを検出するためのオブザーバー
    private var keyboardHeightObserver: KeyboardHeightObserver? = null

    // メルアド変更画面全体レイアウト
    private var emailChangeLayout: ConstraintLayout? = null

    // キーボードの高さ分のスペーサー
    private var keyboardSpacer: LinearLayout? = null

    /**
     * 生成された時に呼ばれるメソッド
     * @param savedInstanceState Bundle? // savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Nothing is set up here beyond the superclass call; the activity, view model and views
        // are set up in onCreateView, where the attached activity is read.
        super.onCreate(savedInstanceState)
    }

    /**
     * Viewが生成された時に呼ばれるメソッド
     * @param inflater LayoutInflater // layoutInflater
     * @param container ViewGroup? // ViewGroup?
     * @param savedInstanceState Bundle? // savedInstanceState
     * return View? // View?
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // ルートアクティビティ読み込み
        rootActivity = (activity as RootActivityImpl?)!!

        // ViewModelを初期化
        mViewModel = ViewModelProvider(
            owner = this,
            factory = UserAccountEmailChangeViewModel.Factory(rootActivity)
        ).get(UserAccountEmailChangeViewModel::class.java)

        // Viewをinflate
        val view = inflater.inflate(R.layout.fragment_user_account_email_change, container, false)

        // 画面のViewOBJを画面構成時に生成する
        bindViews(view)

        // ルートビューを画面生成時に返す
        return view
    }

    /**
     * Viewが生成され終わって時に呼ばれるメソッド
     * @param view View // View
     * @param savedInstanceState Bundle? // savedInstanceState
     */
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // ViewがCREATED状態の間、監視ジョブを実行する
        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle starts the job each time the view lifecycle reaches CREATED and
            // cancels it when the view drops below that state, so the observing work ends with the
            // view rather than outliving it.
            viewLifecycleOwner.repeatOnLifecycle(
                Lifecycle.State.CREATED,
                EmailChangeObserverJob(this@UserAccountEmailChangeFragment)
            )
        }
    }

    /**
     * View破棄時に呼ばれるメソッド
     */
    override fun onDestroyView() {
        // The spacer belongs to the layout of the view being destroyed, so it is detached and the
        // field nulled; otherwise onKeyboardHeightChanged would only resize a spacer in a
        // discarded layout instead of adding a new one to the next view.
        super.onDestroyView()
        // キーボードの高さ分のスペーサーを追加している場合は削除
        keyboardSpacer?.let { spacer ->
            // スペーサーの親ビューからスペーサーを削除
            (spacer.parent as ViewGroup).removeView(spacer)
            keyboardSpacer = null
        }
    }

    /**
     * Fragmentが画面から外された時の処理
     */
    override fun onPause() {
        // Paired with onResume: the observer's listener is cleared and the reference dropped, so
        // keyboard callbacks reach this fragment only while it is resumed, and the null check in
        // onResume builds a fresh observer next time.
        super.onPause()
        // ViewModelの状態をリセットする
        mViewModel?.resetState()
        // キーボードの高さ監視を停止
        keyboardHeightObserver?.setListener(null)
        keyboardHeightObserver = null
    }

    /**
     * Fragmentが画面に表示された時の処理
     */
    override fun onResume() {
        super.onResume()
        // pendingFlagをクリア
        rootActivity.clearPendingFlag()
        // When fragmentV2 is null, both the navigation icon and click listener setup and
        // startBackgroundTask(true) are skipped.
        rootActivity.fragmentV2?.let {
            it.setLeftNavIcon(1)
            it.setLeftClickListener(1)
            it.setRightNavIcon(4)
            it.setRightClickListener(4)
            rootActivity.startBackgroundTask(true)
        }
        // The lambda ignores its argument; mainFragment is used only as a presence check before
        // setFragmentVisible(false) is called.
        rootActivity.mainFragment?.let {
            rootActivity.setFragmentVisible(false)
        }
        // キーボードの高さを取得するオブザーバーが未生成の場合は生成して開始
        if (keyboardHeightObserver == null) {
            // 初期化
            val observer = KeyboardHeightObserver(rootActivity)
            // The observer is stored first so onPause can detach it, and the listener is
            // registered before start() so heights reported once monitoring begins reach this
            // fragment.
            keyboardHeightObserver = observer
            // キーボードの高さを取得するリスナーを登録
            observer.setListener(this)
            // 監視を開始
            observer.start()
        }
    }

    /**
     * Viewのバインド
     * @param view View // View
     */
    private fun bindViews(view: View) {
        // Each findViewById result is forced with !!, so a layout missing one of these ids throws
        // here; this ConstraintLayout later receives the keyboard spacer and the focus when the
        // keyboard closes.
        view.findViewById<ConstraintLayout>(R.id.email_change_constraintLayout)!!.apply {
            emailChangeLayout = this
        }
        // 新しいメルアドレス
        view.findViewById<TextView>(R.id.email_input_title_textView)!!.apply {
            emailTitleText = this
        }
        // 新しいメルアドレス入力
        val emailLinearLayout = view.findViewById<LinearLayout>(R.id.email_change_new_email_input_linearLayout)!!
        // The field is created in code and appended to the container, then given two watchers: one
        // clears this field's error on every edit, the other re-evaluates the submit button after
        // each edit.
        emailText = InputFields.createEmailField(rootActivity).apply {
            val layoutParams = LayoutParamsHolder.createLinearParamsWithMargins(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0f,
                20f,
                0f,
                0f
            )
            emailLinearLayout.addView(this, layoutParams)
            // 入力値チェック（クリアモード）
            this.addTextChangedListener(object : TextWatcher {
                // The empty callbacks are only there to satisfy the TextWatcher interface; the
                // work happens in onTextChanged.
                override fun afterTextChanged(s: Editable?) {
                }
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }
                // An error shown by validateInputs stays only until the user edits this field.
                // emailCheckTextView is assigned further down, and this callback reads it only on
                // a text change, after bindViews has finished.
                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // 入力値のエラー表示をクリア
                    clearFieldError(emailText, emailTitleText, emailCheckTextView)
                }
            })
            // 送信ボタンの有効化制御
            this.addTextChangedListener(object : TextWatcher {
                // refreshChangeButton reads both fields, so an edit in either one updates the
                // button for the pair.
                override fun afterTextChanged(s: Editable?) {
                    if (s != null) {
                        // 送信ボタンの有効化制御
                        refreshChangeButton()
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
        // The error text view is added below the field in the same container and starts GONE, so
        // it takes no space until showFieldError makes it VISIBLE.
        emailCheckTextView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            gravity = Gravity.START
            val layoutParams = LayoutParamsHolder.createLinearParamsWithMargins(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0f,
                5f,
                0f,
                0f
            )
            emailLinearLayout.addView(this, layoutParams)
            visibility = View.GONE
        }
        // 新しいメルアドレス（確認用）
        view.findViewById<TextView>(R.id.confirm_email_input_title_textView)!!.apply {
            confirmEmailTitleText = this
        }
        // 新しいメルアドレス（確認用）入力
        val newEmailLinearLayout = view.findViewById<LinearLayout>(R.id.email_reset_email_input_linearLayout)!!
        // The confirmation field is built the same way, inside its own container.
        confirmEmailText = InputFields.createEmailField(rootActivity).apply {
            val layoutParams = LayoutParamsHolder.createLinearParamsWithMargins(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0f,
                20f,
                0f,
                0f
            )
            newEmailLinearLayout.addView(this, layoutParams)
            // 入力値チェック（クリアモード）
            this.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }
                // This clears only the confirmation field's error. A mismatch error is shown on
                // the first field, so editing only the confirmation field leaves that message
                // visible until the first field changes or the next submit.
                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // 入力値のエラー表示をクリア
                    clearFieldError(
                        confirmEmailText,
                        confirmEmailTitleText,
                        confirmEmailCheckTextView
                    )
                }
            })
            // 送信ボタンの有効化制御
            this.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if (s != null) {
                        // 送信ボタンの有効化制御
                        refreshChangeButton()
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
        // This is the confirmation field's error text view, hidden until showFieldError shows it.
        confirmEmailCheckTextView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            gravity = Gravity.START
            val layoutParams = LayoutParamsHolder.createLinearParamsWithMargins(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0f,
                5f,
                0f,
                0f
            )
            newEmailLinearLayout.addView(this, layoutParams)
            visibility = View.GONE
        }
        // 変更リクエスト送信ボタン
        view.findViewById<Button>(R.id.do_change_button)!!.apply {
            changeButton = this
            // On tap, validation runs first, and the request goes out only if it passes and the
            // view model exists. The first field's text is sent, which by then equals the
            // confirmation text.
            clickFlowSingle {
                // 入力値チェック
                if (validateInputs() && (mViewModel != null)) {
                    // メルアド変更要求のリクエストをかける
                    mViewModel?.requestUpdateEmail(rootActivity.container_app_id, RootActivityImpl.user_data.user_ID, emailText.text.toString())
                }
            }
        }
        // 戻るボタン
        view.findViewById<Button>(R.id.back_button)!!.apply {
            backButton = this
            // Back pops the activity's fragment back stack, returning to the previous screen.
            clickFlowSingle {
                // 戻るを実行
                rootActivity.supportFragmentManager.popBackStack()
            }
        }
        // 送信ボタンの表示状態を初期化
        refreshChangeButton()
    }

    /**
     * 送信ボタンの状態を更新
     */
    private fun refreshChangeButton() {
        // 入力値が両方とも入力されている場合はボタンを有効化、そうでない場合は無効化
        val isInputValid = isEmailFilled() and isConfirmEmailFilled()
        // Only emptiness is checked here; the format is checked on tap. For example, "a@b" with an
        // empty confirmation gives false, so the button gets the inactive drawable, grey text and
        // no clicks.
        if (isInputValid) {
            // 有効化状態のボタンスタイルを設定
            InputFields.applyDeleteButtonStyle(rootActivity, changeButton)
        } else {
            // 非活性状態のボタンスタイルを設定
            changeButton.background = ContextCompat.getDrawable(
                rootActivity,
                R.drawable.round_delete_button_nonactive
            )
            changeButton.setTextColor(Color.parseColor("#A2A2A2"))
        }
        // Clickability follows the same flag as the styling, so the submit handler is reached only
        // with both fields filled.
        changeButton.isClickable = isInputValid
    }

    /**
     * メールアドレス入力チェック
     * @return Boolean // 新しいメールアドレスが入力されているか
     */
    private fun isEmailFilled(): Boolean {
        // 新しいメールアドレスが入力されているかチェック
        return emailText.text.isNullOrEmpty().not()
    }

    /**
     * メールアドレス（確認用）入力チェック
     * @return Boolean // 新しいメールアドレス（確認用）が入力されているか
     */
    private fun isConfirmEmailFilled(): Boolean {
        // 新しいメールアドレス（確認用）が入力されているかチェック
        return confirmEmailText.text.isNullOrEmpty().not()
    }

    /**
     * フォームに入力したメールアドレスに入力エラーがないかチェックします。
     *
     * @return バリデーション結果
     */
    private fun validateInputs(): Boolean {
        // The checks run in order: first field format, confirmation format, then equality. Each
        // failure returns at once, so at most one new error appears per tap, and a check that
        // passes clears that field's earlier error.
        if ((InputValidator.isValidEmail(emailText.text.toString())).not()) {
            // 入力値エラー表示
            val message: String = resources.getString(R.string.error_validation_email)
            showFieldError(emailText, emailTitleText, emailCheckTextView, message)
            // 終了してエラーを返す
            return false
        } else {
            // 入力値のエラー表示をクリア
            clearFieldError(emailText, emailTitleText, emailCheckTextView)
        }

        if ((InputValidator.isValidEmail(confirmEmailText.text.toString())).not()) {
            // 入力値エラー表示
            val message: String = resources.getString(R.string.error_validation_email)
            showFieldError(confirmEmailText, confirmEmailTitleText, confirmEmailCheckTextView, message)
            // 終了してエラーを返す
            return false
        } else {
            // 入力値のエラー表示をクリア
            clearFieldError(confirmEmailText, confirmEmailTitleText, confirmEmailCheckTextView)
        }

        if (isEmailMatching().not()) {
            // 入力値エラー表示
            val message: String = resources.getString(R.string.error_validation_mismatch_email)
            showFieldError(emailText, emailTitleText, emailCheckTextView, message)
            // 終了してエラーを返す
            return false
        } else {
            // 入力値のエラー表示をクリア
            clearFieldError(emailText, emailTitleText, emailCheckTextView)
        }

        // This is reached only after both format checks and the equality check have passed.
        return true
    }

    /**
     * メールアドレスが一致しているかを確認します
     *
     * @return メールアドレスが一致しているかどうか
     */
    private fun isEmailMatching(): Boolean {
        return emailText.text.toString() == confirmEmailText.text.toString()
    }

    /**
     * フィールドのエラーをクリアします
     *
     * @param field EmailInputView
     * @param titleView TextView
     * @param checkView TextView
     */
    private fun clearFieldError(field: EmailInputView, titleView: TextView, checkView: TextView) {
        // フィールドの表示を更新
        updateFieldPlaceholder(field)
        // タイトル色を黒に変更
        titleView.setTextColor(resources.getColor(R.color.colorBlack, null))
        // チェックビューのエラーテキストを非表示にする
        checkView.visibility = View.GONE
    }

    /**
     * フィールドのエラーを表示します
     *
     * @param field EmailInputView
     * @param titleView TextView
     * @param checkView TextView
     * @param errorText String
     */
    private fun showFieldError(field: EmailInputView, titleView: TextView, checkView: TextView, errorText: String) {
        // タイトル色をエラーカラーに変更
        titleView.setTextColor(resources.getColor(R.color.colorEditTextErrorLine, null))
        // 入力チェックビューにエラーテキストを表示
        setErrorText(checkView, errorText, resources.getColor(R.color.colorEditTextErrorLine, null))
        // フィールドにエラーを表示
        field.showError()
    }

    /**
     * フィールドの表示を入力有無に応じて更新します
     *
     * @param field EmailInputView
     */
    private fun updateFieldPlaceholder(field: EmailInputView) {
        // Used when an error is cleared, so the field returns to the placeholder style if it is
        // empty and the filled style otherwise, rather than keeping the error style.
        if (field.text.isNullOrEmpty()) {
            field.showPlaceholder()
        } else {
            field.showFilled()
        }
    }

    /**
     * 入力フィールドのエラーテキストを更新します
     * @param textView TextView
     * @param errorText String // エラーテキスト
     * @param color Int // 色の指定
     */
    fun setErrorText(
        textView: TextView,
        errorText: String,
        color: Int
    ) {
        // チェックビューを表示
        textView.visibility = View.VISIBLE
        // エラーテキストを表示
        textView.text = errorText
        // 色を指定した値に変更
        textView.setTextColor(color)
    }

    /**
     * キーボードの高さ変化ごとの処理
     * @param keyboardHeight Int // キーボードの高さ
     * @param screenHeight Int
     */
    override fun onKeyboardHeightChanged(keyboardHeight: Int, screenHeight: Int) {
        Log.d(logTag, "onNotifyKeyboardHeightChanged in pixels: $keyboardHeight")
        // A positive height creates the spacer on first use and resizes it afterwards. Zero or
        // less only shrinks an existing spacer to 0 and keeps it in place, so the next keyboard
        // appearance just resizes it again.
        if (keyboardHeight > 0) {
            // キーボードが表示されている場合、スペーサーの高さをキーボードの高さに合わせる
            if (keyboardSpacer == null) {
                val spacerLayoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    keyboardHeight
                )
                // The spacer's height is the reported keyboard height in pixels. It gets a
                // generated id because ConstraintSet.connect refers to views by id.
                keyboardSpacer = LinearLayout(rootActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = spacerLayoutParams
                    id = View.generateViewId() // `ConstraintSet` のために ID を設定

                    // 画面全体レイアウトにスペーサーを追加
                    emailChangeLayout?.addView(this)

                    // `ConstraintSet` で制約を更新
                    val constraintSet = ConstraintSet()
                    // The set is cloned after addView, so it reflects the layout's current
                    // children, including the spacer; applyTo then writes the changed constraints
                    // back to the layout.
                    constraintSet.clone(emailChangeLayout)
                    // The spacer is pinned to the parent's bottom and the contents' bottom to the
                    // spacer's top. With an 800 px keyboard, the contents therefore end 800 px
                    // above the screen bottom.
                    constraintSet.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                    constraintSet.connect(
                        R.id.contents_linearLayout,
                        ConstraintSet.BOTTOM,
                        id,
                        ConstraintSet.TOP
                    )
                    constraintSet.applyTo(emailChangeLayout)
                }
            } else {
                // スペーサーの高さを更新
                val layoutParams = keyboardSpacer!!.layoutParams
                // Reassigning layoutParams through the setter triggers a new layout pass; changing
                // the height on the existing object alone does not.
                layoutParams.height = keyboardHeight
                keyboardSpacer!!.layoutParams = layoutParams
            }
        } else {
            // キーボードが非表示の場合、スペーサーの高さを0に設定
            if (keyboardSpacer != null) {
                val layoutParams = keyboardSpacer!!.layoutParams
                // A height of 0 lets the contents' bottom constraint fall back to the parent's
                // bottom while the spacer stays attached.
                layoutParams.height = 0
                keyboardSpacer!!.layoutParams = layoutParams
            }
        }
    }

    /**
     * キーボードの表示状態が変化したときの処理
     * @param active Boolean // キーボードの表示状態
     */
    override fun onKeyboardVisibilityChanged(active: Boolean) {
        // When the keyboard closes, focus is requested on the root layout so the input field is no
        // longer the focused view.
        if (active.not()) {
            // キーボードが閉じたときにフォーカスを入力欄から画面全体レイアウトへ移す
            emailChangeLayout?.requestFocus()
        }
    }
}
