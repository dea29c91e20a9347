/*
 * Builds and maintains a scrollable card screen: a card image with optional point and subtitle
 * overlays, a barcode for the card number, and image buttons that open web pages or other screens,
 * all chosen by the system type in RootActivityImpl.appConfig ("3" or "2"). onCreateView inflates
 * the layout once and starts a worker thread; its run() waits 400 ms and then, on the main thread,
 * either asks the activity to start a background task (status not "200") or calls buildContent to
 * create the views. buildContent stores frames and text views in fields that refreshContent later
 * updates in place, so for system type "3" refreshContent must only run after buildContent has
 * built them. The refreshing flag is shared: the pull-to-refresh listener sets it before fetching,
 * refreshContent clears it, and run() skips building while it is set. The card image and
 * displayMode ("A" or "B") come from selectCardImage or selectMembersCardImage and decide which
 * button rows are visible.
 */
package app.point2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.PalletImageCallbacks;
import app.ui.ContextHolder;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;

import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

/**
 * Runs itself on a worker thread for the delayed build (Runnable) and is registered as an
 * ImageLoadListener, whose callback does nothing here.
 */
public class PointFragment extends AbstractCommonFragment implements Runnable, PalletImageCallbacks.ImageLoadListener {
    // カード Image
    ImageView cardImageView;
    // カード画像 URL
    String cardImagePath;
    // ポイント Text
    TextView pointTextView;
    // サブタイトル Text
    TextView subTitleView;
    // 再読み込み Layout
    SwipeRefreshLayout refreshLayout;
    public boolean pendingLoad = false;
    // ルート Layout
    RelativeLayout rootView;

    /**
     * Host activity, cast once in onCreate; it supplies the scale factor (getScrollY), the base
     * length for sizes and margins (getZoomLevel), the loading dialog and navigation.
     */
    RootActivityImpl activity;
    // リソース
    Resources resources;
    // バーコードタイプ
    String barcodeType;
    ContextHolder contextHolder;
    /**
     * Either "A" or "B"; set by the card-image selectors and read by buildContent and
     * refreshContent to decide which button rows are shown. Starts as "A".
     */
    String displayMode = "A";
    /**
     * Card type code read from cartInfo; null or empty is treated as "1". It is cleared in
     * onDestroyView and re-read on every build or refresh. Types "4" and "6" switch the overlay
     * text to black.
     */
    String cardType = "";
    /**
     * True while a pull-to-refresh fetch is in progress; set by the refresh listener, cleared by
     * refreshContent, and checked by run() before building.
     */
    public boolean refreshing = false;
    /**
     * Replaced with a new instance on every barcode tap.
     */
    CartPlusDialog cartPlusDialog;
    LinearLayout contentLayout;
    FrameLayout cardFrame;
    /**
     * Button rows created only for system type "3"; they stay null otherwise. stampFrame also
     * stays null when stamps are disabled.
     */
    FrameLayout ownerFrame;
    FrameLayout beforeChangeFrame;
    FrameLayout usageFrame;
    FrameLayout lscFrame;
    FrameLayout stampFrame;
    LinearLayout infoLayout;
    ImageView settingImageView;
    ImageView ownerImageView;
    /**
     * Reused for every button built after the owner row, so after buildContent it refers only to
     * the last button created.
     */
    ImageView actionImageView;
    TextView titleView;
    TextView detailView;
    TextView extraView;

    /**
     * Maps a point-card type to an image path under getUrlCommon() and a display mode. Types "2"
     * through "10" each get their own image and mode "B"; anything else, including "1" and unknown
     * codes, gets the default card image and mode "A". For example "6" yields the interdeco image
     * with mode "B".
     */
    private void selectCardImage(String index){
        switch(index){
            case "2": {
                displayMode = "B";
                cardImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_card_amcj.png";
            }
                break;
            case "3": {
                displayMode = "B";
                cardImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_card_cozy_cyo.png";
            }
                break;
            case "4": {
                displayMode = "B";
                cardImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_card_cozy_fu.png";
            }
                break;
            case "5": {
                displayMode = "B";
                cardImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_card_cozy.png";
            }
                break;
            case "6": {
                displayMode = "B";
                cardImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_card_interdeco.png";
            }
                break;
            case "7": {
                displayMode = "B";
                cardImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_card_inzone_m.png";
            }
                break;
            case "8": {
                displayMode = "B";
                cardImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_card_inzone.png";
            }
                break;
            case "9": {
                displayMode = "B";
                cardImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_card_johnson.png";
            }
                break;
            case "10": {
                displayMode = "B";
                cardImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_card_naturie.png";
            }
                break;
            default: {
                displayMode = "A";
                cardImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_card_jpoint.png";
            }
                break;
        }
    }
    private void selectMembersCardImage(String index){
        // Builds a members-card image path from a numeric type, zero-padding single digits: "7"
        // gives point/members_card_07.png and "12" gives point/members_card_12.png. Null, empty or
        // "0" fall back to members_card_01.png. The mode is always "A". The index must be digits,
        // since Integer.parseInt throws NumberFormatException otherwise.
        if(index != null && !index.equals("")&& !index.equals("0")) {
            int num = Integer.parseInt(index);
            String s = "";
            if (num < 10) {
                s = "point/members_card_0" + num + ".png";
            } else {
                s = "point/members_card_" + num + ".png";
            }
            displayMode = "A";
            cardImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + s;

        }else{
            displayMode = "A";
            cardImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/members_card_01.png";
        }
    }

    /**
     * Listener callback left empty; every bitmap in this class is taken from DensityImageLoader's
     * return value instead.
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String URL) {
    }

    // 再読み込み
    public void refreshContent(){
        // Re-reads the card data after a fetch and updates the existing views rather than
        // rebuilding the screen. It applies the same card-type defaulting and image selection as
        // buildContent.
        cardType = RootActivityImpl.cartInfo.getCardType();
        if (cardType == null || cardType.equals("")) {
            cardType = "1";
        }
        // 系統判定
        if (RootActivityImpl.appConfig.getSystemType().equals("3")) {
            selectCardImage(cardType);
        } else if (RootActivityImpl.appConfig.getSystemType().equals("2")) {
            selectMembersCardImage(cardType);
        }

        // inScaled = false tells BitmapFactory not to apply density scaling, so the only resizing
        // is the explicit multiply by getScrollY below.
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inScaled = false;
        Bitmap bm = DensityImageLoader.loadBitmapWithOptions( cardImagePath, op);
        // A factor of exactly 1.0 skips the copy; otherwise width and height are multiplied, e.g.
        // a 1000x600 card at 1.5 becomes 1500x900.
        if (bm != null && activity.getScrollY() != 1.0f) {
            bm = CommonMethod.scaleBitmap(bm, bm.getWidth() * activity.getScrollY(), bm.getHeight() * activity.getScrollY());
        }
        // If the chosen image could not be loaded, the default members card is used instead; this
        // fallback bitmap is set without the getScrollY scaling.
        if (bm == null) bm = DensityImageLoader.loadBitmapWithOptions(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/members_card_01.png", op);
        if(cardImageView != null){
            cardImageView.setImageBitmap(bm);
        }

        // J-POINT の場合
        if (RootActivityImpl.appConfig.getSystemType().equals("3")) {

            // ポイント
            if(pointTextView != null) {
                // Point strings longer than five characters are blanked rather than shown: "12345"
                // is displayed, "123456" shows nothing.
                pointTextView.setText(RootActivityImpl.cartInfo.getPoint().length() > 5 ? "" : RootActivityImpl.cartInfo.getPoint());
            }

            // Card types "4" and "6" get black text and all others white, the same rule
            // buildContent applies when creating the overlay.
            if (cardType.equals("4") || cardType.equals("6")) {
                pointTextView.setTextColor(Color.rgb(0, 0, 0));
            } else {
                pointTextView.setTextColor(Color.rgb(255, 255, 255));
            }

            // サブタイトル
            if(subTitleView != null) {
                subTitleView.setText(RootActivityImpl.cartInfo.getSubTitle());
            }

            // サブタイトルの色
            if(cardType.equals("4") || cardType.equals("6")) {
                subTitleView.setTextColor(Color.rgb(0, 0, 0));
            } else {
                subTitleView.setTextColor(Color.rgb(255, 255, 255));
            }

            if (RootActivityImpl.appConfig.getSystemType().equals("3")) {
                // In mode "A" without stamps, beforeChangeFrame gets a bottom padding of 0.2 of
                // getZoomLevel(). That is the same space the stamp or lsc rows otherwise provide
                // through their bottom margins. Mode "B" removes the padding because the lsc row
                // is visible then.
                if(displayMode.equalsIgnoreCase("A")) {
                    if(RootActivityImpl.contactConfig.stampEnabled) {
                    }else{
                        beforeChangeFrame.setPadding(0, 0, 0, (int) (activity.getZoomLevel() * 0.2));
                    }
                }else{
                    beforeChangeFrame.setPadding(0, 0, 0, 0);
                }
            }

            // Mode "A" shows the usage row and hides the owner row; mode "B" does the reverse.
            if(displayMode.equalsIgnoreCase("A")) {
                ownerFrame.setVisibility(View.GONE);
                usageFrame.setVisibility(View.VISIBLE);
            }else{
                ownerFrame.setVisibility(View.VISIBLE);
                usageFrame.setVisibility(View.GONE);
            }

            // 使い方の一番下の表示を変える
            if(displayMode.equalsIgnoreCase("A")) {
                lscFrame.setVisibility(View.GONE);
                // stampFrame exists only when stamps are enabled, hence the repeated check before
                // touching it.
                if(RootActivityImpl.contactConfig.stampEnabled) {
                    stampFrame.setVisibility(View.VISIBLE);
                }
            }else{
                lscFrame.setVisibility(View.VISIBLE);
                if(RootActivityImpl.contactConfig.stampEnabled) {
                    stampFrame.setVisibility(View.GONE);
                }
            }
        }
        // Stops the spinner and clears the flag set by the pull-to-refresh listener, so the next
        // pull can fetch again.
        refreshLayout.setRefreshing(false);
        refreshing = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tag identifies this fragment in the navigate calls made by its button listeners.
        this.tag = "PointFragment";
        // getActivity() is cast to RootActivityImpl, so the fragment must be hosted by that
        // activity.
        activity = ((RootActivityImpl) getActivity());
        resources = getActivity().getResources();
        // The loading dialog shown here is hidden by run() after a successful build. barcodeType
        // is read once here for later barcode builds.
        activity.showLoadingDialog(true);

        // バーコードタイプ
        barcodeType = RootActivityImpl.contactConfig.getBarcodeType();
        contextHolder = new ContextHolder(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached rootView is reused when the view is recreated. It is detached from its old
        // parent first, because a view can have only one parent and adding it again would throw
        // IllegalStateException.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        } else {
            // With no cached view, the layout is inflated whether or not there is saved state.
            if (rootView == null) {
                // Only on first inflation is the build thread started; a reused rootView keeps the
                // views built earlier.
                rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_details_cart_plus, null);
                rootView.setBackgroundColor(Color.parseColor("#f2f0eb"));
                // 遅延して画面を構築するスレッドを開始する
                Thread th = new Thread(this);
                // The thread executes this fragment's run(), which delays and then hands the build
                // to the main thread.
                th.start();
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clearing and nulling rootView makes a later onCreateView on this instance inflate and
        // build afresh.
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // cardType is cleared with the view; buildContent and refreshContent re-read it from
        // cartInfo before use.
        cardType = "";
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment returns to the foreground it resets activity state and the
        // navigation bar. A non-negative leftNavEntryIndex or rightNavEntryIndex selects the
        // configured entry for slot 0 or 1. A negative index falls back to left icon 0 and right
        // icon 2.
        if (activity != null) {
            activity.clearPendingFlag();
            activity.callAttempts = 2;
            if(activity.fragmentV2 != null) {
                if(leftNavEntryIndex >= 0){
                    activity.fragmentV2.setNavIcon(leftNavEntryIndex, 0);
                    activity.fragmentV2.setNavClickListener(leftNavEntryIndex, 0);
                }else{
                    activity.fragmentV2.setLeftNavIcon(0);
                    activity.fragmentV2.setLeftClickListener(0);
                }
                if(rightNavEntryIndex >= 0){
                    activity.fragmentV2.setNavIcon(rightNavEntryIndex, 1);
                    activity.fragmentV2.setNavClickListener(rightNavEntryIndex, 1);
                }else{
                    activity.fragmentV2.setRightNavIcon(2);
                    activity.fragmentV2.setRightClickListener(2);
                }
            }
            // With a main fragment present, selectAll runs and the fragment area is made visible.
            if(activity.mainFragment != null) {
                activity.mainFragment.selectAll();
                activity.setFragmentVisible(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void run() {
        // Executes on the worker thread started in onCreateView. After the pause it posts to the
        // main looper, because views may only be touched on the main thread. An interrupt during
        // the sleep lands in the empty catch, and nothing is posted.
        try {
            // 400ms 待機する
            Thread.sleep(400);

            // UI更新
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A status other than "200" asks the activity to start its background task,
                    // but only when fragmentV2 exists; this path does not hide the loading dialog.
                    if (!RootActivityImpl.cartInfo.statusCode.equals("200")) {
                        if(activity != null && activity.fragmentV2 != null) {
                            activity.startBackgroundTask(true);
                        }
                    } else if (RootActivityImpl.cartInfo.statusCode.equals("200")) {
                        // While a refresh is in progress, neither the build nor the dialog hide
                        // happens here.
                        if (!refreshing) {
                            if (rootView != null) {
                                buildContent();
                            }
                            activity.showLoadingDialog(false);
                        }
                    }
                }
            });
        } catch (Exception e) {

        }

    }

    /**
     * Creates every view under the point_frame container in display order: card frame with
     * overlays, separator, barcode, separator, then either the system "3" button rows or the
     * system "2" members rows, and finally the pull-to-refresh wiring. It only appends to
     * contentLayout, so it is meant to run once per inflated rootView.
     */
    private void buildContent(){
        activity.getLastTouchX();
        activity.getScrollY();

        // Views are looked up through the swipe layout and its scroll view, down to the
        // point_frame container that receives everything built here.
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_point_cart);
        ScrollView scroller = (ScrollView) refreshLayout.findViewById(R.id.scrollView1);
        // Layoutを取得
        contentLayout = (LinearLayout) scroller.findViewById(R.id.point_frame);

        // ポイントカード
        cardFrame = new FrameLayout(getActivity());
        cardFrame.setBackgroundColor(Color.parseColor("#ffffff"));

        // 会員・ポイント系統判定

        cardType = RootActivityImpl.cartInfo.getCardType();
        // Same defaulting and image selection as refreshContent. A system type other than "2" or
        // "3" leaves cardImagePath and displayMode as they were.
        if (cardType == null || cardType.equals("")) {
            cardType = "1";
        }
        // 系統判定
        if (RootActivityImpl.appConfig.getSystemType().equals("3")) {
            selectCardImage(cardType);
        } else if (RootActivityImpl.appConfig.getSystemType().equals("2")) {
            selectMembersCardImage(cardType);
        }

        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inScaled = false;
        Bitmap bm = DensityImageLoader.loadBitmapWithOptions(cardImagePath, op);

        cardImageView = new ImageView(getActivity());
        // The image view is sized to the bitmap's pixel dimensions, after scaling, and centered
        // horizontally in cardFrame.
        if(bm != null) {
            if (activity.getScrollY() != 1.0f) {
                bm = CommonMethod.scaleBitmap(bm, bm.getWidth() * activity.getScrollY(), bm.getHeight() * activity.getScrollY());
            }
            cardImageView.setImageBitmap(bm);
            // 画像のサイズでViewのサイズを変更
            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(bm.getWidth(), bm.getHeight());
            imageParams.gravity = Gravity.CENTER_HORIZONTAL;
            cardImageView.setLayoutParams(imageParams);
        }else{
            // Fallback to the default members card. This bitmap must load, since its width and
            // height are read on the next lines.
            bm = DensityImageLoader.loadBitmapWithOptions(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/members_card_01.png", op);
            cardImageView.setImageBitmap(bm);
            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(bm.getWidth(), bm.getHeight());
            imageParams.gravity = Gravity.CENTER_HORIZONTAL;
            cardImageView.setLayoutParams(imageParams);
            cardFrame.setBackgroundColor(Color.rgb(255, 255, 255));
        }
        // 画像を追加
        cardFrame.addView(cardImageView);
        // cardFrame is added first, so it is the top item in the scroll content.
        contentLayout.addView(cardFrame);


        // J-POINT の場合
        if (RootActivityImpl.appConfig.getSystemType().equals("3")) {
            // ポイント
            pointTextView = new TextView(getActivity());
            pointTextView.bringToFront();
            pointTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            // Text size scales with getScrollY and is truncated to int: 55 at a factor of 1.5
            // gives 82.
            pointTextView.setTextSize((int)(55 * activity.getScrollY()));
            pointTextView.setMaxLines(1);
            pointTextView.setText(RootActivityImpl.cartInfo.getPoint().length() > 5 ? "" : RootActivityImpl.cartInfo.getPoint());
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
            pointTextView.setTypeface(font);
            if (cardType.equals("4") || cardType.equals("6")) {
                pointTextView.setTextColor(Color.rgb(0, 0, 0));
            } else {
                pointTextView.setTextColor(Color.rgb(255, 255, 255));
            }

            pointTextView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            pointTextView.setBackground(null);

            // The overlay box is sized and placed as fractions of getZoomLevel(), anchored at the
            // card's top-right. At 1080 it is 594 wide and 162 tall, 378 from the top and 151 from
            // the right. At exactly 1440 the top margin uses 0.36 instead of 0.35, giving 518.
            FrameLayout.LayoutParams pointParams = new FrameLayout.LayoutParams(
                    (int)((int) activity.getZoomLevel() * 0.55),
                    (int)(activity.getZoomLevel() * 0.15));
            pointParams.gravity = Gravity.END | Gravity.TOP;
            pointParams.topMargin = (int)(activity.getZoomLevel() == 1440 ? activity.getZoomLevel() * 0.36 : activity.getZoomLevel() * 0.35);
            pointParams.rightMargin = (int)(activity.getZoomLevel() * 0.14);
            pointTextView.setLayoutParams(pointParams);

            // Overlays are added after the image, so the FrameLayout draws them on top of it.
            cardFrame.addView(pointTextView);

            // サブタイトル
            subTitleView = new TextView(getActivity());
            subTitleView.bringToFront();
            subTitleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            subTitleView.setText(RootActivityImpl.cartInfo.getSubTitle());
            subTitleView.setMaxLines(1);
            subTitleView.setTextSize((int)(14 * activity.getScrollY()));
            subTitleView.setTypeface(Typeface.SANS_SERIF);
            if (cardType.equals("4") || cardType.equals("6")) {
                subTitleView.setTextColor(Color.rgb(0, 0, 0));
            } else {
                subTitleView.setTextColor(Color.rgb(255, 255, 255));
            }

            subTitleView.setBackground(null);

            // The subtitle box has the same size but sits lower and closer to the right edge: at
            // 1080 its top margin is 550 and its right margin 86.
            FrameLayout.LayoutParams subTitleParams = new FrameLayout.LayoutParams(
                    (int)((int) activity.getZoomLevel() * 0.55),
                    (int)(activity.getZoomLevel() * 0.15));
            subTitleParams.gravity = Gravity.END | Gravity.TOP;
            subTitleParams.rightMargin = (int)(activity.getZoomLevel() * 0.08);
            subTitleParams.topMargin = (int)(activity.getZoomLevel() * 0.51);
            subTitleView.setLayoutParams(subTitleParams);

            cardFrame.addView(subTitleView);
        }


        // 区切りBAR
        FrameLayout bar = new FrameLayout(getActivity());
        // One-pixel separator as wide as getZoomLevel().
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams((int) activity.getZoomLevel(), 1);
        bar.setBackgroundColor(Color.parseColor("#c8c7cc"));
        bar.setLayoutParams(barParams);
        contentLayout.addView(bar);

        // バーコード
        FrameLayout barcodeFrame = new FrameLayout(getActivity());
        // The barcode frame is 0.25 of getZoomLevel() tall (270 at 1080) and holds a centered
        // image 0.15 tall (162).
        FrameLayout.LayoutParams barcodeFrameParams = new FrameLayout.LayoutParams((int) activity.getZoomLevel(), (int) (activity.getZoomLevel() * 0.25));
        barcodeFrame.setLayoutParams(barcodeFrameParams);
        barcodeFrame.setBackgroundColor(Color.WHITE);

        // バーコード生成
        String code = RootActivityImpl.appConfig.getBarcodePrefix().replaceAll(" ", "") + RootActivityImpl.cartInfo.getCardNumber();
        // For system "2" only, an empty result is replaced by the user id formatted with %1$07d,
        // which zero-pads a numeric id to seven digits, so 42 becomes "0000042".
        if(RootActivityImpl.appConfig.getSystemType().equals("2")) {
            if (TextUtils.isEmpty(code)) {
                code = String.format("%1$07d", RootActivityImpl.userInfo.getUserId());
            }
        }
        // This local shadows the String field of the same name; the switch below reads the field
        // through this.barcodeType.
        BarcodeFormat barcodeType = null;
        ImageView barcodeImage = new ImageView(getActivity());
        try {
            // isShopTypeC forces EAN-13 regardless of the configured type.
            if(activity.isShopTypeC) {
                barcodeType = BarcodeFormat.EAN_13;
            }else {
                // Configured codes "0" to "3" pick CODE_128, EAN_13, CODABAR or CODE_39; any other
                // value uses CODE_128.
                switch (this.barcodeType) {
                    case "0":
                        barcodeType = BarcodeFormat.CODE_128;
                        break;
                    case "1":
                        barcodeType = BarcodeFormat.EAN_13;
                        break;
                    case "2":
                        barcodeType = BarcodeFormat.CODABAR;
                        // Check if A to D barcode is available. If such is not, attach A to it
                        code = padBarcodeText(code);
                        break;
                    case "3":
                        barcodeType = BarcodeFormat.CODE_39;
                        break;
                    default:
                        barcodeType = BarcodeFormat.CODE_128;
                        break;
                }
            }

            // Requested at 1450x250 pixels and then fitted by the ImageView into its smaller box.
            // If the chosen format rejects the text and null comes back (for example non-digit
            // content for EAN-13), CODE_128 is tried with the same text.
            Bitmap bitmap = createBarcodeBitmap(code, barcodeType, 1450, 250);
            if (bitmap == null) {
                bitmap = createBarcodeBitmap(code, BarcodeFormat.CODE_128, 1450, 250);
            }

            barcodeImage.setImageBitmap(bitmap);

        } catch (WriterException e) {
        }
        FrameLayout.LayoutParams barcodeImageParams = new FrameLayout.LayoutParams((int) activity.getZoomLevel(), (int) (activity.getZoomLevel() * 0.15));
        barcodeImageParams.gravity = Gravity.CENTER;
        barcodeImage.setLayoutParams(barcodeImageParams);
        barcodeFrame.addView(barcodeImage);

        // バーコードのタップ
        barcodeFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap builds a new CartPlusDialog with TYPE "CART_PLUS_SYSTEM" and shows it
                // under the tag "Tag".
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                CartPlusDialog.newInstance();
                cartPlusDialog = CartPlusDialog.newInstance();
                Bundle args = new Bundle();
                args.putString("TYPE", "CART_PLUS_SYSTEM");
                cartPlusDialog.setArguments(args);
                cartPlusDialog.show(ft, "Tag");
            }
        });

        contentLayout.addView(barcodeFrame);

        // 区切りBAR
        FrameLayout bar2 = new FrameLayout(getActivity());
        FrameLayout.LayoutParams barParams2 = new FrameLayout.LayoutParams((int) activity.getZoomLevel(), 1);
        bar2.setBackgroundColor(Color.parseColor("#c8c7cc"));
        bar2.setLayoutParams(barParams2);
        contentLayout.addView(bar2);

        // J-POINT の場合
        if (RootActivityImpl.appConfig.getSystemType().equals("3")) {

            // 所有者
            ownerFrame = new FrameLayout(getActivity());

            // Each button below follows one pattern. Its image is loaded without density scaling
            // and scaled by getScrollY when that differs from 1.0. The ImageView is then sized to
            // the bitmap and given a click handler. The bitmap's size is read directly, so each
            // image must load.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            bm = DensityImageLoader.loadBitmapWithOptions(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_btn_owner.png", options);
            if (activity.getScrollY() != 1.0f) {
                bm = CommonMethod.scaleBitmap(bm, bm.getWidth() * activity.getScrollY(), bm.getHeight() * activity.getScrollY());
            }
            ownerImageView = new ImageView(getActivity());
            ownerImageView.setImageBitmap(bm);

            FrameLayout.LayoutParams ownerParams = new FrameLayout.LayoutParams(
                    bm.getWidth(),
                    bm.getHeight());
            ownerParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            // Owner row margins are 0.04 of getZoomLevel(), 43 px at 1080.
            ownerParams.topMargin = (int)(activity.getZoomLevel() * 0.04);
            ownerParams.bottomMargin = (int)(activity.getZoomLevel() * 0.04);
            ownerImageView.setLayoutParams(ownerParams);

            ownerFrame.addView(ownerImageView);
            contentLayout.addView(ownerFrame);

            // URL が格納されていない場合、ログイン画面へ遷移する
            if(RootActivityImpl.contactConfig.ownerUrl != null && !RootActivityImpl.contactConfig.ownerUrl.equals("")) {
                // Opens ownerUrl in the web screen with ACCESS "1".
                ownerImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle args = new Bundle();
                        args.putString("MOVE_URL", RootActivityImpl.contactConfig.ownerUrl);
                        args.putString("ACCESS", "1");
                        navigator.navigate(tag, "move_web", args);
                    }
                });
            }else{
                ownerImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 認証情報を削除する
                        AppPreferences.getInstance(getContext()).removePointCardToken(activity.appId);
                        // The stored point-card token for this app id is removed first, so the
                        // login screen starts without it.
                        activity.navigate(tag, "move_login_cart_plus", null);
                    }
                });
            }



            // 使い方
            usageFrame = new FrameLayout(getActivity());
            options = new BitmapFactory.Options();
            options.inScaled = false;
            bm = DensityImageLoader.loadBitmapWithOptions(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_btn_use.png", options);
            if (activity.getScrollY() != 1.0f) {
                bm = CommonMethod.scaleBitmap(bm, bm.getWidth() * activity.getScrollY(), bm.getHeight() * activity.getScrollY());
            }
            actionImageView = new ImageView(getActivity());
            actionImageView.setImageBitmap(bm);

            FrameLayout.LayoutParams actionParams = new FrameLayout.LayoutParams(
                    bm.getWidth(),
                    bm.getHeight());
            // This usage button sits at the start edge; the about button added next sits at the
            // right edge of the same frame.
            actionParams.gravity = Gravity.START | Gravity.TOP;
            actionParams.topMargin = (int)(activity.getZoomLevel() * 0.04);
            actionParams.leftMargin = (int)(activity.getZoomLevel() * 0.045);
            actionParams.bottomMargin = (int)(activity.getZoomLevel() * 0.04);
            actionImageView.setLayoutParams(actionParams);

            usageFrame.addView(actionImageView);
            contentLayout.addView(usageFrame);


            actionImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle args = new Bundle();
                    // The URL is read from contactConfig at tap time, so the current value is used
                    // rather than the one present at build time.
                    args.putString("MOVE_URL", RootActivityImpl.contactConfig.usageUrl);
                    args.putString("ACCESS", "1");
                    navigator.navigate(tag, "move_web", args);
                }
            });

            options = new BitmapFactory.Options();
            options.inScaled = false;
            bm = DensityImageLoader.loadBitmapWithOptions(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_btn_about_j.png", options);
            if (activity.getScrollY() != 1.0f) {
                bm = CommonMethod.scaleBitmap(bm, bm.getWidth() * activity.getScrollY(), bm.getHeight() * activity.getScrollY());
            }
            actionImageView = new ImageView(getActivity());
            actionImageView.setImageBitmap(bm);

            actionParams = new FrameLayout.LayoutParams(
                    bm.getWidth(),
                    bm.getHeight());
            actionParams.gravity = Gravity.RIGHT | Gravity.TOP;
            actionParams.topMargin = (int)(activity.getZoomLevel() * 0.04);
            actionParams.rightMargin = (int)(activity.getZoomLevel() * 0.045);
            actionParams.bottomMargin = (int)(activity.getZoomLevel() * 0.04);
            actionImageView.setLayoutParams(actionParams);

            actionImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle args = new Bundle();
                    args.putString("MOVE_URL", RootActivityImpl.contactConfig.aboutUrl);
                    args.putString("ACCESS", "1");
                    navigator.navigate(tag, "move_web", args);
                }
            });

            usageFrame.addView(actionImageView);

            // Initial visibility of the owner and usage rows; refreshContent reapplies the same
            // rule after each refresh.
            if(displayMode.equalsIgnoreCase("A")) {
                ownerFrame.setVisibility(View.GONE);
                usageFrame.setVisibility(View.VISIBLE);
            }else{
                ownerFrame.setVisibility(View.VISIBLE);
                usageFrame.setVisibility(View.GONE);
            }

            // 設定を変更する

            beforeChangeFrame = new FrameLayout(getActivity());
            options = new BitmapFactory.Options();
            options.inScaled = false;
            bm = DensityImageLoader.loadBitmapWithOptions(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_btn_before-change.png", options);
            if (activity.getScrollY() != 1.0f) {
                bm = CommonMethod.scaleBitmap(bm, bm.getWidth() * activity.getScrollY(), bm.getHeight() * activity.getScrollY());
            }
            settingImageView = new ImageView(getActivity());
            settingImageView.setImageBitmap(bm);

            FrameLayout.LayoutParams settingParams = new FrameLayout.LayoutParams(
                    bm.getWidth(),
                    bm.getHeight());
            settingParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

            // Same bottom-padding rule as in refreshContent, applied once at build time.
            if(displayMode.equalsIgnoreCase("A")) {
                if(RootActivityImpl.contactConfig.stampEnabled) {
                }else{
                    beforeChangeFrame.setPadding(0, 0, 0, (int) (activity.getZoomLevel() * 0.2));
                }
            }else{
                beforeChangeFrame.setPadding(0, 0, 0, 0);
            }

            settingImageView.setLayoutParams(settingParams);

            beforeChangeFrame.addView(settingImageView);
            contentLayout.addView(beforeChangeFrame);

            settingImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.navigate(tag, "move_settingtrans", null);
                }
            });


            // Stamp and coupon buttons exist only when stampEnabled. Otherwise stampFrame is never
            // created, which is why every later use of it is guarded by the same flag.
            if(RootActivityImpl.contactConfig.stampEnabled) {
                // stamp
                stampFrame = new FrameLayout(getActivity());
                options = new BitmapFactory.Options();
                options.inScaled = false;
                bm = DensityImageLoader.loadBitmapWithOptions(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_btn_stamp.png", options);
                if (activity.getScrollY() != 1.0f) {
                    bm = CommonMethod.scaleBitmap(bm, bm.getWidth() * activity.getScrollY(), bm.getHeight() * activity.getScrollY());
                }
                actionImageView = new ImageView(getActivity());
                actionImageView.setImageBitmap(bm);

                actionParams = new FrameLayout.LayoutParams(
                        bm.getWidth(),
                        bm.getHeight());
                actionParams.gravity = Gravity.START | Gravity.TOP;
                actionParams.topMargin = (int) (activity.getZoomLevel() * 0.04);
                actionParams.leftMargin = (int) (activity.getZoomLevel() * 0.045);
                // A bottom margin of 0.2 of getZoomLevel(), 216 at 1080, leaves space below this
                // last row.
                actionParams.bottomMargin = (int) (activity.getZoomLevel() * 0.2);
                actionImageView.setLayoutParams(actionParams);

                stampFrame.addView(actionImageView);

                actionImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.navigate(tag, "move_stamp_cart_plus", null);
                    }
                });

                options = new BitmapFactory.Options();
                options.inScaled = false;
                bm = DensityImageLoader.loadBitmapWithOptions(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_btn_coupon.png", options);
                if (activity.getScrollY() != 1.0f) {
                    bm = CommonMethod.scaleBitmap(bm, bm.getWidth() * activity.getScrollY(), bm.getHeight() * activity.getScrollY());
                }
                actionImageView = new ImageView(getActivity());
                actionImageView.setImageBitmap(bm);

                actionParams = new FrameLayout.LayoutParams(
                        bm.getWidth(),
                        bm.getHeight());
                actionParams.gravity = Gravity.END | Gravity.TOP;
                actionParams.topMargin = (int) (activity.getZoomLevel() * 0.04);
                actionParams.rightMargin = (int) (activity.getZoomLevel() * 0.045);
                actionParams.bottomMargin = (int) (activity.getZoomLevel() * 0.2);
                actionImageView.setLayoutParams(actionParams);

                stampFrame.addView(actionImageView);

                contentLayout.addView(stampFrame);

                actionImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.navigate(tag, "move_coupon_cart_plus", null);
                    }
                });
            }

            // lsc row: its left button opens lscUrl and its right button afterMaintenanceUrl. The
            // row is shown only in mode "B".
            lscFrame = new FrameLayout(getActivity());
            options = new BitmapFactory.Options();
            options.inScaled = false;
            bm = DensityImageLoader.loadBitmapWithOptions(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_btn_lsc.png", options);
            if (activity.getScrollY() != 1.0f) {
                bm = CommonMethod.scaleBitmap(bm, bm.getWidth() * activity.getScrollY(), bm.getHeight() * activity.getScrollY());
            }
            actionImageView = new ImageView(getActivity());
            actionImageView.setImageBitmap(bm);

            actionParams = new FrameLayout.LayoutParams(
                    bm.getWidth(),
                    bm.getHeight());
            actionParams.gravity = Gravity.START | Gravity.TOP;
            actionParams.topMargin = (int)(activity.getZoomLevel() * 0.04);
            actionParams.leftMargin = (int)(activity.getZoomLevel() * 0.045);
            actionParams.bottomMargin = (int)(activity.getZoomLevel() * 0.2);
            actionImageView.setLayoutParams(actionParams);

            lscFrame.addView(actionImageView);

            actionImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle args = new Bundle();
                    args.putString("MOVE_URL", RootActivityImpl.contactConfig.lscUrl);
                    args.putString("ACCESS", "1");
                    navigator.navigate(tag, "move_web", args);
                }
            });

            // Reuses the options object from the lsc image, which still has inScaled set to false.
            bm = DensityImageLoader.loadBitmapWithOptions(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_btn_after-mainte.png", options);
            if (activity.getScrollY() != 1.0f) {
                bm = CommonMethod.scaleBitmap(bm, bm.getWidth() * activity.getScrollY(), bm.getHeight() * activity.getScrollY());
            }
            actionImageView = new ImageView(getActivity());
            actionImageView.setImageBitmap(bm);

            actionParams = new FrameLayout.LayoutParams(
                    bm.getWidth(),
                    bm.getHeight());
            actionParams.gravity = Gravity.END | Gravity.TOP;
            actionParams.topMargin = (int)(activity.getZoomLevel() * 0.04);
            actionParams.rightMargin = (int)(activity.getZoomLevel() * 0.045);
            actionParams.bottomMargin = (int) (activity.getZoomLevel() * 0.2);
            actionImageView.setLayoutParams(actionParams);

            lscFrame.addView(actionImageView);

            contentLayout.addView(lscFrame);

            actionImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle args = new Bundle();
                    args.putString("MOVE_URL", RootActivityImpl.contactConfig.afterMaintenanceUrl);
                    args.putString("ACCESS", "1");
                    navigator.navigate(tag, "move_web", args);
                }
            });

            if(displayMode.equalsIgnoreCase("A")) {
                lscFrame.setVisibility(View.GONE);
                if(RootActivityImpl.contactConfig.stampEnabled) {
                    stampFrame.setVisibility(View.VISIBLE);
                }
            }else{
                lscFrame.setVisibility(View.VISIBLE);
                if(RootActivityImpl.contactConfig.stampEnabled) {
                    stampFrame.setVisibility(View.GONE);
                }
            }
        }else
            if (RootActivityImpl.appConfig.getSystemType().equals("2")){
            // 会員の場合

            if(RootActivityImpl.appSettings2.membersInfoButtonEnabled) {
                // Members info button, added only when enabled in appSettings2. It is a local
                // view, separate from the ownerImageView field.
                FrameLayout owner = new FrameLayout(getActivity());

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                bm = DensityImageLoader.loadBitmapWithOptions(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/members-card_info_btn.png", options);
                if (activity.getScrollY() != 1.0f) {
                    bm = CommonMethod.scaleBitmap(bm, bm.getWidth() * activity.getScrollY(), bm.getHeight() * activity.getScrollY());
                }
                ImageView ownerImageView = new ImageView(getActivity());
                ownerImageView.setImageBitmap(bm);

                FrameLayout.LayoutParams ownerParams = new FrameLayout.LayoutParams(
                        bm.getWidth(),
                        bm.getHeight());
                ownerParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                ownerParams.topMargin = (int) (activity.getZoomLevel() * 0.04);
                ownerImageView.setLayoutParams(ownerParams);

                owner.addView(ownerImageView);
                contentLayout.addView(owner);

                ownerImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The URL is fetched on each tap; an empty or null value makes the tap do
                        // nothing.
                        String url = RootActivityImpl.appSettings2.getMembersInfoUrl();
                        if (!TextUtils.isEmpty(url)) {
                            Bundle args = new Bundle();
                            args.putString("MOVE_URL", url);
                            args.putString("ACCESS", "1");
                            navigator.navigate(tag, "move_web", args);
                        }
                    }
                });
            }
            if (RootActivityImpl.contactConfig.isMemberInfoEnabled()) {
                // Three single-line text rows from cartInfo (title, detail, extra), each ending in
                // an ellipsis when too long. They sit in a vertical layout inset 0.06 of
                // getZoomLevel() on each side, 64 px at 1080.
                infoLayout = new LinearLayout(getActivity());
                infoLayout.setOrientation(LinearLayout.VERTICAL);

                FrameLayout.LayoutParams infoLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.FILL_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                infoLayoutParams.gravity = Gravity.LEFT;
                infoLayoutParams.leftMargin = (int) (activity.getZoomLevel() * 0.06);
                infoLayoutParams.rightMargin = (int) (activity.getZoomLevel() * 0.06);
                infoLayoutParams.topMargin = (int) (activity.getZoomLevel() * 0.04);
                infoLayout.setLayoutParams(infoLayoutParams);

                titleView = new TextView(getActivity());
                titleView.setGravity(Gravity.LEFT);
                titleView.setText(RootActivityImpl.cartInfo.getTitleText());
                titleView.setMaxLines(1);
                titleView.setEllipsize(TextUtils.TruncateAt.END);

                titleView.setTextSize((int) (14 * activity.getScrollY()));
                titleView.setTypeface(Typeface.SANS_SERIF);
                titleView.setTextColor(Color.rgb(0, 0, 0));
                infoLayout.addView(titleView);

                detailView = new TextView(getActivity());
                detailView.setGravity(Gravity.LEFT);
                detailView.setText(RootActivityImpl.cartInfo.getDetailText());
                detailView.setMaxLines(1);
                detailView.setEllipsize(TextUtils.TruncateAt.END);
                detailView.setTextSize((int) (14 * activity.getScrollY()));
                detailView.setTypeface(Typeface.SANS_SERIF);
                detailView.setTextColor(Color.rgb(0, 0, 0));

                FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.FILL_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                infoParams.gravity = Gravity.LEFT;
                // The detail and extra rows each sit 0.01 of getZoomLevel() below the previous
                // row, 10 px at 1080.
                infoParams.topMargin = (int) (activity.getZoomLevel() * 0.01);
                detailView.setLayoutParams(infoParams);

                infoLayout.addView(detailView);

                extraView = new TextView(getActivity());
                extraView.setGravity(Gravity.LEFT);
                extraView.setText(RootActivityImpl.cartInfo.getExtraText());
                extraView.setMaxLines(1);
                extraView.setEllipsize(TextUtils.TruncateAt.END);
                extraView.setTextSize((int) (14 * activity.getScrollY()));
                extraView.setTypeface(Typeface.SANS_SERIF);
                extraView.setTextColor(Color.rgb(0, 0, 0));

                FrameLayout.LayoutParams infoParams2 = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.FILL_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                infoParams2.gravity = Gravity.LEFT;
                infoParams2.topMargin = (int) (activity.getZoomLevel() * 0.01);
                extraView.setLayoutParams(infoParams2);

                infoLayout.addView(extraView);

                contentLayout.addView(infoLayout);
            }

        }

        // The spinner starts off. A pull waits 2000 ms, then fetches app info for system "3" or
        // user info otherwise.
        refreshLayout.setRefreshing(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // The flag is checked after the delay, so two pulls within 2000 ms still
                        // produce one fetch; later pulls are ignored until refreshContent clears
                        // it.
                        if (!refreshing) {
                            refreshing = true;
                            if (RootActivityImpl.appConfig.getSystemType().equals("3")) {
                                activity.fetchAppInfo();
                            } else {
                                activity.fetchUserInfo();
                            }
                        }
                    }
                }, 2000);
            }
        });


    }

    /**
     * Encodes text with ZXing and paints the resulting BitMatrix into an ARGB_8888 bitmap, with
     * set bits black and clear bits white. Returns null for null text or when the writer throws
     * IllegalArgumentException. A WriterException goes to the caller; buildContent catches it and
     * leaves the barcode image empty.
     */
    private Bitmap createBarcodeBitmap(String text, BarcodeFormat format, int width, int height) throws WriterException {

        if (text == null) {
            return null;
        }

        // Hints stay null when every char fits in one byte; only otherwise is a UTF-8
        // character-set hint added.
        Map<EncodeHintType, Object> encodeHints = null;
        String encoding = needsUnicodeCharset((CharSequence) text);
        if (encoding != null) {
            encodeHints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            encodeHints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter barcodeWriter = new MultiFormatWriter();
        BitMatrix bitMatrix;
        try {
            // Content that the chosen format cannot encode raises IllegalArgumentException. That
            // becomes a null result, which lets buildContent retry with CODE_128.
            bitMatrix = barcodeWriter.encode(text, format, width, height, encodeHints);
        } catch (IllegalArgumentException exception) {
            // return null if failed to encode
            return null;
        }

        // Dimensions are taken from the matrix rather than the requested size, since the writer
        // may return a matrix of a different size.
        int bitMatrixWidth = bitMatrix.getWidth();
        int bitMatrixHeight = bitMatrix.getHeight();
        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];
        int color_black = 0xFF000000;
        int color_white = 0xFFFFFFFF;

        for (int y = 0; y < bitMatrixHeight; y++) {

            // Pixels are stored row by row: row y starts at y times the width, so with width 1450
            // row 2 begins at index 2900.
            int offset = y * bitMatrixWidth;
            for (int x = 0; x < bitMatrixWidth; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? color_black : color_white;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, bitMatrixWidth, 0, 0, bitMatrixWidth, bitMatrixHeight);
        return bitmap;
    }

    /**
     * Returns "UTF-8" as soon as one char lies above 0xFF, outside ISO-8859-1, and null otherwise.
     * "1234" gives null; a single CJK character gives "UTF-8".
     */
    private static String needsUnicodeCharset(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Makes sure the Codabar text starts and ends with one of the start/stop letters A to D,
     * adding "A" where one is missing. "1234" becomes "A1234A", while "B1234" becomes "B1234A".
     * Only uppercase letters count, and the text must be non-empty, since substring(length - 1)
     * throws on an empty string.
     */
    private String padBarcodeText(String text) {
        // Check if A to D barcode is available. If such is not, attach A to it
        String end = text.substring(text.length() - 1);
        // The end is checked first, so a one-character text like "5" becomes "5A" and then "A5A".
        if (!end.matches("^[A-D]$")) {
            text += 'A';
        }
        String start = text.substring(0, 1);
        if (!start.matches("^[A-D]$")) {
            text = 'A' + text;
        }
        return text;
    }

}
