/*
 * Shows the user questionnaire form and sends its answers either forward in the registration flow
 * or to the server as an edit. The "USER_INFO_EDIT" argument, read in onCreate, picks the mode
 * before bindViews sets which buttons are visible. onCreateView creates the ViewModel, builds the
 * form through QuestionFormController from the questions in omiseViewModel, and may request saved
 * answers. UserInfoEditObserver, started in onViewCreated, works with this fragment;
 * restoreQuestionAnswers puts the ViewModel's answers into the form. Between onResume and onPause
 * a KeyboardHeightObserver feeds onKeyboardHeightChanged, which keeps a spacer at the bottom of
 * infoLayout so the form stays above the keyboard.
 */
package jp.gartador.yuzen.fragment.user

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import app.model2.Questionnaire
import app.util.AppPreferences
import app.util.KeyboardHeightObserver
import util.onClick

import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment
import jp.gartador.yuzen.fragment.ui.components.InputFields
import jp.gartador.yuzen.omiseapp.viewmodel.UserInfoEditViewModel

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class UserInfoEditFragment : AbstractCommonFragment(), KeyboardHeightObserver.KeyboardHeightListener {
    // 親アクティビティ
    internal lateinit var rootActivity: RootActivityImpl

    // 設定編集/新規（false=フルUI, true=編集・更新UI）
    private var isEditMode: Boolean = false

    // ViewModel（画面単位）
    internal var userInfoViewModel: UserInfoEditViewModel? = null

    // 概要/リスト系ビュー
    private var infoLayout: ConstraintLayout? = null
    private lateinit var contentsView: LinearLayout
    private lateinit var explainText: TextView
    /**
     * Non-null only between onResume and onPause, so at most one observer reports heights to this
     * fragment at a time.
     */
    private var keyboardHeightProvider: KeyboardHeightObserver? = null
    /**
     * Created on the first positive keyboard height and added to infoLayout; onDestroyView removes
     * it and sets it back to null.
     */
    private var keyboardSpacer: LinearLayout? = null

    // ボタン類
    private lateinit var nextButton: Button
    private lateinit var skipButton: Button
    private lateinit var registerButton: Button  // 編集モード用
    private lateinit var backButton: Button      // 編集モード用

    // フォーム構築
    private var questions: Questionnaire? = null
    /**
     * Assigned in bindViews, so restoreQuestionAnswers, isQuestionsValid and updateSubmitButton
     * fail with an uninitialized-property error if called before onCreateView.
     */
    internal lateinit var userQuestionCreator: QuestionFormController

    // onCreate（初期化）
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { bundle ->
            if (bundle.containsKey("USER_INFO_EDIT")) {
                // If the arguments are null or lack the key, the flag stays false and the
                // registration buttons are shown.
                isEditMode = bundle.getBoolean("USER_INFO_EDIT", false)
            }
        }
    }

    // onCreateView（描画準備）
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Must be set before the factory and bindViews, because both use rootActivity.
        rootActivity = (activity as RootActivityImpl?)!!
        val factory = UserInfoEditViewModel.ViewModelFactory(
            rootActivity
        )
        // The ViewModel is scoped to this fragment, so answers held in it outlive a configuration
        // change of the view.
        userInfoViewModel = ViewModelProvider(this, factory)[UserInfoEditViewModel::class.java]
        val view = inflater.inflate(R.layout.fragment_user_info_edit, container, false)
        bindViews(view)

        // A user logged in to an account (user_ID is the installation's user from the start) has the
        // stored info fetched from the server; otherwise the answers are only reloaded when both the
        // temporary login ID and password are present and not blank.
        val userId = RootActivityImpl.user_data.user_ID
        if (userId.isNotEmpty() && AppPreferences.getInstance(rootActivity).isAppUserLogin(rootActivity.container_app_id)) {
            // すでにログイン済みの場合はユーザ情報を取得
            userInfoViewModel?.requestGetUserQuestion(rootActivity.container_app_id, RootActivityImpl.user_data.user_ID)
        } else {
            val hasLoginId = rootActivity.omiseViewModel.tempLoginId()?.isNotEmpty() == true && !rootActivity.omiseViewModel.tempLoginId().isNullOrBlank()
            val hasLoginPassword = rootActivity.omiseViewModel.tempLoginPassword()?.isNotEmpty() == true && !rootActivity.omiseViewModel.tempLoginPassword().isNullOrBlank()
            // For example, a stored login ID with a blank password sends no request, and the form
            // starts with no saved answers.
            if (hasLoginId && hasLoginPassword) {
                // 両方の値が設定済みの場合のみ取得
                userInfoViewModel?.requestGetUserQuestion()
            }
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs while the view lifecycle owner of the fragment is at least CREATED
            // and is cancelled when the view is destroyed, so the observer is attached once
            // per view creation rather than on every resume.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED, UserInfoEditObserver(this@UserInfoEditFragment))
        }
    }

    // onDestroyView（View破棄）
    override fun onDestroyView() {
        super.onDestroyView()

        // The spacer belongs to the destroyed view's infoLayout; clearing the reference lets the
        // next keyboard event build a new spacer in the new layout.
        keyboardSpacer?.let { spacer ->
            (spacer.parent as ViewGroup).removeView(spacer)
            keyboardSpacer = null
        }
    }

    // onPause（画面遷移/タスク停止）
    override fun onPause() {
        super.onPause()

        // Does nothing when no view in the activity has focus.
        hideKeyboard()

        userInfoViewModel?.resetState()

        // The listener is detached before the reference is dropped, so no height callbacks reach
        // the paused fragment; the null check in onResume then starts a new observer.
        keyboardHeightProvider?.setListener(null)
        keyboardHeightProvider = null
    }

    // onResume（画面復帰/表示更新）
    override fun onResume() {
        super.onResume()

        rootActivity.clearPendingFlag()

        // ツールバーの設定
        rootActivity.fragmentV2?.let { fragment ->

            fragment.setLeftNavIcon(1)
            fragment.setLeftClickListener(1)
            fragment.setRightNavIcon(4)
            fragment.setRightClickListener(4)

            rootActivity.startBackgroundTask(true)
        }

        rootActivity.mainFragment?.let { fragment ->
            rootActivity.setFragmentVisible(false)
        }

        if (keyboardHeightProvider == null) {
            // キーボードの高さを監視し、下部に余白を確保する
            keyboardHeightProvider = KeyboardHeightObserver(rootActivity)
            keyboardHeightProvider?.setListener(this)
            keyboardHeightProvider?.start()
        }
    }

    // View関連（内部専用）
    // バインド処理（Viewの取得/初期化）
    private fun bindViews(view: View) {
        infoLayout = view.findViewById<View>(R.id.info_constraintLayout) as ConstraintLayout

        contentsView = view.findViewById<View>(R.id.contents_linearLayout) as LinearLayout

        explainText = view.findViewById(R.id.input_information_explain_textView)!!

        // 次へ（新規）
        nextButton = view.findViewById<View>(R.id.next_button) as Button
        // Runs only after validation passes, stores any answers in the ViewModel as strings, and
        // navigates whether or not answers were stored.
        nextButton.onClick {
            // 入力内容チェック
            if (!isQuestionsValid()) return@onClick

            val saveJsonParams = JSONArray()
            val q1JsonObject = JSONObject()
            userQuestionCreator.saveAnswers(q1JsonObject, saveJsonParams)

            // 回答があれば保存情報を組み立て
            if (q1JsonObject.length() > 0) {
                val answer = JSONObject().apply {
                    put("answer", q1JsonObject)
                }
                // 回答をViewModelに保存
                userInfoViewModel?.storeAnswers(answer.toString(), saveJsonParams.toString())
            }

            // The favorite-shop step wins over the introduction guide, and the confirm screen is
            // the fallback; the skip button uses the same order.
            if (RootActivityImpl.appSession.isFavoriteAvailable()) {
                navigator.navigateTo(this.screenTag, "move_user_register_favorite_shop", null)
            } else if (RootActivityImpl.appSession.isIntroduction()) {
                navigator.navigateTo(this.screenTag, "move_introduction_guide", null)
            } else {
                navigator.navigateTo(this.screenTag, "move_user_register_confirm", null)
            }

        }
        // 登録をスキップ（新規）
        skipButton = view.findViewById<View>(R.id.skip_button) as Button
        skipButton.onClick {
            // Skipping clears the answers kept in omiseViewModel before the same navigation.
            rootActivity.omiseViewModel.clearAnswers()

            if (RootActivityImpl.appSession.isFavoriteAvailable()) {
                navigator.navigateTo(this.screenTag, "move_user_register_favorite_shop", null)
            } else if (RootActivityImpl.appSession.isIntroduction()) {
                navigator.navigateTo(this.screenTag, "move_introduction_guide", null)
            } else {
                navigator.navigateTo(this.screenTag, "move_user_register_confirm", null)
            }
        }
        // 登録（編集）
        registerButton = view.findViewById<View>(R.id.do_register_button) as Button
        // The update is sent only when at least one answer exists and user_ID is not empty; this
        // handler does not navigate.
        registerButton.onClick {
            // 入力内容チェック
            if (!isQuestionsValid()) return@onClick

            val saveJsonParams = JSONArray()
            val q1JsonObject = JSONObject()
            userQuestionCreator.saveAnswers(q1JsonObject, saveJsonParams)

            // 回答があれば保存情報を組み立ててサーバに更新
            if (q1JsonObject.length() > 0) {
                val answer = JSONObject().apply {
                    put("answer", q1JsonObject)
                }
                val memberId = RootActivityImpl.user_data.user_ID
                if (memberId.isNotEmpty()) {
                    userInfoViewModel?.requestUpdateUserQuestion(rootActivity.container_app_id, RootActivityImpl.user_data.user_ID, answer.toString(), saveJsonParams.toString())
                }
            }
        }
        // 戻る（編集）
        backButton = view.findViewById<View>(R.id.back_button) as Button
        backButton.onClick {
            // 前画面に戻る
            rootActivity.supportFragmentManager.popBackStack()
        }

        // ボタン状態
        if (isEditMode) {
            explainText.visibility = View.GONE
            nextButton.visibility = View.GONE
            skipButton.visibility = View.GONE
            registerButton.visibility = View.VISIBLE
            backButton.visibility = View.VISIBLE
        } else {
            explainText.visibility = View.VISIBLE
            nextButton.visibility = View.VISIBLE
            skipButton.visibility = View.VISIBLE
            registerButton.visibility = View.GONE
            backButton.visibility = View.GONE
        }

        // 質問データを取得
        if (rootActivity.omiseViewModel.questionResponse() != null) {
            rootActivity.omiseViewModel.questionResponse()?.let {
                questions = Questionnaire(it.questions())
            }
        }

        // 質問フォーム作成
        userQuestionCreator = QuestionFormController(rootActivity, this@UserInfoEditFragment, contentsView, questions)
        // Placeholder color, active button color from InputFields, and a fixed opaque white as the
        // third color.
        val colors = QuestionFormController.CheckBoxColors( InputFields.getPlaceholderColorHex(rootActivity), InputFields.getActiveButtonColorHex(rootActivity), "#FFFFFFFF")
        userQuestionCreator.setColors(colors)
        // Each answer change restyles the submit button through updateSubmitButton.
        userQuestionCreator.setListener(object : QuestionFormController.QuestionChangeListener {
            override fun onChanged() { updateSubmitButton() }
        })

        // 質問フォーム描画
        userQuestionCreator.createQuestionViews()

        // Styles the button once before any answer changes.
        updateSubmitButton()
    }

    internal fun restoreQuestionAnswers() {
        // The answers may be null when the ViewModel holds none; how null is handled is up to
        // applyAnswers.
        userQuestionCreator.applyAnswers(userInfoViewModel?.answers)
    }

    internal fun updateSubmitButton() {
        // 有効スタイル（必須/任意に関わらず常時有効）
        if (isEditMode) {
            // Only the button visible in the current mode is styled; it stays clickable whatever
            // the answers are.
            InputFields.applyDeleteButtonStyle(rootActivity, registerButton)
            registerButton.setClickable(true)
        } else {
            InputFields.applyDeleteButtonStyle(rootActivity, nextButton)
            nextButton.setClickable(true)
        }
    }

    internal fun isQuestionsValid(): Boolean {
        // Both submit handlers return early when this is false.
        return userQuestionCreator.validateAll()
    }

    private fun hideKeyboard() {
        activity?.currentFocus?.let { focus ->
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.hideSoftInputFromWindow(focus.windowToken, 0)
        }
    }

    // キーボードの高さが変更されたときにキーボードと重ならないようにする
    // キーボード表示/非表示で下部の余白を更新
    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        Log.d(screenTag, "onNotifyKeyboardHeightChanged in pixels: $height")

        // The first positive height creates and constrains the spacer, a later positive height
        // resizes it, and zero or below shrinks it to 0.
        if (height > 0) {
            if (keyboardSpacer == null) {
                // For a height of 800 the spacer is full width and 800 px tall.
                val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
                keyboardSpacer = LinearLayout(rootActivity).apply {
                    this.orientation = LinearLayout.VERTICAL
                    layoutParams = params
                    // A generated id is needed because ConstraintSet links views by id.
                    id = View.generateViewId()
                }
                infoLayout?.addView(keyboardSpacer)

                val constraints = ConstraintSet()
                // Cloning keeps the layout's existing constraints, and the spacer must already be
                // added to infoLayout before its constraints are applied.
                constraints.clone(infoLayout)
                constraints.connect(
                    keyboardSpacer!!.id,
                    ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM
                )
                // Ties the bottom of spaceEnd to the top of the spacer, so content down to
                // spaceEnd ends above the keyboard.
                constraints.connect(
                    R.id.spaceEnd,
                    ConstraintSet.BOTTOM, keyboardSpacer!!.id, ConstraintSet.TOP
                )
                constraints.applyTo(infoLayout)

            } else {
                val params = keyboardSpacer!!.layoutParams
                params.height = height
                keyboardSpacer!!.layoutParams = params
            }
        } else {
            // The spacer is kept at height 0 rather than removed, so its constraints stay and the
            // next keyboard show only resizes it.
            if (keyboardSpacer != null) {
                val params = keyboardSpacer!!.layoutParams
                params.height = 0
                keyboardSpacer!!.layoutParams = params
            }
        }
    }

    override fun onKeyboardVisibilityChanged(visible: Boolean) {
        // When the keyboard hides, focus is requested on infoLayout so the input field that held
        // it can lose focus.
        if (visible != true) {
            infoLayout?.requestFocus()
        }
    }
}
