/*
 * Shows a web page inside a fragment, beneath a navigation bar built from image files on disk.
 * onCreate reads the address from the "MOVE_URL" argument and shows the loading dialog.
 * onCreateView inflates the layout once and starts a thread whose run() only posts setupViews to
 * the main looper; that builds the bar, configures the WebView, loads the address and then hides
 * the dialog. The logo is requested through PalletImageCallbacks and delivered to onImageLoaded,
 * which needs logoView, so setupViews creates it before requesting. onResume adjusts the host
 * activity's navigation and visibility, and onDestroy releases the WebView.
 */
package app.guide;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Objects;

import app.api.PalletImageCallbacks;
import app.model.AppConfig;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.fragment.NavigationFragment;

/**
 * Implements Runnable so the fragment itself can be handed to the Thread started in onCreateView,
 * and ImageLoadListener so the logo request reports back to onImageLoaded.
 */
public class WebFragment extends AbstractCommonFragment implements PalletImageCallbacks.ImageLoadListener, Runnable {

    WebView webView;
    FrameLayout rootView;
    PalletImageCallbacks imageLoader;
    RootActivityImpl activity;
    Resources resources;
    ImageView logoView;
    /**
     * Set by the second back icon's click and never reset in this class, so that icon sends
     * "page_back" at most once unless outside code clears this public field.
     */
    public boolean backPending = false;
    /**
     * Filled from the "MOVE_URL" argument; when it stays null or empty, setupViews loads no page.
     */
    String url;
    DisplayMetrics displayMetrics;

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            // Any SSL error pauses the load behind a dialog: continuing calls proceed(), while
            // cancelling calls cancel() and also asks the activity to go back with "page_back".
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.ofuro_search_security_title);
            builder.setMessage(R.string.ofuro_search_security_warning);

            builder.setPositiveButton(R.string.ofuro_search_security_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            });

            builder.setNegativeButton(R.string.ofuro_search_security_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                    activity.onAppEvent(fragmentTag, "page_back", null);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load http and https addresses itself; every other
            // scheme returns true, so the navigation is consumed and nothing opens, e.g. a "tel:"
            // link is dropped while "https:" loads in place.
            if (url.startsWith("http:") || url.startsWith("https:") ) {
                return false;
            }

            return true;
        }
    };

    /**
     * Must run on the main thread after rootView is inflated and activity and displayMetrics are
     * set, since it adds views and reads both; run() ensures this by posting it.
     */
    private void setupViews() {


        FrameLayout frame = (FrameLayout) rootView.findViewById(R.id.frame_navigation);
        ScrollView scroll = (ScrollView) rootView.findViewById(R.id.web_scroll);


        int offset;
        // One dp in pixels, times the activity's getScrollY() factor, divided by densityRatio and
        // truncated; e.g. density 2.0 gives 2 px, times 1.5 divided by 2 is 1.5, so offset is 1
        // and the back icon's left margin becomes 7.
        offset= (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.getScrollY() / activity.densityRatio);


        // The background image comes from the "omiseapp" folder unless hasRemoteData switches it
        // to the "ofurosearch" folder under the same base path.
        File fileViewBackground = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png");
        if(activity.hasRemoteData){
            fileViewBackground = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/nav_bar_bg.png");
        }

        Bitmap backgroundBitmap =  DensityImageLoader.loadBitmap(fileViewBackground.getAbsolutePath());
        Bitmap backgroundBitmapScale;
        // scaleBitmap is skipped when the factor is exactly 1.0; otherwise both sides are
        // multiplied, e.g. a 360x50 image with factor 2 becomes 720x100.
        if(activity.getScrollY() != 1.0f) {
            backgroundBitmapScale = CommonMethod.scaleBitmap(backgroundBitmap,backgroundBitmap.getWidth() * activity.getScrollY(), backgroundBitmap.getHeight() * activity.getScrollY());
        } else {
            backgroundBitmapScale = backgroundBitmap;
        }
        frame.setBackground(new BitmapDrawable(getResources(), backgroundBitmapScale));

        Objects.toString(activity.getExternalFilesDir(null));
        String msgDeleteApp;
        msgDeleteApp = getResources().getString(R.string.app_name);

        String imageContainerAppBack;
        imageContainerAppBack = AppConfig.getInstance().getContainerAppId();
        // The first back icon always comes from the "omiseapp" folder and is scaled by the same
        // factor as the background.
        File fileViewBack = new File(AppPreferences.getInstance(this.getContext()).getUrlCommonCommon() + "omiseapp/nav_icon_back.png");
        Bitmap back_file = DensityImageLoader.loadBitmap(fileViewBack.getAbsolutePath());
        Bitmap back_fileScale;
        if(activity.getScrollY() != 1.0f) {
            back_fileScale = CommonMethod.scaleBitmap(back_file,back_file.getWidth() * activity.getScrollY(), back_file.getHeight() * activity.getScrollY());
        } else {
            back_fileScale = back_file;
        }

        ImageView back = new ImageView(this.getActivity());
        back.setImageBitmap(back_fileScale);
        FrameLayout.LayoutParams layoutParams_back = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams_back.gravity = Gravity.CENTER_VERTICAL;
        layoutParams_back.leftMargin = 7 * offset;
        back.setLayoutParams(layoutParams_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onAppEvent(fragmentTag, "page_back", null);
            }
        });

        frame.addView(back);

        // With remote data a second back icon, loaded from getCommonDirPath() and left unscaled,
        // is added after the first with the same margin, so it is drawn over it.
        if(activity.hasRemoteData) {
            File fileViewBack_ofuro = new File(activity.getCommonDirPath() + "ofurosearch/nav_icon_back.png");
            Bitmap back_file_ofuro = DensityImageLoader.loadBitmap(fileViewBack_ofuro.getAbsolutePath());


            ImageView back_ofuro = new ImageView(this.getActivity());
            back_ofuro.setImageBitmap(back_file_ofuro);
            FrameLayout.LayoutParams layoutParams_back_ofuro = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams_back_ofuro.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
            layoutParams_back_ofuro.leftMargin = layoutParams_back.leftMargin;
            back_ofuro.setLayoutParams(layoutParams_back_ofuro);
            back_ofuro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    // Ignores repeat taps once a back event has been sent from this icon.
                    if(backPending) return;
                    backPending = true;
                    activity.onAppEvent(fragmentTag, "page_back", null);
                }
            });

            frame.addView(back_ofuro);
        }


        logoView = new ImageView(getActivity());
        logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Logo box is 0.55 by 0.1 of getZoomLevel() times densityRatio, truncated; e.g. zoom 1000
        // and ratio 1 give 550 x 100 px, with the image fitted inside by CENTER_INSIDE.
        FrameLayout.LayoutParams layoutParams_logo = new FrameLayout.LayoutParams((int) (0.55 * activity.getZoomLevel() * activity.densityRatio), (int) (0.1 * activity.getZoomLevel() * activity.densityRatio));
        layoutParams_logo.gravity = Gravity.CENTER;
        logoView.setLayoutParams(layoutParams_logo);

        String imageOmiseName = AppPreferences.getInstance(getContext()).getImageOmise();
        int image_Id = 0;
        // A null or empty preference means no logo; otherwise the text is parsed as an int.
        if(imageOmiseName == null || imageOmiseName.equals("")) {
            image_Id = 0;
        } else {
            image_Id = Integer.valueOf(imageOmiseName);
        }

        // Only a positive id starts a request, passing the same string as both arguments; the
        // result arrives later in onImageLoaded.
        if(image_Id > 0) {
            imageLoader.requestImage(getActivity(), imageOmiseName, imageOmiseName);
        }
        frame.addView(logoView);

        // The background file is loaded again only to measure the bar height; from API 24 that
        // height is scaled by the factor, below it the raw height is used, e.g. a 50 px image with
        // factor 2 gives 100 px on API 24 and 50 px before.
        Bitmap bitmap = DensityImageLoader.loadBitmap(fileViewBackground.getAbsolutePath());
        Bitmap bitmapScale;
        if(Integer.valueOf(Build.VERSION.SDK_INT) >= 24) {
            if(activity.getScrollY() != 1.0f) {
                bitmapScale = CommonMethod.scaleBitmap(bitmap,bitmap.getWidth() * activity.getScrollY(), bitmap.getHeight() * activity.getScrollY());
            } else {
                bitmapScale = bitmap;
            }
        } else {
            bitmapScale = bitmap;
        }

        webView = (WebView) rootView.findViewById(R.id.webView1);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The top margin equal to that height places the web page just below the navigation bar.
        layoutParams.topMargin = bitmapScale.getHeight();
        webView.setLayoutParams(layoutParams);
        webView.setWebViewClient(this.webViewClient);
        //設定
        webView.setWebChromeClient(new WebChromeClient() {
            // Kept so onGeolocationPermissionsHidePrompt can close the dialog that the show
            // callback opened.
            private AlertDialog promptDialog;

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin,
                                                           final GeolocationPermissions.Callback callback) {
                String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
                String message = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
                String positive = getActivity().getResources().getString(R.string.dialog_button_yes);
                String negative = getActivity().getResources().getString(R.string.dialog_button_no);
                promptDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(positive, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog,int which) {
                                // The third argument false means the choice is not retained, so
                                // the page can prompt again on a later request.
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(negative, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                                dialog.dismiss();
                            }
                        })
                        .show();
                // Set after show() so the dialog cannot be dismissed without choosing one of the
                // two buttons.
                promptDialog.setCancelable(false);
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                // Closes the prompt only if it is still on screen, then drops the reference so a
                // later hide call does nothing.
                if (promptDialog != null && promptDialog.isShowing()) {
                    promptDialog.dismiss();
                }
                promptDialog = null;
            }
        });
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS); //テキストの折り返し
        webView.getSettings().setJavaScriptEnabled(true); //Javascript有効化
        webView.getSettings().setUseWideViewPort(true); //viewportが有るときの拡張
        webView.getSettings().setLoadWithOverviewMode(true); //縮小表示
        webView.getSettings().setDomStorageEnabled(true); //dom要素のストレージ有効化
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);

        String ua = webView.getSettings().getUserAgentString();
        // Appends " PalletApp" to the WebView's default agent string, so pages receive the usual
        // value plus that suffix.
        webView.getSettings().setUserAgentString(ua + " PalletApp");

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        // Zoom is enabled above, then the private field mBuiltInZoomControls on the settings
        // object is set to false by reflection; if the field is absent or inaccessible, the
        // exception is swallowed and the earlier settings stand.
        try {
            Field field = webView.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
            field.setAccessible(true);
            field.set(webView.getSettings(), false);
        } catch (Exception e) { }

        //GPS機能対応
        if(Integer.valueOf(Build.VERSION.SDK_INT) < 24) {
            // Below API 24 a private "localstorage" app directory is created if needed and used as
            // the geolocation database path.
            File dir = getActivity().getDir("localstorage", Context.MODE_PRIVATE);
            if(!dir.exists()){
                dir.mkdirs();
            }
            webView.getSettings().setGeolocationDatabasePath(dir.getPath());
        }
        webView.getSettings().setGeolocationEnabled(true);

        // Loading is skipped entirely for a null or empty address.
        if (url != null && !url.equals("")) {
            webView.loadUrl(url);
        }
        webView.setScrollContainer(true);
    }

    @Override
    public void onImageLoaded(Bitmap image, String key){
        if (image != null){
            int screenWidth = (int) (0.44 * activity.getZoomLevel());

            //横幅を取得（Viewサイズ）
            float scaleW = screenWidth / (float)image.getWidth();
            //縦幅を取得（Viewサイズ）
            float scaleH = screenWidth / (float)image.getHeight();
            //スケールサイズの選択
            //縦と横ではスケールされる大きさが異なる為、最小のサイズを取得
            float scale = Math.min(scaleW, scaleH);

            Bitmap bitmap = CommonMethod.scaleBitmap(image, image.getWidth() * scale, image.getHeight() * scale);
            logoView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = "WebFragment";
        this.activity = (RootActivityImpl)this.getActivity();
        this.resources = this.getActivity().getResources();


        Bundle args = getArguments();
        this.displayMetrics = this.getActivity().getResources().getDisplayMetrics();
        if (args.containsKey("MOVE_URL")) {
            this.url = args.getString("MOVE_URL");
        }

        //進行状況をDialogで表示
        activity.showLoadingDialog(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The view tree is built only when there is no saved state or no existing rootView, so a
        // kept rootView is returned as is without starting another thread.
        if (savedInstanceState == null || rootView == null) {
            this.rootView = (FrameLayout) this.getActivity().getLayoutInflater().inflate(R.layout.fragment_web_omise_search, null);
            this.activity = (RootActivityImpl)this.getActivity();
            this.resources = this.getActivity().getResources();

            this.imageLoader = new PalletImageCallbacks(this.getActivity());
            this.imageLoader.setListener(this);

            // the views are built on the main thread from run()
            Thread thread = new Thread(this);
            thread.start();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stops loading and detaches both clients before destroy(), so no callback reaches this
        // fragment afterwards; nulling the field makes a repeat call skip this block.
        if (this.webView != null){
            this.webView.stopLoading();
            this.webView.setWebViewClient(null);
            this.webView.setWebChromeClient(null);
            this.webView.destroy();
            this.webView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Each resume clears the activity's pending flag, resets callAttempts to 0 and calls
        // startBackgroundTask(false), all only when the activity reference is set.
        if(this.activity != null) {
            this.activity.clearPendingFlag();
            this.activity.callAttempts = 0;

            this.activity.startBackgroundTask(false);

            //ナビゲーションバーを設定
            //ナビゲーションバーの表示・非表示またはアイコンを変更する
            if(this.activity.fragmentV2 != null) {
                // Sets the left and right icons and listeners on fragmentV2 for this screen; with
                // remote data the right icon set just before is replaced, while the right listener
                // stays the same.
                this.activity.fragmentV2.setLeftNavIcon(3);
                this.activity.fragmentV2.setLeftClickListener(3);
                this.activity.fragmentV2.setRightNavIcon(5);

                if(activity.hasRemoteData)this.activity.fragmentV2.setRightNavIcon(12);
                this.activity.fragmentV2.setRightClickListener(5);
            }


            //通常通りmainFragmentをメインビューとして設定
            if(this.activity.mainFragment != null) {
                // When a mainFragment exists, the activity is told to hide it while this page is
                // shown.
                this.activity.setFragmentVisible(false);
            }

        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void run(){
        try {
            // The handler posts to the main looper because setupViews touches views; the catch
            // covers only creating the handler and posting, not exceptions thrown later inside
            // setupViews on the main thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    setupViews();
                    activity.showLoadingDialog(false);
                }
            });
        } catch (Exception e) {
            //処理を何もしないでいい
        }


    }
}
