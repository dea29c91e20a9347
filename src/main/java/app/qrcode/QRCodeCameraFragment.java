/*
 * Shows a camera preview that continuously decodes QR codes only, with a frame image and a torch
 * toggle button whose images are loaded from the common directory and scaled. onCreate shows a
 * loading dialog and keeps an optional OMISE_MESSAGE argument. onCreateView inflates the layout
 * once and starts a thread that posts setupViews to the main looper, which builds the views,
 * starts scanning and hides the dialog. The first decoded result is handled once: with an OMISE
 * message it is handed on through navigateTo, otherwise it is parsed as "appId.stampId" and either
 * an error dialog is shown or an analytics event is logged. onResume checks camera permission
 * before starting scanning, and onPause pauses the camera.
 */
package app.qrcode;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;

import java.io.File;
import java.util.Collections;
import java.util.List;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.util.AppPreferences;
import app.util.DensityImageLoader;

public class QRCodeCameraFragment extends AbstractCommonFragment implements Runnable {

    private DecoratedBarcodeView barcodeView;
    private ImageView qrBackground;
    private ImageButton lightButton;
    FrameLayout rootView;
    RootActivityImpl rootActivity;
    private String omiseMessage;
    /**
     * Guards barcodeView.resume() against a second call; it is set in startScanningOnce and
     * cleared in onPause.
     */
    private boolean scanStarted = false;
    /**
     * Makes the continuous decoder's callback act on one result only; only the error dialog's
     * close button sets it back to false.
     */
    private boolean resultHandled = false;
    /**
     * Limits the camera permission request to once per start cycle, unless the system says a
     * rationale should be shown; onStart clears it.
     */
    boolean permissionRequested = false;

    /**
     * Accepts "appId.stampId", with commas also taken as separators, and returns the second
     * segment only when the first equals the activity's appId, otherwise "-1". With appId "12":
     * "12,34" becomes "12.34", giving "34"; "12.34.5" also gives "34"; "99.34" gives "-1"; "12"
     * has fewer than two parts and gives "-1". The activity must be a RootActivityImpl for the
     * cast to succeed.
     */
    public static String parseStampId(FragmentActivity activity, String stampId) {
        RootActivityImpl _rootActivity = (RootActivityImpl) activity;
        /* ピリオドに置き換え */
        if (stampId.contains(",")) {
            stampId = stampId.replaceAll(",", ".");
        }
        /* 分割 */
        String[] stampIds = stampId.split("\\.");
        // split takes a regular expression, which is why the dot above is escaped.
        if (stampIds.length < 2) {
            return "-1";
        }
        /* アプリのチェック */
        if (_rootActivity.appId.equals(stampIds[0])) {
            stampId = stampIds[1];
        } else {
            stampId = "-1";
        }
        return stampId;
    }

    /**
     * Touches views and camera, so it must run on the main thread; run() posts it there.
     */
    private void setupViews() {
        qrBackground = (ImageView) rootView.findViewById(R.id.qrcode_background);

        /* 背景用画像読み込み */
        float density_image_ratio = 1f;

        Bitmap bXhdpiqrBackground = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "qr/qr_frame.png").getAbsolutePath());
        Bitmap bqrBackground = bXhdpiqrBackground;
        // The activity's getScrollY() value is used as a scale factor, and any value other than 1
        // rescales the bitmap in both directions; for example, a 300x300 image with factor 0.75
        // becomes 225x225.
        if( rootActivity.getScrollY() != density_image_ratio ) {
            //指定密度係数の縮小画像を作成
            bqrBackground = CommonMethod.scaleBitmap( bXhdpiqrBackground, bXhdpiqrBackground.getWidth() * rootActivity.getScrollY(), bXhdpiqrBackground.getHeight() * rootActivity.getScrollY() );
        }
        qrBackground.setImageBitmap(bqrBackground);

        /* 写真カメラの開始 */
        barcodeView = (DecoratedBarcodeView)rootView.findViewById(R.id.zxing_barcode_scanner);
        // デコーダをQRコードのみ読取るように指定
        List<BarcodeFormat> formats = Collections.singletonList(BarcodeFormat.QR_CODE);
        // A decoder factory limited to QR_CODE keeps other barcode types from producing callbacks.
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        // decodeContinuous keeps delivering results for every decoded frame while the camera runs,
        // hence the resultHandled guard below.
        barcodeView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult _result) {
                if (resultHandled) {
                    return;
                }
                // Set before any other work, so frames decoded while this result is being handled
                // are dropped.
                resultHandled = true;
                String result = _result.getText();

                /* OMISE対応 */
                if (!TextUtils.isEmpty(omiseMessage)) {
                    /* OMISE対応 */
                    Bundle bundle = new Bundle();
                    // A non-empty OMISE message sends the raw scanned text back together with that
                    // message through the "move_returns_result_qrcode_to_fragment_web" navigation,
                    // and stamp parsing is skipped.
                    bundle.putString("OMISE_MESSAGE", omiseMessage);
                    bundle.putString("QRCODE_RESULT", result);
                    rootActivity.navigateTo(
                            pageName,
                            "move_returns_result_qrcode_to_fragment_web",
                            bundle
                    );
                    analytics.logEvent("QRCodeCameraFragment", "page_back", null);
                    return;
                }

                /* QRCODE ID 取得 */
                String qrcode_id = parseStampId(getActivity(), result);

                // "-1" covers both a malformed code and a code for another app. show() returns the
                // dialog, which is then made non-cancelable, so it can only be closed by the
                // button that re-enables result handling.
                if (qrcode_id.equals("-1")) {
                    Resources res = getActivity().getResources();
                    String title = res.getString(R.string.dialog_error_title);
                    String message = res.getString(R.string.dialog_qrcode_exist_error);
                    String btn = res.getString(R.string.dialog_button_close);

                    /* エラー表示 */
                    new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
                            .setPositiveButton(btn, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    /* ダイアログタップ後の処理 */
                                    resultHandled = false;
                                }
                            }).show().setCancelable(false);
                    return;
                }
                // On this path resultHandled stays true, so later scans in this view are ignored.
                Bundle analytics_params = new Bundle();
                analytics_params.putString("QRCODE_ID", qrcode_id);
                analytics.logEvent(pageName, "qrcode_stamp", analytics_params);
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }

        });

        Bitmap bXhdpiLightOff = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "qr/btn_light_off.png").getAbsolutePath());
        Bitmap brightOff = bXhdpiLightOff;
        if( rootActivity.getScrollY() != density_image_ratio ) {
            //指定密度係数の縮小画像を作成
            brightOff = CommonMethod.scaleBitmap( bXhdpiLightOff, bXhdpiLightOff.getWidth() * rootActivity.getScrollY(), bXhdpiLightOff.getHeight() * rootActivity.getScrollY() );
        }
        // The torch images are loaded and scaled the same way as the frame image.
        final Drawable rightOff = new BitmapDrawable(getResources(), brightOff);

        Bitmap bXhdpiLightOn = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "qr/btn_light_on.png").getAbsolutePath());
        Bitmap brightOn = bXhdpiLightOn;
        if( rootActivity.getScrollY() != density_image_ratio ) {
            //指定密度係数の縮小画像を作成
            brightOn = CommonMethod.scaleBitmap( bXhdpiLightOn, bXhdpiLightOn.getWidth() *  rootActivity.getScrollY(), bXhdpiLightOn.getHeight() * rootActivity.getScrollY() );
        }
        final Drawable rightOn = new BitmapDrawable(getResources(), brightOn);

        // The activated state shows the "on" image and the non-activated state shows the "off"
        // image, so the button's activated flag decides which image appears.
        final StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_activated}, rightOn);
        stateDrawable.addState(new int[]{-android.R.attr.state_activated}, rightOff);
        lightButton = (ImageButton) rootView.findViewById(R.id.lightButton);
        lightButton.setImageDrawable(stateDrawable);

        lightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The activated flag mirrors the torch, so it is read to pick the action and
                // flipped only after the torch has been switched.
                if (lightButton.isActivated()) {
                    barcodeView.setTorchOff();
                } else {
                    barcodeView.setTorchOn();
                }
                lightButton.setActivated(!lightButton.isActivated());
            }
        });

        // onResume can run before this posted setup, while barcodeView is still null, so scanning
        // is also started here; the scanStarted flag keeps the two calls from resuming twice.
        startScanningOnce();
    }

    private void startScanningOnce() {
        // Does nothing before setupViews has found the scanner view, or while the camera is
        // already resumed.
        if (barcodeView == null || scanStarted) {
            return;
        }
        scanStarted = true;
        barcodeView.resume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ページ名をセット
        this.pageName = "QRCodeCameraFragment";
        // The hosting activity must be a RootActivityImpl. The loading dialog stays up until the
        // posted setupViews finishes.
        rootActivity = (RootActivityImpl)getActivity();
        /* ローディングダイアログの表示 */
        rootActivity.showLoadingDialog(true);

        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("OMISE_MESSAGE")) {
            omiseMessage = bundle.getString("OMISE_MESSAGE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view kept from an earlier call is reused, but it is first detached from its old
        // parent, because a view added to a second parent throws IllegalStateException.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }
        // Without a kept view the layout is inflated and setupViews is scheduled, whether or
        // not there is a saved state.
        if (rootView == null) {
            rootView = (FrameLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_qrcode, null);
            // The thread only posts back to the main looper, so setupViews runs after this method
            // has returned the view.
            new Thread(this).start();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clearing rootView makes the next onCreateView inflate a fresh layout instead of reusing
        // this one.
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (barcodeView != null) {
            barcodeView.pause();
            scanStarted = false; // Allow re-start on the next resume.
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        /* フラグを降ろす */
        if (rootActivity != null) {
            // The remaining setup runs only when the activity was obtained in onCreate.
            rootActivity.clearPendingFlag();

            // ナビゲーションアイコン設定
            if (rootActivity.fragmentV2 != null) {
                rootActivity.fragmentV2.setLeftNavIcon(1);
                rootActivity.fragmentV2.setLeftClickListener(1);
                rootActivity.fragmentV2.setRightNavIcon(2);
                rootActivity.fragmentV2.setRightClickListener(2);
            }
            /* フラグメントの非表示 */
            if (rootActivity != null && rootActivity.mainFragment != null) {
                rootActivity.setFragmentVisible(false);
            }

            // Runtime camera permission exists from Android M on. Without it, scanning is not
            // started here. The request, with request code 1000, is repeated only when a rationale
            // should be shown; otherwise it is made once per start cycle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] requiredPermissions = new String[]{Manifest.permission.CAMERA};
                boolean allGranted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                if (!allGranted) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA) || !permissionRequested) {
                        permissionRequested = true;
                        ActivityCompat.requestPermissions(getActivity(), requiredPermissions, 1000);
                    }
                    return;
                }
            }

            startScanningOnce();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Lets the next visible cycle request the permission again.
        permissionRequested = false;
    }

    /**
     * Runs on the thread started in onCreateView and only hands setupViews and hiding the loading
     * dialog to the main thread.
     */
    @Override
    public void run() {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
        		public void run() {
                    setupViews();
                    /* ローディングダイアログの非表示 */
                    rootActivity.showLoadingDialog(false);
                }
            });
        } catch (Exception e) {
        }
    }
}
