/*
 * Shows a card account's rank, summed balance, points with their expiry, a CODE_128 barcode of the
 * card number and a history button, all filled from one balance inquiry. onCreateView inflates the
 * layout once and starts a thread that posts back to the main looper to create the API client and
 * send the request; pull-to-refresh sends the same request again. responseCallback parses each
 * reply into detailJson. On the first good reply it calls buildContent, and on every good reply it
 * calls the update methods. buildContent must run before the update methods, because they write
 * into the views it creates, and a null pointText marks that it has not run yet.
 */
package app.solvaren;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.SolvaRenAccessor;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is also the Runnable started from onCreateView and the pull-to-refresh listener, so
 * both the first load and each refresh end in requestBalance.
 */
public class SolvaRenDetailFragment extends AbstractCommonFragment implements Runnable, SwipeRefreshLayout.OnRefreshListener {
    FrameLayout contentLayout; // 本体ビュー
    DisplayMetrics displayMetrics; // ディスプレイメトリクス
    SwipeRefreshLayout swipeRefresh; // スワイプビュー
    /**
     * Created on the first tap of the balance button and reused afterwards; it is given the latest
     * detailJson before each show.
     */
    SolvarenBalanceDialog solvaRenDialog;
    /**
     * Replaced on each barcode tap with the result of newInstance.
     */
    SolvarenBarcodeDialog historyDialog;

    /**
     * Passed to startLoader as the loader id and incremented after each request, so inquiries get
     * successive ids: 60000, then 60001, and so on.
     */
    private int requestId = 60000;
    RootActivityImpl rootActivity; //RootActivityへの参照
    FrameLayout rankLayout;
    FrameLayout moneyLayout;
    TextView rankNameText;
    TextView moneyText;
    TextView pointText;
    TextView pointExpiryText;
    ImageButton solvaRenButton;
    /**
     * Latest parsed reply, read by sumBalances, the update methods and the balance dialog; null
     * until onResult has parsed a reply.
     */
    JSONObject detailJson;
    /**
     * Set only in buildContent from the first good reply, so later replies update the rank only if
     * that first one carried card_rank_name.
     */
    boolean hasRank = false;
    ImageButton historyButton;

    /**
     * requestBalance dereferences this, so initApiClient must run before any request.
     */
    SolvaRenAccessor apiClient = null;

    // Future Pay残高問い合わせ通信コールバック
    SolvaRenAccessor.ResultListener responseCallback = new SolvaRenAccessor.ResultListener() {

        // Receives the raw reply text on the listener's callback, hides the loading dialog, then
        // parses and applies it.
        @Override
        public void onResult(String resultJsonString) {

            try {
                rootActivity.showLoadingDialog(false);
                int len = resultJsonString.length();
                // Drops the first and last character of the response before parsing, so the body
                // must arrive wrapped in one extra character on each side. An empty string makes
                // substring(1, -1) throw, which is caught together with JSONException below.
                String json = resultJsonString.substring(1, len-1);
                // The views are built only for the first successful response, and later responses
                // just update the existing views.
                boolean firstload = pointText == null;
                detailJson = new JSONObject(json);
                // A non-null error member shows a server-error alert and returns before any view
                // is built or updated; the finally block still stops the refresh spinner.
                if(!detailJson.isNull("error")) {
                    //エラー
                    String title = getActivity().getString(R.string.dialog_server_error_title);
                    String message = getActivity().getString(R.string.future_pay_regist_server_error);
                    String btn      = getActivity().getString(R.string.dialog_button_close);
                    rootActivity.showAlertWithOk(title, message, btn);
                    return;
                }
                if(firstload) {
                    buildContent();
                }
                if(hasRank) {
                    updateRankView();
                }
                // The balance and point updates run on every good reply, so a refresh replaces the
                // shown values in place.
                updateBalanceView();
                updatePointView();

            }catch (JSONException | StringIndexOutOfBoundsException e){
            } finally {
                // Runs on success, on an error reply and on a parse failure, so the swipe spinner
                // always stops once a reply arrives.
                if (swipeRefresh.isRefreshing()) {
                    /** リフレッシュアイコンを消す */
                    swipeRefresh.setRefreshing(false);
                }
            }

        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "SolvaRenDetailFragment";
        // The hosting activity must be a RootActivityImpl, or this cast throws ClassCastException.
        rootActivity = (RootActivityImpl) getActivity();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup parent;
        // With no container there is nothing to attach to, so no view is built and no request is
        // sent.
        if (container == null) {
            return null;
        }
        // 画面再生成の際は生成済みのビューを再利用
        if (contentLayout != null) {
            // A View can have only one parent, and the framework adds the returned view to the new
            // container, so the cached layout is detached first. Reuse sends no new request, so
            // the views keep their last data.
            parent = (ViewGroup) contentLayout.getParent();
            if (parent != null) {
                parent.removeView(contentLayout);
            }
            return contentLayout;
        }
        // Content is built and the first request is started whenever no cached view exists.
        if (contentLayout == null) {
            contentLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_solvaren_detail, null);
            swipeRefresh = (SwipeRefreshLayout) contentLayout.findViewById(R.id.solvaren_detail_swipe);
            swipeRefresh.setOnRefreshListener(this);
            contentLayout.setBackgroundColor(Color.rgb(242, 240, 235));

            // The thread only posts work to the main looper, so the client setup and the first
            // request run on the UI thread after onCreateView has returned.
            new Thread(this).start();

        }
        return contentLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is static, so resetting it here affects the activity class as a whole, not only
        // this fragment's host.
        RootActivityImpl.batchInstallMode = false;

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
        if(rootActivity != null) {
            // Each resume resets these activity fields before setting up the navigation icons.
            rootActivity.isInstallCancelled = false;
            rootActivity.clearPendingFlag();
            rootActivity.callAttempts = 0;

            if (rootActivity.fragmentV2 != null) {
                // leftIndex and rightIndex come from the base class. A non-negative index selects
                // the indexed icon and listener for slot 0 (left) or slot 1 (right); otherwise the
                // fixed left value 0 and right value 2 are used.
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
            if (rootActivity.mainFragment != null) {
                // ヘッダ/フッタを更新
                rootActivity.selectFooterItem("DETAIL,", null);
                rootActivity.setFragmentVisible(true);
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
    public void run() {
        try{
            //UIスレッド処理
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            // Posting to the main looper puts the client setup, the request and the dialog calls
            // on the UI thread. After the request is sent the loading dialog is hidden at once,
            // while onRefresh leaves hiding it to onResult.
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    initApiClient();
                    requestBalance();
                    rootActivity.showLoadingDialog(false);
                }
            });
        }catch(Exception e){

        }
    }

    @Override
    public void onRefresh() {
        // requestBalance shows the dialog again, and onResult hides it when the reply arrives.
        rootActivity.showLoadingDialog(true);
        requestBalance();
    }

    /**
     * Builds the balance card: a scaled background image, a top-right button that opens the
     * balance dialog, and a centered balance text that updateBalanceView fills. It calls
     * sumBalances, so it must run after detailJson has been parsed.
     */
    private FrameLayout createMoneyView() {
        FrameLayout moneyFrame = new FrameLayout(getActivity());
        // The image path is the common URL from preferences plus a fixed file name, loaded as a
        // local file path.
        Bitmap bg = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon()+"orix/login_money-bg.png").getAbsolutePath());
        // Bitmaps are rescaled only when the factor from getScrollY is not 1; a factor of 0.5
        // turns a 600×200 image into 300×100.
        if(rootActivity.getScrollY() != 1f){
            bg = CommonMethod.scaleBitmap(bg, bg.getWidth()*rootActivity.getScrollY(), bg.getHeight()*rootActivity.getScrollY());
        }
        ImageView bgImg = new ImageView(getActivity());
        bgImg.setBackground(null);
        bgImg.setImageBitmap(bg);
        moneyFrame.addView(bgImg);

        solvaRenButton = new ImageButton(getActivity());
        Bitmap btn = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon()+"orix/login_money-btn.png").getAbsolutePath());
        if(rootActivity.getScrollY() != 1f){
            btn = CommonMethod.scaleBitmap(btn, btn.getWidth()*rootActivity.getScrollY(), btn.getHeight()*rootActivity.getScrollY());
        }
        solvaRenButton.setBackground(null);
        solvaRenButton.setImageBitmap(btn);
        FrameLayout.LayoutParams btnLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        btnLayout.gravity = Gravity.RIGHT | Gravity.TOP;
        solvaRenButton.setLayoutParams(btnLayout);
        // The button's visibility is set once here from the first reply; later replies only toggle
        // the whole moneyLayout.
        if(sumBalances()>0) {
            solvaRenButton.setVisibility(View.VISIBLE);
        }else {
            solvaRenButton.setVisibility(View.INVISIBLE);
        }
        solvaRenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(solvaRenDialog == null) {
                    solvaRenDialog = new SolvarenBalanceDialog();
                }
                solvaRenDialog.setCancelable(false);
                solvaRenDialog.updateBalances(detailJson);
                solvaRenDialog.show(getActivity().getSupportFragmentManager(), "solvaren");
            }
        });
        moneyFrame.addView(solvaRenButton);


        moneyText = new TextView(getActivity());
        moneyText.setTextColor(Color.BLACK);
        moneyText.setTextSize(80 * rootActivity.getScrollY());
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
        moneyText.setTypeface(font);
        // 10dp becomes pixels by the display density and is then multiplied by the factor; at
        // density 3 with factor 0.5, 10dp gives 30px and then a 15px top margin.
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        int py = (int) ((pixels) * rootActivity.getScrollY());

        FrameLayout.LayoutParams moneyLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        moneyLayout.gravity = Gravity.CENTER;
        moneyLayout.topMargin = py;
        moneyText.setLayoutParams(moneyLayout);
        moneyFrame.addView(moneyText);

        return moneyFrame;

    }

    /**
     * Builds the points card: a scaled background, a large centered point text and a small white
     * expiry line at the bottom center, both filled by updatePointView.
     */
    private FrameLayout createPointView() {
        FrameLayout pointLayout = new FrameLayout(getActivity());
        Bitmap bg = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon()+"orix/login_point-bg.png").getAbsolutePath());
        if(rootActivity.getScrollY() != 1f){
            bg = CommonMethod.scaleBitmap(bg, bg.getWidth()*rootActivity.getScrollY(), bg.getHeight()*rootActivity.getScrollY());
        }
        ImageView bgImg = new ImageView(getActivity());
        bgImg.setBackground(null);
        bgImg.setImageBitmap(bg);
        pointLayout.addView(bgImg);

        pointText = new TextView(getActivity());
        pointText.setTextColor(Color.BLACK);
        pointText.setTextSize(80 * rootActivity.getScrollY());
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
        pointText.setTypeface(font);
        float fpy = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        int py = (int) ((fpy) * rootActivity.getScrollY());
        FrameLayout.LayoutParams pointParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        pointParam.gravity = Gravity.CENTER;
        pointParam.topMargin = py;
        pointText.setLayoutParams(pointParam);
        pointLayout.addView(pointText);

        pointExpiryText = new TextView(getActivity());
        pointExpiryText.setTextColor(Color.WHITE);
        pointExpiryText.setTextSize(15 * rootActivity.getScrollY());
        // Here the factor is applied before the dp conversion and the result is truncated to int
        // first; factor 0.9 gives (int)4.5 = 4dp, which is 12px at density 3.
        fpy = (int) (5*rootActivity.getScrollY());
        int expiry_y = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fpy, displayMetrics);
        FrameLayout.LayoutParams expiryParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        expiryParam.gravity =  Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        expiryParam.bottomMargin = expiry_y;
        pointExpiryText.setLayoutParams(expiryParam);
        pointLayout.addView(pointExpiryText);
        return pointLayout;
    }

    /**
     * Adds the rank, balance, points, barcode and history blocks, in that order, to the inflated
     * LinearLayout. onResult calls it only while pointText is null, and createPointView sets
     * pointText, so it runs once per view.
     */
    private void buildContent() {
        LinearLayout detailLayout = (LinearLayout)contentLayout.findViewById(R.id.fragment_solvaren_detail);
        //ランク
        rankLayout = new FrameLayout(getActivity());
        Bitmap rankBmp = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon()+"orix/login_rank.png").getAbsolutePath());
        if(rootActivity.getScrollY() != 1f){
            rankBmp = CommonMethod.scaleBitmap(rankBmp, rankBmp.getWidth()*rootActivity.getScrollY(), rankBmp.getHeight()*rootActivity.getScrollY());
        }
        ImageView rankBgImg = new ImageView(getActivity());
        rankBgImg.setBackground(null);
        rankBgImg.setImageBitmap(rankBmp);
        rankLayout.addView(rankBgImg);

        rankNameText = new TextView(getActivity());
        rankNameText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        rankNameText.setTextSize(18*rootActivity.getScrollY());
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
        int px = (int) ((pixels) * rootActivity.getScrollY());

        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        frameLayoutParams.rightMargin = px;
        rankNameText.setLayoutParams(frameLayoutParams);
        // Only visibility is decided here; the rank text is set by updateRankView, which onResult
        // calls right after this method when hasRank is true.
        if(detailJson.isNull("card_rank_name")) {
            hasRank = false;
            rankLayout.setVisibility(View.GONE);
        }else {
            hasRank = true;
            rankLayout.setVisibility(View.VISIBLE);
        }
        rankLayout.addView(rankNameText);

        float py = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
        int py2 = (int) ((py) * rootActivity.getScrollY());
        FrameLayout.LayoutParams rankLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rankLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        rankLayoutParams.topMargin = py2;
        rankLayout.setLayoutParams(rankLayoutParams);
        detailLayout.addView(rankLayout);

        //残高
        moneyLayout = createMoneyView();
        float money_py = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
        int money_py2 = (int) ((money_py) * rootActivity.getScrollY());
        LinearLayout.LayoutParams moneyLayoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        moneyLayoutParams.topMargin = money_py2;
        moneyLayout.setLayoutParams(moneyLayoutParams);
        // The balance block is hidden when the sum is zero. This includes replies with no balance
        // fields and replies where sumBalances hit a JSONException.
        if(sumBalances() == 0) {
            moneyLayout.setVisibility(View.GONE);
        }else {
            moneyLayout.setVisibility(View.VISIBLE);
        }
        detailLayout.addView(moneyLayout);

        //ポイント
        FrameLayout pointLayout = createPointView();
        // This 10dp scaled margin is reused as the top margin of both the points block and the
        // barcode block.
        money_py = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        money_py2 = (int) ((money_py) * rootActivity.getScrollY());
        moneyLayoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        moneyLayoutParams.topMargin = money_py2;
        pointLayout.setLayoutParams(moneyLayoutParams);
        detailLayout.addView(pointLayout);

        //バーコード
        FrameLayout barcodeLayout = new FrameLayout(getActivity());
        // The container is getZoomLevel() pixels wide and a quarter of that high, with the image
        // box inside at 0.15; a value of 1000 gives a 1000×250 container holding a 1000×150 image.
        LinearLayout.LayoutParams  barcodeLayoutParams = new LinearLayout.LayoutParams((int)rootActivity.getZoomLevel(),(int)((rootActivity.getZoomLevel()*0.25)));
        barcodeLayoutParams.topMargin = money_py2;
        barcodeLayout.setLayoutParams(barcodeLayoutParams);
        barcodeLayout.setBackgroundColor(Color.WHITE);
        // The card number comes from the static userInfo. If createBarcode returns null or throws
        // WriterException, the image stays empty while the white box is still shown.
        String barcodeText = RootActivityImpl.userInfo.getCardNo();
        ImageView barcodeImg = new ImageView(getActivity());
        try {
            // Encoded at 1450×250 pixels, then fitted by the ImageView into the box sized from
            // getZoomLevel.
            Bitmap barcode = createBarcode(barcodeText, BarcodeFormat.CODE_128, 1450, 250);
            barcodeImg.setImageBitmap(barcode);
        }catch (WriterException e){

        }
        FrameLayout.LayoutParams  barcodeImgLayoutParams = new FrameLayout.LayoutParams((int)rootActivity.getZoomLevel(),(int)((rootActivity.getZoomLevel()*0.15)));
        barcodeImgLayoutParams.gravity=(Gravity.CENTER);
        barcodeImg.setLayoutParams(barcodeImgLayoutParams);
        barcodeLayout.addView(barcodeImg);
        barcodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // バーコードダイアログ生成処理

                FragmentTransaction ft = getActivity().getSupportFragmentManager()
                        .beginTransaction();

                // Each tap shows a fresh dialog instance through a new transaction under the tag
                // "Tag".
                historyDialog = historyDialog.newInstance();
                historyDialog.show( ft, "Tag" );
            }
        });
        detailLayout.addView(barcodeLayout);

        //取引履歴ボタン
        historyButton = new ImageButton(getActivity());
        historyButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap historyBmp = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "orix/login-btn_history.png").getAbsolutePath());
        if (rootActivity.getScrollY() != 1f) {
            historyBmp = CommonMethod.scaleBitmap(historyBmp, historyBmp.getWidth() * rootActivity.getScrollY(), historyBmp.getHeight() * rootActivity.getScrollY());
        }
        historyButton.setImageBitmap(historyBmp);
        historyButton.setBackground(null);

        // The history button gets a 20dp top margin and a 70dp bottom margin, both converted by
        // density and then scaled by the factor.
        float history_py_top = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
        float history_py_bottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, displayMetrics);
        int history_py2_top = (int) ((history_py_top) * rootActivity.getScrollY());
        int history_py2_bottom = (int) ((history_py_bottom) * rootActivity.getScrollY());
        LinearLayout.LayoutParams historyLayoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        historyLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        historyLayoutParams.topMargin = history_py2_top;
        historyLayoutParams.bottomMargin = history_py2_bottom;
        historyButton.setLayoutParams(historyLayoutParams);
        detailLayout.addView(historyButton);

        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button opens nothing itself; it reports move_solvaren_history to the tracker
                // under this fragment's tag.
                tracker.onAction( tag, "move_solvaren_history", null );
            }
        });
    }


    /**
     * Encodes contents with ZXing and turns the BitMatrix into an ARGB_8888 bitmap with black set
     * modules on white. It returns null for null contents or when the writer rejects them with
     * IllegalArgumentException; a WriterException propagates to the caller.
     */
    private Bitmap createBarcode(String contents, BarcodeFormat format, int desiredWidth, int desiredHeight) throws WriterException {
        if (contents == null) {
            return null;
        }
        Map<EncodeHintType,Object> hints = null;
        // Hints are passed only when chooseCharset asks for UTF-8; otherwise hints stay null and
        // the writer uses its default encoding.
        String encoding = chooseCharset(contents);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        BitMatrix matrix = null;
        MultiFormatWriter writer = new MultiFormatWriter();

        try {
            matrix = writer.encode(contents, format, desiredWidth, desiredHeight, hints);
        } catch (IllegalArgumentException iae) {
            // Contents could not be encoded
            return null;
        }

        // The bitmap takes the matrix's own size, which the writer may make larger than requested
        // when the content needs more room.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Pixels are stored row by row; with width 1450, pixel (3, 2) lands at index 2*1450+3
            // = 2903.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Sends {"Path":"inquiry_balance","card_no":…} through the loader, and the reply arrives in
     * responseCallback. The loading dialog is shown and requestId advanced only if building the
     * JSON succeeds and startLoader returns normally.
     */
    private void requestBalance() {
        JSONObject inquiry = new JSONObject();
        try {
            inquiry.put("Path", "inquiry_balance");
            inquiry.put("card_no", RootActivityImpl.userInfo.getCardNo());
            rootActivity.showLoadingDialog(true);
            apiClient.startLoader(getActivity(), inquiry, requestId);
            requestId++;
        }catch (JSONException e) {

        }
    }

    /**
     * Adds the balance strings under basic, bonus and coupon, counting a missing or null part as
     * 0; basic "1200" and bonus "300" with no coupon give 1500. The point balance is not included.
     * A JSONException yields 0, while a non-numeric string's NumberFormatException is not caught
     * here.
     */
    private int sumBalances() {
        try {
            int balance = 0;
            if (!detailJson.isNull("basic")) {
                JSONObject basic = detailJson.getJSONObject("basic");
                if (!basic.isNull("balance")) {
                    String b = basic.getString("balance");
                    balance += Integer.valueOf(b);
                }
            }

            if(!detailJson.isNull("bonus")) {
                JSONObject bonus = detailJson.getJSONObject("bonus");
                if(!bonus.isNull("balance")) {
                    String b = bonus.getString("balance");
                    balance += Integer.valueOf(b);
                }
            }

            if(!detailJson.isNull("coupon")) {
                JSONObject coupon = detailJson.getJSONObject("coupon");
                if(!coupon.isNull("balance")) {
                    String b = coupon.getString("balance");
                    balance += Integer.valueOf(b);
                }
            }

            return balance;
        }catch (JSONException e) {

        }
        return 0;
    }

    /**
     * Returns "UTF-8" when any character is above 0xff, that is, outside the one-byte Latin-1
     * range; otherwise it returns null. A digits-only card number gives null.
     */
    private static String chooseCharset(CharSequence contents) {
        boolean hasNonEuropeanCharacters = false;
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xff) {
                hasNonEuropeanCharacters = true;
                break;
            }
        }
            if (hasNonEuropeanCharacters) {
                return "UTF-8";
            }
        return null;
    }

    /**
     * Creates a new accessor and attaches the shared callback; run calls it once for each thread
     * started from onCreateView.
     */
    private void initApiClient() {
        apiClient = new SolvaRenAccessor(getActivity());
        apiClient.setResultListener(responseCallback);
    }

    /**
     * Does nothing until buildContent has created moneyText. %,d adds the default locale's
     * grouping, so 1234567 shows as "1,234,567" in a comma-grouping locale.
     */
    private void updateBalanceView() {
        if(moneyText != null) {
            int balance = sumBalances();
            if(balance == 0) {
                moneyLayout.setVisibility(View.GONE);
            }else {
                moneyLayout.setVisibility(View.VISIBLE);
            }
            moneyText.setText(String.format("%,d", balance));
        }
    }

    /**
     * The point object and its balance are required. expiration is split on "-" into three parts,
     * year first, which replace YYYY, MM and DD in the resource format string. A JSONException
     * sets the points text to "0" and leaves the expiry text as it was; an expiration with fewer
     * than three parts throws ArrayIndexOutOfBoundsException, which is not caught here.
     */
    private void updatePointView() {
        try {
            JSONObject point = detailJson.getJSONObject("point");
            int p = Integer.valueOf(point.getString("balance"));
            pointText.setText(String.format("%,d", p));
            String text = getActivity().getResources().getString(R.string.future_pay_point_expired_format);
            String expired = point.getString("expiration");
            String [] ary = expired.split("-");
            String text2 = text.replace("YYYY", ary[0]).replace("MM", ary[1]).replace("DD", ary[2]);
            pointExpiryText.setText(text2);
        }catch (JSONException e) {
            pointText.setText("0");
        }
    }

    /**
     * Called only when hasRank is true. A missing card_rank_name in a later reply throws
     * JSONException, which leaves the previous text and visibility unchanged.
     */
    private void updateRankView() {
        try {
            String rank = detailJson.getString("card_rank_name");
            rankNameText.setText(rank);
            rankLayout.setVisibility(View.VISIBLE);
        }catch (JSONException e) {

        }
    }
}
