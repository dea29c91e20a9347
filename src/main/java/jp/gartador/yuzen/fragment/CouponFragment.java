/*
 * Shows the user's used coupons as a paged table of four rows per page, with a footer holding back
 * and next buttons and a label that gives the visible range and the total. onCreateView inflates
 * the layout once and starts a thread that waits 400 ms and then posts buildViews and refreshRows
 * to the main thread; the build is skipped when onDestroy has already cleared layout. Rows read
 * their data from the static RootActivityImpl.couponStore, and each CouponRow fills itself with an
 * icon, a remaining-time label and an info column, and opens the coupon detail screen when tapped.
 * pageIndex is the shared state: goToNextPage and goToPreviousPage change it and then call
 * refreshRows and refreshControls, which both derive the same start and end bounds from it.
 */
package jp.gartador.yuzen.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.AnalyticsTracker;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.common.method.LinkMovementHelper;
import app.api.PalletImageCallbacks;
import app.model.CouponDataParser.CouponInfo;
import app.model.CouponDataParser.CouponType;
import app.model.CouponDataParser.UsedCoupon;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

/**
 * クーポン一覧フラグメント
 */
public class CouponFragment extends AbstractCommonFragment implements Runnable, LinkMovementHelper.LinkClickListener {
    /** 本Activity */
    RootActivityImpl activity = null;
    /** リソース */
    Resources resources = null;

    /** 枠レイアウト */
    RelativeLayout layout = null;

    /** 表組みレイアウト */
    TableLayout couponTable = null;

    /** ページ表示ラベル */
    TextView pageLabel = null;
    /** 戻るボタン */
    ImageButton backButton = null;
    /** 次へボタン */
    ImageButton nextButton = null;

    /** 誕生日クーポンを表示したか */
    boolean hasBirthCoupon = false;
    /** サーバー時刻との差を補正した現在時刻 */
    long timeOffset;

    /** いまのページ */
    int pageIndex = 0;

    /** 未設定を表す値(未使用) */
    private final int unsetStartIndex = -1;

    /** 未設定を表す値(未使用) */
    private final int unsetEndIndex = -1;

    /**
     * 初期化処理
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The loading dialog shown here is hidden again by the runnable posted in run, both after
        // a normal build and when the layout was destroyed first; the cast means the host activity
        // must be a RootActivityImpl, and every later method reuses this reference.
        super.onCreate(savedInstanceState);
        //フラグメント識別文字列のセット
        fragmentName = "CouponFragment";
        //Activity制御系インスタンスの取得
        activity = (RootActivityImpl) getActivity();
        //リソースもこちらに取得
        resources = getActivity().getResources();
        //ダイアログ開始
        activity.showLoadingDialog(true);
    }

    /**
     * 表示が作成された際の画面の生成
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An existing layout is returned again without starting another build thread, so its rows
        // and pageIndex survive view recreation; it is only detached from its old parent, because
        // Android refuses to add a View that still has a parent.
        if (layout != null) {
            // レイアウトがすでに作成済みの場合

            //親ViewGroup取得
            ViewGroup parent = (ViewGroup) layout.getParent();
            if (parent != null) {
                //親ViewGroupから自身を削除(Viewの重複回避のための削除)
                parent.removeView(layout);
            }
        } else {
            // レイアウトが未作成の場合、新規作成
            //レイアウトのinflate
            //ここではadd設定をおこなわず,あとから行う
            layout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_news, null);

            //レイアウト背景色設定
            layout.setBackgroundColor(Color.WHITE);

            // 非同期でリストを生成
            new Thread(this).start();
        }
        // When no layout exists yet, including when the state is being restored, a new one is
        // inflated and the build thread is started.
        return layout;
    }

    /**
     * 破棄時のViewの破棄
     */
    @Override
    public void onDestroy() {
        // The posted build runnable checks this field, so once it is null a pending build only
        // hides the loading dialog and returns.
        if (layout != null) {
            // すべてのビューを削除し、参照を切る
            layout.removeAllViews();
            // Dropping the reference also lets the next onCreateView on this instance inflate a
            // fresh layout and start a new build thread.
            layout = null;
        }
        super.onDestroy();
    }

    /*
     * 再表示時の処理
     */
    @Override
    public void onResume() {
        super.onResume();

        // Nothing below runs when the activity reference was never set.
        if ( activity==null )
            return;

        activity.clearPendingFlag();
        activity.syncOrderState();
        activity.callAttempts = 9;

        if( activity.fragmentV2!=null ) {

            // leftButtonIndex and rightButtonIndex are inherited; a non-negative value chooses the
            // nav icon and listener placed at position 0 for the left side or 1 for the right
            // side, while a negative value fills the left slot with the fixed value 0 and the
            // right slot with 2.
            if (this.leftButtonIndex >= 0) {
                //左ボタンのセットここで実施
                activity.fragmentV2.setNavIcon(this.leftButtonIndex, 0);
                activity.fragmentV2.setNavClickListener(this.leftButtonIndex, 0);
            } else {
                //無効状態セット
                activity.fragmentV2.setLeftNavIcon( 0 );
                //リスナのセットはそのあとにすること
                activity.fragmentV2.setLeftClickListener(0);
            }

            if (this.rightButtonIndex >= 0) {
                //右ボタンのセットはここで追加のみ
                activity.fragmentV2.setNavIcon(this.rightButtonIndex, 1);
                activity.fragmentV2.setNavClickListener(this.rightButtonIndex, 1);
            } else {
                //無効状態セット
                activity.fragmentV2.setRightNavIcon( 2 );
                //リスナのセットはそのあとにすること
                activity.fragmentV2.setRightClickListener(2);
            }
        }

        // The main fragment is hidden only when the activity holds one.
        if ( activity.mainFragment!=null ) {
            //メインフラグメントを非表示にする
            activity.setFragmentVisible(false);
        }

        //画面トラッキング
        AnalyticsTracker.trackScreen(activity.getAnalytics(), getString(R.string.ga_coupon), getClass().getName());
    }

    /**
     * Fragmentの開始
     */
    @Override
    public void onStart(){
        super.onStart();

        // The static refresh flag on RootActivityImpl is cleared each time this fragment starts.
        RootActivityImpl.isRefreshing = false;
    }


    @Override
    public void onLinkClick(TextView view, Uri uri) {
        // Link taps inside text become a move to the web screen: the URI goes as a string under
        // MOVE_URL together with ACCESS set to "1", and the inherited fragmentListener performs
        // the navigation.
        Bundle args = new Bundle();
        args.putString("MOVE_URL", uri.toString());
        args.putString("ACCESS", "1");
        fragmentListener.onFragmentMove(fragmentName, "move_web", args);
    }

    /**
     * Fragment生成前処理(非同期実行):サブスレッドスタート時に1回だけ呼ばれる
     */
    @Override
    public void run() {
        // Runs on the thread started in onCreateView, so the 400 ms sleep stays off the main
        // thread; all view work is posted to the main Looper because Android views may only be
        // changed on the UI thread.
        try {
            //少し遅延させてからメインスレッドで画面を構築する
            Thread.sleep(400);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 画面が既に破棄されている場合は構築しない
                    if (layout == null) {
                        // The dialog is still hidden on this early return because onCreate showed
                        // it; the isFinishing check avoids touching an activity that is closing.
                        if (activity != null && !activity.isFinishing()) {
                            activity.showLoadingDialog(false);
                        }
                        return;
                    }
                    //レイアウト作成
                    buildViews();
                    // buildViews must run first: refreshRows adds rows to couponTable, which
                    // buildViews creates, and refreshControls, called at the end of buildViews,
                    // needs pageLabel and both buttons.
                    refreshRows();
                    //ダイアログ除去
                    activity.showLoadingDialog(false);
                    // The background task is started only when the activity has its fragmentV2
                    // navigation object.
                    if( activity!=null && activity.fragmentV2 !=null ) {
                        activity.startBackgroundTask(true);
                    }

                    // Once the screen is built, a history entry is sent through the inherited
                    // sendHistory with the one-element list {"8"}.
                    String[] args = { "8" };
                    sendHistory( getActivity(), Arrays.asList(args));
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * レイアウトの生成
     */
    private void buildViews() {
        // The table goes into news_frame inside scrollView1 of the reused news layout, while the
        // footer strip, the buttons and the page label are added directly to the RelativeLayout
        // root, so they stay at the bottom outside the scrolling area.
        ScrollView newsScrollView = (ScrollView)layout.findViewById(R.id.scrollView1);
        FrameLayout listFrame = (FrameLayout)newsScrollView.findViewById(R.id.news_frame);
        // padding is the product of activity.getLastTouchX() and activity.getScrollY(); in this
        // method it only scales the page label's bottom margin, which is 30 times this value.
        float padding = activity.getLastTouchX() * activity.getScrollY();
        //テーブルレイアウト作成
        couponTable = new TableLayout(getActivity());

        RootActivityImpl.couponStore.getUsedCoupons().size();

        //フッターがあるため画像作成
        Bitmap pageBgImage = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_footer_bg.png").getAbsolutePath());

        // activity.getScrollY() serves as the scale factor throughout this class: every loaded
        // bitmap is rescaled by it unless it is exactly 1.0, so a 320 by 60 footer with a factor
        // of 1.5 becomes 480 by 90.
        if( activity.getScrollY()!=1.0f )
            pageBgImage= CommonMethod.scaleBitmap(pageBgImage, pageBgImage.getWidth() * activity.getScrollY(), pageBgImage.getHeight() * activity.getScrollY());


        //テーブルレイアウト設定
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        // The bottom margin equals the scaled footer height, so the last table row ends where the
        // footer image, which is aligned to the parent's bottom below, begins.
        params.bottomMargin = pageBgImage.getHeight();
        couponTable.setLayoutParams(params);
        listFrame.addView(couponTable);

        //足を設定
        ImageView pageTail = new ImageView(getActivity());
        pageTail.setImageBitmap(pageBgImage);
        //画面下部に敷く
        RelativeLayout.LayoutParams relparams = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        relparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        pageTail.setLayoutParams(relparams);
        // The footer is added to the root after the table, so it is drawn above the frame's lower
        // edge.
        layout.addView(pageTail);

        // This back image is only the first bitmap; refreshControls, called at the end of this
        // method, replaces it with the enabled or disabled version for the current page.
        Bitmap backImage = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "menu/menu_controll_back.png").getAbsolutePath());

        if( activity.getScrollY()!=1.0f )
            backImage= CommonMethod.scaleBitmap(backImage, backImage.getWidth() * activity.getScrollY(), backImage.getHeight() * activity.getScrollY());

        //戻るボタン
        backButton = new ImageButton(getActivity());

        // setBackground exists from API 16, so older devices use setBackgroundDrawable; a null
        // background removes the default button frame, leaving only the bitmap visible.
        if (Build.VERSION.SDK_INT < 16) {
            backButton.setBackgroundDrawable(null);
        } else {
            backButton.setBackground(null);
        }


        backButton.setImageBitmap(backImage);

        // The listener only calls goToPreviousPage; the disabled state set by refreshControls is
        // what keeps it from firing on the first page.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ページを戻る
                goToPreviousPage();
            }
        });

        //ボタンのレイアウト設定
        RelativeLayout.LayoutParams relbparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Back sits at the bottom-left and next at the bottom-right, both on top of the footer
        // strip.
        relbparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relbparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backButton.setLayoutParams(relbparams);
        layout.addView(backButton);

        //ページ表示ラベル
        pageLabel = new TextView(getActivity());

        if (Build.VERSION.SDK_INT < 16) {
            pageLabel.setBackgroundDrawable(null);
        } else {
            pageLabel.setBackground(null);
        }

        // This placeholder text is replaced by refreshControls before the screen is shown.
        pageLabel.setText("text");
        pageLabel.setTextColor(Color.BLACK);
        // The scaled size is cast to int, so a factor of 1.5 gives 22 rather than 22.5.
        pageLabel.setTextSize((int)(15.0f*activity.getScrollY()));
        pageLabel.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams pageLabelparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The label fills the full width and centres its text, so the text sits between the two
        // buttons; the bottom margin raises it by 30 times padding.
        pageLabelparams.setMargins(0, 0, 0, (int)(30.0f*padding));
        pageLabelparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        pageLabel.setLayoutParams(pageLabelparams);
        layout.addView(pageLabel);

        // The next button also starts with the disabled image; refreshControls decides from
        // pageIndex and the list size whether it becomes enabled.
        Bitmap nextImage = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "menu/menu_controll_next_disabled.png").getAbsolutePath());

        if( activity.getScrollY()!=1.0f )
            nextImage= CommonMethod.scaleBitmap(nextImage, nextImage.getWidth() * activity.getScrollY(), nextImage.getHeight() * activity.getScrollY());

        //次へボタン
        nextButton = new ImageButton(getActivity());

        if (Build.VERSION.SDK_INT < 16) {
            nextButton.setBackgroundDrawable(null);
        } else {
            nextButton.setBackground(null);
        }


        nextButton.setImageBitmap(nextImage);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ページを進める
                goToNextPage();
            }
        });

        //次へ制御ボタンのレイアウト設定
        RelativeLayout.LayoutParams relnparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relnparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relnparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nextButton.setLayoutParams(relnparams);
        layout.addView(nextButton);

        // コントロール類の更新
        refreshControls();
    }

    /**
     * One table row per used coupon; each row owns its own PalletImageCallbacks with itself as
     * listener, and buildRow must be called once after construction to fill the row.
     */
    private class CouponRow extends TableRow implements PalletImageCallbacks.ImageLoadListener {

        /** 画像区画 */
        ImageView imageIcon = null;
        /** 利用クーポン */
        UsedCoupon coupon = null;
        /** クーポン情報 */
        CouponInfo couponInfo = null;
        /** 画像読み込み */
        PalletImageCallbacks pallet = null;

        /**
         * クーポン行を生成する
         *
         * @param context
         */
        public CouponRow(Context context) {
            super(context);
            //画像読み込み
            pallet = new PalletImageCallbacks(getActivity());
            //リスナをこのクラスに設定
            pallet.setListener(this);
        }

        /**
         * num is the absolute index in couponStore.getUsedCoupons(), not the position on the page;
         * it picks the coupon and decides which background the row uses.
         */
        private TableRow buildRow(int num) {
            //前処理
            float padding = activity.getLastTouchX() * activity.getScrollY();
            List<?> couponList = RootActivityImpl.couponStore.getUsedCoupons();
            // get(num) would throw for an out-of-range index; refreshRows only passes indices
            // below the list size.
            coupon = (UsedCoupon) couponList.get(num);
            // A used coupon may carry no CouponInfo, in which case the info is looked up by coupon
            // id in couponStore.getCoupons().
            couponInfo = coupon.getCoupon();

            //クーポン情報が無い場合は一覧から探す
            if (null == couponInfo ) {
                //クーポンIDが一致する最初の項目を取り出す
                Iterator<CouponInfo> iterator = RootActivityImpl.couponStore.getCoupons().iterator();
                while (iterator.hasNext()) {
                    CouponInfo info = iterator.next();
                    // The first entry with a matching id wins, and any later duplicates are
                    // ignored.
                    if (info.getCouponId() == coupon.getCouponId()) {
                        couponInfo = info;
                        break;
                    }
                }
            }
            if ( null == couponInfo) {
                // coupon and couponInfo have already been assigned, but no views are added; the
                // caller still puts this empty row into the table.
                return this; //できることはない
            }

            // 余白 = 10dpをピクセルに変換
            final int px10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
            //画像区画の幅
            final int ivWidth = (int) (activity.getZoomLevel() * 0.281);


            //クーポン画像区画
            FrameLayout imageFrame = new FrameLayout(getActivity());

            //画像を取得する
            imageIcon = new ImageView(getActivity());
            // CENTER_INSIDE keeps the whole icon visible inside the square image cell, which is
            // 0.281 of getZoomLevel() on each side; for example, 1080 gives 303 px, while the info
            // column gets 0.64 of it, which is 691 px.
            imageIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // cntMode picks the source of the validity period: 0 uses the coupon definition's
            // expirationStart and expirationEnd (normal, promotion, campaign), and 1 uses the used
            // coupon's created, expiry and used dates (birth, stamp, install, introduce).
            int cntMode = 0;
            Bitmap iconBitmap = null;
            // クーポンの種類の分岐
            File imageFile = null;
            if (couponInfo.getType() == CouponType.COUPON_NORMAL) { //ノーマル
                cntMode = 0;
                imageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_listIcon_nomal.png");
            } else if (couponInfo.getType() == CouponType.COUPON_BIRTH){
                // hasBirthCoupon is set whenever a birth row is built and is not reset anywhere in
                // this class.
                hasBirthCoupon = true;
                cntMode = 1;
                imageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_listIcon_present.png");
            }else if (couponInfo.getType() == CouponType.COUPON_PROMOTION){ //スクラッチ
                cntMode = 0;
                // Promotion coupons show a different icon depending on whether the user has
                // already scratched them.
                if (!coupon.isScratched()){
                    imageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_listIcon_scratch_new.png");
                } else {
                    imageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_listIcon_scratch_get.png");
                }
            }else if (couponInfo.getType() == CouponType.COUPON_STAMP){ //スタンプランク
                cntMode = 1;
                imageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_listIcon_complete.png");
            }else if (couponInfo.getType() == CouponType.COUPON_INSTALL){ // インストール
                cntMode = 1;
                imageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_listIcon_install.png");
            }else if (couponInfo.getType() == CouponType.COUPON_INTRODUCE){ // 紹介
                cntMode = 1;
                imageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_listIcon_friends.png");
            }else if (couponInfo.getType() == CouponType.COUPON_CAMPAIGN){ // キャンペーン
                cntMode = 0;
                imageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_listIcon_campaign.png");
            }

            // 画像設定
            if(imageFile != null){
                // The icon is scaled like every other image; when no type matched, imageFile stays
                // null and no icon bitmap is set.
                iconBitmap = DensityImageLoader.loadBitmap(imageFile.getAbsolutePath());
                if( activity.getScrollY()!=1.0f )
                    iconBitmap= CommonMethod.scaleBitmap(iconBitmap, iconBitmap.getWidth() * activity.getScrollY(), iconBitmap.getHeight() * activity.getScrollY());
                imageIcon.setImageBitmap(iconBitmap);
            }
            imageFrame.addView(imageIcon);

            //ラベル(表示期間)
            TextView couponTime = new TextView(getActivity());
            // The time label shares the image frame with the icon and stays on one line with an
            // ellipsis; its padding of 10 is in raw pixels, unlike px10.
            couponTime.setGravity(Gravity.CENTER_HORIZONTAL);

            couponTime.setTextSize(10.0f*activity.getScrollY());
            couponTime.setTextColor(Color.parseColor("#686866"));
            couponTime.setPadding(10, 0, 10, 0);
            couponTime.setEllipsize(TextUtils.TruncateAt.END); //末尾をエリプスに
            couponTime.setSingleLine(true); //一行固定

            String timeCnt = "";
            Calendar calendarCmp = Calendar.getInstance();
            calendarCmp.setTimeInMillis(System.currentTimeMillis());
            Date dateCmp = null; // 現在時刻格納
            // dateCmp is the reference "now": the coupon's getCurrentTime() when present,
            // otherwise the device clock.
            if (null == coupon.getCurrentTime()) {
                dateCmp = calendarCmp.getTime();
            } else {
                dateCmp = coupon.getCurrentTime();
            }

            // start and end act as flags as well as times: start != 0 means the period has begun
            // and end != 0 means it has an end date; each stays 0 when its condition fails.
            long start = 0;
            long end = 0;
            if(cntMode == 0){
                // モード0 クーポン情報のstart,end
                if (couponInfo.getExpirationStart() == null || couponInfo.getExpirationStart().getTime() < dateCmp.getTime()) {
                    // A missing start, or one already past, counts as begun; a start one day in
                    // the future leaves start at 0, and the label reads coupon_limit_before.
                    start = dateCmp.getTime();
                }
                if (couponInfo.getExpirationEnd() != null) {
                    end = couponInfo.getExpirationEnd().getTime();
                }
            }else if(cntMode == 1){
                // モード1 クーポン利用のcreated / クーポン利用のexpiry
                if (coupon.getExpiry() != null) {
                    // Without an expiry, mode 1 sets nothing, so the label falls back to
                    // coupon_limit_before; otherwise the coupon counts as begun once its created
                    // time is in the past.
                    long createTime = coupon.getCreated().getTime();
                    if (createTime < dateCmp.getTime()) {
                        start = dateCmp.getTime();
                    }
                    // For a birth coupon, the coupon counts as started whenever its expiry is
                    // still in the future, and the used date becomes the value that end is
                    // compared with.
                    if (couponInfo.getType() == CouponType.COUPON_BIRTH) {
                        createTime = coupon.getUsedDate().getTime();
                        if (coupon.getExpiry().getTime() > dateCmp.getTime())
                            start = dateCmp.getTime();
                    }
                    if (coupon.getExpiry() != null) {
                        end = coupon.getExpiry().getTime();
                        // An end equal to the compared time (created, or the used date for birth
                        // coupons) counts as no end, so created and expiry both at the same
                        // millisecond produce coupon_limit_without.
                        if (end == createTime)
                            end = 0; //同日の場合は出ない
                    }
                }
            }

            // Three outcomes: begun with an end gives a day count, begun without an end gives
            // coupon_limit_without, and not begun gives coupon_limit_before.
            if (start != 0) {
                if (end != 0) {
                    // 残り日数を表示
                    String before = resources.getString(R.string.term_unit_before);
                    String after = resources.getString(R.string.term_unit_after);
                    // 現在日を取得
                    long nowAppTime = 0;
                    if (coupon != null && coupon.getCurrentTime() != null) {
                        nowAppTime = coupon.getCurrentTime().getTime();
                    } else {
                        nowAppTime = dateCmp.getTime();
                    }
                    long nowLocalTime = 0;
                    // The offset between the time stored in AppPreferences for activity.appId and
                    // the coupon's current time is subtracted from the device clock; a stored
                    // 10,000,000 and a coupon time of 9,000,000 give a moldtime of 1,000,000, so
                    // nowTime is the device time minus 1,000,000 ms. Each row overwrites
                    // timeOffset with its own result.
                    nowLocalTime = AppPreferences.getInstance(activity.getApplicationContext()).getTimeApp(activity.appId);
                    // 時間差を計算する.これがサーバーとの時間差
                    long moldtime = nowLocalTime - nowAppTime;
                    // ローカル時間に換算しなおす
                    timeOffset = (new Date()).getTime() - moldtime;
                    long nowTime = timeOffset;
                    // 差分をミリ秒から日数に換算(切り捨て)
                    long dayts = ((end - nowTime) / 1000) / 86400;
                    // Integer division truncates toward zero: 3.9 days left shows 3, and anything
                    // under one day left, or just under one day past the end, shows 0; before and
                    // after wrap the number.
                    timeCnt = before + String.valueOf((int) dayts) + after;
                } else {
                    // 期限なし
                    timeCnt = resources.getString(R.string.coupon_limit_without);
                }
            } else {
                //期限前
                timeCnt = resources.getString(R.string.coupon_limit_before);
            }

            couponTime.setText(timeCnt);

            FrameLayout.LayoutParams couponTimeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            //画像の下に配置するため
            //下方向にマージン 0.76
            int annotationTopMargin = (int) (iconBitmap.getHeight() * 0.76);

            // With a 200 px high icon the top margin is 152 px, which places the time label over
            // the lower quarter of the image cell.
            couponTimeParams.topMargin = annotationTopMargin;

            couponTime.setLayoutParams(couponTimeParams);

            imageFrame.addView(couponTime);

            // 右 カラム(クーポン情報)
            LinearLayout column_right = buildInfoColumn(num);

            //列0（クーポン画像の設定）
            TableRow.LayoutParams params = new TableRow.LayoutParams(ivWidth, ivWidth);
            //画像の周囲に配置
            params.setMargins(px10, px10, px10 / 2, px10);
            ((TableRow) this).addView(imageFrame, params);

            //列１（クーポン情報）
            TableRow.LayoutParams columnRightParams = new TableRow.LayoutParams((int) (activity.getZoomLevel() * 0.64), LayoutParams.MATCH_PARENT);
            //余白
            columnRightParams.setMargins(px10 / 2, px10 / 2, px10, px10 / 2);
            ((TableRow) this).addView(column_right, columnRightParams);


            //偶数行と奇数行で背景を切り替える
            if (num % 2 == 0) {
                // num is the absolute list index, so even indices use the white background and odd
                // ones the gray; the first row of page 1 (index 4) is white like the first row of
                // page 0.
                Bitmap bgImage1 = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_bg_white.png").getAbsolutePath());
                BitmapDrawable bitmapDrawable1 = new BitmapDrawable(resources, bgImage1);
                //背景の設定
                if (Build.VERSION.SDK_INT >= 16) {
                    this.setBackground(bitmapDrawable1);
                } else {
                    this.setBackgroundDrawable(bitmapDrawable1);
                }
            } else {
                //奇数の場合の処理
                Bitmap bgImage = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_bg_gray.png").getAbsolutePath());
                BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bgImage);

                if (Build.VERSION.SDK_INT >= 16) {
                    this.setBackground(bitmapDrawable);
                } else {
                    this.setBackgroundDrawable(bitmapDrawable);
                }
            }

            // A tap opens the detail screen with COUPON_ID set from coupon.getId(), the used
            // coupon's own id, not the getCouponId() value used for the lookup above.
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bundle args = new Bundle();

                    // 送信データの設定
                    args.putInt("COUPON_ID", coupon.getId());

                    fragmentListener.onFragmentMove(fragmentName, "move_coupon_detail", args);

                }
            });

            return this;
        }
        /**
         * クーポン情報の説明部分
         *
         * @param posi
         * @return
         */
        private LinearLayout buildInfoColumn(int posi) {
            //フォント設定

            int pxRowTitleSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getActivity().getResources().getDisplayMetrics());
            // The column reads the coupon and couponInfo fields that buildRow set just before
            // calling it; it stacks a bold title, the period description, and a frame holding the
            // move text and the detail arrow.
            float padding = activity.getLastTouchX() * activity.getScrollY();
            //解説部分の設定(基本コンテンツ)
            LinearLayout lay = new LinearLayout(getActivity());
            lay.setOrientation(LinearLayout.VERTICAL); //縦並び

            //行タイトル設定
            final TextView couponTitle = new TextView(getActivity());
            //テキストサイズ14
            couponTitle.setTextSize(14.0f*activity.getScrollY());
            couponTitle.setTypeface(null, Typeface.BOLD); //太字に設定
            couponTitle.setEllipsize(TextUtils.TruncateAt.END); //末尾をellipsize
            couponTitle.setTextColor(Color.parseColor("#646464"));
            LinearLayout.LayoutParams paramKeyWord;

            // The title is first laid out with the normal ellipsis; after its first layout pass
            // the listener removes itself, so it runs only once, and cuts the text to three lines
            // with CommonMethod.ellipsizeLines.
            ViewTreeObserver treeObserver = couponTitle.getViewTreeObserver();
            treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    //描画後にリスナーを削除
                    couponTitle.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    //3行で末尾を省略する
                    CommonMethod.ellipsizeLines(couponTitle, 3, TextUtils.TruncateAt.END);
                }
            });



            couponTitle.setText(couponInfo.getTitle());
            //行と行とのマージン
            paramKeyWord = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // paramKeyWord serves as the source of the description's top margin, which is 10 times
            // padding.
            paramKeyWord.topMargin= (int)(10.0f*padding);
            lay.addView(couponTitle);

            couponTitle.invalidate();

            //行ラベル
            TextView desc = new TextView(getActivity());
            // The scaled size is cast to int, so 11 times 1.5 gives 16; the text is limited to two
            // lines.
            desc.setTextSize((int)(11.0f*activity.getScrollY()));

            desc.setEllipsize(TextUtils.TruncateAt.END); //末尾をelipsize

            desc.setTextColor(Color.parseColor("#9b9b9b"));

            desc.setMaxLines(2);

            // クーポン利用期限
            SimpleDateFormat format = null;
            String strStart = "";
            String strEnd = "";

            try{
                // activity is declared as RootActivityImpl, so this test passes whenever the
                // reference is non-null; an exception anywhere in the block leaves strStart and
                // strEnd at whatever was assigned before it.
                if(activity instanceof RootActivityImpl ) {

                    // 誕生日、スタンプランク、インストール特典、紹介は利用クーポンの日付
                    if(couponInfo.getType() == CouponType.COUPON_BIRTH
                            || couponInfo.getType() == CouponType.COUPON_STAMP
                            || couponInfo.getType() == CouponType.COUPON_INSTALL
                            || couponInfo.getType() == CouponType.COUPON_INTRODUCE
                        ){
                        // The format follows the default locale string: one containing ja, or
                        // equal to zh_TW or yo, puts the year first; one containing th or vi puts
                        // the day first; all others put the month first.
                        if( (Locale.getDefault().toString().contains("ja")) ||
                                (Locale.getDefault().toString().equals("zh_TW")) ||
                                (Locale.getDefault().toString().equals("yo")) ) {
                            format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                        }else if((Locale.getDefault().toString().contains("th")) ||
                                (Locale.getDefault().toString().contains("vi")) ) {
                            format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                        }else{
                            format = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                        }
                        strStart = format.format(coupon.getCreated());

                        // No end is shown when the expiry is missing or equals the created date,
                        // the same no-end rule that the time label uses.
                        if( coupon.getExpiry()!=null && coupon.getCreated().compareTo(coupon.getExpiry())!=0){
                            strEnd = format.format( coupon.getExpiry() );
                        }else{
                            // 利用期限なし
                            strEnd = "";
                        }
                    }else{
                        if( (Locale.getDefault().toString().contains("ja")) ||
                                (Locale.getDefault().toString().equals("zh_TW")) ||
                                (Locale.getDefault().toString().equals("yo")) ) {
                            format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                        }else if((Locale.getDefault().toString().contains("th")) ||
                                (Locale.getDefault().toString().contains("vi")) ) {
                            format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                        }else{
                            format = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                        }
                        // Other coupon types take their period from the coupon definition rather
                        // than from the used coupon.
                        strStart = format.format(couponInfo.getExpirationStart());

                        if( couponInfo.getExpirationEnd()!=null ){
                            strEnd = format.format( couponInfo.getExpirationEnd() );
                        }else{
                            // 利用期限なし
                            strEnd = "";
                        }
                    }
                }
            }catch(Exception e){}
            // desc gets text only when an end string exists, showing a start line and an end line;
            // with only a start, the description stays empty.
            if( (!strEnd.isEmpty()) && (!strEnd.equals("")) ) {
                // 終了が設定されている場合
                desc.setText( resources.getString(R.string.coupon_limit_start) + " : " + strStart + "\n" + resources.getString(R.string.coupon_limit_end) + " : " + strEnd);
            }else if( (!strStart.isEmpty()) && (!strStart.equals("")) ){
                // 終了が設定されていない場合(開始だけ)は表示しない
                resources.getString(R.string.coupon_limit_start);
            }

            //パラメータを下方に設計

            LinearLayout.LayoutParams paramDesc = new LinearLayout.LayoutParams((int) (activity.getZoomLevel() * 0.67), LayoutParams.WRAP_CONTENT);
            paramDesc.topMargin = paramKeyWord.topMargin;

            desc.setLayoutParams(paramDesc);

            lay.addView(desc);

            //フレームレイアウト作成
            FrameLayout layMessage = new FrameLayout(getActivity());
            // The move text and the arrow share a frame that is 0.63 of getZoomLevel() wide; the
            // text's right margin of 24 times padding plus 1% of getZoomLevel() keeps it to the
            // left of the arrow in the same bottom-right corner.
            LinearLayout.LayoutParams layjumpParams = new LinearLayout.LayoutParams( (int) (activity.getZoomLevel() * 0.63), LayoutParams.MATCH_PARENT);
            layMessage.setLayoutParams(layjumpParams);

            //テキスト設定
            TextView tvmessage = new TextView(getActivity());
            tvmessage.setTextColor(Color.parseColor("#fa3c3e"));
            tvmessage.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            tvmessage.setText(resources.getString(R.string.coupon_page_move));
            FrameLayout.LayoutParams paramLayMessage = new FrameLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            //下方向(矢印よけた位置)に右詰め

            paramLayMessage.gravity=(Gravity.BOTTOM | Gravity.RIGHT);

            paramLayMessage.bottomMargin=(int)(0.01*activity.getZoomLevel());
            paramLayMessage.rightMargin=(int) ((padding * 24.0f) + (0.01 * activity.getZoomLevel()));
            tvmessage.setLayoutParams(paramLayMessage);

            layMessage.addView(tvmessage);

            lay.addView(layMessage);

            //詳細を見る矢印
            File imgJumpDetail = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_listIcon_arrow.png");
            Bitmap bmpJumpDetail = DensityImageLoader.loadBitmap(imgJumpDetail.getAbsolutePath());

            if( activity.getScrollY()!=1.0f )
                bmpJumpDetail= CommonMethod.scaleBitmap(bmpJumpDetail, bmpJumpDetail.getWidth() * activity.getScrollY(), bmpJumpDetail.getHeight() * activity.getScrollY());


            ImageView imgJumpDetailView = new ImageView(getActivity());
            imgJumpDetailView.setImageBitmap(bmpJumpDetail);
            // The arrow view is sized exactly to its scaled bitmap.
            FrameLayout.LayoutParams imgDetailParams = new FrameLayout.LayoutParams(bmpJumpDetail.getWidth(), bmpJumpDetail.getHeight());

            //右下に設計

            imgDetailParams.gravity= (Gravity.BOTTOM | Gravity.RIGHT);
            // The arrow is raised by half of 13 dp in pixels, for example 13 px at density 2,
            // using integer division of 26.
            imgDetailParams.bottomMargin= (int)(pxRowTitleSize / 2);
            imgDetailParams.rightMargin= (int)(activity.getZoomLevel() * 0.001d);

            imgJumpDetailView.setLayoutParams(imgDetailParams);

            layMessage.addView(imgJumpDetailView);

            return lay;
        }

        @Override
        public void onImageLoaded(Bitmap bitmap, String url) {
            // Called back by the row's PalletImageCallbacks; imageIcon must already exist from
            // buildRow. When the scale factor is not 1.0 the bitmap is forced to a square of 175
            // times it, so 1.5 gives 262 by 262.
            Bitmap iconBitmap = bitmap;
            if( activity.getScrollY()!=1.0f )
                iconBitmap= CommonMethod.scaleBitmap(iconBitmap, (int)(activity.getScrollY() *175.0f), (int)(activity.getScrollY() *175.0f));
            imageIcon.setImageBitmap(iconBitmap);
        }
    }

    private TableLayout.LayoutParams createRowParams(int weight, int size) {
        // Both arguments are ignored; every row is added with MATCH_PARENT width and height.
        return new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * 再構築処理
     */
    private void refreshRows() {

        // 一応、全部の行を削除
        couponTable.removeAllViews();
        // Rows are rebuilt from scratch on every page change; the old rows are removed and a
        // garbage collection is requested before the new bitmaps are loaded.
        System.gc();

        // 開始と終了を求めておく
        int start = pageIndex * 4 + 1;
        // start and end are the 1-based positions of the first and last coupon on the page, four
        // per page; pageIndex 1 with 6 coupons gives start 5, and end is clamped from 8 to 6.
        int end = pageIndex * 4 + 4;
        List<?> usedList = RootActivityImpl.couponStore.getUsedCoupons();
        int size = usedList.size();

        if (end > size) {
            // 件数を超えないよう補正
            end = size;
        }

        // 基準位置の補正
        if (start > end) {
            start = end;
        }

        // 行数はひとまず、ヘッダ無しの前提
        int rowCount = end - start;
        // For a non-empty page rowCount becomes end - start + 1, so 1 to 4 gives 4 and 5 to 6
        // gives 2; with an empty list end is 0, start is clamped to 0, and rowCount stays 0.
        if (end == start && start != 0) {
            // 1件の場合
            rowCount = 1;
        } else if (start != 0) {
            // 位置が0ではない
            rowCount++;
        }

        // 動的に生成した行を追加します

        for (int i = start - 1, j = rowCount + ( pageIndex * 4); i < j; ++i) {
            // The loop runs i from start - 1 up to rowCount + pageIndex * 4, exclusive, so page 1
            // with 6 coupons builds indices 4 and 5; with an empty list it starts at -1 and ends
            // at 0, and this check skips that single pass.
            if (i < 0) {
                continue;
            }

            CouponRow row = new CouponRow(getActivity());
            TableRow rowView = row.buildRow(i);
            couponTable.addView(rowView, createRowParams(-1, -1));
        }

        // ビューの無効化 + 再描画
        couponTable.invalidate();

        // メッセージの生成と表示
        if(RootActivityImpl.couponStore.getUsedCoupons().size()==0){
            // With no used coupons, this dialog appears each time refreshRows runs, and its close
            // button only dismisses it.
            String title = resources.getString(R.string.dialog_confirm_title);
            String message = resources.getString(R.string.dialog_coupon_none);
            String close = resources.getString(R.string.dialog_button_close);
            //画面表示
            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //何もなし
                        }
                    })
                    .show();
        }
    }

    /**
     * コントロール類の表示更新
     */
    private void refreshControls() {
        // 開始と終了を求めておく
        int start = pageIndex * 4 + 1;
        // The same bounds as in refreshRows are computed here, so the label and buttons describe
        // the rows actually shown.
        int end = pageIndex * 4 + 4; // pageがゼロから始まり,+4
        List<?> usedList = RootActivityImpl.couponStore.getUsedCoupons();
        int size = usedList.size();

        if (end > size) {
            // 件数を超えないよう補正
            end = size;
        }
        if (start > end) {
            start = end;
        }

        String before = resources.getString(R.string.table_unit_before);
        String after = resources.getString(R.string.table_unit_after);
        // The label shows start, the escaped separator and end, then the total wrapped in
        // table_unit_before and table_unit_after inside the escaped delimiters; page 0 of 6
        // coupons gives 1, 4 and 6, and an empty list gives 0, 0 and 0.
        String message = "" + String.valueOf(start) + "\uff5e" + String.valueOf(end) + "\uff08" + before + String.valueOf(size) + after + "\uff09";
        // メッセージの更新
        pageLabel.setText(message);

        // 戻るボタンの更新
        String backPath;
        // Back is disabled only on the first page, and its image switches to the disabled version
        // along with it.
        if (pageIndex == 0) {
            backPath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "menu/menu_controll_back_disabled.png";
            backButton.setEnabled(false);
        } else {
            backPath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "menu/menu_controll_back.png";
            backButton.setEnabled(true);
        }
        Bitmap backImage = DensityImageLoader.loadBitmap(new File(backPath).getAbsolutePath());


        if( activity.getScrollY()!=1.0f )
            backImage= CommonMethod.scaleBitmap(backImage, backImage.getWidth() * activity.getScrollY(), backImage.getHeight() * activity.getScrollY());
        backButton.setImageBitmap(backImage);

        // 次へボタンの更新
        String nextPath;
        // Next is disabled when this page ends at the last coupon; with 8 coupons page 1 ends at 8
        // and disables it, and an empty list gives end 0, which equals size 0.
        if (end == size) {
            nextPath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "menu/menu_controll_next_disabled.png";
            nextButton.setEnabled(false);
        } else {
            nextPath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "menu/menu_controll_next.png";
            nextButton.setEnabled(true);
        }

        Bitmap nextImage = DensityImageLoader.loadBitmap(new File(nextPath).getAbsolutePath());

        if( activity.getScrollY()!=1.0f )
            nextImage= CommonMethod.scaleBitmap(nextImage, nextImage.getWidth() * activity.getScrollY(), nextImage.getHeight() * activity.getScrollY());
        nextButton.setImageBitmap(nextImage);
    }



    /**
     * 次のページがあれば進める
     */
    private void goToNextPage() {
        // A next page exists only when a coupon lies beyond this page: page + 4 is the first
        // position of the next page, so pageIndex 0 with 4 coupons gives 5 > 4 and returns, while
        // 5 coupons move to pageIndex 1. Once the first test passes, page < size always holds.
        int page = pageIndex * 4 + 1; // ひとまず起点を求めておく
        int size = RootActivityImpl.couponStore.getUsedCoupons().size();
        if (page + 4 > size) {
            // 指定したページは無い
            return;
        }
        if (page < size) {
            ++pageIndex;
        }

        // Rows and controls are refreshed after pageIndex changes, so the table, the label and the
        // button states all match the new page.
        refreshRows();
        refreshControls();
    }

    /**
     * 前のページに戻る
     */
    private void goToPreviousPage() {
        // pageIndex never drops below 0, and the views are refreshed even when it was already 0.
        if (pageIndex > 0) {
            --pageIndex;
        }
        refreshRows();
        refreshControls();
    }
}
