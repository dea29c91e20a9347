/*
 * Builds, in code, a scrollable access screen for one shop and wires its buttons to the activity's
 * tracker. onCreate resolves which shop to show from the fragment arguments and the activity's
 * static screenState or appShops data. onCreateView inflates an empty frame and starts this
 * fragment as a thread; its run waits 400 ms, then posts buildSingleShopView or buildMultiShopView
 * onto the main looper. Both builders append views to the access_frame container and create a
 * MapView whose ready callback, onMapReady, reads the latitude and longitude fields set during the
 * build. Call buttons go through showCallDialog, tied to onResume and onStart by the callPending
 * and permissionAsked flags, and favourite buttons go through toggleFavorite, which polls the
 * favourite id list.
 */
package jp.gartador.yuzen.fragment;

import app.api.PalletImageCallbacks;
import app.model.ShopCategoryData;
import app.model.ShopInfoData;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.AnalyticsTracker;
import jp.gartador.yuzen.common.method.CommonMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen showing one shop's access details: a banner, call and map buttons, an info table, a map,
 * and a branch list. It works in two modes. The single mode reads ShopInfoData from screenState.
 * The multi (favourite) mode reads ShopCategoryData from appShops. It is also the image
 * callback, the delayed build Runnable and the map-ready callback.
 */
public class AccessFragment extends AbstractCommonFragment implements PalletImageCallbacks.ImageLoadListener, Runnable, OnMapReadyCallback {
    //基本
    RootActivityImpl rootActivity;
    /**
     * Requests the top banner image; results come back to onImageLoaded because onCreateView
     * registers this fragment as the listener. It is created only in onCreateView when there is no
     * saved state, and the builders call requestImage on it, so they rely on that path having run
     * first.
     */
    PalletImageCallbacks imageLoader;
    Resources resources;

    /**
     * photoView holds the banner that onImageLoaded fills in later, so the builders keep it in a
     * field rather than a local. thumbnailView is read only in onImageLoaded, where a null value
     * skips the rounded-image assignment.
     */
    ImageView photoView, thumbnailView;
    RelativeLayout rootLayout;

    //支店が選択されているか
    boolean branchFound = false;
    /**
     * INFO_ID from the arguments. A value of -1, or the id of screenState itself, selects
     * screenState as the shop; any other value is looked up among screenState's shops in onCreate,
     * and a match sets branchFound.
     */
    int infoId = 0;
    //アクセス画像
    int accessImageIndex = -1;
    /**
     * Set together with accessImageIndex in onCreate: when ACCESS_IMG is 1 to 7, accessImageIndex
     * becomes 1 and this path names the matching access image. The builders then load this path
     * directly instead of requesting the top image, and they skip the branch list.
     */
    String imagePath;

    //店舗リスト
    ArrayList<ShopInfoData> branches;
    /**
     * The single-mode shop. It stays null when infoId is neither -1 nor screenState's own id and
     * no entry of screenState's shops carries that id.
     */
    ShopInfoData shop;
    /**
     * The multi-mode shop, taken from appShops by shopId in onCreate. It starts as an empty
     * ShopCategoryData, so the multi builder always has an object to read even when no category
     * matches.
     */
    ShopCategoryData shopDetail;
    //枠線画像を設定後にボタンの横位置を揃える為利用
    float lineWidth;

    //ショップID
    int shopId = 0;
    //起動コード
    String sourceType = "";

    //店舗情報
    LinearLayout infoPanel, multiPanel;
    /**
     * Owned by the current view: one of the builders creates it, and onDestroyView pauses,
     * destroys and nulls it.
     */
    MapView mapView;
    GoogleMap googleMap;
    Bundle savedMapState;
    /**
     * Position for the marker and camera in onMapReady; each builder copies them from its shop
     * object while adding the map to the info panel.
     */
    public double latitude, longitude;

    //お気に入り用
    boolean multiMode;
    /**
     * favoriteFrame stacks addFrame and addedFrame in one FrameLayout; the code always makes one
     * of the two visible and the other invisible or gone, and toggleFavorite swaps them. All three
     * are created only when contactConfig.isMultiEnabled() is true in buildMultiShopView.
     */
    FrameLayout favoriteFrame, addFrame, addedFrame;
    /**
     * True after the add button is tapped and false after the remove button. toggleFavorite reads
     * it to choose register or unregister, and onDestroy combines it with keepFavorite.
     */
    boolean addRequested = false;
    /**
     * Cleared only by the remove button. When it is false and addRequested is also false at
     * onDestroy, the shop is removed from the favourite list fragment if that fragment is active.
     */
    boolean keepFavorite = true;
    //予約ボタン表示有無
    boolean hasReservation;

    //発信ダイアログ表示待ちフラグ
    private boolean callPending = false;
    //電話発信用ポップアップダイアログ
    private AlertDialog callDialog = null;
    //電話権限要求済みフラグ
    private boolean permissionAsked = false;

    /**
     * is_from_shop argument, false when absent; onResume uses it to select the SEARCH footer tab
     * instead of the access tab.
     */
    private boolean fromShop = false;

    /**
     * create
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //タグ設定とスーパークラス初期化
        super.onCreate(savedInstanceState);
        tag = "AccessFragment";

        /**
         * 共通設定
         */
        rootActivity = (RootActivityImpl) getActivity();
        // Resources are cached because dialog click handlers and the builders read them later; the
        // builders still check for null and then fall back to fixed Japanese labels.
        this.resources = getActivity().getResources();
        // The mode is fixed here for the fragment's life: run picks the builder from multiMode,
        // while buildMultiShopView re-reads the same session flag to decide where its banner comes
        // from.
        multiMode = RootActivityImpl.appSession.isFavoriteShopCategoryFlag();

        // The loading dialog shown here is hidden again by the posted build in run, including when
        // the view is already gone by then.
        rootActivity.accessScreenOpened = true;
        rootActivity.showLoadingDialog(true);

        // sourceType is compared with the activity's lastMemo and lastPoint in the builders:
        // equality with lastMemo suppresses the divider and branch list in the single view, and
        // equality with lastPoint swaps the map button's image and its tap target in both views.
        this.sourceType = rootActivity.appId;

        // getArguments() is used without a null check, so the fragment has to be created with a
        // Bundle; getInt returns 0 for a missing INFO_ID or shop_id, and getBoolean falls back to
        // the given false.
        Bundle fragmentData = getArguments();
        this.infoId = fragmentData.getInt("INFO_ID");
        this.shopId = fragmentData.getInt("shop_id");
        this.fromShop = fragmentData.getBoolean("is_from_shop", false);
        //アクセス画像
        if ( fragmentData.containsKey("ACCESS_IMG") )
        {
            // Each case from 1 to 7 sets accessImageIndex to 1 and builds a path under the shared
            // common URL; for example ACCESS_IMG 3 gives that prefix followed by
            // shop/access_03.png. Any other value, or no key at all, leaves accessImageIndex at -1
            // and imagePath null, so the normal banner is used.
            switch ( fragmentData.getInt("ACCESS_IMG") )
            {
                case 1:
                    this.accessImageIndex = 1;
                    this.imagePath = AppPreferences.getInstance(this.rootActivity.getApplicationContext())
                            .getUrlCommonCommon() + "shop/access_01.png";
                    break;
                case 2:
                    this.accessImageIndex = 1;
                    this.imagePath = AppPreferences.getInstance(this.rootActivity.getApplicationContext())
                            .getUrlCommonCommon() + "shop/access_02.png";
                    break;
                case 3:
                    this.accessImageIndex = 1;
                    this.imagePath = AppPreferences.getInstance(this.rootActivity.getApplicationContext())
                            .getUrlCommonCommon() + "shop/access_03.png";
                    break;
                case 4:
                    this.accessImageIndex = 1;
                    this.imagePath = AppPreferences.getInstance(this.rootActivity.getApplicationContext())
                            .getUrlCommonCommon() + "shop/access_04.png";
                    break;
                case 5:
                    this.accessImageIndex = 1;
                    this.imagePath = AppPreferences.getInstance(this.rootActivity.getApplicationContext())
                            .getUrlCommonCommon() + "shop/access_05.png";
                    break;
                case 6:
                    this.accessImageIndex = 1;
                    this.imagePath = AppPreferences.getInstance(this.rootActivity.getApplicationContext())
                            .getUrlCommonCommon() + "shop/access_06.png";
                    break;
                case 7:
                    this.accessImageIndex = 1;
                    this.imagePath = AppPreferences.getInstance(this.rootActivity.getApplicationContext())
                            .getUrlCommonCommon() + "shop/access_07.png";
                    break;
            }
        }

        shopDetail = new ShopCategoryData();
        // The loop has no break, so if several categories share shopId the last one wins; with no
        // match shopDetail stays the empty object created just above.
        if (multiMode) {
            ArrayList<ShopCategoryData> list = RootActivityImpl.appShops.getShopCategories();
            for (int i =0; i < list.size(); i++) {
                if (list.get(i).getId() == this.shopId) {
                    shopDetail = list.get(i);
                }
            }
        }

        //選択項目がトップでない場合処理
        if (infoId != RootActivityImpl.screenState.getId() && infoId != -1) {

            if (infoId != -1) {
                //上部項目が選択されていない場合
                for (ShopInfoData info: RootActivityImpl.screenState.getShops()) {
                    // Stops at the first shop with the requested id and sets branchFound, which in
                    // the builders hides the top banner (unless an access image is set) and the
                    // branch list. If nothing matches, shop stays null and branchFound stays
                    // false.
                    if (info.getId() == infoId) {
                        branchFound = true;
                        shop = info;
                        break;
                    }
                }
            }

        } else {
            // Reached when infoId is -1 or equals screenState's own id: the top-level entry itself
            // is shown and branchFound stays false.
            shop = RootActivityImpl.screenState;
        }

    }

    /**
     * createView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,Bundle savedInstanceState) {

        // The view is built only on a fresh creation. With saved state, rootLayout is returned as
        // it stands in the field, which is null on a newly created instance, and no build thread
        // starts.
        if (savedInstanceState == null) {

            this.rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_access, null);

            // The wood background is read from the common-common URL folder through
            // DensityImageLoader and wrapped in a BitmapDrawable using the cached resources.
            Bitmap mb = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommonCommon()+"common/bg_wood.png").getAbsolutePath());
            BitmapDrawable background = new BitmapDrawable(resources, mb);
            rootLayout.setBackground(background);

            // The loader must exist before the build thread starts because both builders call
            // requestImage on it; registering this fragment routes every loaded image to
            // onImageLoaded.
            this.imageLoader = new PalletImageCallbacks(getActivity());
            this.imageLoader.setListener(this);

            // Runs this fragment's run() on a new thread; the actual view building is posted back
            // to the main looper after a delay, so onCreateView returns the still-empty frame at
            // once.
            new Thread(this).start();
        }

        return rootLayout;
    }

    /**
     * resume処理
     */
    @Override
    public void onResume() {

        super.onResume();

        // All resume work is skipped when no activity was captured in onCreate.
        if (this.rootActivity != null) {

            this.rootActivity.clearPendingFlag();
            this.rootActivity.callAttempts = 7;

            // A non-negative firstNavIndex or secondNavIndex takes precedence for its slot.
            // Otherwise the left slot gets icon and listener 1 when the screen is in multi mode,
            // shows a branch or shows an access image, and 0 in every other case; the right slot
            // otherwise always gets 2.
            if (this.rootActivity.fragmentV2 != null) {
                if (this.firstNavIndex >= 0) {
                    this.rootActivity.fragmentV2.setNavIcon(this.firstNavIndex, 0);
                    this.rootActivity.fragmentV2.setNavClickListener(this.firstNavIndex,  0);

                } else {
                    if (this.multiMode || branchFound || accessImageIndex != -1) {
                        this.rootActivity.fragmentV2.setLeftNavIcon(1);
                        this.rootActivity.fragmentV2.setLeftClickListener(1);
                    } else {
                        this.rootActivity.fragmentV2.setLeftNavIcon(0);
                        this.rootActivity.fragmentV2.setLeftClickListener(0);
                    }
                }

                if (this.secondNavIndex >= 0) {
                    this.rootActivity.fragmentV2.setNavIcon(this.secondNavIndex, 1);
                    this.rootActivity.fragmentV2.setNavClickListener(this.secondNavIndex,  1);
                } else {
                    this.rootActivity.fragmentV2.setRightNavIcon(2);
                    this.rootActivity.fragmentV2.setRightClickListener(2);
                }
            }

            // Footer selection and fragment visibility are restored only when the main fragment
            // exists; fromShop decides whether the search tab or the access tab is selected.
            if (this.rootActivity.mainFragment != null) {
                // 店舗検索から来た場合は、検索タブを選択。それ以外はアクセスを選択状態に戻す
                if (this.fromShop) {
                    rootActivity.selectFooterItem("SEARCH", null);
                } else {
                    rootActivity.selectFooterItem("ACCESS,", null);
                }
                rootActivity.setFragmentVisible(true);
            }

            // If showCallDialog returned early to ask for the call permission, callPending is
            // still true, so coming back to this fragment runs it again: with the permission
            // granted the dialog appears, otherwise the request logic runs once more.
            if (this.callPending) {
                this.showCallDialog();
            }

            // A screen view is sent on every resume, not only the first one.
            AnalyticsTracker.sendScreenView(rootActivity.getAnalytics(), getString(R.string.ga_access), getClass().getName());
        }
    }

    @Override
    public void onStart() {

        // Clearing permissionAsked on every start lets showCallDialog request the call permission
        // again once per visible session, even when the system reports that no rationale should be
        // shown.
        super.onStart();

        //権限要求フラグリセット
        this.permissionAsked = false;

    }

    @Override
    public void onDestroyView() {

        // The map of this view goes with it: each build makes its own map.
        if (this.mapView != null) {
            this.mapView.onPause();
            this.mapView.onDestroy();
            this.mapView = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        // The root layout is emptied and released here rather than in onDestroyView; the posted
        // build in run checks this field, so a build that arrives after destruction only hides the
        // loading dialog.
        if (this.rootLayout != null) {
            this.rootLayout.removeAllViews();
            this.rootLayout = null;
        }

        //お気に入り解除済みの場合
        if (!this.addRequested && !this.keepFavorite) {
            // This runs when the remove button cleared keepFavorite and no later add set
            // addRequested again; the favourite list fragment then drops this shop, but only while
            // it is active.
            if (this.rootActivity.favoriteShopFragment.isActive) {
                this.rootActivity.favoriteShopFragment.removeShop(this.shopId);
            }
        }

        super.onDestroy();
    }

    @Override
    public void run() {
        try {
            // The 400 ms pause runs on the background thread; the build itself is posted to the
            // main looper because it creates and attaches views.
            Thread.sleep(400);
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                public void run() {
                    // rootLayout is nulled in onDestroy, so a fragment destroyed during the pause
                    // builds nothing but still hides the loading dialog.
                    if (rootLayout == null) {
                        rootActivity.showLoadingDialog(false);
                        return;
                    }


                    if ( multiMode ) {
                        buildMultiShopView();
                    } else {
                        buildSingleShopView();
                    }

                    rootActivity.showLoadingDialog(false);
                    // startBackgroundTask runs only after the build has finished and only when
                    // fragmentV2 exists.
                    if ( rootActivity !=null && rootActivity.fragmentV2 != null ) {
                        rootActivity.startBackgroundTask(true);
                    }
                }
            });
        } catch (Exception e) {

        }

    }

    /**
     * 単体店舗時ビルド
     */
    private void buildSingleShopView()
    {
        // Create Layout
        TextView label;
        ImageView bannerImage;
        LinearLayout.LayoutParams params;
        FrameLayout.LayoutParams frameParams;

        //表示倍率
        float scale_y = this.rootActivity.getLastTouchX()*this.rootActivity.getScrollY();

        //スクロール内のコンテナ
        LinearLayout scroll_cnt_layout = (LinearLayout) ((ScrollView) this.rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.access_frame);

        // The banner appears for the top entry (branchFound false) or whenever an access image was
        // chosen; a selected branch without an access image starts directly with the call and map
        // buttons.
        if ( !this.branchFound || this.accessImageIndex != -1 )
        {
            //メインバナー
            this.photoView = new ImageView(getActivity());
            this.photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            this.photoView.setAdjustViewBounds(true);
            // Without an access image, the session's first top image is requested by its id and
            // photoView is sized getZoomLevel() wide with wrapped height; the bitmap arrives later
            // through onImageLoaded. With no top images, photoView is added empty.
            if ( this.accessImageIndex == -1 )
            {
                //店舗数大分類の一覧(0番目を上部に設定する場合)
                if (RootActivityImpl.appSession.getTopImages() != null && RootActivityImpl.appSession.getTopImages().size() > 0) {
                    String tgtImgId = String.valueOf(RootActivityImpl.appSession.getTopImages().get(0).getImageId());
                    this.imageLoader.requestImage(getActivity(), tgtImgId, tgtImgId);
                }

                //Size設定
                params = new LinearLayout.LayoutParams((int) this.rootActivity.getZoomLevel(), LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.TOP;
                this.photoView.setLayoutParams(params);

            }
            else
            {
                //画像をここで設定
                Bitmap imgTmp = DensityImageLoader.loadBitmap(this.imagePath);

                // The local access image is scaled by the getScrollY() factor unless that factor
                // is exactly 1, and photoView gets the scaled pixel size; for example a 600×200
                // image with factor 1.5 becomes 900×300.
                if(this.rootActivity.getScrollY() != 1){
                    imgTmp = CommonMethod.scaleBitmap(imgTmp,imgTmp.getWidth() * this.rootActivity.getScrollY(),imgTmp.getHeight() * this.rootActivity.getScrollY());
                }
                this.photoView.setImageBitmap(imgTmp);

                //Size設定
                params = new LinearLayout.LayoutParams(imgTmp.getWidth(), imgTmp.getHeight());
                params.gravity = Gravity.TOP;
                this.photoView.setLayoutParams(params);
            }
            //大バナーをセット
            scroll_cnt_layout.addView(this.photoView);
        }

        //支店があれば支店枠を作成
        this.branches = new ArrayList<ShopInfoData>();
        // branches collects, in list order, the entries of screenState's shops whose category id
        // is the string "0"; getCategoryId() must not return null because equals is called on its
        // result.
        for (int i = 0; i < RootActivityImpl.screenState.getShops().size(); i++) {
            if ( RootActivityImpl.screenState.getShops().get(i).getCategoryId().equals("0") ) {
                ShopInfoData info = RootActivityImpl.screenState.getShops().get(i);
                this.branches.add(info);
            }
        }

        //枠線
        if ( !this.sourceType.equals(this.rootActivity.lastMemo) )
        {
            // The divider is loaded and, when the factor is not 1, stretched to getZoomLevel()
            // wide with its height scaled by the factor; its final width becomes lineWidth, which
            // sizes the branch name labels below.
            File tgtLine = new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommonCommon()+"common/common_line.png");

            Bitmap lineTmp = DensityImageLoader.loadBitmap(tgtLine.getAbsolutePath());

            if(this.rootActivity.getScrollY() != 1){
                lineTmp = CommonMethod.scaleBitmap(lineTmp,this.rootActivity.getZoomLevel(), lineTmp.getHeight() * this.rootActivity.getScrollY());
            }
            this.lineWidth = lineTmp.getWidth();

            // The branch list is built only for the top entry, with more than one collected branch
            // and no access image. Each row is a FrameLayout with a left-aligned name and a
            // right-aligned arrow, rows are separated by divider images, and all sit in one
            // bordered vertical frame.
            if ( !this.branchFound && this.branches.size() > 1 && this.accessImageIndex == -1 )
            {
                //支店枠のボタン画像更新
                File tgtArrow;
                Bitmap arrowTmp;
                tgtArrow = new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommonCommon()+"shop/infoIcon_arrow.png");
                arrowTmp = DensityImageLoader.loadBitmap(tgtArrow.getAbsolutePath());
                if(this.rootActivity.getScrollY() != 1){
                    arrowTmp = CommonMethod.scaleBitmap(arrowTmp,arrowTmp.getWidth()*this.rootActivity.getScrollY(),arrowTmp.getHeight()*this.rootActivity.getScrollY());
                }

                //1つ目の支店
                ShopInfoData firstInfo = this.branches.get(1);

                //支店枠作成
                LinearLayout branchFrame = new LinearLayout(getActivity());
                branchFrame.setBackgroundResource(R.drawable.frame_border);
                branchFrame.setOrientation(LinearLayout.VERTICAL);
                FrameLayout frame = new FrameLayout(getActivity());

                label = new TextView(getActivity());
                label.setTextColor(Color.BLACK);
                label.setGravity(Gravity.CENTER_VERTICAL);
                label.setTextSize((17 * this.rootActivity.getScrollY()));
                label.setText(firstInfo.getShopName());
                label.setPadding((int) (scale_y * 20),0,(int) (scale_y * 25),0);
                // Label width is lineWidth minus the arrow width minus 50 times the factor,
                // leaving room for the arrow on the right; for example lineWidth 1000, arrow 40
                // and factor 1 give 1000 − 40 − 50 = 910 px.
                frameParams = new FrameLayout.LayoutParams((int) (this.lineWidth-arrowTmp.getWidth()-(int)(50*this.rootActivity.getScrollY())), FrameLayout.LayoutParams.MATCH_PARENT);
                frameParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                frameParams.topMargin =(int) (scale_y * 10);
                frameParams.bottomMargin =(int) (scale_y * 10);
                label.setLayoutParams(frameParams);
                frame.addView(label);

                Bitmap arrowImage = DensityImageLoader.loadBitmap(tgtArrow.getAbsolutePath());

                if(this.rootActivity.getScrollY() != 1){
                    arrowImage = CommonMethod.scaleBitmap(arrowImage,arrowImage.getWidth()*this.rootActivity.getScrollY(),arrowImage.getHeight()*this.rootActivity.getScrollY());
                }

                bannerImage = new ImageView(getActivity());
                bannerImage.setImageBitmap(arrowImage);
                frameParams = new FrameLayout.LayoutParams(arrowImage.getWidth(), arrowImage.getHeight());
                frameParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                frameParams.rightMargin = (int) (scale_y * 20);
                bannerImage.setLayoutParams(frameParams);
                frame.addView(bannerImage);

                // The tap passes the branch id as INFO_ID to tracker.moveScreen with
                // "move_branch"; a later onCreate that receives this INFO_ID looks it up among
                // screenState's shops.
                frame.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {

                        ShopInfoData tgtInfo = branches.get(1);
                        Bundle data = new Bundle();
                        data.putInt("INFO_ID", tgtInfo.getId());
                        tracker.moveScreen(tag, "move_branch", data);

                    }

                });

                branchFrame.addView(frame);

                //2つ目以降の支店
                for (int i = 2; i < this.branches.size(); i++) {

                    //支店枠の枠線更新
                    File tmpLine = new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommonCommon()+"common/common_line.png");

                    // Each pass reloads and rescales the divider and the arrow from file and
                    // updates lineWidth from the divider, so every later row's label width follows
                    // the same formula as the first row.
                    Bitmap line = DensityImageLoader.loadBitmap(tmpLine.getAbsolutePath());

                    if(this.rootActivity.getScrollY() != 1){
                        line = CommonMethod.scaleBitmap(line,this.rootActivity.getZoomLevel(), line.getHeight() * this.rootActivity.getScrollY());
                    } this.lineWidth = line.getWidth();

                    bannerImage = new ImageView(getActivity());
                    bannerImage.setImageBitmap(line);
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                    bannerImage.setLayoutParams(params);
                    branchFrame.addView(bannerImage);

                    //支店枠のボタン画像更新
                    File tmpArrow;
                    Bitmap arrow;
                    tmpArrow = new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommonCommon()+"shop/infoIcon_arrow.png");
                    arrow = DensityImageLoader.loadBitmap(tmpArrow.getAbsolutePath());
                    if(this.rootActivity.getScrollY() != 1){
                        arrow = CommonMethod.scaleBitmap(arrow,arrow.getWidth()*this.rootActivity.getScrollY(),arrow.getHeight()*this.rootActivity.getScrollY());
                    }

                    //添え字を固定化
                    final int index = i;

                    ShopInfoData info = this.branches.get(index);
                    frame = new FrameLayout(getActivity());
                    label = new TextView(getActivity());
                    label.setTextColor(Color.BLACK);
                    label.setGravity(Gravity.CENTER_VERTICAL);
                    label.setTextSize((17 * this.rootActivity.getScrollY()));
                    label.setText(info.getShopName());
                    label.setPadding((int) (scale_y * 20),0,(int) (scale_y * 25),0);
                    frameParams = new FrameLayout.LayoutParams((int) (this.lineWidth-arrow.getWidth()-(int)(50*this.rootActivity.getScrollY())), FrameLayout.LayoutParams.MATCH_PARENT);
                    frameParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                    frameParams.topMargin =(int) (scale_y * 10);
                    frameParams.bottomMargin =(int) (scale_y * 10);
                    label.setLayoutParams(frameParams);
                    frame.addView(label);

                    bannerImage = new ImageView(getActivity());
                    bannerImage.setImageBitmap(arrow);
                    frameParams = new FrameLayout.LayoutParams(arrow.getWidth(), arrow.getHeight());
                    frameParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                    frameParams.rightMargin = (int) (scale_y * 20);
                    bannerImage.setLayoutParams(frameParams);
                    frame.addView(bannerImage);

                    frame.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v)
                        {

                            // The listener reads branches at tap time through the captured index,
                            // so it sees the list as it is when tapped.
                            ShopInfoData tgtInfo = branches.get(index);
                            Bundle data = new Bundle();
                            data.putInt("INFO_ID", tgtInfo.getId());
                            tracker.moveScreen(tag, "move_branch", data);

                        }

                    });

                    branchFrame.addView(frame);
                }

                //枠線マージン
                int lineMrgn = CommonMethod.pxToDp(getActivity(), 30);
                // The branch frame is getZoomLevel() minus 34 times the factor wide, the same
                // width the info panel uses, so the two bordered boxes line up; for example 1080 −
                // 34 × 1.5 = 1029 px. Its top margin comes from CommonMethod.pxToDp with 30.
                LinearLayout.LayoutParams line_param = new LinearLayout.LayoutParams( (int) (this.rootActivity.getZoomLevel()-this.rootActivity.getScrollY()*34), ViewGroup.LayoutParams.WRAP_CONTENT,1);
                line_param.gravity = Gravity.CENTER_HORIZONTAL;
                line_param.topMargin = lineMrgn;
                branchFrame.setLayoutParams(line_param);
                scroll_cnt_layout.addView(branchFrame);
            }

        }

        //電話、マップボタン
        LinearLayout buttonFrame = new LinearLayout(getActivity());
        buttonFrame.setOrientation(LinearLayout.HORIZONTAL);

        //電話ボタン画像
        File tgtImg = new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommon()+"shop/info_btn_call.png");
        Bitmap buttonImage = DensityImageLoader.loadBitmap(tgtImg.getAbsolutePath());

        if(this.rootActivity.getScrollY() != 1){
            buttonImage = CommonMethod.scaleBitmap(buttonImage,buttonImage.getWidth()*this.rootActivity.getScrollY(),buttonImage.getHeight()*this.rootActivity.getScrollY());
        }

        ImageButton imgbtn = new ImageButton(getActivity());
        // Below API 16 the deprecated setBackgroundDrawable is used because setBackground exists
        // only from API 16; a null background removes the default button frame so only the bitmap
        // shows.
        if (Integer.valueOf(Build.VERSION.SDK_INT) < 16)
            imgbtn.setBackgroundDrawable(null);
        else
            imgbtn.setBackground(null);
        imgbtn.setImageBitmap(buttonImage);
        // The dialog is rebuilt on every tap from the shop's current phone number: a null or empty
        // number gives a one-button error dialog, otherwise a yes/no confirmation showing the
        // number. Every button in both dialogs clears callPending, so a finished dialog is not
        // shown again on resume.
        imgbtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v)
            {

                //電話番号が存在していなければアラート表示
                if ( AccessFragment.this.shop.getTel() == null || AccessFragment.this.shop.getTel().equals("") ) {

                    String dialogMsg = AccessFragment.this.resources.getString(R.string.dialog_confirm_title);
                    String title = AccessFragment.this.resources.getString(R.string.dialog_call_error);
                    String label = AccessFragment.this.resources.getString(R.string.dialog_button_close);

                    AccessFragment.this.callDialog =
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(dialogMsg)
                                    .setMessage(title)
                                    .setPositiveButton(label, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // The close button of the error dialog still reports a
                                            // CALLING action, with null in place of a number.
                                            tracker.sendAction(tag, "CALLING", null);
                                            callPending = false;
                                        }

                                    })
                                    .create();

                } else {

                    String dialogMsg = AccessFragment.this.resources.getString(R.string.dialog_confirm_title);
                    String title = AccessFragment.this.resources.getString(R.string.dialog_call_confirm);
                    String labelYes = AccessFragment.this.resources.getString(R.string.dialog_button_yes);
                    String labelNo = AccessFragment.this.resources.getString(R.string.dialog_button_no);

                    AccessFragment.this.callDialog =
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(dialogMsg)
                                    .setMessage( title + AccessFragment.this.shop.getTel())
                                    .setPositiveButton(labelYes, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // Only the yes button sends CALLING with the number to
                                            // the tracker; the no button just clears callPending.
                                            tracker.sendAction(tag, "CALLING", AccessFragment.this.shop.getTel());
                                            AccessFragment.this.callPending = false;
                                        }

                                    })
                                    .setNegativeButton(labelNo, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            AccessFragment.this.callPending = false;
                                        }

                                    })
                                    .create();
                }

                // setCancelable(false) means back presses and outside taps do not close the
                // dialog, so it always ends through one of its buttons and callPending is always
                // cleared.
                AccessFragment.this.callDialog.setCancelable(false);

                //権限確認後にダイアログ表示
                AccessFragment.this.showCallDialog();

            }

        });

        // Both buttons get weight 1 with wrapped width, so the horizontal frame shares its
        // leftover space evenly; the call button takes a left margin and the map button a matching
        // right margin, each 20 times scale_y.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        int margin = (int) (scale_y * 20);

        param.leftMargin = margin;
        imgbtn.setLayoutParams(param);

        buttonFrame.addView(imgbtn);

        //地図ボタン画像
        File mapBtnImage = new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommon()+"shop/info_btn_map.png");
        Bitmap mapImage = DensityImageLoader.loadBitmap(mapBtnImage.getAbsolutePath());

        // When sourceType equals lastPoint the map button shows the bundled info_btn_line drawable
        // instead of the downloaded map image, and its click handler branches on the same test.
        if ( this.sourceType.equals(this.rootActivity.lastPoint) )
        {
            mapImage = BitmapFactory.decodeResource(getResources(), R.drawable.info_btn_line);
        }

        if(this.rootActivity.getScrollY() != 1){
            mapImage = CommonMethod.scaleBitmap(mapImage,mapImage.getWidth()*this.rootActivity.getScrollY(),mapImage.getHeight()*this.rootActivity.getScrollY());
        }
        ImageButton imgbtn2 = new ImageButton(getActivity());
        if (Integer.valueOf(Build.VERSION.SDK_INT) < 16)
            imgbtn2.setBackgroundDrawable(null);
        else
            imgbtn2.setBackground(null);
        imgbtn2.setImageBitmap(mapImage);
        imgbtn2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v)
            {

                // In that case the tap opens lastLang as a web page through move_web, with ACCESS
                // set to "1" as every web link on this screen does.
                if ( AccessFragment.this.sourceType.equals(AccessFragment.this.rootActivity.lastPoint))
                {
                    Bundle data = new Bundle();
                    data.putString("MOVE_URL", AccessFragment.this.rootActivity.lastLang);
                    data.putString("ACCESS", "1");
                    AccessFragment.this.tracker.moveScreen(AccessFragment.this.tag, "move_web", data);
                }
                else
                {
                    Bundle data = new Bundle();
                    // Otherwise the location is sent as "latitude,longitude" together with the
                    // shop name under open_map; for example 35.5 and 139.25 become "35.5,139.25".
                    data.putString("LOCATION", String.valueOf(AccessFragment.this.shop.getLatitude()) + "," + String.valueOf(AccessFragment.this.shop.getLongitude()));
                    data.putString("SHOP_NAME", AccessFragment.this.shop.getShopName());
                    AccessFragment.this.tracker.sendAction(AccessFragment.this.tag, "open_map", data);
                }

            }

        });

        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        param.rightMargin = margin;
        imgbtn2.setLayoutParams(param);

        buttonFrame.addView(imgbtn2);

        scroll_cnt_layout.addView(buttonFrame);

        //基本情報
        this.infoPanel = new LinearLayout(getActivity());
        this.infoPanel.setOrientation(LinearLayout.VERTICAL);
        this.infoPanel.setBackgroundResource(R.drawable.frame_border);

        // The info panel takes the branch frame's width and a bottom margin of 110 times scale_y,
        // so it closes the scroll content with space below the map.
        param = new LinearLayout.LayoutParams((int) (this.rootActivity.getZoomLevel()-this.rootActivity.getScrollY()*34), ViewGroup.LayoutParams.WRAP_CONTENT,1);
        param .gravity = Gravity.CENTER_HORIZONTAL;
        param.bottomMargin = (int) (scale_y * 110);
        this.infoPanel.setLayoutParams(param);

            //タイトル
            label = new TextView(getActivity());
            label.setText(this.shop.getShopName());
            label.setTextSize((20 * this.rootActivity.getScrollY()));
            label.setTextColor(Color.BLACK);
            label.setTypeface(Typeface.SERIF, Typeface.BOLD);
            label.setPadding((int) (scale_y * 25),(int) (scale_y * 10),(int) (scale_y * 25),0);
            this.infoPanel.addView(label);

            //区切り線
            File tmpLine = new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommonCommon()+"common/common_dot_line.png");
            Bitmap line = DensityImageLoader.loadBitmap(tmpLine.getAbsolutePath());
            // Here lineWidth takes the dotted line's width before any scaling; the scaled bitmap
            // is then stretched across the panel by FIT_XY with MATCH_PARENT width.
            this.lineWidth = line.getWidth();

            if(this.rootActivity.getScrollY() != 1){
                line = CommonMethod.scaleBitmap(line,this.rootActivity.getZoomLevel(), line.getHeight() * this.rootActivity.getScrollY());
            }
            bannerImage = new ImageView(getActivity());
            bannerImage.setScaleType(ImageView.ScaleType.FIT_XY);
            bannerImage.setImageBitmap(line);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,line.getHeight());
            params.topMargin = (int)(this.rootActivity.getScrollY() * 10);
            bannerImage.setLayoutParams(params);
            this.infoPanel.addView(bannerImage);

            //説明文（店舗概要）
            label = new TextView(getActivity());
            label.setText(this.shop.getExplain());
            label.setTextSize((14 * this.rootActivity.getScrollY()));
            label.setTextColor(Color.BLACK);
            label.setPadding((int) (scale_y * 25),(int) (scale_y * 10),(int) (scale_y * 25),0);
            this.infoPanel.addView(label);

            //店舗概要：店舗住所
            LinearLayout categoryFrame = new LinearLayout(getActivity());
            categoryFrame.setOrientation(LinearLayout.HORIZONTAL);

            String categoryText;
            if ( this.resources != null )
            {
                categoryText = this.resources.getString(R.string.access_address);
            }
            else
            {
                categoryText = "住所";
            }

            TextView categoryLabel = new TextView(getActivity());
            categoryLabel.setText(categoryText);
            categoryLabel.setTextSize((12 * this.rootActivity.getScrollY()));
            categoryLabel.setTextColor(Color.BLACK);
            categoryLabel.setBackgroundColor(Color.parseColor("#f0efed"));
            // Category labels take a fifth of getZoomLevel(), for example 216 px of 1080, and the
            // value label beside them fills the rest of the row.
            categoryLabel.setLayoutParams(new LinearLayout.LayoutParams( (int) (this.rootActivity.getZoomLevel()*0.2), ViewGroup.LayoutParams.MATCH_PARENT));
            categoryLabel.setPadding((int) (scale_y * 15),(int) (scale_y * 10),(int) (scale_y * 15),(int) (scale_y * 10));
            categoryFrame.addView(categoryLabel);

            label = new TextView(getActivity());
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.setTextSize((14 * this.rootActivity.getScrollY()));
            label.setTextColor(Color.BLACK);

            // The address row needs both address and zip: if either is null or empty it shows "-",
            // otherwise the zip and the address on two lines.
            if ( this.shop.getAddress() == null || this.shop.getAddress().isEmpty() || this.shop.getAddress().equals("") ||
                    this.shop.getZip() == null || this.shop.getZip().isEmpty() || this.shop.getZip().equals("")) {
                label.setText("-");
            } else {
                categoryText = this.shop.getZip() + "\n" + this.shop.getAddress();
                label.setText(categoryText);
            }

            param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            param.bottomMargin = (int) (this.rootActivity.getScrollY()*20);
            label.setLayoutParams(param);
            label.setPadding((int) (scale_y * 25),0,(int) (scale_y * 25),0);
            categoryFrame.addView(label);

            param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            param.topMargin =(int) (scale_y * 10);
            param.leftMargin = (int) (scale_y * 17);
            param.rightMargin = (int) (scale_y * 17);

            categoryFrame.setLayoutParams(param);

            this.infoPanel.addView(categoryFrame);

            //店舗概要：電話
            categoryFrame = new LinearLayout(getActivity());
            categoryFrame.setOrientation(LinearLayout.HORIZONTAL);

            if ( this.resources != null )
            {
                categoryText = this.resources.getString(R.string.access_telephone);
            }
            else
            {
                categoryText = "電話番号";
            }

            categoryLabel = new TextView(getActivity());
            categoryLabel.setText(categoryText);
            categoryLabel.setGravity(Gravity.CENTER_VERTICAL);
            categoryLabel.setTextSize((12 * this.rootActivity.getScrollY()));
            categoryLabel.setTextColor(Color.BLACK);
            categoryLabel.setBackgroundColor(Color.parseColor("#f0efed"));
            // For default locales whose string contains "ja" or "th", or is exactly "yo", the
            // category label is forced onto one line; the holiday row below repeats this test.
            if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().equals("yo") ) {
                categoryLabel.setSingleLine(true);
            }
            categoryLabel.setLayoutParams(new LinearLayout.LayoutParams( (int) (this.rootActivity.getZoomLevel()*0.2), ViewGroup.LayoutParams.WRAP_CONTENT));
            categoryLabel.setPadding((int) (scale_y * 15),(int) (scale_y * 10),(int) (scale_y * 15),(int) (scale_y * 10));
            categoryFrame.addView(categoryLabel);

            label = new TextView(getActivity());
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.setTextSize((14 * this.rootActivity.getScrollY()));
            label.setTextColor(Color.BLACK);

            if ( this.shop.getTel() == null || this.shop.getTel().isEmpty() || this.shop.getTel().equals("") ) {
                label.setText("-");
            } else {
                label.setText(this.shop.getTel());
            }

            param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            param.gravity = Gravity.CENTER_VERTICAL;
            label.setLayoutParams(param);
            label.setPadding((int) (scale_y * 25),0,(int) (scale_y * 25),0);
            categoryFrame.addView(label);

            param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            param.topMargin =(int) (scale_y * 2);
            param.leftMargin = (int) (scale_y * 17);
            param.rightMargin = (int) (scale_y * 17);

            categoryFrame.setLayoutParams(param);

            this.infoPanel.addView(categoryFrame);

            //店舗概要：営業時間
            categoryFrame = new LinearLayout(getActivity());
            categoryFrame.setOrientation(LinearLayout.HORIZONTAL);

            if ( this.resources != null )
            {
                categoryText = this.resources.getString(R.string.access_officehour);
            }
            else
            {
                categoryText = "営業時間";
            }

            categoryLabel = new TextView(getActivity());
            categoryLabel.setText(categoryText);
            categoryLabel.setTextSize((12 * this.rootActivity.getScrollY()));
            categoryLabel.setTextColor(Color.BLACK);
            categoryLabel.setBackgroundColor(Color.parseColor("#f0efed"));
            categoryLabel.setGravity(Gravity.CENTER_VERTICAL);
            categoryLabel.setLayoutParams(new LinearLayout.LayoutParams( (int) (this.rootActivity.getZoomLevel()*0.2), ViewGroup.LayoutParams.WRAP_CONTENT));
            categoryLabel.setPadding((int) (scale_y * 15),(int) (scale_y * 10),(int) (scale_y * 15),(int) (scale_y * 10));
            categoryFrame.addView(categoryLabel);

            label = new TextView(getActivity());
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.setTextSize((14 * this.rootActivity.getScrollY()));
            label.setTextColor(Color.BLACK);

            if ( this.shop.getOpenHours() == null || this.shop.getOpenHours().isEmpty() || this.shop.getOpenHours().equals("") ) {
                label.setText("-");
            } else {
                label.setText(this.shop.getOpenHours());
            }

            param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            param.bottomMargin = margin;
            label.setLayoutParams(param);
            label.setPadding((int) (scale_y * 25),0,(int) (scale_y * 25),0);
            categoryFrame.addView(label);

            param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            param.topMargin =(int) (scale_y * 2);
            param.leftMargin = (int) (scale_y * 17);
            param.rightMargin = (int) (scale_y * 17);

            categoryFrame.setLayoutParams(param);

            this.infoPanel.addView(categoryFrame);

            //店舗概要：定休日
            categoryFrame = new LinearLayout(getActivity());
            categoryFrame.setOrientation(LinearLayout.HORIZONTAL);

            if ( this.resources != null )
            {
                categoryText = this.resources.getString(R.string.access_holiday);
            }
            else
            {
                categoryText = "定休日";
            }

            categoryLabel = new TextView(getActivity());
            categoryLabel.setText(categoryText);
            categoryLabel.setGravity(Gravity.CENTER_VERTICAL);
            categoryLabel.setTextSize((12 * this.rootActivity.getScrollY()));
            categoryLabel.setTextColor(Color.BLACK);
            if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().equals("yo") ) {
                categoryLabel.setSingleLine(true);
            }
            categoryLabel.setBackgroundColor(Color.parseColor("#f0efed"));
            categoryLabel.setLayoutParams(new LinearLayout.LayoutParams( (int) (this.rootActivity.getZoomLevel()*0.2), ViewGroup.LayoutParams.WRAP_CONTENT));
            categoryLabel.setPadding((int) (scale_y * 15),(int) (scale_y * 10),(int) (scale_y * 15),(int) (scale_y * 10));
            categoryFrame.addView(categoryLabel);

            label = new TextView(getActivity());
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.setTextSize((14 * this.rootActivity.getScrollY()));
            label.setTextColor(Color.BLACK);

            if ( this.shop.getHoliday() == null || this.shop.getHoliday().isEmpty() || this.shop.getHoliday().equals("") ) {
                label.setText("-");
            } else {
                label.setText(this.shop.getHoliday());
            }

            param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            param.gravity = Gravity.CENTER_VERTICAL;
            label.setLayoutParams(param);
            label.setPadding((int) (scale_y * 25),0,(int) (scale_y * 25),0);
            categoryFrame.addView(label);

            param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            param.topMargin =-(int) (scale_y * 3);
            param.leftMargin = (int) (scale_y * 17);
            param.rightMargin = (int) (scale_y * 17);
            param.bottomMargin = (int) (scale_y * 30);

            categoryFrame.setLayoutParams(param);

            this.infoPanel.addView(categoryFrame);

            //リンク一覧
            TableLayout table = new TableLayout(getActivity());
            InfoTableRow row;

            //HP
            row = new InfoTableRow(getActivity());

            // Each link row is created every time but added and wired only when its value is
            // present, so the table keeps a fixed order (homepage, mail, then indices 2 to 5) and
            // omits empty entries.
            if ( this.shop.getUrl() != null && !this.shop.getUrl().isEmpty() )
            {
                table.addView(row.buildRow(0));
                row.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {

                        Bundle data = new Bundle();
                        data.putString("MOVE_URL", AccessFragment.this.shop.getUrl());
                        data.putString("ACCESS", "1");
                        AccessFragment.this.tracker.moveScreen(AccessFragment.this.tag, "move_web", data);

                    }

                });
            }

            //メール
            row = new InfoTableRow(getActivity());
            // Mail goes through sendAction with open_mail and SHOP_MAIL instead of moveScreen,
            // unlike the web links around it.
            if ( this.shop.getEmail() != null && !this.shop.getEmail().isEmpty() && !this.shop.getEmail().equals("") ) {
                table.addView(row.buildRow(1));
                row.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        Bundle data = new Bundle();
                        data.putString("SHOP_MAIL", AccessFragment.this.shop.getEmail());
                        data.putString("ACCESS", "1");
                        AccessFragment.this.tracker.sendAction(AccessFragment.this.tag, "open_mail", data);
                    }
                });
            }

            //LINE
            row = new InfoTableRow(getActivity());
            if ( this.shop.getLineId() != null && !this.shop.getLineId().isEmpty() && !this.shop.getLineId().equals("") ) {
                table.addView(row.buildRow(2));
                row.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {

                        Bundle data = new Bundle();
                        data.putString("MOVE_URL", AccessFragment.this.shop.getLineId());
                        data.putString("ACCESS", "1");
                        AccessFragment.this.tracker.moveScreen(AccessFragment.this.tag, "move_web", data);

                    }

                });
            }

            //Twitter
            row = new InfoTableRow(getActivity());
            if ( this.shop.getTwitterUrl() != null && !this.shop.getTwitterUrl().isEmpty() && !this.shop.getTwitterUrl().equals("")) {
                table.addView(row.buildRow(3));
                row.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {

                        Bundle data = new Bundle();
                        data.putString("MOVE_URL", AccessFragment.this.shop.getTwitterUrl());
                        data.putString("ACCESS", "1");
                        AccessFragment.this.tracker.moveScreen(AccessFragment.this.tag, "move_web", data);

                    }

                });
            }

            //Facebook
            row = new InfoTableRow(getActivity());
            if ( this.shop.getFacebookUrl() != null && !this.shop.getFacebookUrl().isEmpty() && !this.shop.getFacebookUrl().equals("")) {
                table.addView(row.buildRow(4));
                row.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {

                        Bundle data = new Bundle();
                        data.putString("MOVE_URL", AccessFragment.this.shop.getFacebookUrl());
                        data.putString("ACCESS", "1");
                        AccessFragment.this.tracker.moveScreen(AccessFragment.this.tag, "move_web", data);

                    }

                });
            }

            //Blog
            row = new InfoTableRow(getActivity());
            if ( this.shop.getBlogUrl() != null && !this.shop.getBlogUrl().isEmpty() && !this.shop.getBlogUrl().equals("")) {
                table.addView(row.buildRow(5));
                row.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {

                        Bundle data = new Bundle();
                        data.putString("MOVE_URL", AccessFragment.this.shop.getBlogUrl());
                        data.putString("ACCESS", "1");
                        AccessFragment.this.tracker.moveScreen(AccessFragment.this.tag, "move_web", data);

                    }

                });
            }

            // The link table sits between the opening-hours and holiday rows above and the map
            // below.
            this.infoPanel.addView(table);

            // The MapView is driven by hand: onCreate and onResume are forwarded before the map
            // can render, and getMapAsync registers this fragment so onMapReady places the marker.
            this.mapView = new MapView(getActivity());

            this.mapView.onCreate(this.savedMapState);
            this.mapView.onResume();
            this.mapView.getMapAsync(this);

            // The map is a square 95% of getZoomLevel() on each side, for example 1026 px for
            // 1080, centred horizontally in the panel.
            param = new LinearLayout.LayoutParams((int) (this.rootActivity.getZoomLevel()*0.95), (int) (this.rootActivity.getZoomLevel()*0.95));
            param.gravity = Gravity.CENTER_HORIZONTAL;
            this.mapView.setLayoutParams(param);

            // onMapReady reads these fields, so they carry this shop's coordinates to the marker
            // and the camera.
            this.latitude = this.shop.getLatitude();
            this.longitude = this.shop.getLongitude();

            // With clipping on, the map and other children are drawn only within the panel's
            // bounds and padding.
            this.infoPanel.setClipToPadding(true);
            this.infoPanel.setClipChildren(true);
            this.infoPanel.addView(this.mapView);

        scroll_cnt_layout.addView(this.infoPanel);
    }

    /***
     * お気に入り用
     */
    private void buildMultiShopView() {
        // Create Layout
        TextView label;
        ImageView bannerImage;
        LinearLayout.LayoutParams params;
        FrameLayout.LayoutParams frameParams;

        //表示倍率
        float scale_y = this.rootActivity.getLastTouchX()*this.rootActivity.getScrollY();

        //スクロール内のコンテナ
        LinearLayout scroll_cnt_layout = (LinearLayout) ((ScrollView) this.rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.access_frame);

        // Same banner rule as the single view: the banner is shown unless a branch is selected
        // without an access image.
        if ( !this.branchFound || this.accessImageIndex != -1 )
        {
            //メインバナー
            this.photoView = new ImageView(getActivity());
            this.photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // 縦横比を保ったまま自動調整
            this.photoView.setAdjustViewBounds(true);
            if ( this.accessImageIndex == -1 )
            {
                // multiMode came from this same flag in onCreate, so this top-image branch runs
                // only if the flag has been cleared since then; otherwise the banner comes from
                // the matching category's image id.
                if (!RootActivityImpl.appSession.isFavoriteShopCategoryFlag()) {

                    //店舗数大分類の一覧(0番目を上部に設定する場合)
                    if (RootActivityImpl.appSession.getTopImages() != null && RootActivityImpl.appSession.getTopImages().size() > 0) {
                        String tgtImgId = String.valueOf(RootActivityImpl.appSession.getTopImages().get(0).getImageId());
                        this.imageLoader.requestImage(getActivity(), tgtImgId, tgtImgId);
                    }

                } else {

                    ArrayList<ShopCategoryData> list = RootActivityImpl.appShops.getShopCategories();

                    //店舗一覧取得ID判定
                    for (int i =0; i < list.size(); i++) {
                        if (RootActivityImpl.appShops.getShopCategories().get(i).getId() == this.shopId) {
                            String tgtImgId = RootActivityImpl.appShops.getShopCategories().get(i).getImageId();
                            // parseInt needs a numeric image id; a non-numeric value throws
                            // NumberFormatException and ends the build. A positive id is requested
                            // under the key "id=" plus the id, the result reaching onImageLoaded;
                            // zero or below clears the background and leaves photoView without
                            // layout parameters.
                            int imgId = Integer.parseInt(tgtImgId);

                            if (imgId > 0) {
                                this.imageLoader.requestImage(getActivity(), "id=" + tgtImgId, tgtImgId);

                                //Size設定
                                params = new LinearLayout.LayoutParams((int) this.rootActivity.getZoomLevel(), LinearLayout.LayoutParams.WRAP_CONTENT);
                                params.gravity = Gravity.TOP;
                                this.photoView.setLayoutParams(params);
                                break;
                            } else {
                                //背景画像取り消し
                                this.photoView.setBackground(null);
                            }

                        }
                    }

                }

            } else {

                //画像をここで設定
                Bitmap imgTmp = DensityImageLoader.loadBitmap(this.imagePath);

                // Identical to the single view's access-image path: scaled by the factor unless it
                // is 1, then sized to the bitmap.
                if(this.rootActivity.getScrollY() != 1){
                    imgTmp = CommonMethod.scaleBitmap(imgTmp,imgTmp.getWidth()*this.rootActivity.getScrollY(),imgTmp.getHeight()*this.rootActivity.getScrollY());
                }
                this.photoView.setImageBitmap(imgTmp);

                //Size設定
                params = new LinearLayout.LayoutParams(imgTmp.getWidth(), imgTmp.getHeight());
                params.gravity = Gravity.TOP;
                this.photoView.setLayoutParams(params);
            }
            //大バナーをセット
            scroll_cnt_layout.addView(this.photoView);
        }

        //電話、マップボタン
        LinearLayout buttonFrame = new LinearLayout(getActivity());
        buttonFrame.setOrientation(LinearLayout.HORIZONTAL);

        //電話ボタン画像
        File tgtImg = new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommon()+"shop/info_btn_call.png");
        Bitmap buttonImage = DensityImageLoader.loadBitmap(tgtImg.getAbsolutePath());

        if(this.rootActivity.getScrollY() != 1){
            buttonImage = CommonMethod.scaleBitmap(buttonImage,buttonImage.getWidth()*this.rootActivity.getScrollY(),buttonImage.getHeight()*this.rootActivity.getScrollY());
        }

        ImageButton imgbtn = new ImageButton(getActivity());
        imgbtn.setBackground(null);
        imgbtn.setImageBitmap(buttonImage);
        // Same dialog flow as the single view, but the number shown and sent comes from
        // shopDetail.
        imgbtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v)
            {

                //電話番号が存在していなければアラート表示
                if ( AccessFragment.this.shopDetail.getTel() == null || AccessFragment.this.shopDetail.getTel().equals("") ) {

                    String dialogMsg = AccessFragment.this.resources.getString(R.string.dialog_confirm_title);
                    String title = AccessFragment.this.resources.getString(R.string.dialog_call_error);
                    String label = AccessFragment.this.resources.getString(R.string.dialog_button_close);

                    AccessFragment.this.callDialog =
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(dialogMsg)
                                    .setMessage(title)
                                    .setPositiveButton(label, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            tracker.sendAction(tag, "CALLING", null);
                                            callPending = false;
                                        }

                                    })
                                    .create();

                } else {

                    String dialogMsg = AccessFragment.this.resources.getString(R.string.dialog_confirm_title);
                    String title = AccessFragment.this.resources.getString(R.string.dialog_call_confirm);
                    String labelYes = AccessFragment.this.resources.getString(R.string.dialog_button_yes);
                    String labelNo = AccessFragment.this.resources.getString(R.string.dialog_button_no);

                    AccessFragment.this.callDialog =
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(dialogMsg)
                                    .setMessage( title + AccessFragment.this.shopDetail.getTel())
                                    .setPositiveButton(labelYes, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            tracker.sendAction(tag, "CALLING", AccessFragment.this.shopDetail.getTel());
                                            AccessFragment.this.callPending = false;
                                        }

                                    })
                                    .setNegativeButton(labelNo, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            AccessFragment.this.callPending = false;
                                        }

                                    })
                                    .create();
                }

                AccessFragment.this.callDialog.setCancelable(false);

                //権限確認後にダイアログ表示
                AccessFragment.this.showCallDialog();

            }

        });

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        int margin = (int) (scale_y * 20);

        param.leftMargin = margin;
        // Unlike the single view, both buttons here also get a top margin equal to their side
        // margins.
        param.topMargin = margin;
        imgbtn.setLayoutParams(param);

        buttonFrame.addView(imgbtn);

        //地図ボタン画像
        File mapBtnImage = new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommon()+"shop/info_btn_map.png");
        Bitmap mapImage = DensityImageLoader.loadBitmap(mapBtnImage.getAbsolutePath());

        // Same lastPoint test as the single view: it swaps the map button image here and the tap
        // target in the handler.
        if ( this.sourceType.equals(this.rootActivity.lastPoint) )
        {
            mapImage = BitmapFactory.decodeResource(getResources(), R.drawable.info_btn_line);
        }

        if(this.rootActivity.getScrollY() != 1){
            mapImage = CommonMethod.scaleBitmap(mapImage,mapImage.getWidth()*this.rootActivity.getScrollY(),mapImage.getHeight()*this.rootActivity.getScrollY());
        }
        ImageButton imgbtn2 = new ImageButton(getActivity());
        imgbtn2.setBackground(null);
        imgbtn2.setImageBitmap(mapImage);
        imgbtn2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v)
            {

                if ( AccessFragment.this.sourceType.equals(AccessFragment.this.rootActivity.lastPoint))
                {
                    Bundle data = new Bundle();
                    data.putString("MOVE_URL", AccessFragment.this.rootActivity.lastLang);
                    data.putString("ACCESS", "1");
                    AccessFragment.this.tracker.moveScreen(AccessFragment.this.tag, "move_web", data);
                }
                else
                {
                    Bundle data = new Bundle();
                    data.putString("LOCATION", String.valueOf(AccessFragment.this.shopDetail.getLatitude()) + "," + String.valueOf(AccessFragment.this.shopDetail.getLongitude()));
                    data.putString("SHOP_NAME", AccessFragment.this.shopDetail.getShopName());
                    AccessFragment.this.tracker.sendAction(AccessFragment.this.tag, "open_map", data);
                }

            }

        });

        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        param.rightMargin = margin;
        param.topMargin = margin;
        imgbtn2.setLayoutParams(param);

        buttonFrame.addView(imgbtn2);

        scroll_cnt_layout.addView(buttonFrame);

        //お気に入りボタン
        this.multiPanel = new LinearLayout(getActivity());
        // multiPanel holds the favourite toggle and the reservation button; it is attached to the
        // container only if at least one of the two was added.
        this.multiPanel.setOrientation(LinearLayout.VERTICAL);
        this.multiPanel.setBackgroundResource(R.drawable.frame_border);

        param = new LinearLayout.LayoutParams((int) (this.rootActivity.getZoomLevel()-this.rootActivity.getScrollY()*34), ViewGroup.LayoutParams.WRAP_CONTENT);
        param .gravity = Gravity.CENTER_HORIZONTAL;
        this.multiPanel.setLayoutParams(param);

        // The favourite toggle exists only when contactConfig.isMultiEnabled() is true; otherwise
        // favoriteFrame, addFrame and addedFrame stay null and toggleFavorite must not be reached.
        if (RootActivityImpl.contactConfig.isMultiEnabled()) {
            this.favoriteFrame = new FrameLayout(getActivity());

            param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            param.topMargin = (int) (this.rootActivity.getScrollY()*8);
            this.favoriteFrame.setLayoutParams(param);

            this.addFrame = new FrameLayout(getActivity());
            File favoriteImg = new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommon()+"multi/multi_info_add.png");
            Bitmap favorite = DensityImageLoader.loadBitmap(favoriteImg.getAbsolutePath());

            if(this.rootActivity.getScrollY() != 1){
                favorite = CommonMethod.scaleBitmap(favorite,favorite.getWidth()*this.rootActivity.getScrollY(),favorite.getHeight()*this.rootActivity.getScrollY());
            }

            ImageButton imgbtn3 = new ImageButton(getActivity());
            imgbtn3.setBackground(null);
            imgbtn3.setImageBitmap(favorite);
            imgbtn3.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    // addRequested is set before the limit check, so it stays true even when the
                    // limit dialog is shown instead of toggling, and onDestroy then keeps the
                    // favourite.
                    AccessFragment.this.addRequested = true;

                    //最大を超えた時のリミット警告
                    if (AccessFragment.this.rootActivity.isAdEnabled) {
                        // With isAdEnabled set, any existing favourite shop (one or more) triggers
                        // the limit dialog; without it, adding always proceeds to toggleFavorite.
                        if (RootActivityImpl.adList.getFavoriteShops().size() >= 1) {
                            AccessFragment.this.showMaxFavoriteDialog();
                        } else {
                            AccessFragment.this.toggleFavorite();
                        }
                    } else {
                        AccessFragment.this.toggleFavorite();
                    }

                }

            });

            imgbtn3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

            this.addFrame.addView(imgbtn3);

            this.favoriteFrame.addView(this.addFrame);

            this.addedFrame = new FrameLayout(getActivity());
            File favoriteAddImg = new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommon()+"multi/multi_info_added.png");
            Bitmap favoriteAdd = DensityImageLoader.loadBitmap(favoriteAddImg.getAbsolutePath());

            if(this.rootActivity.getScrollY() != 1){
                favoriteAdd = CommonMethod.scaleBitmap(favoriteAdd,favoriteAdd.getWidth()*this.rootActivity.getScrollY(),favoriteAdd.getHeight()*this.rootActivity.getScrollY());
            }

            ImageButton imgbtn4 = new ImageButton(getActivity());
            imgbtn4.setBackground(null);
            imgbtn4.setImageBitmap(favoriteAdd);
            imgbtn4.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    // Removing clears both flags; keepFavorite false makes onDestroy drop the shop
                    // from the favourite list unless a later add sets addRequested again.
                    AccessFragment.this.addRequested = false;
                    AccessFragment.this.keepFavorite = false;
                    AccessFragment.this.toggleFavorite();

                }

            });

            imgbtn4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

            this.addedFrame.addView(imgbtn4);

            this.favoriteFrame.addView(this.addedFrame);

            // addRequested is false on a fresh fragment, so the add button shows first; when the
            // favourite id list is non-empty, membership of shopId then decides, and the hidden
            // button becomes GONE instead of INVISIBLE.
            if (this.addRequested) {
                this.addedFrame.setVisibility(View.VISIBLE);
                this.addFrame.setVisibility(View.INVISIBLE);
            } else {
                this.addFrame.setVisibility(View.VISIBLE);
                this.addedFrame.setVisibility(View.INVISIBLE);
            }

            if (RootActivityImpl.adList.getFavoriteIds() != null && RootActivityImpl.adList.getFavoriteIds().size() != 0) {
                //お気に入り登録済みか判定
                if (RootActivityImpl.adList.getFavoriteIds().contains(this.shopId)) {
                    this.addedFrame.setVisibility(View.VISIBLE);
                    this.addFrame.setVisibility(View.GONE);
                } else {
                    this.addedFrame.setVisibility(View.GONE);
                    this.addFrame.setVisibility(View.VISIBLE);
                }
            }
            this.multiPanel.addView(this.favoriteFrame);
        }

        //店舗一覧取得ID判定
        ArrayList<ShopCategoryData> list = RootActivityImpl.appShops.getShopCategories();
        // hasReservation takes the flag of the last category matching shopId; with no match it
        // keeps its previous value, which is false on the first build.
        for (int i =0; i < list.size(); i++) {
            if (list.get(i).getId() == this.shopId) {
                this.hasReservation = list.get(i).getReservationFlag();
            }
        }


        //予約ボタン
        if (this.hasReservation ) {
            File reserveBtnImg = new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommon()+"multi/multi_info_reserve.png");
            Bitmap reserveBtn = DensityImageLoader.loadBitmap(reserveBtnImg.getAbsolutePath());

            if(this.rootActivity.getScrollY() != 1){
                reserveBtn = CommonMethod.scaleBitmap(reserveBtn,reserveBtn.getWidth()*this.rootActivity.getScrollY(),reserveBtn.getHeight()*this.rootActivity.getScrollY());
            }

            ImageButton imgbtn5 = new ImageButton(getActivity());

            imgbtn5.setBackground(null);

            imgbtn5.setImageBitmap(reserveBtn);
            // The tap searches appShops again at tap time and opens the reservation URL only when
            // it is non-null and non-empty; a missing URL does nothing.
            imgbtn5.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v)
                {

                    //リンク判定
                    ArrayList<ShopCategoryData> shops = AccessFragment.this.rootActivity.appShops.getShopCategories();

                    //店舗一覧取得
                    for (int i =0; i < shops.size(); i++) {
                        if (shops.get(i).getId() == shopId) {
                            if (shops.get(i).getReservationUrl() == null || shops.get(i).getReservationUrl().equals("")) {

                            } else {
                                Bundle data = new Bundle();
                                data.putString("MOVE_URL", shops.get(i).getReservationUrl());
                                data.putString("ACCESS", "1");
                                AccessFragment.this.tracker.moveScreen(AccessFragment.this.tag, "move_web", data);
                            }
                        }
                    }

                }

            });

            LinearLayout.LayoutParams item_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The negative top margin of 15 times the factor pulls the reservation button up
            // toward the favourite toggle.
            item_params.topMargin = -(int) (this.rootActivity.getScrollY()*15);
            imgbtn5.setLayoutParams(item_params);
            this.multiPanel.addView(imgbtn5);
        }

        // Same condition under which children were added above, so an empty panel is never
        // attached.
        if ( RootActivityImpl.contactConfig.isMultiEnabled() || this.hasReservation ) {
            scroll_cnt_layout.addView(this.multiPanel);
        }


        //チラシ・ニュースボタン
        int offsetMargin  = (int) (30 * scale_y);

        LinearLayout btnFrame = new LinearLayout(getActivity());
        btnFrame.setOrientation(LinearLayout.VERTICAL);

        // metrics converts dp values for the flyer and news buttons. pagingMargin, the info
        // panel's top margin, starts at 30 times scale_y, becomes 10 dp once the flyer button is
        // added and 0 once the news button is added; with both buttons it ends at 0.
        DisplayMetrics metrics = this.resources.getDisplayMetrics();

        //チラシ
        int pagingMargin = offsetMargin;
        // The flyer button exists only when getExtensionValue returns a non-empty extension1 and
        // its image loads; a null bitmap skips the button and leaves pagingMargin unchanged.
        String chirashiUrl = RootActivityImpl.appShops.getExtensionValue(this.shopId, "extension1");
        if ( chirashiUrl != null && chirashiUrl.length() > 0 )
        {

            File chirashiImg = new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommon()+"shop/info_btn_chirashi.png");
            // isCtcApp switches the button images to the alternate image set.
            if (this.rootActivity.isCtcApp){
                chirashiImg = new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommon()+"coopdeli/info_btn_chirashi.png");
            }

            Bitmap chirashiBtn = DensityImageLoader.loadBitmap(chirashiImg.getAbsolutePath());
            if ( chirashiBtn != null ) {

                if(this.rootActivity.getScrollY() != 1){
                    chirashiBtn = CommonMethod.scaleBitmap(chirashiBtn,chirashiBtn.getWidth()*this.rootActivity.getScrollY(),chirashiBtn.getHeight()*this.rootActivity.getScrollY());
                }
                Button chirashiButton = new Button(getActivity());
                chirashiButton.setBackground(new BitmapDrawable(getResources(), chirashiBtn));
                chirashiButton.setWidth(chirashiBtn.getWidth());
                chirashiButton.setHeight(chirashiBtn.getHeight());
                chirashiButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        //リンク判定
                        ArrayList<ShopCategoryData> shops = RootActivityImpl.appShops.getShopCategories();


                        //店舗一覧取得
                        for (int i =0; i < shops.size(); i++) {
                            if (shops.get(i).getId() == shopId) {
                                // The tap reads extension1 from the category's JSON at tap time; a
                                // JSON null does nothing, and the loop stops after the first move.
                                JSONObject ext = shops.get(i).getExtension();

                                try {
                                    if ( ext.isNull("extension1") == false ) {
                                        String url = ext.getString("extension1");

                                        Bundle data = new Bundle();
                                        data.putString("MOVE_URL", url);
                                        data.putString("ACCESS", "1");
                                        AccessFragment.this.tracker.moveScreen(AccessFragment.this.tag, "move_web", data);

                                        break;
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        }


                    }

                });
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                layoutParams.topMargin = (int)TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 10,
                        metrics);
                chirashiButton.setLayoutParams(layoutParams);
                btnFrame.addView(chirashiButton);

                pagingMargin = (int)TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 10,
                        metrics);
            }

        }

        //ニュース
        String newsUrl = RootActivityImpl.appShops.getExtensionValue(this.shopId, "extension2");
        // The news button mirrors the flyer button using extension2, with 6 dp above and 10 dp
        // below it.
        if ( newsUrl != null && newsUrl.length() > 0 )
        {

            File newsImg = new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommon()+"shop/info_btn_news.png");
            if (this.rootActivity.isCtcApp){
                newsImg = new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommon()+"coopdeli/info_btn_news.png");
            }

            Bitmap newsBtn = DensityImageLoader.loadBitmap(newsImg.getAbsolutePath());
            if ( newsBtn != null ) {

                if(this.rootActivity.getScrollY() != 1){
                    newsBtn = CommonMethod.scaleBitmap(newsBtn,newsBtn.getWidth()*this.rootActivity.getScrollY(),newsBtn.getHeight()*this.rootActivity.getScrollY());
                }
                Button newsButton = new Button(getActivity());
                newsButton.setBackground(null);
                newsButton.setBackground(new BitmapDrawable(getResources(), newsBtn));
                newsButton.setWidth(newsBtn.getWidth());
                newsButton.setHeight(newsBtn.getHeight());
                newsButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        //リンク判定
                        ArrayList<ShopCategoryData> shops = RootActivityImpl.appShops.getShopCategories();


                        //店舗一覧取得
                        for (int i =0; i < shops.size(); i++) {
                            if (shops.get(i).getId() == shopId) {
                                JSONObject ext = shops.get(i).getExtension();

                                try {
                                    if ( ext.isNull("extension2") == false ) {
                                        String url = ext.getString("extension2");

                                        Bundle data = new Bundle();
                                        data.putString("MOVE_URL", url);
                                        data.putString("ACCESS", "1");
                                        AccessFragment.this.tracker.moveScreen(AccessFragment.this.tag, "move_web", data);

                                        break;
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        }


                    }

                });
                LinearLayout.LayoutParams newsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                newsParams.gravity = Gravity.CENTER_HORIZONTAL;
                newsParams.topMargin = (int)TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 6,
                        metrics);
                newsParams.bottomMargin = (int)TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 10,
                        metrics);
                newsButton.setLayoutParams(newsParams);
                btnFrame.addView(newsButton);

                pagingMargin = 0;
            }

        }

        // btnFrame is always attached, even empty, so the info panel follows it in the same
        // position.
        scroll_cnt_layout.addView(btnFrame);


        //基本情報
        this.infoPanel = new LinearLayout(getActivity());
        this.infoPanel.setOrientation(LinearLayout.VERTICAL);
        this.infoPanel.setBackgroundResource(R.drawable.frame_border);

        param = new LinearLayout.LayoutParams((int) (this.rootActivity.getZoomLevel()-this.rootActivity.getScrollY()*34), ViewGroup.LayoutParams.WRAP_CONTENT,1);
        param .gravity = Gravity.CENTER_HORIZONTAL;
        // These layout parameters are replaced at the end of the method when no branch list is
        // built.
        param.topMargin = pagingMargin;

        this.infoPanel.setLayoutParams(param);

        //タイトル
        label = new TextView(getActivity());
        label.setText(this.shopDetail.getShopName());
        label.setTextSize((20 * this.rootActivity.getScrollY()));
        label.setTextColor(Color.BLACK);
        label.setTypeface(Typeface.SERIF, Typeface.BOLD);
        label.setPadding((int) (scale_y * 25),(int) (scale_y * 10),(int) (scale_y * 25),0);
        this.infoPanel.addView(label);

        //区切り線
        File tmpLine = new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommonCommon()+"common/common_dot_line.png");
        Bitmap line = DensityImageLoader.loadBitmap(tmpLine.getAbsolutePath());

        if(this.rootActivity.getScrollY() != 1){
            line = CommonMethod.scaleBitmap(line,this.rootActivity.getZoomLevel(), line.getHeight() * this.rootActivity.getScrollY());
        }
        bannerImage = new ImageView(getActivity());
        bannerImage.setScaleType(ImageView.ScaleType.FIT_XY);
        bannerImage.setImageBitmap(line);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,line.getHeight());
        params.topMargin = (int)(this.rootActivity.getScrollY() * 10);
        bannerImage.setLayoutParams(params);
        this.infoPanel.addView(bannerImage);

        //説明文（店舗概要）
        label = new TextView(getActivity());
        label.setText(this.shopDetail.getExplain());
        label.setTextSize((14 * this.rootActivity.getScrollY()));
        label.setTextColor(Color.BLACK);
        label.setPadding((int) (scale_y * 25),(int) (scale_y * 10),(int) (scale_y * 25),0);
        this.infoPanel.addView(label);

        //店舗概要：店舗住所
        LinearLayout categoryFrame = new LinearLayout(getActivity());
        categoryFrame.setOrientation(LinearLayout.HORIZONTAL);

        String categoryText;
        if ( this.resources != null )
        {
            categoryText = this.resources.getString(R.string.access_address);
        }
        else
        {
            categoryText = "住所";
        }

        TextView categoryLabel = new TextView(getActivity());
        categoryLabel.setText(categoryText);
        categoryLabel.setTextSize((12 * this.rootActivity.getScrollY()));
        categoryLabel.setTextColor(Color.BLACK);
        categoryLabel.setBackgroundColor(Color.parseColor("#f0efed"));
        categoryLabel.setLayoutParams(new LinearLayout.LayoutParams( (int) (this.rootActivity.getZoomLevel()*0.2), ViewGroup.LayoutParams.MATCH_PARENT));
        categoryLabel.setPadding((int) (scale_y * 15),(int) (scale_y * 10),(int) (scale_y * 15),(int) (scale_y * 10));
        categoryFrame.addView(categoryLabel);

        label = new TextView(getActivity());
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setTextSize((14 * this.rootActivity.getScrollY()));
        label.setTextColor(Color.BLACK);

        // Here only the address is checked; the zip is printed as returned on the first line.
        if ( this.shopDetail.getAddress() == null || this.shopDetail.getAddress().isEmpty() || this.shopDetail.getAddress().equals("") ) {
            label.setText("-");
        } else {
            categoryText = this.shopDetail.getZip() + "\n" + this.shopDetail.getAddress();
            label.setText(categoryText);
        }

        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        param.bottomMargin = (int) (this.rootActivity.getScrollY()*20);
        label.setLayoutParams(param);
        label.setPadding((int) (scale_y * 25),0,(int) (scale_y * 25),0);
        categoryFrame.addView(label);

        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        param.topMargin =(int) (scale_y * 10);
        param.leftMargin = (int) (scale_y * 17);
        param.rightMargin = (int) (scale_y * 17);

        categoryFrame.setLayoutParams(param);

        this.infoPanel.addView(categoryFrame);

        //電話番号
        categoryFrame = new LinearLayout(getActivity());
        categoryFrame.setOrientation(LinearLayout.HORIZONTAL);

        if ( this.resources != null )
        {
            categoryText = this.resources.getString(R.string.access_telephone);
        }
        else
        {
            categoryText = "電話番号";
        }

        categoryLabel = new TextView(getActivity());
        categoryLabel.setText(categoryText);
        categoryLabel.setGravity(Gravity.CENTER_VERTICAL);
        categoryLabel.setTextSize((12 * this.rootActivity.getScrollY()));
        categoryLabel.setTextColor(Color.BLACK);
        categoryLabel.setBackgroundColor(Color.parseColor("#f0efed"));
        // The multi view tests the locale's language code (ja or th) instead of the full locale
        // string used in the single view.
        if (Locale.getDefault().getLanguage().equals("ja")  || Locale.getDefault().getLanguage().equals("th")) {
            categoryLabel.setSingleLine(true);
        }
        categoryLabel.setLayoutParams(new LinearLayout.LayoutParams( (int) (this.rootActivity.getZoomLevel()*0.2), ViewGroup.LayoutParams.WRAP_CONTENT));
        categoryLabel.setPadding((int) (scale_y * 15),(int) (scale_y * 10),(int) (scale_y * 15),(int) (scale_y * 10));
        categoryFrame.addView(categoryLabel);

        label = new TextView(getActivity());
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setTextSize((14 * this.rootActivity.getScrollY()));
        label.setTextColor(Color.BLACK);

        if ( this.shopDetail.getTel() == null || this.shopDetail.getTel().isEmpty() || this.shopDetail.getTel().equals("") ) {
            label.setText("-");
        } else {
            label.setText(this.shopDetail.getTel());
        }

        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER_VERTICAL;
        label.setLayoutParams(param);
        label.setPadding((int) (scale_y * 25),0,(int) (scale_y * 25),0);
        categoryFrame.addView(label);

        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        param.topMargin =(int) (scale_y * 2);
        param.leftMargin = (int) (scale_y * 17);
        param.rightMargin = (int) (scale_y * 17);

        categoryFrame.setLayoutParams(param);

        this.infoPanel.addView(categoryFrame);

        //営業時間
        categoryFrame = new LinearLayout(getActivity());
        categoryFrame.setOrientation(LinearLayout.HORIZONTAL);

        if ( this.resources != null )
        {
            categoryText = this.resources.getString(R.string.access_officehour);
        }
        else
        {
            categoryText = "営業時間";
        }

        categoryLabel = new TextView(getActivity());
        categoryLabel.setText(categoryText);
        categoryLabel.setTextSize((12 * this.rootActivity.getScrollY()));
        categoryLabel.setTextColor(Color.BLACK);
        categoryLabel.setBackgroundColor(Color.parseColor("#f0efed"));
        categoryLabel.setGravity(Gravity.CENTER_VERTICAL);
        categoryLabel.setLayoutParams(new LinearLayout.LayoutParams( (int) (this.rootActivity.getZoomLevel()*0.2), ViewGroup.LayoutParams.WRAP_CONTENT));
        categoryLabel.setPadding((int) (scale_y * 15),(int) (scale_y * 10),(int) (scale_y * 15),(int) (scale_y * 10));
        categoryFrame.addView(categoryLabel);

        label = new TextView(getActivity());
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setTextSize((14 * this.rootActivity.getScrollY()));
        label.setTextColor(Color.BLACK);

        if ( this.shopDetail.getOpenHours() == null || this.shopDetail.getOpenHours().isEmpty() || this.shopDetail.getOpenHours().equals("") ) {
            label.setText("-");
        } else {
            label.setText(this.shopDetail.getOpenHours());
        }

        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.bottomMargin = margin;
        label.setLayoutParams(param);
        label.setPadding((int) (scale_y * 25),0,(int) (scale_y * 25),0);
        categoryFrame.addView(label);

        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        param.topMargin =(int) (scale_y * 2);
        param.leftMargin = (int) (scale_y * 17);
        param.rightMargin = (int) (scale_y * 17);

        categoryFrame.setLayoutParams(param);

        this.infoPanel.addView(categoryFrame);

        //定休日
        categoryFrame = new LinearLayout(getActivity());
        categoryFrame.setOrientation(LinearLayout.HORIZONTAL);

        if ( this.resources != null )
        {
            categoryText = this.resources.getString(R.string.access_holiday);
        }
        else
        {
            categoryText = "定休日";
        }

        categoryLabel = new TextView(getActivity());
        categoryLabel.setText(categoryText);
        categoryLabel.setGravity(Gravity.CENTER_VERTICAL);
        categoryLabel.setTextSize((12 * this.rootActivity.getScrollY()));
        categoryLabel.setTextColor(Color.BLACK);
        if (Locale.getDefault().getLanguage().equals("ja")  || Locale.getDefault().getLanguage().equals("th")) {
            categoryLabel.setSingleLine(true);
        }
        categoryLabel.setBackgroundColor(Color.parseColor("#f0efed"));
        categoryLabel.setLayoutParams(new LinearLayout.LayoutParams( (int) (this.rootActivity.getZoomLevel()*0.2), ViewGroup.LayoutParams.WRAP_CONTENT));
        categoryLabel.setPadding((int) (scale_y * 15),(int) (scale_y * 10),(int) (scale_y * 15),(int) (scale_y * 10));
        categoryFrame.addView(categoryLabel);

        label = new TextView(getActivity());
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setTextSize((14 * this.rootActivity.getScrollY()));
        label.setTextColor(Color.BLACK);

        if ( this.shopDetail.getHoliday() == null || this.shopDetail.getHoliday().isEmpty() || this.shopDetail.getHoliday().equals("") ) {
            label.setText("-");
        } else {
            label.setText(this.shopDetail.getHoliday());
        }

        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER_VERTICAL;
        label.setLayoutParams(param);
        label.setPadding((int) (scale_y * 25),0,(int) (scale_y * 25),0);
        categoryFrame.addView(label);

        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        param.topMargin =-(int) (scale_y * 3);
        param.leftMargin = (int) (scale_y * 17);
        param.rightMargin = (int) (scale_y * 17);
        param.bottomMargin = (int) (scale_y * 30);

        categoryFrame.setLayoutParams(param);

        this.infoPanel.addView(categoryFrame);

        //リンク一覧
        TableLayout table = new TableLayout(getActivity());
        InfoTableRow row;

        //HP
        row = new InfoTableRow(getActivity());
        // Same fixed-order link table as the single view, reading every value from shopDetail.
        if ( this.shopDetail.getUrl() != null && !this.shopDetail.getUrl().isEmpty() )
        {
            table.addView(row.buildRow(0));
            row.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    Bundle data = new Bundle();
                    data.putString("MOVE_URL", AccessFragment.this.shopDetail.getUrl());
                    data.putString("ACCESS", "1");
                    AccessFragment.this.tracker.moveScreen(AccessFragment.this.tag, "move_web", data);
                }

            });
        }

        //メール
        row = new InfoTableRow(getActivity());
        if ( this.shopDetail.getEmail() != null && !this.shopDetail.getEmail().isEmpty() && !this.shopDetail.getEmail().equals("") ) {
            table.addView(row.buildRow(1));
            row.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    Bundle data = new Bundle();
                    data.putString("SHOP_MAIL", AccessFragment.this.shopDetail.getEmail());
                    data.putString("ACCESS", "1");
                    AccessFragment.this.tracker.sendAction(AccessFragment.this.tag, "open_mail", data);
                }
            });
        }

        //LINE
        row = new InfoTableRow(getActivity());
        if ( this.shopDetail.getLineId() != null && !this.shopDetail.getLineId().isEmpty() && !this.shopDetail.getLineId().equals("") ) {
            table.addView(row.buildRow(2));
            row.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v)
                {

                    Bundle data = new Bundle();
                    data.putString("MOVE_URL", AccessFragment.this.shopDetail.getLineId());
                    data.putString("ACCESS", "1");
                    AccessFragment.this.tracker.moveScreen(AccessFragment.this.tag, "move_web", data);

                }

            });
        }

        //Twitter
        row = new InfoTableRow(getActivity());
        if ( this.shopDetail.getTwitterUrl() != null && !this.shopDetail.getTwitterUrl().isEmpty() && !this.shopDetail.getTwitterUrl().equals("")) {
            table.addView(row.buildRow(3));
            row.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v)
                {

                    Bundle data = new Bundle();
                    data.putString("MOVE_URL", AccessFragment.this.shopDetail.getTwitterUrl());
                    data.putString("ACCESS", "1");
                    AccessFragment.this.tracker.moveScreen(AccessFragment.this.tag, "move_web", data);

                }

            });
        }

        //Facebook
        row = new InfoTableRow(getActivity());
        if ( this.shopDetail.getFacebookUrl() != null && !this.shopDetail.getFacebookUrl().isEmpty() && !this.shopDetail.getFacebookUrl().equals("")) {
            table.addView(row.buildRow(4));
            row.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v)
                {

                    Bundle data = new Bundle();
                    data.putString("MOVE_URL", AccessFragment.this.shopDetail.getFacebookUrl());
                    data.putString("ACCESS", "1");
                    AccessFragment.this.tracker.moveScreen(AccessFragment.this.tag, "move_web", data);

                }

            });
        }

        //Blog
        row = new InfoTableRow(getActivity());
        if ( this.shopDetail.getBlogUrl() != null && !this.shopDetail.getBlogUrl().isEmpty() && !this.shopDetail.getBlogUrl().equals("")) {
            table.addView(row.buildRow(5));
            row.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v)
                {

                    Bundle data = new Bundle();
                    data.putString("MOVE_URL", AccessFragment.this.shopDetail.getBlogUrl());
                    data.putString("ACCESS", "1");
                    AccessFragment.this.tracker.moveScreen(AccessFragment.this.tag, "move_web", data);

                }

            });
        }

        this.infoPanel.addView(table);

        // Same hand-driven map setup as the single view; onMapReady reads the coordinates copied
        // from shopDetail below.
        this.mapView = new MapView(getActivity());

        this.mapView.onCreate(this.savedMapState);
        this.mapView.onResume();
        this.mapView.getMapAsync(this);

        param = new LinearLayout.LayoutParams((int) (this.rootActivity.getZoomLevel()*0.95), (int) (this.rootActivity.getZoomLevel()*0.95));
        param.gravity = Gravity.CENTER_HORIZONTAL;
        this.mapView.setLayoutParams(param);

        this.latitude = this.shopDetail.getLatitude();
        this.longitude = this.shopDetail.getLongitude();

        this.infoPanel.setClipToPadding(true);
        this.infoPanel.setClipChildren(true);
        this.infoPanel.addView(this.mapView);

        scroll_cnt_layout.addView(this.infoPanel);

        //支店あれば支店枠作成
        if ( !this.branchFound && this.shopDetail.getShops().size() > 0 && this.accessImageIndex == -1 )
        {

            // The branch list here sits below the info panel and uses shopDetail.getShops() with
            // no category filter, starting at index 0. framePadding is the dotted line's width as
            // scaled above and sizes only the first row's label.
            float framePadding = line.getWidth();

            //支店枠のボタン画像更新
            File tgtArrow;
            Bitmap arrowTmp;
            tgtArrow = new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommonCommon()+"shop/infoIcon_arrow.png");
            arrowTmp = DensityImageLoader.loadBitmap(tgtArrow.getAbsolutePath());
            if(this.rootActivity.getScrollY() != 1){
                arrowTmp = CommonMethod.scaleBitmap(arrowTmp,arrowTmp.getWidth()*this.rootActivity.getScrollY(),arrowTmp.getHeight()*this.rootActivity.getScrollY());
            }

            //1つ目の支店
            ShopCategoryData firstInfo = this.shopDetail.getShops().get(0);

            //支店枠作成
            LinearLayout branchFrame = new LinearLayout(getActivity());
            branchFrame.setBackgroundResource(R.drawable.frame_border);
            branchFrame.setOrientation(LinearLayout.VERTICAL);
            FrameLayout frame = new FrameLayout(getActivity());

            label = new TextView(getActivity());
            label.setTextColor(Color.BLACK);
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.setTextSize((17 * this.rootActivity.getScrollY()));
            label.setText(firstInfo.getShopName());
            label.setPadding((int) (scale_y * 20),0,(int) (scale_y * 25),0);
            // Same width formula as the single view: framePadding minus the arrow width minus 50
            // times the factor.
            frameParams = new FrameLayout.LayoutParams((int) (framePadding-arrowTmp.getWidth()-(int)(50*this.rootActivity.getScrollY())), FrameLayout.LayoutParams.MATCH_PARENT);
            frameParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            frameParams.topMargin =(int) (scale_y * 10);
            frameParams.bottomMargin =(int) (scale_y * 10);
            label.setLayoutParams(frameParams);
            frame.addView(label);

            Bitmap arrowImage = DensityImageLoader.loadBitmap(tgtArrow.getAbsolutePath());

            if(this.rootActivity.getScrollY() != 1){
                arrowImage = CommonMethod.scaleBitmap(arrowImage,arrowImage.getWidth()*this.rootActivity.getScrollY(),arrowImage.getHeight()*this.rootActivity.getScrollY());
            }

            bannerImage = new ImageView(getActivity());
            bannerImage.setImageBitmap(arrowImage);
            frameParams = new FrameLayout.LayoutParams(arrowImage.getWidth(), arrowImage.getHeight());
            frameParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            frameParams.rightMargin = (int) (scale_y * 20);
            bannerImage.setLayoutParams(frameParams);
            frame.addView(bannerImage);

            frame.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v)
                {

                    // The first row always opens the shop at index 0, read at tap time, passing
                    // its id as INFO_ID with "move_branch".
                    ShopCategoryData tgtInfo = AccessFragment.this.shopDetail.getShops().get(0);
                    Bundle data = new Bundle();
                    data.putInt("INFO_ID", tgtInfo.getId());
                    AccessFragment.this.tracker.moveScreen(AccessFragment.this.tag, "move_branch", data);

                }

            });

            branchFrame.addView(frame);

            //2つ目以降の支店
            for (int i = 1; i < this.shopDetail.getShops().size(); i++) {

                //支店枠の枠線更新
                File tmpLine2 = new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommonCommon()+"common/common_line.png");
                Bitmap line2 = DensityImageLoader.loadBitmap(tmpLine2.getAbsolutePath());

                if(this.rootActivity.getScrollY() != 1){
                    line2 = CommonMethod.scaleBitmap(line2,this.rootActivity.getZoomLevel(), line2.getHeight() * this.rootActivity.getScrollY());
                }
                // Later rows use the width of their own divider image rather than the dotted line,
                // so their labels can differ in width from the first row's.
                float lineWidth2 = line2.getWidth();
                bannerImage = new ImageView(getActivity());
                bannerImage.setImageBitmap(line2);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                bannerImage.setLayoutParams(params);
                branchFrame.addView(bannerImage);

                //支店枠のボタン画像更新
                Bitmap arrow2;
                // The arrow for later rows is decoded with BitmapFactory.decodeFile rather than
                // DensityImageLoader, then scaled by the factor.
                arrow2 = BitmapFactory.decodeFile(tgtArrow.getAbsolutePath());
                if(this.rootActivity.getScrollY() != 1){
                    arrow2 = CommonMethod.scaleBitmap(arrow2,arrow2.getWidth()*this.rootActivity.getScrollY(),arrow2.getHeight()*this.rootActivity.getScrollY());
                }

                //添え字を固定化
                final int index = i;

                // index is fixed per pass, so each row's listener opens its own position in
                // shopDetail.getShops().
                ShopCategoryData info = this.shopDetail.getShops().get(index);
                frame = new FrameLayout(getActivity());
                label = new TextView(getActivity());
                label.setTextColor(Color.BLACK);
                label.setGravity(Gravity.CENTER_VERTICAL);
                label.setTextSize((17 * this.rootActivity.getScrollY()));
                label.setText(info.getShopName());
                label.setPadding((int) (scale_y * 20),0,(int) (scale_y * 25),0);
                frameParams = new FrameLayout.LayoutParams((int) (lineWidth2-arrow2.getWidth()-(int)(50*this.rootActivity.getScrollY())), FrameLayout.LayoutParams.MATCH_PARENT);
                frameParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                frameParams.topMargin =(int) (scale_y * 10);
                frameParams.bottomMargin =(int) (scale_y * 10);
                label.setLayoutParams(frameParams);
                frame.addView(label);

                bannerImage = new ImageView(getActivity());
                bannerImage.setImageBitmap(arrow2);
                frameParams = new FrameLayout.LayoutParams(arrow2.getWidth(), arrow2.getHeight());
                frameParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                frameParams.rightMargin = (int) (scale_y * 20);
                bannerImage.setLayoutParams(frameParams);
                frame.addView(bannerImage);

                frame.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {

                        ShopCategoryData tgtInfo = AccessFragment.this.shopDetail.getShops().get(index);
                        Bundle data = new Bundle();
                        data.putInt("INFO_ID", tgtInfo.getId());
                        AccessFragment.this.tracker.moveScreen(AccessFragment.this.tag, "move_branch", data);

                    }

                });

                branchFrame.addView(frame);

            }

            //枠線マージン
            int lineMrgn = CommonMethod.pxToDp(getActivity(), 30);
            LinearLayout.LayoutParams line_param = new LinearLayout.LayoutParams( (int) (this.rootActivity.getZoomLevel()-this.rootActivity.getScrollY()*34), ViewGroup.LayoutParams.WRAP_CONTENT,1);
            line_param.gravity = Gravity.CENTER_HORIZONTAL;
            line_param.topMargin = lineMrgn;
            // With a branch list, the branch frame carries the large bottom margin of 130 times
            // scale_y; otherwise the else branch gives the info panel 110 times scale_y below and
            // keeps pagingMargin as its top margin.
            line_param.bottomMargin = (int) (scale_y * 130);
            branchFrame.setLayoutParams(line_param);

            scroll_cnt_layout.addView(branchFrame);

        }
        else {
            param = new LinearLayout.LayoutParams((int) (this.rootActivity.getZoomLevel()-this.rootActivity.getScrollY()*34), ViewGroup.LayoutParams.WRAP_CONTENT,1);
            param .gravity = Gravity.CENTER_HORIZONTAL;
            param.topMargin = pagingMargin;
            param.bottomMargin = (int) (scale_y * 110);
            this.infoPanel.setLayoutParams(param);
        }


    }

    /**
     * Called once the MapView's map is ready: it initialises the maps library, adds one marker at
     * the latitude and longitude fields and moves the camera there at zoom 15 with bearing 0,
     * without animation.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        MapsInitializer.initialize(getContext());
        String title = null;
        this.googleMap = googleMap;
        // The snippet is null, so the marker carries no text.
        googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(this.latitude, this.longitude))
                .snippet(title));
        CameraPosition cameraPosition = CameraPosition.builder()
                .target(new LatLng(this.latitude, this.longitude))
                .zoom(15)
                .bearing(0)
                .build();
        this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * お気に入り登録・解除処理
     */
    public void toggleFavorite() {


        // The Handler binds to the calling thread's looper; this method is called from button
        // taps, so the posted checks run on the main thread and may touch views.
        final Handler handler = new Handler();

        String title = this.resources.getString(R.string.dialog_load_message);
        // A non-cancelable progress dialog blocks input until one of the posted checks dismisses
        // it.
        final ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setMessage(title);
        progress.setIndeterminate(false);
        progress.setCancelable(false);
        progress.show();

        // This method only sends FAVORITE_CHANGE to the tracker with FAVORITE_REGIST equal to
        // addRequested and the shop id; it learns the outcome solely by polling adList below.
        if (this.addRequested) {

            Bundle needDeleteData = new Bundle();
            needDeleteData.putBoolean("FAVORITE_REGIST", true);
            needDeleteData.putInt("FAVORITE_ID", this.shopId);
            this.tracker.sendAction(this.tag, "FAVORITE_CHANGE", needDeleteData);
        } else {
            Bundle needDeleteData = new Bundle();
            needDeleteData.putBoolean("FAVORITE_REGIST", false);
            needDeleteData.putInt("FAVORITE_ID", this.shopId);
            this.tracker.sendAction(this.tag, "FAVORITE_CHANGE", needDeleteData);
        }

        //お気に入り状態を定期的に確認してボタン表示を更新
        new Thread(new Runnable() {
            public void run() {
                // The poll runs 100 times, 200 ms apart, about 20 seconds in all, and is never
                // stopped early; each check is posted to the handler's thread.
                for (int i = 0; i < 100; i++) {
                    handler.post(new Runnable() {
                        public void run() {

                            // Each check dismisses the progress dialog and sets the two frames by
                            // addRequested whenever shopId is absent from getFavoriteIds(); while
                            // it is present nothing changes. getFavoriteIds() must not be null
                            // here because contains is called on it directly.
                            if (!RootActivityImpl.adList.getFavoriteIds().contains(AccessFragment.this.shopId)) {
                                progress.dismiss();

                                if (AccessFragment.this.addRequested) {
                                    addFrame.setVisibility(View.GONE);
                                    addedFrame.setVisibility(View.VISIBLE);
                                } else {
                                    addFrame.setVisibility(View.VISIBLE);
                                    addedFrame.setVisibility(View.GONE);
                                }
                            }

                        }
                    });
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }).start();

    }

    /**
     * お気に入り上限突破警告
     *
     */
    public void showMaxFavoriteDialog() {

        // The fixed "OK" button has no listener, so pressing it only closes the dialog and nothing
        // is toggled.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setMessage(this.resources.getString(R.string.set_max_text_shop_favorite));
        alertDialogBuilder.setPositiveButton("OK", null);
        alertDialogBuilder.show();
    }

    /**
     * Receives images requested through imageLoader. A result whose id is null or "request_map"
     * becomes a rounded square for thumbnailView; any other id is treated as the banner and placed
     * in photoView.
     */
    @Override
    public void onImageLoaded(Bitmap bmp, String id) {
        if ( id == null || id.equals("request_map") )
        {
            if ( "maintenance".equals(id)) {

                this.tracker.sendAction(this.tag, "maintenance", null);

            } else if ( bmp == null ) {

            } else {

                // The square side is getZoomLevel() minus 50 times the factor, for example 1080 −
                // 75 = 1005 px for factor 1.5.
                int imageSize = (int) (this.rootActivity.getZoomLevel()-this.rootActivity.getScrollY()*50);
                bmp = CommonMethod.scaleBitmap(bmp, imageSize, imageSize);

                //画像の角を丸くする処理
                Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                // rectf is five pixels shorter than the bitmap; it is used in the DST_ATOP pass
                // below.
                Rect rectf = new Rect(0, 0, bmp.getWidth(), bmp.getHeight() - 5);
                RectF rectF = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());

                //この後角丸めのBitmap生成
                Bitmap output = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
                //Canvasでの描画処理の準備
                Canvas canvas = new Canvas(output);
                Paint paint = new Paint();

                // Corner radii are a 24th of the width and height by integer division, for example
                // 1005 / 24 = 41 px. The rounded rectangle drawn with the plain paint becomes the
                // mask, and SRC_IN then keeps bitmap pixels only where that shape was drawn.
                canvas.drawRoundRect(rectF, bmp.getWidth()/24, bmp.getHeight()/24, paint);
                //以降のPorterDuffがSRC_INの場合の描画領域が指定される
                paint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.SRC_IN) );
                //SRC_INの場合,角丸領域内でrectが指定された部分の描画内容が反映される
                canvas.drawBitmap(bmp, rect, rect, paint);

                //角処理微調整
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
                // DST_ATOP fills the transparent corners within rectf with opaque paint while
                // keeping existing pixels, so the top corners become square; after the second
                // SRC_IN draw only the bottom corners, in the last five rows, keep their rounding.
                canvas.drawRect(rectf, paint);

                paint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.SRC_IN) );
                canvas.drawBitmap(bmp, rect, rect, paint);

                if (this.thumbnailView != null) {

                    this.thumbnailView.setImageBitmap(output);

                }
            }

        }
        else
        {
            // Update layout
            if(this.rootActivity.getScrollY() != 1){
                // Banner results are scaled by the factor unless it is 1; while photoView is still
                // null, before a builder has run, the image is dropped.
                bmp = CommonMethod.scaleBitmap(bmp,bmp.getWidth()*this.rootActivity.getScrollY(),bmp.getHeight()*this.rootActivity.getScrollY());
            }

            if ( this.photoView != null ) {
                this.photoView.setImageBitmap(bmp);
            }
        }

    }

    /**
     * Marks a call dialog as pending, then shows callDialog only when the API level is below 23 or
     * the call permission is already held. Without the permission it asks for it and returns;
     * onResume calls this again while callPending is still true. A call-button tap must have built
     * callDialog before this runs.
     */
    private void showCallDialog() {

        //発信ダイアログ用のフラグ
        this.callPending = true;

        //権限要求
        if (Build.VERSION.SDK_INT >= 23) {
            String[] PERMISSIONS = {Manifest.permission.CALL_PHONE};

            // 発信権限の状態(許可／不許可)を取得
            int requestMicrophonePermition = ContextCompat.checkSelfPermission(this.getActivity(),
                    Manifest.permission.CALL_PHONE);

            // 権限がないときは処理を分岐
            if ( requestMicrophonePermition != PackageManager.PERMISSION_GRANTED ) {

                // 以前に拒否されたかを判断
                boolean requestDeniedMicrophone = ActivityCompat
                        .shouldShowRequestPermissionRationale(
                                this.getActivity(),
                                Manifest.permission.CALL_PHONE);

                // shouldShowRequestPermissionRationale is true after an earlier denial that did
                // not disable further requests; with permissionAsked false, the first request of
                // this start is made regardless.
                if ( requestDeniedMicrophone || !this.permissionAsked ) {

                    this.permissionAsked = true;
                    ActivityCompat.requestPermissions(this.getActivity(),
                            PERMISSIONS,
                            1001);

                }

                return;
            }
        }

        // Reached only with the permission held or below API 23; callPending stays true until one
        // of the dialog's buttons clears it.
        this.callDialog.show();

    }

    /**
     * A table row that builds its own icon and label for one of six link kinds. buildRow adds
     * children to this row and returns it, so it is called once per instance and the caller
     * attaches the click listener to the same object.
     */
    private class InfoTableRow extends TableRow {

        public InfoTableRow(Context context)
        {
            super(context);
        }

        private TableRow buildRow(int index)
        {
            this.setBackgroundResource(R.drawable.info_table_bg);

            String icon = "";
            String item = "";

            // Indices 0 and 1 take localised labels with fixed Japanese fallbacks when resources
            // is null; indices 2 to 5 use literal names. Every icon comes from the shop folder
            // under the common-common URL.
            switch (index) {
                case 0:
                    icon = AppPreferences.getInstance(AccessFragment.this.rootActivity.getApplicationContext()).getUrlCommonCommon()+"shop/infoIcon_homepage.png";
                    item = AccessFragment.this.resources == null ? "ホームページ" : AccessFragment.this.resources.getString(R.string.access_homepage);
                    break;
                case 1:
                    icon = AppPreferences.getInstance(AccessFragment.this.rootActivity.getApplicationContext()).getUrlCommonCommon()+"shop/infoIcon_mail.png";
                    item = AccessFragment.this.resources == null ? "メールを送る" : AccessFragment.this.resources.getString(R.string.access_mail);
                    break;
                case 2:
                    icon = AppPreferences.getInstance(AccessFragment.this.rootActivity.getApplicationContext()).getUrlCommonCommon()+"shop/infoIcon_line.png";
                    item = "LINE";
                    break;
                case 3:
                    icon = AppPreferences.getInstance(AccessFragment.this.rootActivity.getApplicationContext()).getUrlCommonCommon()+"shop/infoIcon_twitter.png";
                    item = "Twitter";
                    break;
                case 4:
                    icon = AppPreferences.getInstance(AccessFragment.this.rootActivity.getApplicationContext()).getUrlCommonCommon()+"shop/infoIcon_facebook.png";
                    item = "Facebook";
                    break;
                case 5:
                    icon = AppPreferences.getInstance(AccessFragment.this.rootActivity.getApplicationContext()).getUrlCommonCommon()+"shop/infoIcon_blog.png";
                    item = "Blog";
                    break;
            }

            // アイコン
            int colmTopPadding = CommonMethod.pxToDp(AccessFragment.this.getActivity(), 0);

            ImageView image = new ImageView(AccessFragment.this.getActivity());
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            Bitmap imgTmp = DensityImageLoader.loadBitmap(new File(icon).getAbsolutePath());
            // Icons are scaled to a square a tenth of getZoomLevel(), for example 108 px for 1080,
            // and the label column is 0.15 of it tall, for example 162 px.
            int imageSize = (int) (AccessFragment.this.rootActivity.getZoomLevel()*0.1);
            image.setImageBitmap(CommonMethod.scaleBitmap(imgTmp, imageSize, imageSize));

            // 文字列部分
            TextView label = new TextView(AccessFragment.this.getActivity());
            label.setTextSize((17 * AccessFragment.this.rootActivity.getScrollY()));
            label.setTypeface(null, Typeface.BOLD);
            label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            label.setTextColor(Color.parseColor("#5b5b5a"));
            label.setMaxLines(1);
            label.setText(item);

            TableRow.LayoutParams params;

            //表示倍率
            float scale_y = AccessFragment.this.rootActivity.getLastTouchX()*AccessFragment.this.rootActivity.getScrollY();

            params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            //アイコン位置
            params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            params.leftMargin = (int) (scale_y * 15);
            params.topMargin = colmTopPadding;
            params.bottomMargin = colmTopPadding;

            this.addView(image, params);
            int itemHeight = (int) (AccessFragment.this.rootActivity.getZoomLevel()*0.15);

            params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight);
            params.gravity = Gravity.LEFT;
            this.addView(label, params);

            // Returning the row itself lets callers pass it straight to TableLayout.addView and
            // then set its click listener.
            return this;
        }

    }
}
