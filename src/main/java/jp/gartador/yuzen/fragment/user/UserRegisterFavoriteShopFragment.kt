/*
 * Shows shops as checkable rows during user registration, then moves on to either the introduction
 * guide or the confirmation screen. onResume drives each refresh: loadSelectedShops rebuilds
 * selectedShopIds and the view model's selected ids from a comma-separated value in
 * AppPreferences, and then refreshList recomputes itemCount and the row ranges. ShopListAdapter
 * reads arrowPosition, checkStart and checkEnd to choose each row's cell type and binding. The
 * click listener toggles check rows and adds or removes the shop id in omiseViewModel. Next and
 * Skip lead to the same two destinations, but Skip first clears the selection.
 */
package jp.gartador.yuzen.fragment.user

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.gartador.yuzen.fragment.ui.cells.BlankCell
import jp.gartador.yuzen.fragment.ui.cells.CellType
import jp.gartador.yuzen.fragment.ui.cells.TextArrowCell
import jp.gartador.yuzen.fragment.ui.cells.TextCheckCell
import jp.gartador.yuzen.fragment.ui.cells.TextValueCell
import favorite.FavoriteShopData
import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment
import jp.gartador.yuzen.fragment.ui.components.ButtonStyle
import jp.gartador.yuzen.fragment.ui.components.FavoriteShopListView
import jp.gartador.yuzen.fragment.ui.components.LayoutParamsHolder
import app.util.AppPreferences

class UserRegisterFavoriteShopFragment : AbstractCommonFragment() {

    /**
     * rootActivity is assigned in onCreateView before bindViews runs, and bindViews assigns the
     * view fields, so none of them may be read earlier.
     */
    private lateinit var rootActivity: RootActivityImpl
    private lateinit var favoriteShopLayout: ConstraintLayout
    private lateinit var nextButton: Button
    private lateinit var skipButton: Button
    private lateinit var listView: FavoriteShopListView
    private lateinit var listAdapter: ShopListAdapter
    private lateinit var contentsView: LinearLayout

    /**
     * Row layout written only by refreshList: rows from checkStart up to but not including
     * checkEnd are shop rows, itemCount is the adapter size, and -1 in the range fields means
     * there are no shop rows.
     */
    private var itemCount = 0
    /**
     * Row index of the arrow cell that opens move_category; refreshList sets it to -1 in every
     * branch.
     */
    private var arrowPosition = 0
    private var checkStart = 0
    private var checkEnd = 0

    // お気に入り店舗IDリスト
    private var selectedShopIds: MutableList<Int>? = null

    /**
     * Maps a row to its shop name: the row's offset from checkStart indexes selectedShopIds, and
     * that id is then looked up in appShops. For example, with checkStart 0 and selectedShopIds
     * [5, 9], position 1 returns the name of shop 9, and position 2 returns "". Requires
     * selectedShopIds to have been created by loadSelectedShops.
     */
    private fun loadShopName(position: Int): String {
        val filteredListIndex = position - checkStart
        val filteredPostsSource = RootActivityImpl.appShops.getShops()
        // selectedShopIds の要素数で境界チェック
        if (filteredListIndex > selectedShopIds!!.size - 1) {
            return ""
        }
        // This is a linear search over appShops; an id with no matching shop falls through and
        // yields "".
        for (i in 0 until filteredPostsSource.size) {
            if (filteredPostsSource[i].id == selectedShopIds!![filteredListIndex]) {
                return RootActivityImpl.appShops.getShops()[i].shopName
            }
        }
        return ""
    }

    /**
     * The adapter is created before the list view so it can be attached right after the list view
     * is added to contentsView.
     */
    private fun bindViews(view: View) {
        // お気に入り店舗 レイアウト
        favoriteShopLayout = view.findViewById(R.id.register_favorite_shop_constraintLayout)!!

        // リストビューアダプタ
        listAdapter = ShopListAdapter(rootActivity)

        // コンテンツビュー
        contentsView = view.findViewById(R.id.contents_linearLayout)!!

        // リストビュー
        listView = FavoriteShopListView(rootActivity).apply {
            layoutManager = LinearLayoutManager(
                this@UserRegisterFavoriteShopFragment.context,
                RecyclerView.VERTICAL,
                false
            )
            isVerticalScrollBarEnabled = false
        }
        // The list view is created in code and added as a full-width child of contentsView that
        // wraps its content height.
        contentsView.addView(
            listView,
            LayoutParamsHolder.create(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        listView.adapter = listAdapter
        listView.setOnItemClickListener(object : FavoriteShopListView.OnItemClickListener {
            override fun onItemClick(view: View?, index: Int) {
                view ?: return
                if (!view.isEnabled) return
                // The arrow row navigates away and returns before any check handling runs.
                if (index == arrowPosition) {
                    // move_category へ遷移する
                    val memberSelect = Bundle().apply {
                        putBoolean("memberToShop", true)
                    }
                    callback.navigateTo(screenId, "move_category", memberSelect)
                    return
                }

                if (view is TextCheckCell) {
                    val isCheck = view.isChecked
                    // A shopId of -1 is skipped in both branches below, so only the cell's check
                    // mark flips.
                    val shopId = FavoriteShopData.resolveId(index, checkStart)
                    // The checked state is read before toggling: an unchecked cell adds its id, a
                    // checked cell removes it, and then the mark is inverted.
                    if (!isCheck) {
                        // チェックを付ける→追加する
                        if (shopId != -1) rootActivity.omiseViewModel.addSelectedId(shopId)
                    } else {
                        // チェックを外す→削除する
                        if (shopId != -1) rootActivity.omiseViewModel.removeSelectedId(shopId)
                    }
                    view.setChecked(!isCheck)
                }
            }
        })

        // 次へボタン
        nextButton = view.findViewById(R.id.next_button)!!
        ButtonStyle.bindNextButton(rootActivity, nextButton)
        nextButton.setOnClickListener { onNextClicked(it) }

        // スキップボタン
        skipButton = view.findViewById(R.id.skip_button)!!
        skipButton.setOnClickListener { onSkipClicked(it) }
    }

    /**
     * 「次へ」押下時の遷移処理
     * - ガイド表示要の場合: move_introduction_guide へ
     * - それ以外: move_user_register_confirm へ
     */
    private fun onNextClicked(view: View) {
        if (RootActivityImpl.appSession.isIntroduction()) {
            // ガイド表示あり
            callback.navigateTo(screenId, "move_introduction_guide", null)
        } else {
            // ガイド表示なし
            callback.navigateTo(screenId, "move_user_register_confirm", null)
        }
    }

    /**
     * 「スキップ」押下時の遷移処理
     * - 選択状態をクリアして次画面へ
     */
    private fun onSkipClicked(view: View) {
        // The view model's selection is cleared before navigating, so the next screen sees no
        // selected shops.
        rootActivity.omiseViewModel.clearSelectedIds()
        if (RootActivityImpl.appSession.isIntroduction()) {
            callback.navigateTo(screenId, "move_introduction_guide", null)
        } else {
            callback.navigateTo(screenId, "move_user_register_confirm", null)
        }
    }

    /**
     * Rebuilds the selection from preferences. On the first call it only creates the list; on
     * later calls it empties both the list and the view model's ids so that entries are not
     * duplicated.
     */
    private fun loadSelectedShops() {
        if (selectedShopIds == null) {
            selectedShopIds = mutableListOf()
        } else {
            selectedShopIds!!.clear()
            rootActivity.omiseViewModel.clearSelectedIds()
        }
        // The stored value is a comma-separated id string keyed by appId.
        val shopIds = AppPreferences.getInstance(rootActivity).getShopId(rootActivity.appId)
        if (!shopIds.isNullOrBlank()) {
            val wkSelectedShopIds = shopIds.split(",")
            for (wkId in wkSelectedShopIds) {
                // Empty and non-digit tokens are dropped; for example, "3,,x,12" yields [3, 12] in
                // both the list and the view model.
                if (wkId.isNotEmpty() && TextUtils.isDigitsOnly(wkId)) {
                    selectedShopIds!!.add(wkId.toInt())
                    rootActivity.omiseViewModel.addSelectedId(wkId.toInt())
                }
            }
        }
    }

    inner class ShopListAdapter(private val context: Context) : FavoriteShopListView.CellAdapter() {

        /**
         * The arrow row is always selectable. Other rows are selectable only while favorites are
         * available and the row lies inside the shop range.
         */
        override fun isItemSelectable(viewHolder: RecyclerView.ViewHolder?): Boolean {
            val adapterPosition = viewHolder?.bindingAdapterPosition ?: return false
            return if (adapterPosition != arrowPosition) {
                (RootActivityImpl.appSession.isFavoriteAvailable()
                        and (adapterPosition < checkEnd) and (checkStart <= adapterPosition))
            } else {
                true
            }
        }

        override fun getItemCount(): Int = this@UserRegisterFavoriteShopFragment.itemCount

        override fun getItemViewType(position: Int): Int {
            return when {
                // Shop rows become check cells when favorites are available and read-only value
                // cells otherwise; every other row, apart from the arrow row, becomes a blank
                // cell.
                position < checkEnd && checkStart <= position -> {
                    if (RootActivityImpl.appSession.isFavoriteAvailable() or RootActivityImpl.appSession.isFavoriteAvailable()) {
                        CellType.TEXT_CHECK_CELL
                    } else {
                        CellType.TEXT_VALUE_CELL
                    }
                }
                position == arrowPosition -> {
                    CellType.TEXT_ARROW_CELL
                }
                else -> {
                    CellType.NONE_CELL
                }
            }.viewType
        }

        /**
         * Any view type other than the three named ones falls back to BlankCell, and every cell
         * gets a white background.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = when (viewType) {
                CellType.TEXT_CHECK_CELL.viewType -> {
                    TextCheckCell(context)
                }
                CellType.TEXT_ARROW_CELL.viewType -> {
                    TextArrowCell(context)
                }
                CellType.TEXT_VALUE_CELL.viewType -> {
                    TextValueCell(context)
                }
                else -> {
                    BlankCell(context)
                }
            }
            view.setBackgroundColor(Color.parseColor("#ffffff"))
            return FavoriteShopListView.CellViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val holderViewType = holder.itemViewType
            if (holderViewType == CellType.TEXT_VALUE_CELL.viewType) {
                val cell = holder.itemView as TextValueCell
                if (RootActivityImpl.appSession.isFavoriteAvailable() and (position < checkEnd) and (checkStart <= position)) {
                    // Value cells show the shop name from selectedShopIds in grey, with no value
                    // text.
                    cell.bind(loadShopName(position), "", position != checkEnd)
                    cell.setTextColor("#bbbbbb")
                }
            } else if (holderViewType == CellType.TEXT_CHECK_CELL.viewType) {
                val cell = holder.itemView as TextCheckCell
                if ((position < checkEnd) and (checkStart <= position)) {
                    val entry = FavoriteShopData.resolveEntry(rootActivity, position, checkStart)
                    // An entry with an empty name leaves the check cell unbound.
                    if (entry.first.isNotEmpty()) {
                        cell.bind(entry.first, entry.second, true)
                        cell.setDividerColor("#DDDDDD")
                    }
                }
            } else if (holderViewType == CellType.TEXT_ARROW_CELL.viewType) {
                val cell = holder.itemView as TextArrowCell
                if (position == arrowPosition) {
                    cell.bind(getString(R.string.setting_user_register_shop_text), true)
                }
            }
        }
    }

    /**
     * Example: with favorites available and 3 shops in screenState, checkStart is 0, and itemCount
     * and checkEnd are both 3, so rows 0 to 2 are check rows. With no shops, or with favorites
     * unavailable, itemCount stays 0 and the list is empty.
     */
    private fun refreshList() {
        var iCount = 0
        itemCount = 0
        if (RootActivityImpl.appSession.isFavoriteAvailable() or RootActivityImpl.appSession.isFavoriteAvailable()) {
            // 表示対象の店舗数を数える
            for (shop in RootActivityImpl.screenState.getShops()) {
                iCount++
            }
            if (iCount > 0) {
                arrowPosition = -1
                checkStart = itemCount
                itemCount = checkStart + iCount
                checkEnd = itemCount
            } else {
                arrowPosition = -1
                checkStart = -1
                checkEnd = -1
            }
        } else {
            arrowPosition = -1
            checkStart = -1
            checkEnd = -1
        }

        //refresh
        listAdapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Requires a RootActivityImpl host; a null or different activity makes this throw.
        rootActivity = (activity as RootActivityImpl?)!!
        // selectedShopIds is null only before the first loadSelectedShops on this instance. A new
        // instance therefore clears the stored shop ids, while a view recreated on the same
        // instance keeps them.
        if (selectedShopIds == null) {
            // お気に入り店舗情報 初期化
            val appPreferences = AppPreferences.getInstance(rootActivity)
            appPreferences.setShopId(rootActivity.appId, "")
        }

        // view作成
        val view = inflater.inflate(R.layout.fragment_user_register_favorite_shop, container, false)
        bindViews(view)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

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
        // The selection is loaded before refreshList triggers a rebind, because loadShopName reads
        // selectedShopIds during binding.
        loadSelectedShops()
        refreshList()
    }

}
