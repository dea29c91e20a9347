/*
 * Shows the detail screen for one news item: onCreate finds the item in the shared theme store by
 * the MENU_ID and CATEGORY_ID arguments, and onCreateView inflates the layout, sets a background
 * bitmap read from a local path and builds a bordered card of views in code. The card holds the
 * title, separator images, an image fetched through the image loader, the body text, optional
 * target text and URL, and, when the session phone flag is on, one row per comma-separated phone
 * number with a call icon. Sizes are scaled by the root activity's getScrollY() and
 * getZoomLevel(). The fetched image comes back through onImageLoaded into detailImage, and link
 * taps come back through onLinkClicked as a move_web request. onCreate must run first, because the
 * build reads newsItem and bails out when it is null.
 */
package jp.gartador.yuzen.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import app.api.PalletImageCallbacks;
import app.api.PalletImageCallbacks.ImageLoadListener;
import app.model.ShopMenuParser.MenuItem2;
import app.util.AppPreferences;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.common.method.LinkMovementHelper;
import jp.gartador.yuzen.common.method.LinkMovementHelper.LinkClickListener;

/**
 * Receives image results as ImageLoadListener and link taps from both text views as
 * LinkClickListener; both callbacks act only on fields set during onCreate and buildDetailLayout.
 */
public class NewsDetailFragment2 extends AbstractCommonFragment implements ImageLoadListener, LinkClickListener {

    /**
     * Cast from getActivity() in onCreate; every size, phone action and navigation change goes
     * through it.
     */
    RootActivityImpl rootActivity;
    RelativeLayout rootLayout;

    Resources resources;

    DisplayMetrics displayMetrics;

    /**
     * Both come from the fragment arguments, and -1 in either means no item is looked up.
     */
    int menuId, categoryId;
    /**
     * Stays null when the category or id is not found, and then buildDetailLayout adds nothing to
     * the card.
     */
    MenuItem2 newsItem = null;

    PalletImageCallbacks imageLoader;
    /**
     * Target of the asynchronous image load; onDestroy sets it to null, so a result that arrives
     * later is not applied.
     */
    ImageView detailImage ;
    /**
     * Computed in buildDetailLayout and reused in onImageLoaded as the height cap when fitting the
     * fetched bitmap.
     */
    int imageHeight;

    Date startDate = null, endDate = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*******************************************************************************
         *  このフラグメントタグの特定名をセットする
         *******************************************************************************/
        fragmentTag = "MenuDetailFragment";
        /*****************************************************************************/

        rootActivity = (RootActivityImpl)getActivity();

        resources = getActivity().getResources();
        displayMetrics = resources.getDisplayMetrics();

        rootActivity.fragmentV2.setHeaderMode(1);

        Bundle argument = this.getArguments();

        menuId = argument.getInt("MENU_ID");
        categoryId = argument.getInt("CATEGORY_ID");

        ArrayList<MenuItem2> menuItems = null;
        // The category is used only when it is not -1 and below the size of the store's id list.
        // For example, with 3 ids, categoryId 2 loads its menu items, while 3 leaves menuItems
        // null and newsItem null.
        if( (categoryId != -1) &&(RootActivityImpl.themeStore.getIds().size() > categoryId ) ){
            menuItems = RootActivityImpl.themeStore.getMenuItems(categoryId);
        }

        if( (menuId != -1) && (menuItems != null) ){
            for( MenuItem2 item : menuItems ){
                if( item.getId() != menuId ){
                    continue;
                }
                newsItem = item;
                // Returns on the first item whose id matches, so later items with the same id are
                // ignored.
                return;
            }
        }
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container,
        Bundle savedInstanceState) {

        // The layout is built on a fresh creation or when this instance has no layout yet;
        // otherwise the rootLayout field is returned as it stands.
        if(savedInstanceState == null || rootLayout == null){

            // 詳細画面レイアウトの読み込み
            LayoutInflater localInflater = getActivity().getLayoutInflater();
            rootLayout = (RelativeLayout) localInflater.inflate(R.layout.fragment_news_detail, null);

            AppPreferences sessionInstance = AppPreferences.getInstance(rootActivity.getApplicationContext());
            // The background is read as a file from the common path stored in preferences, not as
            // an app resource.
            String backGroundImgPath = sessionInstance.getUrlCommonCommon() + "common/bg_wood.png";
            File backGroundImgFile = new File(backGroundImgPath);

            Bitmap backGroundImage = DensityImageLoader.loadBitmap(backGroundImgFile.getAbsolutePath());

            // 背景画像をセット
            BitmapDrawable resourceBackGroundImage = new BitmapDrawable(resources, backGroundImage);
            // setBackground exists only from JELLY_BEAN, so older devices fall back to the
            // deprecated setBackgroundDrawable.
            if(Integer.valueOf(android.os.Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN){
                rootLayout.setBackgroundDrawable(resourceBackGroundImage);
            }else{
                rootLayout.setBackground(resourceBackGroundImage);
            }

            // The loader must exist with this fragment as listener before buildDetailLayout, which
            // calls requestImage on it.
            imageLoader = new PalletImageCallbacks(getActivity());
            imageLoader.setListener(this);

            buildDetailLayout(); // レイアウト作成処理
        }

        return rootLayout;
    }

    private void buildDetailLayout(){
        // With no matching item the scroll frame stays empty and no image is requested.
        if (newsItem == null) {
            return;
        }
        ScrollView svDetailBase = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
        FrameLayout flDetailContents = (FrameLayout)svDetailBase.findViewById(R.id.news_detail_frame);

        float sideMargin = rootActivity.getLastTouchX() * rootActivity.getScrollY();

        LinearLayout cell = new LinearLayout(getActivity());
        cell.setBackgroundColor(Color.WHITE);
        cell.setBackgroundResource(R.drawable.frame_border);
        cell.setOrientation(LinearLayout.VERTICAL);

        // dp値を画面密度と表示倍率で補正したピクセル値
        int lineSpace = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics) / rootActivity.screenDensity * rootActivity.getScrollY());

        imageHeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, displayMetrics) / rootActivity.screenDensity * rootActivity.getScrollY());

        int innerSpace = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics) / rootActivity.screenDensity * rootActivity.getScrollY());

        // Base text size for body, URL and shop rows, truncated to an int. A factor of 1.5 gives
        // 18, which setTextSize reads in sp.
        int defaultSize = (int)(rootActivity.getScrollY() * 12);

        // タイトル部分
        TextView titleNews = new TextView(getActivity());
        titleNews.setTextSize((int)(rootActivity.getScrollY() * 17));
        titleNews.setTypeface(null, Typeface.BOLD);
        int textColor1 = Color.rgb(68, 68, 68);
        titleNews.setTextColor(textColor1);
        titleNews.setText(newsItem.getDetailTitle());

        LayoutParams srParam1 = new LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        srParam1.setMargins(innerSpace, innerSpace, innerSpace, 0);

        titleNews.setLayoutParams(srParam1);
        cell.addView(titleNews);

        // 区切り線
        AppPreferences sessionInstance = AppPreferences.getInstance(rootActivity.getApplicationContext());
        String lineImgPath = sessionInstance.getUrlCommonCommon() + "common/common_line.png";
        File lineImgFile = new File(lineImgPath);

        Bitmap space = DensityImageLoader.loadBitmap(lineImgFile.getAbsolutePath());
        // Scaling is skipped at factor 1. Otherwise the line is stretched to getZoomLevel() in
        // width, and its height is multiplied by getScrollY().
        if(rootActivity.getScrollY() != 1f)
            space = CommonMethod.scaleBitmap(space, rootActivity.getZoomLevel(), space.getHeight() * rootActivity.getScrollY());

        ImageView imgSpace = new ImageView(getActivity());
        imgSpace.setImageBitmap(space);
        imgSpace.setScaleType(ImageView.ScaleType.FIT_CENTER);

        LayoutParams srParam2 = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                1);
        srParam2.topMargin = (int)(10 * sideMargin);
        srParam2.bottomMargin = (int)(10 * sideMargin);
        imgSpace.setLayoutParams(srParam2);

        cell.addView(imgSpace);


        // WEB Imageデータから表示
        detailImage = new ImageView(getActivity());
        detailImage.setScaleType(ScaleType.FIT_CENTER);
        detailImage.setBackgroundColor(Color.WHITE);
        rootActivity.getScrollY();

        // An image is requested only for a positive id, using the id string as both arguments. The
        // ImageView is still added with its fixed imageHeight, so the space is kept even when no
        // image arrives.
        if (newsItem.getDetailImageId() > 0) {
            final String photoSerial = String.valueOf(newsItem.getDetailImageId());
            imageLoader.requestImage(getActivity(), photoSerial, photoSerial);
        }
        LayoutParams imgParam1 = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                imageHeight);
        imgParam1.gravity = Gravity.CENTER_HORIZONTAL;
        imgParam1.setMargins(innerSpace, innerSpace, innerSpace, innerSpace);
        detailImage.setLayoutParams(imgParam1);
        // Add the view
        cell.addView(detailImage);

        // 区切り線を追加
        AppPreferences sessionInstance2 = AppPreferences.getInstance(rootActivity.getApplicationContext());
        String dotlineImgPath = sessionInstance2.getUrlCommonCommon() + "common/common_dot_line.png";
        File dotlineImgFile = new File(dotlineImgPath);

        Bitmap dotline = DensityImageLoader.loadBitmap(dotlineImgFile.getAbsolutePath());
        if(rootActivity.getScrollY() != 1f)
            dotline = CommonMethod.scaleBitmap(dotline, rootActivity.getZoomLevel(), dotline.getHeight() * rootActivity.getScrollY());

        ImageView imgSpace3 = new ImageView(getActivity());
        imgSpace3.setImageBitmap(dotline);
        imgSpace3.setScaleType(ImageView.ScaleType.FIT_CENTER);

        LayoutParams spaceParam = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                dotline.getHeight());
        spaceParam.topMargin = (int)(10 * sideMargin);
        spaceParam.bottomMargin = (int)(5 * sideMargin);
        imgSpace3.setLayoutParams(spaceParam);

        cell.addView(imgSpace3);

        TextView contents = new TextView(getActivity());
        contents.setTextSize(defaultSize);
        contents.setMaxLines(Integer.MAX_VALUE);
        contents.setEllipsize(null);
        contents.setLineSpacing((float)1.3, (float)1.3);
        int textColor3 = Color.rgb(91, 91, 91);
        contents.setTextColor(textColor3);

        contents.setAutoLinkMask(Linkify.WEB_URLS);

        // Sub-comment and content share one view, separated by a blank line; WEB_URLS autolinking
        // turns URLs in either part into links.
        contents.setText(newsItem.getDetailSubComment() + "\n\n" + newsItem.getDetailContent());

        LayoutParams srParam4 = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        srParam4.setMargins(innerSpace, (int) (innerSpace / 2), innerSpace,0);

        contents.setLayoutParams(srParam4);
        cell.addView(contents);

        LinkMovementHelper movementInstance = (LinkMovementHelper) LinkMovementHelper.getInstance();
        movementInstance.setLinkClickListener(this);
        // Links tapped in the body are passed to onLinkClicked on this fragment instead of opening
        // directly.
        contents.setMovementMethod(movementInstance);

        //URLの文字列をTextViewに設定する
        TextView url = new TextView(getActivity());
        url.setTextSize(defaultSize);
        url.setMaxLines(Integer.MAX_VALUE);
        url.setEllipsize(null);
        url.setLineSpacing((float)1.3, (float)1.3);
        int textColor4 = Color.rgb(91, 91, 91);
        url.setTextColor(textColor4);

        url.setAutoLinkMask(Linkify.WEB_URLS);

        String setText;
        // Builds the target text from target and URL. For example, target "A" with URL "U" gives
        // "A\nU"; only "U" gives "U"; only "A" gives "A"; both empty gives "", and then the URL
        // view is not added.
        if (newsItem.getTarget().equals("")) {
            setText = "";
        } else {
            setText = newsItem.getTarget();
        }

        if (!(newsItem.getTargetUrl().equals("")) && (!(newsItem.getTarget().equals(""))))
        {
            setText += "\n";

            setText += newsItem.getTargetUrl();
        }
        else if (!(newsItem.getTargetUrl().equals("")) && (newsItem.getTarget().equals("")))
        {
            setText += newsItem.getTargetUrl();
        }

        if(!setText.equals(""))
        {
            url.setText(setText);

            LayoutParams srParam5 = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            // Twice the inner space above and below keeps this block apart from the body text and
            // the shop rows.
            srParam5.setMargins(innerSpace, innerSpace * 2, innerSpace,innerSpace * 2);

            url.setLayoutParams(srParam5);
            cell.addView(url);
        }

        LinkMovementHelper movementInstance2 = (LinkMovementHelper) LinkMovementHelper.getInstance();
        movementInstance2.setLinkClickListener(this);
        url.setMovementMethod(movementInstance2);

        // 活用店舗情報の追加表示
        LinearLayout lShopInfo = new LinearLayout(getActivity());
        lShopInfo.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lpShopInfo = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins and widths in the shop section are fractions of getZoomLevel(). For example,
        // with zoom 1000 this left margin is (int)(0.011 * 1000) = 11px.
        lpShopInfo.leftMargin = (int) (0.011 * rootActivity.getZoomLevel());
        lpShopInfo.topMargin = (int) (0.01 * rootActivity.getZoomLevel());
        lShopInfo.setLayoutParams(lpShopInfo);

        if( RootActivityImpl.appSession.isMenuPhoneFlag() ){
            String strTels = newsItem.getPhoneNumbers();
            // Phones and shop names are matched by position in their comma-separated lists. For
            // example, "111,222" with "ShopA" gives two rows, and the second row gets an empty
            // name from the bounds check below. An empty phone string splits to one empty entry,
            // and the test on telList[0] then skips every row.
            String[] telList = strTels.split(",");
            String strShops = newsItem.getShopNames();
            String[] shopList = strShops.split(",");
            final int telListCount = telList.length;

            if (telListCount > 0 && !telList[0].equals("") && !telList[0].isEmpty()) {
                for (int i = 0; i < telListCount; i++) {

                    //以下、元々の店舗情報のイメージを踏襲(フレームを作ってその中にTextViewを設置して表示し、一番右に電話アイコンを旗立てる)
                    //フレーム生成
                    FrameLayout shopFrameLayout = new FrameLayout(getActivity());
                    FrameLayout.LayoutParams shopFrameLayoutParams = new FrameLayout.LayoutParams((int) (0.93 * rootActivity.getZoomLevel()), ViewGroup.LayoutParams.WRAP_CONTENT);
                    shopFrameLayout.setLayoutParams(shopFrameLayoutParams);
                    //背景画像表示
                    ImageView frame = new ImageView(getActivity());
                    // The separator bitmap, stretched with FIT_XY, serves as the backdrop of each
                    // row.
                    frame.setImageBitmap(space);
                    frame.setScaleType(ImageView.ScaleType.FIT_XY);
                    FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    frame.setLayoutParams(frameParams);
                    shopFrameLayout.addView(frame);

                    //左側に付ける番号の作成
                    TextView textView = new TextView(getActivity());
                    // Rows are numbered from 1, so the first row shows "1.".
                    textView.setText((i + 1) + ".");
                    textView.setTextSize(defaultSize);
                    FrameLayout.LayoutParams fromYourMessageLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    fromYourMessageLayoutParams.gravity = Gravity.TOP;
                    fromYourMessageLayoutParams.leftMargin = (int) (0.03 * rootActivity.getZoomLevel());
                    fromYourMessageLayoutParams.topMargin = (int) (0.02 * rootActivity.getZoomLevel());
                    textView.setLayoutParams(fromYourMessageLayoutParams);
                    shopFrameLayout.addView(textView);

                    // Copied to a final local so the click listener below keeps this row's number.
                    final String telNum = telList[i];
                    TextView shopNameView = new TextView(getActivity());
                    shopNameView.setText(telNum);
                    shopNameView.setTextSize(defaultSize);
                    shopNameView.setTypeface(null, Typeface.BOLD);
                    shopNameView.setTextColor(Color.rgb(64, 64, 64));
                    FrameLayout.LayoutParams shopNameViewParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    shopNameView.setLayoutParams(shopNameViewParams);
                    shopNameViewParams.gravity = Gravity.TOP;
                    shopNameViewParams.leftMargin = (int) (0.1 * rootActivity.getZoomLevel());
                    shopNameViewParams.topMargin = (int) (0.02 * rootActivity.getZoomLevel());
                    shopFrameLayout.addView(shopNameView);

                    //電話アイコンの作成
                    Bitmap shopCall = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getActivity()).getUrlCommonCommon() + "menu/menu-detail_call.png").getAbsolutePath());
                    if (rootActivity.getScrollY() != 1f) {
                        shopCall = CommonMethod.scaleBitmap(shopCall, shopCall.getWidth() * rootActivity.getScrollY(), shopCall.getHeight() * rootActivity.getScrollY());
                    }
                    ImageView call = new ImageView(getActivity());
                    call.setImageBitmap(shopCall);
                    FrameLayout.LayoutParams callImgParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    call.setLayoutParams(callImgParams);
                    callImgParams.gravity = Gravity.CENTER_VERTICAL;
                    // The icon sits at 77% of the zoom width, to the right of the number, which
                    // starts at 10%, inside a row 93% wide.
                    callImgParams.leftMargin = (int) (0.77 * rootActivity.getZoomLevel());
                    call.setLayoutParams(callImgParams);
                    shopFrameLayout.addView(call);

                    //タップ時の処理の記述
                    call.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only a tap on the icon, not on the row text, asks the activity to
                            // confirm a call to this row's number.
                            NewsDetailFragment2.this.rootActivity.showCallConfirm(telNum);
                        }
                    });

                    //店舗名のTextViewの作成
                    TextView message = new TextView(getActivity());
                    message.setText(i < shopList.length ? shopList[i] : "");
                    message.setTextSize(defaultSize);
                    FrameLayout.LayoutParams fromMessageLayoutParams = new FrameLayout.LayoutParams((int) (0.67 * rootActivity.getZoomLevel()), ViewGroup.LayoutParams.WRAP_CONTENT);
                    fromMessageLayoutParams.gravity = Gravity.TOP;
                    // The larger top margin places the shop name below the number text in the same
                    // frame.
                    fromMessageLayoutParams.topMargin = (int) (0.08 * rootActivity.getZoomLevel());
                    fromMessageLayoutParams.leftMargin = (int) (0.1 * rootActivity.getZoomLevel());
                    fromMessageLayoutParams.bottomMargin = (int) (0.01 * rootActivity.getZoomLevel());
                    message.setLayoutParams(fromMessageLayoutParams);
                    shopFrameLayout.addView(message);

                    lShopInfo.addView(shopFrameLayout);
                }
            }
        }
        // The shop container is always added, even when it holds no rows.
        cell.addView(lShopInfo);
        cell.setPadding(0, 0, 0, CommonMethod.pxToDp(getActivity(), 10));

        // The card is 95% of the zoom width, centred, with lineSpace on each side and a top margin
        // of sideMargin * 23.
        FrameLayout.LayoutParams cellLayoutParams = new FrameLayout.LayoutParams((int) (0.95 * rootActivity.getZoomLevel()), LayoutParams.WRAP_CONTENT);
        cellLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        cellLayoutParams.topMargin = (int) (sideMargin * 23);
        cellLayoutParams.leftMargin = lineSpace;
        cellLayoutParams.rightMargin = lineSpace;
        cell.setLayoutParams(cellLayoutParams);
        flDetailContents.addView(cell);
    }


    @Override
    public void onImageLoaded(Bitmap response, String serial) {
        // A "maintenance" serial is passed on as a maintenance event and no image is set.
        if (serial.equals("maintenance")) {
            eventHandler.handleEvent(fragmentTag, "maintenance", null);
            return;
        }

        if (response == null) {
            return;
        }

        ImageView imageView = detailImage;

        // The fit box is 86% of the zoom width by imageHeight, and the smaller of the two ratios
        // keeps the aspect ratio. For example, zoom 1000 gives width 860; with imageHeight 300, a
        // 1200x600 bitmap gives min(0.717, 0.5) = 0.5, so it becomes 600x300.
        int width = (int)(rootActivity.getZoomLevel() * 0.86);

        // 長さ高さの比率の計算
        float ratio = Math.min((float)width / response.getWidth(), (float)imageHeight / response.getHeight());
        // The ratio is 0 when the box width or imageHeight truncated to 0; the bitmap is then set
        // unscaled.
        if(ratio != 0) {
            response = CommonMethod.scaleBitmap(response, response.getWidth() * ratio, response.getHeight() * ratio);
        }
        // detailImage is null after onDestroy, so a late result is dropped.
        if ( imageView != null) {
            imageView.setImageBitmap(response);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to this screen resets the activity's call attempt count to 5 and clears its
        // pending flag.
        rootActivity.callAttempts = 5;

        if( rootActivity != null){
            rootActivity.clearPendingFlag();
            // The header and button modes are reapplied on each resume, so the bar is set for this
            // screen even after another screen changed it.
            NavigationFragment navigationFrag = rootActivity.fragmentV2;
            if( navigationFrag != null){
                navigationFrag.setHeaderMode(1);
                navigationFrag.setLeftButtonMode(1);
                navigationFrag.setRightButtonMode(2);
                navigationFrag.setFooterMode(2);
            }
            if( rootActivity.mainFragment != null){
                // Hides the main fragment whenever one exists, so it does not show with this
                // detail view.
                rootActivity.setFragmentVisible(false);
            }
        }
    }

    @Override
    public void onDestroy() {

        if(detailImage != null) {
            if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
                // Uses the same API split as the background setup in onCreateView.
                detailImage.setBackgroundDrawable(null);
            } else {
                detailImage.setBackground(null);
            }
            detailImage = null;
        }

        if(rootLayout !=null){
            // Removing the child views and setting rootLayout to null makes onCreateView build the
            // layout again if it is called later.
            rootLayout.removeAllViews();
            rootLayout= null;
        }
        super.onDestroy();
    }

    @Override
    public void onLinkClicked(TextView linkView, Uri uri) {

        Bundle extraItem = new Bundle();
        // The tapped URL and an ACCESS value of "1" go to the event handler, which receives a
        // move_web request for a web screen.
        extraItem.putString("MOVE_URL", uri.toString());
        extraItem.putString("ACCESS", "1");
        eventHandler.handleMove(
                fragmentTag,
                "move_web",
                extraItem);

    }
}
