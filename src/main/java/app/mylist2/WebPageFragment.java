/*
 * Shows a web page inside the app, with a navigation bar on top and a footer of back, forward,
 * open-outside and reload buttons. onCreate reads the start URL from the arguments and shows a
 * loading dialog. onCreateView inflates the layout and starts a thread whose only job is to post
 * buildLayout and then bindFooterButtons to the main looper; that posted task also hides the
 * loading dialog. buildLayout sets up the WebView and the button images, and the WebViewClient
 * then keeps the back and forward buttons enabled to match the page history. onDestroy stops and
 * destroys the WebView.
 */
package app.mylist2;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URISyntaxException;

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
 * Acts as its own image-load listener, so onImageLoaded receives the navigation logo, and as its
 * own Runnable, so run() is the body of the thread started in onCreateView.
 */
public class WebPageFragment extends AbstractCommonFragment implements PalletImageCallbacks.ImageLoadListener, Runnable {

    /** フラグメントを載せる */
    FrameLayout rootView;
    /** URLストア表示用のwebView **/
    WebView wvDefault;
    /**
     * Created in onCreateView with this fragment as listener, before the layout thread starts, so
     * the request made in buildLayout already has a receiver.
     */
    PalletImageCallbacks imageDownloader;
    /**
     * Centered logo in the navigation bar; it is created in buildLayout before the logo request is
     * sent, so onImageLoaded always finds it set.
     */
    ImageView imageView;

    /** 初期読み込み */
    String startUrl;

    /** 共通フッター */
    LinearLayout footer;

    /** ルートアクティビティ */
    RootActivityImpl rootActivity;

    /** リソース */
    Resources resources;

    /** ディスプレイ情報 */
    DisplayMetrics metrics;

    /**
     * Read only by buildLayout; when true the footer gets a fixed 50dp height and a bottom margin
     * taken from the root activity's footer bar.
     */
    boolean useFooterMargin = false;

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Used as the sender tag in the page_back events raised by the back arrow and by the SSL
        // dialog's cancel button.
        fragmentTag = "WebFragment";
        rootActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        Bundle arg = getArguments();

        //画面サイズ
        metrics = getActivity().getResources().getDisplayMetrics();

        // getArguments() must not be null here; without a MOVE_URL key startUrl stays null and
        // buildLayout loads nothing.
        if (arg.containsKey("MOVE_URL")) {
            startUrl = arg.getString("MOVE_URL");
        }
        // Paired with showLoadingDialog(false) in the task that run() posts, so the dialog stays
        // up until the layout and footer listeners are in place.
        rootActivity.showLoadingDialog(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are built when there is no saved state, or when this instance has no rootView yet,
        // such as after a re-creation with a bundle.
        if (savedInstanceState == null || rootView == null) {
            rootView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_web_omise, null);
            rootActivity = (RootActivityImpl) getActivity();
            resources = getActivity().getResources();

            imageDownloader = new PalletImageCallbacks(getActivity());
            imageDownloader.setListener(this);

            // The thread does no view work itself; it only posts to the main looper, so
            // buildLayout runs after onCreateView has returned the inflated root.
            Thread t = new Thread(this);
            t.start();

        }

        return rootView;
    }

    @Override
    public void run() {
        try {
            // Views may only be touched on the main thread, so the layout work is handed to a
            // Handler bound to the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    //レイアウトを組む
                    buildLayout();
                    //フッターを生成
                    bindFooterButtons();
                    rootActivity.showLoadingDialog(false);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * レイアウト構築
     */
    private void buildLayout() {
        FrameLayout frameNavi = (FrameLayout) rootView.findViewById(R.id.frame_navigation);

        // One dip in pixels divided by displayScale; for example a density of 3 gives 3px, and
        // with displayScale 1.5 that becomes 2, so the back arrow's left margin of 7 * border is
        // 14px.
        int border = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics) / rootActivity.displayScale);

        File imageFile = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getAssetPath() +  "omiseapp/" +"nav_bar_bg.png");
        // ビットマップに読込
        Bitmap bitmap = DensityImageLoader.loadBitmap(
                imageFile.getAbsolutePath()
        );

        // When the image scale is not 1, the bitmap is resized by that factor in both directions;
        // for example 200x88 at scale 1.5 becomes 300x132.
        if(rootActivity.getImageScale() != 1) {
            //画像サイズを取得
            int orgWidth = bitmap.getWidth();
            int orgHeight = bitmap.getHeight();

            float dstWidth = orgWidth * rootActivity.getImageScale();
            float dstHeight = orgHeight * rootActivity.getImageScale();

            // 指定枚率でビットマップのリサイズ
            bitmap = CommonMethod.resizeBitmap(bitmap, dstWidth, dstHeight);
        }

        frameNavi.setBackground(new BitmapDrawable(getResources(), bitmap));

        // The back icon comes from the app's external files folder, named after the app name and
        // app id, not from the asset path used for the bar background.
        String folderName = rootActivity.getExternalFilesDir(null) + "/" + getResources().getString(R.string.app_name) + "_" + AppConfig.getInstance().getAppId();

        File backFile = new File(folderName + "/template/ja/nav_icon_back.png");
        // ビットマップに読込
        Bitmap back_bitmap = DensityImageLoader.loadBitmap(
                backFile.getAbsolutePath()
        );

        if(rootActivity.getImageScale() != 1) {
            //画像サイズを取得
            int orgWidth = back_bitmap.getWidth();
            int orgHeight = back_bitmap.getHeight();

            float dstWidth = orgWidth * rootActivity.getImageScale();
            float dstHeight = orgHeight * rootActivity.getImageScale();

            // 指定枚率でビットマップのリサイズ
            back_bitmap = CommonMethod.resizeBitmap(back_bitmap, dstWidth, dstHeight);
        }

        ImageView backButton = new ImageView(getActivity());
        backButton.setImageBitmap(back_bitmap);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.leftMargin = 7 * border;
        backButton.setLayoutParams(lp);

        // タップされた
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The arrow does not navigate the WebView's history; it reports page_back to the
                // root activity, while the footer's back button steps through history.
                rootActivity.onAppEvent(fragmentTag, "page_back", null);
            }
        });

        frameNavi.addView(backButton);

        imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The logo box is sized from the screen width: with a width of 1080 and displayScale 1 it
        // is 594 by 108 pixels, and CENTER_INSIDE keeps the loaded image within it.
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                (int) (rootActivity.getScreenWidth() * 0.55 * rootActivity.displayScale),
                (int) (rootActivity.getScreenWidth() * 0.10 * rootActivity.displayScale)
        );
        //センターに
        params2.gravity = Gravity.CENTER;

        imageView.setLayoutParams(params2);

        String imageUrl = AppPreferences.getInstance(getContext()).getImageOmise();

        // The stored value is treated as a numeric key, and only a positive number sends a
        // request; null, empty or zero leaves the logo empty, and the same string is passed to
        // requestImage in both arguments.
        int image_key = 0;
        if(imageUrl != null && !imageUrl.equals("")){
            image_key = Integer.valueOf(imageUrl);
        }

        //画像が登録されてる場合
        if(image_key > 0) {
            imageDownloader.requestImage(getActivity(), imageUrl, imageUrl);
        }

        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), "test", Toast.LENGTH_SHORT).show();
            }
        });

        frameNavi.addView(imageView);

        File file = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getAssetPath() + "omiseapp/" + "nav_bar_bg.png");
        // ビットマップに読込
        Bitmap nbBitMap = DensityImageLoader.loadBitmap(
                file.getAbsolutePath()
        );

        // Unlike the two resizes above, this one also requires Android N or later, so on older
        // versions the bitmap keeps its loaded size.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && rootActivity.getImageScale() != 1) {
            //画像サイズを取得
            int orgWidth = nbBitMap.getWidth();
            int orgHeight = nbBitMap.getHeight();

            float dstWidth = orgWidth * rootActivity.getImageScale();
            float dstHeight = orgHeight * rootActivity.getImageScale();

            // 指定枚率でビットマップのリサイズ
            nbBitMap = CommonMethod.resizeBitmap(nbBitMap, dstWidth, dstHeight);
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );

        layoutParams.topMargin = nbBitMap.getHeight();

        wvDefault = (WebView) rootView.findViewById(R.id.webView1);
        // The client is the field defined below; its onPageFinished uses footer, which is assigned
        // further down in this method, before any page can finish because loadUrl only starts the
        // load.
        wvDefault.setWebViewClient(webViewClient);
        wvDefault.setWebChromeClient(new WebChromeClient() {
            // Remembers the permission dialog on screen, so that
            // onGeolocationPermissionsHidePrompt can close it if the WebView withdraws the
            // request.
            private AlertDialog promptDialog;

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin,
                                                           final GeolocationPermissions.Callback callback) {
                // 位置情報利用許可のダイアログ
                final String DIALOG_TITLE = getActivity().getResources().getString(R.string.dialog_geolocation_title);
                final String DIALOG_MESSAGE = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
                final String DIALOG_BUTTON_YES =  getActivity().getResources().getString(R.string.dialog_button_yes);
                final String DIALOG_BUTTON_NO =  getActivity().getResources().getString(R.string.dialog_button_no);
                AlertDialog ad = new AlertDialog.Builder(getActivity())
                        .setTitle(DIALOG_TITLE)
                        .setMessage(DIALOG_MESSAGE)
                        .setPositiveButton(DIALOG_BUTTON_YES,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Grants the origin access without remembering the choice,
                                        // because the third argument is false. The negative button
                                        // denies it the same way.
                                        callback.invoke(origin, true, false);
                                    }})
                        .setNegativeButton(DIALOG_BUTTON_NO,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        callback.invoke(origin, false, false);
                                        dialog.dismiss();
                                    }})
                        .show();
                promptDialog = ad;
                // Set after show(), so from then on the dialog cannot be dismissed without a
                // button, and the callback gets an answer unless the prompt is hidden.
                ad.setCancelable(false);
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                // Clears the reference even when the dialog is already gone, so a later hide call
                // does nothing.
                if (promptDialog != null && promptDialog.isShowing()) {
                    promptDialog.dismiss();
                }
                promptDialog = null;
            }
        });
        wvDefault.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        wvDefault.getSettings().setJavaScriptEnabled(true);
        wvDefault.getSettings().setUseWideViewPort(true); //HTMLのviewportをサポートする
        wvDefault.getSettings().setLoadWithOverviewMode(true); //WebViewの幅にコンテンツを合わせる
        wvDefault.getSettings().setDomStorageEnabled(true);
        // Draws the WebView through a software layer instead of a hardware one.
        wvDefault.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        WebSettings settings = wvDefault.getSettings();
        String userAgent = settings.getUserAgentString(); //ユーザーエージェント

        // Each request from this WebView carries the default agent string followed by the
        // PalletApp marker, so the server can tell it apart from a plain browser.
        wvDefault.getSettings().setUserAgentString(userAgent+" PalletApp");

        wvDefault.getSettings().setBuiltInZoomControls(true);//Android上にズーム要素を表示させる
        wvDefault.getSettings().setSupportZoom(true);
        // Use Reflection to disable zoom buttons
        try {
            Field mBuiltInZoomControls = wvDefault.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
            mBuiltInZoomControls.setAccessible(true);
            mBuiltInZoomControls.set(wvDefault.getSettings(), false);
        } catch (Exception e) {

        }

        // アプリ内WebViewでの位置情報許可
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            File dir = getActivity().getDir("localstorage", Context.MODE_PRIVATE);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            wvDefault.getSettings().setGeolocationDatabasePath(dir.getPath());
        }
        wvDefault.getSettings().setGeolocationEnabled(true);


        // A null or empty start URL leaves the WebView blank; the footer is still built.
        if (startUrl != null && !startUrl.equals("")) {
            wvDefault.loadUrl(startUrl);
        }
        wvDefault.setScrollContainer(true);

        footer = (LinearLayout) rootView.findViewById(R.id.web_footer);

        ImageButton imageButton1 = ((ImageButton)footer.findViewById(R.id.imageButton1));
        Bitmap back = DensityImageLoader.loadBitmap(
                new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getAssetPath() + "web/" +"homepage_controll_back.png").getAbsolutePath()
        );
        Drawable backDrawable = new BitmapDrawable(resources, back);

        Bitmap backDesabled = DensityImageLoader.loadBitmap(
                new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getAssetPath() + "web/" +"homepage_controll_back_disabled.png").getAbsolutePath()
        );
        Drawable backDrawableDisabled = new BitmapDrawable(resources, backDesabled);
        // The enabled state shows the normal image and the disabled state the grey one, so the
        // setEnabled calls in onPageFinished switch the picture without loading anything more.
        StateListDrawable imageButtonImageStates1 = new StateListDrawable();
        imageButtonImageStates1.addState(
                new int[] {android.R.attr.state_enabled},
                backDrawable);
        imageButtonImageStates1.addState(
                new int[] {-android.R.attr.state_enabled},
                backDrawableDisabled);

        // ImageButtonの状態変化配列画像をセット
        imageButton1.setImageDrawable(imageButtonImageStates1);

        ImageButton imageButton2 = ((ImageButton)footer.findViewById(R.id.imageButton2));
        Bitmap next = DensityImageLoader.loadBitmap(
                new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getAssetPath() + "web/" +"homepage_controll_next.png").getAbsolutePath()
        );
        Drawable nextDrawable = new BitmapDrawable(resources, next);

        Bitmap nextDesabled = DensityImageLoader.loadBitmap(
                new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getAssetPath() + "web/" +"homepage_controll_next_disabled.png").getAbsolutePath()
        );
        Drawable nextDrawableDisabled = new BitmapDrawable(resources, nextDesabled);
        StateListDrawable imageButtonImageStates2 = new StateListDrawable();
        imageButtonImageStates2.addState(
                new int[] {android.R.attr.state_enabled},
                nextDrawable);
        imageButtonImageStates2.addState(
                new int[] {-android.R.attr.state_enabled},
                nextDrawableDisabled);
        //ImageButtonの状態変化配列画像をセット
        imageButton2.setImageDrawable(imageButtonImageStates2);

        ImageButton imageButton3 = ((ImageButton)footer.findViewById(R.id.imageButton3));
        Bitmap outside = DensityImageLoader.loadBitmap(
                new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getAssetPath() + "web/" +"homepage_controll_out.png").getAbsolutePath()
        );
        Drawable outsideDrawable = new BitmapDrawable(resources, outside);
        // The open-outside and reload buttons only get an enabled-state image, because nothing in
        // this class disables them.
        StateListDrawable imageButtonImageStates3 = new StateListDrawable();
        imageButtonImageStates3.addState(
                new int[] {android.R.attr.state_enabled},
                outsideDrawable);
        //ImageButtonの状態変化配列画像をセット
        imageButton3.setImageDrawable(imageButtonImageStates3);

        ImageButton imageButton4 = ((ImageButton)footer.findViewById(R.id.imageButton4));
        Bitmap reload = DensityImageLoader.loadBitmap(
                new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getAssetPath() + "web/" +"homepage_controll_reload.png").getAbsolutePath()
        );
        Drawable reloadDrawable = new BitmapDrawable(resources, reload);
        StateListDrawable imageButtonImageStates4 = new StateListDrawable();
        imageButtonImageStates4.addState(
                new int[] {android.R.attr.state_enabled},
                reloadDrawable);
        //ImageButtonの状態変化配列画像をセット
        imageButton4.setImageDrawable(imageButtonImageStates4);

        // For example, with a footer bar of 150px and a density of 3, the 15dp thickness is 45px,
        // so the footer sits 105px above the bottom with a 150px height.
        if(useFooterMargin){
            LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.web_footer);
            int footerThickness = (int) android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 15.0f, resources.getDisplayMetrics());
            int footerHeight = (int) android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 50.0f, resources.getDisplayMetrics());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, footerHeight);
            int pagerInMargin = (int) rootActivity.footerBar.getFooterHeight() - footerThickness;
            params.bottomMargin = pagerInMargin;
            linearLayout.setLayoutParams(params);
        }
    }

    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        // Runs after each page load and syncs the footer with the WebView's history; the first
        // page leaves both buttons disabled.
        @Override
        public void onPageFinished(WebView view, String url) {
            //戻るボタンの制御
            if(view.canGoBack()){
                ((ImageButton)footer.findViewById(R.id.imageButton1)).setEnabled(true);
            }else{
                ((ImageButton)footer.findViewById(R.id.imageButton1)).setEnabled(false);
            }
            //進むボタンの制御
            if(view.canGoForward()){
                ((ImageButton)footer.findViewById(R.id.imageButton2)).setEnabled(true);
            }else{
                ((ImageButton)footer.findViewById(R.id.imageButton2)).setEnabled(false);
            }

            // Below KitKat the WebView is raised above its sibling views after each page.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                view.bringToFront();
            }
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Shows the same short message for every load error, whatever the code or URL.
            Toast.makeText(getActivity(), "通信エラー", Toast.LENGTH_LONG).show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Returning false lets the WebView load the URL itself; true means the URL was handed
            // off and the WebView stays on the current page.
            boolean returnValue = false;
            // HTTP/HTTPSはアプリ内で開く
            if( (url.startsWith("http:")) || url.startsWith("https:") ) {
                returnValue = false;
            }
            // 他のアプリ呼び出し
            else {
                // LINE
                if (url.startsWith("intent:")) {
                    // LINEアプリが入っている場合は、LINEアプリを開く
                    if (isPackageInstalled("jp.naver.line.android")) {
                        try {
                            // Parsing with URI_INTENT_SCHEME turns the URL into an Intent;
                            // clearing the component and selector and adding BROWSABLE means the
                            // system resolves it from its action and data, as a link from a
                            // browser would be, not from a class named in the URL.
                            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            try {
                                getActivity().startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                            }
                        } catch (URISyntaxException e) {
                        }
                    }
                    // LINEアプリがない場合は、Google Playを開く
                    else {
                        try{
                            // Without the package, the store page for it opens through a market:
                            // URI; if no app handles that scheme, the web store page is opened,
                            // outside this try.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(("market://details?id=jp.naver.line.android"))));
                        }catch (ActivityNotFoundException ex){
                            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(("http://play.google.com/store/apps/details?id=jp.naver.line.android"))));
                        }
                    }
                }
                // LINE以外は基本外部ブラウザ
                else {
                    // Any other scheme, such as mailto: or tel:, is passed to the system as a VIEW
                    // intent, and a parse or launch failure is ignored.
                    try {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        view.getContext().startActivity(intent);
                    } catch (Exception e) {
                    }
                }
                // Set for every non-HTTP URL, even when nothing could be launched, so the WebView
                // never tries to load such a scheme itself.
                returnValue = true;
            }
            return returnValue;
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            /* SSL証明書エラーの場合に待ったをかける */
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(R.string.ofuro_search_security_title);
            alert.setMessage(R.string.ofuro_search_security_warning);
            alert.setPositiveButton(R.string.ofuro_search_security_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            });

            alert.setNegativeButton(R.string.ofuro_search_security_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling stops the load and then sends the same page_back event that the
                    // navigation bar's back arrow sends.
                    handler.cancel();
                    rootActivity.onAppEvent(fragmentTag, "page_back", null);
                }
            });
            AlertDialog dialog = alert.create();
            dialog.show();
        }
    };

    /**
     * インストールされてるアプリか取得
     * @return
     */
    public boolean isPackageInstalled(String packageName) {
        // getApplicationInfo throws NameNotFoundException for a package that is not installed,
        // which leaves applicationInfo null and makes the method return false.
        PackageManager pm = rootActivity.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {

        }
        return (applicationInfo != null);
    }

    //フッターボタンのリスナ
    private void bindFooterButtons() {
        //戻るボタン
        ImageButton backButton1 = ((ImageButton)footer.findViewById(R.id.imageButton1));
        // Each listener calls wvDefault, so this method must run after buildLayout has assigned
        // it; the enabled state set in onPageFinished keeps these calls from running with no
        // history.
        backButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wvDefault.goBack();
            }
        });

        //進むボタン
        ImageButton backButton2 = ((ImageButton)footer.findViewById(R.id.imageButton2));
        backButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wvDefault.goForward();
            }
        });

        //外部表示ボタン
        ImageButton outButton = ((ImageButton)footer.findViewById(R.id.imageButton3));
        outButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getUrl() is null before any page has loaded, so the button does nothing then;
                // otherwise the current page is handed to another app as a VIEW intent.
                String url = wvDefault.getUrl();
                if (url == null) {
                    return;
                }
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        //再読込みボタン
        ImageButton reloadButton = ((ImageButton)footer.findViewById(R.id.imageButton4));
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wvDefault.reload();
            }
        });
    }


    @Override
    public void onImageLoaded(Bitmap bmp, String url) {
        if(bmp != null){
            // The target is a square 44% of the screen width, cut to a whole number; with a width
            // of 1080 that is 475.
            float size = (int) (rootActivity.getScreenWidth() * 0.44);

            // 指定サイズに合わせる拡大縮小率の計算
            float scaleWidth = size / bmp.getWidth();
            float scaleHeight = size / bmp.getHeight();

            // 短い辺の拡大縮小率を採用
            float scale = Math.min(scaleWidth, scaleHeight);

            // 指定枚率でビットマップのリサイズ
            bmp = CommonMethod.resizeBitmap(bmp, bmp.getWidth() * scale, bmp.getHeight() * scale);
            // A null bitmap is ignored, so a failed download leaves the logo empty.
            imageView.setImageBitmap(bmp);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Each change to the root activity's header, scroll, slide menu and navigation icons is
        // made on every resume, only when the activity reference was set in onCreate.
        if( rootActivity != null ){

            // ヘッダー非表示
            rootActivity.setFragmentVisible(false);

            // スクロールを可能に
            rootActivity.scrollMode = 0;

            // スライドメニューをユーザーが動かせるようにする
            rootActivity.setSlideMenuLocked(false);
            // スライドメニューで選択状態となっている項目をリセットしスライドメニューの選択状態でない時の色で表示する
            NavigationFragment menu = rootActivity.fragmentV2;
            if( menu != null ){

                menu.setLeftNavIcon(3);
                menu.setLeftClickListener(3);
                menu.setRightNavIcon(5);
                menu.setRightClickListener(7);
            }

            //スタンプカード設定
            if (rootActivity.footerBar != null) {
                rootActivity.startBackgroundTask(false);
            }
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy()
    {
        // Detaching both clients before destroy() means no late page or prompt callback reaches
        // this fragment, and clearing the field makes a second call skip this block.
        if(wvDefault  != null){
            wvDefault.stopLoading();
            wvDefault.setWebViewClient(null);
            wvDefault.setWebChromeClient(null);
            wvDefault.destroy();
            wvDefault = null;
        }
        super.onDestroy();
    }
}
