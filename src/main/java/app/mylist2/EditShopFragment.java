/*
 * Lets the user reorder a saved list of shops and save the new order. The list is read as JSON
 * from AppPreferences.getArrayShop into items and shown in a RecyclerView through ShopEditAdapter.
 * Rows are dragged through an ItemTouchHelper, and onHolderAction starts each drag. Tapping the
 * right-hand 完了 label writes items back with setArrayShop, asks the activity's myListShopFragment
 * to reload and sends a page_back event. The built view is cached in contentView, reused by later
 * onCreateView calls and released in onDestroy.
 */
package app.mylist2;

import app.callback.HolderCallback;
import app.callback.SwipeDragCallback;
import app.callback.TagListCallback;
import app.model.AppConfig;
import app.model.ShopAppInfoParser;
import app.selection.SelectionMode;
import app.shopedit.ShopEditAdapter;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.content.Context;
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

public class EditShopFragment extends AbstractCommonFragment implements HolderCallback, TagListCallback {

    private RecyclerView recyclerView;
    private ShopEditAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    FrameLayout contentView;
    RootActivityImpl activity;
    Resources resources;
    DisplayMetrics displayMetrics;
    /**
     * Pixels per dp divided by activity.dpiRate, truncated to an int and used as the unit for
     * margins; it is set only when the view is first built.
     */
    int density;

    /**
     * The adapter is built from this list object, and 完了 serializes whatever this field holds at
     * the moment of the tap.
     */
    public List<ShopAppInfoParser> items = null;

    /**
     * Parses the stored JSON array into a list of ShopAppInfoParser with a TypeToken, because a
     * plain class literal cannot carry the element type; the result is also kept in items. Gson
     * gives null for the text null, so onCreateView screens that case before calling this.
     */
    private List<ShopAppInfoParser> loadItems(){
        String arrayShop = AppPreferences.getInstance(getContext()).getArrayShop();
        Gson gson = new Gson();
        Type type = new TypeToken<List<ShopAppInfoParser>>(){}.getType();
        this.items = gson.fromJson(arrayShop, type);
        return this.items;
    }

    /**
     * Replaces items and asks the adapter to rebind every row; only call it after onCreateView has
     * built the list, since adapter is null before that and also when no shops are stored.
     */
    public void updateItems(List<ShopAppInfoParser> items) {
        this.items = items;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTagsLoaded(List<ShopAppInfoParser> selectedTags) {
        List<Integer> selectedTagIds = new ArrayList<>();
        for (ShopAppInfoParser shopInfo : selectedTags) {
            selectedTagIds.add(shopInfo.getPageSize());
        }
        Gson gson = new Gson();
        String sortedIdsString = gson.toJson(selectedTagIds);
        AppPreferences.getInstance(getContext()).setListSortedDataId(sortedIdsString);
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState) {
        super.onActivityCreated( savedInstanceState );

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Caches the host activity, its resources and its display metrics for onCreateView; the
        // cast requires a RootActivityImpl host, and fragmentTag names this fragment as the source
        // of every event it sends.
        super.onCreate(savedInstanceState);
        fragmentTag = "EditShopFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is built.
        if (container == null) {
            return null;
        }
        // A cached view still attached to its old parent must be detached first, because a view
        // can have only one parent; it is then returned with the children it already has.
        if( contentView!=null ){
            final ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
            return contentView;
        }

        FrameLayout.LayoutParams params;
        Bitmap bitmap;
        TextView textView;

        // No cached view exists here, so the layout is inflated whether or not there is saved state.
        if( contentView == null ) {
            contentView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_shop, null);
            contentView.setBackgroundColor(Color.WHITE);

            // Example: 3.0 px per dp with a dpiRate of 1.5 gives 2, so the 12-unit right margin
            // below becomes 24 px; a ratio under 1 truncates to 0 and removes those margins.
            density = (int) ( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / activity.dpiRate );

            FrameLayout ll = contentView.findViewById(R.id.frame_navigation);
            int navTextSize = 0;

            //ナビゲーションバーの背景
            File file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png");
            bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
            // On Android N and above, when the getScrollY factor is not 1, the bar image is
            // resized by that factor; a factor of 1.5 turns 720x96 into 1080x144.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && activity.getScrollY() != 1){
                bitmap = CommonMethod.scaleBitmap(
                        bitmap,
                        bitmap.getWidth() * activity.getScrollY(),
                        bitmap.getHeight() * activity.getScrollY());
            }
            // The bar spans the full width and is exactly as tall as the image, possibly scaled;
            // that same height later becomes the list's top margin.
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bitmap.getHeight());
            params.topMargin = 0;
            ll.setLayoutParams(params);
            ll.setBackground(new BitmapDrawable(getResources(), bitmap));

            //ttlbarトップボタン
            ImageView topButton = new ImageView(getActivity());

            file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_icon_top.png");
            Bitmap topIcon = DensityImageLoader.loadBitmap(file.getAbsolutePath());
            // The icon follows the same scaling rule as the bar, so it keeps its size relative to
            // the bar.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && activity.getScrollY() != 1){
                topIcon = CommonMethod.scaleBitmap(
                        topIcon,
                        topIcon.getWidth() * activity.getScrollY(),
                        topIcon.getHeight() * activity.getScrollY());
            }
            topButton.setImageBitmap(topIcon);
            topButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends the move_app_omise navigation event with no bundle; the activity
                    // decides what it opens.
                    activity.onNavigationEvent(fragmentTag, "move_app_omise", null);
                }
            });

            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = (Gravity.LEFT | Gravity.CENTER_VERTICAL);
            topButton.setLayoutParams(params);
            ll.addView(topButton);

            //editテキスト
            textView = new TextView(getActivity());
            navTextSize = 14;
            // The size is in sp and is multiplied by the same getScrollY factor as the images, so
            // 14 at a factor of 1.5 becomes 21 sp.
            textView.setTextSize(navTextSize * activity.getScrollY());
            textView.setTextColor(Color.rgb(34,34,34));
            textView.setText("編集");

            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = (Gravity.CENTER | Gravity.CENTER_VERTICAL);
            textView.setLayoutParams(params);
            ll.addView(textView);
            //完了テキスト
            textView = new TextView(getActivity());
            // Reuses navTextSize so that both labels match.
            textView.setTextSize(navTextSize * activity.getScrollY());
            textView.setTextColor(Color.rgb(233,101,87));
            textView.setText("完了");

            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = (Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            params.rightMargin = density * 12;
            textView.setLayoutParams(params);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The list is saved before the reload and the back event, so both run after
                    // the new order is stored; a null items list is written as the text null.
                    Gson gson = new Gson();
                    String json = gson.toJson(items);
                    AppPreferences.getInstance(getContext()).setArrayShop(json);

                    activity.myListShopFragment.reloadShops();
                    activity.onAppEvent(fragmentTag, "page_back", null);

                }
            });
            ll.addView(textView);

            String test = AppPreferences.getInstance(getContext()).getArrayShop();
            // If nothing is stored, or the stored text is null as Gson writes it for a null list,
            // the list is never set up, and recyclerView, adapter and itemTouchHelper stay null.
            if(!test.equals("") && !test.equals("null")){
                recyclerView = contentView.findViewById(R.id.recycler_view);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                recyclerView.setLayoutManager(linearLayoutManager);
                float itemHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
                float dpiRate = activity.dpiRate;
                items = loadItems();
                // The fragment implements both callback interfaces and is passed in both callback
                // positions.
                adapter = new ShopEditAdapter(items, getContext(), this, this);
                SwipeDragCallback swipeDragCallback = new SwipeDragCallback(adapter);
                // SwipeDragCallback handles gestures for the adapter; onHolderAction depends on
                // this helper existing.
                itemTouchHelper = new ItemTouchHelper(swipeDragCallback);
                itemTouchHelper.attachToRecyclerView(recyclerView);
                adapter.setSelectionMode(SelectionMode.Single);
                recyclerView.setAdapter(adapter);
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // bitmap still refers to the navigation bar image, so the list starts right below
                // the bar.
                params.topMargin = bitmap.getHeight();
                recyclerView.setLayoutParams(params);
            }
        }
        return contentView;
    }

    @Override
    public void onDestroy() {
        // Releasing the cached view here means it is not held past the fragment's life.
        if( contentView!=null ){
            contentView = null;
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

        String APP_PREF_KEY = AppConfig.getInstance().getPrefKey() + "_" + activity.appId;
        getActivity().getSharedPreferences(APP_PREF_KEY, Context.MODE_PRIVATE);

        if( activity != null ){
            // インストール中断フラグをクリア
            activity.isInstallCancelled = false;
            // 保留中フラグをクリア
            activity.clearPendingFlag();

            // コール試行回数をクリア
            activity.callAttempts = 0;

            // Runs the activity's background task with false each time this screen resumes.
            activity.startBackgroundTask( false );
            //App側ナビゲーションバーの設定
            activity.fragmentV2.setLeftNavIcon(3);
            activity.fragmentV2.setRightNavIcon(4);

            // setFragmentVisible(false) is called only when the activity has a mainFragment.
            if (activity.mainFragment != null) {
                activity.setFragmentVisible(false);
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

    @Override
    public void onHolderAction(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag ( viewHolder );
    }
}
