/*
 * Builds a settings screen as one RecyclerView whose rows are positions computed at run time, and
 * sends taps on those rows to other screens, to web pages, to a share intent or to a news-delivery
 * toggle. onCreateView starts a token check on the view model, creates the adapter and list,
 * installs the click handler and calls assignRowIndices. assignRowIndices numbers every visible
 * row and stores -1 for hidden ones. The adapter and the click handler both compare positions
 * against these shared index fields, so a new row must be added to the numbering, the type, bind
 * and selectability checks, and the click branches. When the view model reports Success,
 * onViewCreated records the login state and renumbers the rows; onResume sets up the navigation
 * bar and rebinds the list.
 */
package jp.gartador.yuzen.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.gartador.yuzen.fragment.ui.cells.CellType
import jp.gartador.yuzen.fragment.ui.cells.HeaderCell
import jp.gartador.yuzen.fragment.ui.cells.SectionCell
import jp.gartador.yuzen.fragment.ui.cells.TextArrowCell
import jp.gartador.yuzen.fragment.ui.cells.TextCheckCell
import jp.gartador.yuzen.fragment.ui.cells.TextValueCell
import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment
import jp.gartador.yuzen.common.method.CommonMethod
import jp.gartador.yuzen.fragment.ui.components.FavoriteShopListView
import jp.gartador.yuzen.fragment.ui.components.LayoutParamsHolder
import jp.gartador.yuzen.omiseapp.viewmodel.ApiResult
import jp.gartador.yuzen.omiseapp.viewmodel.UserSettingViewModel
import kotlinx.coroutines.launch
import favorite.FavoriteShopData

/**
 * 設定画面の実装クラス
 */
class SettingsFragment : AbstractCommonFragment() {
    /**
     * Set from activity in onCreateView; onResume and the adapter read it, so neither may run
     * before onCreateView has run.
     */
    private lateinit var rootActivity: RootActivityImpl
    private lateinit var fragmentView: View
    private lateinit var listAdapter: SettingsAdapter
    private lateinit var listView: FavoriteShopListView

    /**
     * Created in onCreateView with a factory that takes the root activity; onViewCreated collects
     * its uiState and onPause calls reset on it.
     */
    private var settingsViewModel: UserSettingViewModel? = null
    /**
     * Stays false until uiState reports Success with data true; it hides the login block, picks
     * the account-change label and is passed on as USER_LOGIN.
     */
    private var userLoggedIn = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // logTag is passed as the first argument of every navigateTo and onAppEvent call made from
        // this screen.
        logTag = "SettingsFragment"

        // The cast throws ClassCastException when the host activity is not a RootActivityImpl.
        rootActivity = activity as RootActivityImpl

        //ViewModel生成時の引数設定
        val factory = UserSettingViewModel.Factory(rootActivity)

        //UserSetting用ViewModel取得
        settingsViewModel = ViewModelProvider(this, factory)[UserSettingViewModel::class.java]

        // The check starts before the view exists; its answer is read later through uiState in
        // onViewCreated, which then reruns assignRowIndices.
        settingsViewModel?.requestVerifyToken(rootActivity.container_app_id, RootActivityImpl.user_data.user_ID)

        // The adapter must exist before assignRowIndices runs, because that method ends by calling
        // listAdapter.notifyDataSetChanged().
        listAdapter = SettingsAdapter(rootActivity)

        fragmentView = FrameLayout(rootActivity).apply {
            // The color string has alpha 00, so the container background is fully transparent.
            setBackgroundColor(Color.parseColor("#00f0f0f0"))

            // リスト表示設定
            listView = FavoriteShopListView(rootActivity).apply {
                layoutManager = LinearLayoutManager(
                    this@SettingsFragment.context,
                    LinearLayoutManager.VERTICAL,
                    false
                )
                isVerticalScrollBarEnabled = false
            }
            addView(
                listView,
                LayoutParamsHolder.ComponentParamsFactory.create(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            // The adapter reports rowCount, which is still 0 here until assignRowIndices runs at
            // the end of onCreateView.
            listView.adapter = listAdapter
            listView.setOnItemClickListener(object : FavoriteShopListView.OnItemClickListener {
                override fun onItemClick(view: View?, i: Int) {
                    // Taps with no view, or on a disabled cell, are ignored.
                    view ?: return
                    if (!view.isEnabled) return
                    // element holds the news-publish state from before the tap; it stays false for
                    // every other row, and only the check cell below uses it.
                    var element = false

                    // Each branch matches a position stored by assignRowIndices; hidden rows hold
                    // -1, so they match no real adapter position.
                    when (i) {
                        favoriteShopRow -> {
                            // Navigation happens only when at least one of the two favorite flags
                            // is on; the `or` operator evaluates both calls.
                            if (RootActivityImpl.appSession.isFavoriteShopFlag() or RootActivityImpl.appSession.isFavoriteShopCategoryFlag()) {
                                // 登録店舗一覧
                                listener.navigateTo(logTag, "move_user_favorite_shop", null)
                            }
                        }
                        accountChangeRow -> {
                            // お客様情報の登録/ 変更
                            val bundle = Bundle()
                            // The next screen learns whether the token check reported a logged-in
                            // user.
                            bundle.putBoolean("USER_LOGIN", userLoggedIn)
                            listener.navigateTo(logTag, "move_user_account_change", bundle)
                        }
                        birthdayRow -> {
                            // お誕生日情報の登録
                            listener.navigateTo(logTag, "move_user_birthday_registration", null)
                        }
                        transferSettingsRow -> {
                            // 引き継ぎ情報登録画面へ遷移
                            listener.navigateTo(logTag, "move_settingtrans", null)
                        }
                        transferRow -> {
                            // データ復元
                            listener.navigateTo(logTag, "move_transfer", null)
                        }
                        loginRow, registerRow -> {
                            // ユーザーログイン
                            if (i == loginRow) {
                                // With members login, the login row opens a web page through
                                // openWebCommonAuth instead of the in-app login screen.
                                if (rootActivity.useMembersLogin) {
                                    // メンバーズへ遷移
                                    val moveId =
                                        String.format("%1$07d", RootActivityImpl.user_data.user_ID.toInt())
                                    val membersUrl = RootActivityImpl.current_app.getMembersUrl()
                                    var moveUrl = "$membersUrl"
                                    // The padded ID is appended as a query parameter: a base of
                                    // "page?a=1" becomes "page?a=1&members=0000123", and a base
                                    // with no "?" gets "?members=0000123".
                                    moveUrl += if (membersUrl.contains("?") && !membersUrl.contains("&members")) {
                                        "&members=$moveId"
                                    } else {
                                        "?members=$moveId"
                                    }
                                    rootActivity.openWebCommonAuth(moveUrl, 5)
                                } else {
                                    listener.navigateTo(logTag, "move_user_account_login", null)
                                }
                            } else {
                                // ユーザー新規登録
                                listener.navigateTo(logTag, "move_user_account_register", null)
                            }
                        }
                        faqRow -> {
                            // よくある質問
                            val faqPageUrl = RootActivityImpl.current_app.FAQ_PAGE_URL
                            // A configured FAQ URL opens in the in-app web screen; a null or empty
                            // one falls back to the native FAQ screen.
                            if (!faqPageUrl.isNullOrEmpty()) {
                                navigateWeb(faqPageUrl)
                            } else {
                                listener.navigateTo(logTag, "move_faq", null)
                            }
                        }
                        howToRow -> {
                            // 使い方
                            if (RootActivityImpl.appSession.isIntroduction()) {
                                val bundle = Bundle()
                                bundle.putBoolean("IS_HOW_TO_USE", true)
                                listener.navigateTo(logTag, "move_introduction_guide", bundle)
                            } else {
                                val howtoPageUrl = RootActivityImpl.current_app.HOWTO_PAGE_URL
                                if (!howtoPageUrl.isNullOrEmpty()) {
                                    navigateWeb(howtoPageUrl)
                                } else {
                                    listener.navigateTo(logTag, "move_howto", null)
                                }
                            }
                        }
                        tellFriendRow -> {
                            // メッセージの作成
                            val introduceTop = getString(R.string.dialog_introduce_top)
                            val introduceCenter = getString(R.string.dialog_introduce_center)
                            val introduceLast = getString(R.string.dialog_introduce_last)
                            // trimIndent drops the blank first and last lines made by the leading
                            // and trailing "\n". The shared text is then app name, introduceTop, a line
                            // with the app URL, introduceCenter, the user ID in parentheses, and introduceLast.
                            val shareText = "\n${RootActivityImpl.appSession.getAppName()}$introduceTop\n${RootActivityImpl.appSession.getAppUrl()}$introduceCenter(${RootActivityImpl.user_data.user_ID})$introduceLast\n".trimIndent()

                            // 投稿
                            val intent = Intent()
                            // An implicit ACTION_SEND intent with plain text lets any app that
                            // accepts shared text receive the message.
                            intent.action = Intent.ACTION_SEND
                            intent.type = "text/plain"
                            intent.putExtra(Intent.EXTRA_TEXT, shareText)
                            startActivity(intent)
                        }
                        contactRow -> {
                            // お問い合わせ画面へ
                            if (RootActivityImpl.appSettings.omiseSearchEnabled &&
                                RootActivityImpl.appSettings.gnoteEnabled) {
                                // The gnote contact screen, with IS_APP_OMISE_SEARCH set, is used
                                // only when both the shop-search and gnote settings are on;
                                // otherwise the plain contact screen opens.
                                val bundle = Bundle()
                                bundle.putBoolean("IS_APP_OMISE_SEARCH", true)
                                listener.navigateTo(logTag, "move_contact_gnote", bundle)
                            } else {
                                listener.navigateTo(logTag, "move_contact", null)
                            }
                        }
                        licenseRow -> {
                            // ライセンス
                            listener.navigateTo(logTag, "move_license", null)
                        }
                        privacyRow -> {
                            // 利用規約
                            listener.navigateTo(logTag, "move_rule", null)
                        }
                        termsRow -> {
                            // プライバシーポリシー
                            listener.navigateTo(logTag, "move_privacy", null)
                        }
                        newsPublishRow -> {
                            // The stored flag is flipped first, then the new value is sent as 1
                            // for on or 0 for off; for example, a stored true becomes false and
                            // PUBLISH_UPDATE carries NEWS_PUBLISH 0.
                            element = RootActivityImpl.user_data.isNewsPublish()
                            val bundle = Bundle()
                            if (element) {
                                RootActivityImpl.user_data.setNewsPublish(false)
                                bundle.putInt("NEWS_PUBLISH", 0)
                            } else {
                                RootActivityImpl.user_data.setNewsPublish(true)
                                bundle.putInt("NEWS_PUBLISH", 1)
                            }
                            // 配信設定の変更を通知
                            listener.onAppEvent(logTag, "PUBLISH_UPDATE", bundle)
                        }
                    }

                    // The check mark is set here instead of rebinding the row: element is the old
                    // state, so !element is the new one.
                    if (view is TextCheckCell) {
                        view.setChecked(!element)
                    }
                }

                // Shared by the FAQ and how-to rows: the URL goes under MOVE_URL, with ACCESS and
                // SETTING both "1", to the move_web destination.
                private fun navigateWeb(url: String) {
                    val bundle = Bundle()
                    bundle.putString("MOVE_URL", url)
                    bundle.putString("ACCESS", "1")
                    bundle.putString("SETTING", "1")
                    listener.navigateTo(logTag, "move_web", bundle)
                }
            })
        }

        //リスト表示の行位置設定
        assignRowIndices()

        // assignRowIndices has already filled rowCount, so the list has its rows from the first
        // layout.
        return fragmentView
    }

    /**
     * View生成時の処理
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The collector below is tied to the view lifecycle, so it stops when the view is
        // destroyed and starts again for a new view.
        super.onViewCreated(view, savedInstanceState)

        //ライフサイクルスコープを設定し、ViewのCREATED状態の間
        //実行されるように設定
        viewLifecycleOwner.lifecycleScope.launch {
            // The answer of requestVerifyToken: the log-in and register rows and the account-change
            // label follow whether the user is logged in.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                // Only Success changes anything; other ApiResult values are ignored. Comparing
                // data with true treats null or false as logged out, and the renumbering then adds
                // or removes the login and register rows.
                settingsViewModel?.uiState?.collect { state ->
                    if (state is ApiResult.Success) {
                        userLoggedIn = state.data == true
                        assignRowIndices()
                    }
                }
            }
        }
    }

    /**
     * Each pause calls reset on the view model; any later uiState value is still handled by the
     * collector started in onViewCreated.
     */
    override fun onPause() {
        super.onPause()

        //ViewModelの状態をリセット
        settingsViewModel?.reset()
    }

    override fun onResume() {
        super.onResume()
        rootActivity.clearPendingFlag()
        rootActivity.callAttempts = 10

        // The bar is set up only when fragmentV2 exists: each slot uses setNavIcon and
        // setNavClickListener with its item index when that index is 0 or more, and otherwise
        // falls back to the left call with 0 or the right call with 2.
        val fragmentV2 = rootActivity.fragmentV2
        if (fragmentV2 != null) {
            if (firstItemIndex >= 0) {
                fragmentV2.setNavIcon(firstItemIndex, 0)
                fragmentV2.setNavClickListener(firstItemIndex, 0)
            } else {
                fragmentV2.setLeftNavIcon(0)
                fragmentV2.setLeftClickListener(0)
            }
            if (secondItemIndex >= 0) {
                fragmentV2.setNavIcon(secondItemIndex, 1)
                fragmentV2.setNavClickListener(secondItemIndex, 1)
            } else {
                fragmentV2.setRightNavIcon(2)
                fragmentV2.setRightClickListener(2)
            }
            rootActivity.startBackgroundTask(true)
        }

        // The footer selection and fragment visibility calls run only when mainFragment exists.
        val mainFragmentV2 = rootActivity.mainFragment
        if (mainFragmentV2 != null) {
            // 下部メニューの選択処理
            rootActivity.selectFooterItem("SETTING,", null)
            // Fragment表示領域の表示開始
            rootActivity.setFragmentVisible(true)
        }

        // Rebinds every row without renumbering; the birthday and news-publish cells read
        // user_data at bind time, so they show its current values.
        listAdapter.notifyDataSetChanged()
    }

    /**
     * Adapter positions of the rows, filled by assignRowIndices; a hidden row holds -1. Favorite
     * shop entries use positions from favoriteListStart up to but not including favoriteListEnd,
     * and rowCount is the total the adapter reports.
     */
    private var loggedSectionRow = 0
    private var favoriteHeaderRow = 0
    private var favoriteListStart = 0
    private var favoriteListEnd = 0
    private var favoriteShopRow = 0
    private var userSectionRow = 0
    private var registrationInfoHeaderRow = 0
    private var accountChangeRow = 0
    private var birthdayRow = 0
    private var transferSettingsRow = 0
    private var transferRow = 0
    private var loginSectionRow = 0
    private var loginRow = 0
    private var registerRow = 0
    private var accountSectionRow = 0
    private var notificationHeaderRow = 0
    private var newsPublishRow = 0
    private var supportSectionRow = 0
    private var supportHeaderRow = 0
    private var faqRow = 0
    private var howToRow = 0
    private var tellFriendRow = 0
    private var contactRow = 0
    private var otherSectionRow = 0
    private var appInfoHeaderRow = 0
    private var versionRow = 0
    private var licenseRow = 0
    private var privacyRow = 0
    private var termsRow = 0
    private var infoSectionRow = 0
    private var aboutSectionRow = 0
    private var helpSectionRow = 0
    private var settingsSectionRow = 0
    private var rowCount = 0

    /**
     * リスト表示の行位置設定
     */
    private fun assignRowIndices() {
        // Rows are numbered in display order by post-incrementing rowCount, so each row takes the
        // next free position and rowCount ends as the total.
        rowCount = 0
        if (RootActivityImpl.appSession.isFavoriteShopFlag() or RootActivityImpl.appSession.isFavoriteShopCategoryFlag()) {
            // Example with a favorite flag on and two shops: loggedSectionRow 0, favoriteHeaderRow
            // 1, favoriteShopRow 2, entries at 3 and 4 with favoriteListStart 3 and
            // favoriteListEnd 5, and rowCount jumps to 5 for userSectionRow.
            loggedSectionRow = rowCount++
            favoriteHeaderRow = rowCount++
            val memberData = RootActivityImpl.screenState.getShops()
            // A null or empty shop list keeps only the register-shop row and sets the entry range
            // to -1, which the adapter sees as an empty range.
            if (memberData != null && memberData.size != 0) {
                favoriteShopRow = rowCount++
                favoriteListStart = rowCount++
                favoriteListEnd = favoriteListStart + memberData.size
                rowCount = favoriteListEnd
            } else {
                favoriteListStart = -1
                favoriteListEnd = -1
                favoriteShopRow = rowCount++
            }
        } else {
            // With both flags off, the whole favorite block is hidden and userSectionRow takes
            // position 0.
            loggedSectionRow = -1
            favoriteHeaderRow = -1
            favoriteListStart = -1
            favoriteListEnd = -1
            favoriteShopRow = -1
        }

        userSectionRow = rowCount++
        registrationInfoHeaderRow = rowCount++
        accountChangeRow = rowCount++

        val bday = RootActivityImpl.appSession.getAppBirthdayCouponSetting()?.getMode() ?: 0
        // The birthday row appears only for a coupon mode of 1 or more; a missing setting or mode
        // counts as 0 and hides it.
        birthdayRow = if (bday >= 1) rowCount++ else -1

        transferSettingsRow = rowCount++
        transferRow = rowCount++

        val TRUE = 1
        // The resource must hold a number, since toInt throws NumberFormatException otherwise; the
        // login block appears only for the value 1 while userLoggedIn is false.
        val useAccount = this.getString(R.string.use_account_login)
        val bAccount = (useAccount.toInt() == TRUE) and !userLoggedIn
        if (bAccount) {
            // Under members login the register row gets -1, so only the login row follows the
            // section row.
            loginSectionRow = rowCount++
            loginRow = rowCount++
            registerRow = if (!rootActivity.useMembersLogin) rowCount++ else -1
        } else {
            loginSectionRow = -1
            loginRow = -1
            registerRow = -1
        }

        // The rows from here on are always present, so their positions shift only with the
        // optional rows above.
        accountSectionRow = rowCount++
        notificationHeaderRow = rowCount++
        newsPublishRow = rowCount++
        supportSectionRow = rowCount++
        supportHeaderRow = rowCount++
        faqRow = rowCount++
        howToRow = rowCount++
        tellFriendRow = rowCount++
        contactRow = rowCount++
        otherSectionRow = rowCount++
        appInfoHeaderRow = rowCount++
        versionRow = rowCount++
        licenseRow = rowCount++
        privacyRow = rowCount++
        termsRow = rowCount++
        infoSectionRow = rowCount++
        aboutSectionRow = rowCount++
        helpSectionRow = rowCount++
        settingsSectionRow = rowCount++

        listAdapter.notifyDataSetChanged()
    }

    /**
     * リスト表示用アダプター
     */
    inner class SettingsAdapter(private val context: Context) : FavoriteShopListView.CellAdapter() {
        /**
         * A null holder is not selectable. Only the tappable rows are listed; headers, sections,
         * the version row and the favorite entries are left out.
         */
        override fun isSelectable(holder: RecyclerView.ViewHolder?): Boolean {
            val position = holder?.bindingAdapterPosition ?: return false
            return position == favoriteShopRow ||
                    position == accountChangeRow ||
                    position == birthdayRow ||
                    position == transferSettingsRow ||
                    position == transferRow ||
                    position == loginRow ||
                    position == registerRow ||
                    position == newsPublishRow ||
                    position == faqRow ||
                    position == howToRow ||
                    position == tellFriendRow ||
                    position == contactRow ||
                    position == licenseRow ||
                    position == privacyRow ||
                    position == termsRow
        }

        override fun getItemCount(): Int {
            // The count comes from the last assignRowIndices run, so it changes only when that
            // method runs again.
            return rowCount
        }

        override fun getItemViewType(i: Int): Int {
            // The first matching branch wins; hidden rows all hold -1 and never match a real
            // position. Positions claimed by no row map to NONE_CELL.
            return when (i) {
                favoriteHeaderRow, registrationInfoHeaderRow, notificationHeaderRow, supportHeaderRow, appInfoHeaderRow -> CellType.HEADER_CELL.viewType()
                versionRow -> CellType.TEXT_VALUE_CELL.viewType()
                in favoriteListStart..<favoriteListEnd -> CellType.TEXT_VALUE_CELL.viewType()
                favoriteShopRow, accountChangeRow, birthdayRow, transferSettingsRow, transferRow, loginRow, registerRow, faqRow, howToRow, tellFriendRow, contactRow, licenseRow, privacyRow, termsRow -> CellType.TEXT_ARROW_CELL.viewType()
                newsPublishRow -> CellType.TEXT_CHECK_CELL.viewType()
                loggedSectionRow, userSectionRow, loginSectionRow, accountSectionRow, supportSectionRow, otherSectionRow, infoSectionRow, aboutSectionRow, helpSectionRow, settingsSectionRow -> CellType.SECTION_CELL.viewType()
                else -> CellType.NONE_CELL.viewType()
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
            // Binding branches first on the holder's view type and then on the position; a
            // position with no case returns and leaves the cell as it was.
            val type = holder.itemViewType
            if (type == CellType.HEADER_CELL.viewType()) {
                val headerCell = holder.itemView as HeaderCell
                // A header position with no title here returns without calling setup.
                val resId = when (i) {
                    favoriteHeaderRow -> R.string.setting_user_favorite_text
                    registrationInfoHeaderRow -> R.string.setting_user_registration_info_text
                    notificationHeaderRow -> R.string.setting_user_notification_settings_text
                    supportHeaderRow -> R.string.setting_user_support_text
                    appInfoHeaderRow -> R.string.setting_app_info_text
                    else -> return
                }
                headerCell.setup(getString(resId), true)
            } else if (type == CellType.TEXT_VALUE_CELL.viewType()) {
                val valueCell = holder.itemView as TextValueCell
                // The version cell shows the version name followed by the tag in parentheses.
                if (i == versionRow) {
                    val versionName = CommonMethod.getAppVersionName(rootActivity)
                    val tag = CommonMethod.getVersionTag()
                    valueCell.setup(
                        getString(R.string.setting_app_version_text),
                        "$versionName ($tag)",
                        true
                    )
                } else if (i in favoriteListStart..<favoriteListEnd) {
                    // Each favorite entry gets its label from its position and the start of the
                    // range; the fourth argument is true only for the final entry, for example
                    // position 4 when the range is 3 until 5.
                    valueCell.setupValue(
                        FavoriteShopData.getLabel(i, favoriteListStart),
                        "",
                        i != favoriteListEnd,
                        i == favoriteListEnd - 1
                    )
                } else {
                    return
                }
                // Reached only by the version row and the favorite entries, because every other
                // position returned above.
                valueCell.setTextColor("#000000")
            } else if (type == CellType.TEXT_ARROW_CELL.viewType()) {
                // stringId is assigned in every branch that reaches setupArrow; branches that need
                // a different setup call it and return early.
                val stringId: Int
                val arrowCell = holder.itemView as TextArrowCell
                if (i == favoriteShopRow) {
                    // The two flags are opposite: the second argument is true when favorite
                    // entries are listed, the third when the entry range is -1.
                    arrowCell.setupOption(
                        getString(R.string.setting_user_register_shop_text),
                        favoriteListStart > -1,
                        favoriteListStart == -1
                    )
                    return
                } else if (i == accountChangeRow) {
                    stringId =
                        if (userLoggedIn) R.string.change_customer_information_text else R.string.change_user_information_text
                } else if (i == birthdayRow) {
                    // A registered birthday shows the plain arrow with the register title; a null
                    // or empty one uses setupBirthday with both titles and fixed colors, then
                    // returns.
                    val birthday = RootActivityImpl.user_data.getBirthday()
                    val regTitle = getString(R.string.register_user_birthday_text)
                    if (!birthday.isNullOrEmpty()) {
                        stringId = R.string.register_user_birthday_text
                    } else {
                        val ngTitle = getString(R.string.not_register_user_birthday_text)
                        arrowCell.setupBirthday(
                            regTitle, ngTitle,
                            Color.parseColor("#5A5858"), Color.WHITE,
                            true, false
                        )
                        return
                    }
                } else if (i == transferSettingsRow) {
                    stringId = R.string.setting_user_transfer_information_text
                } else if (i == transferRow) {
                    arrowCell.setupOption(getString(R.string.setting_user_restore_data_text), false, true)
                    return
                } else if (i == loginRow) {
                    stringId = R.string.setting_user_login_text
                } else if (i == registerRow) {
                    arrowCell.setupOption(getString(R.string.setting_user_register_text), false, true)
                    return
                } else if (i == faqRow) {
                    stringId = R.string.setting_app_faq_text
                } else if (i == howToRow) {
                    stringId = R.string.setting_app_howtouse_text
                } else if (i == tellFriendRow) {
                    stringId = R.string.setting_app_tell_friend_text
                } else if (i == contactRow) {
                    arrowCell.setupOption(getString(R.string.setting_app_contact_text), false, true)
                    return
                } else if (i == licenseRow) {
                    stringId = R.string.setting_app_license_text
                } else if (i == privacyRow) {
                    stringId = R.string.setting_app_terms_text
                } else if (i == termsRow) {
                    arrowCell.setupOption(getString(R.string.setting_app_privacy_text), false, true)
                    return
                } else {
                    return
                }
                arrowCell.setupArrow(getString(stringId), true)
            } else if (type == CellType.TEXT_CHECK_CELL.viewType()) {
                val checkCell = holder.itemView as TextCheckCell
                // The check state is read from user_data at each bind, so it matches the flag
                // flipped by the click handler.
                if (i == newsPublishRow) {
                    val textString = getString(R.string.setting_app_news_text)
                    val publish = RootActivityImpl.user_data.isNewsPublish()
                    checkCell.setup(textString, publish, false, true)
                }
            } else if (type == CellType.SECTION_CELL.viewType()) {
                val sectionCell = holder.itemView as SectionCell
                // The section cell keeps its adapter position as its tag.
                sectionCell.tag = i
                val drawable = sectionCell.createBackground(context, R.drawable.greydivider, Color.BLACK)
                sectionCell.background = drawable
                sectionCell.setBackgroundColor(Color.parseColor("#f0f0f0"))
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
            // Each view type gets its own cell class, all with a white background except
            // SectionCell; any other type, such as NONE_CELL, gets a HeaderCell that
            // onBindViewHolder leaves empty because its view type is not HEADER_CELL.
            val view = if (i == CellType.HEADER_CELL.viewType()) {
                HeaderCell(context).apply {
                    setBackgroundColor(Color.parseColor("#ffffff"))
                }
            } else if (i == CellType.TEXT_VALUE_CELL.viewType()) {
                TextValueCell(context).apply {
                    setBackgroundColor(Color.parseColor("#ffffff"))
                }
            } else if (i == CellType.TEXT_ARROW_CELL.viewType()) {
                TextArrowCell(context).apply {
                    setBackgroundColor(Color.parseColor("#ffffff"))
                }
            } else if (i == CellType.TEXT_CHECK_CELL.viewType()) {
                TextCheckCell(context).apply {
                    setBackgroundColor(Color.parseColor("#ffffff"))
                }
            } else if (i == CellType.SECTION_CELL.viewType()) {
                SectionCell(context)
            } else {
                HeaderCell(context).apply {
                    setBackgroundColor(Color.parseColor("#ffffff"))
                }
            }
            // Every cell is wrapped in the same CellViewHolder type.
            return FavoriteShopListView.CellViewHolder(view)
        }
    }

}
