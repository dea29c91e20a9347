/*
 * Shows one of three completion screens after the account and password flows, chosen by the
 * COMPLETE_TYPE argument, and connects its single button to a navigation event sent through
 * fragmentListener. onCreateView first reads the arguments, then marks the host's header for this
 * layout through isH7Flag and swallows the back key for the lifetime of the view. bindViews then
 * fills the content area with the shared completion layout and overrides its texts for the chosen
 * variant. onResume configures the host footer's left and right buttons from LEFT_NAVI_HIDE and
 * BACK_SETTINGS and starts the background task, and onDestroy clears isH7Flag again. The argument
 * fields must be read before bindViews runs, because it branches on completeType.
 */
package jp.gartador.yuzen.fragment.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback

import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment
import jp.gartador.yuzen.fragment.ui.components.InputFields

// 本会員登録完了画面（H_7)
class UserAccountCompleteFragment : AbstractCommonFragment() {
    /**
     * Host activity, assigned at the start of onCreateView and read again in onResume and
     * onDestroy.
     */
    private lateinit var rootActivity: RootActivityImpl
    private lateinit var headerTitleTextView: TextView
    /**
     * Points at the action button of whichever variant was inflated last, since each show method
     * reassigns it.
     */
    private var doActionButton: Button? = null
    private var contentsLayout: LinearLayout? = null

    private var leftNaviHide: Boolean = false
    /**
     * Read from COMPLETE_TYPE. 0, which is also the default when the key is absent, shows the
     * authentication screen, 1 the password-changed screen and 2 the reset mail-sent screen. For
     * any other value no show method runs, so the content area and header title stay as the layout
     * defines them.
     */
    private var completeType: Int = 0
    /**
     * When true and the left navigation is visible, the left button gets listener code 10
     * (settings) instead of plain back.
     */
    private var backSettings: Boolean = false

    /**
     * 認証完了画面表示
     */
    private fun showAuthenticationComplete(){
        // コンテンツ表示削除
        contentsLayout?.apply {
            // Clearing first leaves only one completion layout in the area. The inflate below
            // passes contentsLayout as its root, so the layout is attached to it and the returned
            // view is contentsLayout itself, which findViewById then searches. apply returns its
            // receiver, so the early return happens only when contentsLayout is null.
            removeAllViews()
        } ?: return

        // タイトル表示
        headerTitleTextView.text = getString(R.string.authentication_title_text)

        // コンテンツ表示作成
        val inflateView = layoutInflater.inflate(R.layout.fragment_user_account_inflate_complete, contentsLayout)

        // ログイン画面へ遷移ボタン
        doActionButton = inflateView.findViewById<View>(R.id.do_action_button) as Button
        // スタイルを設定
        InputFields.applyDeleteButtonStyle(rootActivity, doActionButton!!)
        // This variant and the password changed one go to the login screen; the reset's e-mail sent
        // one goes on to the code and the new password.
        doActionButton?.setOnClickListener{
            //  「ログイン」画面へ遷移
            fragmentListener.onFragmentEvent(fragmentTag, "move_user_account_login", null)
        }
    }

    /**
     * パスワード変更完了画面表示
     */
    private fun showPasswordResetComplete(){
        // コンテンツ表示削除
        contentsLayout?.apply {
            // Uses the same clearing and early return as the authentication variant, and then
            // gives the two shared TextViews the changed-password wording.
            removeAllViews()
        } ?: return

        // タイトル表示
        headerTitleTextView.text = getString(R.string.password_reset_title_text)

        // コンテンツ表示作成
        val inflateView = layoutInflater.inflate(R.layout.fragment_user_account_inflate_complete, contentsLayout)

        // メッセージを変更
        (inflateView.findViewById<View>(R.id.complete_explain_textView) as TextView).apply {
            text = getString(R.string.register_complete_title)
        }
        (inflateView.findViewById<View>(R.id.complete_info_textView) as TextView).apply {
            text = getString(R.string.password_change_complete_text)
        }

        // ログイン画面へ遷移ボタン
        doActionButton = inflateView.findViewById<View>(R.id.do_action_button) as Button
        // スタイルを設定
        InputFields.applyDeleteButtonStyle(rootActivity, doActionButton!!)
        doActionButton?.setOnClickListener{
            //  「ログイン」画面へ遷移
            fragmentListener.onFragmentEvent(fragmentTag, "move_user_account_login", null)
        }
    }

    /**
     * パスワード変更用メール送信完了画面
     */
    private fun showPasswordResetCheckEmail(){
        // コンテンツ表示削除
        contentsLayout?.apply {
            removeAllViews()
        } ?: return

        // タイトル表示
        headerTitleTextView.text = getString(R.string.password_reset_title_text)

        // コンテンツ表示作成
        val inflateView = layoutInflater.inflate(R.layout.fragment_user_account_inflate_complete, contentsLayout)

        // メッセージを変更
        (inflateView.findViewById<View>(R.id.complete_explain_textView) as TextView).apply {
            text = getString(R.string.password_reset_complete_title_text)
        }
        (inflateView.findViewById<View>(R.id.complete_info_textView) as TextView).apply {
            text = getString(R.string.password_reset_check_email_text)
        }

        // ログイン画面へ遷移ボタン
        doActionButton = inflateView.findViewById<View>(R.id.do_action_button) as Button
        // スタイルを設定
        InputFields.applyDeleteButtonStyle(rootActivity, doActionButton!!)
        // Unlike the two login-bound variants, this forwards the fragment's own arguments bundle
        // unchanged, so whatever the caller supplied reaches the next screen.
        doActionButton?.setOnClickListener{
            //  the reset's second step: the mailed code and the new password
            fragmentListener.onFragmentEvent(fragmentTag, "move_user_account_password_change", arguments)
        }
    }

    /**
     * View生成
     */
    private fun bindViews(view: View) {
        // コンテンツ表示領域
        contentsLayout = view.findViewById<View>(R.id.contents_linearLayout) as LinearLayout
        // ヘッダーテキスト
        headerTitleTextView = view.findViewById<View>(R.id.header_textView) as TextView

        // Example: arguments with COMPLETE_TYPE=2 make completeType 2, so only
        // showPasswordResetCheckEmail runs. headerTitleTextView must be bound above this point
        // because every show method writes to it.
        if(completeType == 0) {
            // 入会完了　会員認証完了画面
            showAuthenticationComplete()
        }
        else if(completeType == 1) {
            // パスワード変更完了画面
            showPasswordResetComplete()
        }
        else if(completeType == 2) {
            // パスワード変更・確認メール送信完了
            showPasswordResetCheckEmail()
        }
    }

    /**
     * Back Pressedのオーバーライド
     */
    class BackPressedCallback(enabled: Boolean) : OnBackPressedCallback(enabled) {
        // 端末のBackが押下された時、何もしない
        override fun handleOnBackPressed() {}
    }

    /**
     * Only delegates; all setup happens in onCreateView, where the viewLifecycleOwner needed for
     * the back callback exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Viewオブジェクト生成
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // 呼び出し元のアクティビティを
        rootActivity = (activity as RootActivityImpl?)!!

        // ヘッダーレイアウトをH_7に変換するフラグをtrueに設定
        rootActivity.isH7Flag = true

        /**
         * Back Pressed設定
         * スタックを辿らないようにbackされたら何もしない
         */
        rootActivity.onBackPressedDispatcher.addCallback(viewLifecycleOwner, BackPressedCallback(rootActivity.isH7Flag))

        // Navigationから、「左メニューを非表示にするか」をBundleで受け取る
        leftNaviHide = arguments?.takeIf {
            // A missing bundle or a missing key falls back to false through the trailing elvis,
            // and the next two arguments use the same pattern.
            it.containsKey("LEFT_NAVI_HIDE")
        }?.getBoolean("LEFT_NAVI_HIDE", false)?: false

        //　Navigationから、パラメータチェック
        completeType = arguments?.takeIf {
            it.containsKey("COMPLETE_TYPE")
        }?.getInt("COMPLETE_TYPE", 0)?: 0

        // 「設定」を表示
        backSettings = arguments?.takeIf {
            it.containsKey("BACK_SETTINGS")
        }?.getBoolean("BACK_SETTINGS", false)?: false

        // レイアウトを取得
        val view = inflater.inflate(R.layout.fragment_user_account_change_complete, container, false)

        // Viewのバインド
        bindViews(view)

        // The returned view already holds the chosen variant's content, because bindViews ran on
        // it before the view was attached.
        return view
    }

    /**
     * Viewオブジェクト破棄
     * 会員ページを破棄するときにフラグをfalseに設定
     */
    override fun onDestroy() {
        // Undoes the isH7Flag set in onCreateView, so the host can restore its header once this
        // fragment is gone.
        super.onDestroy()

        // ヘッダーレイアウトをH_1に戻すフラグをfalseに設定
        rootActivity.isH7Flag = false
    }

    /**
     * 画面一時停止
     * 他の画面に遷移したり、スリープ時にコール
     */
    override fun onPause() {
        super.onPause()
    }

    /**
     * Fragmentが表示されたとき、処理を実行
     */
    override fun onResume() {
        super.onResume()

        // リロードの実行中は各ダイアログを表示しないようにフラグをクリアする
        rootActivity.clearPendingFlag()

        // 共通フッター設定
        val footer = rootActivity.fragmentV2

        // When the host has no fragmentV2 footer, both button setups and startBackgroundTask are
        // skipped.
        if (footer != null) {
            // Only the hidden-navigation branch resets callAttempts to 0. The numeric icon and
            // listener codes are passed through to the footer unchanged.
            if (leftNaviHide == true){
                // 左メニューアイコンを非表示にする
                // バックキー連打対応
                rootActivity.callAttempts = 0
                // 左メニューアイコンを非表示
                footer.setLeftNavIcon(3)
                footer.setLeftClickListener(3)
            }
            else{
                // 前の画面に戻るボタンに変更
                footer.setLeftNavIcon(1)
                if(backSettings == false){
                    // バックキーで前の画面に戻る
                    footer.setLeftClickListener(1)
                }
                else{
                    // 設定を表示
                    footer.setLeftClickListener(10)
                }
            }

            // 右側ボタンを設定
            footer.setRightNavIcon(4)
            // The right button gets the same code 4 whichever left-button branch ran.
            footer.setRightClickListener(4)

            // アプリ非同期実行制御（background)
            rootActivity.startBackgroundTask(true)
        }

        // setFragmentVisible(false) runs only when the host has a mainFragment.
        rootActivity.mainFragment?.apply {
            // フラグをfalseに変更
            rootActivity.setFragmentVisible(false)
        }
    }

    companion object {
    }
}
