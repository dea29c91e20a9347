/*
 * Fragment that shows a point card screen: a card background with the current points, an expiry
 * label and the expiring points, a barcode built from the session's unique id and the member id,
 * and two image buttons that pass web URLs to the fragment listener as "move_web" actions.
 * onCreate shows the loading dialog and onCreateView inflates the layout once and starts run() on
 * a background thread. run() waits 400 ms, then checks on the main thread every 400 ms until the
 * shared univaPointCard reports code "200" and no refresh is running, and only then calls
 * buildPointView and hides the dialog. A swipe sets the refreshing flag and asks the activity to
 * fetch data again, and the public refreshPointView rewrites the card views in place and clears
 * that flag.
 */
package app.point;

import app.api.PalletImageCallbacks;
import app.model.AppConfig;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.LinearLayout;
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

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.fragment.PointPopupFragment;


/**
 * Implements Runnable so that onCreateView can hand this instance to a new Thread. The
 * ImageLoadListener callback is left with an empty body.
 */
public class PointUnivaDetailFragment extends AbstractCommonFragment implements Runnable, PalletImageCallbacks.ImageLoadListener {
    RelativeLayout rootLayout;
    RootActivityImpl activity;

    SwipeRefreshLayout refreshLayout;
    ScrollView scrollView;
    LinearLayout listContainer;


    Resources resources;
    FrameLayout cardFrame;
    ImageView cardImage;

    TextView pointText;
    TextView expiryView;
    TextView pointsView;
    ImageView actionButton;

    /**
     * Holds the code read from contactConfig in onCreate; buildPointView maps "0" to "3" to a
     * barcode format and falls back to CODE_128 for any other value.
     */
    String barcodeType;

    String expiryYear;
    String expiryMonth;
    String expiryText;



    String pendingText = "";


    /**
     * Set once the popup has been shown and checked before each new one; it is public so other
     * code can clear it, and while it stays true a barcode tap opens nothing.
     */
    public boolean dialogShown = false   ;
    PointPopupFragment pointDialog;

    /**
     * Shared between the swipe listener, the polling runnable in run() and refreshPointView: true
     * from the moment a refresh fetch starts until refreshPointView runs, and while true the poll
     * in run() will not build the view.
     */
    public boolean refreshing = false;

    /**
     * Builds the whole card screen from code into the inflated layout; it must run on the main
     * thread after univaPointCard holds loaded data and while rootLayout is non-null.
     */
    private void buildPointView() {
        activity.getLastTouchX();
        activity.getScrollY();

        refreshLayout = (SwipeRefreshLayout) rootLayout
                .findViewById(R.id.refresh_point);


        scrollView = (ScrollView) refreshLayout.findViewById(R.id.scrollView1);

        listContainer = (LinearLayout)scrollView.findViewById(R.id.point_frame);

        // Bottom padding equals the main fragment's footer height, so the last row can be scrolled
        // out from under the footer.
        listContainer.setPadding(0,0,0,(int)activity.mainFragment.getFooterHeight());



        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;




        cardFrame = new FrameLayout(this.getActivity());
        LinearLayout.LayoutParams cardFramep = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        cardFrame.setLayoutParams(cardFramep);

        // An empty card number selects the background without a frame; any other number selects
        // the framed one, and the same choice is made again in refreshPointView.
        String cNo = RootActivityImpl.univaPointCard.getCardNumber();

        File cardBackgroundFile;
        if (cNo.equals("")) {
            cardBackgroundFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "point/point_card_bg_un_noframe.png");

        }else{
            cardBackgroundFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "point/point_card_bg_un.png");
        }

        Bitmap cardBackgroundBitmap = DensityImageLoader.loadBitmap(cardBackgroundFile.getAbsolutePath());

        // Images are scaled by the factor from getScrollY when it is not 1.0; for example a
        // 600x380 bitmap with factor 1.5 becomes 900x570, and the ImageView below is sized to
        // exactly those dimensions.
        if(activity.getScrollY() != 1.0f){
            cardBackgroundBitmap = CommonMethod.scaleBitmap(cardBackgroundBitmap,
                    cardBackgroundBitmap.getWidth()*activity.getScrollY(),
                    cardBackgroundBitmap.getHeight()*activity.getScrollY());
        }

        cardImage = new ImageView(this.getActivity());
        cardImage.setImageBitmap(cardBackgroundBitmap);
        FrameLayout.LayoutParams cardImagep = new FrameLayout.LayoutParams(cardBackgroundBitmap.getWidth(), cardBackgroundBitmap.getHeight());
        cardImage.setLayoutParams(cardImagep);
        cardFrame.addView(cardImage);

        pointText = new TextView(this.getActivity());
        pointText.setText(RootActivityImpl.univaPointCard.getCurrentPoint());
        // setTextSize takes sp, so with a factor of 1.5 the points text is 120 sp.
        pointText.setTextSize(80* activity.getScrollY());
        pointText.setTextColor(Color.parseColor("#000000"));
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
        pointText.setTypeface(typeface);
        FrameLayout.LayoutParams pointT = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        pointT.gravity = Gravity.CENTER_HORIZONTAL;
        // Positions are fractions of getZoomLevel, which also serves as the full row width for the
        // dividers and the barcode; with a zoom level of 1080 this top margin is 259 px.
        pointT.topMargin = (int)( 0.24 * activity.getZoomLevel());
        pointText.setLayoutParams(pointT);
        cardFrame.addView(pointText);

        expiryView = new TextView(this.getActivity());
        expiryView.setTypeface(Typeface.SANS_SERIF);
        expiryView.setTextSize(10* activity.getScrollY());
        expiryView.setTextColor(Color.rgb(255,255,255));
        FrameLayout.LayoutParams left = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        left.gravity = Gravity.LEFT;
        left.leftMargin = (int)( 0.15 * activity.getZoomLevel());
        // The expiry label and the expiring points label share one top margin and mirror each
        // other on the left and the right with equal side margins.
        left.topMargin = (int)( 0.568 * activity.getZoomLevel());
        expiryView.setLayoutParams(left);
        cardFrame.addView(expiryView);


        pointsView = new TextView(this.getActivity());
        pointsView.setTypeface(Typeface.SANS_SERIF);
        pointsView.setTextSize(10* activity.getScrollY());
        pointsView.setTextColor(Color.rgb(255,255,255));
        FrameLayout.LayoutParams right = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        right.gravity = Gravity.RIGHT;
        right.rightMargin = (int)( 0.15 * activity.getZoomLevel());
        right.topMargin = (int)( 0.568 * activity.getZoomLevel());
        pointsView.setLayoutParams(right);
        cardFrame.addView(pointsView);

        // Both labels are filled only when a card number exists. Year, month and day must all be
        // non-null for the expiry label, though only year and month appear in its text; if any of
        // them is null the expiry label stays blank while the points label is still set.
        if (!RootActivityImpl.univaPointCard.getCardNumber().equals("")) {

            if (RootActivityImpl.univaPointCard.getYear() != null &&
                    RootActivityImpl.univaPointCard.getMonth() != null &&
                    RootActivityImpl.univaPointCard.getDay() != null) {

                expiryYear = RootActivityImpl.univaPointCard.getYear() + resources.getString(R.string.date_year);
                expiryMonth = RootActivityImpl.univaPointCard.getMonth() + resources.getString(R.string.date_month);

                expiryText = expiryYear + expiryMonth + "末で無効となるポイント";

                String s = "";

                s = expiryYear + expiryMonth;
                s += "末で無効となるポイント";

                expiryView.setText(s);

            }

            pointsView.setText(RootActivityImpl.univaPointCard.getExpirePoint() + "P");

        }else{

            expiryView.setText("");

            pointsView.setText("");

        }

        listContainer.addView(cardFrame);


        FrameLayout line1 = new FrameLayout(this.getActivity());
        // A 1 px tall divider as wide as the zoom level.
        LinearLayout.LayoutParams line1P = new LinearLayout.LayoutParams((int)(activity.getZoomLevel()), (1));
        line1P.topMargin = (int)( 0.001 *  activity.getZoomLevel());
        line1.setBackgroundColor(Color.parseColor("#c8c7cc"));
        line1.setLayoutParams(line1P);

        listContainer.addView(line1);


        LinearLayout second = new LinearLayout(this.getActivity());
        second.setOrientation(LinearLayout.VERTICAL);
        second.setGravity(Gravity.CENTER);

        listContainer.addView(second);


        LinearLayout secondFrame = new LinearLayout(this.getActivity());
        // The white barcode row is 0.25 of the zoom level tall, and the barcode image inside it is
        // 0.15 tall.
        LinearLayout.LayoutParams secondFrameP = new LinearLayout.LayoutParams((int)(activity.getZoomLevel()), (int)(0.25* activity.getZoomLevel()));
        secondFrameP.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        secondFrame.setLayoutParams(secondFrameP);
        secondFrame.setBackgroundColor(Color.WHITE);


        // Spaces are stripped from the unique id before the member id is appended; for example "AB
        // 12" and "345" give "AB12345".
        String data = RootActivityImpl.appSession.getUniqueId().replaceAll(" ", "") + RootActivityImpl.memberInfo.getMemberId();

        ImageView barcodeImg = new ImageView(this.getActivity());


        try {


            Bitmap bitmap = null;

            BarcodeFormat format = null;

            // When isShopTypeC is set, EAN_13 is used whatever barcodeType holds. Otherwise a
            // string the switch does not match leaves -1, which falls through to CODE_128.
            if(!activity.isShopTypeC) {
                int barcodeType = -1;

                switch (this.barcodeType){
                    case "0": barcodeType = 0; break;
                    case "1": barcodeType = 1; break;
                    case "2": barcodeType = 2; break;
                    case "3": barcodeType = 3; break;
                }

                if(barcodeType == 0){
                    format = BarcodeFormat.CODE_128;
                } else if(barcodeType == 1) {
                    format = BarcodeFormat.EAN_13;
                } else if(barcodeType == 2) {
                    // Codabar needs A to D guard characters, so data is changed here; if encoding
                    // still fails, the CODE_128 retry below encodes this guarded string rather
                    // than the plain one.
                    data = ensureCodabarGuards(data);
                    format = BarcodeFormat.CODABAR;
                } else if(barcodeType == 3) {
                    format = BarcodeFormat.CODE_39;
                } else {
                    format = BarcodeFormat.CODE_128;
                }
            } else {
                format = BarcodeFormat.EAN_13;
            }


            // ZXing's EAN_13 writer accepts only 12 or 13 digits, so data such as "AB12345" makes
            // buildBarcodeBitmap return null and leads to the CODE_128 retry.
            bitmap = buildBarcodeBitmap(data, format, 1450, 250);

            // fall back to CODE_128 when the data does not fit the chosen format
            if (bitmap == null) {
                bitmap = buildBarcodeBitmap(data, BarcodeFormat.CODE_128, 1450, 250);
            }

            barcodeImg.setImageBitmap(bitmap);


        } catch (WriterException e) {
            // the barcode image stays empty
        }

        // The barcode image view is zoom level wide and 0.15 of it tall, so the ImageView's
        // default scale type fits the 1450x250 bitmap inside that box.
        LinearLayout.LayoutParams barcodeImgP = new LinearLayout.LayoutParams((int)(activity.getZoomLevel()), (int) (0.15*activity.getZoomLevel()));
        barcodeImgP.gravity = Gravity.CENTER;

        barcodeImg.setLayoutParams(barcodeImgP);
        secondFrame.addView(barcodeImg);

        barcodeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag stops repeated taps from stacking several popups; the popup is told to
                // show its "POINT" variant through the TYPE argument.
                if(!dialogShown) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    pointDialog = PointPopupFragment.newInstance();
                    Bundle args = new Bundle();
                    args.putString("TYPE", "POINT");
                    pointDialog.setArguments(args);

                    pointDialog.show(ft, "Tag");
                    dialogShown = true;
                }
            }
        });


        second.addView(secondFrame);


        FrameLayout line2 = new FrameLayout(this.getActivity());
        LinearLayout.LayoutParams line2P = new LinearLayout.LayoutParams((int)(activity.getZoomLevel()), (1));
        line2.setLayoutParams(line2P);
        line2.setBackgroundColor(Color.parseColor("#c8c7cc"));

        second.addView(line2);

        // The button images are loaded from the same common folder and scaled by the same factor
        // as the card background.
        Bitmap bitmap =  DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "point/point_btn_history_2.png").getAbsolutePath());
        if(activity.getScrollY() != 1.0f){
            bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth()*activity.getScrollY(), bitmap.getHeight()*activity.getScrollY());
        }
        actionButton = new ImageView(this.getActivity());
        actionButton.setImageBitmap(bitmap);
        LinearLayout.LayoutParams actionButtonP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionButtonP.topMargin = (int) (0.018*activity.getZoomLevel());
        actionButton.setLayoutParams(actionButtonP);
        second.addView(actionButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle arg = new Bundle();
                // The history button opens the point history page the activity holds,
                // marked with ACCESS "1".
                arg.putString("MOVE_URL", activity.pointHistoryUrl);
                arg.putString("ACCESS", "1");

                fragmentListener.onFragmentAction(fragmentTag,"move_web",arg);
            }
        });


        Bitmap bitmap2 =  DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "point/point_btn_exchange.png").getAbsolutePath());
        if(activity.getScrollY() != 1.0f){
            bitmap2 = CommonMethod.scaleBitmap(bitmap2, bitmap2.getWidth()*activity.getScrollY(), bitmap2.getHeight()*activity.getScrollY());
        }
        // The actionButton field is reassigned here, so after the build it refers to the exchange
        // button and not the history button.
        actionButton = new ImageView(this.getActivity());
        actionButton.setImageBitmap(bitmap2);
        LinearLayout.LayoutParams actionButtonP2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionButtonP2.topMargin = (int) (0.032 * activity.getZoomLevel());
        actionButton.setLayoutParams(actionButtonP2);
        second.addView(actionButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle arg = new Bundle();
                // Unlike the history button, this action passes no ACCESS value, only the exchange
                // URL from AppConfig.
                arg.putString("MOVE_URL", AppConfig.getInstance().getPointExchangeUrl());

                fragmentListener.onFragmentAction(fragmentTag,"move_web",arg);
            }
        });


        // A swipe waits 2000 ms and then, unless a refresh is already running, sets refreshing and
        // asks the activity to fetch data again; further swipes fetch nothing until
        // refreshPointView clears the flag.
        refreshLayout.setRefreshing(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (!refreshing) {
                            refreshing = true;
                            activity.fetchInitialData();
                        }

                    }
                }, 2000);
            }

        });
    }

    /**
     * Returns null for null contents or when the writer rejects the contents for the format with
     * IllegalArgumentException, which is what triggers the CODE_128 fallback; a WriterException is
     * passed on to the caller.
     */
    private Bitmap buildBarcodeBitmap(String contents,
                                      BarcodeFormat format,
                                      int desiredWidth,
                                      int desiredHeight) throws WriterException {
        if (contents == null) {
            return null;
        }

        Map<EncodeHintType, Object> hints = null;
        // A hints map is created only when getEncodingHint asks for UTF-8, so plain ASCII data is
        // encoded with null hints.
        String encoding = getEncodingHint(contents);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;

        try {
            result = writer.encode(contents, format, desiredWidth, desiredHeight,
                    hints);

        } catch (IllegalArgumentException iae) {
            return null;
        }

        int width = result.getWidth();
        int height = result.getHeight();
        // Pixels are stored row by row at y * width + x; with a width of 1450 the module at x 3, y
        // 2 lands at index 2903.
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Set modules become opaque black and unset ones opaque white.
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Opaque ARGB colours used for the barcode pixels.
     */
    private static  int WHITE = 0xFFFFFFFF;
    private static int BLACK = 0xFF000000;

    // UTF-8 is only needed when the text has characters beyond Latin-1
    private static String getEncodingHint(final CharSequence contents) {
        // Returns at the first character above 0xFF; "é" (0xE9) still gives null, while any CJK
        // character gives "UTF-8".
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }

        return null;
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String key) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = "PointUnivaDetailFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        activity.showLoadingDialog(true);

        barcodeType = RootActivityImpl.contactConfig.getBarcodeType();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // When the layout is kept from an earlier view creation, it is detached from its old
        // parent first, since Android throws if a view that already has a parent is added again.
        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null)
                parent.removeView(rootLayout);

        } else {
            // The layout and its loader thread are created whenever no layout is held, including
            // when state is restored.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_point_univa_detail, null);
            rootLayout.setBackgroundColor(Color.parseColor("#f2f0eb"));

            // Starts this fragment's run() on a new thread, once for each freshly inflated layout.
            new Thread(this).start();

        }

        return rootLayout;
    }

    @Override
    public void onDestroy() {

        // Nulling rootLayout also makes the polling runnable in run() stop at its next check.
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }


        super.onDestroy();

    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        if (activity != null) {
            // Resets activity state each time the fragment returns to the front, then sets the
            // navigation buttons: an indexed icon and listener when an index is set (0 or more),
            // otherwise the default left icon 0 and right icon 2.
            activity.clearPendingFlag();
            activity.callAttempts = 2;
            if (activity.fragmentV2!=null) {
                if (leftButtonIndex >= 0) {
                    activity.fragmentV2.setNavIcon(leftButtonIndex,0);
                    activity.fragmentV2.setNavClickListener(leftButtonIndex,0);
                } else {
                    activity.fragmentV2.setLeftNavIcon(0);
                    activity.fragmentV2.setLeftClickListener(0);
                }
                if (rightButtonIndex >= 0) {
                    activity.fragmentV2.setNavIcon(rightButtonIndex,1);
                    activity.fragmentV2.setNavClickListener(rightButtonIndex,1);
                } else {
                    activity.fragmentV2.setRightNavIcon(2);
                    activity.fragmentV2.setRightClickListener(2);
                }
            }
            // The main fragment selects all and the fragment is marked visible only when a main
            // fragment exists.
            if (activity.mainFragment!=null) {
                activity.mainFragment.selectAll();
                activity.setFragmentVisible(true);
            }
        }
    }

    @Override
    public void onStart() {

        super.onStart();
    }


    // waits briefly, then builds the view on the main thread once the point data has loaded
    @Override
    public void run() {
        try {
            // Gives the point data request time to finish before the check below; if it has not
            // finished by then the check is repeated on the main thread until it has.
            Thread.sleep(400);


            // View work has to happen on the main thread, so the check and the build are posted to
            // the main looper's Handler.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Stops polling once onDestroy has cleared the layout, so views are never
                    // built into a destroyed fragment.
                    if (rootLayout == null) {
                        return;
                    }
                    // The view is built only after a "200" result and while no refresh is running;
                    // otherwise the check is repeated after the same wait.
                    if (RootActivityImpl.univaPointCard.code.equals("200") && !refreshing) {
                        // After a successful build the runnable is not posted again, so each
                        // started thread builds the view at most once.
                        buildPointView();
                        activity.showLoadingDialog(false);
                    } else {
                        mainHandler.postDelayed(this, 400);
                    }
                }
            });




        } catch (Exception e) {
            // Catches the InterruptedException that Thread.sleep can throw and prints it.
            e.printStackTrace();
        }

    }

    // Codabar data needs A-D start and stop characters
    private String ensureCodabarGuards(String s) {
        // The end is checked before the start; "AB12" gets "A" appended to become "AB12A" and
        // keeps its leading "A", while "12345" becomes "A12345A".
        String last = s.substring(s.length() - 1);
        if (!last.matches("^[A-D]$")) {
            s += "A";
        }

        String first = s.substring(0, 1);
        if (!first.matches("^[A-D]$")) {
            s = "A" + s;
        }

        return s;
    }


    public void refreshPointView() {

        // Updates the views that buildPointView created in place, each behind a null check so the
        // call does nothing to views that have not been built yet. The background choice and label
        // text follow the same rules as in buildPointView.
        String number = RootActivityImpl.univaPointCard.getCardNumber();

        File cardBackgroundFile;
        if (number.equals("")) {
            cardBackgroundFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "point/point_card_bg_un_noframe.png");

        }else{
            cardBackgroundFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "point/point_card_bg_un.png");
        }


        Bitmap cardBackgroundBitmap = DensityImageLoader.loadBitmap(cardBackgroundFile.getAbsolutePath());

        if(activity.getScrollY() != 1.0f){
            cardBackgroundBitmap = CommonMethod.scaleBitmap(cardBackgroundBitmap,
                    cardBackgroundBitmap.getWidth()*activity.getScrollY(),
                    cardBackgroundBitmap.getHeight()*activity.getScrollY());
        }

        if (cardImage != null) cardImage.setImageBitmap(cardBackgroundBitmap);


        // With no card number, both labels are cleared with this empty string or with a literal
        // empty string.
        String data = "";

        if (!RootActivityImpl.univaPointCard.getCardNumber().equals("")) {


            // When a date part is missing, the expiry label is not touched and keeps whatever text
            // it showed before.
            if (RootActivityImpl.univaPointCard.getYear() != null &&
                    RootActivityImpl.univaPointCard.getMonth() != null &&
                    RootActivityImpl.univaPointCard.getDay() != null) {
                expiryYear = RootActivityImpl.univaPointCard.getYear() + resources.getString(R.string.date_year);
                expiryMonth = RootActivityImpl.univaPointCard.getMonth() + resources.getString(R.string.date_month);

                expiryText = expiryYear + expiryMonth + "末で無効となるポイント";


                if (expiryView != null) {
                    String s = "";
                    s += expiryYear + expiryMonth;
                    s += "末で無効となるポイント";



                    expiryView.setText(s);
                }
            }

            if (pointsView != null) {
                pointsView.setText(RootActivityImpl.univaPointCard.getExpirePoint() + "P");
            }

        }else{

            if (pointsView != null) {
                pointsView.setText("");
            }

            if (expiryView != null) {
                expiryView.setText(data);
            }

        }


        if (pointText != null) {
            pointText.setText(RootActivityImpl.univaPointCard.getCurrentPoint());
        }

        // Stops the swipe spinner and clears the flag, which lets the next swipe fetch again and
        // lets a waiting poll in run() go on to build the view.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        refreshing = false;


    }

}
