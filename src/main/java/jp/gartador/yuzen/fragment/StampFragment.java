/*
 * Builds and maintains a scrollable stamp card screen: a sheet image with stamp bitmaps placed on
 * a grid, a stamp count bar, optional QR and NFC buttons, and an explanation image and text.
 * onCreateView keeps one root layout and starts this fragment as a Runnable on a new thread. Its
 * run() waits 800 ms and then, on the main thread, rebuilds the column with buildStampView and
 * draws missing cells with drawStamp. drawStamp picks each cell's bitmap from the cell's author
 * string, falling back to a default stamp or asking stampHelper for an image; onImageLoaded caches
 * the result in FileCache, and placeStampBitmap fills the matching cells, found by their STAMP_
 * tags. Grid geometry in columnX, rowY, scale, the label ratios and maxStamps comes from
 * setLayoutGeometry and has to exist before a cell is drawn. NFC, QR and stamp-view results mostly
 * leave through sendAction, actionListener, activity actions and alert dialogs.
 */
package jp.gartador.yuzen.fragment;

import app.model.BeaconNews;
import app.model.ShopSettings;
import app.model.StampDataParser;

import app.api.PalletImageCallbacks;
import nfc.NfcDialogFragment;
import app.qrcode.QRCodeCameraFragment;
import app.storage.FileCache;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortadex.echosdk.EchossLayout;
import com.nortadex.echosdk.EchossManager;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.AnalyticsTracker;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.fragment.necstamp.NECStampView;

public class StampFragment extends AbstractCommonFragment implements Runnable, PalletImageCallbacks.ImageLoadListener, NECStampView.StampCallback, NfcDialogFragment.NfcListener {
    /**
     * Member number label inside stampLayer; clearStampLayer re-adds it after wiping the layer so
     * it survives a stamp reset.
     */
    TextView userIdText;

    /**
     * Set from initNecStamp in onCreateView and from onCustomerNoResult; onStampResult refuses to
     * process stamps while it is false.
     */
    boolean nfcReady = false;

    /**
     * Set only by the SDK's OnInit callback; once true, onResume no longer starts initialisation
     * and onPause no longer stops the auto retry.
     */
    boolean echossReady = false;

    /**
     * Reset on every onStart, so the phone-state permission prompt without a rationale is
     * requested at most once per start.
     */
    boolean permissionRequested = false;

    /**
     * Created in onCreate and shown by showNfcDialog; the alert methods dismiss it first so the
     * two dialogs do not stack.
     */
    private NfcDialogFragment nfcDialog;

    RelativeLayout rootLayout;
    SwipeRefreshLayout refreshLayout;
    RootActivityImpl activity;
    Resources resources;
    LinearLayout stampContainer;
    PalletImageCallbacks stampHelper;
    /**
     * FrameLayout holding the sheet background, the member number and every stamp ImageView and
     * date TextView; it is reused across buildStampView calls, so drawn stamps stay inside it.
     */
    FrameLayout stampLayer = null;
    ImageView explainImage;
    TextView explainText = null;
    LinearLayout unusedLayout = null;
    ImageView qrButton = null;
    ImageView nfcButton = null;
    TextView unusedText;

    LinearLayout countBar;
    TextView countValueText;

    /**
     * layoutKey holds the sheet value looked up in setLayoutGeometry. layoutName holds the rank
     * type last applied, which refreshStampsForLayout compares with the requested one to decide
     * whether the layout must be reloaded.
     */
    String layoutKey, layoutName = null;
    /**
     * Number of cells in the current layout; every drawing loop stops at this count even if more
     * stamps exist.
     */
    int maxStamps;
    /**
     * scale multiplies stamp bitmaps relative to the default stamp image; topOffset is added to
     * top margins and is non-zero only for layouts other than regular.
     */
    double scale, spacing, topOffset;
    /**
     * Fractions of the stamp bitmap's width and height at which the date label is placed, measured
     * from the stamp's top-left corner.
     */
    double imageWidthRatio = 0, imageHeightRatio = 0;
    /**
     * Base coordinates of columns and rows; cell pos sits at column pos % columnX.length and row
     * pos / columnX.length.
     */
    double[] columnX, rowY;
    int baseSize;
    private float screenWidth = 0;
    /**
     * Image ids already requested from stampHelper, so redraws do not send a second request for
     * the same id; it is only cleared in onDestroy.
     */
    ArrayList<String> loadedStampIds = new ArrayList<String>();
    /**
     * Stamp count after the last draw; refreshStamps(false) starts drawing from this index so only
     * newer cells are added.
     */
    int lastStampCount = 0;
    NECStampView stampView;

    /**
     * Guards the completion action in playStampAnimation so it fires once per refresh;
     * refreshStampsForLayout resets it.
     */
    boolean animationEnded = false;

    /**
     * Reads the beacon id after the first dot of an author string, e.g. "beacon.12" gives 12, and
     * returns the stamp id of the beacon news item with that id. It returns -1 when there is no
     * dot or no item matches; a non-numeric segment throws NumberFormatException from
     * Integer.valueOf.
     */
    private int lookupStampId(String cookieValue) {
        if (cookieValue.indexOf(".") == -1) {
            return -1;
        }
        int beaconId = Integer.valueOf(cookieValue.split("\\.")[1]);
        for (BeaconNews.BeaconNewsItem item : RootActivityImpl.beaconData.getItems()) {
            if (item.getBeaconId() == beaconId) {
                return item.getStamp().getStampId();
            }
        }
        return -1;
    }

    /**
     * Accepts strings containing "." or "," or exactly "QR"; anything else, such as "install",
     * yields -1. For "QR" the QR stamp id comes from the card entry at position; otherwise commas
     * become dots and the second segment is parsed, so "qr,7" becomes "qr.7" and gives 7. That id
     * is then mapped to the matching QrStamp's image id from appSession, or -1 if none matches.
     */
    private int lookupQrStampId(String cookieValue, int position) {
        boolean needleConverter = cookieValue.indexOf(".") != -1
            || cookieValue.indexOf(",") != -1
            || cookieValue.equals("QR");
        if (!needleConverter) {
            return -1;
        }
        int qrStampId = cookieValue.equals("QR") ? RootActivityImpl.stampCard.getStamp(position).getQrStampsId() : Integer.valueOf(cookieValue.replace(",", ".").split("\\.")[1]);
        for (ShopSettings.QrStamp qrStamp : RootActivityImpl.appSession.getQrStamps()) {
            if (qrStamp.getId() == qrStampId) {
                return qrStamp.getImageId();
            }
        }
        return -1;
    }

    /**
     * Starts the SDK's auto-retrying initialisation with the session code, passing 3000L as the
     * last argument. Success only flips echossReady. On error a short toast shows the result code
     * and error id while echossReady stays false, so the next onResume tries again.
     */
    private void initEchossSdk() {
        if (!echossReady) {
            EchossManager.initEchossLibAutoRetry(getActivity(), RootActivityImpl.appSession.getNecCode(), false, false, new EchossManager.OnEchossManagerListener() {
                @Override
                public void OnInit(String status, String errorId) {
                    echossReady = true;
                }

                @Override
                public void OnInitError(String resultcode, String errorId) {
                    Toast.makeText(getActivity(), "Failed EchosSDK Initialization!\n[" + resultcode + "] " + errorId, Toast.LENGTH_SHORT).show();
                }
            }, 3000L);
        }
    }

    /**
     * Adds an ImageView tagged STAMP_pos and a date TextView tagged STAMP_TEXT_pos to stampLayer.
     * The bitmap depends on the author string: "install" and "introduce" use fixed files, beacon,
     * StampPlus and QR stamps come from FileCache or an asynchronous request, and anything else
     * gets stamp_nomal.png. When a request is pending, stampBmp stays null, so the ImageView is
     * empty and the label hidden until placeStampBitmap fills them. Returns true only when the
     * last cell's completion animation was started.
     */
    private boolean drawStamp(int pos, boolean animate) {
        // Geometry is loaded lazily from the member's rank type when no layout has been applied
        // yet.
        if (columnX == null || rowY == null) {
            ensureLayoutLoaded();
        }
        int columnCount;
        File stampFile;
        Bitmap stampBmp = null;
        columnCount = columnX.length;
        if (RootActivityImpl.stampCard.getAuthor(pos).equals("install")) {
            stampFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_install.png");
            stampBmp = DensityImageLoader.loadBitmap(stampFile.getAbsolutePath());
        } else if (RootActivityImpl.stampCard.getAuthor(pos).equals("introduce")) {
            stampFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_friends.png");
            stampBmp = DensityImageLoader.loadBitmap(stampFile.getAbsolutePath());
        } else if (RootActivityImpl.stampCard.getAuthor(pos).startsWith("beacon")){
            // Uses the cached bitmap stored under the author string itself, e.g. "beacon.12"; the
            // default stamp covers a cache entry that cannot be read back.
            if (FileCache.readBitmap(getActivity(), RootActivityImpl.stampCard.getAuthor(pos)) != null) {
                stampBmp = FileCache.readBitmap(getActivity(), RootActivityImpl.stampCard.getAuthor(pos));
                if (stampBmp == null) {
                    stampFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
                    stampBmp = DensityImageLoader.loadBitmap(stampFile.getAbsolutePath());
                }
            } else {
                int stampId = lookupStampId(RootActivityImpl.stampCard.getAuthor(pos));
                // A non-positive id means no beacon news item matched, so the default stamp is
                // drawn instead of requesting an image.
                if (stampId <= 0) {
                    stampFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
                    stampBmp = DensityImageLoader.loadBitmap(stampFile.getAbsolutePath());
                } else if (!loadedStampIds.contains(String.valueOf(stampId))) {
                    loadedStampIds.add(String.valueOf(stampId));
                    Integer beaconPicId = null;
                    beaconPicId = Integer.valueOf((RootActivityImpl.stampCard.getAuthor(pos)).split("\\.")[1]);
                    stampHelper.requestImage(getActivity(), String.valueOf(stampId), String.valueOf(beaconPicId));
                }
            }
        } else if (RootActivityImpl.stampCard.getAuthor(pos).equals("StampPlus")){
            if (FileCache.readBitmap(getActivity(), RootActivityImpl.stampCard.getAuthor(pos)) != null) {
                stampBmp = FileCache.readBitmap(getActivity(), RootActivityImpl.stampCard.getAuthor(pos));
                if (stampBmp == null) {
                    stampFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
                    stampBmp = DensityImageLoader.loadBitmap(stampFile.getAbsolutePath());
                }
            } else {
                // StampPlus cells share one image id taken from the session and are requested
                // under the fixed key "StampPlus".
                int stampId = RootActivityImpl.appSession.getNecStampImage();
                if (stampId <= 0) {
                    stampFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
                    stampBmp = DensityImageLoader.loadBitmap(stampFile.getAbsolutePath());
                } else if (!loadedStampIds.contains(String.valueOf(stampId))) {
                    loadedStampIds.add(String.valueOf(stampId));
                    stampHelper.requestImage(getActivity(), String.valueOf(stampId), "StampPlus");
                }
            }
        } else if (RootActivityImpl.stampCard.getAuthor(pos).startsWith("qr") || RootActivityImpl.stampCard.getAuthor(pos).equals("QR")) {
            StampDataParser.StampEntry stampEntry = RootActivityImpl.stampCard.getStamp(pos);
            int stampId = lookupQrStampId(RootActivityImpl.stampCard.getAuthor(pos), pos);
            // A QR image may be cached under the author string or under "qr,<image id>"; a request
            // is sent only when neither exists, and always under the "qr," key.
            if (!(FileCache.readBitmap(getActivity(), RootActivityImpl.stampCard.getAuthor(pos)) != null || FileCache.readBitmap(getActivity(), "qr," + String.valueOf(stampId)) != null)) {
                if (stampId <= 0) {
                    stampFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
                    stampBmp = DensityImageLoader.loadBitmap(stampFile.getAbsolutePath());
                } else if (!loadedStampIds.contains(String.valueOf(stampId))) {
                    loadedStampIds.add(String.valueOf(stampId));
                    String createKey = "qr," + String.valueOf(stampId);
                    if (!RootActivityImpl.stampCard.getAuthor(pos).equals("QR")) {
                        RootActivityImpl.stampCard.getAuthor(pos).split(",");
                    }
                    stampHelper.requestImage(getActivity(), String.valueOf(stampId), createKey);
                }
            } else {
                // Entries with a positive QR stamp id read the "qr," key; others read the author
                // key.
                stampBmp = stampEntry.getQrStampsId() > 0 ? FileCache.readBitmap(getActivity(), "qr," + String.valueOf(stampId)) : FileCache.readBitmap(getActivity(), RootActivityImpl.stampCard.getAuthor(pos));
                if (stampBmp == null) {
                    stampFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
                    stampBmp = DensityImageLoader.loadBitmap(stampFile.getAbsolutePath());
                }
            }
        } else {
            stampFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
            stampBmp = DensityImageLoader.loadBitmap(stampFile.getAbsolutePath());
        }
        // Resizes the stamp to the default stamp's size times getScrollY() times the layout scale.
        // For example, a 200×200 default with getScrollY() 1.5 in the 5×5 layout (scale 0.5) gives
        // 150×150. It is skipped when both factors are exactly 1.
        if (stampBmp != null && (activity.getScrollY() != 1.0f || scale != 1.0d)) {
            Bitmap tempBmp = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png").getAbsolutePath());
            stampBmp = CommonMethod.scaleBitmap(stampBmp, tempBmp.getWidth() * activity.getScrollY() * scale, tempBmp.getHeight() * activity.getScrollY() * scale);
        }
        // Factor converting base-layout coordinates to pixels. For example, cell 7 in the 5×5 grid
        // is column 2 (x 310) and row 1 (y 237), so with a factor of 2 it lands at left 620 and
        // top 474 plus topOffset.
        float deviceScale = activity.getLastTouchX() * activity.getScrollY();
        ImageView iv = new ImageView(getActivity());
        iv.setBackgroundColor(0);
        iv.setTag("STAMP_" + String.valueOf(pos));
        if (stampBmp != null) {
            iv.setImageBitmap(stampBmp);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP;
        lp.leftMargin = (int) (columnX[pos % columnCount] * deviceScale);
        lp.topMargin = (int) ((deviceScale * rowY[pos / columnCount]) + topOffset);

        iv.setLayoutParams(lp);
        stampLayer.addView(iv);
        StampDataParser.StampEntry stampEntry = RootActivityImpl.stampCard.getStamp(pos);
        TextView tv = new TextView(getActivity());
        tv.setTag("STAMP_TEXT_" + String.valueOf(pos));
        tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/MrDafoe-Regular.ttf"));
        tv.setTextColor(Color.rgb(63, 63, 63));
        // The label size follows getScrollY() and is divided by the activity's fontScale.
        tv.setTextSize((int) ((activity.getScrollY() * 13.0f) / activity.fontScale));
        tv.setText(stampEntry.getDisplayDate());

        if (stampBmp != null) {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP;
            // The date sits right of and below the stamp's corner: with a 150×150 bitmap and the
            // 5×5 ratios 0.30 and 0.75 it is offset by 45 + 10 horizontally and 112 vertically,
            // plus topOffset.
            lp.leftMargin = (int) (columnX[pos % columnCount] * deviceScale + (int) (stampBmp.getWidth() * imageWidthRatio) + 10.0);
            lp.topMargin = (int) ((deviceScale *  rowY[pos / columnCount]) + (double)(int)(stampBmp.getHeight() * imageHeightRatio) + (int) topOffset);
            tv.setLayoutParams(lp);
        } else {
            // Kept invisible while the image is still loading; placeStampBitmap makes it visible
            // once the bitmap arrives.
            tv.setVisibility(View.INVISIBLE);
        }
        stampLayer.addView(tv);
        if (animate) {
            return playStampAnimation(iv, pos);
        }
        return false;
    }

    /**
     * Plays stamp_add_anim on the given view. Only the cell at maxStamps - 1 gets an end listener
     * and sets isBackBlocked; it returns true, which callers use to keep pull-to-refresh disabled.
     * Every other cell just animates and returns false.
     */
    private boolean playStampAnimation(ImageView target, int pos) {
        Animation am = AnimationUtils.loadAnimation(getActivity(), R.anim.stamp_add_anim);
        if (pos == this.maxStamps - 1) {
            am.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // With the partner API enabled, the member number is zero-padded to seven
                    // digits, e.g. 1234 becomes "0001234", and sent as an action; otherwise a
                    // complete_stamp event is sent.
                    if (!animationEnded) {
                        animationEnded = true;
                        if (activity.isPartnerApiEnabled) {
                            Bundle sobj = new Bundle();
                            sobj.putString("mobile_number", String.format("%1$07d", Integer.valueOf(RootActivityImpl.memberInfo.getMemberNumber())));
                            sendAction("", "request_teltalor_api_user_stamp", sobj);
                            return;
                        }
                        sendEvent(fragmentTag, "complete_stamp");
                    }
                }
            });
            target.startAnimation(am);
            activity.isBackBlocked = true;
            return true;
        }
        target.startAnimation(am);
        return false;
    }

    /**
     * Uses the member's rank type as the layout type name.
     */
    private void ensureLayoutLoaded() {
        setLayoutGeometry(RootActivityImpl.memberInfo.getRankType());
    }

    // Stamp positions are given in base-layout pixels and scaled when drawn.
    private void setLayoutGeometry(String layoutTypeName) {
        // A null, empty or "5×5" sheet value selects the default 25-cell grid and normalises
        // layoutKey to "5×5". An unrecognised value matches no branch, so every geometry field
        // keeps whatever the previous call set.
        layoutKey = RootActivityImpl.stampCard.getSheetValue(layoutTypeName);
        if (layoutKey == null || layoutKey.isEmpty() || layoutKey.equals("") || layoutKey.equals("5×5")) {
            maxStamps = 25;
            imageWidthRatio = 0.30d;
            imageHeightRatio = 0.75d;
            scale = 0.5d;
            layoutKey = "5×5";
            columnX = new double[]{55.0d, 180.0d, 310.0d, 435.0d, 560.0d};
            rowY = new double[]{133.0d, 237.0d, 341.0d, 445.0d, 549.0d};
        } else if (layoutKey.equals("3×1")) {
            maxStamps = 3;
            scale = 1.05f;
            imageWidthRatio = 0.55d;
            imageHeightRatio = 0.9d;
            columnX = new double[]{50.0d, 260.0d, 470.0d};
            rowY = new double[]{135.0d};
        } else if (layoutKey.equals("3×2")) {
            maxStamps = 6;
            scale = 1.05f;
            imageWidthRatio = 0.55d;
            imageHeightRatio = 0.9d;
            columnX = new double[]{50.0d, 260.0d, 470.0d};
            rowY = new double[]{135.0d, 350.0d};
        } else if (layoutKey.equals("3×3")) {
            maxStamps = 9;
            scale = 0.8f;
            spacing = 16.0d;
            imageWidthRatio = 0.55d;
            imageHeightRatio = 0.8d;
            columnX = new double[]{70.0d, 281.0d, 492.0d};
            rowY = new double[]{130.0d, 285.0d, 440.0d};
        } else if (layoutKey.equals("4×4")) {
            maxStamps = 16;
            scale = 0.65f;
            imageWidthRatio = 0.45d;
            imageHeightRatio = 0.85d;
            columnX = new double[]{55.0d, 215.0d, 375.0d, 535.0d};
            rowY = new double[]{135.0d, 270.0d, 410.0d, 547.0d};
        } else if (layoutKey.equals("3＋2")) {
            maxStamps = 5;
            scale = 1.05f;
            imageWidthRatio = 0.55d;
            imageHeightRatio = 0.9d;
            columnX = new double[]{50.0d, 260.0d, 470.0d};
            rowY = new double[]{135.0d, 350.0d};
        } else if (layoutKey.equals("5×2")) {
            maxStamps = 10;
            scale = 0.75d;
            imageWidthRatio = 0.45d;
            imageHeightRatio = 0.85d;
            columnX = new double[]{50.0d, 205.0d, 365.0d, 525.0d};
            rowY = new double[]{135.0d, 295.0d, 455.0d};
        } else if (layoutKey.equals("5×4")) {
            maxStamps = 20;
            imageWidthRatio = 0.3d;
            imageHeightRatio = 0.75d;
            scale = 0.5d;
            columnX = new double[]{55.0d, 180.0d, 310.0d, 435.0d, 560.0d};
            rowY = new double[]{133.0d, 237.0d, 340.0d, 443.0d};
        } else if (layoutKey.equals("5×8")) {
            maxStamps = 40;
            imageWidthRatio = 0.3d;
            imageHeightRatio = 0.75d;
            scale = 0.5d;
            columnX = new double[]{55.0d, 180.0d, 310.0d, 435.0d, 560.0d};
            rowY = new double[]{133.0d, 237.0d, 341.0d, 445.0d, 549.0d, 653.0d, 757.0d, 861.0d};
        } else if (layoutKey.equals("5×6")) {
            maxStamps = 30;
            imageWidthRatio = 0.3d;
            imageHeightRatio = 0.75d;
            scale = 0.5d;
            columnX = new double[]{55.0d, 180.0d, 310.0d, 435.0d, 560.0d};
            rowY = new double[]{133.0d, 237.0d, 341.0d, 445.0d, 549.0d, 653.0d};
        } else if (layoutKey.equals("5×10")) {
            maxStamps = 50;
            imageWidthRatio = 0.3d;
            imageHeightRatio = 0.75d;
            scale = 0.5d;
            columnX = new double[]{55.0d, 180.0d, 310.0d, 435.0d, 560.0d};
            rowY = new double[]{133.0d, 237.0d, 341.0d, 445.0d, 549.0d, 653.0d, 757.0d, 861.0d, 965.0d, 1069.0d};
        } else if (layoutKey.equals("4×3＋1")) {
            maxStamps = 13;
            scale = 0.65f;
            imageWidthRatio = 0.45d;
            imageHeightRatio = 0.85d;
            columnX = new double[]{55.0d, 215.0d, 375.0d, 535.0d};
            rowY = new double[]{135.0d, 270.0d, 410.0d, 545.0d};
        } else if (layoutKey.equals("5×20")) {
            maxStamps = 100;
            imageWidthRatio = 0.3d;
            imageHeightRatio = 0.75d;
            scale = 0.5d;
            columnX = new double[]{55.0d, 180.0d, 310.0d, 435.0d, 560.0d};
            rowY = new double[]{133.0d, 237.0d, 341.0d, 445.0d, 549.0d, 653.0d, 757.0d, 861.0d, 965.0d, 1069.0d, 1173.0d, 1277.0d, 1381.0d, 1485.0d, 1589.0d, 1693.0d, 1797.0d, 1901.0d, 2005.0d, 2109.0d};
        }
    }

    /**
     * Fills every drawn cell whose author matches the loaded image's key: the author equals
     * "beacon." plus the key, equals the key itself, or maps through lookupQrStampId to "qr," plus
     * the key's id. The work is posted to the main looper so all view changes run on the UI
     * thread, whatever thread delivered the image.
     */
    private void placeStampBitmap(Bitmap bitmap, String targetUrl) {
        final Bitmap finalBmp = bitmap;
        final String finalUrl = targetUrl;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                float deviceScale = activity.getLastTouchX() * activity.getScrollY();
                int stampCount = RootActivityImpl.stampCard.getAuthorCount();
                int numberOfCheckedStamps = RootActivityImpl.memberInfo.getReadStampCount();
                // Scans the same range drawStamp covers, so every cell that shares the key is
                // filled by one loaded image.
                for (int k = 0; k < stampCount && k < maxStamps; k++) {
                    String beaconUrl = "beacon." + finalUrl;
                    int stampId;
                    String value = RootActivityImpl.stampCard.getAuthor(k);
                    stampId = lookupQrStampId(value, k);

                    if (value.equals(beaconUrl)
                            || value.equals(finalUrl)
                            || new String("qr," + stampId).equals(finalUrl)) {
                        if (columnX == null || rowY == null) {
                            ensureLayoutLoaded();
                        }
                        int useNumberOfColumns = columnX.length;
                        // Relies on drawStamp having already added the tagged views; they are
                        // found through rootLayout because stampLayer sits inside it.
                        ImageView stampView = rootLayout.findViewWithTag("STAMP_" + String.valueOf(k));
                        stampView.setImageBitmap(finalBmp);
                        // Cells at or beyond the member's read count are new, so they animate when
                        // their image appears.
                        if (k >= numberOfCheckedStamps) {
                            playStampAnimation(stampView, k);
                        }
                        layoutName = RootActivityImpl.memberInfo.getRankType();
                        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        slp.gravity = Gravity.TOP;
                        if (layoutName == "regular") {
                            slp.leftMargin = (int) (columnX[k % useNumberOfColumns] * deviceScale + 4.0d);
                            slp.topMargin = (int) (rowY[(int)(k / useNumberOfColumns)] * deviceScale + 4.0d);
                        } else {
                            // Same placement as drawStamp: base coordinates times deviceScale,
                            // with topOffset added to the top.
                            slp.leftMargin = (int) (columnX[k % useNumberOfColumns] * deviceScale);
                            slp.topMargin = (int) (rowY[(int)(k / useNumberOfColumns)] * deviceScale + topOffset);
                        }
                        stampView.setLayoutParams(slp);
                        stampView.invalidate();

                        TextView stampTextView = rootLayout.findViewWithTag("STAMP_TEXT_" + String.valueOf(k));
                        FrameLayout.LayoutParams stlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        stlp.gravity = Gravity.TOP;
                        if (layoutName == "regular") {
                            stlp.leftMargin = (int) (columnX[k % useNumberOfColumns] * deviceScale + (int)(finalBmp.getWidth() * imageWidthRatio) + 8.0d);
                            stlp.topMargin = (int) ((rowY[k / useNumberOfColumns] * deviceScale) + (double) (int) (finalBmp.getHeight() * imageHeightRatio) + 4.0d);
                        } else {
                            stlp.leftMargin = ((int) (columnX[k % useNumberOfColumns] * deviceScale)) + (int)(finalBmp.getWidth() * imageWidthRatio);
                            stlp.topMargin = (int) ((rowY[k / useNumberOfColumns] * deviceScale) + (double) (int) (finalBmp.getHeight() * imageHeightRatio) + (double)topOffset);
                        }
                        stampTextView.setLayoutParams(stlp);
                        // Reveals the label that drawStamp hid while the image was missing.
                        stampTextView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * explainText exists only after buildStampView, so calls made before that do nothing.
     */
    private void updateExplainText() {
        if (this.explainText != null) {
            this.explainText.setText(RootActivityImpl.stampCard.getExplain(RootActivityImpl.memberInfo.getRankType()));
        }
    }

    @Override
    public void onQrCodeRead(String rawText) {
        // The raw QR text is reduced to a stamp id and sent through the same "nfc_stamp" action
        // used for NFC stamps, after calling startBackgroundTask(true).
        Bundle sobj = new Bundle();
        sobj.putString("QRCODE_ID", QRCodeCameraFragment.parseStampId(getActivity(), rawText));
        activity.startBackgroundTask(true);
        actionListener.onAction("NFCStamp", "nfc_stamp", sobj);
    }

    @Override
    public void onCustomerNoResult(boolean ok) {
        // Records whether the stamp view's customer check succeeded; a failure shows the
        // initialisation error alert.
        this.nfcReady = ok;
        if (!ok) {
            String title = getActivity().getString(R.string.dialog_error_title);
            String desc = getActivity().getString(R.string.dialog_necstamp_init_error);
            String btn = getActivity().getString(R.string.dialog_button_ok);
            activity.showAlertWithOk(title, desc, btn);
        }
    }

    @Override
    public void onStampResult(String messageCode, boolean hasNewStamps) {
        String tapAgainMsg;
        String title = getActivity().getString(R.string.dialog_error_title);
        String authorizeError = getActivity().getString(R.string.dialog_necstamp_authorize_error);
        String btn = getActivity().getString(R.string.dialog_button_ok);
        // Before readiness, every result only shows the initialising notice. After readiness,
        // "0000" sends nec_stamp_add with RESULT set to hasNewStamps, and "A001", "A002" or any
        // other code shows the authorisation error.
        if (this.nfcReady) {
            if (messageCode.equals("A001") || messageCode.equals("A002")) {
                activity.showAlertWithOk(title, authorizeError, btn);
                return;
            }
            Bundle sobj;
            if (messageCode.equals("0000")) {
                sobj = new Bundle();
                sobj.putBoolean("RESULT", hasNewStamps);
                sendAction(this.fragmentTag, "nec_stamp_add", sobj);
                return;
            }
            activity.showAlertWithOk(title, authorizeError, btn);
            return;
        }
        tapAgainMsg = getActivity().getString(R.string.dialog_confirm_title);
        String initializingMsg = getActivity().getString(R.string.dialog_necstamp_initializing);
        activity.showAlertWithOk(tapAgainMsg, initializingMsg, btn);
    }

    /**
     * Appends, in order: stampLayer with the sheet and optional member number, the count bar, the
     * optional QR and NFC buttons, the explanation image and the explanation text. It then sets
     * topOffset and wires pull-to-refresh. Each call adds new views, so stampContainer must be
     * cleared first, as run() does with clearStampViews.
     */
    public void buildStampView() {
        this.refreshLayout = (SwipeRefreshLayout) this.rootLayout.findViewById(R.id.swipeRefreshLayout);
        this.stampContainer = (LinearLayout) ((ScrollView) this.refreshLayout.findViewById(R.id.scrollView1)).findViewById(R.id.stamp_linear);
        // The field keeps the raw rank type, which may be null, while the local below falls back
        // to "regular" for the sheet image lookup and the topOffset check.
        String currentLayoutFile = RootActivityImpl.memberInfo.getRankType();
        layoutName = currentLayoutFile;
        String layoutName = RootActivityImpl.memberInfo.getRankType();
        if (layoutName == null || layoutName.isEmpty() || layoutName.length() == 0) {
            layoutName = "regular";
        }
        File stampLayoutFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + RootActivityImpl.stampCard.getSheetImagePath(layoutName));
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point sizes = new Point();
        display.getSize(sizes);
        this.screenWidth = (float) sizes.x;
        Bitmap stampLayout = DensityImageLoader.loadBitmap(stampLayoutFile.getAbsolutePath());
        // The sheet bitmap is scaled by getScrollY() only when that factor differs from 1.
        if (activity.getScrollY() != 1.0f) {
            stampLayout = CommonMethod.scaleBitmap(stampLayout, stampLayout.getWidth() * activity.getScrollY(), stampLayout.getHeight() * activity.getScrollY());
        }
        BitmapDrawable bd = new BitmapDrawable(getResources(), stampLayout);
        float deviceScale = activity.getLastTouchX() * activity.getScrollY();
        // Reusing the layer keeps its stamp views. Re-adding it below works only because
        // clearStampViews detached it from stampContainer; addView throws if the view still has a
        // parent.
        if (this.stampLayer == null) {
            this.stampLayer = new FrameLayout(getActivity());
        }
        this.stampLayer.setBackground(bd);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Spacing here is a fraction of getZoomLevel(), e.g. 0.025 of 1080 gives a 27-pixel top
        // margin.
        lp.topMargin = (int) (activity.getZoomLevel() * 0.025d);
        this.stampLayer.setLayoutParams(lp);
        // The label is placed at base point (530, 27) times deviceScale and shows the member
        // number padded to seven digits. With hideMemberNumber it is still added but set to GONE.
        if (activity.showMemberNumber) {
            this.userIdText = new TextView(getActivity());
            this.userIdText.setText(String.format("%1$07d", new Object[]{Integer.valueOf(RootActivityImpl.memberInfo.getMemberNumber())}));
            this.userIdText.setTextColor(-16777216);
            this.userIdText.setTextSize((activity.getScrollY() * 16.0f) / activity.fontScale);
            FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp1.gravity = Gravity.TOP;
            lp1.leftMargin = (int) (deviceScale * 530.0d);
            lp1.topMargin = (int) (deviceScale * 27.0f);
            this.userIdText.setLayoutParams(lp1);
            this.stampLayer.addView(this.userIdText);
            if (activity.hideMemberNumber) {
                this.userIdText.setVisibility(View.GONE);
            }
        }
        this.stampContainer.addView(this.stampLayer);
        this.countBar = new LinearLayout(getActivity());
        this.countBar.setOrientation(LinearLayout.HORIZONTAL);
        this.countBar.setBackgroundResource(R.drawable.frame_border_stamp_black);
        // The bar's height is a tenth of getZoomLevel() and it is aligned to the end side.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (activity.getZoomLevel() * 0.1d));
        llp.gravity = GravityCompat.END;
        llp.rightMargin = (int) (activity.getZoomLevel() * 0.025d);
        llp.topMargin = (int) (activity.getScrollY() * 10.0f);
        this.countBar.setLayoutParams(llp);
        TextView countCaptionText = new TextView(getContext());
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        plp.leftMargin = (int) (activity.getZoomLevel() * 0.02d);
        plp.gravity = Gravity.CENTER;
        countCaptionText.setLayoutParams(plp);
        countCaptionText.setTextSize((activity.getScrollY() * 14.0f) / activity.fontScale);
        countCaptionText.setTypeface(Typeface.DEFAULT_BOLD);
        countCaptionText.setTextColor(Color.rgb(255, 255, 255));
        countCaptionText.setText(new StringBuilder(getResources().getString(R.string.stamp_count_text) + "  ").toString());
        this.countBar.addView(countCaptionText);
        this.countValueText = new TextView(getActivity());
        this.countValueText.setTextSize((activity.getScrollY() * 18.0f) / activity.fontScale);
        this.countValueText.setTypeface(Typeface.DEFAULT_BOLD);
        this.countValueText.setTextColor(Color.rgb(255, 255, 255));
        this.countValueText.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vlp.rightMargin = (int) (activity.getZoomLevel() * 0.02d);
        vlp.gravity = Gravity.CENTER;
        this.countValueText.setLayoutParams(vlp);
        this.countBar.addView(this.countValueText);
        this.stampContainer.addView(countBar);
        // Called only after countValueText exists, since updateStampCount writes into it.
        updateStampCount();
        float topMargin = 35.0f;
        // The QR button needs both the session's QR stamp flag and the settings flag; tapping it
        // asks actionListener to move to the QR screen.
        if (RootActivityImpl.appSession.isQrStampOn() && RootActivityImpl.appSettings2.isQrButtonEnabled()) {
            this.qrButton = new ImageView(getActivity());
            Bitmap qrBtnBmp = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "qr/qrcode_reader_btn.png").getAbsolutePath());
            if (activity.getScrollY() != 1.0f) {
                qrBtnBmp = CommonMethod.scaleBitmap(qrBtnBmp, qrBtnBmp.getWidth() * activity.getScrollY(), qrBtnBmp.getHeight() * activity.getScrollY());
            }
            this.qrButton.setImageBitmap(qrBtnBmp);
            this.qrButton.setBackground(null);
            this.qrButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            this.qrButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    actionListener.onMoveRequest(fragmentTag, "move_qrcode", null);
                }
            });
            LinearLayout.LayoutParams btnlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            btnlp.gravity = Gravity.CENTER_HORIZONTAL;
            btnlp.leftMargin = (int) (activity.getScrollY() * 30.0f);
            btnlp.rightMargin = (int) (activity.getScrollY() * 30.0f);
            btnlp.topMargin = (int) (activity.getScrollY() * 35.0f);
            this.qrButton.setLayoutParams(btnlp);
            this.stampContainer.addView(this.qrButton);
        }
        // Tapping the NFC button goes through the activity's "open_nfc_dialog" action.
        if (RootActivityImpl.appSettings2.isNfcButtonEnabled()) {
            this.nfcButton = new ImageView(getActivity());
            Bitmap nfcBtnBmp = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "nfc/nfc_stamp_btn.png").getAbsolutePath());
            if (activity.getScrollY() != 1.0f) {
                nfcBtnBmp = CommonMethod.scaleBitmap(nfcBtnBmp, nfcBtnBmp.getWidth() * activity.getScrollY(), nfcBtnBmp.getHeight() * activity.getScrollY());
            }
            this.nfcButton.setImageBitmap(nfcBtnBmp);
            this.nfcButton.setBackground(null);
            this.nfcButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            this.nfcButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    activity.onAction(fragmentTag, "open_nfc_dialog", null);
                }
            });
            LinearLayout.LayoutParams btnlp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            btnlp2.gravity = Gravity.CENTER_HORIZONTAL;
            btnlp2.leftMargin = (int) (activity.getScrollY() * 30.0f);
            btnlp2.rightMargin = (int) (activity.getScrollY() * 30.0f);
            // A smaller gap is used when the QR button sits above this one
            if (RootActivityImpl.appSession.isQrStampOn() && RootActivityImpl.appSettings2.isQrButtonEnabled()) {
                topMargin = 20.0f;
            }
            btnlp2.topMargin = (int) (activity.getScrollY() * topMargin);
            this.nfcButton.setLayoutParams(btnlp2);
            this.stampContainer.addView(this.nfcButton);
        }
        // The rank-up variant of the explanation image is used when rank-up stamps are on.
        Bitmap explainBmp = DensityImageLoader.loadBitmap((RootActivityImpl.appSession.isRankupStampOn() ? new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "stamp/stamp_explain_rankup.png") : new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "stamp/stamp_explain.png")).getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            explainBmp = CommonMethod.scaleBitmap(explainBmp, explainBmp.getWidth() * activity.getScrollY(), explainBmp.getHeight() * activity.getScrollY());
        }
        this.explainImage = new ImageView(getActivity());
        this.explainImage.setImageBitmap(explainBmp);
        LinearLayout.LayoutParams explainLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        explainLp.topMargin = (int) (activity.getScrollY() * 30.0f);
        this.explainImage.setLayoutParams(explainLp);
        this.stampContainer.addView(this.explainImage);

        int explainPadding = (int) (activity.getZoomLevel() * 0.036d);
        if (explainText == null) {
            this.explainText = new TextView(getActivity());
        }
        this.explainText.setBackgroundResource(R.drawable.stamp_explain);
        this.explainText.setText(RootActivityImpl.stampCard.getExplain(RootActivityImpl.memberInfo.getRankType()));
        this.explainText.setTextColor(-65536);
        this.explainText.setTextSize(activity.getScrollY() * 16.0f);
        this.explainText.setPadding(explainPadding, explainPadding, explainPadding, explainPadding);
        // The text box width is 0.901 of getZoomLevel(), and its large bottom margin leaves room
        // at the end of the scroll.
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams((int) (activity.getZoomLevel() * 0.901d), ViewGroup.LayoutParams.WRAP_CONTENT);
        elp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        elp.topMargin = (int) (activity.getZoomLevel() * 0.07d);
        elp.leftMargin = (int) (activity.getScrollY() * 30.0f);
        elp.rightMargin = (int) (activity.getScrollY() * 30.0f);
        elp.bottomMargin = (int) (activity.getScrollY() * 230.0f);
        this.explainText.setLayoutParams(elp);
        this.stampContainer.addView(this.explainText);
        // Non-regular layouts push stamps down by 0.092 of getZoomLevel(), truncated to whole
        // pixels, e.g. 1000 gives 92.
        this.topOffset = 0.0d;
        if (!(layoutName.length() == 0 || layoutName == null || layoutName.equals("regular"))) {
            this.topOffset = (double) ((int) (activity.getZoomLevel() * 0.092d));
        }
        // Pull-to-refresh stays off until run() has drawn the stamps and re-enables it.
        this.refreshLayout.setEnabled(false);
        this.refreshLayout.setRefreshing(false);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After 100 ms, clears the column, requests fresh stamp data and starts this
                // Runnable again. The clear must come before the rebuild, because buildStampView
                // appends rather than replaces.
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.isStampRefreshing = true;
                        activity.startBackgroundTask(true);
                        clearStampViews();
                        activity.stampApi.request("STAMP_REQUEST", activity, null, null);
                        activity.sendTrueFlagEvent("stamp");
                        new Thread(StampFragment.this).start();
                    }
                }, 100L);
            }
        });
        // Resets the refreshing flag and calls startBackgroundTask(false) once the column is
        // built.
        RootActivityImpl rootActivityImpl = activity;
        rootActivityImpl.isStampRefreshing = false;
        rootActivityImpl.startBackgroundTask(false);
    }

    public void showNfcDialog() {
        // Any fragment already tagged NFCDialog is removed in the same transaction, so only one
        // copy is shown; getFragmentManager is null when the fragment is detached.
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = fm.findFragmentByTag("NFCDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            nfcDialog.showWithTransaction(ft);
        }
    }

    /**
     * Removes stampLayer, the count bar, the buttons and the explanation views, but the stamp
     * views stay inside stampLayer. run() therefore redraws only the cells whose tagged view is
     * missing.
     */
    public void clearStampViews() {
        if (this.stampContainer != null) {
            this.stampContainer.removeAllViews();
        }
    }

    @Override
    public void showNfcNotSupported() {
        // Dismisses the NFC dialog before showing an alert whose only button just closes it.
        if (nfcDialog != null) {
            nfcDialog.dismiss();
        }
        String title = getResources().getString(R.string.dialog_notify_not_nfc_title);
        String message = getResources().getString(R.string.dialog_notify_not_nfc_message);
        String btn2 = getResources().getString(R.string.dialog_open_setting_button_1);
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton(btn2, null);
        alert.create().show();
    }

    /**
     * Wipes every stamp view and date label from the layer but keeps the member number label.
     */
    public void clearStampLayer() {
        if (this.stampLayer != null) {
            this.stampLayer.removeAllViews();
            if (this.userIdText != null) {
                this.stampLayer.addView(this.userIdText);
            }
        }
    }

    @Override
    public void onImageLoaded(Bitmap loadedBmp, String targetUrl) {
        Bitmap stampBmp;
        File stampFile;
        // The "maintenance" key is a signal rather than an image and triggers the maintenance
        // action instead.
        if (targetUrl.equals("maintenance")) {
            activity.onAction(this.fragmentTag, "maintenance", null);
            return;
        }
        // A failed load draws the default stamp and writes nothing to the cache, so a later redraw
        // can still find the image missing.
        if (loadedBmp == null) {
            stampFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
            stampBmp = DensityImageLoader.loadBitmap(stampFile.getAbsolutePath());
        } else {
            // StampPlus and QR keys are cached under the key itself; any other key is a beacon id
            // and is cached as "beacon." plus the key, which matches the author strings drawStamp
            // looks up.
            if (targetUrl.equals("StampPlus") || targetUrl.startsWith("qr,") || targetUrl.startsWith("QR")) {
                FileCache.writeBitmap(getActivity(), targetUrl, loadedBmp);
            } else {
                FileCache.writeBitmap(getActivity(), "beacon." + targetUrl, loadedBmp);
            }
            stampBmp = loadedBmp;
        }
        // Same resize rule as drawStamp, so late images match the size of stamps drawn from the
        // cache.
        if (activity.getScrollY() != 1.0f || this.scale != 1.0d) {
            Bitmap tempBmp = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png").getAbsolutePath());
            stampBmp = CommonMethod.scaleBitmap(stampBmp, tempBmp.getWidth() * activity.getScrollY() * this.scale, tempBmp.getHeight() * activity.getScrollY() * this.scale);
        }
        placeStampBitmap(stampBmp, targetUrl);
    }

    public void updateStampCount() {
        // countValueText must already exist, so this needs buildStampView to have run.
        String stampCount = RootActivityImpl.stampStatus.getStampCountText();
        this.countValueText.setText(stampCount);
    }

    public void removeStampViews() {
        for (int i = 0; i < this.maxStamps; i++) {
            ImageView imageTarget = (ImageView) this.rootLayout.findViewWithTag("STAMP_" + String.valueOf(i));
            TextView textTarget = (TextView) this.rootLayout.findViewWithTag("STAMP_TEXT_" + String.valueOf(i));
            if (imageTarget != null) {
                this.stampContainer.removeView(imageTarget);
                this.stampContainer.removeView(textTarget);
            }
        }
    }

    @Override
    public void showNfcSettingsDialog() {
        if (nfcDialog != null) {
            nfcDialog.dismiss();
        }
        String title = getResources().getString(R.string.dialog_open_setting_title);
        String message = getResources().getString(R.string.dialog_open_setting_message);
        String btn1 = getResources().getString(R.string.dialog_open_setting_button_1);
        String btn2 = getResources().getString(R.string.dialog_open_setting_button_2);
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton(btn1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                int NFC_SETTINGS_REQUEST_CODE = 4951;
                Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                startActivityForResult(intent, NFC_SETTINGS_REQUEST_CODE);
            }
        });
        alert.setNegativeButton(btn2, null);
        alert.create().show();
    }

    /**
     * Applies another layout type: geometry, sheet background, explanation text and topOffset. It
     * needs stampLayer and explainText from buildStampView and does not move stamp views already
     * placed.
     */
    public void updateLayout(String layoutType) {
        setLayoutGeometry(layoutType);
        File stampLayoutFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + RootActivityImpl.stampCard.getSheetImagePath(layoutType));
        Bitmap stampLayout = DensityImageLoader.loadBitmap(stampLayoutFile.getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            stampLayout = CommonMethod.scaleBitmap(stampLayout, stampLayout.getWidth() * activity.getScrollY(), stampLayout.getHeight() * activity.getScrollY());
        }
        BitmapDrawable bd = new BitmapDrawable(getResources(), stampLayout);
        this.stampLayer.setBackground(bd);
        this.explainText.setText(RootActivityImpl.stampCard.getExplain(layoutType));
        double d = 0.0d;
        if (!(layoutType == null || layoutType.length() == 0 || layoutType.equals("regular"))) {
            d = (double) ((int) (activity.getZoomLevel() * 0.093d));
        }
        this.topOffset = d;
    }

    public void refreshStamps(boolean refreshListener) {
        // A null or empty rank type falls back to "regular".
        refreshStampsForLayout(refreshListener, (RootActivityImpl.memberInfo.getRankType() != null && RootActivityImpl.memberInfo.getRankType().length() != 0) ? RootActivityImpl.memberInfo.getRankType() : "regular");
    }

    public void refreshStampsForLayout(boolean refreshListener, String currentLayoutFile) {
        boolean hasUnsentStamp = false;
        this.animationEnded = false;
        if (this.refreshLayout != null) {
            this.refreshLayout.setEnabled(false);
        }
        // A layout change reloads geometry and the sheet through updateLayout; otherwise only the
        // count text is refreshed.
        if (this.layoutName == null || !this.layoutName.equals(currentLayoutFile)) {
            this.layoutName = currentLayoutFile;
            updateLayout(currentLayoutFile);
        } else {
            updateStampCount();
        }
        int stampCount = RootActivityImpl.stampCard.getAuthorCount();
        int numberOfCheckedStamps = RootActivityImpl.memberInfo.getReadStampCount();
        // Draws every cell when refreshListener is true, otherwise only from lastStampCount on,
        // e.g. 3 drawn before and 5 now draws cells 3 and 4. Cells go in ascending order and only
        // cell maxStamps - 1 returns true, so the value left after the loop is that cell's result.
        for (int i = refreshListener ? 0 : this.lastStampCount; i < stampCount && i < this.maxStamps; i++) {
            hasUnsentStamp = drawStamp(i, true);
        }
        // A stamp count differing from the member's read count means unread stamps exist.
        if (stampCount != numberOfCheckedStamps) {
            sendEvent(this.fragmentTag, "unread_stamp_update");
        }
        this.lastStampCount = stampCount;
        if (!hasUnsentStamp && this.refreshLayout != null) {
            this.refreshLayout.setEnabled(true);
        }
        // The explanation text is refreshed only when rank-up is multiple.
        if (RootActivityImpl.appSession.isRankupMultiple()) {
            updateExplainText();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 4951 is the code used by showNfcSettingsDialog. After returning from settings, the
        // adapter is checked again, and if NFC is now on the NFC dialog is reopened after 500 ms.
        if (requestCode == 4951) {
            NfcAdapter adp = NfcAdapter.getDefaultAdapter(getActivity());
            if (adp == null || !adp.isEnabled()) {
                Toast.makeText(getActivity(), "NFC was disabled", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "NFC was enabled", Toast.LENGTH_SHORT).show();
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.onAction(fragmentTag, "open_nfc_dialog", null);
                    }
                }, 500L);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.fragmentTag = "StampFragment";
        // The host must be a RootActivityImpl, or the cast throws; the reference is cleared in
        // onDestroy.
        this.activity = (RootActivityImpl) getActivity();
        this.resources = getActivity().getResources();
        this.stampHelper = new PalletImageCallbacks(getActivity());
        this.stampHelper.setListener(this);

        getResources().getDisplayMetrics();
        this.baseSize = (int) activity.getZoomLevel();
        // The dialog gets this fragment as its listener, so its results arrive through
        // showNfcNotSupported and showNfcSettingsDialog.
        this.nfcDialog = NfcDialogFragment.newInstance(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout relativeLayout = null;
        // rootLayout outlives view recreation: on later calls it is detached from its old parent
        // and returned as is, keeping drawn stamps.
        if (this.rootLayout != null) {
            ViewGroup parent = (ViewGroup) this.rootLayout.getParent();
            if (parent != null) {
                parent.removeView(this.rootLayout);
            }
        } else {
            // The layout is inflated whenever no root exists yet, also after a restore.
            this.rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_stamp, relativeLayout);
            File bgFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "common/bg_wood.png");
            Bitmap bg = DensityImageLoader.loadBitmap(bgFile.getAbsolutePath());
            BitmapDrawable bitmapDrawable = new BitmapDrawable(this.resources, bg);
            this.rootLayout.setBackground(bitmapDrawable);
            // Geometry is set here so cells can be drawn before any refresh chooses a layout.
            ensureLayoutLoaded();

            stampView = this.rootLayout.findViewById(R.id.necView);
            stampView.setStampEnabled(RootActivityImpl.appSession.isNecFlag());
            // The stamp view is set up only when the session's flag is on; the cast requires
            // NECStampView to be an EchossLayout.
            if (RootActivityImpl.appSession.isNecFlag()) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                ((EchossLayout) stampView).init(displayMetrics);
                stampView.enableMultiTouch(false);
                stampView.applyStampingEffect(true);
                stampView.ignoreMultitouchZoomAction(false);
                nfcReady = stampView.initNecStamp(getActivity(), this);
            }
        }
        // Every view creation schedules a full rebuild through run().
        new Thread(this).start();

        return this.rootLayout;
    }

    @Override
    public void onDestroy() {
        // After this, activity and rootLayout are null, so a rebuild already posted by run()
        // returns at its null check instead of touching views.
        if (this.rootLayout != null) {
            this.rootLayout.setBackground(null);
            this.rootLayout.removeAllViews();
            this.rootLayout = null;
        }
        if (this.refreshLayout != null) {
            this.refreshLayout.setOnRefreshListener(null);
            this.refreshLayout.removeAllViews();
            this.refreshLayout = null;
        }
        this.activity = null;
        this.resources = null;
        if (this.stampContainer != null) {
            this.stampContainer.setBackground(null);
            this.stampContainer.removeAllViews();
            this.stampContainer = null;
        }
        // The helper is released before being dropped so no further image callbacks are expected.
        if (this.stampHelper != null) {
            this.stampHelper.release();
            this.stampHelper = null;
        }
        if (this.stampLayer != null) {
            this.stampLayer.setBackground(null);
            this.stampLayer.removeAllViews();
            this.stampLayer = null;
        }
        if (this.explainImage != null) {
            this.explainImage.setImageDrawable(null);
            this.explainImage.setBackground(null);
            this.explainImage = null;
        }
        if (this.explainText != null) {
            this.explainText.setBackground(null);
            this.explainText = null;
        }
        if (this.unusedLayout != null) {
            this.unusedLayout.setBackground(null);
            this.unusedLayout.removeAllViews();
            this.unusedLayout = null;
        }
        if (this.qrButton != null) {
            this.qrButton.setImageDrawable(null);
            this.qrButton.setBackground(null);
            this.qrButton = null;
        }
        if (this.nfcButton != null) {
            this.nfcButton.setImageDrawable(null);
            this.nfcButton.setBackground(null);
            this.nfcButton = null;
        }
        if (this.unusedText != null) {
            this.unusedText.setBackground(null);
            this.unusedText = null;
        }
        if (this.countBar != null) {
            this.countBar.setBackground(null);
            this.countBar.removeAllViews();
            this.countBar = null;
        }
        if (this.countValueText != null) {
            this.countValueText.setBackground(null);
            this.countValueText = null;
        }
        if(this.loadedStampIds != null) {
            this.loadedStampIds.clear();
            this.loadedStampIds = null;
        }
        if(stampView != null) {
            stampView = null;
        }
        if(nfcDialog != null) {
            nfcDialog = null;
        }
        if (this.userIdText != null) {
            this.userIdText.setBackground(null);
            this.userIdText = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stops auto retry only while initialisation is still pending.
        if (!echossReady) {
            EchossManager.stopEchossLibAutoRetry();
        }
        super.onPause();
        if (activity != null) {
            activity.isStampVisible = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            activity.refreshScreenState();
            activity.isStampVisible = true;
            activity.sendTrueFlagEvent("stamp");
            activity.screenMode = 2;
            if (activity.headerBar != null) {
                // Header slots use the fragment's nav icon indexes when they are non-negative;
                // otherwise the left side gets 0 and the right side 2.
                if (leftNavIconIndex >= 0) {
                    activity.headerBar.setNavIcon(leftNavIconIndex, 0);
                    activity.headerBar.setNavClickListener(leftNavIconIndex, 0);
                } else {
                    activity.headerBar.setLeftNavIcon(0);
                    activity.headerBar.setLeftClickListener(0);
                }
                if (rightNavIconIndex >= 0) {
                    activity.headerBar.setNavIcon(rightNavIconIndex, 1);
                    activity.headerBar.setNavClickListener(rightNavIconIndex, 1);
                } else {
                    activity.headerBar.setRightNavIcon(2);
                    activity.headerBar.setRightClickListener(2);
                }
            }
            if (activity.footerBar != null) {
                activity.selectFooterItem("STAMP,", null);
                activity.setFragmentVisible(true);
            }
            // On API 23 and above the SDK is initialised only when READ_PHONE_STATE is already
            // granted. A missing permission is requested with code 1002, each time a rationale is
            // due and otherwise once per start.
            if (RootActivityImpl.appSession.isNecFlag()) {
                if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() >= 23) {
                    String[] PERMISSIONS = new String[1];
                    PERMISSIONS[0] = Manifest.permission.READ_PHONE_STATE;
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                            ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, 1002);
                        } else if (!permissionRequested) {
                            permissionRequested = true;
                            ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, 1002);
                        }
                    } else {
                        initEchossSdk();
                    }
                } else {
                    initEchossSdk();
                }
            }
            AnalyticsTracker.sendScreenView(activity.getAnalytics(), getString(R.string.ga_stamp), getClass().getName());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Lets onResume request the permission again after the fragment is restarted.
        permissionRequested = false;
    }

    @Override
    public void run() {
        try {
            // Runs on a worker thread started by onCreateView or by pull-to-refresh; an interrupt
            // or any other exception is swallowed and nothing is posted.
            Thread.sleep(800L);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (activity == null || rootLayout == null) {
                        return;
                    }
                    if (refreshLayout != null) {
                        refreshLayout.setEnabled(false);
                    }

                    activity.startBackgroundTask(false);
                    // Clearing first keeps buildStampView from appending a second copy of the
                    // column.
                    clearStampViews();
                    buildStampView();
                    if (explainText == null || stampLayer == null) {
                        buildStampView();
                        layoutName = RootActivityImpl.memberInfo.getRankType();
                        updateLayout(RootActivityImpl.memberInfo.getRankType());
                        removeStampViews();
                    } else {
                        explainText.setText(RootActivityImpl.stampCard.getExplain(RootActivityImpl.memberInfo.getRankType()));
                    }
                    updateStampCount();

                    activity.startBackgroundTask(false);
                    int stampCount = RootActivityImpl.stampCard.getAuthorCount();
                    // Stored before drawing so a later refreshStamps(false) only adds cells beyond
                    // this count.
                    lastStampCount = stampCount;
                    int numberOfCheckedStamps = RootActivityImpl.memberInfo.getReadStampCount();
                    boolean hasUnsentStamp = false;
                    // Cells that already have a tagged view are skipped. The last cell always
                    // animates, cells at or beyond the read count animate, and older ones are
                    // drawn still: with 3 read, 5 stamps and 10 cells, cells 0 to 2 are still and
                    // 3 and 4 animate. Drawing stops at maxStamps.
                    for (int i = 0; i < stampCount; i++) {
                        ImageView imageTarget = (ImageView) rootLayout.findViewWithTag("STAMP_" + String.valueOf(i));
                        if (imageTarget == null) {
                            if (i >= maxStamps) {
                                break;
                            }
                            if (i >= maxStamps - 1) {
                                hasUnsentStamp = drawStamp(i, true);
                            } else if (i >= numberOfCheckedStamps) {
                                hasUnsentStamp = drawStamp(i, true);
                            } else {
                                hasUnsentStamp = drawStamp(i, false);
                            }
                        }
                    }
                    if (stampCount != numberOfCheckedStamps) {
                        sendEvent(fragmentTag, "unread_stamp_update");
                    }
                    // Pull-to-refresh is re-enabled unless the last cell's completion animation
                    // was started.
                    if (!(hasUnsentStamp || refreshLayout == null)) {
                        refreshLayout.setEnabled(true);
                    }
                    // Stops the spinner left running by a pull-to-refresh.
                    if (refreshLayout != null && refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }

                    if (activity != null && activity.headerBar != null) {
                        activity.updateHeaderBar(true);
                    }
                }
            });
        } catch (Exception ex) {
        }
    }
}
