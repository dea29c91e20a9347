/*
 * Shows the user's stored shop list in a RecyclerView under a navigation bar that carries a
 * remotely loaded banner image, with a hidden category bar and floating edit and search buttons.
 * onCreate caches the host activity and display values, and onCreateView builds the whole view
 * once and hands the same view back on later calls. The image loader reports back through
 * onImageLoaded, which draws into the banner ImageView created in onCreateView. reloadItems
 * refills the adapter's list from the same preference JSON, so it only has an effect after
 * onCreateView has created that list and adapter. onResume and onDestroy keep the host activity's
 * visibility flags in step with this screen.
 */
package app.mylist;

import app.api.PalletImageCallbacks;
import app.model.AppConfig;
import app.model.ShopAppInfoParser;
import app.selection.SelectionMode;
import app.shopedit.ShopListAdapter2;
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

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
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

public class MyListShopFragment extends AbstractCommonFragment implements PalletImageCallbacks.ImageLoadListener {


    /**
     * Filled in onCreate by casting getActivity(), so the host must be a RootActivityImpl or
     * onCreate throws ClassCastException.
     */
    RootActivityImpl rootActivity;

    private RecyclerView recyclerView;
    private ShopListAdapter2 adapter;

    /**
     * Parsed in onCreateView and handed to the adapter; reloadItems refills this same instance,
     * which is how the adapter sees new rows. It stays null when the stored JSON parses to null.
     */
    private List<ShopAppInfoParser> items = null;
    private List<ShopAppInfoParser> cachedItems = null;

    /**
     * dpUnit holds 10 dp in pixels, for example 20 at a density of 2.0.
     */
    DisplayMetrics displayMetrics; int dpUnit;
    Resources appResources;

    FrameLayout.LayoutParams listLayoutParams;

    /**
     * Does nothing while items is null. It clears and refills the list in place instead of
     * replacing it, because the adapter holds this exact list reference.
     */
    public void reloadItems(){
        if(items != null){
            items.clear();
            ShopAppInfoParser shopInfo = null;
            String jsonString = AppPreferences.getInstance(getContext()).getArrayShop();
            Gson gson = new Gson();
            Type typeOfT = new TypeToken<List<ShopAppInfoParser>>(){}.getType();
            // Gson returns null for an empty string, so the length check below is what keeps the
            // loop from reading a null listItems.
            ArrayList<ShopAppInfoParser> listItems = gson.fromJson(jsonString, typeOfT);
            if(jsonString.length() != 0) {
                for (int i = 0; i < listItems.size(); i++) {
                    shopInfo = listItems.get(i);
                    items.add(shopInfo);
                }
            }
            // Every row may have changed, so the whole list is redrawn rather than individual
            // positions.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Bitmap画像読み込み完了処理
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String photoId) {
        // A null bitmap is ignored and the banner keeps whatever it showed before.
        if(bitmap != null) {
            // The target box is 44% of the zoom level, truncated to a whole number; zoom 1000
            // gives 440.
            float imgWidth = (int) (rootActivity.getZoomLevel()*0.44);
            // Taking the smaller ratio fits both sides inside the square while keeping the aspect
            // ratio: an 880x440 bitmap gives ratios 0.5 and 1.0, so 0.5 yields 440x220.
            float ratio = Math.min(imgWidth / bitmap.getWidth(), imgWidth / bitmap.getHeight());
            Bitmap scaledBitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * ratio, bitmap.getHeight() * ratio);
            // mainImage is assigned in onCreateView before the image request is sent, so it exists
            // by the time this callback runs.
            mainImage.setImageBitmap(scaledBitmap);
        }

    }
    /********************************************
     * 画面部品の状態復元処理
     *********************************************/
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /********************************************
     * メンバ変数初期化
     *********************************************/
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used as the source tag when the edit button calls navigateTo.
        fragmentTag = "MyListShopFragment";
        rootActivity = (RootActivityImpl) getActivity();
        appResources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
        dpUnit = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP
                , 10
                , getActivity().getResources().getDisplayMetrics()
        );
    }

    FrameLayout contentView;

    FrameLayout categoryBar;
    TextView categoryLabel;
    String categoryName;
    int navBarHeight;
    ImageView mainImage;
    PalletImageCallbacks imageLoader;
    int scaledUnit;
    SelectAppDialog searchDialog;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container the fragment has nowhere to draw, so no view is built.
        if(container == null){
            return null;
        }
        //既に生成済みのViewがある場合は流用
        if(contentView != null){
            //出力先ビューからの切り離し
            ViewGroup parent = (ViewGroup)(contentView.getParent());
            if(parent != null) {
                parent.removeView(contentView);
            }
        }else{
            //リソースからレイアウトXML読み込み
            contentView = (FrameLayout)
                    (getActivity().getLayoutInflater().inflate(R.layout.fragment_my_list_shop_wagamachi, null));
            contentView.setBackgroundColor(Color.WHITE);

            // Created once together with contentView, with this fragment as the listener that
            // receives loaded bitmaps.
            imageLoader=new PalletImageCallbacks(getActivity() );
            imageLoader.setListener( this );

            FrameLayout navFrame = contentView.findViewById(R.id.frame_navigation);
            File navigationBarBG = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "wagamachi/nav_bar_bg.png");
            Bitmap bitMapNavBar = DensityImageLoader.loadBitmap(navigationBarBG.getAbsolutePath());
            // Images are multiplied by the factor getScrollY() returns: a factor of 2 turns a
            // 100x40 image into 200x80, and a factor of exactly 1 skips the scaling copy.
            if(rootActivity.getScrollY() != 1){
                bitMapNavBar = CommonMethod.scaleBitmap(bitMapNavBar, bitMapNavBar.getWidth() * rootActivity.getScrollY(), bitMapNavBar.getHeight() * rootActivity.getScrollY());
            }
            // Measured after scaling so the list's top margin matches the bar height that is
            // actually drawn.
            navBarHeight = bitMapNavBar.getHeight();
            navFrame.setBackground(new BitmapDrawable(getResources(), bitMapNavBar));
            mainImage = new ImageView(getActivity());
            mainImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The banner frame is 55% by 10% of the zoom level times scaleRatio; zoom 1000 with
            // ratio 1 gives 550x100.
            FrameLayout.LayoutParams imagelayout = new FrameLayout.LayoutParams(
                    (int) ( rootActivity.getZoomLevel()*0.55*rootActivity.scaleRatio),
                    (int) ( rootActivity.getZoomLevel()*0.1*rootActivity.scaleRatio)
            );
            imagelayout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            mainImage.setLayoutParams(imagelayout);

            String img_uuid = AppPreferences.getInstance(getContext()).getImageOmise();;
            int photoId = 0;
            // A null or empty preference leaves photoId at 0, so no request is made. A non-numeric
            // value makes Integer.valueOf throw NumberFormatException.
            if(img_uuid != null && !img_uuid.equals("")){
                photoId = Integer.valueOf(img_uuid);
            }
            // Only positive ids start loading, and the result arrives later through onImageLoaded.
            if(photoId > 0) {
                //画像読み込み開始
                imageLoader.requestImage(getActivity(), img_uuid, img_uuid);
            }

            navFrame.addView(mainImage);


            int mListCategoryBarHeight = 34;
            // One dp in pixels times the getScrollY() factor, divided by scaleRatio and truncated.
            // For example, density 3, factor 1 and ratio 1.5 give 2, and results below 1 truncate
            // to 0, which collapses every margin built from this unit.
            scaledUnit = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * rootActivity.getScrollY()/rootActivity.scaleRatio);
            categoryBar = contentView.findViewById(R.id.frame_category);
            categoryBar.setBackgroundColor(Color.rgb(241, 241, 241));
            // The navigation bar image is loaded again only to read its scaled height, so that the
            // category bar starts right below the navigation bar.
            Bitmap bitmapCategoryBG = DensityImageLoader.loadBitmap(navigationBarBG.getAbsolutePath());
            if(rootActivity.getScrollY() != 1) {
                bitmapCategoryBG = CommonMethod.scaleBitmap(bitmapCategoryBG, bitmapCategoryBG.getWidth() * rootActivity.getScrollY(), bitmapCategoryBG.getHeight() * rootActivity.getScrollY());
            }
            FrameLayout.LayoutParams categoryBarLayout = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    scaledUnit * mListCategoryBarHeight);
            categoryBarLayout.topMargin = bitmapCategoryBG.getHeight();
            categoryBar.setLayoutParams(categoryBarLayout);

            categoryLabel = new TextView(getActivity());
            categoryLabel.setText(categoryName);
            categoryLabel.setTextSize(rootActivity.getScrollY() * 12);
            categoryLabel.setTextColor(Color.rgb(34, 34, 34));
            FrameLayout.LayoutParams categoryLabelLayout = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            categoryLabelLayout.gravity = Gravity.CENTER_VERTICAL;
            categoryLabelLayout.leftMargin = scaledUnit * 10;
            categoryLabel.setLayoutParams(categoryLabelLayout);
            categoryBar.addView(categoryLabel);

            // INVISIBLE keeps the bar's layout space, unlike GONE.
            categoryBar.setVisibility(View.INVISIBLE);


            String jsonString = AppPreferences.getInstance(getContext()).getArrayShop();
            Gson gson = new Gson();
            Type typeOfT = new TypeToken<List<ShopAppInfoParser>>(){}.getType();
            // Replaces the list with a fresh parse. If that yields null, the RecyclerView and
            // adapter are never set up, and reloadItems then stays a no-op.
            items = gson.fromJson(jsonString, typeOfT);


            if (items != null) {
                // Lookup the recyclerview in activity layout
                recyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                recyclerView.setLayoutManager(layoutManager);
                // Create adapter passing in the stored shop list
                adapter = new ShopListAdapter2(items);
                adapter.setSelectionMode(SelectionMode.Single);
                recyclerView.setAdapter(adapter);

                listLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT );
                // Pushes the list below the navigation bar, using the height measured at the
                // scaled-bitmap step.
                listLayoutParams.topMargin = navBarHeight;
                recyclerView.setLayoutParams(listLayoutParams);
            }

            //編集モード
            File btnEditListFile = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "wagamachi/list_btn_edit.png");
            Bitmap btnEditListBitMap = DensityImageLoader.loadBitmap(btnEditListFile.getAbsolutePath());
            if(rootActivity.getScrollY() != 1){
                btnEditListBitMap = CommonMethod.scaleBitmap(btnEditListBitMap, btnEditListBitMap.getWidth() * rootActivity.getScrollY(), btnEditListBitMap.getHeight() * rootActivity.getScrollY());
            }
            ImageView btnEditList = contentView.findViewById(R.id.img_edit);
            btnEditList.setImageBitmap(btnEditListBitMap);
            FrameLayout.LayoutParams btnEditListLayout = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
            );
            btnEditListLayout.gravity = Gravity.BOTTOM | Gravity.LEFT;
            // The button sits 10 units from the left edge and 25 units from the bottom.
            btnEditListLayout.leftMargin = scaledUnit * 10;
            btnEditListLayout.bottomMargin = scaledUnit * 25;
            btnEditList.setLayoutParams(btnEditListLayout);
            btnEditList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rootActivity.navigateTo(fragmentTag,"move_edit_shop", null);
                }
            });

            //検索アイコン
            File iconSearchFile = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "wagamachi/float_btn_search.png");
            Bitmap iconSearchBitMap = DensityImageLoader.loadBitmap(iconSearchFile.getAbsolutePath());
            if(rootActivity.getScrollY() != 1){
                iconSearchBitMap = CommonMethod.scaleBitmap(iconSearchBitMap, iconSearchBitMap.getWidth() * rootActivity.getScrollY(), iconSearchBitMap.getHeight() * rootActivity.getScrollY());
            }
            ImageView iconSearch = contentView.findViewById(R.id.img_search);
            iconSearch.setImageBitmap(iconSearchBitMap);
            FrameLayout.LayoutParams iconSearchaLayout = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
            );

            // Mirrors the edit button on the right side, with the same 10 and 25 unit margins.
            iconSearchaLayout.gravity = Gravity.BOTTOM | Gravity.RIGHT;

            iconSearchaLayout.rightMargin = scaledUnit * 10;
            iconSearchaLayout.bottomMargin = scaledUnit * 25;
            iconSearch.setLayoutParams(iconSearchaLayout);
            iconSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    Bundle args = new Bundle();
                    // Passes the dialog the TYPE_SEARCH key with the value mylist.
                    args.putString("TYPE_SEARCH", "mylist");
                    // Each click builds a new dialog, and the field keeps only the most recent
                    // one.
                    searchDialog = SelectAppDialog.newInstance();
                    searchDialog.setArguments(args);
                    searchDialog.show(ft, "Tag");
                }
            });
        }
        //画面構築したビューを返送(画面出力はラップ先に依頼する)
        return contentView;
    }
    /**
     * onDestroy writes the inverse of this into isMyListShown, so while it stays false the
     * activity still counts the list as shown after destruction.
     */
    public boolean isCollapsed = false;
    /*
     * フラグメントが永続的なデータを保持する必要がなくなったときに呼び出されます。
     */
    @Override
    public void onDestroy() {
        // Dropping the cached view means a destroyed fragment's layout is never handed back by
        // onCreateView.
        if(contentView != null){
            contentView = null;
        }
        // Full-screen mode is switched off whenever this screen is destroyed, whatever its state
        // was.
        rootActivity.fullScreen = false;
        rootActivity.isMyListShown = !isCollapsed;
        super.onDestroy();
    }

    /*
     * フラグメントに関連するViewがデタッチされるときに呼び出されます。
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /*************************************************
     * onResume/onPause処理
     *************************************************/
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();

        //共通Preferenceを取得
        String preferenceFileName = AppConfig.getInstance().getPrefKey() + "_" + rootActivity.appId;
        getActivity().getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);

        if(rootActivity != null) {
            // These resets on the host activity run each time the screen returns to the
            // foreground, and are followed by a background task started with false.
            rootActivity.isInstallCancelled = false;
            rootActivity.clearPendingFlag();
            rootActivity.callAttempts = 0;
            rootActivity.startBackgroundTask(false);

            // The navigation icon and click codes depend on full-screen mode: 4 on both sides
            // normally, 3 on the left and 5 on the right in full screen.
            if(!rootActivity.fullScreen) {
                rootActivity.fragmentV2.setLeftNavIcon(4);
                rootActivity.fragmentV2.setLeftClickListener(4);
                rootActivity.fragmentV2.setRightNavIcon(4);
                rootActivity.fragmentV2.setRightClickListener(4);
            }else{
                rootActivity.fragmentV2.setLeftNavIcon(3);
                rootActivity.fragmentV2.setLeftClickListener(3);
                rootActivity.fragmentV2.setRightNavIcon(5);
                rootActivity.fragmentV2.setRightClickListener(5);
            }

            // The main fragment is hidden only when one exists, so this list is the visible
            // screen.
            if (rootActivity.mainFragment != null) {
                rootActivity.setFragmentVisible(false);
            }
        }
        // Set on every resume, and recomputed from isCollapsed in onDestroy.
        rootActivity.isMyListShown = true;
    }

    /*
     * フラグメントとアクティビティが関連付けられて処理中状態になります。
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /*
     * フラグメントが表示されなくなるときに呼び出されます。
     */
    @Override
    public void onStop() {
        super.onStop();
    }
}
