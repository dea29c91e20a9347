/*
 * Shows a web page in an embedded WebView, with buttons for back, forward, opening the page
 * externally and reload. onCreate reads the start URL from the "MOVE_URL" argument and shows the
 * host's loading dialog. onCreateView inflates the layout and starts a thread that only posts the
 * setup work to the main looper. There setupWebView configures and loads the WebView and builds
 * the button images, then setupControls wires the button clicks, and then the dialog is hidden.
 * The fields rootView, webFrame, webView and url are shared by these steps, and setupWebView must
 * run first because it assigns webFrame and webView.
 */
package app.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

import app.model.AppConfig;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

/**
 * Implements Runnable so that the instance itself serves as the body of the thread started in
 * onCreateView.
 */
public class WebFragment extends AbstractCommonFragment implements Runnable {

    RootActivityImpl rootActivity;
    RelativeLayout rootView;
    LinearLayout webFrame;
    WebView webView;
    Resources resources;

    /**
     * Start URL. It is also the reference host for HTTP authentication, and it stays null when the
     * arguments lack "MOVE_URL".
     */
    String url;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tag = "WebFragment";

        rootActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        // The dialog shown here is hidden in the main-thread runnable posted from run(), after
        // setup completes.
        rootActivity.showLoadingDialog(true);

        // The fragment must be created with an arguments bundle; the "MOVE_URL" key inside it is
        // optional.
        Bundle extra = getArguments();

        if (extra.containsKey("MOVE_URL")) {
            url = extra.getString("MOVE_URL");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On re-creation with saved state a view is inflated only when none exists yet;
        // otherwise rootView keeps whatever an earlier call left, and the WebView is not set up again.
        if (savedInstanceState == null || rootView == null) {
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_web_zuttoride, null);

            // These are reassigned so that they refer to the activity the fragment is attached to
            // when the view is built.
            rootActivity = (RootActivityImpl) getActivity();
            resources = getActivity().getResources();

            // No view work is done on this thread. run() only posts to the main looper, because
            // views must be touched on the UI thread.
            new Thread(this).start();

        }
        return rootView;

    }

    @Override
    public void onDestroy() {

        // The WebView is stopped and its clients are detached before destroy, so no late callbacks
        // reach this fragment. Setting the field to null stops a second teardown.
        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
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
        if (rootActivity != null) {
            rootActivity.clearPendingFlag();
            // The header's icons and click listeners are set again on every resume, with 1 on the
            // left and 2 on the right.
            if (rootActivity.fragmentV2 != null) {
                rootActivity.fragmentV2.setLeftNavIcon(1);
                rootActivity.fragmentV2.setLeftClickListener(1);
                rootActivity.fragmentV2.setRightNavIcon(2);
                rootActivity.fragmentV2.setRightClickListener(2);
            }

            if (rootActivity.mainFragment != null) {

                // The host is told to hide its main fragment, but only when one exists.
                rootActivity.setFragmentVisible(false);
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void run() {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // setupWebView must come first, because setupControls reads the webFrame and
                    // webView it assigns.
                    setupWebView();
                    setupControls();
                    rootActivity.showLoadingDialog(false);
                    if (rootActivity != null && rootActivity.fragmentV2 != null) {
                        // The host's background task starts only when fragmentV2 is present.
                        rootActivity.startBackgroundTask(true);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    private void setupWebView() {
        // webFrame is the parent used for every later lookup of the WebView and its four buttons.
        webFrame = rootView.findViewById(R.id.web_frame);
        // getDir creates the directory if it does not exist yet
        getActivity().getDir("localstorage", Context.MODE_PRIVATE).getPath();
        webView = (WebView) webFrame.findViewById(R.id.webView1);

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The buttons' enabled state follows the history after each page, and their
                // StateListDrawables then show the normal or the disabled image.
                if (view.canGoBack()) {
                    ((ImageButton) webFrame.findViewById(R.id.imageButton1)).setEnabled(true);
                } else {
                    ((ImageButton) webFrame.findViewById(R.id.imageButton1)).setEnabled(false);
                }
                if (view.canGoForward()) {
                    ((ImageButton) webFrame.findViewById(R.id.imageButton2)).setEnabled(true);
                } else {
                    ((ImageButton) webFrame.findViewById(R.id.imageButton2)).setEnabled(false);
                }

                if (Integer.valueOf(Build.VERSION.SDK_INT) < 19) {
                    // On API levels below 19 the WebView is raised above its siblings after each
                    // load.
                    view.bringToFront();
                }

                // PDFビューア の対処
                if (url.contains(".pdf")) {
                    // 余計な表示を消す
                    String js = "javascript:(function() { " +
                            "document.getElementsByClassName('ndfHFb-c4YZDc-Wrql6b')[0].remove();" +
                            "document.getElementsByClassName('ndfHFb-c4YZDc-q77wGc')[0].style.zoom='3';" +
                            "})()";
                    // The script runs in the loaded page. It removes the first element with one
                    // class and sets zoom 3 on the first element with another. The check matches
                    // any URL containing ".pdf", including viewer URLs that embed a PDF link, so
                    // it applies after a PDF is wrapped below.
                    view.loadUrl(js);
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view,
                                                  HttpAuthHandler handler, String host, String realm) {
                // Stored credentials are sent only when the challenge host equals the start URL's
                // host, ignoring case. For example, a start URL on host X matches a challenge from
                // x, while a challenge from host Y gets the default WebViewClient handling.
                String startHost = WebFragment.this.url != null ? Uri.parse(WebFragment.this.url).getHost() : null;
                if (startHost != null && startHost.equalsIgnoreCase(host)) {
                    handler.proceed(AppConfig.getInstance().getZuttorideUserId(),
                            AppConfig.getInstance().getZuttorideUserPass());
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // PDFの対処
                if (url.contains(".pdf")) {
                    // PDFだった場合、google docs viewを使う
                    url = "https://docs.google.com/gview?embedded=true&url=" + url;
                } else if (url.startsWith("tel:")) {
                    // 電話番号だった場合
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    try {
                        // If no app can dial, the exception is swallowed and the tap does nothing.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    return true;

                } else if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    // Schemes other than http, https and tel, such as mailto, are consumed without
                    // any action.
                    return true;
                }

                view.loadUrl(url);
                return true;
            }
        };


        webView.setWebViewClient(webViewClient);

        WebSettings setting = webView.getSettings();
        // NARROW_COLUMNS, together with the wide viewport and overview mode below, fits the page's
        // layout width to the WebView.
        setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true); // 画面をwebviewサイズ内に収める
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // DOM storage is on, so pages can keep localStorage data inside the WebView.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // The WebView is drawn with software rendering instead of a hardware layer.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // GPSなどの有効化
        if (Integer.valueOf(Build.VERSION.SDK_INT) < 24) {
            // Below API level 24 the geolocation database path is set to the app-private
            // "localstorage" directory, which is created if it is missing.
            File dirFiles = getActivity().getDir("localstorage", Context.MODE_PRIVATE);
            if (!dirFiles.exists())
                dirFiles.mkdirs();
            webView.getSettings().setGeolocationDatabasePath(dirFiles.getPath());
        }
        webView.getSettings().setGeolocationEnabled(true);

        // The initial load does not pass through shouldOverrideUrlLoading, so the start URL loads
        // exactly as given. Only later navigations are filtered.
        webView.loadUrl(url);
        webView.setScrollContainer(true);

        // コントロールのリソースを読み込む
        ImageButton btn1 = (ImageButton) webFrame.findViewById(R.id.imageButton1);
        // Each button image is read from a file under the "web/" folder of the path from
        // AppPreferences.getUrlCommonCommon().
        Bitmap normal = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back.png").getAbsolutePath());
        if (rootActivity.getScrollY() != 1) {
            // Unless getScrollY() returns 1, both sides are multiplied by it. For example, a 40×30
            // bitmap with a factor of 1.5 becomes 60×45.
            normal = CommonMethod.scaleBitmap(normal, (float) (normal.getWidth() * rootActivity.getScrollY()), (float) (normal.getHeight() * rootActivity.getScrollY()));
        }
        Drawable normal_d = new BitmapDrawable(resources, normal);
        Bitmap disabled = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back_disabled.png").getAbsolutePath());
        if (rootActivity.getScrollY() != 1) {
            disabled = CommonMethod.scaleBitmap(disabled, (float) (disabled.getWidth() * rootActivity.getScrollY()), (float) (disabled.getHeight() * rootActivity.getScrollY()));
        }
        Drawable disabled_d = new BitmapDrawable(resources, disabled);
        StateListDrawable selector1 = new StateListDrawable();
        // The enabled state maps to the normal image and the disabled state to the grey image.
        // onPageFinished switches between them by toggling setEnabled.
        selector1.addState(new int[]{android.R.attr.state_enabled}, normal_d);
        selector1.addState(new int[]{-android.R.attr.state_enabled}, disabled_d);
        btn1.setImageDrawable(selector1);

        // The forward button repeats the back button's steps with the "next" images.
        ImageButton btn2 = (ImageButton) webFrame.findViewById(R.id.imageButton2);
        normal = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_next.png").getAbsolutePath());
        if (rootActivity.getScrollY() != 1) {
            normal = CommonMethod.scaleBitmap(normal, (float) (normal.getWidth() * rootActivity.getScrollY()), (float) (normal.getHeight() * rootActivity.getScrollY()));
        }
        normal_d = new BitmapDrawable(resources, normal);
        disabled = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_next_disabled.png").getAbsolutePath());
        if (rootActivity.getScrollY() != 1) {
            disabled = CommonMethod.scaleBitmap(disabled, (float) (disabled.getWidth() * rootActivity.getScrollY()), (float) (disabled.getHeight() * rootActivity.getScrollY()));
        }
        disabled_d = new BitmapDrawable(resources, disabled);
        StateListDrawable selector2 = new StateListDrawable();
        selector2.addState(new int[]{android.R.attr.state_enabled}, normal_d);
        selector2.addState(new int[]{-android.R.attr.state_enabled}, disabled_d);
        btn2.setImageDrawable(selector2);

        ImageButton btn3 = (ImageButton) webFrame.findViewById(R.id.imageButton3);
        normal = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_out.png").getAbsolutePath());
        if (rootActivity.getScrollY() != 1) {
            normal = CommonMethod.scaleBitmap(normal, (float) (normal.getWidth() * rootActivity.getScrollY()), (float) (normal.getHeight() * rootActivity.getScrollY()));
        }
        normal_d = new BitmapDrawable(resources, normal);
        StateListDrawable selector3 = new StateListDrawable();
        // The open and reload buttons have only an enabled entry, and no shown code ever disables
        // them.
        selector3.addState(new int[]{android.R.attr.state_enabled}, normal_d);
        btn3.setImageDrawable(selector3);

        ImageButton btn4 = (ImageButton) webFrame.findViewById(R.id.imageButton4);
        normal = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_reload.png").getAbsolutePath());

        if (rootActivity.getScrollY() != 1) {
            normal = CommonMethod.scaleBitmap(normal, (float) (normal.getWidth() * rootActivity.getScrollY()), (float) (normal.getHeight() * rootActivity.getScrollY()));
        }
        normal_d = new BitmapDrawable(resources, normal);
        StateListDrawable selector4 = new StateListDrawable();
        selector4.addState(new int[]{android.R.attr.state_enabled}, normal_d);
        btn4.setImageDrawable(selector4);
    }


    /**
     * This must run after setupWebView, because the listeners use webFrame and webView through the
     * fields.
     */
    private void setupControls() {
        // set up event listeners
        ((ImageButton) webFrame.findViewById(R.id.imageButton1)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Pressing back while the button is disabled still calls goBack, which does
                // nothing when there is no history.
                webView.goBack();
            }
        });
        ((ImageButton) webFrame.findViewById(R.id.imageButton2)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                webView.goForward();
            }
        });
        ((ImageButton) webFrame.findViewById(R.id.imageButton3)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The page currently shown is opened in whatever app handles ACTION_VIEW. Before
                // the first load getUrl() is null and nothing opens.
                if (webView.getUrl() == null) return;
                Uri uri = Uri.parse(webView.getUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    // If no app can handle the URL, the exception is swallowed and nothing opens.
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });
        ((ImageButton) webFrame.findViewById(R.id.imageButton4)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // reload runs the current page again, and onPageFinished updates the history
                // buttons afterwards.
                webView.reload();
            }
        });
    }
}
