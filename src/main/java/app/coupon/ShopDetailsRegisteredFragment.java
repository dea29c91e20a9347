/*
 * Builds a shop detail screen from a ShopRecord passed in the fragment arguments. On first
 * creation onCreate reads the record and pager sizes. onCreateView inflates the layout once and
 * starts a thread; after 500 ms that thread posts buildDetailsView and then addPageIndicator to
 * the main thread. buildDetailsView adds the navigation bar, text rows, favorite button, category
 * list and an image ViewPager, and it fills imageUrls, which addPageIndicator then reads to create
 * one indicator control per image. When activity.isBeta is set and there are at least two images,
 * a handler-posted task advances the pager in a loop until stopAutoScroll or onDestroy clears the
 * handler.
 */
package app.coupon;

import app.model.AppConfig;
import app.model.ShopRecord;
import app.api.PalletImageCallbacks;
import app.util.DensityImageLoader;

import android.app.Activity;
import android.content.SharedPreferences;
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
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.AutoScrollTimer;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.common.method.PageControl;

/**
 * Implements Runnable so that run() can serve as the body of the delayed build thread started in
 * onCreateView.
 */
public class ShopDetailsRegisteredFragment extends AbstractCommonFragment implements PageControl.PageControlListener, PalletImageCallbacks.ImageLoadListener, Runnable {
    /**
     * Inflated only once and returned again by later onCreateView calls, so the views built by
     * buildDetailsView survive view recreation; onDestroy drops it.
     */
    LinearLayout rootLayout;
    RootActivityImpl activity;
    ImageView divider;
    private ViewPager viewPager = null;
    /**
     * Number of image URLs, set in buildDetailsView and read by the auto-scroll task and the touch
     * handler to find the last page.
     */
    int pageCount;
    public Bundle arguments;
    DisplayMetrics metrics;
    AutoScrollTimer scrollTimer;
    Runnable autoScrollTask;
    /**
     * autoScrolling becomes true once the auto-scroll task has run; a drag is treated as user
     * scrolling only while it is true.
     */
    boolean autoScrolling = false;
    boolean userScrolling = false;
    /**
     * Main-looper handler that carries only the auto-scroll task, so stopAutoScroll can clear it
     * with removeCallbacksAndMessages(null) and nothing else is lost.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * cycleLength is pageCount + 1; scrollIndex is the next item the auto-scroll task will
     * request; scrollDelay is the wait before the next post.
     */
    int cycleLength;
    int scrollIndex;
    int scrollDelay;
    boolean scrollRestart = false;
    private PageControl pageControl;
    /**
     * Guard used by the favorite click handler; it is raised and lowered within a single click.
     */
    public boolean registering = false;
    /**
     * Same list instance is handed to ShopImagePagerAdapter, so the adapter and addPageIndicator
     * both see what buildDetailsView added.
     */
    List<String> imageUrls = new ArrayList<>();
    ShopRecord shop = null;
    private String[] categoryNames;
    /**
     * Set in onCreate from activity values; pagerWidth and pagerHeight size the ViewPager and each
     * page's ImageView.
     */
    float scale = 0f;
    int pagerWidth = 0;
    int pagerHeight = 0;

    /**
     * Keeps the PageControl's selected dot in step with the pager's current item.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            //ページのスクロールが終了したら、インジケータを更新
            if(state == ViewPager.SCROLL_STATE_IDLE){
                // When activity.isArbeitApp is set, the idle-state update is skipped, and only
                // onPageSelected moves the indicator.
                if(!activity.isArbeitApp) {
                    if (pageControl != null)
                        pageControl.setSelectedControl(viewPager.getCurrentItem());
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int row) {
            // pageControl stays null until addPageIndicator runs after buildDetailsView, so early
            // page events are ignored.
            if(pageControl != null) {
                pageControl.setSelectedControl(viewPager.getCurrentItem());
            }
        }
    };

    /**
     * ページコントロール追加
     */
    private void addPageIndicator(){
        // The content LinearLayout inside the scroll view is the column that every section and the
        // indicator are appended to.
        ScrollView rootView = (ScrollView) rootLayout.findViewById(R.id.scrollView);
        LinearLayout mainView = rootView.findViewById(R.id.content);

        // applyDimension of 1 dip returns metrics.density, so dp is metrics.density /
        // activity.density; if the two densities are equal dp is 1.0 and the margins below come to
        // 8 and 12.
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics) / activity.density;

        // reset comes before addControl so that the control count equals the image count.
        pageControl = new PageControl(getActivity());
        pageControl.reset();
        pageControl.setOnPageControlListener(this);

        // Local count from imageUrls, which buildDetailsView has already filled; with no images
        // the indicator is still added, but it has no controls.
        int pageCount = imageUrls.size();
        for(int i = 0; i < pageCount; i++){
            pageControl.addControl();
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // The cast binds before the multiply, so dp is truncated first: dp 1.9 gives 1 * 8 = 8,
        // not 15.
        params.topMargin = (int)dp*8;
        params.bottomMargin = (int)dp*12;
        pageControl.setLayoutParams(params);

        mainView.addView(pageControl);
    }

    /**
     * Appends every section to the content column in order: name, divider, address, company,
     * description with favorite button, the bordered info box (categories, phone, hours, day off)
     * and finally the image pager. It needs shop, arguments, metrics and categoryNames, which
     * onCreate sets only when there is no saved state.
     */
    private void buildDetailsView() {
        ScrollView scrollView = rootLayout.findViewById(R.id.scrollView);
        FrameLayout navi = rootLayout.findViewById(R.id.navi);
        LinearLayout mainView = scrollView.findViewById(R.id.content);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);

        // dp here also includes activity.getScrollY(): metrics density 3.0, activity.density 3.0
        // and getScrollY 1.5 give 1.5, and (int)dp*7 then gives 7.
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics) * activity.getScrollY() / activity.density;

        //NavigationBar
        Bitmap barBg = DensityImageLoader.decodeFile(new File(activity.getCommonDirPath() + "omiseapp/" + "nav_bar_bg.png").getAbsolutePath());
        // Each asset bitmap goes through scaleBitmap, so it is resized by the same getScrollY
        // factor that the text sizes use.
        barBg = scaleBitmap(barBg);
        navi.setBackground(new BitmapDrawable(getResources(), barBg));

        //ナビゲーション文言
        TextView navTitleText = new TextView(getActivity());
        navTitleText.setText(R.string.app_shop_details_registered_navi);
        navTitleText.setTypeface(null, Typeface.BOLD);
        // Text sizes are base values in sp multiplied by activity.getScrollY(), for example 12 *
        // 1.5 = 18.
        navTitleText.setTextSize(12.0f * activity.getScrollY());
        navTitleText.setTextColor(Color.rgb(255, 255, 255));

        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        textParams.gravity = Gravity.CENTER;
        navTitleText.setLayoutParams(textParams);

        navi.addView(navTitleText);

        //戻る
        Bitmap back = DensityImageLoader.decodeFile(new File(activity.getCommonDirPath() + "omiseapp/" + "nav_icon_back.png").getAbsolutePath());
        back = scaleBitmap(back);

        ImageView backBtn = new ImageView(getActivity());
        backBtn.setImageBitmap(back);

        FrameLayout.LayoutParams itemParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        itemParams.gravity = Gravity.CENTER_VERTICAL;
        itemParams.leftMargin = (int)dp*7;
        backBtn.setLayoutParams(itemParams);

        // Back is not handled here; the "page_back" event goes to the activity along with this
        // screen's name.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onAppEvent(screenName, "page_back", null);
            }
        });
        navi.addView(backBtn);

        LinearLayout nameLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams nameLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        nameLayoutParams.topMargin = (int)dp*10;
        nameLayoutParams.leftMargin = (int)dp*10;
        nameLayoutParams.bottomMargin = (int)dp*10;
        nameLayout.setLayoutParams(nameLayoutParams);
        nameLayout.setOrientation(LinearLayout.VERTICAL);
        nameLayout.setBackgroundColor(Color.rgb(255, 255, 255));
        //店舗名
        TextView shopNameText = new TextView(getActivity());
        // shop must be non-null here; it comes from the "SHOP" serializable argument read in
        // onCreate.
        shopNameText.setText(shop.getShopName());
        shopNameText.setTextSize(20.0f * activity.getScrollY());
        shopNameText.setTextColor(Color.rgb(237, 2, 2));
        shopNameText.setTypeface(null, Typeface.BOLD);
        shopNameText.setLayoutParams(nameLayoutParams);

        nameLayout.addView(shopNameText);

        mainView.addView(nameLayout);

        //区切り線
        divider = new ImageView(getActivity());
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)dp*1);
        dividerParams.leftMargin = (int)dp*20;
        dividerParams.rightMargin = (int)dp*20;
        divider.setLayoutParams(dividerParams);
        divider.setBackgroundColor(Color.rgb(209, 209, 209));

        mainView.addView(divider);

        LinearLayout addres = new LinearLayout(getActivity());
        LinearLayout.LayoutParams addresLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addresLayout.leftMargin = (int)dp*20;
        addres.setLayoutParams(addresLayout);
        addres.setOrientation(LinearLayout.HORIZONTAL);

        Bitmap iconPin = DensityImageLoader.decodeFile(new File(activity.getCommonDirPath() + "omiseapp/" + "shop_icon-pin.png").getAbsolutePath());
        iconPin = scaleBitmap(iconPin);

        ImageView icon = new ImageView(getActivity());

        LinearLayout.LayoutParams iconPinLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconPinLayout.topMargin = (int)dp*15;
        iconPinLayout.leftMargin = (int)dp*20;
        icon.setLayoutParams(iconPinLayout);
        icon.setImageBitmap(iconPin);

        addres.addView(icon);

        //店舗住所
        TextView shopAddres = new TextView(getActivity());
        shopAddres.setText(shop.getAddress());
        shopAddres.setTextColor(Color.rgb(34, 34, 34));
        shopAddres.setTextSize(14.0f * activity.getScrollY());

        LinearLayout.LayoutParams shopAddresLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        shopAddresLayout.leftMargin = (int)dp*8;
        shopAddresLayout.topMargin = (int)dp*12;
        shopAddres.setLayoutParams(shopAddresLayout);

        addres.addView(shopAddres);

        mainView.addView(addres);

        //会社名
        LinearLayout corporation = new LinearLayout(getActivity());
        LinearLayout.LayoutParams corporationLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addres.setLayoutParams(corporationLayout);
        addres.setOrientation(LinearLayout.HORIZONTAL);

        Bitmap iconCo = DensityImageLoader.decodeFile(new File(activity.getCommonDirPath() + "omiseapp/" + "shop_icon-co.png").getAbsolutePath());
        iconCo = scaleBitmap(iconCo);

        ImageView coIcon = new ImageView(getActivity());
        LinearLayout.LayoutParams coIconlayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        coIconlayout.topMargin = (int)dp*10;
        coIconlayout.leftMargin = (int)dp*20;
        coIconlayout.bottomMargin = (int)dp*8;
        coIcon.setLayoutParams(coIconlayout);
        coIcon.setImageBitmap(iconCo);

        corporation.addView(coIcon);

        //会社名
        TextView corname = new TextView(getActivity());
        corname.setText(shop.getCompanyName());
        corname.setTextColor(Color.rgb(34, 34, 34));
        corname.setTextSize(14.0f * activity.getScrollY());

        LinearLayout.LayoutParams cornameParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        cornameParams.setMargins((int)dp*8, (int)dp*6, 0, (int)dp*15);
        corname.setLayoutParams(cornameParams);

        corporation.addView(corname);

        mainView.addView(corporation);

        //文言ウィンドウ
        LinearLayout descriptionLayer = new LinearLayout(getActivity());
        LinearLayout.LayoutParams descriptionMainLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        descriptionLayer.setBackgroundColor(Color.rgb(237, 237, 237));
        descriptionLayer.setOrientation(LinearLayout.VERTICAL);
        descriptionLayer.setLayoutParams(descriptionMainLP);

        LinearLayout descriptionSubLayer = new LinearLayout(getActivity());
        LinearLayout.LayoutParams descriptionSubLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        descriptionSubLP.topMargin = (int)dp*3;
        descriptionSubLP.leftMargin = (int)dp*3;
        descriptionSubLP.rightMargin = (int)dp*10;
        descriptionSubLayer.setBackgroundColor(Color.rgb(237, 237, 237));
        descriptionSubLayer.setOrientation(LinearLayout.VERTICAL);
        descriptionSubLayer.setLayoutParams(descriptionSubLP);

        TextView descriptionText = new TextView(getActivity());
        descriptionText.setText(R.string.app_shop_details_expain);
        float lineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        descriptionText.setLineSpacing(lineHeight, 1);
        descriptionText.setTextColor(Color.rgb(34, 34, 34));
        descriptionText.setTextSize(12.0f * activity.getScrollY());
        descriptionText.setPadding(30,22,0,0);
        descriptionText.setLayoutParams(descriptionSubLP);
        descriptionSubLayer.addView(descriptionText);
        descriptionLayer.addView(descriptionSubLayer);
        mainView.addView(descriptionLayer);

        // "REGISTER" chooses which favorite button image is shown; when the key is absent
        // getBoolean returns false.
        boolean isReadyFavorite = arguments.getBoolean("REGISTER");

        //お気に入りボタン
        File btnFavoriteFile = new File(activity.getCommonCachePath() + "omiseapp/" + "shop_btn_favorite.png");
        Bitmap btnFavoriteSelectBg = scaleBitmap(DensityImageLoader.decodeFile((isReadyFavorite ? new File(activity.getCommonCachePath() + "omiseapp/" + "shop_btn_favorite_registered.png") : btnFavoriteFile).getAbsolutePath()));

        ImageView favoriteBtn = new ImageView(getActivity());
        LinearLayout.LayoutParams favoriteBtnLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        favoriteBtnLayoutParams.setMargins((int)dp*20, (int)dp*15, (int)dp*20, (int)dp*30);
        favoriteBtn.setLayoutParams(favoriteBtnLayoutParams);
        favoriteBtn.setBackground(new BitmapDrawable(getResources(), btnFavoriteSelectBg));
        descriptionLayer.addView(favoriteBtn);
        // A click saves the order entry for the shop id and the "SHOP_CODE" argument, increments
        // activity.countA5 and sends "load_app_omise" with the "APP_ID" argument as SHOP_ID.
        // forceReload is cleared first.
        favoriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // registering is set and cleared within the same synchronous call, so this check
                // only blocks a nested call during these steps.
                if(!registering){
                    activity.forceReload = false;
                    registering = true;
                    activity.storeOrderEntry(shop.getId(), arguments.getString("SHOP_CODE"));
                    activity.countA5 = activity.countA5 + 1;
                    Bundle b = new Bundle();
                    b.putInt("SHOP_ID", arguments.getInt("APP_ID"));
                    activity.onAppEvent(screenName, "load_app_omise", b);
                    registering = false;
                }
            }
        });

        //サブカテゴリー
        LinearLayout subCategory = new LinearLayout(getActivity());
        LinearLayout.LayoutParams subCategoryLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        subCategory.setLayoutParams(subCategoryLP);
        subCategory.setOrientation(LinearLayout.VERTICAL);
        subCategoryLP.setMargins((int)dp*20, (int)dp*15,(int)dp*20,(int)0*15);
        // Only the outer info box gets the border drawable; the rows inside are added to it one
        // after another, each followed by a divider.
        subCategory.setBackground(getResources().getDrawable(R.drawable.border_shop_details_registered));

        LinearLayout subCategoryTitle = new LinearLayout(getActivity());
        LinearLayout.LayoutParams subCategoryTitleLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        subCategoryTitle.setOrientation(LinearLayout.HORIZONTAL);
        subCategoryTitleLP.topMargin = (int)dp*10;
        subCategoryTitle.setLayoutParams(subCategoryTitleLP);

        TextView subCategoryTitleText = new TextView(getActivity());
        subCategoryTitleText.setText(R.string.apple_car_category);
        subCategoryTitleText.setTextColor(Color.rgb(60, 60, 60));
        subCategoryTitleText.setTextSize(13.0f * activity.getScrollY());
        subCategoryTitleText.setPadding(40, 0, 0, 0);
        // The label column is a quarter of activity.getZoomLevel() truncated to int, for example
        // 1080 gives 270 px. The phone, hours and day-off labels use the same width so the values
        // line up.
        LinearLayout.LayoutParams subCategoryTitleTextLP = new LinearLayout.LayoutParams((int)(activity.getZoomLevel() * 0.25), LayoutParams.WRAP_CONTENT);
        subCategoryTitleText.setLayoutParams(subCategoryTitleTextLP);
        subCategoryTitle.addView(subCategoryTitleText);

        LinearLayout subCategoryItems = new LinearLayout(getActivity());
        LinearLayout.LayoutParams subCategorysubCategoryItemsLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        subCategoryItems.setOrientation(LinearLayout.VERTICAL);
        subCategoryItems.setLayoutParams(subCategorysubCategoryItemsLP);

        // Category ids are joined with '+'. An empty id is skipped; any other id must be a 1-based
        // index into categoryNames and must have a matching pop_icon_<id>.png file. A non-numeric
        // or out-of-range id throws here.
        String[] cateIdList = shop.getCategoryId().split("\\+");

        // Ids are handled in their stored order, so "2+5" lists category 2 above category 5.
        List<String> cateList = Arrays.asList(cateIdList);
        for(String cate: cateList) {
            if (cate.isEmpty()) continue;
            Bitmap btn = DensityImageLoader.decodeFile(new File(activity.getCommonDirPath() + "omiseapp/" + "pop_icon_" + cate + ".png").getAbsolutePath());
            btn = scaleBitmap(btn);
            // Halved after the getScrollY scaling: an 80x80 icon at factor 1.5 becomes 120x120 and
            // then 60x60.
            btn = Bitmap.createScaledBitmap(btn, (int)(btn.getWidth() * 0.5), (int)(btn.getHeight() * 0.5), true);

            LinearLayout.LayoutParams aLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            aLayoutParams.bottomMargin = (int)dp*3;

            TextView subCategoryText = new TextView(getActivity());
            subCategoryText.setText(categoryNames[Integer.parseInt(cate) - 1]);
            subCategoryText.setTextColor(Color.rgb(60, 60, 60));
            subCategoryText.setGravity(Gravity.CENTER_VERTICAL);
            subCategoryText.setTextSize(11.0f * activity.getScrollY());
            subCategoryText.setLayoutParams(aLayoutParams);
            // The icon is drawn as a left compound drawable of the label rather than as a separate
            // ImageView.
            subCategoryText.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), btn), null, null, null);
            subCategoryText.setCompoundDrawablePadding((int)dp*10);

            subCategoryItems.addView(subCategoryText);
        }

        subCategoryTitle.addView(subCategoryItems);
        subCategory.addView(subCategoryTitle);

        // divider is reassigned for each separator line; after the build the field points to the
        // last one created.
        divider = new ImageView(getActivity());
        LinearLayout.LayoutParams dividerLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)dp*1);
        dividerLP.topMargin = (int)dp*8;
        divider.setLayoutParams(dividerLP);
        divider.setBackgroundColor(Color.rgb(209, 209, 209));
        subCategory.addView(divider);

        //お問い合わせ先
        LinearLayout requestTitle = new LinearLayout(getActivity());
        LinearLayout.LayoutParams titleLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        titleLP.topMargin = (int)dp*8;
        requestTitle.setOrientation(LinearLayout.HORIZONTAL);
        requestTitle.setLayoutParams(titleLP);

        TextView titleText = new TextView(getActivity());
        titleText.setText(R.string.app_shop_details_phone_number);
        titleText.setTextColor(Color.rgb(60, 60, 60));
        titleText.setTextSize(13.0f * activity.getScrollY());
        titleText.setPadding(40, 0, 0, 0);
        LinearLayout.LayoutParams titleTextLP = new LinearLayout.LayoutParams((int)(activity.getZoomLevel() * 0.25), LayoutParams.WRAP_CONTENT);
        titleText.setLayoutParams(titleTextLP);
        requestTitle.addView(titleText);

        TextView phoneNumberText = new TextView(getActivity());
        // Concatenating with "" turns any value into a string, so the phone number is shown
        // whatever type the getter returns.
        phoneNumberText.setText("" + shop.getPhoneNumber());
        phoneNumberText.setTextColor(Color.rgb(60, 60, 60));
        phoneNumberText.setTextSize(13.0f * activity.getScrollY());
        phoneNumberText.setPadding(0,20, 0 ,0);
        LinearLayout.LayoutParams phoneNumberTextLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        phoneNumberText.setLayoutParams(phoneNumberTextLP);
        requestTitle.addView(phoneNumberText);

        subCategory.addView(requestTitle);

        divider = new ImageView(getActivity());
        dividerLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)dp*1);
        dividerLP.topMargin = (int)dp*8;
        divider.setLayoutParams(dividerLP);
        divider.setBackgroundColor(Color.rgb(209, 209, 209));
        subCategory.addView(divider);

        //店舗営業時間
        LinearLayout requestTime = new LinearLayout(getActivity());
        LinearLayout.LayoutParams requestTimeLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        requestTimeLP.topMargin = (int)dp*8;
        requestTime.setOrientation(LinearLayout.HORIZONTAL);
        requestTime.setLayoutParams(requestTimeLP);

        TextView timeText = new TextView(getActivity());
        timeText.setText(R.string.app_shop_details_business_time);
        timeText.setTextColor(Color.rgb(60, 60, 60));
        timeText.setTextSize(13.0f * activity.getScrollY());
        timeText.setPadding(40, 0, 0, 0);
        LinearLayout.LayoutParams timeTextLP = new LinearLayout.LayoutParams((int)(activity.getZoomLevel() * 0.25), LayoutParams.WRAP_CONTENT);
        timeText.setLayoutParams(timeTextLP);
        requestTime.addView(timeText);

        TextView dateText = new TextView(getActivity());
        dateText.setText(shop.getWorkTime());
        dateText.setTextColor(Color.rgb(60, 60, 60));
        dateText.setTextSize(13.0f * activity.getScrollY());
        LinearLayout.LayoutParams dateTextLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dateText.setLayoutParams(dateTextLP);
        requestTime.addView(dateText);

        subCategory.addView(requestTime);

        divider = new ImageView(getActivity());
        dividerLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)dp*1);
        dividerLP.topMargin = (int)dp*8;
        divider.setLayoutParams(dividerLP);
        divider.setBackgroundColor(Color.rgb(209, 209, 209));
        subCategory.addView(divider);

        //定休日
        LinearLayout holidayLayer = new LinearLayout(getActivity());
        LinearLayout.LayoutParams holidayLayerLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        holidayLayerLP.topMargin = (int)dp*8;
        holidayLayer.setOrientation(LinearLayout.HORIZONTAL);
        holidayLayer.setLayoutParams(holidayLayerLP);

        TextView holidayTitle = new TextView(getActivity());
        holidayTitle.setText(R.string.app_shop_details_day_off);
        holidayTitle.setTextColor(Color.rgb(60, 60, 60));
        holidayTitle.setTextSize(13.0f * activity.getScrollY());
        holidayTitle.setPadding(40, 0, 0, 0);
        LinearLayout.LayoutParams titleholidayLP = new LinearLayout.LayoutParams((int)(activity.getZoomLevel() * 0.25), LayoutParams.WRAP_CONTENT);
        holidayTitle.setLayoutParams(titleholidayLP);
        holidayLayer.addView(holidayTitle);

       TextView holidayItemsText = new TextView(getActivity());
       holidayItemsText.setText(shop.getDayOff());
       holidayItemsText.setTextColor(Color.rgb(60, 60, 60));
       holidayItemsText.setTextSize(13.0f * activity.getScrollY());
       LinearLayout.LayoutParams itemHolidayTextLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
       holidayItemsText.setLayoutParams(itemHolidayTextLP);

       holidayLayer.addView(holidayItemsText);
       subCategory.addView(holidayLayer);

       divider = new ImageView(getActivity());
       dividerLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)dp*1);
       dividerLP.topMargin = (int)dp*8;
       divider.setLayoutParams(dividerLP);
       divider.setBackgroundColor(Color.rgb(209, 209, 209));
       subCategory.addView(divider);
       mainView.addView(subCategory);

       // Only non-empty image fields are added, in the order image1 to image4, so pager positions
       // follow that order with the gaps closed.
       if(!shop.getImage1().equals("")) {
           imageUrls.add(shop.getImage1());
       }
       if(!shop.getImage2().equals("")) {
            imageUrls.add(shop.getImage2());
       }
       if(!shop.getImage3().equals("")) {
            imageUrls.add(shop.getImage3());
       }
       if(!shop.getImage4().equals("")) {
           imageUrls.add(shop.getImage4());
       }

       viewPager = new ViewPager(getActivity());
       // Size comes from onCreate: width is getZoomLevel() truncated to int, and height is 480 *
       // scale.
       LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(pagerWidth, pagerHeight);
       pagerParams.topMargin = (int)dp*15;
       viewPager.setLayoutParams(pagerParams);
       ShopImagePagerAdapter pagerAdapter = new ShopImagePagerAdapter(imageUrls);
       // pageCount must be set before startAutoScroll, because the posted task reads it to decide
       // where the cycle ends.
       pageCount = imageUrls.size();
       try {
           // Auto-scrolling needs both the beta flag and at least two images; otherwise the pager
           // is a plain swipeable list.
           if(activity.isBeta &&  pageCount > 1){
               scrollTimer = new AutoScrollTimer(getActivity());
               // The adapter is set before the first post so that the task's setCurrentItem calls
               // have pages to select.
               viewPager.setAdapter(pagerAdapter);
               startAutoScroll(viewPager);
               viewPager.setOnTouchListener(new View.OnTouchListener() {
                   @Override
                   public boolean onTouch(View v, MotionEvent event) {
                       int action = event.getActionMasked();
                       // A drag while auto-scrolling is active cancels the pending task, so the
                       // automatic move does not fight the finger.
                       if (action == MotionEvent.ACTION_MOVE && autoScrolling) {
                           userScrolling = true;
                           stopAutoScroll();
                       } else if (event.getAction() == MotionEvent.ACTION_UP && userScrolling) {
                           scrollTimer.schedule(100);
                           int position = viewPager.getCurrentItem();
                           if (position >= pageCount - 1) {
                               scrollRestart = true;
                               scrollDelay = 100;
                               scrollIndex = 0;
                           }
                           startAutoScroll(viewPager);
                       }
                       // Returning false lets the ViewPager still receive the event and perform
                       // the swipe.
                       return false;
                   }
               });
           }
           else{
               viewPager.setAdapter(pagerAdapter);
               // Without auto-scroll the change listener is attached once here; in the auto branch
               // the task attaches it on every step.
               viewPager.addOnPageChangeListener(pageChangeListener);
           }
           viewPager.setVisibility(View.VISIBLE);
       }
       catch(Exception e){}
        // True exactly when imageUrls is non-empty, so a shop without images gets no pager view.
        if(!shop.getImage1().equals("") || !shop.getImage2().equals("") || !shop.getImage3().equals("") || !shop.getImage4().equals("")) {
            mainView.addView(viewPager);
        }
    }

    /**
     * Multiplies both sides by activity.getScrollY(): a 40x30 bitmap at 1.5 is resized to 60x45.
     * When the factor is exactly 1 the same Bitmap object is returned unchanged.
     */
    private Bitmap scaleBitmap(Bitmap image){
        if (activity.getScrollY() != 1f) {
            float width = image.getWidth() * activity.getScrollY();
            float height = image.getHeight() * activity.getScrollY();
            return CommonMethod.scaleBitmap(image, width, height);
        }
        return image;
    }

    /**
     * controlNumber is treated as 1-based: control 1 selects pager item 0.
     */
    @Override
    public void onControlSelected(int controlNumber) {
        viewPager.setCurrentItem(controlNumber-1);
    }

    /**
     * 画像ロード完了
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String folder) {
        if(bitmap != null) {
            int size = (int)( activity.getZoomLevel() * 0.44);
            //画像を縮小
            float scaleValue = Math.min((float)size / bitmap.getWidth(), (float)size / bitmap.getHeight());
            bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * scaleValue, bitmap.getHeight() * scaleValue);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // screenName goes along with each onAppEvent call from this screen.
        screenName = "ShopDeatailsRegistered";
        // activity is always set. The other state is read only on the first creation. On
        // recreation with saved state these fields stay unset and onCreateView builds no new layout.
        activity = (RootActivityImpl) getActivity();
        if(savedInstanceState == null) {
            metrics = getResources().getDisplayMetrics();
            arguments = getArguments();
            shop = (ShopRecord) arguments.getSerializable("SHOP");
            // scale is getLastTouchX() times getScrollY(); a scale of 1.5 gives a pager height of
            // 480 * 1.5 = 720 px.
            scale = activity.getLastTouchX() * activity.getScrollY();
            pagerWidth = (int)activity.getZoomLevel();
            pagerHeight = (int)(480f * scale);
            // categoryNames is indexed by category id minus one in buildDetailsView.
            categoryNames = getResources().getStringArray(R.array.array_catelogy);
        }
    }

    /**
     * Returns null when there is no container, so the fragment then has no view; the layout is
     * created at most once per instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(container == null) {
            return null;
        }
        // A view that still has a parent cannot be added to a new one (Android throws
        // IllegalStateException), so the kept layout is detached before it is returned.
        if(rootLayout!=null){
            ViewGroup parent = (ViewGroup)rootLayout.getParent();
            if(parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }

        // Only a fresh creation inflates and starts the build thread; with saved state and no kept
        // layout, null is returned.
        if(savedInstanceState == null) {
            rootLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_shop_details_registered, null);
            rootLayout.setBackgroundColor(Color.WHITE);
            // The build runs through run(), which delays it and then hands it to the main thread.
            new Thread(this).start();
        }
        return rootLayout;
    }

    /**
     * Posts one step; each step ends by calling startAutoScroll again, so the loop keeps going
     * until stopAutoScroll clears the handler. Calling it while a step is pending adds a second,
     * separate chain.
     */
    public void startAutoScroll(final ViewPager viewPager) {
        autoScrollTask = new Runnable() {
            public void run() {
                autoScrolling = true;
                final int position = viewPager.getCurrentItem();
                cycleLength = pageCount + 1;
                // With two pages scrollIndex goes 0, 1, 0, 1: once it reaches 2 it is reset before
                // the next setCurrentItem.
                if (pageCount == 2) {
                    if (scrollIndex == pageCount)
                        scrollIndex = 0;
                    scrollTimer.schedule(500);
                    viewPager.setCurrentItem(scrollIndex++, true);
                    // Removing before adding keeps exactly one registration of the listener, even
                    // though it is attached on every step.
                    viewPager.removeOnPageChangeListener(pageChangeListener);
                    viewPager.addOnPageChangeListener(pageChangeListener);
                } else {
                    //手動スクロール後は現在位置に合わせてインデックスを補正
                    if ((position > scrollIndex && position != cycleLength - 1) || position < scrollIndex - 1)
                        scrollIndex = position + 1;

                    if (position == cycleLength - 1)
                        scrollTimer.schedule(0);
                    else
                        scrollTimer.schedule(500);

                    // For three pages cycleLength is 4, so successive steps request items 0, 1, 2
                    // and 3, and then the check below sets scrollIndex back to 0.
                    viewPager.setCurrentItem(scrollIndex++, true);
                    viewPager.removeOnPageChangeListener(pageChangeListener);
                    viewPager.addOnPageChangeListener(pageChangeListener);

                    if (scrollIndex >= cycleLength) {
                        scrollTimer.schedule(0);
                        scrollIndex = 0;
                    }
                }
                startAutoScroll(viewPager);
            }
        };
        // The first step of a cycle waits 550 ms; every other step waits
        // activity.imageScrollInterval.
        scrollDelay = (scrollIndex == 0) ? 550 : activity.imageScrollInterval;
        handler.postDelayed(autoScrollTask, scrollDelay);
    }

    public void stopAutoScroll() {
        // Stop AutoScroller if it is active
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Each page is a LinearLayout wrapping one ImageView whose bitmap Glide loads from the
     * matching URL.
     */
    class ShopImagePagerAdapter extends PagerAdapter {
        List<String> urls;

        public ShopImagePagerAdapter(List<String> urls) {
            this.urls = urls;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Once the fragment is detached no page is created and null is returned as the page
            // key.
            if(getActivity() == null){
                return null;
            }
            String imageUrl = urls.get(position);

            final ImageView imageView = new ImageView(getActivity());
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, pagerHeight));

            String authorizationKey = "Authorization";
            // Builds an HTTP Basic credential by Base64-encoding "userId:userPass" from AppConfig
            // with NO_WRAP, so the header value contains no line break.
            String authorizationValue = "Basic " + Base64.encodeToString((AppConfig.getInstance().getUserId() + ":" + AppConfig.getInstance().getUserPass()).getBytes(), Base64.NO_WRAP);

            com.bumptech.glide.load.model.GlideUrl authenticatedUrl = new com.bumptech.glide.load.model.GlideUrl(
                    imageUrl,
                    new com.bumptech.glide.load.model.LazyHeaders.Builder().addHeader(authorizationKey, authorizationValue).build());

            // The load is tied to the application context and skips the memory cache, so every
            // page creation fetches the image again through Glide.
            com.bumptech.glide.Glide.with(activity.getApplicationContext()).asBitmap().load(authenticatedUrl)
                    .skipMemoryCache(true)
                    .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                            // The callback may arrive after detach, so the bitmap is only set
                            // while getActivity() is non-null; it becomes the background and so
                            // stretches to the view's bounds.
                            if (resource != null && getActivity() != null) {
                                imageView.setBackground(new BitmapDrawable(getResources(), resource));
                            }
                        }
                    });


            LinearLayout rootView = new LinearLayout(getActivity());
            rootView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            rootView.setOrientation(LinearLayout.VERTICAL);
            rootView.addView(imageView);

            // Add the view to the container
            container.addView(rootView);
            // The returned wrapper is the key that isViewFromObject compares by identity and that
            // destroyItem removes.
            return rootView;
        }

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any pending auto-scroll step so that no task runs after destruction.
        stopAutoScroll();
        if(rootLayout != null) {
            // Clearing the kept layout means a new instance of this fragment's view would be built
            // again from scratch.
            rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView(){
        // Detaches the kept layout so that a later onCreateView can reattach it without a parent
        // conflict.
        if(rootLayout != null) {
            ViewGroup parent = (ViewGroup)rootLayout.getParent();
            if(parent != null) {
                parent.removeView(rootLayout);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        String pkName = AppConfig.getInstance().getPrefKey();
        String keyName = (pkName + "_" + activity.appId);
        // Preferences are named from the AppConfig prefix and activity.appId joined with "_".
        SharedPreferences mPreferences = getActivity().getSharedPreferences(keyName, Activity.MODE_PRIVATE);

        // Resets the activity's install and call state, then sets the V2 fragment's nav icons and
        // listeners (left 3, right 4) and hides the main fragment when one exists.
        if(activity != null) {
            activity.isInstallCancelled = false;
            activity.clearPendingFlag();
            activity.callAttempts = 0;
            if (activity.fragmentV2 != null) {
                activity.fragmentV2.setLeftNavIcon(3);
                activity.fragmentV2.setLeftClickListener(3);
                activity.fragmentV2.setRightNavIcon(4);
                activity.fragmentV2.setRightClickListener(4);
            }

            if (activity.mainFragment != null) {
                activity.setFragmentVisible(false);
            }
        }

        // Set after every resume, whether or not the block above ran.
        activity.isE5Ready = true;
    }

    /**
     * Runs on the thread started in onCreateView; the view work has to be posted to the main
     * looper because Android views may only be changed on the UI thread.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(500);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // If onDestroy has already cleared rootLayout, the build is skipped, but the
                    // loading dialog is still dismissed.
                    if (rootLayout != null) {
                        buildDetailsView();
                        // The indicator must come after buildDetailsView, because it counts the
                        // imageUrls that the build fills.
                        addPageIndicator();
                    }
                    activity.showLoadingDialog(false);
                }
            });

        } catch (InterruptedException e) {
            // If the sleep is interrupted, nothing is posted: no views are built and the loading
            // dialog is not dismissed.
            e.printStackTrace();
        }
    }
}
