/*
 * Shows the details of one registered shop in a screen built entirely in code, and cycles through
 * up to four shop photos in a pager. onCreate reads the shop record and arguments and sizes the
 * pager. onCreateView inflates the root layout once and starts a background thread on this
 * Runnable. After a 500 ms pause, that thread posts buildLayout and then addPageControl to the
 * main thread, and the loading dialog closes when they finish. buildLayout fills imageUrls, and
 * addPageControl adds one dot per URL from that list, so that order is required. In beta mode with
 * two or more photos, a self-rescheduling Runnable on the main handler advances the pager until
 * cancelAutoScroll clears it.
 */
package app.guide;

import app.model.OmiseShopRecord;
import app.model.AppConfig;
import app.util.AppPreferences;
import app.util.DensityImageLoader;
import app.api.PalletImageCallbacks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.AutoScrollTimer;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.common.method.PageControl;

//登録済み店舗の詳細表示用クラス
public class ShopDetailsRegisteredFragment extends AbstractCommonFragment
        implements PageControl.PageControlListener,PalletImageCallbacks.ImageLoadListener,Runnable{

    /**
     * The host activity, cast from getActivity() in onCreate. Its scale factor, flags, event sink
     * and asset folders drive every method here.
     */
    protected RootActivityImpl activity;

    /**
     * Stays null until addPageControl runs after buildLayout, which is why both page-change
     * callbacks check it before use.
     */
    private PageControl pageControl;

    /***ViewPager***/
    private ViewPager imagePager = null;


    /**
     * Becomes true on the first auto-scroll tick. The touch listener treats a move as a user drag
     * only once this is set.
     */
    boolean autoScrolling = false;
    /**
     * Set when the user moves a finger during auto-scroll. The touch listener reschedules
     * scrolling on release only when this is set.
     */
    boolean userDragging  = false;

    /**
     * Only auto-scroll ticks are posted to this handler, so cancelAutoScroll can clear every
     * pending callback on it without affecting other work.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    Runnable autoScrollRunnable;

    /**
     * Set when the user releases the pager on its last page.
     */
    boolean wrapToStart = false;
    /**
     * Index of the next page an auto-scroll tick will show. When it is 0, the next tick waits 550
     * ms instead of the activity's normal interval.
     */
    int currentPage;
    /**
     * Delay in milliseconds used for the next postDelayed call.
     */
    int scrollDelay;
    /**
     * Number of pages, taken from imageUrls after buildLayout has collected them.
     */
    int pageCount;
    /**
     * Recomputed on each tick as pageCount + 1. When currentPage reaches it, currentPage wraps
     * back to 0.
     */
    int loopLimit;
    /**
     * Created only for the beta auto-scroll path. Touch handling and ticks change its interval.
     */
    AutoScrollTimer autoScrollTimer;

    /**
     * Guards the favourite button's click handler against re-entry. It is cleared again at the end
     * of that same handler call.
     */
    public boolean favoriteBusy = false;
    //店舗写真URLリスト
    List<String> imageUrls = new ArrayList<>();

    //データ
    OmiseShopRecord shop = null;
    /**
     * The fragment arguments, read for the keys SHOP, REGISTER, SHOP_CODE and APP_ID.
     */
    public Bundle arguments;

    /**
     * Set in onCreate to the product of the activity's getScrollY() and getLastTouchX(). It sizes
     * the pager height.
     */
    float screenScale  = 0;
    /**
     * Display metrics used to convert 1 dp to pixels in the margin unit calculations.
     */
    DisplayMetrics displayMetrics;
    /**
     * Pager size in pixels, fixed once in onCreate and applied when buildLayout creates the
     * ViewPager.
     */
    int pagerWidth = 0;
    int pagerHeight = 0;

    /**view**/
    LinearLayout rootLayout;
    protected TextView naviText;
    protected TextView shopNameView;
    protected TextView categoryLabel;
    protected TextView phoneLabel;
    protected TextView businessTimeLabel;
    protected TextView dayOffLabel;
    /**
     * Reused for each separator line that buildLayout creates, so after layout it refers only to
     * the last one.
     */
    ImageView divider;

    /**
     * Category ids are 1-based, so id n shows entry n-1; for example, id 6 shows the sixth entry.
     * In remote-data mode, onCreate replaces this array with a resource array.
     */
    public String[] categoryNames = new String[]{
            "リラク・ボディケア",
            "ビューティー",
            "医療",
            "趣味・教育",
            "暮らし・生活",
            "グルメ",
            "お出かけ・レジャー",
            "ショッピング",
            "ビジネス",
            "ファッション",
            "ペット",
            "エンターテーメント",
            "アプリのあるお店"
    };

    //PageControlListener
    @Override
    public void goToPage(int pageNumber) {
        // Page numbers arrive 1-based while pager items are 0-based. Page 1 therefore selects item
        // 0.
        imagePager.setCurrentItem(pageNumber-1);
    }

    /**
     * Must run after buildLayout, because the number of dots comes from imageUrls and the dots are
     * appended after the pager.
     */
    private void addPageControl() {

        ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView);
        LinearLayout m = (LinearLayout)scrollView.findViewById(R.id.content);
        // The unit is the scale factor times the pixel size of 1 dp, divided by activity.density.
        // When both densities are 3 and the scale is 1.5, (1.5 × 3) / 3 gives 1 after truncation.
        int px = (int) ((activity.getScrollY() * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)) / activity.density);

        pageControl = new PageControl(getActivity());
        pageControl.init();
        pageControl.setOnPageControlListener(this);

        // Adds one dot per collected image URL. With no photos, the control has no dots.
        for(int i=0;i<imageUrls.size();i++) {
            pageControl.addDot();
        }

        LinearLayout.LayoutParams  layoutParams = new LinearLayout.LayoutParams (
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // The dot row gets 8 units of space above it and 12 below.
        layoutParams.setMargins(0, 8*px, 0, 12*px);

        pageControl.setLayoutParams(layoutParams);
        // Added as the last child of the content, so the dots sit directly under the pager that
        // buildLayout added.
        m.addView(pageControl);

    }



    //画像を表示倍率に合わせて拡大縮小する
    private Bitmap scaleBitmap(Bitmap bitmap){
        // Resizes only when the activity's scale factor is not exactly 1. For example, a 100×40
        // bitmap at factor 1.5 becomes 150×60; at factor 1 the same object is returned.
        Bitmap baseBitmap = bitmap;
        if(activity.getScrollY() != 1){
            baseBitmap = CommonMethod.scaleBitmap(baseBitmap,
                    baseBitmap.getWidth() * activity.getScrollY(),
                    baseBitmap.getHeight() * activity.getScrollY());
        }
        return baseBitmap;
    }
    /**
     * Builds every view of the screen and appends it to the scroll view's content layout. It needs
     * rootLayout, shop, arguments and displayMetrics from onCreate and must run on the main
     * thread. Each call adds to imageUrls again, which is why it runs once from run().
     */
    public void  buildLayout()
    {
        ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView);
        FrameLayout navi = (FrameLayout) rootLayout.findViewById(R.id.navi);
        LinearLayout m = (LinearLayout)scrollView.findViewById(R.id.content);

        LinearLayout baseLayout = new LinearLayout(getActivity());
        baseLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Margin unit based on the square of the scale factor. With equal densities, scale 1.5
        // gives 2.25, truncated to 2; scale 0.9 gives 0.81, truncated to 0, which turns every
        // margin and divider height built from it into 0.
        int mParam = (int) ((activity.getScrollY() *activity.getScrollY() * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)) / activity.density);


        //ナビの構築
        File naviIm2 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+ "omiseapp/" + "nav_bar_bg.png");
        // Remote-data mode loads each navigation and icon image from the other asset folder under
        // the same base path. The same choice repeats for each image below.
        if (activity.hasRemoteData) {
            naviIm2 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+ "ofurosearch/" + "nav_bar_bg.png");
        }

        Bitmap naviBitmap = DensityImageLoader.loadBitmap(naviIm2.getAbsolutePath());
        naviBitmap = scaleBitmap(naviBitmap);

        // The scaled bitmap becomes the bar's background, so the bar stretches it to its own size.
        navi.setBackground(new BitmapDrawable(getResources(),naviBitmap));

        //ナビの条件を決めて配置
        naviText = new TextView(getActivity());
        naviText.setText(R.string.app_shop_details_registered_navi);
        // setTextSize takes sp, and the scaled size is truncated; for example, 12 at factor 1.5
        // gives 18.
        naviText.setTextSize((int) (12 * activity.getScrollY()));//ナビの中の文字のサイズ
        naviText.setBackgroundColor(Color.rgb(255,255,255));
        naviText.setTextColor(Color.rgb(34,34,34));

        FrameLayout.LayoutParams naviTextParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        naviTextParams.gravity = Gravity.CENTER;

        naviText.setLayoutParams(naviTextParams);

        navi.addView(naviText);

        //戻るの構築

        File naviIm = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+ "omiseapp/" + "nav_icon_back.png");
        if (activity.hasRemoteData) {
            naviIm = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+ "ofurosearch/" + "nav_icon_back.png");
        }

        Bitmap back = DensityImageLoader.loadBitmap(naviIm.getAbsolutePath());
        back = scaleBitmap(back);

        ImageView btnBack = new ImageView(getActivity());
        btnBack.setImageBitmap(back);

        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        backParams.gravity = Gravity.CENTER_VERTICAL;
        // Indents the back icon from the bar's left edge by seven margin units while the title
        // stays centred.
        backParams.leftMargin = 7*mParam;

        btnBack.setLayoutParams(backParams);

        // 戻るボタンイベント
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Back navigation is left to the activity through a page_back event tagged with
                // this screen's name.
                activity.onAppEvent(screenName, "page_back",null);
            }
        });

        navi.addView(btnBack);


        LinearLayout infoBoard = new LinearLayout(getActivity());

        LinearLayout.LayoutParams infoBoardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        infoBoardParams.topMargin = 10 * mParam;
        infoBoardParams.leftMargin = 10 * mParam;
        infoBoardParams.bottomMargin = 10 * mParam;

        infoBoard.setLayoutParams(infoBoardParams);
        infoBoard.setOrientation(LinearLayout.VERTICAL);
        infoBoard.setBackgroundColor(Color.rgb(255,255,255));

        //店名

        shopNameView = new TextView(getActivity());
        shopNameView.setText(shop.getShopName());
        shopNameView.setTextSize((int) (20 * activity.getScrollY()));
        shopNameView.setTextColor(Color.rgb(34,34,34));
        shopNameView.setTypeface(null,Typeface.BOLD);
        // The name reuses the board's own params object, so it gets the same top, left and bottom
        // margins inside the board.
        shopNameView.setLayoutParams(infoBoardParams);

        infoBoard.addView(shopNameView);

        m.addView(infoBoard);

        //デバイダー（店名、住所のライン）
        divider = new ImageView(getActivity());
        LinearLayout.LayoutParams dividerParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1*mParam);
        dividerParams.leftMargin = 20 * mParam;
        dividerParams.rightMargin = 20 * mParam;
        divider.setLayoutParams(dividerParams);
        divider.setBackgroundColor(Color.rgb(209, 209, 209));//デバイダーの色


        m.addView(divider);

        // アイコンと住所
        LinearLayout adress = new LinearLayout(getActivity());

        LinearLayout.LayoutParams addressLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        addressLayoutParams.leftMargin = 20 * mParam;

        adress.setLayoutParams(addressLayoutParams);
        adress.setOrientation(LinearLayout.HORIZONTAL);


        //アドレスのアイコン
        File addressIR = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+ "omiseapp/" + "shop_icon-pin.png");
        if (activity.hasRemoteData) {
            addressIR = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+ "ofurosearch/" + "shop_icon-pin.png");
        }


        Bitmap addressR = DensityImageLoader.loadBitmap(addressIR.getAbsolutePath());
        addressR = scaleBitmap(addressR);

        ImageView addressIcon = new ImageView(getActivity());

        LinearLayout.LayoutParams addressParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // The pin icon sits slightly lower than the address text, at 15 units against 12 units.
        addressParams.topMargin = 15 * mParam;
        addressParams.leftMargin = 20 * mParam;

        addressIcon.setLayoutParams(addressParams);

        addressIcon.setImageBitmap(addressR);

        adress.addView(addressIcon);


        //住所の文字
        TextView textAddress = new TextView(getActivity());
        textAddress.setText(shop.getAddress());
        textAddress.setTextColor(Color.rgb(34,34,34));
        textAddress.setTextSize((int) (14 * activity.getScrollY()));

        LinearLayout.LayoutParams addressTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        addressTextParams.leftMargin = 8 * mParam;
        addressTextParams.topMargin = 12 * mParam;
        textAddress.setLayoutParams(addressTextParams);


        adress.addView(textAddress);

        m.addView(adress);

        //COアイコン
        LinearLayout co = new LinearLayout(getActivity());
        LinearLayout.LayoutParams coParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);


        adress.setLayoutParams(coParams);
        adress.setOrientation(LinearLayout.HORIZONTAL);


        File coiconIR = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+ "omiseapp/" + "shop_icon-co.png");
        if (activity.hasRemoteData) {
            coiconIR = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+ "ofurosearch/" + "shop_icon-co.png");
        }


        // The company icon uses the same folder choice and scale-factor resize as the other icons.
        Bitmap coIR = DensityImageLoader.loadBitmap(coiconIR.getAbsolutePath());
        coIR = scaleBitmap(coIR);

        ImageView coIcon = new ImageView(getActivity());

        LinearLayout.LayoutParams coiParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        coiParams.topMargin = 10 * mParam;
        coiParams.leftMargin = 20 * mParam;
        coiParams.bottomMargin = 8 * mParam;

        coIcon.setLayoutParams(coiParams);

        coIcon.setImageBitmap(coIR);

        co.addView(coIcon);


        //会社名
        TextView companyText = new TextView(getActivity());
        companyText.setText(shop.getCompanyName());
        companyText.setTextColor(Color.rgb(34,34,34));
        companyText.setTextSize((int) (14 * activity.getScrollY()));

        LinearLayout.LayoutParams comTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // The margins are left 8, top 6, right 0 and bottom 15 units, which separates the company
        // row from the grey band below.
        comTextParams.setMargins(8 * mParam, 6* mParam, 0, 15 * mParam);
        companyText.setLayoutParams(comTextParams);


        co.addView(companyText);

        m.addView(co);

        //説明ボックスとボタンの背景
        LinearLayout blackLine = new LinearLayout(getActivity());
        LinearLayout.LayoutParams blackLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        blackLine.setOrientation(LinearLayout.VERTICAL);

        blackLine.setLayoutParams(blackLayoutParams);
        blackLine.setBackgroundColor(Color.rgb(237,237,237));

        LinearLayout explanationLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams explanationLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        explanationLayoutParams.topMargin = 3 * mParam;
        explanationLayoutParams.leftMargin = 3 * mParam;
        explanationLayoutParams.rightMargin = 10 * mParam;
        explanationLayout.setBackgroundColor(Color.rgb(237,237,237));

        explanationLayout.setOrientation(LinearLayout.VERTICAL);

        explanationLayout.setLayoutParams(explanationLayoutParams);

        //説明文章
        TextView explanation = new TextView(getActivity());
        explanation.setText(R.string.app_shop_details_expain);
        // Adds 6 dp of extra space between lines, with a line-height multiplier of 1.
        explanation.setLineSpacing (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()), 1);
        explanation.setTextColor(Color.rgb(34,34,34));
        explanation.setTextSize((int) (12 * activity.getScrollY()));
        // Padding is given in raw pixels, so it does not follow the scale factor.
        explanation.setPadding(30,22,0,0);
        explanation.setLayoutParams(explanationLayoutParams);
        explanationLayout.addView(explanation);

        blackLine.addView(explanationLayout);


        //ボタン
        boolean favoriteFlg = arguments.getBoolean("REGISTER");
        // Unlike the icons above, these button images come from getUrlCommon() rather than
        // getUrlCommonCommon().
        File file_icon = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+ "omiseapp/" + "shop_btn_favorite.png");

        if(favoriteFlg){
            file_icon = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+ "omiseapp/" + "shop_btn_favorite_registered.png");
        }
        if (activity.hasRemoteData) {
            file_icon = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+ "ofurosearch/" + "shop_btn_favorite.png");
            if(favoriteFlg){
                file_icon = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+ "ofurosearch/" + "shop_btn_favorite_registered.png");
            }
        }



        Bitmap bitmap = DensityImageLoader.loadBitmap(file_icon.getAbsolutePath());
        bitmap = scaleBitmap(bitmap);

        ImageView button = new ImageView(getActivity());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        buttonParams.setMargins(20 * mParam, 15 * mParam, 20* mParam,30 * mParam);

        button.setLayoutParams(buttonParams);
        // Set as a background rather than as the image, so the bitmap stretches to the
        // MATCH_PARENT width of the button.
        button.setBackground(new BitmapDrawable(getResources(),bitmap));


        blackLine.addView(button);

        m.addView(blackLine);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The flag is cleared before the handler returns, so the guard only blocks a click
                // that arrives while this handler is still running.
                if(!favoriteBusy) {
                    activity.forceReload = false;
                    favoriteBusy = true;
                    // Stores the entry using the shop's own id and the SHOP_CODE argument. The
                    // event below then reports the APP_ID argument under the key SHOP_ID.
                    activity.storeCartEntry(shop.getId(),arguments.getString("SHOP_CODE"));
                    activity.countA5++;
                    Bundle params = new Bundle();
                    params.putInt("SHOP_ID",arguments.getInt("APP_ID"));
                    activity.onAppEvent(screenName,"load_app_omise",params);
                    favoriteBusy = false;
                }
            }
        });

        //施設詳細案内用の白の変数
        LinearLayout whiteLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams whiteLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        whiteLayout.setLayoutParams(whiteLayoutParams);
        whiteLayout.setOrientation(LinearLayout.VERTICAL);

        // These margins still take effect after setLayoutParams because the view holds this same
        // params object and no layout pass has run yet.
        whiteLayoutParams.setMargins(20 * mParam,15 * mParam,20 * mParam,0);
        whiteLayout.setBackground(this.getResources().getDrawable(R.drawable.border_shop_details_registered));

        //カテゴリ
        LinearLayout categoryLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams categoryParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        categoryLayout.setOrientation(LinearLayout.HORIZONTAL);

        categoryParam.topMargin = 10 * mParam;

        categoryLayout.setLayoutParams(categoryParam);

        categoryLabel = new TextView(getActivity());
        categoryLabel.setText(R.string.app_shop_details_category);
        categoryLabel.setTextColor(Color.rgb(60,60,60));
        categoryLabel.setTextSize((int) (13 * activity.getScrollY()));
        categoryLabel.setPadding(40,0,0,0);
        // Each left-hand label column is a quarter of this value wide; for example, 1080 gives 270
        // pixels. The same value sizes the pager width.
        int zoom = (int)activity.getZoomLevel();
        LinearLayout.LayoutParams  moveBt1Params = new LinearLayout.LayoutParams (
                (int)(zoom * 0.25),
                LinearLayout.LayoutParams.WRAP_CONTENT);

        categoryLabel.setLayoutParams(moveBt1Params);

        categoryLayout.addView(categoryLabel);

        //カテゴリ数字の所
        LinearLayout categoryData = new LinearLayout(getActivity());

        LinearLayout.LayoutParams categoryDataParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        categoryData.setOrientation(LinearLayout.VERTICAL);
        categoryData.setLayoutParams(categoryDataParams);


        //カテゴリアイコンの配置
        String[] category = shop.getCategoryId().split("\\+");

        for (String s : category) {
            // Ids are 1-based, so only 1 to categoryNames.length pass. An empty part, for example
            // from an empty id or a trailing "+", is skipped; parseInt throws on any other
            // non-numeric part, and that exception is not caught here.
            if(!s.isEmpty() && Integer.parseInt(s) - 1 < categoryNames.length && Integer.parseInt(s) - 1>= 0) {
                File cate_icon;
                // Synced or cached data takes precedence over remote data when choosing the icon
                // folder.
                if (activity.hasSyncedData || activity.hasCachedTab) {
                    cate_icon = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+ "omiseapp/" + "pop_icon_" + s + ".png");
                } else {
                    if (activity.hasRemoteData) {
                        cate_icon = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+ "ofurosearch/" + "pop_icon_" + s + ".png");

                    } else {
                        cate_icon = null;
                    }
                }
                Bitmap bitmapCategory = DensityImageLoader.loadBitmap(cate_icon.getAbsolutePath());
                // When the icon bitmap is null, the whole row is skipped, so that category's name
                // is not shown either.
                if (bitmapCategory != null) {
                    bitmapCategory = scaleBitmap(bitmapCategory);
                    // Halved after the scale-factor resize; for example, 80 px at factor 1.5
                    // becomes 120 px and then 60 px.
                    Bitmap resizedBitmapCategory = Bitmap.createScaledBitmap(bitmapCategory, (int) (bitmapCategory.getWidth() * 0.50), (int) (bitmapCategory.getHeight() * 0.50), true);

                    LinearLayout.LayoutParams categoryIconParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);

                    categoryIconParams.bottomMargin = 3 * mParam;

                    TextView categoryIcon = new TextView(getActivity());
                    categoryIcon.setText(this.categoryNames[Integer.parseInt(s) - 1]);
                    categoryIcon.setTextColor(Color.rgb(60, 60, 60));
                    categoryIcon.setGravity(Gravity.CENTER_VERTICAL);
                    categoryIcon.setTextSize((int) (11 * activity.getScrollY()));
                    categoryIcon.setLayoutParams(categoryIconParams);
                    // Puts the icon to the left of the category name, spaced from it by 10 margin
                    // units.
                    categoryIcon.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), resizedBitmapCategory), null, null, null);//左　上　右　下の順番
                    categoryIcon.setCompoundDrawablePadding(10 * mParam);

                    categoryData.addView(categoryIcon);
                }
            }
        }

        categoryLayout.addView(categoryData);
        whiteLayout.addView(categoryLayout);

        //カテゴリとメモを区切る為の線
        divider = new ImageView(getActivity());
        LinearLayout.LayoutParams line =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1*mParam);
        line.topMargin = 8 * mParam;
        divider.setLayoutParams(line);
        divider.setBackgroundColor(Color.rgb(209, 209, 209));//デバイダーの色

        whiteLayout.addView(divider);

        //メモ
        LinearLayout memo = new LinearLayout(getActivity());

        LinearLayout.LayoutParams memoParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        memoParam.topMargin = 8 * mParam;

        memo.setOrientation(LinearLayout.HORIZONTAL);

        memo.setLayoutParams(memoParam);

        TextView memoName = new TextView(getActivity());
        memoName.setText(R.string.app_shop_details_note);
        // In remote-data mode the note row gets a different label text.
        if(activity.hasRemoteData) {
            memoName.setText(R.string.ofuro_search_details_note);
        }
        memoName.setTextColor(Color.rgb(60,60,60));
        memoName.setTextSize((int) (13 * activity.getScrollY()));
        memoName.setPadding(40,0,0,0);
        LinearLayout.LayoutParams  memoNameParams = new LinearLayout.LayoutParams (
                (int)(zoom * 0.25),
                LinearLayout.LayoutParams.WRAP_CONTENT);

        memoName.setLayoutParams(memoNameParams);

        memo.addView(memoName);

        TextView memoMemo = new TextView(getActivity());
        memoMemo.setText(shop.getTextExplain());
        memoMemo.setTextColor(Color.rgb(60,60,60));
        memoMemo.setTextSize((int) (13 * activity.getScrollY()));
        memoMemo.setPadding(0,0,20,0);
        // Adds 4 dp of extra space between lines in the shop's explanation text.
        memoMemo.setLineSpacing (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()), 1);

        LinearLayout.LayoutParams  memoMemoParams = new LinearLayout.LayoutParams (
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        memoMemo.setLayoutParams(memoMemoParams);

        memo.addView(memoMemo);

        whiteLayout.addView(memo);

        //Reserve(予約）
        //予約の横線
        ImageView divider1 = new ImageView(getActivity());
        LinearLayout.LayoutParams line1 =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1*mParam);
        line1.topMargin = 8 * mParam;
        divider1.setLayoutParams(line1);
        divider1.setBackgroundColor(Color.rgb(209, 209, 209));//デバイダーの色

        whiteLayout.addView(divider1);


        LinearLayout reserve = new LinearLayout(getActivity());

        LinearLayout.LayoutParams reserveParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        reserveParam.topMargin = 8 * mParam;

        reserve.setOrientation(LinearLayout.HORIZONTAL);
        reserve.setLayoutParams(reserveParam);

        //予約の左側のテキスト
        TextView reserveText = new TextView(getActivity());
        reserveText.setText(R.string.app_shop_details_reserve);
        reserveText.setTextColor(Color.rgb(60,60,60));
        reserveText.setTextSize((int) (13 * activity.getScrollY()));
        reserveText.setPadding(40,0,0,0);

        LinearLayout.LayoutParams reserveParams = new LinearLayout.LayoutParams(
                (int)(zoom * 0.25),
                LinearLayout.LayoutParams.WRAP_CONTENT);

        reserveText.setLayoutParams(reserveParams);

        reserve.addView(reserveText);


        //予約ボタン画像
        File reserveFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+ "omiseapp/" + "shop_btn_reserve.png");
        if (activity.hasRemoteData) {
            reserveFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+ "ofurosearch/" + "shop_btn_reserve.png");

        }


        Bitmap reserveBitMap = DensityImageLoader.loadBitmap(reserveFile.getAbsolutePath());
        reserveBitMap = scaleBitmap(reserveBitMap);

        ImageView moveBt = new ImageView(getActivity());
        LinearLayout.LayoutParams  reserveBTParams = new LinearLayout.LayoutParams (
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        moveBt.setLayoutParams(reserveBTParams);
        moveBt.setImageBitmap(reserveBitMap);

        reserve.addView(moveBt);

        //クリックイベント
        moveBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Only an empty URL is checked here. A blank URL never reaches this handler
                // because the row is hidden below.
                if(!shop.getUrl().equals("")){
                    activity.openOmiseSearchWeb(shop.getUrl());
                }
            }
        });

        //お店リンクのありなし
        if(shop.getUrl().equals("") || shop.getUrl().trim().equals("")){
            //リンク無しの時
            moveBt.setVisibility(View.GONE);
            reserve.setVisibility(View.GONE);
            divider1.setVisibility(View.GONE);
        }

        whiteLayout.addView(reserve);

        //デバイダー
        divider = new ImageView(getActivity());
        LinearLayout.LayoutParams line2 =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1*mParam);
        line2.topMargin = 8 * mParam;
        divider.setLayoutParams(line2);
        divider.setBackgroundColor(Color.rgb(209, 209, 209));//デバイダーの色

        whiteLayout.addView(divider);

        //電話番号
        LinearLayout phone = new LinearLayout(getActivity());

        LinearLayout.LayoutParams phoneParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        phoneParam.topMargin = 8 * mParam;

        phone.setOrientation(LinearLayout.HORIZONTAL);

        phone.setLayoutParams(phoneParam);

        phoneLabel = new TextView(getActivity());
        phoneLabel.setText(R.string.app_shop_details_phone_number);
        phoneLabel.setTextColor(Color.rgb(60,60,60));
        phoneLabel.setTextSize((int) (13 * activity.getScrollY()));
        phoneLabel.setPadding(40,0,0,0);
        LinearLayout.LayoutParams  phoneLabelParams = new LinearLayout.LayoutParams (
                (int)(zoom * 0.25),
                LinearLayout.LayoutParams.WRAP_CONTENT);


        phoneLabel.setLayoutParams(phoneLabelParams);

        phone.addView(phoneLabel);

        TextView phoneNumber = new TextView(getActivity());
        // Concatenation turns whatever getPhoneNumber returns into text; a null becomes the word
        // "null".
        phoneNumber.setText("" + shop.getPhoneNumber());
        phoneNumber.setTextColor(Color.rgb(60,60,60));
        phoneNumber.setTextSize((int) (13 * activity.getScrollY()));

        LinearLayout.LayoutParams  phoneNumberParams = new LinearLayout.LayoutParams (
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        phoneNumber.setLayoutParams(phoneNumberParams);

        phone.addView(phoneNumber);

        whiteLayout.addView(phone);

        //デバイダー
        divider = new ImageView(getActivity());
        LinearLayout.LayoutParams line3 =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1*mParam);
        line3.topMargin = 8 * mParam;
        divider.setLayoutParams(line3);
        divider.setBackgroundColor(Color.rgb(209, 209, 209));//デバイダーの色

        whiteLayout.addView(divider);


        //営業時間
        LinearLayout businessTime = new LinearLayout(getActivity());

        LinearLayout.LayoutParams businessTimeParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        businessTimeParam.topMargin = 8 * mParam;

        businessTime.setOrientation(LinearLayout.HORIZONTAL);

        businessTime.setLayoutParams(businessTimeParam);

        businessTimeLabel = new TextView(getActivity());
        businessTimeLabel.setText(R.string.app_shop_details_business_time);
        businessTimeLabel.setTextColor(Color.rgb(60,60,60));
        businessTimeLabel.setTextSize((int) (13 * activity.getScrollY()));
        businessTimeLabel.setPadding(40,0,0,0);
        LinearLayout.LayoutParams  businessTimeLabelParams = new LinearLayout.LayoutParams (
                (int)(zoom * 0.25),
                LinearLayout.LayoutParams.WRAP_CONTENT);

        businessTimeLabel.setLayoutParams(businessTimeLabelParams);

        businessTime.addView(businessTimeLabel);

        TextView time = new TextView(getActivity());
        time.setText(shop.getWorkTime());
        time.setTextColor(Color.rgb(60,60,60));
        time.setTextSize((int) (13 * activity.getScrollY()));

        LinearLayout.LayoutParams  timeParams = new LinearLayout.LayoutParams (
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        time.setLayoutParams(timeParams);

        businessTime.addView(time);

        whiteLayout.addView(businessTime);

        //デバイダー
        divider = new ImageView(getActivity());
        LinearLayout.LayoutParams line4 =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1*mParam);
        line4.topMargin = 8 * mParam;
        divider.setLayoutParams(line4);
        divider.setBackgroundColor(Color.rgb(209, 209, 209));//デバイダーの色

        whiteLayout.addView(divider);


        //定休日
        LinearLayout day_off = new LinearLayout(getActivity());

        LinearLayout.LayoutParams dayoffParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        dayoffParam.topMargin = 8 * mParam;

        day_off.setOrientation(LinearLayout.HORIZONTAL);

        day_off.setLayoutParams(dayoffParam);

        dayOffLabel = new TextView(getActivity());
        dayOffLabel.setText(R.string.app_shop_details_day_off);
        dayOffLabel.setTextColor(Color.rgb(60,60,60));
        dayOffLabel.setTextSize((int) (13 * activity.getScrollY()));
        dayOffLabel.setPadding(40,0,0,0);
        LinearLayout.LayoutParams  dayoffLabelParams = new LinearLayout.LayoutParams (
                (int)(zoom * 0.25),
                LinearLayout.LayoutParams.WRAP_CONTENT);

        dayOffLabel.setLayoutParams(dayoffLabelParams);

        day_off.addView(dayOffLabel);

        TextView day = new TextView(getActivity());
        day.setText(shop.getDayOff());
        day.setTextColor(Color.rgb(60,60,60));
        day.setTextSize((int) (13 * activity.getScrollY()));

        LinearLayout.LayoutParams  dayParams = new LinearLayout.LayoutParams (
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        day.setLayoutParams(dayParams);

        day_off.addView(day);

        whiteLayout.addView(day_off);

        //デバイダー
        divider = new ImageView(getActivity());
        LinearLayout.LayoutParams line5 =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1*mParam);
        line5.topMargin = 8 * mParam;
        divider.setLayoutParams(line5);
        divider.setBackgroundColor(Color.rgb(209, 209, 209));//デバイダーの色

        whiteLayout.addView(divider);

        m.addView(whiteLayout);

        /*ページコントロールに使う画像をリストに載せる*/
        if(!shop.getImage1().equals("") ) {
            imageUrls.add(shop.getImage1());
        }
        if(!shop.getImage2().equals("")){
            imageUrls.add(shop.getImage2());
        }
        if(!shop.getImage3().equals("")){
            imageUrls.add(shop.getImage3());
        }
        if(!shop.getImage4().equals("")){
            imageUrls.add(shop.getImage4());
        }

        /**ViewPager設定**/

        imagePager = new ViewPager(getActivity());
        // Uses the width and height computed in onCreate, not the parent's size.
        LinearLayout.LayoutParams  imagePagerParams = new LinearLayout.LayoutParams (
                pagerWidth,
                pagerHeight);

        imagePagerParams.topMargin = 15 * mParam;
        imagePager.setLayoutParams(imagePagerParams);

        // The adapter is given the imageUrls list itself, so getCount follows that list.
        PagerAdapter pagerAdapter = new ShopImagePagerAdapter(imageUrls);

        // The page count is fixed here, after the four slots have been collected.
        pageCount = imageUrls.size();
        try {
            // Only beta mode with two or more photos auto-scrolls. In that case the scroll ticks
            // register the page listener rather than this setup code.
            if (activity.isBeta) {
                if (pageCount > 1) {
                    autoScrollTimer = new AutoScrollTimer(getActivity());
                    imagePager.setAdapter(pagerAdapter);
                    scheduleAutoScroll(imagePager);
                    imagePager.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // ドラッグ中は自動スクロールを止める
                            if ((event.getActionMasked() == MotionEvent.ACTION_MOVE) && autoScrolling) {
                                userDragging = true;
                                cancelAutoScroll();
                                return false;
                            }
                            // On release after a drag, scrolling is rescheduled. Releasing on the
                            // last page resets currentPage to 0, so the next tick waits 550 ms and
                            // targets the first page.
                            if (event.getAction() == MotionEvent.ACTION_UP && userDragging) {
                                autoScrollTimer.setInterval(100);
                                //最後のページ判定
                                if (imagePager.getCurrentItem() >= pageCount - 1) {
                                    wrapToStart = true;
                                    scrollDelay = 100;
                                    currentPage = 0;
                                }
                                scheduleAutoScroll(imagePager);

                            }
                            return false;
                        }
                    });
                } else {
                    imagePager.setAdapter(pagerAdapter);
                    imagePager.addOnPageChangeListener(pageChangeListener);
                }
            } else {
                imagePager.setAdapter(pagerAdapter);
                //ページ番号用のリスナー
                imagePager.addOnPageChangeListener(pageChangeListener);
            }
            imagePager.setVisibility(View.VISIBLE);
        }catch (Exception e){

        }
        // True exactly when imageUrls is non-empty, so the pager and its space appear only when at
        // least one photo exists.
        if (!shop.getImage1().equals("") || !shop.getImage2().equals("") || !shop.getImage3().equals("") || !shop.getImage4().equals("")) {
            m.addView(imagePager);
        }

    }

    /**
     * Keeps the dots in step with the pager. addPageControl must have run first, otherwise
     * pageControl is null and the updates are skipped.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
            // Dots sync only when scrolling settles, and are skipped while the activity's isArbeitApp
            // flag is set.
            if(state == ViewPager.SCROLL_STATE_IDLE){
                if(activity.isArbeitApp){
                    return;
                }
                if(pageControl != null){
                    pageControl.setSelectedControl(imagePager.getCurrentItem());
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Unlike the idle-state path, this update runs regardless of the isArbeitApp flag.
            if(pageControl != null){
                pageControl.setSelectedControl(imagePager.getCurrentItem());
            }
        }
    };


    // スクロール開始
    public void scheduleAutoScroll(final ViewPager pager){
        autoScrollRunnable = new Runnable() {
            @Override
            public void run() {
                autoScrolling = true;
                int nextPage  = pager.getCurrentItem();

                // Recomputed on every tick from pageCount; for 3 pages it is 4.
                loopLimit = pageCount + 1;

                // With exactly two pages, the tick shows currentPage and then increments it, so
                // the sequence is 0, 1, then a reset to 0 when it reaches 2.
                if(pageCount == 2){
                    if(currentPage == pageCount){
                        currentPage = 0;
                    }
                    autoScrollTimer.setInterval(500);
                    pager.setCurrentItem(currentPage++, true);
                    // The listener is removed before it is added on every tick, so it stays
                    // registered only once.
                    pager.removeOnPageChangeListener(pageChangeListener);
                    pager.addOnPageChangeListener(pageChangeListener);
                }else {
                    // Resyncs currentPage to one past the pager's item when the pager is ahead of
                    // it, except at loopLimit - 1, or more than one item behind it. For example,
                    // pager item 1 with currentPage 0 gives currentPage 2.
                    if (nextPage > currentPage && nextPage != loopLimit - 1 || nextPage < currentPage - 1) {
                        currentPage = nextPage + 1;
                    }

                    if (nextPage == loopLimit - 1) {
                        autoScrollTimer.setInterval(0);
                    } else {
                        autoScrollTimer.setInterval(500);
                    }
                    // Moves with animation to currentPage, and the next line re-registers the page
                    // listener as the two-page branch does.
                    pager.setCurrentItem(currentPage, true);
                    pager.removeOnPageChangeListener(pageChangeListener);
                    pager.addOnPageChangeListener(pageChangeListener);
                    // Advances to the next target. Reaching loopLimit resets it to 0 and sets the
                    // timer interval to 0; for 3 pages, that happens when it reaches 4.
                    if (++currentPage >= loopLimit) {
                        autoScrollTimer.setInterval(0);
                        currentPage = 0;
                    }
                }
                scheduleAutoScroll(pager);
            }
        };
        //　表示バナーを切り替えるのTime
        scrollDelay = currentPage == 0 ? 550 : activity.imageScrollInterval;
        handler.postDelayed(autoScrollRunnable, scrollDelay);
    }

    public void cancelAutoScroll() {
        // Passing null removes every pending callback and message on this handler, including the
        // tick chain.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Each page is an image in a vertical wrapper. The wrapper is both the view added to the pager
     * and the key returned for it.
     */
    class ShopImagePagerAdapter extends PagerAdapter {
        List<String> pageUrls;

        public ShopImagePagerAdapter(List<String> image_urls) {
            this.pageUrls = image_urls;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
        @Override
        public int getCount() {
            return pageUrls.size();
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // When the fragment is detached, no page is created and null is returned, which
            // isViewFromObject never matches.
            if (getActivity() != null) {
                String url = pageUrls.get(position);

                ImageView img = new ImageView(getActivity());
                img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                String appId = AppConfig.getInstance().getUserId();
                String appPass = AppConfig.getInstance().getUserPass();
                // Forms the id:password pair for an HTTP Basic Authorization header. NO_WRAP keeps
                // the Base64 text on one line so the header value stays valid.
                String combined = appId + ":" + appPass;
                String encoded  = Base64.encodeToString(
                        combined.getBytes(),
                        Base64.NO_WRAP );

                LazyHeaders.Builder hb = new LazyHeaders.Builder()
                        .addHeader("Authorization", "Basic " + encoded);
                GlideUrl authUrl = new GlideUrl(url, hb.build());

                // The load is tied to the application context rather than the fragment. The memory
                // cache is skipped, so each page creation starts a fresh load.
                Glide.with(activity.getApplicationContext())
                        .load(authUrl)
                        .skipMemoryCache(true)
                        .into(img);

                LinearLayout layout = new LinearLayout(getActivity());
                layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                layout.setOrientation(LinearLayout.VERTICAL);
                // Centres the image vertically inside the page when the image is shorter than the
                // page.
                layout.setGravity(Gravity.CENTER_VERTICAL);
                layout.addView(img);
                container.addView(layout);

                return layout;
            } else {
                return null;
            }
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Page keys are the wrapper views themselves, so identity comparison is enough.
            return view == object;
        }
    }

    //PalletImageCallbacks
    @Override
    public void onImageLoaded(Bitmap img,String fileName) {
        // Fits the image inside a square whose side is 0.44 of the zoom level, keeping its aspect
        // ratio. For example, zoom 1080 gives 475, and a 950×475 image gets min(0.5, 1.0) = 0.5,
        // becoming 475×237.5.
        if (img != null) {
            float densityX = (int)(activity.getZoomLevel() * 0.44);
            float densityY = (int)(activity.getZoomLevel() * 0.44);
            float scaleX = densityX / img.getWidth();
            float scaleY = densityY / img.getHeight();
            float scale = Math.min(scaleX, scaleY);
            //画像のスケールを合わせる
            img = CommonMethod.scaleBitmap(img, img.getWidth() * scale, img.getHeight() * scale);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This name tags every event the screen sends through onAppEvent.
        screenName = "ShopDeatailsRegistered";
        // activity is always set. The other fields, including shop and arguments, are set only
        // when there is no saved state. After a restore they stay null, and buildLayout would
        // then fail on them.
        activity = (RootActivityImpl) getActivity();
        if (savedInstanceState == null) {
            displayMetrics = getResources().getDisplayMetrics();
            arguments = getArguments();
            shop = (OmiseShopRecord)arguments.getSerializable("SHOP");
            // With a product of 1.0 here, the pager below is 480 pixels tall; the width always
            // equals the truncated zoom level.
            screenScale = (activity.getScrollY() * activity.getLastTouchX());
            pagerWidth = (int)activity.getZoomLevel();
            pagerHeight = (int)(screenScale * 480);

            if(activity.hasRemoteData) {
                // Remote-data mode swaps in a resource array of category names, still indexed by
                // id - 1.
                categoryNames = this.getResources().getStringArray(R.array.ofuro_search_catelogy);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // With no container there is nothing to attach to, so no view is created.
        if (container == null) {
            return null;
        }

        // A previously built layout is reused. It is first detached from its old parent, because
        // Android refuses to add a view that already has a parent, and this also avoids running
        // buildLayout twice.
        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
        } else {
            // Only a fresh creation inflates and builds the layout. With saved state and no
            // existing layout, this method returns null.
            if (savedInstanceState == null) {
                rootLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(
                        R.layout.fragment_shop_details_registered, null);
                rootLayout.setBackgroundColor(Color.WHITE);

                // バックグランド処理
                Thread thread = new Thread(this);
                // The dialog is shown synchronously right after the thread starts, while the
                // thread's hide call is posted only after its 500 ms sleep, so the hide always
                // comes later.
                thread.start();

                activity.showLoadingDialog(true);
            }
        }

        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // Stops the auto-scroll chain so no tick touches the pager after the fragment is
        // destroyed.
        cancelAutoScroll();
        if (rootLayout != null) {
            rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        // rootLayoutを切り離す
        if (rootLayout != null) {
            // Only detaches the layout and keeps the reference, so a later onCreateView can
            // reattach the already built content.
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {

        super.onResume();

        // The preferences file name is the configured prefix joined to the activity's app id with
        // an underscore.
        String key = AppConfig.getInstance().getPrefKey()+"_"+activity.appId;

        getActivity().getSharedPreferences(key, Context.MODE_PRIVATE);

        if (activity != null) {
            // Resets the activity's pending, cancel and call-attempt state each time this screen
            // comes to the front.
            activity.isInstallCancelled = false;
            activity.clearPendingFlag();
            activity.callAttempts = 0;
            // ナビのボタン種別を設定
            if (activity.fragmentV2 != null) {
                // Sets the host's left and right navigation icons and click handlers to the codes
                // 3 and 4.
                activity.fragmentV2.setLeftNavIcon(3);
                activity.fragmentV2.setLeftClickListener(3);
                activity.fragmentV2.setRightNavIcon(4);
                activity.fragmentV2.setRightClickListener(4);
            }
            if (activity.mainFragment != null) {
                activity.setFragmentVisible(false);
            }
        }

        // Set after the other resets, whether or not the navigation fragment exists.
        activity.isE5Ready = true;

    }

    @Override
    public void run() {
        // Runs on the background thread started in onCreateView. Views must be built on the main
        // thread, so after the pause the work is posted to a main-looper handler.
        try {
            // 500ms待ってからメインスレッドで画面を構築する
            Thread.sleep(500);

            android.os.Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
                public void run() {
                    // onDestroy may have set rootLayout to null during the wait, in which case the
                    // build is skipped but the loading dialog is still closed.
                    if (rootLayout != null) {
                        // コンテント部分作成
                        buildLayout();
                        addPageControl();
                    }

                    activity.showLoadingDialog(false);
                }
            });
        } catch (InterruptedException e) {
            // If the sleep is interrupted, nothing is posted, so the layout is not built and the
            // loading dialog stays open.
            e.printStackTrace();
        }
    }
}
