/*
 * Shows a full-screen dialog for one used coupon. It displays the coupon title, today's date, a
 * live clock, one or two barcodes built from the coupon's codes, a countdown of remaining
 * validity, and two controls that close the dialog. onCreate finds the coupon by the "COUPON_ID"
 * argument, restores or creates a per-coupon expiry instant kept through AppPreferences, and picks
 * the start and end dates by coupon type. It then calls buildLayout, which builds the whole view
 * tree in code and starts a once-per-second tick on a main-thread handler. The tick reads the
 * fields set earlier (expireTime, startMillis, timeOffset, endDate), refreshes the countdown until
 * it reaches zero, and then notifies the listener; onDestroyView stops it.
 */
package jp.gartador.yuzen.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;
import app.model.CouponDataParser.CouponType;
import app.model.CouponDataParser.UsedCoupon;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

/**
 * Callers create it with newInstance and must attach an arguments Bundle holding an int under
 * "COUPON_ID" before onCreate runs. They should also call setListener, because both close controls
 * call the listener directly.
 */
public class CouponBarcodeDialog extends DialogFragment {

    /**
     * Callbacks to the host. onDismissRequested is called with false by both close controls.
     * onCountdownEnded fires at most once, on the first tick whose shown remaining time is zero or
     * less.
     */
    public interface CouponBarcodeListener {
        void onDismissRequested(boolean status);
        void onCountdownEnded();
    }

    /**
     * buildLayout does not start the tick when this is non-null. onDestroyView cancels and clears
     * it.
     */
    Timer timer = null;
    private Dialog dialog;
    private RootActivityImpl activity;
    Resources resources;

    /* クーポン残り時間 */
    private CouponBarcodeListener listener;
    /**
     * Last countdown text written to countdownView, in HH:MM:SS form.
     */
    public String remainingText;
    /**
     * expireTime minus the current time, recomputed on every tick. It goes negative once the
     * expiry instant has passed.
     */
    public long remainingMillis;
    /**
     * Candidate remaining time used when an end date exists. It is either the stored value from
     * activity.amountByCode or the deadline computed from tickOffset, and is shown only when it is
     * smaller than remainingMillis.
     */
    public long displayMillis;
    /**
     * Value actually shown on the latest tick. The finish check compares it with zero.
     */
    public long lastMillis;
    /**
     * Expiry instant in epoch milliseconds, read from activity.lastClickTimes for this coupon id.
     */
    public long expireTime;
    /**
     * "H:M" offset from the app settings, added to the moment the coupon is first opened.
     */
    public String baseTime;
    private Date startDate;
    private Date endDate;

    /* ハンドラー */
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable tickRunnable;
    /**
     * -1 means "no coupon": the lookup is skipped and coupon stays null.
     */
    int couponId = 0;

    /**
     * Guards onCountdownEnded so it is delivered only once.
     */
    Boolean finished = Boolean.FALSE;

    /**
     * Value read from activity.amountByCode for this coupon. When it is nonzero it is truncated to
     * long and used as displayMillis; at 0.0 the tick falls back to the deadline computed from
     * deadlineOffset.
     */
    public double discountRate = 0.0;

    /**
     * startMillis minus timeOffset, recomputed on every tick.
     */
    private long deadlineOffset = 0L;
    /**
     * Current time minus (stored app time minus coupon current time). It is set only when endDate
     * is non-null.
     */
    long timeOffset;
    /**
     * Grows by 1000 on each fallback tick, so displayMillis = deadlineOffset - tickOffset loses
     * one second per tick.
     */
    long tickOffset;
    /**
     * endDate in epoch milliseconds, set only when endDate is non-null.
     */
    public long startMillis;

    /**
     * Serialized map of coupon id to Double, read from getEndTimeCoupon. An empty string means
     * nothing is stored.
     */
    String savedTimesJson;

    /* View */
    FrameLayout barcodeContainer;
    TextView dateView;
    TextView clockView;
    TextView barcodeText;
    TextView barcodeTextSecondary;
    TextView validLabel;
    TextView countdownView;
    TextView noteView;
    TextView hideText;
    TextView validTimeView;

    /**
     * Stays null when no used coupon matches couponId. buildLayout and the bitmap builders
     * dereference it, so a match is required.
     */
    UsedCoupon coupon;

    public static CouponBarcodeDialog newInstance() {
        return new CouponBarcodeDialog();
    }

    public void setListener(CouponBarcodeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a RootActivityImpl. Its lastClickTimes, amountByCode, appId and scale
        // values are all read below.
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();

        // The dialog is fully built here, and onCreateDialog only returns it. This is why
        // buildLayout, called at the end of onCreate, can already find the views of the content
        // layout.
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Window features must be requested before setContentView, which is called a few lines
        // below.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Lets the barcode show over the lock screen and keeps the screen on while the dialog is
        // up.
        dialog.getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_coupon_barcode);

        // Marks a dialog as open on the activity. Both close controls set this back to false.
        CommonMethod.setDialogOpen(activity, true);

        Bundle args = getArguments();

        // The first used coupon with a matching id wins; later duplicates are ignored.
        couponId = args.getInt("COUPON_ID");
        if(couponId != -1) {
            for (UsedCoupon couponItem : RootActivityImpl.couponStore.getUsedCoupons()) {
                if(couponItem.getId() != couponId) continue;
                coupon = couponItem;
                break;
            }
        }

        // AppPreferencesからlastClickTimesを取得して復元
        String savedTimesJson = AppPreferences.getInstance(getContext()).getEndTime(activity.appId);
        // An empty string means nothing is stored, and the current map is kept. Otherwise the
        // stored map (coupon id to epoch millis) replaces it wholesale.
        if (!savedTimesJson.isEmpty()) {
            activity.lastClickTimes = new Gson().fromJson(savedTimesJson, new TypeToken<HashMap<Integer, Long>>() {}.getType());
        }

        /* クーポンの有効期限を算出して保存 */
        if(activity.lastClickTimes == null || !activity.lastClickTimes.containsKey(this.couponId)) {
            // This runs only when no expiry is stored for this coupon. The expiry is fixed on
            // first display, and reopening keeps counting down toward the same instant.
            Date today = new Date();
            baseTime = RootActivityImpl.appSettings2.getCouponValidTime();
            // baseTime must look like "H:M". A missing colon or non-numeric parts throw here.
            // Example: "1:30" gives hour 1 and minute 30, so expireMillis = now + 5,400,000 ms.
            String[] parts = baseTime.split(":");
            int hour = Integer.valueOf(parts[0]);
            int minute = Integer.valueOf(parts[1]);
            // Calendar.add in GMT has no daylight-saving shifts, so each added hour is exactly
            // 3,600,000 ms of epoch time.
            Calendar expireAt = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
            expireAt.setTime(today);
            expireAt.add(Calendar.HOUR_OF_DAY, hour);
            expireAt.add(Calendar.MINUTE, minute);
            Long expireMillis = expireAt.getTime().getTime();

            // The whole map is written back, so the new entry survives into later dialog
            // instances.
            activity.lastClickTimes.put(this.couponId, expireMillis);
            AppPreferences.getInstance(getContext()).setEndTime(activity.appId, activity.lastClickTimes.toString());
        }

        if (coupon != null) {
            activity.sendJsonArrayEvent("coupon", String.valueOf(coupon.getId()));

            CouponType type = coupon.getCoupon().getType();

            // These four types count from the used coupon's own created and expiry dates. Every
            // other type uses the coupon template's expiration range.
            if (type == CouponType.COUPON_BIRTH ||
                    type == CouponType.COUPON_STAMP ||
                    type == CouponType.COUPON_INSTALL ||
                    type == CouponType.COUPON_INTRODUCE) {
                startDate = coupon.getCreated();
                endDate = coupon.getExpiry();
                // When created equals expiry, endDate is cleared. The tick then counts only toward
                // expireTime. Example: created 10:00 and expiry 10:00 give endDate null.
                if(endDate != null && startDate.compareTo(endDate) == 0) endDate = null;
            } else {
                startDate = coupon.getCoupon().getExpirationStart();
                endDate = coupon.getCoupon().getExpirationEnd();
            }
        }
        
        // Must run last, because layout and tick setup read coupon, startDate, endDate and
        // lastClickTimes set above.
        buildLayout();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns the dialog already built in onCreate; no new dialog is made per call.
        return dialog;
    }

    @Override
    public void onDestroyView() {
        /*  タイマーを解除  */
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if(handler != null) {
            if(tickRunnable != null) {
                handler.removeCallbacks(tickRunnable);
                tickRunnable = null;
            }
            // buildLayout re-creates the handler if it is null, but buildLayout runs only from
            // onCreate.
            handler = null;
        }

        super.onDestroyView();

        // Clears an activity-wide flag when the dialog's view goes away.
        RootActivityImpl.isRefreshing = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        /*  戻るキーを無効にする */
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener(){
            @Override
            public boolean onKey(DialogInterface dialog, int code, KeyEvent event) {
                if (code == KeyEvent.KEYCODE_BACK) {
                    return true;
                }else {
                    return false;
                }
            }
        });
    }

    /**
     * Encodes text with ZXing and paints it into an ARGB bitmap. It returns null for null text, or
     * when the writer rejects the content for the format; callers use that null to fall back from
     * EAN-13 to CODE_128. Dark modules are green (0,128,0) when the coupon's color flag is "1",
     * and black otherwise. Light modules are white. The bitmap takes the matrix's size rather than
     * the requested width and height.
     */
    private Bitmap buildBarcodeBitmap(String text, BarcodeFormat format, int width, int height) throws WriterException {
        if (text == null) return null;

        //★エンコーディングの自動判定
        String encoding = getEncodingHint(text);
        Map<EncodeHintType, Object> hints = null;
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix matrix = null;
        try {
            matrix = writer.encode(text, format, width, height, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }

        int bmWidth = matrix.getWidth();
        int bmHeight = matrix.getHeight();
        // Row-major layout: pixel (x, y) sits at y * bmWidth + x, matching the stride of bmWidth
        // given to setPixels.
        int[] pixels = new int[bmWidth * bmHeight];
        for (int y = 0; y < bmHeight; y++) {
            int offset = y * bmWidth;
            for (int x = 0; x < bmWidth; x++) {
            	/*色の設定*/
            	if (coupon.getBarcodeColorFlag().equals("1")) {
            		pixels[offset + x] = matrix.get(x, y) ?
                            Color.rgb(0, 128, 0) : Color.WHITE;
            	} else {
            		pixels[offset + x] = matrix.get(x, y) ?
                        Color.BLACK : Color.WHITE;
            	}
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, bmWidth, 0, 0, bmWidth, bmHeight);
        return bitmap;
    }

    /**
     * Same as buildBarcodeBitmap except for color under flag "1": dark modules are green only when
     * the coupon has no barcode1, and black otherwise. Example: with both barcodes and flag "1",
     * the first barcode is green and this second one is black.
     */
    private Bitmap buildBarcodeBitmapAlt(String text, BarcodeFormat format, int width, int height) throws WriterException {
        if (text == null) return null;

        //★エンコーディングの自動判定
        String encoding = getEncodingHint(text);
        Map<EncodeHintType, Object> hints = null;
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix matrix = null;
        try {
            matrix = writer.encode(text, format, width, height, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }

        int bmWidth = matrix.getWidth();
        int bmHeight = matrix.getHeight();
        int[] pixels = new int[bmWidth * bmHeight];
        for (int y = 0; y < bmHeight; y++) {
            int offset = y * bmWidth;
            for (int x = 0; x < bmWidth; x++) {
            	/*色の設定*/
            	if (coupon.getBarcodeColorFlag().equals("1")) {
            		if(coupon.getBarcode1() == null) {
                		pixels[offset + x] = matrix.get(x, y) ?
                                Color.rgb(0, 128, 0) : Color.WHITE;
            		} else {
            			pixels[offset + x] = matrix.get(x, y) ?
                                Color.BLACK : Color.WHITE;
            		}
            	} else {
                    pixels[offset + x] = matrix.get(x, y) ?
                            Color.BLACK : Color.WHITE;
            	}
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, bmWidth, 0, 0, bmWidth, bmHeight);
        return bitmap;
    }

    /**
     * Returns "UTF-8" as soon as any character is above 0xFF, meaning outside ISO-8859-1.
     * Otherwise, including for empty text, it returns null. Example: text starting with "ク"
     * returns "UTF-8" on the first character.
     */
    private static String getEncodingHint(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    
    /**
     * Builds the card in code. Sizes and margins are fractions of activity.getZoomLevel(). Text
     * sizes scale by getScrollY() / baseScale. The countdown tick is started partway through.
     * Requires coupon to be non-null.
     */
    private void buildLayout() {
        float dipF = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        // Pixel unit used for padding. Example: scrollY 1.0, density 3.0 and baseScale 1.0 give
        // dip = 3, so a padding of 10 * dip is 30 px. A product below 1 truncates to 0, and that
        // padding becomes zero.
        int dip = (int)((activity.getScrollY() * dipF) / activity.baseScale);

        barcodeContainer = (FrameLayout)dialog.findViewById(R.id.coupon_barcode);
        ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scrollView1);
        FrameLayout waitFrame = (FrameLayout) scrollView.findViewById(R.id.layout_dialog_frame);

        // The nav-bar image is used only for its height, scaled by getScrollY() when that is not
        // 1.0. Its height becomes the container's top margin, so the content starts below the bar.
        File bg_nav_bar_f = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "nav_bar_bg.png");
        Bitmap bg_nav_bar_f_bitmap = DensityImageLoader.loadBitmap(bg_nav_bar_f.getAbsolutePath());
        Bitmap headerFrame = null;
        if(activity.getScrollY() != 1.0f) {
            headerFrame = CommonMethod.scaleBitmap(bg_nav_bar_f_bitmap, bg_nav_bar_f_bitmap.getWidth()*activity.getScrollY(), bg_nav_bar_f_bitmap.getHeight()*activity.getScrollY());
         }else{
            headerFrame = bg_nav_bar_f_bitmap;
        }

        LayoutParams frameParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        frameParams.topMargin = headerFrame.getHeight();
        barcodeContainer.setLayoutParams(frameParams);
        // Alpha 51 of 255 is a 20% white wash over the background.
        barcodeContainer.setBackgroundColor(Color.argb(51, 255, 255, 255));

        LayoutParams waitParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        waitParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
        // With two barcodes the card is taller, so it starts higher: 3% of zoom level instead of
        // 5%.
        if(coupon.getBarcode1() != null && coupon.getBarcode2() != null) {
            waitParams.topMargin = (int)(activity.getZoomLevel() * 0.03);
        } else {
            waitParams.topMargin = (int)(activity.getZoomLevel() * 0.05);
        }
        waitFrame.setLayoutParams(waitParams);

        FrameLayout parentFrame = new FrameLayout(getActivity());
        LayoutParams parentParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        parentFrame.setPadding(10 * dip, 15 * dip, 10 * dip, 10 * dip);
        parentFrame.setLayoutParams(parentParams);
        
        FrameLayout frameLayout = new FrameLayout(getActivity());
        LayoutParams layoutParams;
        if(coupon.getBarcode1() != null && coupon.getBarcode2() != null) {
        	// Example at zoom level 1080: the card is 972 px wide, and 1512 px tall with two
        	// barcodes or 1296 px with one.
        	layoutParams = new LayoutParams((int)(activity.getZoomLevel() * 0.90), (int)(activity.getZoomLevel() * 1.40));
        } else {
        	layoutParams = new LayoutParams((int)(activity.getZoomLevel() * 0.90), (int)(activity.getZoomLevel() * 1.20));
        }
        frameLayout.setLayoutParams(layoutParams);
        frameLayout.setBackground(getResources().getDrawable(R.drawable.bg_dialog_coupon_barcode));

        FrameLayout couponName = new FrameLayout(getActivity());
        couponName.setLayoutParams(new LayoutParams((int)(activity.getZoomLevel() * 0.90), (int)(activity.getZoomLevel() * 0.40)));
        couponName.setBackground(getResources().getDrawable(R.drawable.bg_header_coupon_barcode));

        TextView couponNameText = new TextView(getActivity());
        LayoutParams cnTextParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        cnTextParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
        couponNameText.setLayoutParams(cnTextParams);
        couponNameText.setMaxLines(2);
        // Fixed at two lines, so the header keeps the same height for short and long titles.
        couponNameText.setLines(2);
        couponNameText.setTextSize((28  * activity.getScrollY()) / activity.baseScale);
        couponNameText.setLineSpacing(1.3F, 1.3F);
        couponNameText.setTypeface(Typeface.DEFAULT_BOLD);
        couponNameText.setTextColor(Color.rgb(255, 255, 255));
        String couponName2 = "";
        // Titles longer than 20 characters keep their first 20 and get "..." added. Example: a
        // 25-character title shows as 23 characters. A title of exactly 20 is shown unchanged.
        if(coupon.getCoupon().getTitle().length() > 20) {
            couponName2 = coupon.getCoupon().getTitle().substring(0, 20);
            couponName2 += "...";
        } else {
            couponName2 = coupon.getCoupon().getTitle();
        }
        couponNameText.setText(couponName2);
        int cnPading = 25 * dip;
        couponNameText.setPadding(cnPading, cnPading, cnPading, cnPading);
        couponName.addView(couponNameText);
        frameLayout.addView(couponName);

        FrameLayout timeFrame = new FrameLayout(getActivity());
        LayoutParams timeFrameParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        timeFrameParams.topMargin = (int)(activity.getZoomLevel() * 0.35);
        timeFrame.setLayoutParams(timeFrameParams);

        FrameLayout dateFrame = new FrameLayout(getActivity());
        LayoutParams dateParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        dateParams.topMargin = (int)(activity.getZoomLevel() * 0.06);
        dateFrame.setLayoutParams(dateParams);

        this.dateView = new TextView(getContext());
        LayoutParams couponDateParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        couponDateParams.leftMargin = (int)(activity.getZoomLevel() * 0.19);
        couponDateParams.topMargin = (int)(activity.getZoomLevel() * 0.025);
        this.dateView.setLayoutParams(couponDateParams);
        this.dateView.setTextSize((16  * activity.getScrollY()) / activity.baseScale);
        this.dateView.setTypeface(Typeface.DEFAULT_BOLD);
        this.dateView.setTextColor(Color.rgb(0, 0, 0));
        // Month and day with Japanese unit markers, for example "03月07日". The date is taken once
        // and does not roll over while the dialog is open.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日",Locale.getDefault());
		String currentDate = dateFormat.format(new Date());
		this.dateView.setText(currentDate);
        dateFrame.addView(dateView);

        this.clockView = new TextView(getContext());
        LayoutParams clockParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        clockParams.leftMargin = (int)(activity.getZoomLevel() * 0.41);
        this.clockView.setLayoutParams(clockParams);
        this.clockView.setTextSize((28  * activity.getScrollY()) / activity.baseScale);
        this.clockView.setTypeface(Typeface.DEFAULT_BOLD);
        this.clockView.setTextColor(Color.rgb(0, 0, 0));
        dateFrame.addView(clockView);

        /* タイマー開始 */
        if (timer != null) {
            return;
        }
        // Unboxes the entry that onCreate made sure exists for this coupon.
        expireTime = activity.lastClickTimes.get(this.couponId);

        savedTimesJson = AppPreferences.getInstance(getContext()).getEndTimeCoupon(activity.appId);
        if (!savedTimesJson.isEmpty()) {
            // Replaces the activity's coupon-id to Double map. The tick reads it every second.
            activity.amountByCode = new Gson().fromJson(savedTimesJson, new TypeToken<HashMap<Integer, Double>>() {}.getType());
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        // Example: stored app time 10,000, coupon current time 4,000, now 100,000. Then endCalc =
        // 6,000 and timeOffset = 94,000. With startMillis 200,000, each tick computes
        // deadlineOffset = 106,000.
        if (endDate != null) {
            startMillis = endDate.getTime();

            Date endJustDate = coupon.getCurrentTime();
            // Falls back to now when the coupon carries no current time. endCalc is then the
            // stored app time minus now.
            if(endJustDate == null) endJustDate = cal.getTime();
            long endSevenPmTime = endJustDate.getTime();

            long endExpireTime = AppPreferences.getInstance(activity.getApplicationContext()).getTimeApp(activity.appId);
            long endCalc = endExpireTime - endSevenPmTime;
            long endTime = cal.getTime().getTime();
            timeOffset = endTime - endCalc;
        }

        // onDestroyView may have set the handler to null.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        // Runs first through handler.post, then reschedules itself every 1000 ms until the
        // countdown ends or onDestroyView removes it.
        tickRunnable = new Runnable() {
            int tickCount = 0;

            @Override
            public void run() {
                // Without an end date, the countdown only tracks the expiry fixed in onCreate.
                if(endDate == null) {
                    long currentMillis = (new Date()).getTime();
                    remainingMillis = expireTime - currentMillis;

                    // Example: 5,025,000 ms gives 1 h, 83 - 60 = 23 min and 5025 - 4980 = 45 s, so
                    // "01:23:45". Hours do not wrap at 24. Negative values give negative fields,
                    // and the finish check stops the loop on that same tick.
                    remainingText = String.format("%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(remainingMillis),
                            TimeUnit.MILLISECONDS.toMinutes(remainingMillis) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remainingMillis)),
                            TimeUnit.MILLISECONDS.toSeconds(remainingMillis) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remainingMillis)));

                    lastMillis = remainingMillis;

                    countdownView.setText(remainingText);
                } else {
                    // The countdown is refreshed here whether or not remaining-time data was
                    // saved; without it, no stored rate is used.
                    if (endDate != null) {

                        long currentMillis = (new Date()).getTime();
                        remainingMillis = expireTime - currentMillis;

                        deadlineOffset = startMillis - timeOffset;

                        // A stored value for this coupon takes priority and is truncated to whole
                        // milliseconds.
                        if(activity.amountByCode != null && activity.amountByCode.get(couponId) != null) {
                            discountRate = activity.amountByCode.get(couponId);
                            displayMillis = (long)discountRate;
                        }

                        // Example: deadlineOffset 106,000 and remainingMillis 500,000. The first
                        // tick shows 105,000, the second 104,000, and so on. When deadlineOffset
                        // is not below remainingMillis, the plain time to expiry is shown.
                        if(discountRate == 0.0) {
                            if(deadlineOffset < remainingMillis) {
                                tickOffset += 1000L;
                                displayMillis = deadlineOffset - tickOffset;
                            } else {
                                displayMillis = remainingMillis;
                            }
                        }

                        // 短い方の残り時間を表示する
                        if(displayMillis < remainingMillis) {
                            // Example: remainingMillis 600,000 and displayMillis 300,000 show
                            // "00:05:00" with lastMillis 300,000. On a tie the else branch runs
                            // with the same value.
                            remainingText = String.format("%02d:%02d:%02d",
                                    TimeUnit.MILLISECONDS.toHours(displayMillis),
                                    TimeUnit.MILLISECONDS.toMinutes(displayMillis) -
                                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(displayMillis)),
                                    TimeUnit.MILLISECONDS.toSeconds(displayMillis) -
                                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(displayMillis)));

                            lastMillis = displayMillis;
                        } else {
                            remainingText = String.format("%02d:%02d:%02d",
                                    TimeUnit.MILLISECONDS.toHours(remainingMillis),
                                    TimeUnit.MILLISECONDS.toMinutes(remainingMillis) -
                                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remainingMillis)),
                                    TimeUnit.MILLISECONDS.toSeconds(remainingMillis) -
                                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remainingMillis)));

                            lastMillis = remainingMillis;
                        }

                        countdownView.setText(remainingText);
                    }
                }

                // lastMillis is set on every branch above, so this tests the value just shown. The
                // listener is called once, and returning without postDelayed ends the loop, which
                // leaves the clock at its last value.
                if (lastMillis <= 0 && !finished) {
                    finished = Boolean.TRUE;
                    if (listener != null) {
                        listener.onCountdownEnded();
                    }

                    handler.removeCallbacks(tickRunnable);
                    tickRunnable = null;
                    return;
                }

                // The clock updates after the countdown, so both refresh on the same one-second
                // beat.
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss",Locale.getDefault());
                String currentTime = timeFormat.format(new Date());
                clockView.setText(currentTime);
                handler.postDelayed(this, 1000);
            }
        };

        // Posting only queues the first tick. It runs after this main-thread call finishes, by
        // which point countdownView and clockView below have been assigned.
        handler.post(tickRunnable);

        timeFrame.addView(dateFrame);

        // barcode1 is tried as EAN-13 first. If the writer rejects it (for example, letters in the
        // text), it falls back to CODE_128. A WriterException leaves the image empty. The size is
        // fixed at a 1450 x 250 request.
        if(coupon.getBarcode1() != null) {
        	FrameLayout barcodeLayout = new FrameLayout(getActivity());
            LayoutParams barcodeParams = new LayoutParams((int)(activity.getZoomLevel() * 0.70), (int)(activity.getZoomLevel() * 0.40));
            barcodeParams.gravity = Gravity.CENTER_HORIZONTAL;
            barcodeParams.topMargin = (int)(activity.getZoomLevel() * 0.01);
            barcodeLayout.setLayoutParams(barcodeParams);

            String barcodeString = coupon.getBarcode1();
            ImageView barcode = new ImageView(getActivity());
            try {
                Bitmap bitmap = buildBarcodeBitmap(barcodeString, BarcodeFormat.EAN_13, 1450, 250);
                if (bitmap == null) {
                    bitmap = buildBarcodeBitmap(barcodeString, BarcodeFormat.CODE_128, 1450, 250);
                }
                barcode.setImageBitmap(bitmap);
            } catch (WriterException e) {
            }

            LayoutParams imageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            imageParams.gravity = Gravity.CENTER_HORIZONTAL;
            imageParams.topMargin = (int)(activity.getZoomLevel() * 0.055);
            barcode.setLayoutParams(imageParams);

            barcodeLayout.addView(barcode);
            timeFrame.addView(barcodeLayout);

            barcodeText = new TextView(getActivity());
	        LayoutParams barcodeTextParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	        barcodeTextParams.gravity = Gravity.CENTER;
	        // The human-readable code sits under the barcode image, at 20% of zoom level.
	        barcodeTextParams.topMargin = (int)(activity.getZoomLevel() * 0.20);
	        barcodeText.setLayoutParams(barcodeTextParams);
	        barcodeText.setTextSize((16  * activity.getScrollY()) / activity.baseScale);
	        barcodeText.setTextColor(Color.rgb(0, 0, 0));
	        barcodeText.setText(barcodeString);
            timeFrame.addView(barcodeText);
        }
        if(coupon.getBarcode2() != null) {
        	FrameLayout barcodeLayout1 = new FrameLayout(getActivity());
            LayoutParams barcodeParams1 = new LayoutParams((int)(activity.getZoomLevel() * 0.70), (int)(activity.getZoomLevel() * 0.40));
            // The second barcode's offset depends on whether a first barcode occupies the space
            // above, and on the zoom-level bands 1440 and 1080. Example: zoom 1080 with both
            // barcodes gives 0.28 * 1080 = 302 px.
            if (coupon.getBarcode1() != null) {
                if(activity.getZoomLevel() >= 1440.0F) {
                	barcodeParams1.topMargin = (int)(activity.getZoomLevel() * 0.30);
                } else if(activity.getZoomLevel() >= 1080.0F) {
                	barcodeParams1.topMargin = (int)(activity.getZoomLevel() * 0.28);
                } else {
                	barcodeParams1.topMargin = (int)(activity.getZoomLevel() * 0.23);
                }
            } else {
                if(activity.getZoomLevel() >= 1440.0F) {
                     barcodeParams1.topMargin = (int)(activity.getZoomLevel() * 0.09);
                } else if(activity.getZoomLevel() >= 1080.0F) {
                     barcodeParams1.topMargin = (int)(activity.getZoomLevel() * 0.06);
                } else {
                    barcodeParams1.topMargin = (int)(activity.getZoomLevel() * 0.01);
                }
            }
          	barcodeParams1.gravity = Gravity.CENTER_HORIZONTAL;
          	barcodeLayout1.setLayoutParams(barcodeParams1);

            String barcodeString1 = coupon.getBarcode2();
            ImageView barcodeView1 = new ImageView(getActivity());
            try {
                // Uses the Alt builder, so under color flag "1" this barcode is green only when
                // there is no barcode1.
                Bitmap bitmap1 = buildBarcodeBitmapAlt(barcodeString1, BarcodeFormat.EAN_13, 1450, 250);
                if (bitmap1 == null) {
                    bitmap1 = buildBarcodeBitmapAlt(barcodeString1, BarcodeFormat.CODE_128, 1450, 250);
                }
                barcodeView1.setImageBitmap(bitmap1);
            } catch (WriterException e) {
            }

            LayoutParams barcodeImageParams1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            barcodeImageParams1.gravity = Gravity.CENTER_HORIZONTAL;
            barcodeImageParams1.topMargin = (int)(activity.getZoomLevel() * 0.055);
            barcodeView1.setLayoutParams(barcodeImageParams1);
            
            barcodeLayout1.addView(barcodeView1);
            timeFrame.addView(barcodeLayout1);

            barcodeTextSecondary = new TextView(getActivity());
            LayoutParams barcodeTextParams1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            barcodeTextParams1.gravity = Gravity.CENTER;
            // The text drops further (0.34 vs 0.195) when barcode1 sits above.
            if (coupon.getBarcode1() == null) {
            	barcodeTextParams1.topMargin = (int)(activity.getZoomLevel() * 0.195);
            } else {
            	barcodeTextParams1.topMargin = (int)(activity.getZoomLevel() * 0.34);
            }
            barcodeTextSecondary.setLayoutParams(barcodeTextParams1);
            barcodeTextSecondary.setTextSize((16  * activity.getScrollY()) / activity.baseScale);
            barcodeTextSecondary.setTextColor(Color.rgb(0, 0, 0));
            barcodeTextSecondary.setText(barcodeString1);
            timeFrame.addView(barcodeTextSecondary);
        }

        FrameLayout timeFrameLayout = new FrameLayout(getActivity());
        LayoutParams timeFrameLayoutParams = new LayoutParams((int)(activity.getZoomLevel() * 0.90), (int)(activity.getZoomLevel() * 0.13));
        // The dark countdown strip moves down (0.60 vs 0.38) to clear a second barcode.
        if(coupon.getBarcode1() != null && coupon.getBarcode2() != null) {
            timeFrameLayoutParams.topMargin = (int)(activity.getZoomLevel() * 0.60);
        } else {
            timeFrameLayoutParams.topMargin = (int)(activity.getZoomLevel() * 0.38);
        }
        timeFrameLayout.setLayoutParams(timeFrameLayoutParams);
        timeFrameLayout.setBackgroundColor(Color.rgb(33, 33, 33));

        this.validLabel = new TextView(getActivity());
        LayoutParams validLabelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        validLabelParams.gravity = Gravity.LEFT;
        validLabelParams.leftMargin = (int)(activity.getZoomLevel() * 0.15);
        validLabelParams.topMargin = (int)(activity.getZoomLevel() * 0.04);
        this.validLabel.setLayoutParams(validLabelParams);
        this.validLabel.setTextSize((12  * activity.getScrollY()) / activity.baseScale);
        this.validLabel.setTypeface(Typeface.DEFAULT_BOLD);
        this.validLabel.setTextColor(Color.rgb(255, 255, 255));
        this.validLabel.setText("クーポン有効時間");
        timeFrameLayout.addView(validLabel);

        this.countdownView = new TextView(getActivity());
        LayoutParams countdownParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        countdownParams.gravity = Gravity.RIGHT;
        countdownParams.rightMargin = (int)(activity.getZoomLevel() * 0.15);
        // Only at zoom level 1440 or more does the countdown get an extra top offset.
        if(activity.getZoomLevel() >= 1440) {
            countdownParams.topMargin = (int)(activity.getZoomLevel() * 0.01);
        }
        this.countdownView.setLayoutParams(countdownParams);
        this.countdownView.setTextSize((29  * activity.getScrollY()) / activity.baseScale);
        this.countdownView.setTypeface(Typeface.DEFAULT_BOLD);
        this.countdownView.setTextColor(Color.rgb(255, 255, 255));
        timeFrameLayout.addView(countdownView);

        timeFrame.addView(timeFrameLayout);

        noteView = new TextView(getActivity());
        LayoutParams noteParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        noteParams.gravity = Gravity.CENTER;
        noteView.setLayoutParams(noteParams);
        noteParams.leftMargin = (int)(activity.getZoomLevel() * 0.12);
        // The note moves down (0.26 vs 0.135) when both barcodes are shown.
        if(coupon.getBarcode1() != null && coupon.getBarcode2() != null) {
        	noteParams.topMargin = (int)(activity.getZoomLevel() * 0.26);
        } else {
        	noteParams.topMargin = (int)(activity.getZoomLevel() * 0.135);
        }
        noteView.setTextSize((12  * activity.getScrollY()) / activity.baseScale);
        noteView.setTypeface(Typeface.DEFAULT_BOLD);
        noteView.setTextColor(Color.rgb(198, 21, 10));
        noteView.setText(getResources().getString(R.string.dialog_coupon_barcode_note));
        timeFrame.addView(noteView);

        FrameLayout noteLayout = new FrameLayout(getActivity());
        LayoutParams noteLayoutParams = new LayoutParams((int)(activity.getZoomLevel() * 0.75), (int)(activity.getZoomLevel() * 0.15));
        // The hide button is placed at 0.40 of zoom level with both barcodes, and at 0.28
        // otherwise.
        noteLayoutParams.topMargin = (int)(coupon.getBarcode1() != null && coupon.getBarcode2() != null ? activity.getZoomLevel() * 0.40 : activity.getZoomLevel() * 0.28);
        noteLayoutParams.gravity = Gravity.CENTER;
        noteLayout.setLayoutParams(noteLayoutParams);
        noteLayout.setBackground(getResources().getDrawable(R.drawable.bg_button_coupon_barcode));
        // Acts as the hide button. It dismisses the dialog, clears the open flag and reports false
        // to the listener, which must be set.
        noteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                CommonMethod.setDialogOpen(activity, false);
                listener.onDismissRequested(false);
            }
        });

        this.hideText = new TextView(getActivity());
        LayoutParams hTextParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        hTextParams.leftMargin = (int)(activity.getZoomLevel() * 0.225);
        hTextParams.topMargin = (int)(activity.getZoomLevel() * 0.025);
        this.hideText.setLayoutParams(hTextParams);
        this.hideText.setTextSize((16  * activity.getScrollY()) / activity.baseScale);
        this.hideText.setTypeface(Typeface.DEFAULT_BOLD);
        this.hideText.setTextColor(Color.rgb(198, 21, 10));
        this.hideText.setText(getResources().getString(R.string.dialog_coupon_barcode_hide));
        noteLayout.addView(hideText);

        this.validTimeView = new TextView(getActivity());
        LayoutParams vTimeParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        vTimeParams.leftMargin = (int)(activity.getZoomLevel() * 0.2425);
        vTimeParams.topMargin = (int)(activity.getZoomLevel() * 0.08);
        this.validTimeView.setLayoutParams(vTimeParams);
        this.validTimeView.setTextSize((10  * activity.getScrollY()) / activity.baseScale);
        this.validTimeView.setTypeface(Typeface.DEFAULT_BOLD);
        this.validTimeView.setTextColor(Color.rgb(198, 21, 10));
        this.validTimeView.setText(getResources().getString(R.string.dialog_coupon_barcode_valid_time));
        noteLayout.addView(validTimeView);

        timeFrame.addView(noteLayout);
        frameLayout.addView(timeFrame);
        parentFrame.addView(frameLayout);
        waitFrame.addView(parentFrame);

        /* 小窓閉じるボタン */
        Bitmap popupClose = null;
        // The close icon comes from the image directory's "point/" folder and is scaled by
        // getScrollY() when that is not 1.0, like the nav-bar image.
        String popupCloseButton = AppPreferences.getInstance(getContext()).getImageDir() + "point/" + "point_popup_close.png";
        File popupCloseB = new File(popupCloseButton);
        popupClose = DensityImageLoader.loadBitmap(popupCloseB.getAbsolutePath());

        if(activity.getScrollY() != 1.0f) {
            popupClose = CommonMethod.scaleBitmap(popupClose, popupClose.getWidth()*activity.getScrollY(), popupClose.getHeight()*activity.getScrollY());
         }

        ImageView closeButton = new ImageView(getActivity());
        LayoutParams closeButtonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // END gravity pins the close icon to the trailing top corner of waitFrame, over the card.
        closeButtonParams.gravity = Gravity.END;
        closeButton.setLayoutParams(closeButtonParams);
        closeButton.setImageBitmap(popupClose);
        // Performs the same three steps as the hide button: dismiss, clear the open flag, notify
        // with false.
        closeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                CommonMethod.setDialogOpen(activity, false);
                listener.onDismissRequested(false);
            }
        });
        waitFrame.addView(closeButton);

        // The bounce plays on the whole card once it has been built.
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_dialog);
        waitFrame.startAnimation(myFadeInAnimation);
    }
}
