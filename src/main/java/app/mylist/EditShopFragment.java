/*
 * Shows the saved shop list in a RecyclerView whose rows can be dragged, under a navigation bar
 * built in code, and writes the edited list back to AppPreferences. loadShopList parses the stored
 * shop array and puts shops in the order of a separately stored id list. onTagsLoaded rewrites
 * that id list, and onHolderAction starts a drag on the row the adapter reports. The completion
 * label stores the shopList field as the new shop array, calls reloadItems on the activity's
 * myListShopWagamachiFragment and sends page_back. The root view is cached across onCreateView
 * calls until onDestroy.
 */
package app.mylist;

import app.model.AppConfig;
import app.model.ShopAppInfoParser;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.HolderCallback;
import app.callback.SwipeDragCallback;
import app.callback.TagListCallback;
import app.selection.SelectionMode;
import app.shopedit.WagamachiEditAdapter;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

/**
 * Passes itself to WagamachiEditAdapter as both HolderCallback and TagListCallback, so drag
 * requests and new orders come back through onHolderAction and onTagsLoaded.
 */
public class EditShopFragment extends AbstractCommonFragment implements HolderCallback, TagListCallback {
    /**
     * Built once and returned again by later onCreateView calls; onDestroy clears it so the next
     * creation builds everything anew.
     */
    FrameLayout rootView;
    RootActivityImpl mainActivity;
    Resources resources;
    private RecyclerView recyclerView;
    private WagamachiEditAdapter shopAdapter;
    private ItemTouchHelper itemTouchHelper;
    DisplayMetrics displayMetrics;

    /**
     * Pixel unit for margins: one dip times getScrollY divided by densityScale, truncated to int.
     * At display density 2.0, getScrollY 1.5 and densityScale 1.0 it is 3, so the completion
     * label's right margin of navPadding * 12 is 36.
     */
    int navPadding;

    /**
     * After onCreateView builds the list, this is the same object given to the adapter and the one
     * the completion label serializes; it stays null when no shop array is stored.
     */
    public List<ShopAppInfoParser> shopList = null;

    /**
     * Ids are matched against getPageSize. An id with no match is skipped, and a repeated id
     * matches nothing the second time because each matched shop is removed. Example: stored shops
     * 5, 7, 9 with sorted ids [9, 5] give 9, 5, 7. As a side effect the shopList field is left
     * holding only the unmatched shops, so the caller must reassign it.
     */
    private List<ShopAppInfoParser> loadShopList(){
        String json  = AppPreferences.getInstance(getContext()).getArrayShop();
        Gson gson = new Gson();
        // Convert String to List
        Type type = new TypeToken<List<ShopAppInfoParser>>() {}.getType();
        shopList = gson.fromJson(json, type);
        List<ShopAppInfoParser> shopListSort = new ArrayList<>();

        String jsonShopSorted  = AppPreferences.getInstance(getContext()).getListSortedDataId();

        // With no stored order the parsed list is returned as is; otherwise a new list is built,
        // even when the order parses to null or empty.
        if(!jsonShopSorted.isEmpty()){
            gson = new Gson();
            // Convert String to List
            type = new TypeToken<List<Integer>>() {}.getType();
            List<Integer> listSort = gson.fromJson(jsonShopSorted, type);

            if(listSort != null  && listSort.size() > 0){
                for (Integer id : listSort){
                    for (ShopAppInfoParser shop : shopList){
                        if(shop.getPageSize() == id){
                            shopListSort.add(shop);
                            // The break right after the removal stops the loop before the iterator
                            // advances again. The removal also leaves exactly the unmatched shops
                            // to append at the end.
                            shopList.remove(shop);
                            break;
                        }
                    }
                }
            }

            if(shopList.size() > 0){
                shopListSort.addAll(shopList);
            }

            return shopListSort;
        }

        return shopList;
    }

    @Override
    public void onTagsLoaded(List<ShopAppInfoParser> listTag) {
        List<Integer> listSort = new ArrayList<>();

        for (ShopAppInfoParser item : listTag){
            listSort.add(item.getPageSize());
        }

        Gson gson = new Gson();
        String listShopId = gson.toJson(listSort);
        AppPreferences.getInstance(getContext()).setListSortedDataId(listShopId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = "EditShopFragment";
        mainActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(container == null){
            return null;
        }
        // A view can have only one parent, so the cached view is detached before it is returned;
        // the bar and list it already holds are kept unchanged.
        if(rootView != null){
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
            return rootView;
        }
        else{
            rootView = (FrameLayout)getActivity().getLayoutInflater().inflate(
                    R.layout.fragment_edit_shop_wagamachi,
                    null
            );
        }
        rootView.setBackgroundColor(Color.WHITE);

        // ナビゲーション
        navPadding = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * mainActivity.getScrollY() / mainActivity.densityScale);

        FrameLayout frame_navigation = (FrameLayout)rootView.findViewById(R.id.frame_navigation);
        String path = AppPreferences.getInstance(this.mainActivity.getApplicationContext()).getUrlCommonCommon() + "wagamachi/nav_bar_bg.png";
        File file = new File(path);
        Bitmap bmBG = DensityImageLoader.loadBitmap(file.getAbsolutePath());
        // Scaling is skipped when getScrollY is exactly 1.0. The scaled background height sets
        // both the bar height and the list's top margin, so the list starts just below the bar.
        if (mainActivity.getScrollY() != 1.0f) {
            bmBG = CommonMethod.scaleBitmap(
                    bmBG,
                    bmBG.getWidth() * mainActivity.getScrollY(),
                    bmBG.getHeight() * mainActivity.getScrollY()
            );
        }
        FrameLayout.LayoutParams paramFrame =  new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, bmBG.getHeight()
        );
        frame_navigation.setLayoutParams(paramFrame);
        frame_navigation.setBackground(new BitmapDrawable(getResources(), bmBG));

        ImageView nav_back = new ImageView(getActivity());
        Bitmap bmNavBack = DensityImageLoader.loadBitmap(
                new File(AppPreferences.getInstance(this.mainActivity.getApplicationContext()).getUrlCommonCommon() + "wagamachi/nav_icon_top.png").getAbsolutePath()
        );
        if (mainActivity.getScrollY() != 1.0f) {
            bmNavBack = CommonMethod.scaleBitmap(
                    bmNavBack,
                    bmNavBack.getWidth() * mainActivity.getScrollY(),
                    bmNavBack.getHeight() * mainActivity.getScrollY()
            );
        }
        nav_back.setImageBitmap(bmNavBack);
        nav_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without saving; only the completion label writes the shop array.
                mainActivity.navigateTo(fragmentTag,"move_app_omise",null);
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        nav_back.setLayoutParams(params);
        frame_navigation.addView(nav_back);

        TextView title = new TextView(getActivity());
        title.setTextSize(14.0f * mainActivity.getScrollY());
        title.setTextColor(Color.rgb(34,34,34));
        title.setText("編集");

        FrameLayout.LayoutParams paramTitle = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        paramTitle.gravity = Gravity.CENTER;
        title.setLayoutParams(paramTitle);

        frame_navigation.addView(title);

        TextView complete = new TextView(getActivity());
        complete.setTextSize(14.0f * mainActivity.getScrollY());
        complete.setTextColor(Color.rgb(87,196,235));
        complete.setText("完了");

        FrameLayout.LayoutParams paramComplete = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        paramComplete.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        paramComplete.rightMargin = navPadding * 12;
        complete.setLayoutParams(paramComplete);
        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the whole shopList, not just ids, under the shop array key, so the next
                // loadShopList starts from this list's order. The sorted id list keeps whatever
                // onTagsLoaded last wrote.
                Gson gson = new Gson();
                String listShopId = gson.toJson(shopList);
                AppPreferences.getInstance(getContext()).setArrayShop(listShopId);

                mainActivity.myListShopWagamachiFragment.reloadItems();

                mainActivity.onAppEvent(fragmentTag,"page_back",null);
            }
        });

        frame_navigation.addView(complete);

        String json  = AppPreferences.getInstance(getContext()).getArrayShop();
        // With no stored array, whether empty or the text null, only the bar is shown; no adapter
        // or ItemTouchHelper is created, so shopList and itemTouchHelper stay null.
        if(json.equals("") || json.equals("null")){
            return rootView;
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * mainActivity.densityScale;
        // Reordered before the adapter is created, so the adapter receives the sorted list.
        shopList = loadShopList();

        shopAdapter = new WagamachiEditAdapter(shopList,getContext(), this,this);

        // The helper keeps the adapter's SwipeDragCallback and is stored for onHolderAction.
        SwipeDragCallback callback = new SwipeDragCallback(shopAdapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        shopAdapter.setSelectionMode(SelectionMode.Single);

        recyclerView.setAdapter(shopAdapter);

        FrameLayout.LayoutParams paramRecycler = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        paramRecycler.topMargin = bmBG.getHeight();
        recyclerView.setLayoutParams(paramRecycler);

        return rootView;
    }

    @Override
    public void onHolderAction(RecyclerView.ViewHolder viewHolder) {
        // itemTouchHelper is set only after onCreateView has built the list.
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onDestroy() {
        if(rootView != null){
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        String prePref = AppConfig.getInstance().getPrefKey()+"_"+this.mainActivity.appId;
        SharedPreferences preferences = getActivity().getSharedPreferences(prePref, Context.MODE_PRIVATE);

        //ページが復帰したのでフラグ関連クリア
        if (mainActivity != null) {
            // Besides the flag resets, this calls startBackgroundTask(false), sets the navigation
            // icons to 3 and 4, and calls setFragmentVisible(false) when a main fragment exists.
            mainActivity.isInstallCancelled = false;
            mainActivity.clearPendingFlag();
            mainActivity.callAttempts = 0;
            mainActivity.startBackgroundTask(false);

            mainActivity.fragmentV2.setLeftNavIcon(3);
            mainActivity.fragmentV2.setRightNavIcon(4);

            if (mainActivity.mainFragment != null) {
                mainActivity.setFragmentVisible(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
