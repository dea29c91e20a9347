/*
 * Shows a vertical list of account actions and routes taps on its rows to navigation targets or to
 * a logout request. The rows that appear depend on userLogin and two integer string resources.
 * Each time buildItemList runs, it gives every row a position, and the inner adapter and the click
 * listener then match positions against those same index fields. For this reason buildItemList has
 * to run again whenever userLogin changes. It also requires listAdapter to be assigned before it
 * is called.
 */
package jp.gartador.yuzen.fragment.user

import android.app.AlertDialog
import android.content.Context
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
import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment
import jp.gartador.yuzen.fragment.ui.cells.CellType
import jp.gartador.yuzen.fragment.ui.cells.HeaderCell
import jp.gartador.yuzen.fragment.ui.cells.SectionCell
import jp.gartador.yuzen.fragment.ui.cells.TextArrowCell
import jp.gartador.yuzen.fragment.ui.components.FavoriteShopListView
import jp.gartador.yuzen.fragment.ui.components.LayoutParamsHolder
import jp.gartador.yuzen.omiseapp.viewmodel.UserAccountChangeViewModel
import app.util.AppPreferences
import kotlinx.coroutines.launch

class UserAccountFragment : AbstractCommonFragment() {

    internal lateinit var rootActivity: RootActivityImpl
    internal var viewModel: UserAccountChangeViewModel? = null
    private lateinit var fragmentView: View
    private lateinit var listView: FavoriteShopListView
    private lateinit var listAdapter: UserAccountAdapter
    /**
     * Holds the total row count. buildItemList writes it and the adapter returns it from
     * getItemCount.
     */
    private var itemCount = 0
    private var headerIndex = 0
    private var userInfoEditIndex = 0
    private var accountEditIndex = 0
    private var emailChangeIndex = 0
    private var passwordChangeIndex = 0
    private var sectionIndex = 0
    private var logoutIndex = 0
    private var deleteIndex = 0
    /**
     * Selects which rows are built and which texts and flags are bound. It starts from the
     * fragment arguments, is overwritten from preferences in onCreateView, and may be cleared by a
     * state collector.
     */
    internal var userLogin = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arg = arguments
        if (null != arg) {
            // The argument value lasts only until onCreateView replaces it with the preference
            // value for the current container app id.
            if (arg.containsKey("USER_LOGIN")) {
                userLogin = arg.getBoolean("USER_LOGIN", false)
            }
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        screenName = "UserAccountChangeFragment"
        // The host activity has to be a RootActivityImpl, otherwise this cast throws.
        rootActivity = activity as RootActivityImpl
        val appPreferences = AppPreferences.getInstance(rootActivity)
        userLogin = appPreferences.isAppUserLogin(rootActivity.container_app_id)
        val viewModelFactory = UserAccountChangeViewModel.ViewModelFactory(rootActivity)
        // The provider is scoped to this fragment, so later lookups with the same owner return the
        // same view model.
        viewModel = ViewModelProvider(this, viewModelFactory)[UserAccountChangeViewModel::class.java]

        listAdapter = UserAccountAdapter(rootActivity)

        fragmentView = FrameLayout(rootActivity)
        fragmentView.setBackgroundColor(Color.parseColor("#f0f0f0"))
        listView = FavoriteShopListView(rootActivity)
        val linearLayoutManager = LinearLayoutManager(context,
            LinearLayoutManager.VERTICAL, false)
        listView.layoutManager = linearLayoutManager
        listView.isVerticalScrollBarEnabled = false
        (fragmentView as FrameLayout).addView(
            listView,
            LayoutParamsHolder.factory.create(
                -1,
                -1
            )
        )
        listView.setAdapter(listAdapter)
        listView.setOnItemClickListener(object : FavoriteShopListView.OnItemClickListener {
            // Positions are compared one index at a time, and the first match wins. Hidden rows
            // hold -1, which never equals a real position.
            override fun onItemClick(view: View?, position: Int) {
                if (view != null) {
                    // When a row's view is disabled, the tap is ignored before any index is
                    // checked.
                    if (! view.isEnabled) {
                        return
                    }
                    // Only the user-info row passes arguments, a USER_INFO_EDIT flag set to true.
                    // The other navigation rows pass null.
                    if (position == userInfoEditIndex) {
                        val args = Bundle()
                        args.putBoolean("USER_INFO_EDIT", true)
                        navigator.navigateTo(
                            screenName,
                            "move_user_info_edit",
                            args
                        )
                        return
                    }
                    if (position == accountEditIndex) {
                        navigator.navigateTo(
                            screenName,
                            "move_user_account_edit",
                            null
                        )
                        return
                    }
                    if (position == emailChangeIndex) {
                        navigator.navigateTo(
                            screenName,
                            "move_user_account_email_change",
                            null
                        )
                        return
                    }
                    if (position == passwordChangeIndex) {
                        navigator.navigateTo(
                            screenName,
                            "move_user_account_password_change",
                            null
                        )
                        return
                    }
                    if (position == logoutIndex) {
                        // Logout is not immediate. requestLogout runs only when Yes is pressed, No
                        // does nothing, and the dialog cannot be cancelled.
                        val dialog = AlertDialog.Builder(activity)
                            .setMessage(
                                getString(R.string.change_user_logout_confirm_text)
                            )
                            .setPositiveButton(
                                getString(R.string.dialog_button_yes)
                            ) { _, _ ->
                                viewModel?.requestLogout(
                                    rootActivity.container_app_id,
                                    RootActivityImpl.user_data.user_ID
                                )
                            }
                            .setNegativeButton(
                                getString(R.string.dialog_button_no)
                            ) { _, _ -> }
                            .show()
                        dialog.setCancelable(false)
                        return
                    }
                    if (position == deleteIndex) {
                        navigator.navigateTo(
                            screenName,
                            "move_user_account_delete",
                            null
                        )
                        return
                    }
                }
            }
        })

        // This call is placed after listAdapter is created because buildItemList finishes by
        // notifying that adapter.
        buildItemList()
        return fragmentView
    }

    override fun onPause() {
        super.onPause()
        // The view model state is reset every time the fragment pauses.
        viewModel?.resetState()
    }

    override fun onResume() {
        super.onResume()
        // Rebinding every row on resume lets the texts and flags pick up the current value of
        // userLogin.
        listAdapter.notifyDataSetChanged()
        rootActivity.clearPendingFlag()
        var fragmentV2 = rootActivity.fragmentV2
        // The nav icons, their listeners and the background task are set up only when the activity
        // has a fragmentV2.
        if (null != fragmentV2) {
            fragmentV2.setLeftNavIcon(1)
            fragmentV2.setLeftClickListener(1)
            fragmentV2.setRightNavIcon(4)
            fragmentV2.setRightClickListener(4)
            rootActivity.startBackgroundTask(true)
        }
        if (null != rootActivity.mainFragment) {
            rootActivity.setFragmentVisible(false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Collection runs in the view lifecycle scope, so it is cancelled when the fragment's view
        // is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(
                Lifecycle.State.CREATED,
                AccountFlowCollector(this@UserAccountFragment)
            )
        }
    }

    // Assigns a list position to each row; rows that are not shown get -1.
    internal fun buildItemList() {
        // itemCount is reset first, and each itemCount++ then hands out the next free position.
        // Example: signed in with both resources equal to 1 gives header 0, user info 1, account
        // 2, email 3, password 4, section 5, logout 6, delete 7, and itemCount ends at 8.
        itemCount = 0
        headerIndex = itemCount++
        if (! userLogin) {
            // The resource has to parse as an integer, or toInt throws. Example: signed out with
            // use_free_userinfo 1 gives header 0, user info 1, section 2, delete 3. A value of 0
            // leaves only header 0 and delete 1.
            val freeUserInfo = getString(R.string.use_free_userinfo).toInt()
            if (freeUserInfo == 1) {
                userInfoEditIndex = itemCount++
            } else {
                userInfoEditIndex = -1
            }
            accountEditIndex = -1
            emailChangeIndex = -1
            passwordChangeIndex = -1
            if (getString(R.string.use_free_userinfo).toInt() == 1) {
                sectionIndex = itemCount++
            } else {
                sectionIndex = -1
            }
            logoutIndex = -1
        } else {
            val freeUserInfo = getString(R.string.use_free_userinfo).toInt()
            if (freeUserInfo == 1) {
                userInfoEditIndex = itemCount++
            } else {
                userInfoEditIndex = -1
            }
            val account = getString(R.string.use_account_login).toInt()
            // Account login adds five rows in a fixed order, account, email, password, section and
            // logout, so logout sits below the divider.
            if (account == 1) {
                accountEditIndex = itemCount++
                emailChangeIndex = itemCount++
                passwordChangeIndex = itemCount++
                sectionIndex = itemCount++
                logoutIndex = itemCount++
            } else {
                accountEditIndex = -1
                emailChangeIndex = -1
                passwordChangeIndex = -1
                // Without account login, the section row appears only when the user-info row does.
                val freeUserInfo = getString(R.string.use_free_userinfo).toInt()
                if (freeUserInfo == 1) {
                    sectionIndex = itemCount++
                } else {
                    sectionIndex = -1
                }
                logoutIndex = -1
            }
        }
        // The delete row is present in every case and always takes the last position.
        deleteIndex = itemCount++
        listAdapter.notifyDataSetChanged()
    }

    inner class UserAccountAdapter(private val context: Context) : FavoriteShopListView.CellAdapter() {
        /**
         * Header and section rows are never selectable, and every action row is.
         */
        override fun isSelectable(holder: RecyclerView.ViewHolder?): Boolean {
            if (holder != null) {
                val position = holder.bindingAdapterPosition
                if (position == userInfoEditIndex ||
                    position == accountEditIndex ||
                    position == emailChangeIndex ||
                    position == passwordChangeIndex ||
                    position == logoutIndex ||
                    position == deleteIndex) {
                    return true
                }
            }
            return false
        }

        override fun getItemCount(): Int = this@UserAccountFragment.itemCount

        /**
         * The header is checked first. A position that matches no index is given NONE_CELL.
         */
        override fun getItemViewType(position: Int): Int {
            var type = CellType.NONE_CELL
            if (position == headerIndex) {
                type = CellType.HEADER_CELL
            } else if (position == userInfoEditIndex ||
                position == accountEditIndex ||
                position == emailChangeIndex ||
                position == passwordChangeIndex ||
                position == logoutIndex ||
                position == deleteIndex) {
                type = CellType.TEXT_ARROW_CELL
            } else if (position == sectionIndex) {
                type = CellType.SECTION_CELL
            }
            // The adapter reports the numeric value of the CellType and not the enum itself.
            return type.value
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val layoutType = holder.itemViewType
            // Rows are dispatched on the view type already stored in the holder, and only then is
            // the position checked within that type.
            if (layoutType == CellType.HEADER_CELL.value) {
                val cell = holder.itemView as HeaderCell
                if (position == headerIndex) {
                    cell.setText(
                        if (userLogin) {
                            getString(R.string.change_customer_information_text)
                        } else {
                            getString(R.string.change_user_information_text)
                        }, false)
                }
            } else if (layoutType == CellType.TEXT_ARROW_CELL.value) {
                val cell = holder.itemView as TextArrowCell
                // The user-info row passes userLogin and its negation, and the password row passes
                // them in the opposite order. The delete row always passes false then true.
                if (position == userInfoEditIndex) {
                    cell.setTextWithArrow(getString(
                        R.string.change_user_info_edit_text),
                        userLogin,
                        ! userLogin)
                } else if (position == accountEditIndex) {
                    cell.setText(getString(R.string.change_customer_info_edit_text), userLogin)
                } else if (position == emailChangeIndex) {
                    cell.setText(getString(R.string.change_user_email_edit_text), userLogin)
                } else if (position == passwordChangeIndex) {
                    cell.setTextWithArrow(getString(
                        R.string.change_user_password_edit_text),
                        ! userLogin,
                        userLogin)
                } else if (position == logoutIndex) {
                    cell.setText(getString(R.string.change_user_logout_text), userLogin)
                } else if (position == deleteIndex) {
                    cell.setTextWithArrow(getString(
                        R.string.change_user_delete_text),
                        false,
                        true)
                }
            } else if (layoutType == CellType.SECTION_CELL.value) {
                val cell = holder.itemView as SectionCell
                // Each section cell is tagged with its own position.
                cell.setTag(position)
                cell.background = cell.getDividerBackground(context, R.drawable.greydivider, Color.BLACK)
                cell.setBackgroundColor(Color.parseColor("#f0f0f0"))
            }
        }

        /**
         * Any view type not listed here gets a white HeaderCell, so NONE_CELL rows still have a
         * view to bind.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view: View
            if (viewType == CellType.HEADER_CELL.value) {
                view = HeaderCell(context)
                view.setBackgroundColor(Color.parseColor("#f0f0f0"))
            } else if (viewType == CellType.TEXT_ARROW_CELL.value) {
                view = TextArrowCell(context)
                view.setBackgroundColor(Color.parseColor("#ffffff"))
            } else if (viewType == CellType.SECTION_CELL.value) {
                view = SectionCell(context)
            } else {
                view = HeaderCell(context)
                view.setBackgroundColor(Color.parseColor("#ffffff"))
            }
            return FavoriteShopListView.CellViewHolder(view)
        }
    }
}
