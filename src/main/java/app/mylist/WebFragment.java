/*
 * Shows a web page inside the app, under a custom navigation bar and above a footer with back,
 * forward, open-externally and reload buttons. onCreate reads the target address from the
 * arguments and shows a loading dialog. onCreateView inflates the layout and starts a thread, and
 * that thread's run method posts buildLayout and bindFooterButtons to the main looper and then
 * hides the dialog. buildLayout fills the bar with images read from storage, configures the
 * WebView and loads the address. bindFooterButtons must follow it because it uses the footerLayout
 * and webView that buildLayout sets. The WebViewClient keeps the footer buttons in step with
 * history and hands non-web schemes to other apps, while onImageLoaded receives the banner
 * requested during layout.
 */
package app.mylist;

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
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.net.URISyntaxException;

import app.api.PalletImageCallbacks;
import app.model.AppConfig;
import app.util.AppPreferences;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

/**
 * Acts as its own Runnable for the layout thread and as the image listener for helper, so both
 * callbacks work on the same fields.
 */
public class WebFragment extends AbstractCommonFragment implements PalletImageCallbacks.ImageLoadListener, Runnable {
    RootActivityImpl activity;
    Resources resources;
    FrameLayout rootView;
    WebView webView;
    /**
     * Address from the MOVE_URL argument. When that argument is absent it stays null, nothing is
     * loaded, and the footer selection key in onResume becomes "WEB,null".
     */
    String url;
    LinearLayout footerLayout;
    /**
     * Created in onCreateView before the layout thread starts, so buildLayout can already request
     * the banner through it. Its results arrive in onImageLoaded.
     */
    PalletImageCallbacks helper;

    boolean initialized = false;
    /**
     * Chooses between the two footer sizings at the end of buildLayout.
     */
    boolean hasFooterMargin = false;
    /**
     * Created in buildLayout and filled later by onImageLoaded, so the image callback relies on
     * buildLayout having run first.
     */
    ImageView bannerView;
    DisplayMetrics displayMetrics;

    /**
     * Runs on the main thread, posted from run(). It builds the navigation bar from the back icon,
     * banner and close icon, sets up the WebView, and fills the footer button images. Every image
     * is read from a file and, when the activity's image scale is not 1, resized by that scale in
     * both dimensions, so a 40x30 image at scale 2 becomes 80x60.
     */
    private void buildLayout() {
        FrameLayout back_left = (FrameLayout) rootView.findViewById(R.id.frame_navigation);
        ScrollView parent_scroll = (ScrollView) rootView.findViewById(R.id.web_scroll);
        // Side margin for the back and close icons: one dip in pixels, times the image scale,
        // divided by layoutRatio, truncated to an int and only then multiplied by 7. At density 2,
        // scale 1 and ratio 1 this is 7 * 2 = 14 px; at density 1.5 the truncation gives 7 * 1 =
        // 7, not 10.5.
        int margine = 7 * (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.getImageScale() / activity.layoutRatio);
        {
            // The bar background comes from the preferences image directory. The back and close
            // icons below are read instead from a folder under external files whose name is built
            // from app_name and the app id.
            File navbar_file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/nav_bar_bg.png");

            Bitmap origin = DensityImageLoader.loadBitmap(navbar_file.getAbsolutePath());
            Bitmap resized_bitmap = origin;
            if (activity.getImageScale() != 1) {
                resized_bitmap = CommonMethod.resizeBitmap(origin, origin.getWidth() * activity.getImageScale(), origin.getHeight() * activity.getImageScale());
            }

            BitmapDrawable draw = new BitmapDrawable(getResources(), resized_bitmap);
            back_left.setBackground(draw);
        }

        {
            ImageView backIcon = new ImageView(getActivity());
            // APP_PATH is rebuilt the same way for the close icon, so both icon paths change with
            // AppConfig's app id.
            String APP_PATH = activity.getExternalFilesDir(null) + "/"+ getResources().getString(R.string.app_name);

            AppConfig config = AppConfig.getInstance();
            String _f_path = APP_PATH + "_" + config.getAppId() + "/template/ja/nav_icon_back.png";
            File bitmap_file = new File(_f_path);

            Bitmap origin = DensityImageLoader.loadBitmap(bitmap_file.getAbsolutePath());
            Bitmap resized_bitmap = origin;
            if (activity.getImageScale() != 1) {
                resized_bitmap = CommonMethod.resizeBitmap(origin, origin.getWidth() * activity.getImageScale(), origin.getHeight() * activity.getImageScale());
            }
            backIcon.setImageBitmap(resized_bitmap);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT
                    , FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            params.leftMargin = margine;
            backIcon.setLayoutParams(params);

            // The back icon sends a page_back event to the activity rather than stepping through
            // WebView history; history is handled by the footer buttons.
            backIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.onAppEvent(fragmentTag, "page_back", null);
                }
            });
            back_left.addView(backIcon);
        }

        {
            bannerView = new ImageView(getActivity());
            bannerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // The banner box is sized from screen width alone: 55% wide and 10% high, both
            // multiplied by layoutRatio. A 1080 px screen with ratio 1 gives 594 x 108, and
            // CENTER_INSIDE keeps the image's aspect ratio within that box.
            int x_scale = (int) (activity.getScreenWidth() * 0.55 * activity.layoutRatio);
            int y_scale = (int) (activity.getScreenWidth() * 0.1 * activity.layoutRatio);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    x_scale
                    , y_scale);
            params.gravity = Gravity.CENTER;
            bannerView.setLayoutParams(params);

            // The banner is requested only for a positive numeric id. A null or empty preference
            // leaves iBanner_id at 0 and the view empty, while a non-numeric string makes
            // Integer.valueOf throw.
            String banner_id = AppPreferences.getInstance(getContext()).getImageOmise();
            int iBanner_id = 0;
            if (banner_id != null && !banner_id.equals("")) {
                iBanner_id = Integer.valueOf(banner_id);
            }
            if (iBanner_id > 0) {
                // The id doubles as the request tag; the bitmap comes back asynchronously through
                // onImageLoaded.
                helper.requestImage(getActivity(), banner_id, banner_id);
            }

            bannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(getContext(), "test", Toast.LENGTH_SHORT).show();
                }
            });
            back_left.addView(bannerView);
        }

        {
            ImageView closeIcon = new ImageView(getActivity());
            String APP_PATH = activity.getExternalFilesDir(null) + "/"+ getResources().getString(R.string.app_name);

            AppConfig config = AppConfig.getInstance();
            String _f_path = APP_PATH + "_" + config.getAppId() + "/common/ja/omiseapp/nav_icon_close.png";
            File bitmap_file = new File(_f_path);

            Bitmap origin = DensityImageLoader.loadBitmap(bitmap_file.getAbsolutePath());
            Bitmap resized_bitmap = origin;
            if (activity.getImageScale() != 1) {
                resized_bitmap = CommonMethod.resizeBitmap(origin, origin.getWidth() * activity.getImageScale(), origin.getHeight() * activity.getImageScale());
            }
            closeIcon.setImageBitmap(resized_bitmap);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT
                    , FrameLayout.LayoutParams.WRAP_CONTENT);
            // The close icon sits at the right edge with the same margin as the back icon and
            // sends back_wagamachi_app to the activity.
            params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            params.rightMargin = margine;
            closeIcon.setLayoutParams(params);

            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.onAppEvent(fragmentTag, "back_wagamachi_app", null);
                }
            });
            back_left.addView(closeIcon);
        }

        {
            File navbar_file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/nav_bar_bg.png");

            Bitmap origin = DensityImageLoader.loadBitmap(navbar_file.getAbsolutePath());
            Bitmap resized_bitmap = origin;
            if (activity.getImageScale() != 1) {
                resized_bitmap = CommonMethod.resizeBitmap(origin, origin.getWidth() * activity.getImageScale(), origin.getHeight() * activity.getImageScale());
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.topMargin = resized_bitmap.getHeight();
            // The client is set before any load, so onPageFinished and shouldOverrideUrlLoading
            // already apply to the first page.
            webView = (WebView) rootView.findViewById(R.id.webView1);
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(new WebChromeClient() {
                // Held so that a hide request from the WebView can dismiss a prompt that is still
                // open.
                private AlertDialog promptDialog;

                @Override
                public void onGeolocationPermissionsHidePrompt() {
                    if (promptDialog != null && promptDialog.isShowing()) {
                        promptDialog.dismiss();
                    }
                    promptDialog = null;
                }
                @Override
                public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                    String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
                    String message = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
                    String button1 = getActivity().getResources().getString(R.string.dialog_button_yes);
                    String button2 = getActivity().getResources().getString(R.string.dialog_button_no);
                    promptDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(button1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(button2, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                                dialog.dismiss();
                            }
                        })
                        .show();
                    // Not cancelable, so the user must pick one of the two buttons unless the
                    // WebView hides the prompt first.
                    promptDialog.setCancelable(false);
                }
            });
            //-- WebSettings
            webView.getSettings().setJavaScriptEnabled(true); /* JavaScrip を有効にする */
            webView.getSettings().setUseWideViewPort(true); /* ViewPort(ブラウザ上の表示領域)を、webページに合わせる */
            webView.getSettings().setLoadWithOverviewMode(true); /* WebView(ブラウザ表示領域)のサイズに合わせて解像度を変更する */
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webView.getSettings().setDomStorageEnabled(true);

            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // Geolocation: API 24未満ではデータベースのパスを指定する
            if (Integer.valueOf(Build.VERSION.SDK_INT) < 24) {
                File database_dir = getActivity().getDir("localstorage", Context.MODE_PRIVATE);
                if (!database_dir.exists()) {
                    database_dir.mkdirs();
                }
                webView.getSettings().setGeolocationDatabasePath(database_dir.getPath());
            }
            webView.getSettings().setGeolocationEnabled(true); /* geolocation有効化 */

            // Only a non-empty address is loaded; otherwise the WebView stays blank.
            if (url != null && !url.equals("")) {
                webView.loadUrl(url);
            }
            webView.setScrollContainer(true);
        }

        // The footer views are looked up here, and bindFooterButtons attaches their click handlers
        // afterwards.
        footerLayout = (LinearLayout) rootView.findViewById(R.id.web_footer);
        {
            // 戻る
            ImageButton btn = (ImageButton) footerLayout.findViewById(R.id.imageButton1);
            String btn_path = AppPreferences.getInstance(activity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_back.png";
            File baseData = new File(btn_path);
            Bitmap origin = DensityImageLoader.loadBitmap(baseData.getAbsolutePath());
            Bitmap resized_bitmap = origin;
            if (activity.getImageScale() != 1) {
                resized_bitmap = CommonMethod.resizeBitmap(origin, origin.getWidth() * activity.getImageScale(), origin.getHeight() * activity.getImageScale());
            }

            BitmapDrawable leftBack = new BitmapDrawable(resources, resized_bitmap);

            String d_btn_path = AppPreferences.getInstance(activity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_back_disabled.png";
            File d_baseData = new File(d_btn_path);
            origin = DensityImageLoader.loadBitmap(d_baseData.getAbsolutePath());
            resized_bitmap = origin;
            if (activity.getImageScale() != 1) {
                resized_bitmap = CommonMethod.resizeBitmap(origin, origin.getWidth() * activity.getImageScale(), origin.getHeight() * activity.getImageScale());
            }
            BitmapDrawable leftBackDisabled = new BitmapDrawable(resources, resized_bitmap);

            // The state list swaps the enabled and disabled images, so onPageFinished only toggles
            // setEnabled and the matching picture follows.
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[] {android.R.attr.state_enabled }, leftBack);
            drawable.addState(new int[] {-android.R.attr.state_enabled }, leftBackDisabled);
            btn.setImageDrawable(drawable);
        }

        {
            // 進む
            ImageButton btn = (ImageButton) footerLayout.findViewById(R.id.imageButton2);
            String btn_path = AppPreferences.getInstance(activity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_next.png";
            File baseData = new File(btn_path);
            Bitmap origin = DensityImageLoader.loadBitmap(baseData.getAbsolutePath());
            Bitmap resized_bitmap = origin;
            if (activity.getImageScale() != 1) {
                resized_bitmap = CommonMethod.resizeBitmap(origin, origin.getWidth() * activity.getImageScale(), origin.getHeight() * activity.getImageScale());
            }
            BitmapDrawable rightNext = new BitmapDrawable(resources, resized_bitmap);

            String d_btn_path = AppPreferences.getInstance(activity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_next_disabled.png";
            File d_baseData = new File(d_btn_path);
            origin = DensityImageLoader.loadBitmap(d_baseData.getAbsolutePath());
            resized_bitmap = origin;
            if (activity.getImageScale() != 1) {
                resized_bitmap = CommonMethod.resizeBitmap(origin, origin.getWidth() * activity.getImageScale(), origin.getHeight() * activity.getImageScale());
            }
            BitmapDrawable rightNextDisabled = new BitmapDrawable(resources, resized_bitmap);

            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[] {android.R.attr.state_enabled }, rightNext);
            drawable.addState(new int[] {-android.R.attr.state_enabled }, rightNextDisabled);
            btn.setImageDrawable(drawable);
        }

        {
            // launching browser
            ImageButton btn = (ImageButton) footerLayout.findViewById(R.id.imageButton3);
            String btn_path = AppPreferences.getInstance(activity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_out.png";
            File baseData = new File(btn_path);

            Bitmap origin = DensityImageLoader.loadBitmap(baseData.getAbsolutePath());
            Bitmap resized_bitmap = origin;
            if (activity.getImageScale() != 1) {
                resized_bitmap = CommonMethod.resizeBitmap(origin, origin.getWidth() * activity.getImageScale(), origin.getHeight() * activity.getImageScale());
            }
            BitmapDrawable launchBrowser = new BitmapDrawable(resources, resized_bitmap);

            // The browser and reload buttons get only an enabled image; nothing in this class
            // disables them.
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[] {android.R.attr.state_enabled }, launchBrowser);
            btn.setImageDrawable(drawable);
        }

        {
            // reload
            ImageButton btn = (ImageButton) footerLayout.findViewById(R.id.imageButton4);
            String btn_path = AppPreferences.getInstance(activity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_reload.png";
            File baseData = new File(btn_path);

            Bitmap origin = DensityImageLoader.loadBitmap(baseData.getAbsolutePath());
            Bitmap resized_bitmap = origin;
            if (activity.getImageScale() != 1) {
                resized_bitmap = CommonMethod.resizeBitmap(origin, origin.getWidth() * activity.getImageScale(), origin.getHeight() * activity.getImageScale());
            }
            BitmapDrawable reload = new BitmapDrawable(resources, resized_bitmap);

            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[] {android.R.attr.state_enabled }, reload);
            btn.setImageDrawable(drawable);
        }

        // With the footer margin, the bar is 50 dp high and raised by the app footer's height
        // minus 15 dp. At density 2 with a 120 px footer, that gives a 100 px bar with a 90 px
        // bottom margin. Otherwise the height is 50 dp times the image scale, for example 150 px
        // at density 3 and scale 1.
        if (hasFooterMargin) {
            LinearLayout footerLayout = (LinearLayout) rootView.findViewById(R.id.web_footer);
            int offset = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics()));
            int footer_height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics()));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT
                    , footer_height);
            params.bottomMargin = (int) (activity.footerFragment.getFooterHeight()) - offset;
            footerLayout.setLayoutParams(params);
        } else {
            LinearLayout footerLayout = (LinearLayout) rootView.findViewById(R.id.web_footer);
            int footer_height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics()) * activity.getImageScale());
            footerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, footer_height));
        }
    }

    /**
     * Must run after buildLayout, which assigns footerLayout and webView. Back and forward act on
     * the WebView history, and while those buttons are disabled their clicks do not reach these
     * handlers.
     */
    private void bindFooterButtons() {
        ImageButton btn = (ImageButton) footerLayout.findViewById(R.id.imageButton1);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goBack();
            }
        });

        btn = (ImageButton) footerLayout.findViewById(R.id.imageButton2);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goForward();
            }
        });

        btn = (ImageButton) footerLayout.findViewById(R.id.imageButton3);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //-- 外部ブラウザ起動
                String currentUrl = webView.getUrl();
                // getUrl returns null before anything has loaded, and then nothing is opened.
                if (currentUrl == null) {
                    return;
                }
                Uri uri = Uri.parse(currentUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    // Opens the current page in whichever app handles ACTION_VIEW. If no such app
                    // exists, the exception is caught and the click does nothing.
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        btn = (ImageButton) footerLayout.findViewById(R.id.imageButton4);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.reload();
            }
        });
    }

    /**
     * Returns true only when the package manager knows the name. NameNotFoundException leaves
     * applicationInfo null, which gives false.
     */
    public boolean isPackageInstalled(String package_name) {
        PackageManager manager = activity.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = manager.getApplicationInfo(package_name, 0);
        } catch(PackageManager.NameNotFoundException e) {
        }
        return applicationInfo != null;
    }

    /**
     * Used by the WebView for every navigation. Its callbacks read footerLayout, so they depend on
     * buildLayout assigning it before the first load, which buildLayout does.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // ローディング終了時の処理
            // 戻る/進むボタンの状態を有効無効に合わせる
            if (view.canGoBack()) {
                ImageButton btn = (ImageButton) footerLayout.findViewById(R.id.imageButton1);
                btn.setEnabled(true);
            } else {
                ImageButton btn = (ImageButton) footerLayout.findViewById(R.id.imageButton1);
                btn.setEnabled(false);
            }
            if (view.canGoForward()) {
                ImageButton btn = (ImageButton) footerLayout.findViewById(R.id.imageButton2);
                btn.setEnabled(true);
            } else {
                ImageButton btn = (ImageButton) footerLayout.findViewById(R.id.imageButton2);
                btn.setEnabled(false);
            }

            // Below API 19, the WebView is raised above its sibling views after each load.
            if (Integer.valueOf(Build.VERSION.SDK_INT) < 19) {
                view.bringToFront();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Shows a long toast for each reported error and leaves navigation as it is.
            Toast.makeText(getActivity(), "通信エラー", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Loading waits for the user's choice. Continue calls proceed; cancel calls cancel and
            // also sends page_back so the screen is left.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.ofuro_search_security_title);  // タイトルを設定
            builder.setMessage(R.string.ofuro_search_security_warning);  // 内容を設定
            builder.setPositiveButton(R.string.ofuro_search_security_continue , new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();  // SSLエラーを許可する
                }
            });
            builder.setNegativeButton(R.string.ofuro_search_security_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel(); // SSLエラーを許可しない
                    activity.onAppEvent(fragmentTag, "page_back", null);
                }
            });

            final AlertDialog dialog = builder.create(); // AlertDialogを作成
            dialog.show();
        }

        // URLを直接読み込む場合に呼ばれる
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //http / https 以外は外部アプリで開く
            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                // intent: URIs are opened only when the fixed package checked below is installed.
                // If parsing or starting fails, the method still reaches the final return true, so
                // the WebView never loads the intent: address itself.
                if (url.startsWith("intent:")) {
                    if (isPackageInstalled("jp.naver.line.android")) {
                        try {
                            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            // ページ側から任意のコンポーネントを起動させない
                            intent.setComponent(null);
                            intent.setSelector(null);
                            // NEW_TASK lets the activity start from any context, and SINGLE_TOP
                            // reuses the target activity if it is already on top.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            try {
                                getActivity().startActivity(intent);
                                return true;
                            } catch (ActivityNotFoundException e) {
                            }
                        } catch (URISyntaxException e) {
                        }
                    } else {//Google Play ストアで当該アプリの配信ページを開く
                        // When the package is missing, the store's market: details page is tried
                        // first. If no app handles market:, the web details page is opened
                        // instead, and an exception from that second startActivity is not caught
                        // here.
                        try {
                            //アプリ固有IDを指定してアプリの配信ページを表示
                            startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.naver.line.android")));
                            return true;
                        } catch (android.content.ActivityNotFoundException anfe) {
                            //Google PlayがインストールされていないAndroid端末ではGoogle Playを経由せずアプリの配信ページを表示
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=jp.naver.line.android")));
                            return true;
                        }
                    }
                } else {
                    try {
                        //-- その他
                        //URIを作成
                        Uri uri = Uri.parse(url);
                        //ACTION_VIEW でインテントを作る
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // Any other scheme, such as mailto: or tel:, goes to whatever app handles
                        // it. Failures are ignored, and true is still returned so the WebView does
                        // not try the URL.
                        view.getContext().startActivity(intent);
                    } catch (Exception e) {
                    }
                }
                return true;
            }
            // http and https return false so that the WebView loads them itself.
            return false;
        }
    };
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used as the source tag of every onAppEvent this fragment sends.
        fragmentTag = "WebFragment";

        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        // getArguments must not be null; a fragment created without arguments fails at
        // containsKey.
        Bundle bundle = getArguments();
        displayMetrics = getActivity().getResources().getDisplayMetrics();

        if (bundle.containsKey("MOVE_URL")) {
            this.url = bundle.getString("MOVE_URL");
        }

        // The dialog stays up until the block posted from run has built the layout.
        activity.showLoadingDialog(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates only on the first creation or when there is no view to reuse. A restored
        // instance that kept its rootView returns it unchanged and starts no new layout thread.
        if (savedInstanceState == null || rootView == null) {
            rootView = (FrameLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_web_wagamachi, null);

            activity = (RootActivityImpl) getActivity();
            resources = getActivity().getResources();
            helper = new PalletImageCallbacks(getActivity());
            helper.setListener(this);

            // The thread only posts to the main looper, so buildLayout runs after onCreateView
            // returns, once the current main-thread work is done.
            Thread thread = new Thread( this );
            thread.start();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stops loading, detaches both clients and then destroys the WebView, so no callback
        // reaches this fragment's fields afterwards. Setting it to null keeps a second call from
        // touching it again.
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
        // activity is set in onCreate, so this check normally passes, and the nav icons and footer
        // selection are refreshed on every resume.
        if( activity != null ) {
            activity.clearPendingFlag();

            activity.startBackgroundTask(false);
            if( activity.navigationFragment != null ) {
                activity.navigationFragment.setLeftNavIcon(3);
                activity.navigationFragment.setRightNavIcon(4);
            }

            if (activity.footerFragment != null) {
                // The key is "WEB," followed by the MOVE_URL value, so each address selects its
                // own footer entry.
                activity.selectFooterItem("WEB," + url, null);

                activity.setFragmentVisible(false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs on the thread started in onCreateView. It does no work itself beyond posting to the
     * main looper, where views may be changed.
     */
    @Override
    public void run() {
        try {
            Handler handler = new Handler( Looper.getMainLooper() );
            handler.post(new Runnable() {
                @Override
                public void run() {
                    buildLayout();
                    bindFooterButtons();
                    activity.showLoadingDialog(false);
                }
            });
        } catch( Exception ignored ) {
        }
    }

    @Override
    public void onImageLoaded(Bitmap loadedImage, String tag) {
        if (loadedImage != null) {
            int x_scale = (int) (activity.getScreenWidth() * 0.44);
            float origin_bitmap_w = loadedImage.getWidth();
            float origin_bitmap_h = loadedImage.getHeight();

            float x_orght_image_scale_w = x_scale / origin_bitmap_w;
            float x_orght_image_scale_h = x_scale / origin_bitmap_h;
            float render_scale = Math.min(x_orght_image_scale_w, x_orght_image_scale_h);
            Bitmap resized = CommonMethod.resizeBitmap(loadedImage, loadedImage.getWidth() * render_scale, loadedImage.getHeight() * render_scale);
            bannerView.setImageBitmap(resized);
        }
    }
}
