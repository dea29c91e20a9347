/*
 * Lets the user reorder a saved shop list by dragging rows in a RecyclerView, and save it from a
 * navigation bar label. onCreateView builds the scaled navigation bar, then reads the shop list as
 * JSON from AppPreferences, parses it into pages, and wires the adapter, the drag helper and
 * single selection. The adapter calls back into this fragment: onHolderAction starts a drag, and
 * onItemsLoaded stores the current order of app ids. Tapping the done label writes pages back as
 * JSON, refreshes the top fragment's shop list and sends page_back. editShopActive on the activity
 * is true from resume until the view is destroyed.
 */
package app.coupon;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.callback.HolderCallback;
import app.callback.ItemListCallback;
import app.callback.SwipeDragCallback;
import app.selection.SelectionMode;
import app.model.AppConfig;
import app.model.ShopRecord;
import app.shopedit.ShopReloadAdapter;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

/**
 * Serves as both callbacks handed to ShopReloadAdapter.
 */
public class EditShopFragment extends AbstractCommonFragment implements HolderCallback, ItemListCallback {

    RootActivityImpl activity;
    Resources resources;

    FrameLayout rootView;

    private RecyclerView  recyclerView;

    private ItemTouchHelper itemTouchHelper;
    private ShopReloadAdapter adapter;

    DisplayMetrics displayMetrics;
    int dpUnit;

    /**
     * The parsed shop list shown by the adapter and serialized on save. It stays null when no
     * stored JSON exists.
     */
    public List<ShopRecord> pages = null;

    /**
     * Needs adapter, which is only created when stored shop JSON was found in onCreateView;
     * otherwise adapter is null here.
     */
    public void setPages(List<ShopRecord> pages) {
        this.pages = pages;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemsLoaded(List<ShopRecord> items) {
        // The items argument is not read; ids come from pages in their current order. For example,
        // records with app ids 5, 2 and 9 are stored as the JSON array [5,2,9].
        List<Integer> dataList = new ArrayList<>();
        for (ShopRecord record : this.pages) {
            dataList.add(record.getAppId());
        }

        // ドラッグ＆ドロップでのソートの後、ローカル保存する
        String json = new Gson().toJson(dataList);
        AppPreferences.getInstance(getContext()).setListSortedDataId(json);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenName = "AppleCarEditShopFragment";
        // Activity, resources and metrics are cached at creation for the view-building code.
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //フラグメントビューの生成スキップ（キャッシュから表示）
        if(container == null) {
            return null;
        }

        // Reusing the cached view after detaching it keeps the built list and adapter across
        // returns to this fragment.
        if(rootView != null) {
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if(parent != null)
                parent.removeView(rootView);
            return rootView;
        }

        if(rootView == null) {
            rootView = (FrameLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_shop, null);
            rootView.setBackgroundColor(Color.WHITE);

            // Pixels per dp divided by scaleFactor, truncated. For example, density 2.0 with
            // scaleFactor 1 gives 2, so the done label's right margin is 24 pixels.
            dpUnit = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP
                    , 1, displayMetrics)/activity.scaleFactor);

            FrameLayout nav = (FrameLayout)rootView.findViewById(R.id.frame_navigation);
            File navFile = new File(activity.getCommonDirPath() + "omiseapp/nav_bar_bg.png");
            Bitmap navBitmap = DensityImageLoader.loadBitmap(navFile.getAbsolutePath());
            // The bar background is scaled by getScrollY unless the factor is 1. The bar's height
            // is then set to the scaled bitmap height, which also offsets the list below it.
            if(activity.getScrollY() !=1f)
            {
                navBitmap = CommonMethod.scaleBitmap(navBitmap
                        , navBitmap.getWidth() * activity.getScrollY(), navBitmap.getHeight() * activity.getScrollY()); // 高さを合わせる
            }
            // 適用
            nav.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT
                    , navBitmap.getHeight()));
            nav.setBackground(new BitmapDrawable(getResources(), navBitmap));

            TextView titleView = new TextView( getActivity() );
            titleView.setTextColor(Color.rgb(255, 255, 255));
            titleView.setText("編集");
            titleView.setTextSize(14.f*activity.getScrollY());
            titleView.setTypeface(null, Typeface.BOLD);
            FrameLayout.LayoutParams titleParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
            titleParam.gravity = Gravity.CENTER;
            titleView.setLayoutParams(titleParam);
            nav.addView(titleView);

            TextView strSend = new TextView(getActivity());
            strSend.setTextSize(14.f*activity.getScrollY());
            strSend.setTextColor(Color.rgb(255, 255, 255));
            strSend.setText("完了");

            FrameLayout.LayoutParams strSendParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
            strSendParam.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
            strSendParam.rightMargin = 12 * dpUnit;
            strSend.setLayoutParams(strSendParam);
            strSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 保存
                    String json = new Gson().toJson(pages);
                    AppPreferences.getInstance(getContext()).setArrayShop(json);

                    // フラッグメントを更新する
                    AppleCarTopFragment fragment = activity.appleCarTopFragment;
                    if (fragment != null) {
                        fragment.refreshShopList();
                    }

                    activity.onAppEvent(screenName, "page_back", null);
                }
            });
            nav.addView(strSend);

            String json = AppPreferences.getInstance(getContext()).getArrayShop();

            // With no stored list, the view is returned with recyclerView, adapter and
            // itemTouchHelper left null.
            if(json.equals("") || json.equals("null")) {
                return rootView;
            }

            recyclerView = this.rootView.findViewById(R.id.recycler_view);

            LinearLayoutManager manager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(manager);

            float dpUnit = (float)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)/activity.scaleFactor);

            Gson gson = new Gson();
            // TypeToken supplies the generic List<ShopRecord> type that Gson needs to build
            // ShopRecord objects from the array.
            this.pages = gson.fromJson(json, new TypeToken<List<ShopRecord>>(){}.getType());

            // This fragment is passed twice, once as HolderCallback and once as ItemListCallback.
            adapter = new ShopReloadAdapter(this.pages, getContext(), this, this);

            // SwipeDragCallback applies row moves to the adapter; drags are started through
            // onHolderAction.
            SwipeDragCallback itemTouchHelperCallback = new SwipeDragCallback(this.adapter);
            this.itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
            this.itemTouchHelper.attachToRecyclerView(recyclerView);

            adapter.setSelectionMode(SelectionMode.Single);

            recyclerView.setAdapter(adapter);

            FrameLayout.LayoutParams reloadParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Pushes the list below the navigation bar by the scaled bar height.
            reloadParam.topMargin = navBitmap.getHeight();
            recyclerView.setLayoutParams(reloadParam);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clearing the cache forces a full rebuild on the next onCreateView, including re-reading
        // the stored JSON.
        if (rootView != null) {
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Pairs with onResume, which sets the flag to true.
        activity.editShopActive = false;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        getActivity().getSharedPreferences(
                AppConfig.getInstance().getPrefKey() + "_" + activity.appId,
                Context.MODE_PRIVATE);
        if(activity != null) {
            // Resets activity-wide state for this screen: clears the pending and install-cancel
            // flags, zeroes callAttempts, and hides the main fragment if one exists.
            activity.isInstallCancelled = false;
            activity.clearPendingFlag();
            activity.callAttempts = 0;

            activity.startBackgroundTask(false);

            activity.fragmentV2.setLeftNavIcon(3);
            activity.fragmentV2.setRightNavIcon(4);

            if(activity.mainFragment != null)
                activity.setFragmentVisible(false);
            activity.canFinishOnBack = false;

            activity.editShopActive = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onHolderAction(RecyclerView.ViewHolder viewHolder) {
        // The adapter calls this with the row to move; itemTouchHelper exists only if the list was
        // built in onCreateView.
        this.itemTouchHelper.startDrag(viewHolder);
    }
}
