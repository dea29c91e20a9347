/*
 * Shows the registration confirmation screen and wires its buttons to navigator destinations. An
 * integer string resource decides the layout: either a title with register and skip buttons, or a
 * lone start button. onCreateView stores the hosting activity and binds the views. onResume relies
 * on that stored activity to clear its pending flag, set up the navigation bar and hide the main
 * fragment when one exists.
 */
package jp.gartador.yuzen.fragment.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.util.ButtonBinder
import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment

class RegisterConfirmFragment : AbstractCommonFragment() {
    /**
     * Assigned in onCreateView and read in onResume; reading it before onCreateView has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rootActivity: RootActivityImpl
    private lateinit var titleTextView: TextView
    private lateinit var registerButton: Button
    private lateinit var startButton: Button
    private lateinit var skipButton: Button

    private fun bindViews(view: View) {
        //region View

        //region TextView
        titleTextView = view.findViewById<View>(R.id.register_confirm_title_textView) as TextView
        //endregion TextView

        //region Button
        registerButton = view.findViewById<View>(R.id.do_register_button) as Button
        // Registering goes to "move_user_account_register" with no bundle, unlike the other two
        // buttons.
        ButtonBinder.bind(registerButton) { navigator.navigateTo(screenName, "move_user_account_register", null) }

        startButton = view.findViewById<View>(R.id.start_button) as Button
        ButtonBinder.bind(startButton) { navigator.navigateWithBundle(screenName, "member_regist", Bundle()) }

        skipButton = view.findViewById<View>(R.id.skip_button) as Button
        // Skip shares the start button's destination and empty bundle; the branch below never
        // shows both at once.
        ButtonBinder.bind(skipButton) { navigator.navigateWithBundle(screenName, "member_regist", Bundle()) }
        //endregion Button

        val useAccountLogin = Integer.parseInt(getString(R.string.use_account_login))
        // The resource must hold integer text, or parseInt throws NumberFormatException; 1 shows
        // the title, register and skip, while any other value, such as 0, leaves only the start
        // button.
        if (useAccountLogin == 1) {
            //region TextView表示
            titleTextView.visibility = View.VISIBLE
            //endregion TextView表示

            //region Button表示
            startButton.visibility = View.GONE
            registerButton.visibility = View.VISIBLE
            skipButton.visibility = View.VISIBLE
            //endregion Button表示
        } else {
            //region TextView非表示
            titleTextView.visibility = View.GONE
            //endregion TextView非表示

            //region Button表示
            startButton.visibility = View.VISIBLE
            registerButton.visibility = View.GONE
            skipButton.visibility = View.GONE
            //endregion Button表示
        }
        //endregion View
    }

    /**
     * @param savedInstanceState Bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        //region 変数

        val rootActivity = activity as RootActivityImpl
        this.rootActivity = rootActivity

        //endregion 変数

        val view = inflater.inflate(R.layout.fragment_user_register_confirm, container, false)

        //region 前処理

        bindViews(view)

        //endregion 前処理

        return view
    }
    /**
     * 破棄する時呼び出される。
     */
    override fun onDestroy() {
        super.onDestroy()

    }
    /**
     * フリーズする時呼び出される。
     */
    override fun onPause() {
        super.onPause()

    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, whether or not the navigation bar or main fragment exist.
        rootActivity.clearPendingFlag()

        // When the navigation bar fragment exists, callAttempts is reset to 0 and each side gets
        // its icon and matching click listener before the background task starts.
        if (rootActivity.fragmentV2 != null) {
            rootActivity.callAttempts = 0
            rootActivity.fragmentV2.setLeftNavIcon(3)
            rootActivity.fragmentV2.setLeftClickListener(3)

            rootActivity.fragmentV2.setRightNavIcon(4)
            rootActivity.fragmentV2.setRightClickListener(4)

            rootActivity.startBackgroundTask(true)
        }

        // The main fragment is hidden only when the activity holds one.
        if (rootActivity.mainFragment != null) {
            rootActivity.setFragmentVisible(false)
        }
    }

}
