/*
 * Shows the member's point card screen: a card image chosen by rank stage, the point total, a date
 * badge, an optional rank label, a member barcode and two buttons that open web pages. onCreate
 * opens the loading dialog and reads the barcode type, and onCreateView inflates the layout once
 * and starts a worker thread. run() then waits 400 ms and posts to the UI thread, where setupViews
 * builds the views if the shared pointInfo result code is "100"; any other code shows an error
 * dialog. Point data, user info and the session prefix are read from static fields of
 * RootActivityImpl. Pull-to-refresh requests GET_POINT again, polls until a result code exists,
 * and reruns the same thread path so that setupViews replaces the card views.
 */
package jp.gartador.yuzen.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import app.api.PalletImageCallbacks;
import app.util.AppPreferences;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

/********************************************************************************
 * PointDetailFragmentクラス.
 * ポイント詳細画面のフラグメントクラス
 ********************************************************************************/
public class PointDetailFragment extends AbstractCommonFragment implements Runnable, PalletImageCallbacks.ImageLoadListener {

    //保持Activity
    RootActivityImpl activity;

    //リソース
    Resources resources;

    /**
     * Root view, inflated once and reused by later onCreateView calls; onDestroy sets it to null,
     * and run() checks for that before drawing.
     */
    RelativeLayout layout;

    /**
     * Swipe container found in setupViews; its refresh listener starts the reload cycle.
     */
    SwipeRefreshLayout refreshLayout;

    /**
     * Frame inside the scroll view that receives the card, the two divider lines, the barcode band
     * and the button frame, each placed by explicit top margins.
     */
    FrameLayout contentFrame;
    //会員番号
    String memberNumber;

    ScrollView scrollView;

    ImageView cardImage;
    /**
     * Holds the card image and its text overlays; on a rebuild, its index in contentFrame marks
     * where the old views start, so they can be removed.
     */
    FrameLayout cardFrame;

    /**
     * Used first for the about button and then reassigned to the history button, so after
     * setupViews it holds the history button.
     */
    ImageView actionButton;

    /**
     * Popup created anew on each tap of the barcode band.
     */
    PointPopupFragment pointSystemDialog;

    //日付表示用の文字列
    String yearText;
    String monthText;
    String dayText;
    String dateText;

    String barcodeType;    //契約設定のバーコードのタイプを取得0:CODE128, 1:JANコード13, 2:codabar, 3:code39

    //ランク表示用の文字列
    String rankupText = "";

    /**
     * onCreate()
     * 生成時に呼ばれる
     *
     * @param savedInstanceState savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The hosting activity must be a RootActivityImpl. The loading dialog opened here is
        // closed by run()'s UI task once the views are drawn or when the layout is already gone.
        super.onCreate(savedInstanceState);
        // screenTag names this screen as the source when navigator.navigateTo is called from the
        // error dialog and the buttons.
        screenTag = "PointDetailFragment";
        //アクティビティ取得
        activity = (RootActivityImpl) getActivity();
        //リソース取得
        resources = getActivity().getResources();
        //ローディングダイアログ表示
        activity.showLoadingDialog(true);

        //契約設定のバーコードのタイプを取得
        barcodeType = RootActivityImpl.contactConfig.getBarcodeType();
    }


    /*
    onCreateView()
    View生成時に呼ばれる
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // When the view is requested again, the already built layout is detached from its old
        // parent and returned, so the worker thread is not restarted and the screen is not
        // rebuilt.
        if (layout != null) {
            ViewGroup parent = (ViewGroup) layout.getParent();
            if (parent != null) {
                parent.removeView(layout);
            }
            return layout;
        }

        //nullの場合は新規作成
        if (layout == null) {
            //inflaterからlayoutへ
            layout = (RelativeLayout) getActivity().getLayoutInflater()
                    .inflate(R.layout.fragment_point_detail, null);

            layout.setBackgroundColor(Color.parseColor("#f2f0eb"));

            //スレッドスタート
            new Thread(this).start();
        }
        return layout;
    }


    /**
     * onDestroy()
     * 破棄時に呼ばれる
     */
    @Override
    public void onDestroy() {
        //レイアウトの中身を空にして null
        if (layout != null) {
            // Clearing the children and nulling the field makes a UI task still queued by run()
            // take its early exit instead of drawing into a destroyed view.
            layout.removeAllViews();
            layout = null;
        }

        super.onDestroy();
    }


    /**
     * onPause()
     * 一時停止時に呼ばれる
     */
    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * onResume()
     * 再表示時に呼ばれる
     */
    @Override
    public void onResume() {
        // Each resume resets activity state and sets up the shared navigation bar and footer for
        // this screen.
        super.onResume();
        RootActivityImpl rootActivity = activity;
        if (rootActivity != null) {
            rootActivity.clearPendingFlag();

            rootActivity.callAttempts = 2;

            NavigationFragment navigationMenu = rootActivity.fragmentV2;
            if (navigationMenu != null) {
                // A non-negative leftIndex sets that icon and click action for slot 0, and a
                // negative one applies the left default with argument 0; the right side does the
                // same with slot 1 and default 2.
                if (leftIndex >= 0) {
                    rootActivity.fragmentV2.setNavIcon(leftIndex, 0);
                    rootActivity.fragmentV2.setNavClickListener(leftIndex, 0);
                } else {
                    rootActivity.fragmentV2.setLeftNavIcon(0);
                    rootActivity.fragmentV2.setLeftClickListener(0);
                }

                if (rightIndex >= 0) {
                    rootActivity.fragmentV2.setNavIcon(rightIndex, 1);
                    rootActivity.fragmentV2.setNavClickListener(rightIndex, 1);
                } else {
                    rootActivity.fragmentV2.setRightNavIcon(2);
                    rootActivity.fragmentV2.setRightClickListener(2);
                }
            }

            // The footer is reset with selectAll, and the fragment area made visible, only when
            // the footer fragment exists.
            FooterFragment mainFragment = rootActivity.mainFragment;
            if (mainFragment != null) {
                mainFragment.selectAll();
                rootActivity.setFragmentVisible(true);
            }
        }
    }


    /**
     * onStart()
     * 開始時に呼ばれる
     */
    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * run()
     * スレッド処理
     */
    @Override
    public void run() {
        // Runs on a worker thread started by onCreateView or by the refresh poller. After the 400
        // ms sleep, all view work is posted to the main looper, because Android views may only be
        // touched on the UI thread.
        try {
            Thread.sleep(400);
            //UIスレッドでの処理を実行する
            Handler handler = new Handler(Looper.getMainLooper());//UIスレッドのHandlerを取得する。
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been destroyed during the sleep; in that case only the
                    // loading dialog is closed.
                    if (layout == null) {
                        activity.showLoadingDialog(false);
                        return;
                    }
                    //定型文言の取得
                    String errTitle = resources.getString(R.string.dialog_error_title);
                    String btnStr = resources.getString(R.string.dialog_button_close);
                    //ステータスが正常の場合は画面を描画
                    if (RootActivityImpl.pointInfo.resultCode.equals("100")) {
                        setupViews();      //画面の描画
                        activity.showLoadingDialog(false);//ローディング終了
                    } else {
                        //エラーの場合の原因の文字列
                        String messageStr = "";
                        //先ず原因の特定
                        if (RootActivityImpl.pointInfo.resultCode.equals("111") || RootActivityImpl.pointInfo.resultCode.equals("131")) {
                            messageStr = "認証エラー";
                        } else if (RootActivityImpl.pointInfo.resultCode.equals("112")) {
                            messageStr = "認証パラメータエラー";
                        } else if (RootActivityImpl.pointInfo.resultCode.equals("999")) {
                            messageStr = "エラー";
                        } else if (RootActivityImpl.pointInfo.resultCode.equals("1111")) {
                            messageStr = "サーバ疎通エラー";
                        }
                        //ダイアログ表示
                        AlertDialog dialog = new AlertDialog.Builder(getContext())
                                .setTitle(errTitle)
                                .setMessage(messageStr)
                                .setPositiveButton(btnStr, new DialogInterface.OnClickListener() {
                                    // Pressing the close button navigates with the "move_point"
                                    // route.
                                    public void onClick(DialogInterface dialog, int which) {
                                        navigator.navigateTo(screenTag, "move_point", null);
                                    }
                                })
                                .show();
                        // Made non-cancelable after show(), so back presses and outside taps do
                        // not close the dialog; only the close button does.
                        dialog.setCancelable(false);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Builds the card, barcode and button views in contentFrame from the static pointInfo,
     * userInfo and appSession data. It is called on the UI thread from run(), both on first load
     * and after each refresh. Vertical positions are computed by hand from the card bitmap height
     * and getZoomLevel(), so the stacking order card, line, barcode band, line, buttons comes from
     * those margins and not from the frame itself.
     */
    private void setupViews() {
        // Used only for the buttons' bottom margin. Example: density 3 and getScrollY() 1 give
        // scrollSize 3, which gives a bottom margin of 450 px.
        float scrollSize = activity.getDisplayDensity() * activity.getScrollY();

        refreshLayout = layout.findViewById(R.id.refresh_point);

        scrollView = refreshLayout.findViewById(R.id.scrollView1);

        contentFrame = scrollView.findViewById(R.id.point_frame);

        // On a rebuild the previous cardFrame is still in contentFrame. Removing from its index to
        // the end drops it and every view added after it, and keeps any layout-defined children
        // before it. Example: with 2 layout children and 5 added views, oldIndex is 2 and 7 - 2 =
        // 5 views are removed.
        if (cardFrame != null && cardFrame.getParent() == contentFrame) {
            int oldIndex = contentFrame.indexOfChild(cardFrame);
            contentFrame.removeViews(oldIndex, contentFrame.getChildCount() - oldIndex);
        }
        cardFrame = new FrameLayout(getActivity());

        //ランクの有無でカード画像を切り替える
        File file = RootActivityImpl.pointInfo.getRankupStage() == null
                ? new File(AppPreferences.getInstance(activity.getApplicationContext())
                        .getUrlCommon() + "point/point_card_bg.png")
                : new File(AppPreferences.getInstance(activity.getApplicationContext())
                        .getUrlCommon() + "point/point_card_rankup.png");
        //画像取得
        Bitmap titleCardImage = DensityImageLoader.loadBitmap(file.getAbsolutePath());

        // getScrollY() serves as the scale factor for bitmaps and text sizes. When it is not 1,
        // the card bitmap is scaled by it in both dimensions, e.g. 2 turns 600x300 into 1200x600.
        // That scaled height then feeds every later top margin.
        if (activity.getScrollY() != 1) {
            titleCardImage = CommonMethod.scaleBitmap(titleCardImage,
                    titleCardImage.getWidth() * activity.getScrollY(), titleCardImage.getHeight() * activity.getScrollY());
        }

        cardImage = new ImageView(getActivity());
        cardImage.setImageBitmap(titleCardImage);
        // The ImageView is sized exactly to the bitmap, scaled or not.
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(titleCardImage.getWidth(), titleCardImage.getHeight());
        cardImage.setLayoutParams(cardParams);

        cardFrame.addView(cardImage);

        TextView titleCardText = new TextView(getActivity());
        // The point total is drawn over the card, centred horizontally, at text size 80 times the
        // scale factor, with a top offset of 24% of getZoomLevel(); zoom 1080 gives (int) 259.2 =
        // 259 px.
        titleCardText.setText(RootActivityImpl.pointInfo.getPoints());
        titleCardText.setTextSize(activity.getScrollY() * 80);
        titleCardText.setTextColor(Color.parseColor("#000000"));
        titleCardText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
        FrameLayout.LayoutParams titleCardTextParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleCardTextParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleCardTextParams.topMargin = (int) (activity.getZoomLevel() * 0.24);

        titleCardText.setLayoutParams(titleCardTextParams);
        cardFrame.addView(titleCardText);

        TextView titleCardBadgeText = new TextView(getActivity());

        // The date badge gets text only when year, month and day are all present, each followed by
        // its unit from string resources. Otherwise the TextView is still added, with no text.
        if (RootActivityImpl.pointInfo.getYear() != null &&
                RootActivityImpl.pointInfo.getMonth() != null && RootActivityImpl.pointInfo.getDay() != null) {
            yearText = RootActivityImpl.pointInfo.getYear() + resources.getString(R.string.date_year);
            monthText = RootActivityImpl.pointInfo.getMonth() + resources.getString(R.string.date_month);
            dayText = RootActivityImpl.pointInfo.getDay() + resources.getString(R.string.date_day);

            dateText = yearText + monthText + dayText;

            titleCardBadgeText.setText(dateText);
        }

        titleCardBadgeText.setTypeface(Typeface.SANS_SERIF);
        titleCardBadgeText.setTextSize(activity.getScrollY() * 10);
        titleCardBadgeText.setTextColor(Color.parseColor("#FFFFFF"));
        FrameLayout.LayoutParams titleCardBadgeTextParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleCardBadgeTextParams.gravity = Gravity.RIGHT;
        titleCardBadgeTextParams.rightMargin = (int) (activity.getZoomLevel() * 0.2);
        // The badge is right-aligned, 20% of getZoomLevel() from the edge and 56.8% down. The rank
        // label below it uses 22.5% and 63.8%.
        titleCardBadgeTextParams.topMargin = (int) (activity.getZoomLevel() * 0.568);
        titleCardBadgeText.setLayoutParams(titleCardBadgeTextParams);
        cardFrame.addView(titleCardBadgeText);

        // The rank label is added only when a rank stage exists, the same condition that picked
        // the rank-up card image. A stage other than the four names keeps the rankupText from the
        // previous build, which starts empty.
        if (RootActivityImpl.pointInfo.getRankupStage() != null) {

            if (RootActivityImpl.pointInfo.getRankupStage().equals("regular")) {
                rankupText = resources.getString(R.string.regular_rankup);
            } else if (RootActivityImpl.pointInfo.getRankupStage().equals("silver")) {
                rankupText = resources.getString(R.string.silver_rankup);
            } else if (RootActivityImpl.pointInfo.getRankupStage().equals("gold")) {
                rankupText = resources.getString(R.string.gold_rankup);
            }else if(RootActivityImpl.pointInfo.getRankupStage().equals("premium")){
                rankupText = resources.getString(R.string.premium_rankup);
            }

            TextView titleCardColorText = new TextView(getActivity());
            titleCardColorText.setText(rankupText);
            titleCardColorText.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            titleCardColorText.setTextSize(activity.getScrollY() * 14);
            titleCardColorText.setTextColor(Color.rgb(255, 255, 255));
            FrameLayout.LayoutParams titleCardColorTextParams =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleCardColorTextParams.gravity = Gravity.RIGHT;
            titleCardColorTextParams.rightMargin = (int) (activity.getZoomLevel() * 0.225);
            titleCardColorTextParams.topMargin = (int) (activity.getZoomLevel() * 0.638);
            titleCardColorText.setLayoutParams(titleCardColorTextParams);
            cardFrame.addView(titleCardColorText);
        }

        contentFrame.addView(cardFrame);

        FrameLayout lineFrame = new FrameLayout(getActivity());
        // A 1 px divider as wide as getZoomLevel(), placed right under the card at the card bitmap
        // height.
        FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams((int) activity.getZoomLevel(), (int) 1);
        lineFrame.setBackgroundColor(Color.parseColor("#c8c7cc"));
        lineParams.topMargin = titleCardImage.getHeight();
        lineFrame.setLayoutParams(lineParams);
        contentFrame.addView(lineFrame);


        FrameLayout barcodeImageFrame = new FrameLayout(getActivity());

        // The white barcode band is 25% of getZoomLevel() tall and starts one pixel below the
        // card, after the divider. For example, zoom 1080 with card height 600 gives a 270 px band
        // at top 601.
        FrameLayout.LayoutParams barcodeImageParams = new FrameLayout.LayoutParams((int) activity.getZoomLevel(), (int) (activity.getZoomLevel() * 0.25));

        barcodeImageParams.topMargin = titleCardImage.getHeight() + 1;
        barcodeImageFrame.setLayoutParams(barcodeImageParams);
        barcodeImageFrame.setBackgroundColor(Color.WHITE);

        memberNumber = String.valueOf(RootActivityImpl.userInfo.getMemberNumber());
        // A six-character member number gets a leading zero, making seven characters; other
        // lengths are used as they are.
        if (memberNumber.length() == 6) {
            memberNumber = "0" + RootActivityImpl.userInfo.getMemberNumber();
        }

        // Spaces are stripped from the session's point-number prefix, which is then joined in
        // front of the member number to form the barcode text.
        String prefix = RootActivityImpl.appSession.getPointNumber();
        //会員番号にプレフィックスをつける
        String barcodeContents = prefix.replaceAll(" ", "") + memberNumber;

        ImageView barcodeImage = new ImageView(getActivity());
        try {
            BarcodeFormat format;
            // isShopTypeC forces EAN-13 whatever the configured type. Otherwise barcodeType picks
            // the format, and any unrecognised value falls back to CODE 128.
            if (activity.isShopTypeC) {
                format = BarcodeFormat.EAN_13;
            } else {
                switch (barcodeType) {
                    case "0":
                        format = BarcodeFormat.CODE_128;
                        break;
                    case "1":
                        format = BarcodeFormat.EAN_13;
                        break;
                    case "2":
                        // Codabar needs start and stop characters from A to D, so they are added
                        // before encoding when missing.
                        barcodeContents = normalizeCodabarText(barcodeContents);
                        format = BarcodeFormat.CODABAR;
                        break;
                    case "3":
                        format = BarcodeFormat.CODE_39;
                        break;
                    default:
                        format = BarcodeFormat.CODE_128;
                }
            }
            // The writer is asked for 1450 by 250 pixels. When the chosen format rejects the text,
            // createBarcodeBitmap returns null and the same text is encoded as CODE 128 instead. A
            // WriterException leaves the ImageView without an image.
            Bitmap bmpImg = createBarcodeBitmap(barcodeContents, format, 1450, 250);
            Bitmap barcodeBitmap = bmpImg;
            //生成できない場合はCODE128で再生成
            if (barcodeBitmap == null) {
                barcodeBitmap = createBarcodeBitmap(barcodeContents, BarcodeFormat.CODE_128, 1450, 250);
            }
            barcodeImage.setImageBitmap(barcodeBitmap);
        } catch (WriterException e) {
        }

        FrameLayout.LayoutParams barcodeImageParams2 =
                new FrameLayout.LayoutParams((int) activity.getZoomLevel(), (int) (activity.getZoomLevel() * 0.15));

        // The image view is 15% of getZoomLevel() tall and centred in the 25% band; the
        // ImageView's default fit scaling shrinks the large bitmap into it.
        barcodeImageParams2.gravity = Gravity.CENTER;
        barcodeImage.setLayoutParams(barcodeImageParams2);
        barcodeImageFrame.addView(barcodeImage);

        // Tapping anywhere on the barcode band shows PointPopupFragment as a dialog, with TYPE set
        // to POINT_SYSTEM.
        barcodeImageFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                pointSystemDialog = PointPopupFragment.newInstance();
                bundle.putString("TYPE", "POINT_SYSTEM");
                pointSystemDialog.setArguments(bundle);
                pointSystemDialog.show(transaction, "Tag");
            }
        });

        contentFrame.addView(barcodeImageFrame);

        FrameLayout lineFrame02 = new FrameLayout(getActivity());
        FrameLayout.LayoutParams lineParams02 = new FrameLayout.LayoutParams((int) activity.getZoomLevel(), (int) 1);
        // The second divider sits at card height + 1 + band height, directly under the barcode
        // band.
        lineParams02.topMargin = (int) (titleCardImage.getHeight() + 1 + activity.getZoomLevel() * 0.25);
        lineFrame02.setBackgroundColor(Color.parseColor("#c8c7cc"));
        lineFrame02.setLayoutParams(lineParams02);
        contentFrame.addView(lineFrame02);

        FrameLayout buttonFrame = new FrameLayout(getActivity());

        // The about button image is loaded and scaled the same way as the card.
        Bitmap aboutButtonImage = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext())
                .getUrlCommon() + "point/point_btn_about.png").getAbsolutePath());

        if (activity.getScrollY() != 1) {
            aboutButtonImage = CommonMethod.scaleBitmap(aboutButtonImage,
                    aboutButtonImage.getWidth() * activity.getScrollY(), aboutButtonImage.getHeight() * activity.getScrollY());
        }

        actionButton = new ImageView(getActivity());
        actionButton.setImageBitmap(aboutButtonImage);
        FrameLayout.LayoutParams actionButtonParams = new FrameLayout.LayoutParams(aboutButtonImage.getWidth(), aboutButtonImage.getHeight());
        actionButtonParams.gravity = Gravity.TOP | Gravity.RIGHT;
        // Both buttons sit 2 px plus 3% of getZoomLevel() below the barcode band, inset 4.5% from
        // their own side. The bottom margin of 150 times scrollSize adds space below them inside
        // buttonFrame.
        actionButtonParams.topMargin = (int) (titleCardImage.getHeight() + 2 + activity.getZoomLevel() * 0.25 + activity.getZoomLevel() * 0.03);
        actionButtonParams.rightMargin = (int) (activity.getZoomLevel() * 0.045);
        actionButtonParams.bottomMargin = (int) (scrollSize * 150);

        actionButton.setLayoutParams(actionButtonParams);

        buttonFrame.addView(actionButton);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ポイントとは
                Bundle bundle = new Bundle();
                // The about button opens activity.pointAboutUrl through the "move_web" route with
                // ACCESS "1"; the history button does the same with pointHistoryUrl.
                bundle.putString("MOVE_URL", activity.pointAboutUrl);
                bundle.putString("ACCESS", "1");
                navigator.navigateTo(screenTag, "move_web", bundle);
            }
        });

        Bitmap historyButtonImage = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext())
                .getUrlCommon() + "point/point_btn_history.png").getAbsolutePath());

        if (activity.getScrollY() != 1) {
            historyButtonImage = CommonMethod.scaleBitmap(historyButtonImage,
                    historyButtonImage.getWidth() * activity.getScrollY(), historyButtonImage.getHeight() * activity.getScrollY());
        }

        // Reassigning actionButton leaves the about button reachable only through buttonFrame.
        actionButton = new ImageView(getActivity());
        actionButton.setImageBitmap(historyButtonImage);
        FrameLayout.LayoutParams actionButton2Params = new FrameLayout.LayoutParams(historyButtonImage.getWidth(), historyButtonImage.getHeight());
        actionButton2Params.gravity = Gravity.TOP | Gravity.LEFT;
        actionButton2Params.topMargin = (int) (titleCardImage.getHeight() + 2 + activity.getZoomLevel() * 0.25 + activity.getZoomLevel() * 0.03);
        actionButton2Params.leftMargin = (int) (activity.getZoomLevel() * 0.045);
        actionButton2Params.bottomMargin = (int) (scrollSize * 150);

        actionButton.setLayoutParams(actionButton2Params);

        buttonFrame.addView(actionButton);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ポイント履歴
                Bundle bundle = new Bundle();
                bundle.putString("MOVE_URL", activity.pointHistoryUrl);
                bundle.putString("ACCESS", "1");
                navigator.navigateTo(screenTag, "move_web", bundle);
            }
        });

        contentFrame.addView(buttonFrame);

        // Stops any spinner left from a refresh before a new listener replaces the old one.
        refreshLayout.setRefreshing(false);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After 2 seconds, GET_POINT is requested and the spinner stopped. 800 ms later a
                // poller checks pointInfo.resultCode every 200 ms until it is non-null, then
                // starts run() on a new thread.
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.stampApi.request("GET_POINT", activity, null, null);

                        refreshLayout.setRefreshing(false);

                        final Handler handler = new Handler(Looper.getMainLooper());//UIスレッドのHandlerを取得する。
                        //ステータスが届くまで待ってから再描画する
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // While resultCode is null, this task reposts itself every 200 ms,
                                // with no limit on the number of attempts.
                                if (RootActivityImpl.pointInfo.resultCode != null) {
                                    // Drops any queued copy of this poller before the rebuild
                                    // starts.
                                    handler.removeCallbacks(this);
                                    // A new worker thread rebuilds the screen through run().
                                    // setupViews replaces the old card, barcode and buttons
                                    // in contentFrame with new ones.
                                    new Thread(PointDetailFragment.this).start();
                                } else {
                                    handler.postDelayed(this, 200);
                                }
                            }
                        }, 800);
                    }
                }, 2000);
            }
        });
    }

    /**
     * Encodes the contents with ZXing's MultiFormatWriter at the requested size and turns the
     * BitMatrix into an ARGB bitmap, black for set modules and white for the rest. Returns null
     * for null contents or when the writer throws IllegalArgumentException for this format or
     * text. A WriterException propagates to setupViews.
     */
    private Bitmap createBarcodeBitmap(String contents, BarcodeFormat format, int desiredWidth, int desiredHeight)
            throws WriterException {
        if (contents == null) {
            return null;
        }

        // A character-set hint is passed only when some character is above 0xFF; otherwise hints
        // stay null and the writer's default applies.
        String encoding = charsetFor(contents);
        Map<EncodeHintType, Object> hints = null;
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        final BitMatrix result;
        try {
            result = writer.encode(contents, format, desiredWidth, desiredHeight, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        // The bitmap takes the matrix's own size, which can differ from the requested width and
        // height.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Pixels are filled row by row, so (x, y) goes to index y * width + x; for example, x
            // 3 on row 2 of a 1450-wide matrix is index 2903.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Returns "UTF-8" at the first character above 0xFF, and null when every character fits in
     * Latin-1; digits only give null.
     */
    private static String charsetFor(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                // Not latin-1
                return "UTF-8";
            }
        }
        return null; // Content is in Latin-1 or we don't care.
    }

    /**
     * Appends "A" when the last character is not A to D, then prepends "A" when the first is not.
     * For example, "1234567" becomes "A1234567A", "A123" becomes "A123A", and "A123B" is
     * unchanged. The checks are case-sensitive, and an empty string makes substring throw.
     */
    private String normalizeCodabarText(String codabarText) {
        String lastChar = codabarText.substring(codabarText.length() - 1);
        String startChar = codabarText.substring(0, 1);

        String finalStr;
        String autoAppoint = "A";

        //スタート・ストップ文字が無ければ先頭と末尾に付加する
        if (!lastChar.matches("^[A-D]$")) {
            finalStr = codabarText + autoAppoint;
        } else {
            finalStr = codabarText;
        }

        if (!startChar.matches("^[A-D]$")) {
            finalStr = autoAppoint + finalStr;
        }

        return finalStr;
    }

    /**
     * The body is empty; every image on this screen is loaded directly by DensityImageLoader in
     * setupViews.
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String path) {

    }
}
