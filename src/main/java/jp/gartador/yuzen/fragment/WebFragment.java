/*
 * Hosts an in-app browser screen. onCreate reads the start URL and mode flags from the arguments.
 * onCreateView inflates the layout and starts a thread that only posts setup back to the main
 * thread, where the WebView is configured, the start page is loaded and the footer buttons are
 * wired. A custom WebViewClient routes each navigation: PDF links go to an embedded viewer, dial
 * links open the dialer, one query flag raises an app event, and http(s) links may be rewritten
 * with member parameters. The fields url, webView and webFrame tie these steps together, and
 * JavaScript bridge callbacks move the host activity only while the shown page is on the start
 * URL's host.
 */
package jp.gartador.yuzen.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;

import app.model.AppConfig;
import model.PalletJsBridge;
import app.util.AppPreferences;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

/**
 * Runs as its own Runnable so that onCreateView can hand it to a background thread, and it also
 * listens to the JavaScript bridge. Both roles share the fields below, which setup fills on the
 * main thread.
 */
public class WebFragment extends AbstractCommonFragment implements Runnable, PalletJsBridge.BiometricEventListener {

    RelativeLayout rootView;
    LinearLayout webFrame;
    WebView webView;
    /**
     * Start URL from the MOVE_URL argument, or null without it. resolveUrl may rewrite it before
     * loading, and the host of this value decides Basic auth replies and bridge callbacks.
     */
    String url;
    RootActivityImpl activity;
    Resources resources;
    /**
     * Right navigation click action handed to fragmentV2 in onResume. It is 11 unless the
     * NAVI_RIGHT_ACTION_INDEX argument overrides it.
     */
    int navRightActionIndex = 11;
    /**
     * Set when the SETTING key is present or IS_TIMELINE_HOWTO is true. It hides the footer and
     * keeps the timeline and menu modes below switched off.
     */
    private boolean isSetting = false;
    private boolean isTimelineEnabled = false;
    private boolean isMenuEnabled = false;
    /**
     * Created in onCreate, before setupWebView needs its JS interface. It also holds a script that
     * waits for onResume.
     */
    private PalletJsBridge jsBridge;

    //--------------------------------
    // 機能
    //--------------------------------
    private void resolveUrl(){
        // Rewrites the field in place, and only when the URL contains one of the config values
        // CommonMethod checks for; other URLs load unchanged.
        if (CommonMethod.containsAnyConfigValue(url)) {
            url = CommonMethod.appendMemberParam(activity, url);
        }
    }

    /**
     * Same test as resolveUrl, but it returns a new string, so handleUrl can compare it with its
     * input to see whether anything was appended.
     */
    private String toAbsoluteUrl(String targetUrl) {
        if (!CommonMethod.containsAnyConfigValue(targetUrl)) {
            return targetUrl;
        }
        return CommonMethod.appendMemberParam(activity, targetUrl);
    }

    // 表示中のページが初期表示URLと同じホスト(大文字小文字は区別しない)のページか。JavaScriptインターフェースはアプリ自身のページにだけ応える
    private boolean isOwnPage() {
        // Both hosts must exist: a null webView, a null start URL or a page without a host gives
        // false. Example: start host Shop.Example and page host shop.example compare equal, so the
        // callbacks run.
        String pageUrl = webView != null ? webView.getUrl() : null;
        String startHost = url != null ? Uri.parse(url).getHost() : null;
        return pageUrl != null && startHost != null && startHost.equalsIgnoreCase(Uri.parse(pageUrl).getHost());
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        webFrame = (LinearLayout) rootView.findViewById(R.id.web_frame);
        getActivity().getDir("localstorage", Context.MODE_PRIVATE).getPath();

        webView = (WebView) webFrame.findViewById(R.id.webView1);
        // Routes each link the page follows. Returning true means the fragment handled it and the
        // WebView loads nothing itself.
        WebViewClient webViewClient = new WebViewClient() {
            // Request-based overload used from API 24. The string overload below serves older
            // releases, and both share handleUrl.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
                String targetUrl = request.getUrl().toString();
                return handleUrl(view, targetUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String targetUrl){
                return handleUrl(view, targetUrl);
            }

            // Branches are tested in order, so a URL containing .pdf anywhere goes to the viewer
            // even if it is also a tel: or flagged link. Example: a tel: link dials and returns
            // true. An https link whose rewrite adds parameters loads the new URL and returns
            // true. An unchanged https link returns false, so the WebView loads it. Any other
            // scheme returns true, and nothing loads.
            private boolean handleUrl(WebView view, String targetUrl){
                if(targetUrl.contains(".pdf")){
                    // The PDF URL is concatenated as given onto the viewer's url parameter.
                    String urlGoogleDocument = "https://docs.google.com/gview?embedded=true&url=" + targetUrl;
                    view.loadUrl(urlGoogleDocument);
                }
                else if(targetUrl.startsWith("tel:")){
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(targetUrl));
                    // If no app can dial, the exception is caught and the link still counts as
                    // handled, so the page stays where it is.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }

                }
                else if(targetUrl.contains("my_car_gnote=true")){
                    // Car and phone numbers come from the query, and a missing parameter becomes
                    // null in the bundle. The MYCAR_LOGIN event goes to the listener, and the
                    // WebView does not navigate.
                    Uri uri = Uri.parse(targetUrl);
                    Bundle bundle = new Bundle();
                    String carNumber = uri.getQueryParameter("car_no");
                    String phoneNumber = uri.getQueryParameter("phone_no");
                    bundle.putString("USER_CAR_NUMBER",carNumber);
                    bundle.putString("USER_PHONE_NUMBER",phoneNumber);
                    listener.onAppEvent("","MYCAR_LOGIN",bundle);
                }
                else if(targetUrl.startsWith("http:") || targetUrl.startsWith("https:")){
                    // Only a changed URL is loaded here; equal strings mean no parameters were
                    // added.
                    String convertedUrl = toAbsoluteUrl(targetUrl);
                    if (!targetUrl.equals(convertedUrl)) {
                        view.loadUrl(convertedUrl);
                        return true;
                    }
                    return false;
                } else {
                    // Any other scheme is reported as handled without loading anything.
                    return true;
                }

                return true;

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Refreshes the back and forward buttons after each load. Their StateListDrawables
                // from setupWebView switch image with the enabled state.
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

                if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.KITKAT) {
                    // Android4.4未満はフロントに設定
                    view.bringToFront();
                }
                // Tests the finished URL, so this also fires for the viewer page, whose address
                // contains the original .pdf URL.
                if(url.contains(".pdf")){
                    // PDFビューアのツールバーを消して拡大表示
                    String pdfViewerScript = "javascript:(function() { document.getElementsByClassName('ndfHFb-c4YZDc-Wrql6b')[0].remove();document.getElementsByClassName('ndfHFb-c4YZDc-q77wGc')[0].style.zoom='3';})()";
                    view.loadUrl(pdfViewerScript);
                }
            }

            //　Basic認証: 初期表示URLと同じホスト(大文字小文字は区別しない)にだけ応答し、それ以外は既定の処理に任せる
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                String startHost = WebFragment.this.url != null ? Uri.parse(WebFragment.this.url).getHost() : null;
                if (startHost != null && startHost.equalsIgnoreCase(host)) {
                    // Credentials are read from the AppConfig singleton on each challenge. A null
                    // start URL has no host, so such requests fall to default handling.
                    handler.proceed(
                            AppConfig.getInstance().getAuthUserId(),
                            AppConfig.getInstance().getAuthPassword()
                    );
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

                // Each SSL error builds a new dialog on the host activity. The handler stays
                // pending until the user taps one of the buttons.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(R.string.ofuro_search_security_title);
                alertDialog.setMessage(R.string.ofuro_search_security_warning);

                alertDialog.setPositiveButton(R.string.ofuro_search_security_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // WebView に'このエラーを無視する事を伝達'
                        handler.proceed();
                    }
                });

                alertDialog.setNegativeButton(R.string.ofuro_search_security_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // WebView に'このエラーを無視しない事を伝達'
                        handler.cancel();
                        // After cancelling, the page_back event is sent to the activity with this
                        // fragment's tag.
                        activity.onAppEvent(tag, "page_back", null);
                    }
                });
                alertDialog.create().show();
            }
        };
        webView.setWebViewClient(webViewClient);

        // JavaScript must be on for pages to reach the bridge. Wide viewport together with
        // overview mode fits wide pages to the screen width.
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        // JavaScriptインターフェース
        if (jsBridge.getJsInterface() == null) {
            jsBridge.createJsInterface();
        }
        webView.addJavascriptInterface(jsBridge.getJsInterface() , "android");

        // Before API 24 the geolocation database needs an explicit path, and the private directory
        // is created if it is missing.
        if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.N) {
            File dir = getActivity().getDir("localstorage", Context.MODE_PRIVATE);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            webView.getSettings().setGeolocationDatabasePath(dir.getPath());
        }
        webView.getSettings().setGeolocationEnabled(true);

        // Resolving before the load leaves the field holding the final start address, which
        // isOwnPage and the auth check compare hosts against.
        resolveUrl();
        webView.loadUrl(url);
        webView.setScrollContainer(true);



        // <下部メニュー>を表示しない設定の場合
        if(! RootActivityImpl.appSettings.isFooterEnabled()) {

            // <下部メニュー>を表示しない
            LinearLayout weblinearLayout = (LinearLayout)rootView.findViewById(R.id.web_footer);
            weblinearLayout.setVisibility(View.GONE);

            // Returning early skips loading the button images. run still calls setupFooterButtons
            // afterwards, so the hidden buttons get listeners anyway.
            return ;
        }

        // Footer layout modes, where the first match wins. Settings hides the footer; timeline
        // hides it and reserves space under the WebView; otherwise the buttons get images and a
        // height. Timeline is checked before menu, so with both flags set the timeline branch runs
        // here.
        if (isSetting){
            LinearLayout weblinearLayout = (LinearLayout)rootView.findViewById(R.id.web_footer);
            weblinearLayout.setVisibility(View.GONE);

        } else if (isTimelineEnabled){

            LinearLayout weblinearLayout = (LinearLayout)rootView.findViewById(R.id.web_footer);

            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,        // 幅（横）
                    LinearLayout.LayoutParams.MATCH_PARENT);     // 高さ（縦）
            // The value returned by getScrollY serves as a scale factor here and below. Example: a
            // value of 2 gives a bottom margin of 220 × 2 = 440 px under the WebView.
            final float scale = activity.getScrollY();
            layoutParams1.bottomMargin = (int) (220 * scale);

            weblinearLayout.setVisibility(View.GONE);   // フッターを非表示
            webView.setLayoutParams(layoutParams1);

        } else {
            // 戻るボタン
            ImageButton imageButton1 = (ImageButton) webFrame.findViewById(R.id.imageButton1);
            // Images are read from files under the common path from AppPreferences, not from
            // resources. Each one is scaled unless the factor is exactly 1. Example: a 40 × 30
            // bitmap with factor 1.5 becomes 60 × 45.
            File imageButtonFile1 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back.png");
            Bitmap bitmap1 = DensityImageLoader.loadBitmap(imageButtonFile1.getAbsolutePath());
            if (activity.getScrollY() != 1) {
                bitmap1 = CommonMethod.scaleBitmap(bitmap1, bitmap1.getWidth() * activity.getScrollY(), bitmap1.getHeight() * activity.getScrollY());
            }
            BitmapDrawable drawable1 = new BitmapDrawable(resources, bitmap1);
            File imageButtonFile2 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back_disabled.png");
            Bitmap bitmap2 = DensityImageLoader.loadBitmap(imageButtonFile2.getAbsolutePath());
            if (activity.getScrollY() != 1) {
                bitmap2 = CommonMethod.scaleBitmap(bitmap2, bitmap2.getWidth() * activity.getScrollY(), bitmap2.getHeight() * activity.getScrollY());
            }
            BitmapDrawable drawable2 = new BitmapDrawable(resources, bitmap2);
            // The enabled state shows the normal image and the disabled state the _disabled one.
            // onPageFinished toggles the state from the page history.
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_enabled}, drawable1);
            states.addState(new int[]{-android.R.attr.state_enabled}, drawable2);
            imageButton1.setImageDrawable(states);

            // 進むボタン
            ImageButton imageButton2 = (ImageButton) webFrame.findViewById(R.id.imageButton2);
            File imageButtonFile3 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_next.png");
            Bitmap bitmap3 = DensityImageLoader.loadBitmap(imageButtonFile3.getAbsolutePath());
            if (activity.getScrollY() != 1) {
                bitmap3 = CommonMethod.scaleBitmap(bitmap3, bitmap3.getWidth() * activity.getScrollY(), bitmap3.getHeight() * activity.getScrollY());
            }
            BitmapDrawable drawable3 = new BitmapDrawable(resources, bitmap3);
            File imageButtonFile4 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_next_disabled.png");
            Bitmap bitmap4 = DensityImageLoader.loadBitmap(imageButtonFile4.getAbsolutePath());
            if (activity.getScrollY() != 1) {
                bitmap4 = CommonMethod.scaleBitmap(bitmap4, bitmap4.getWidth() * activity.getScrollY(), bitmap4.getHeight() * activity.getScrollY());
            }
            BitmapDrawable drawable4 = new BitmapDrawable(resources, bitmap4);
            StateListDrawable states2 = new StateListDrawable();
            states2.addState(new int[]{android.R.attr.state_enabled}, drawable3);
            states2.addState(new int[]{-android.R.attr.state_enabled}, drawable4);
            imageButton2.setImageDrawable(states2);

            // 外部表示ボタン
            ImageButton imageButton3 = (ImageButton) webFrame.findViewById(R.id.imageButton3);
            File imageButtonFile5 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_out.png");
            Bitmap bitmap5 = DensityImageLoader.loadBitmap(imageButtonFile5.getAbsolutePath());
            if (activity.getScrollY() != 1) {
                bitmap5 = CommonMethod.scaleBitmap(bitmap5, bitmap5.getWidth() * activity.getScrollY(), bitmap5.getHeight() * activity.getScrollY());
            }
            BitmapDrawable drawable5 = new BitmapDrawable(resources, bitmap5);
            // The open-outside and reload buttons are never disabled by this code, so a single
            // image for the enabled state is enough.
            StateListDrawable states3 = new StateListDrawable();
            states3.addState(new int[]{android.R.attr.state_enabled}, drawable5);
            imageButton3.setImageDrawable(states3);

            // 更新ボタン
            ImageButton imageButton4 = (ImageButton) webFrame.findViewById(R.id.imageButton4);
            File imageButtonFile6 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_reload.png");
            Bitmap bitmap6 = DensityImageLoader.loadBitmap(imageButtonFile6.getAbsolutePath());
            if (activity.getScrollY() != 1) {
                bitmap6 = CommonMethod.scaleBitmap(bitmap6, bitmap6.getWidth() * activity.getScrollY(), bitmap6.getHeight() * activity.getScrollY());
            }
            BitmapDrawable drawable6 = new BitmapDrawable(resources, bitmap6);
            StateListDrawable states4 = new StateListDrawable();
            states4.addState(new int[]{android.R.attr.state_enabled}, drawable6);
            imageButton4.setImageDrawable(states4);

            // Menu mode gives the footer a fixed height and lifts it by the main fragment's footer
            // height less a 15 dp gap. Example: density 2 and factor 1 give a 100 px footer and a
            // 30 px gap, and a main footer of 150 px yields a 120 px bottom margin.
            if (isMenuEnabled){
                LinearLayout weblinearLayout = (LinearLayout)rootView.findViewById(R.id.web_footer);
                final float scale = activity.getScrollY();
                // 画面下部の余白分
                float margin_footer = 15.0f;
                int margin_footer_size = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin_footer, resources.getDisplayMetrics()) * scale);
                int footer_size = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, resources.getDisplayMetrics()) * scale);
                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,        // 幅（横）
                        footer_size);     // 高さ（縦）
                int margin = (int)activity.mainFragment.getFooterHeight() - margin_footer_size;
                layoutParams1.bottomMargin = margin;

                weblinearLayout.setLayoutParams(layoutParams1);
            } else {
                // Without the menu the footer only gets the scaled 50 dp height and no margin.
                LinearLayout weblinearLayout = (LinearLayout) rootView.findViewById(R.id.web_footer);

                final float scale = activity.getScrollY();

                int footer_size = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, resources.getDisplayMetrics()) * scale);

                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,        // 幅（横）
                        footer_size);     // 高さ（縦）

                weblinearLayout.setLayoutParams(layoutParams1);
            }
        }



    }

    /**
     * True only for a non-null bundle that holds the key, whatever its value, so a SETTING key
     * mapped to false still counts.
     */
    private boolean hasArgument(Bundle bundle, String key) {
        return bundle != null && bundle.containsKey(key);
    }

    /**
     * Needs webFrame and webView, which setupWebView assigns, so it must run after that method;
     * run keeps this order.
     */
    private void setupFooterButtons(){
        // ＜戻る＞ボタン
        ImageButton imageButton1 = (ImageButton) webFrame.findViewById(R.id.imageButton1);
        imageButton1.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){

                // 前のページへ戻る
                webView.goBack();
            }
        });

        // ＜進む＞ボタン
        ImageButton imageButton2 = (ImageButton) webFrame.findViewById(R.id.imageButton2);
        imageButton2.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){

                // 次のページへ進む
                webView.goForward();
            }
        });

        // ＜外部で表示＞ボタン
        ImageButton imageButton3 = (ImageButton) webFrame.findViewById(R.id.imageButton3);
        imageButton3.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){

                // 標準アプリを選択
                if (webView.getUrl() == null) return;
                // Opens the current page, not the start URL, in whatever app handles VIEW. A tap
                // before any page has loaded does nothing, and so does a tap when no app can
                // handle it.
                Uri uri=Uri.parse(webView.getUrl());
                Intent intent=new Intent(Intent.ACTION_VIEW , uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        // ＜最新の情報に更新＞ボタン
        ImageButton imageButton4 = (ImageButton) webFrame.findViewById(R.id.imageButton4);
        imageButton4.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){

                // Webページを更新
                webView.reload();
            }
        });

    }

    //--------------------------------
    // Activity
    //--------------------------------
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // tag is used as the sender when this fragment raises events or navigation to the
        // activity.
        tag = "WebFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        // The loading dialog shown here is closed in run's main-thread block once setup is done.
        activity.showLoadingDialog(true);

        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("MOVE_URL")) {
            url = bundle.getString("MOVE_URL");
        }

        isSetting = hasArgument(bundle, "SETTING");
        if (!isSetting && bundle != null && bundle.getBoolean("IS_TIMELINE_HOWTO", false)) {
            isSetting = true;
        }
        if (bundle != null && bundle.containsKey("NAVI_RIGHT_ACTION_INDEX")) {
            navRightActionIndex = bundle.getInt("NAVI_RIGHT_ACTION_INDEX", 11);
        }
        if (RootActivityImpl.appSettings.timelineEnabled && ! isSetting){
            isTimelineEnabled = true;
        }
        // Menu mode is on if either the global setting or the activity's footer flag is set, but
        // never for a settings screen.
        boolean menuEnabled = RootActivityImpl.appSettings.menuEnabled || activity.footerMenuEnabled;
        if (menuEnabled && ! isSetting){
            isMenuEnabled = true;
        }
        jsBridge = new PalletJsBridge();
        jsBridge.setListener(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup only happens on a fresh creation. When state is restored, nothing is inflated or
        // started, and the current rootView field is returned.
        if (savedInstanceState == null) {
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_web_mycar, null);
            activity = (RootActivityImpl) getActivity();
            resources = getActivity().getResources();

            // The thread does no work of its own. run only posts setupWebView and the rest to the
            // main looper, so they run after this method has returned the view.
            Thread thread = new Thread(this);
            thread.start();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stops the view and detaches its clients before destroying it. Setting the field to null
        // makes onResume and isOwnPage skip the view.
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
        if (webView != null) {
            webView.onResume();
            // A script stored by the bridge runs once on resume and is then cleared, so the next
            // resume does not evaluate it again.
            if (!TextUtils.isEmpty(jsBridge.getPendingScript())) {
                webView.evaluateJavascript(jsBridge.getPendingScript(), null);
                jsBridge.setPendingScript("");
            }
        }

        if(activity != null) {

            activity.clearPendingFlag();

            // ナビゲーションのボタン
            if (activity.fragmentV2 != null) {
                // Left and right navigation icons follow the app settings. The right button gets
                // the navRightActionIndex click action only when it is enabled.
                if (RootActivityImpl.appSettings.isNaviLeftDefault()) {
                    activity.fragmentV2.setLeftNavIcon(0);
                    activity.fragmentV2.setLeftClickListener(0);
                } else {
                    activity.fragmentV2.setLeftNavIcon(3);
                    activity.fragmentV2.setLeftClickListener(3);
                }
                if (!RootActivityImpl.appSettings.isNaviRightEnabled()) {
                    activity.fragmentV2.setRightNavIcon(4);
                } else {
                    activity.fragmentV2.setRightNavIcon(2);
                    activity.fragmentV2.setRightClickListener(navRightActionIndex);
                }
            }

            // フッター
            if(activity.mainFragment != null) {

                // Marks the footer item keyed by WEB plus the start URL.
                activity.selectFooterItem("WEB," + url, null);
                if(RootActivityImpl.appSettings.isFooterEnabled()) {

                    // フッターを表示する場合
                    if (isMenuEnabled){
                        // Menu mode always shows it. Otherwise visibility follows the timeline
                        // flag, so plain web pages and settings screens hide it.
                        activity.setFragmentVisible(true);
                    } else {
                        activity.setFragmentVisible(isTimelineEnabled);
                    }
                }else{
                    // フッターを表示しない
                    activity.setFragmentVisible(false);
                }
            }

            // キー入力モード
            getView().setFocusableInTouchMode(true);

            // The view must hold focus for its key listener to receive key events.
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // 戻るキーは無効にする
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Returning true consumes the back key, so it never reaches the default
                        // handling. Page history is reached through the footer's back button
                        // instead.
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    //--------------------------------
    // Bundle
    //--------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    //--------------------------------
    // Thread
    //--------------------------------
    @Override
    public void run() {
        try {

            // Posting to the main looper is needed because the WebView and other views may only be
            // touched on the UI thread.
            Handler handler_main = new Handler(Looper.getMainLooper());

            //メインスレッド上で実行する処理
            handler_main.post(new Runnable() {
                @Override
                public void run() {
                    setupWebView();
                    setupFooterButtons();
                    // The dialog from onCreate closes here once setup is done. loadUrl only starts
                    // the load, so the page may still be loading.
                    activity.showLoadingDialog(false);
                    if (activity != null && activity.fragmentV2 != null) {
                        // Background work starts only when the navigation fragment exists.
                        activity.startBackgroundTask(true);
                    }
                }
            });

        } catch (Exception e) {
        }
    }


    @Override
    public void onBlankTask() {

    }
    @Override
    public void onBlankAction() {

    }
    @Override
    public void onBlankEvent() {

    }

    // --- BiometricEventListener ---
    @Override
    public void moveHome() {
        // Bridge callbacks act only while the shown page is on the start host, so a page on
        // another host cannot move the app.
        if (activity != null && isOwnPage()) {
            activity.navigateTo(tag, "move_home", null);
        }
    }
    @Override
    public void moveMember() {
        if (activity != null && isOwnPage()) {
            // Clears the stored token for this app id before moving to the member screen.
            AppPreferences.getInstance(activity).setTokenCartPlus(activity.appId, "");
            activity.navigateTo(tag, "move_member", null);
        }
    }
    @Override
    public void moveSmsTel(String tel) {
        if (activity != null && isOwnPage()) {
            activity.navigateTo(tag, "move_teltalor_sms_tel", null);
        }
    }

    @Override
    public void moveTutorial() {
        if (activity != null && isOwnPage()) {
            activity.navigateTo(tag, "move_teltalor_tutorial", null);
        }
    }

}
