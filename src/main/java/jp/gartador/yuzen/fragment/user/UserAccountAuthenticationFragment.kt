/*
 * Shows the screen where the user enters an authentication code, and works in one of two modes
 * chosen from the fragment arguments: finishing signup or activating a changed email address.
 * onCreate reads the mode, and onCreateView gets the host activity and a fragment-scoped view
 * model, then builds every control through bindViews. onViewCreated hands state observation to
 * AuthObserverJob, onResume sets up the host chrome and a keyboard height observer, and onPause
 * resets the view model and drops that observer. Text watchers keep the register button's look in
 * step with the input, and a click validates the code before calling the view model. Keyboard
 * height changes resize a spacer at the bottom of the ConstraintLayout.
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
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import app.util.AppPreferences
import app.util.ButtonBinder
import app.util.InputValidator
import app.util.KeyboardHeightObserver

import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment
import jp.gartador.yuzen.fragment.ui.components.EmailInputView
import jp.gartador.yuzen.fragment.ui.components.InputFields
import jp.gartador.yuzen.fragment.ui.components.LayoutParamsHolder
import jp.gartador.yuzen.omiseapp.viewmodel.UserAccountRegisterViewModel

import kotlinx.coroutines.launch

/**
 * ユーザアカウント認証フラグメント
 * 認証コード入力画面
 */
class UserAccountAuthenticationFragment : AbstractCommonFragment(), KeyboardHeightObserver.KeyboardHeightListener {

	/**
	 * Assigned in onCreateView; every call goes through ?., so clicks made before assignment do
	 * nothing.
	 */
	internal var viewModel: UserAccountRegisterViewModel? = null
	/**
	 * Created in onResume only while null and set back to null in onPause, so each resume gets a
	 * fresh observer.
	 */
	private var keyboardWatcher: KeyboardHeightObserver? = null
	/**
	 * Created on the first positive keyboard height, reset by bindViews for each new view, and
	 * detached in onDestroy.
	 */
	private var keyboardSpacer: LinearLayout? = null
	private var authenticationLayout: ConstraintLayout? = null      // 画面全体のレイアウト
	private lateinit var authenticationCodeResendLinkText: TextView  // 認証コード再送link text
	private lateinit var authenticationCodeTitleText: TextView       // 認証コード入力項目titlebar
	private lateinit var authenticationCodeText : EmailInputView     // 認証コード入力項目
	private lateinit var authenticationCodeCheckTextView: TextView   // 認証コードエラーメッセージ
	private lateinit var registerButton: Button                      // 登録ボタン
	private lateinit var backButton: Button                          // 戻るボタン
	private lateinit var emailSettingsLinkText: TextView             // メール設定 link text


	/**
	 * Set in onCreateView by casting the activity, which throws if the host is not a
	 * RootActivityImpl; bindViews and onResume both depend on it.
	 */
	internal lateinit var rootActivity: RootActivityImpl

	// メール変更先モードで利用される場合に true になる
	private var fromEmailChange: Boolean = false
	// メール変更時に入力された新メールアドレス
	private var newEmail: String = ""

	// 登録ボタンの状態更新
	private fun updateRegisterButton() {
		// An invalid field gets the non-active drawable, grey text and no clicks; a valid field
		// gets the InputFields style and becomes clickable again.
		if (!isInputValid()) {
			registerButton.background = ContextCompat.getDrawable(rootActivity, R.drawable.round_delete_button_nonactive)
			registerButton.setTextColor(Color.parseColor("#A2A2A2"))
			registerButton.isClickable = false
		} else {
			InputFields.applyDeleteButtonStyle(rootActivity, registerButton)
			registerButton.isClickable = true
		}
	}

	// 入力項目が全部埋まっているか
	private fun isInputValid(): Boolean {
		val authCode = authenticationCodeText.text
		// Only checks that something non-blank was typed, so "  " gives false and "12ab" gives
		// true; the format itself is checked by InputValidator when the button is clicked.
		return !authCode.isNullOrEmpty() && !authCode.isBlank()
	}

	/**
	 * An empty field goes back to neutral and a filled one to active; showValidState calls this so
	 * that clearing an error also restores the right look.
	 */
	private fun applyInputState(input: EmailInputView) {
		if( input.text.isNullOrEmpty() ) {
			input.setNeutralState()
		} else {
			input.setActiveState()
		}
	}

	/**
	 * Shows or clears the field error as a side effect, and returns the result so that the
	 * register click can decide whether to call the view model.
	 */
	private fun checkAuthCodeAndShowResult(): Boolean {
		//  認証コードチェックNGの場合
		if ( !InputValidator.isValid(authenticationCodeText.text.toString())) {
			//  input項目に対するエラーメッセージの表示
			showErrorState( authenticationCodeText, authenticationCodeTitleText, authenticationCodeCheckTextView, getString(R.string.error_validation_auth_code) )
			return false
		}
		// 認証コードチェックOKの場合には項目エラーを解除する
		showValidState(authenticationCodeText, authenticationCodeTitleText, authenticationCodeCheckTextView)
		return true
	}

	// ユーザIDの解決（RootActivityのユーザ情報、空の場合はアプリIDから取得）
	private fun resolveUserId(): String {
		// The user ID from RootActivityImpl wins; only an empty one falls back to preferences
		// looked up by appId. It is resolved again on each click, so the latest value is used.
		var userId = RootActivityImpl.userInfo.userId
		if (userId.isEmpty()) {
			userId = AppPreferences.getInstance(context).getUserId(rootActivity.appId)
		}
		return userId
	}

	// 各種UI項目の初期化
	private fun bindViews(view: View) {

		// The !! throws at once if the inflated layout lacks this id, rather than failing later.
		authenticationLayout = view.findViewById(R.id.authentication_constraintLayout)!!
		// A spacer from an earlier view belonged to the old layout; clearing it makes the next
		// keyboard event build a new spacer inside this layout.
		keyboardSpacer = null

		//--------------------------------------------------------------------------------------------------------------------
		// 認証コード再送リクエストlink text
		//--------------------------------------------------------------------------------------------------------------------
		authenticationCodeResendLinkText = view.findViewById(R.id.authentication_code_resend_link_textView)!!
		val authenticationCodeResendLinkTextStr = getString(R.string.authentication_code_resend_link_text)
		// The resource text is wrapped in <u> so that it shows underlined like a link.
		authenticationCodeResendLinkText.text = HtmlCompat.fromHtml("<u>$authenticationCodeResendLinkTextStr</u>",HtmlCompat.FROM_HTML_MODE_COMPACT)
		ButtonBinder.bindClick(authenticationCodeResendLinkText) {
			// In email-change mode the resend asks for the email step to be republished; otherwise
			// it asks for the signup code again.
			if (fromEmailChange) {
				viewModel?.republishEmail(rootActivity.appId, resolveUserId())
			} else {
				viewModel?.republishCode(rootActivity.appId, resolveUserId())
			}
		}

		//--------------------------------------------------------------------------------------------------------------------
		// 認証コード入力項目
		//--------------------------------------------------------------------------------------------------------------------
		authenticationCodeTitleText = view.findViewById(R.id.authentication_code_input_title_textView)!!
		// 認証コード入力レイアウト
		val authenticationCodeLayout = view.findViewById<LinearLayout>(R.id.authentication_code_input_linearLayout)!!
		authenticationCodeText = InputFields.createNumberField(rootActivity, 10)
		authenticationCodeText.hint = getString(R.string.authentication_code_place_holder_text)
		val authenticationCodeTextParams = LayoutParamsHolder.createLinearParamsWithMargins(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT,
			0f,
			20f,
			0f,
			0f
		)
		// The field is created in code and added to the layout at runtime, not declared in the
		// XML.
		authenticationCodeLayout.addView(authenticationCodeText, authenticationCodeTextParams)
		// 認証コード入力時にエラー表示を解除する
		authenticationCodeText.addTextChangedListener( object: TextWatcher {
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
				// Any keystroke clears the error shown by a failed click, and applyInputState
				// picks neutral or active from the new text.
				showValidState(authenticationCodeText, authenticationCodeTitleText, authenticationCodeCheckTextView)
			}
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
			override fun afterTextChanged(s: Editable?) {}
		})
		// 認証コード入力項目の入力チェック
		// 認証コードは登録ボタン表示の要素とする。
		authenticationCodeText.addTextChangedListener( object: TextWatcher {
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
			override fun afterTextChanged(s: Editable?) {
				if (s!=null) {
					updateRegisterButton()
				}
			}
		})
		// 認証コードエラーメッセージ表示項目
		authenticationCodeCheckTextView = TextView(context).apply {
			setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
			gravity = Gravity.START
		}
		val authErrParams = LayoutParamsHolder.createLinearParamsWithMargins(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT,
			0f,
			5f,
			0f,
			0f
		)
		authenticationCodeLayout.addView(authenticationCodeCheckTextView, authErrParams)
		authenticationCodeCheckTextView.visibility = View.GONE

		//--------------------------------------------------------------------------------------------------------------------
		// 登録ボタン
		//--------------------------------------------------------------------------------------------------------------------
		registerButton = view.findViewById(R.id.do_register_button)!!
		ButtonBinder.bindClick(registerButton) {
			// Nothing is sent when validation fails; on success the typed code, appId and resolved
			// user ID go to activateEmail or completeSignup depending on the mode.
			if ( checkAuthCodeAndShowResult() ) {
				if (fromEmailChange) {
					viewModel?.activateEmail(rootActivity.appId,resolveUserId(), authenticationCodeText.text.toString())
				} else {
					viewModel?.completeSignup(rootActivity.appId,resolveUserId(), authenticationCodeText.text.toString())
				}
			}
		}
		//--------------------------------------------------------------------------------------------------------------------
		// 戻るボタン
		//--------------------------------------------------------------------------------------------------------------------
		backButton = view.findViewById(R.id.back_button)!!
		ButtonBinder.bindClick(backButton) {
			// Pops the activity's fragment back stack, returning to whatever screen pushed this
			// one.
			rootActivity.supportFragmentManager.popBackStack()
		}

		//--------------------------------------------------------------------------------------------------------------------
		// メール設定link text
		//--------------------------------------------------------------------------------------------------------------------
		emailSettingsLinkText = view.findViewById(R.id.email_settings_link_textView)!!
		val emailSettingsLinkTextStr = getString(R.string.register_email_settings_link_text)
		emailSettingsLinkText.text = HtmlCompat.fromHtml("<u>$emailSettingsLinkTextStr</u>",HtmlCompat.FROM_HTML_MODE_COMPACT)
		ButtonBinder.bindClick(emailSettingsLinkText) {
			val moveUrl = getString(R.string.register_email_settings_url)
			val bundle = Bundle()
			// The target URL travels under MOVE_URL, and REGIST is set to "1"; both go to the
			// "move_web" destination through fragmentNavigator.
			bundle.putString("MOVE_URL", moveUrl)
			bundle.putString("REGIST","1")
			fragmentNavigator.navigateTo(screenName, "move_web", bundle)
		}

		// Runs after all the bindings so that the button starts out disabled while the field is
		// empty.
		updateRegisterButton()
	}

	// input項目の有効状態表示
	private fun showValidState( input:EmailInputView, titleText: TextView, checkText: TextView ) {
		applyInputState(input)
		titleText.setTextColor(resources.getColor(R.color.colorBlack,null))
		checkText.visibility = View.GONE
	}

	// input項目のエラーメッセージ表示
	private fun showErrorState( input: EmailInputView, titleText: TextView, checkText: TextView, errorText: String ) {
		titleText.setTextColor(resources.getColor(R.color.colorEditTextErrorLine,null))
		showErrorMessage( checkText, errorText, resources.getColor(R.color.colorEditTextErrorLine,null) )
		input.setErrorState()
	}

	// 項目に対するエラーメッセージの表示
	fun showErrorMessage(textView: TextView, errorText: String, color: Int) {
		textView.visibility = View.VISIBLE
		textView.text = errorText
		textView.setTextColor(color)
	}

	//-----------------------------------------------------------------------------------------
	// キーボード制御
	//-----------------------------------------------------------------------------------------
	override fun onKeyboardHeightChanged( height: Int, orientation: Int ) {
		// A positive height means the keyboard is open; zero or less means it is closed.
		Log.d(screenName, "onNotifyKeyboardHeightChanged in pixels: $height")
		if( height>0) {
			// On the first opening the spacer is created with the keyboard's height and given a
			// generated id, so that ConstraintSet can refer to it.
			if( keyboardSpacer==null ) {
				// 画面要素の追加
				val lp = ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, height
				)
				// spacer用LinearLayoutを作成してレイアウトに追加
				val ll = LinearLayout(rootActivity)
				ll.orientation = LinearLayout.VERTICAL
				ll.layoutParams = lp
				ll.id = View.generateViewId()
				authenticationLayout?.addView(ll)

				// 制約を設定
				val cset = ConstraintSet()
				// The clone is taken after addView, so the new spacer is part of the constraints
				// that get applied.
				cset.clone(authenticationLayout)

				// spacerとViewの制約
				cset.connect(ll.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

				// Anchoring the attention block's bottom to the spacer's top lifts it above the
				// keyboard; for example, a 700px keyboard raises it 700px from the parent bottom.
				cset.connect(R.id.authentication_attention_info_linearLayout, ConstraintSet.BOTTOM, ll.id, ConstraintSet.TOP)

				// 設定を適用
				cset.applyTo(authenticationLayout)

				keyboardSpacer = ll
			} else {
				// spacerの高さをキーボードの高さに合わせる
				val lp = keyboardSpacer!!.layoutParams
				lp.height = height
				keyboardSpacer!!.layoutParams = lp
			}
		} else {
			// キーボードが閉じた場合、spacerの高さを0にする
			if( keyboardSpacer!=null ) {
				val lp = keyboardSpacer!!.layoutParams
				// The spacer is shrunk to 0 rather than removed, so the block falls back to the
				// parent bottom and the constraints are kept for the next opening.
				lp.height = 0
				keyboardSpacer!!.layoutParams = lp
			}
		}
	}

	override fun onFocusChanged( hasFocus:Boolean ) {
		if( !hasFocus ) {
			// Losing focus moves it to the root layout, so no input keeps focus.
			authenticationLayout?.requestFocus()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val args = arguments
		// True only when the key is present and its value is true; no arguments, or a missing key,
		// leaves signup mode.
		fromEmailChange = args?.containsKey("FROM_EMAIL_CHANGE") == true && args.getBoolean("FROM_EMAIL_CHANGE", false)
		newEmail = if (args != null && args.containsKey("NEW_EMAIL")) {
			// Falls back to an empty string when there are no arguments or the key is absent.
			args.getString("NEW_EMAIL","")
		} else {
			""
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		// Must run before bindViews, whose click handlers and views use rootActivity.
		rootActivity = activity as RootActivityImpl
		val factory = UserAccountRegisterViewModel.ViewModelFactory(rootActivity)
		// Scoped to this fragment through ViewModelProvider(this), so the instance is kept while
		// the fragment lives, even when its view is rebuilt.
		viewModel = ViewModelProvider(this, factory).get(UserAccountRegisterViewModel::class.java)
		val view = inflater.inflate(R.layout.fragment_user_account_authentication, container, false)
		bindViews(view)
		return view
	}

	override fun onDestroy() {
		super.onDestroy()

		// キーボード追従用スペーサーを解除する
		keyboardSpacer?.let { spacer ->
			if (spacer.parent != null) {
				(spacer.parent as ViewGroup).removeView(spacer)
			}
			// The spacer is detached from its parent first if it is still attached, then the
			// reference is dropped.
			keyboardSpacer = null
		}
	}

	override fun onPause() {
		super.onPause()

		// ViewModelの状態リセット
		viewModel?.resetState()

		// キーボード監視停止
		keyboardWatcher?.setListener(null)
		// The listener is cleared before the reference is dropped, so keyboard events stop
		// reaching this fragment.
		keyboardWatcher = null
	}

	override fun onResume() {
		super.onResume()

		//---------------------------------
		// 上位UIの表示
		//---------------------------------
		rootActivity.clearPendingFlag()

		// V2 フラグメントのボタンをOFFにする
		if( rootActivity.fragmentV2 != null ) {
			// Runs only when fragmentV2 exists; it sets the left and right nav icons and click
			// listeners and starts the background task with true.
			rootActivity.fragmentV2?.let {
				it.setLeftNavIcon(1)
				it.setLeftClickListener(1)
				it.setRightNavIcon(4)
				it.setRightClickListener(4)
				rootActivity.startBackgroundTask(true)
			}
		}
		// メインフラグメント
		if( rootActivity.mainFragment != null ) {
			// The main fragment is hidden only when the activity has one.
			rootActivity.setFragmentVisible(false)
		}

		//-----------------------------------------------------
		// Fragmentに関連付けてキーボードの展開状況を監視する
		//-----------------------------------------------------
		if( keyboardWatcher==null ) {
			// The fragment registers itself as listener before start, so it receives the first
			// height report.
			keyboardWatcher = KeyboardHeightObserver(rootActivity)
			keyboardWatcher?.let { watcher ->
				watcher.setListener(this)
				watcher.start()
			}
		}
	}

	/**
	 * Observation runs in the view lifecycle's scope rather than the fragment's, so it ends when
	 * the view is destroyed, and AuthObserverJob gets this fragment.
	 */
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		//------------------------------------------------------------
		// observe state
		//------------------------------------------------------------
		viewLifecycleOwner.lifecycleScope.launch {
			// Observation restarts each time the view's lifecycle reaches STARTED and stops below it.
			viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED,
				AuthObserverJob(this@UserAccountAuthenticationFragment)
			)
		}
	}
}
