/*
 * Shows the user's favourite shops as a vertical RecyclerView list, one row per entry in the
 * screen state's shop map, and reports check toggles as events. onCreateView sets rootActivity and
 * calls bindViews, which builds the list, its adapter and the click listener. onResume sets up
 * navigation and calls updateList, which recomputes itemCount and the favoriteStart–favoriteEnd
 * range. The inner adapter reads that range for every count, view type, bind and selectability
 * check. Tapping an enabled check cell turns its position into a favourite id through
 * FavoriteShopData, sends a FAVORITE_CHANGE event and flips the check at once.
 */
package jp.gartador.yuzen.fragment.user

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import favorite.FavoriteShopData
import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment
import jp.gartador.yuzen.fragment.ui.cells.BlankCell
import jp.gartador.yuzen.fragment.ui.cells.CellType
import jp.gartador.yuzen.fragment.ui.cells.TextArrowCell
import jp.gartador.yuzen.fragment.ui.cells.TextCheckCell
import jp.gartador.yuzen.fragment.ui.cells.TextValueCell
import jp.gartador.yuzen.fragment.ui.components.FavoriteShopListView
import jp.gartador.yuzen.fragment.ui.components.LayoutParamsHolder

/**
 * ユーザーお気に入り店舗画面
 */
class FavoriteShopFragment : AbstractCommonFragment() {

    // ListView
    private lateinit var listView: FavoriteShopListView

    // List Adapter
    private lateinit var listAdapter: FavoriteShopAdapter

    // 総項目数
    private var itemCount: Int = 0

    // お気に入りのリスト開始インデックス
    private var favoriteStart = 0

    // お気に入りのリスト最終インデックス+1
    private var favoriteEnd = 0

    // RootActivity
    private lateinit var rootActivity: RootActivityImpl

    // View
    private lateinit var contentsView: LinearLayout
    private lateinit var buttonsLinearLayout: LinearLayout
    private lateinit var registerFavoriteShopLayout: ConstraintLayout


    /**
     * ViewとViewオブジェクトを関連づける
     */
    private fun bindViews(view: View) {
        registerFavoriteShopLayout =
            view.findViewById(R.id.register_favorite_shop_constraintLayout)!!

        // The adapter and the list take rootActivity as context, so it must be assigned before
        // bindViews runs, as onCreateView does.
        listAdapter = FavoriteShopAdapter(rootActivity)

        // ListViewとContentsViewを関連づける
        contentsView = view.findViewById(R.id.contents_linearLayout)!!

        listView = FavoriteShopListView(rootActivity)
        // Vertical and not reversed, so position 0 is the top row.
        listView.layoutManager = LinearLayoutManager(
            context,
            RecyclerView.VERTICAL,
            false
        )
        listView.isVerticalScrollBarEnabled = false

        val layoutParams = LayoutParamsHolder.create(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        // The list is created in code and appended to contents_linearLayout, matching its width
        // and wrapping its height.
        contentsView.addView(listView, layoutParams)

        listView.adapter = listAdapter
        listView.setOnItemClickListener(object : FavoriteShopListView.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                // Rows that are null or disabled are ignored; only a TextCheckCell in an enabled
                // row acts on a tap.
                var enabled = false

                // 選択可能
                if (view != null && view.isEnabled) {
                    enabled = true
                }

                if (enabled) {
                    if (view is TextCheckCell) {
                        val checked = view.isChecked
                        // The id comes from FavoriteShopData given the row position and
                        // favoriteStart. An id of -1 sends no event, but the check below still
                        // flips.
                        val id: Int =
                            FavoriteShopData.getFavoriteId(
                                position,
                                favoriteStart
                            )
                        if (id != -1) {
                            val bundle = Bundle()
                            // FAVORITE_REGIST holds the state after the tap: tapping an unchecked
                            // cell sends true, a checked one false.
                            bundle.putBoolean(
                                "FAVORITE_REGIST",
                                !checked
                            )
                            bundle.putInt("FAVORITE_ID", id)
                            listener.sendEvent(
                                screenName,
                                "FAVORITE_CHANGE",
                                bundle
                            )
                        }
                        // The check flips without waiting for any reply to the event; a later bind
                        // sets it again from getFavoriteDisplay.
                        view.isChecked = !checked
                    }

                }
            }
        })

        // 追加ボタンは非表示
        buttonsLinearLayout = view.findViewById(R.id.buttons_linearLayout)!!
        buttonsLinearLayout.visibility = View.GONE
    }

    /**
     * リストの更新
     *
     */
    private fun updateList() {
        // お気に入り
        var favoriteItemCount = 0
        // Rebuilds the index range from scratch. Favourites start at 0 and end at their count;
        // with no favourites, or neither favourite flag of the settings, both bounds are -1, so the item count is 0
        // and no position matches.
        itemCount = 0
        if ((RootActivityImpl.appSession.isFavoriteShopCategoryFlag() or
                    RootActivityImpl.appSession.isFavoriteShopFlag())
        ) {

            val favShopMap = RootActivityImpl.screenState.getShops()
            // Only the number of map entries is used here.
            for (entry in favShopMap) favoriteItemCount++

            if (favoriteItemCount > 0) {
                // With 3 shops: favoriteStart 0, itemCount 3 and favoriteEnd 3, so rows 0, 1 and 2
                // are favourites.
                favoriteStart = itemCount
                itemCount += favoriteItemCount
                favoriteEnd = itemCount
            } else {
                favoriteStart = -1
                favoriteEnd = -1
            }
        } else {
            favoriteStart = -1
            favoriteEnd = -1
        }

        // The whole list is redrawn because the range can change completely between calls.
        listAdapter.notifyDataSetChanged()
    }

    // Fragment 生成時
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    // View生成
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // スクリーンの識別名
        screenName = "UserFavoriteShopFragment"

        // Fails with an exception if the fragment is detached or hosted by another activity type.
        rootActivity = (activity as RootActivityImpl?)!!

        val rootView: View = inflater.inflate(
            R.layout.fragment_user_register_favorite_shop,
            container, false
        )
        bindViews(rootView)
        return rootView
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
        // 画面更新
        val bgFragment = rootActivity.fragmentV2
        // The navigation icons, their listeners and the background task are set only when
        // fragmentV2 exists; on each side the icon and its listener get the same code.
        if (bgFragment != null) {
            bgFragment.setLeftNavIcon(1)
            bgFragment.setLeftClickListener(1)
            bgFragment.setRightNavIcon(4)
            bgFragment.setRightClickListener(4)
            rootActivity.startBackgroundTask(true)
        }
        if (rootActivity.mainFragment != null) {
            rootActivity.setFragmentVisible(false)
        }
        // onResume runs on each return to this screen, so the list is rebuilt from the current
        // settings and shop map every time.
        updateList()
    }

    /**
     * ListAdapter
     */
    inner class FavoriteShopAdapter(private val context: Context) :
        FavoriteShopListView.CellAdapter() {

        /**
         * 選ばれたholderがEnableかどうかを判断する
         *
         * @param holder ビュー
         * @return true:Enable false:Disableになっている
         */
        override fun isItemSelectable(holder: RecyclerView.ViewHolder?): Boolean {
            // Selectability depends only on the favourites range, so in-range value cells count as
            // selectable too, though the click listener acts only on check cells. A holder without
            // a position has bindingAdapterPosition -1 (NO_POSITION), which fails the test whether
            // favoriteStart is 0 or both bounds are -1.
            var inFavoriteRange = false
            if (holder != null) {
                val position = holder.bindingAdapterPosition

                // お気に入り店舗
                if (favoriteStart <= position && position < favoriteEnd) inFavoriteRange = true
            }
            return inFavoriteRange
        }

        /**
         * アイテムの数を返す。
         *
         * @return アイテムの合計数
         */
        override fun getItemCount(): Int = this@FavoriteShopFragment.itemCount

        /**
         * 位置ごとにItemを返す
         *
         * @param position Index
         * @return itemType
         */
        override fun getItemViewType(position: Int): Int {
            // Rows inside the favourites range are check cells when either favourite flag of the
            // settings is on, and value cells otherwise. Every other row is a blank cell.
            var type: CellType
            var inFavoriteRange = false

            // お気に入り店舗
            if (favoriteStart <= position && position < favoriteEnd) inFavoriteRange = true
            if (inFavoriteRange) {
                type = if ((RootActivityImpl.appSession.isFavoriteShopCategoryFlag() or
                            RootActivityImpl.appSession.isFavoriteShopFlag())
                ) {
                    CellType.TEXT_CHECK_CELL
                } else {
                    // 非ログインの場合
                    CellType.TEXT_VALUE_CELL
                }
            } else {
                type = CellType.NONE_CELL
            }
            // viewType() turns the enum into the int that RecyclerView stores; onCreateViewHolder
            // maps the same ints back to cell classes.
            return type.viewType()
        }


        /**
         * Cell の管理クラスに、Cellの設定情報を設定する
         *
         * @param holder Cell管理クラス
         * @param position Cell の index
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The branch follows the type chosen in getItemViewType; blank cells get no binding.
            val type = holder.itemViewType
            var inFavoriteRange = false

            if (type == CellType.TEXT_VALUE_CELL.viewType()) {
                val cell = holder.itemView as TextValueCell

                // お気に入り店舗
                if (favoriteStart <= position && position < favoriteEnd) inFavoriteRange = true
                if (inFavoriteRange) {
                    // The label comes from FavoriteShopData by position and favoriteStart, with an
                    // empty value text; the last argument is true for every row here, since each
                    // in-range position is below favoriteEnd.
                    cell.bind(
                        FavoriteShopData.getFavoriteName(
                            position,
                            favoriteStart
                        ),
                        "", (position != favoriteEnd)
                    )
                    // Value cells are used when both favourite flags are off, and they get grey
                    // text.
                    cell.setTextColor("#bbbbbb")
                }
            } else if (type == CellType.TEXT_CHECK_CELL.viewType()) {
                val cell = holder.itemView as TextCheckCell

                // お気に入り店舗
                if (favoriteStart <= position && position < favoriteEnd) inFavoriteRange = true
                if (inFavoriteRange) {
                    // first is the label and second the checked state passed to the cell; an empty
                    // label skips binding, so the cell keeps whatever it showed before.
                    val favoriteData: Pair<String, Boolean> =
                        FavoriteShopData.getFavoriteDisplay(
                            rootActivity,
                            position,
                            favoriteStart
                        )

                    if (favoriteData.first.isNotEmpty()) {
                        cell.bind(
                            favoriteData.first,
                            favoriteData.second, true
                        )
                        cell.setDividerColor("#DDDDDD")
                    }
                }
            }
        }

        /**
         * Cell を管理するクラスを生成する
         *
         * @param parent ViewGroup
         * @param viewType Cell の itemtype
         * @return CellView を管理するクラス
         */
        override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
        ): RecyclerView.ViewHolder {
            val cell: View
            // Any other type, including NONE_CELL for rows outside the range, becomes a BlankCell.
            cell = if (viewType == CellType.TEXT_CHECK_CELL.viewType()) {
                TextCheckCell(context)
            } else if (viewType == CellType.TEXT_ARROW_CELL.viewType()) {
                TextArrowCell(context)
            } else if (viewType == CellType.TEXT_VALUE_CELL.viewType()) {
                TextValueCell(context)
            } else {
                BlankCell(context)
            }
            // Every cell, blank ones included, gets a white background.
            cell.setBackgroundColor(Color.parseColor("#ffffff"))
            return FavoriteShopListView.CellViewHolder(cell)
        }
    }
}
