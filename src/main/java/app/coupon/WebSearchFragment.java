/*
 * Shows a web page inside a fragment, below a custom navigation bar built from image files.
 * onCreate reads the target URL from the arguments and shows the loading dialog. onCreateView
 * inflates the layout and starts a thread whose only job is to post setupViews to the main looper,
 * after which the loading dialog is hidden. setupViews builds the bar, whose back and close icons
 * both send a "page_back" event, requests the shop image through PalletImageCallbacks, then
 * configures and loads the WebView. onImageLoaded later scales that image into the bar, and
 * onDestroy tears the WebView down.
 */
package app.coupon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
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

import androidx.annotation.Nullable;

import java.io.File;
import java.lang.reflect.Field;

import app.api.PalletImageCallbacks;
import app.util.AppPreferences;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

public class WebSearchFragment extends AbstractCommonFragment implements PalletImageCallbacks.ImageLoadListener,java.lang.Runnable {
    RootActivityImpl activity;
    Resources resources;
    FrameLayout rootView;
    WebView webView;
    String url;
    ImageView imageView;
    PalletImageCallbacks searchClient;

    android.util.DisplayMetrics displayMetrics;

    @Override
    public void onImageLoaded(Bitmap bitmap, String tag) {
        if (bitmap != null) {
            // Fits the image into a square whose side is 44% of the zoom level, keeping its aspect
            // ratio by taking the smaller of the two scale factors. Example: a zoom level of 1000
            // gives 440; an 880x440 bitmap has ratios 0.5 and 1.0, so it is scaled by 0.5 to
            // 440x220.
            int height = (int)(activity.getZoomLevel() * 0.44);
            float ratio = Math.min(
                    (float) height / bitmap.getWidth(),
                    (float) height / bitmap.getHeight());
            bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * ratio, bitmap.getHeight() * ratio);
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = "WebFragment";
        // activity and resources are set again in onCreateView, so they follow the fragment's
        // current activity.
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        Bundle b = getArguments();
        displayMetrics = getActivity().getResources().getDisplayMetrics();

        // getArguments must not be null; without a MOVE_URL key url stays null and setupViews
        // loads no page.
        if (b.containsKey("MOVE_URL")) {
            url = b.getString("MOVE_URL");
        }
        // Turned off in the posted setupViews task, so the dialog covers the time until the views
        // are built.
        activity.showLoadingDialog(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (savedInstanceState != null && rootView != null) {
            // Reached on restore when the view is already built; returning it avoids building the
            // bar and WebView a second time.
            return rootView;
        }

        rootView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_web_omise_search, null);
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();

        searchClient = new PalletImageCallbacks(getActivity());
        searchClient.setListener(this);

        // The thread only posts setupViews to the main looper, so the views are still built on the
        // UI thread, after onCreateView has returned.
        Thread thread = new Thread(this);
        thread.start();

        return rootView;
    }

    @Override
    public void onDestroy() {

        if (webView != null) {
            webView.stopLoading();
            // Clients are detached before destroy so that no later page or geolocation callback
            // calls into this fragment.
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

        if (activity != null) {

            // Resets the activity's state for this screen each time it becomes visible, sets the
            // bar icons and hides the main fragment behind it.
            activity.clearPendingFlag();
            activity.callAttempts = 0;
            activity.startBackgroundTask(false);

            if (activity.fragmentV2 != null) {
                activity.fragmentV2.setLeftNavIcon(3);
                activity.fragmentV2.setLeftClickListener(3);
                activity.fragmentV2.setRightNavIcon(4);
                activity.fragmentV2.setRightClickListener(4);
            }
            if (activity.mainFragment != null) activity.setFragmentVisible(false);
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Lets the user decide on a certificate error. Continuing proceeds with the load;
            // cancelling stops it and leaves the page through the same "page_back" event as the
            // bar buttons.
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

            // Returning true keeps the WebView from loading any scheme other than http and https,
            // such as tel: or mailto: links; web links return false and load in place.
            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                return true;
            }
            return false;
        }

    };

    @Override
    public void run() {
        try {
            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setupViews();
                    activity.showLoadingDialog(false);
                }
            });
        } catch (Exception ignored) {
        }
    }

    private void setupViews() {

        // Must run after onCreateView, since it looks up its views in rootView.
        FrameLayout frameTop = (FrameLayout) rootView.findViewById(R.id.frame_navigation);
        FrameLayout.LayoutParams rlParam;
        final ScrollView webScroll = (ScrollView) rootView.findViewById(R.id.web_scroll);

        float w = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
        // Pixels per dp divided by the activity's densityRatio, truncated. Example: 3 px per dp
        // and a densityRatio of 1.5 give size1 2, so the icons sit 14 px from the bar edges.
        int size1 = (int) (w / activity.densityRatio);

        String path = activity.getCommonDirPath() + "omiseapp/nav_bar_bg.png";
        File imgFile = new File(path);
        Bitmap src = DensityImageLoader.loadBitmap(imgFile.getAbsolutePath());
        Float scrollY = activity.getScrollY();
        // scrollY serves as the scale factor for the bar images; at 1.0 they keep their file size.
        if (scrollY != 1.0 ) {
            src = CommonMethod.scaleBitmap(src, src.getWidth() * scrollY, src.getHeight() * scrollY);
        }

        Drawable d = new BitmapDrawable(getResources(), src);
        frameTop.setBackground(d);

        String iconPath = activity.getCommonDirPath() + "omiseapp/nav_icon_back.png";
        File iconImgFile = new File(iconPath);
        Bitmap iconBack = DensityImageLoader.loadBitmap(iconImgFile.getAbsolutePath());

        if (scrollY != 1.0 ) {
            iconBack = CommonMethod.scaleBitmap(iconBack, iconBack.getWidth() * scrollY, iconBack.getHeight() * scrollY);
        }

        ImageView iv = new android.widget.ImageView(getActivity());
        iv.setImageBitmap(iconBack);
        final int leftMargin = 7 * size1;
        rlParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rlParam.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        rlParam.leftMargin = leftMargin;


        iv.setLayoutParams(rlParam);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both bar icons send the same event, so back and close behave the same here.
                activity.onAppEvent(fragmentTag, "page_back", null);
            }
        });

        frameTop.addView(iv);

        iconPath = activity.getCommonDirPath() + "omiseapp/nav_icon_close.png";
        iconImgFile = new File(iconPath);
        Bitmap iconClose = DensityImageLoader.loadBitmap(iconImgFile.getAbsolutePath());

        if (scrollY != 1.0 ) {
            iconClose = CommonMethod.scaleBitmap(iconClose, iconClose.getWidth() * scrollY, iconClose.getHeight() * scrollY);
        }

        iv = new android.widget.ImageView(getActivity());
        iv.setImageBitmap(iconClose);
        rlParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rlParam.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        rlParam.rightMargin = leftMargin;
        iv.setLayoutParams(rlParam);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onAppEvent(fragmentTag, "page_back", null);
            }
        });
        frameTop.addView(iv);


        imageView = new android.widget.ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The shop image area is 0.55 by 0.1 of the zoom level, multiplied by densityRatio, and is
        // centered in the bar.
        rlParam = new FrameLayout.LayoutParams((int) (0.55 * activity.getZoomLevel() * activity.densityRatio), (int) (0.1 * activity.getZoomLevel() * activity.densityRatio));
        rlParam.gravity = Gravity.CENTER;
        imageView.setLayoutParams(rlParam);

            String imageOmise = AppPreferences.getInstance(getContext()).getImageOmise();
            int imageOmiseId = 0;

            if (imageOmise != null && !imageOmise.equals("")) {
                imageOmiseId = Integer.valueOf(imageOmise);
            }
            // The stored value serves as both image id and tag; an empty or non-positive value
            // skips the request and leaves the image view empty.
            if (imageOmiseId > 0) searchClient.requestImage(getActivity(),imageOmise, imageOmise);
        frameTop.addView(imageView);

        path = activity.getCommonDirPath() + "omiseapp/nav_bar_bg.png";
        imgFile = new File(path);
        src = DensityImageLoader.loadBitmap(imgFile.getAbsolutePath());
        if (Integer.valueOf(Build.VERSION.SDK_INT) >= 24 && scrollY != 1.0 ) {
            src = CommonMethod.scaleBitmap(src, src.getWidth() * scrollY, src.getHeight() * scrollY);
        }

        webView = (WebView) rootView.findViewById(R.id.webView1);

        rlParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The top margin equals the bar image height so the page starts below the bar; below API
        // 24 the unscaled height is used.
        rlParam.topMargin = src.getHeight();
        webView.setLayoutParams(rlParam);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient() {
            private AlertDialog promptDialog;

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
                String message = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
                String leftButton = getActivity().getResources().getString(R.string.dialog_button_yes);
                String rightButton = getActivity().getResources().getString(R.string.dialog_button_no);

                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(leftButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                // Grants access for this origin without retaining the choice, so
                                // the prompt can appear again later.
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(rightButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                callback.invoke(origin, false, false);
                                dlg.dismiss();
                            }
                        })
                        .show();
                // Not cancelable, so Back or a tap outside cannot close the dialog without an
                // answer.
                dialog.setCancelable(false);
                // Kept so onGeolocationPermissionsHidePrompt can dismiss it when the WebView
                // withdraws the request.
                promptDialog = dialog;
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                if (promptDialog != null && promptDialog.isShowing()) {
                    promptDialog.dismiss();
                }
                promptDialog = null;
            }

        });

        WebSettings webSettings = webView.getSettings();

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // JavaScript and DOM storage are enabled so scripted pages and their local storage work in
        // this view.
        webSettings.setJavaScriptEnabled(true);

        // A wide viewport with overview mode lays the page out at its own width and zooms out to
        // fit the screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        // Appends " PalletApp" to the default user agent, letting served pages detect that they
        // run inside this app.
        String newUA= webView.getSettings().getUserAgentString() + " PalletApp";
        webView.getSettings().setUserAgentString(newUA);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        // Hide the on-screen zoom buttons while keeping pinch zoom
        try {
            // Looks the field up on the settings' runtime class; if it is absent or inaccessible
            // the exception is ignored and the settings stay as set above.
            Field field = webView.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
            field.setAccessible(true);
            field.set(webView.getSettings(), false);
        } catch (Exception ex) { }

        if (Integer.valueOf(Build.VERSION.SDK_INT) < 24) {
            // Below API 24 the geolocation database goes in the app's private "localstorage"
            // directory, which is created first if missing.
            File geolocationDatabaseDirectory = getActivity().getDir("localstorage", 0);
            if (!geolocationDatabaseDirectory.exists()) {
                geolocationDatabaseDirectory.mkdirs();
            }
            webView.getSettings().setGeolocationDatabasePath(geolocationDatabaseDirectory.getPath());
        }
        webView.getSettings().setGeolocationEnabled(true);

        // With no URL the WebView stays blank.
        if (url != null && !url.equals("")) webView.loadUrl(url);
        webView.setScrollContainer(true);

    }
}
