/*
 * Hosts a WebView screen inside the root activity and keeps it in step with the app's navigation
 * bar and footer. onCreate reads the launch arguments into flags and the start URL. onCreateView
 * inflates the layout and starts run on a helper thread, which waits and then posts setupWebView
 * and the footer button wiring to the main thread. setupWebView installs the page and chrome
 * clients, the JavaScript bridge, the settings and the cookies, then chooses the headers and URL
 * rewrites for the first load; loadFromBundle repeats that URL preparation for later destinations.
 * The bridge calls back through the listener methods to start biometric prompts, scanners and
 * screen moves, and results go back to the page through sendBiometricResult and the bridge's
 * pending script. onResume and onPause sync navigation icons, footer visibility, analytics and any
 * pending location-permission answer.
 */
package jp.gartador.yuzen.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import analytics.AnalyticsTracker;
import app.api2.EventTracker;
import app.ctc.CtcService;
import app.model.NavigationTitleData;
import model.WebJsBridge;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.AnalyticsUtil;
import jp.gartador.yuzen.common.method.CommonMethod;

import org.json.JSONException;

/**
 * Runs itself as the Runnable for the delayed WebView setup, and is registered in onCreate as the
 * bridge's listener, so page scripts reach the biometric, scan, SMS, store and member handlers
 * below.
 */
public class WebPageFragment extends AbstractCommonFragment implements Runnable, WebJsBridge.BiometricEventListener {

    /**
     * Inflated once in onCreateView; webView and webFrame are only looked up in setupWebView, so
     * both stay null until the posted setup has run, and onDestroy sets webView back to null.
     */
    RelativeLayout rootLayout;
    WebView webView;
    LinearLayout webFrame;

    /**
     * The URL this fragment loads; onCreate gives it a scheme, and setupWebView and loadFromBundle
     * rewrite it with member, store-id and query parameters before handing it to the WebView.
     */
    String currentUrl;
    /**
     * Keeps the normalized launch URL for the timeline check and the open-webview event, even
     * after currentUrl is rewritten.
     */
    String startUrl;
    /**
     * These three are filled only inside prepareUrl, so registerUrl is still null in
     * loadFromBundle until some earlier path has called prepareUrl, and the register branch there
     * is skipped.
     */
    String registerUrl;
    String loginUrl;
    String storeUrl;

    RootActivityImpl rootActivity;
    Resources resources;

    private final int biometricRequestCode = 1002;

    private WebJsBridge jsBridge;

    /**
     * Static, so they are shared by every instance and outlive a single fragment; onFilesSelected
     * and onFileChosen clear them after delivering a value so a stale chooser is never answered
     * twice.
     */
    public static ValueCallback<String[]> fileChooserCallback;
    public static ValueCallback<Uri[]> fileChooserCallbackUris;
    /**
     * Single-Uri upload callback, answered and cleared in onFileChosen together with the Uri-array
     * callback.
     */
    private ValueCallback<Uri> fileUploadCallback;
    public boolean isFileChooserOpen;

    /**
     * Custom (fullscreen video) view state: the callback and saved UI flags are captured in
     * onShowCustomView and handed back in onHideCustomView.
     */
    public WebChromeClient.CustomViewCallback customViewCallback;
    private int savedSystemUiVisibility;
    private View customView;
    /**
     * Starts true; onShowCustomView only hides instead of showing when this is true and customView
     * is already set, so the first show with no view yet goes through normally.
     */
    public boolean isCustomViewShowing = true;
    private OnBackPressedCallback mBackPressCallback;
    /**
     * Set when a QR code or barcode scan is requested; while set, the next loadFromBundle call is
     * skipped once and onPageFinished leaves the special footer alone, and onResume and
     * sendBiometricResult clear it.
     */
    private boolean isScanning;
    /**
     * True while a system location-permission request started from the geolocation dialog is
     * outstanding; onResume checks the real permission, answers geolocationCallback for
     * geolocationOrigin and records the outcome in geolocationState.
     */
    private boolean isGeolocationPending = false;
    // -1: no pending result, 0: denied, 1: granted
    private int geolocationState = -1;
    private String geolocationOrigin = null;
    private GeolocationPermissions.Callback geolocationCallback = null;
    /**
     * Flags read from the launch arguments in onCreate (isInternalPage and isExternalUrl are
     * recomputed in onResume); together they choose the navigation icons, the footer layout and
     * which headers the first load carries.
     */
    boolean isAccessFromLink = false;
    boolean isSettingPage = false;
    boolean isRegisterRequest = false;
    boolean isUrlEncoded = false;
    boolean isApiLink = false;
    boolean isShakeEnabled = false;
    private boolean useNavigationTitle = false;
    boolean removeNavigationLr = false;
    boolean hasCustomFooter = false;
    boolean hasLargeFooter = false;
    boolean isInternalPage = false;
    boolean isMoveShop = false;
    boolean isTimelineHowto = false;
    boolean isExternalUrl = false;

    /**
     * Cookie values whose names are keys of appSettings2.queryParamKeys, collected by
     * loadCookieQuery; stays null until a matching cookie is found.
     */
    private Map<String, Object> queryParams = null;

    /**
     * Title text and style from the arguments; updateNavigationTitle may overwrite its titleText
     * or drop it entirely for my-page and store-search URLs.
     */
    public NavigationTitleData navigationTitleData = null;

    /**
     * Runs the script the bridge queued once and then clears it, so neither a later call nor
     * onResume replays it; every biometric outcome that reports a result calls this, and it relies
     * on jsBridge having been created in onCreate.
     */
    public void runPendingJavascript() {
        if (!TextUtils.isEmpty(jsBridge.getPendingScript())) {
            webView.evaluateJavascript(jsBridge.getPendingScript(), null);
            jsBridge.setPendingScript("");
        }
    }

    /**
     * Lets showAuthDialog report the user's choice back to the WebView's HttpAuthHandler without
     * knowing about the handler.
     */
    public interface HttpAuthCallback {
        void onCredentialsEntered(String username, String password);

        void onAuthCancelled();
    }

    /**
     * Tests presence only: a key stored with the value false still counts, so flags such as
     * IS_SHAKE or SETTING become true whenever the key exists; a null bundle gives false.
     */
    private boolean bundleHasKey(Bundle bundle, String key) {
        return bundle != null && bundle.containsKey(key);
    }

    private void onBackClick(View view) {
        webView.goBack();
    }

    private void onForwardClick(View view) {
        webView.goForward();
    }

    /**
     * The third footer button: when contactConfig asks for external opening it hands the current
     * page to a viewer app, otherwise it reloads in place; a null URL (nothing loaded yet) is
     * ignored and a missing viewer app leaves the page as it is.
     */
    private void onReloadOrOpenClick(View view) {
        if (RootActivityImpl.contactConfig.shouldOpenExternal()) {
            if (webView.getUrl() == null) return;
            Uri uri = Uri.parse(webView.getUrl());
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
            }
        } else {
            webView.reload();
        }
    }

    private void onReloadClick(View view) {
        webView.reload();
    }

    @Override
    public void onStoreCheckRequested() {
        if (rootActivity != null) {
            if (rootActivity.isStoreLinkEnabled) {
                rootActivity.showLoadingDialog(true);

                Bundle bundle = new Bundle();
                // The member id is zero-padded to seven digits, e.g. 1234 becomes "0001234"; the
                // same format is used wherever a member parameter is built in this class.
                bundle.putString("mobile_number", String.format("%1$07d", RootActivityImpl.memberInfo.getMemberId()));
                bundle.putString("response_tag", "request_teltalor_api_user_status_success_check_store");

                onAppEvent("", "request_teltalor_api_user_status", bundle);

            } else {
                rootActivity.navigateTo(screenTag, "move_home", null);
            }
        }
    }
    
    
    /**
     * Prefills the login id and password last stored for this host, and on OK writes back only the
     * fields that changed before passing both to the callback; Cancel reports onAuthCancelled so
     * the handler can cancel the request.
     */
    public void showAuthDialog(String host, final HttpAuthCallback callback) {
        String title = getResources().getString(R.string.dialog_request_auth_title);
        String ok = getResources().getString(R.string.dialog_request_auth_button_ok);
        String cancel = getResources().getString(R.string.dialog_request_auth_button_cancel);

        final android.app.AlertDialog.Builder builder =
                new android.app.AlertDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setMessage(null);

        // Both values are keyed by the host name, so each host keeps its own saved id and
        // password; the id and the password are read and stored through different preference
        // methods.
        final String lastLoginId = AppPreferences.getInstance(getContext()).readValue(host);
        final String lastPassword = AppPreferences.getInstance(getContext()).loadValue(host);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View authView = inflater.inflate(R.layout.dialog_input_auth_web, null);

        final EditText etLoginId = authView.findViewById(R.id.account_edit);
        etLoginId.setText(lastLoginId);

        final EditText etPassword = authView.findViewById(R.id.password_edit);
        etPassword.setText(lastPassword);

        builder.setView(authView);

        builder.setPositiveButton(ok, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                String enteredLoginId = etLoginId.getText().toString();
                String enteredPassword = etPassword.getText().toString();

                // Comparing with the prefilled value avoids a preference write when the user
                // simply confirms what was shown.
                if (!enteredLoginId.equals(lastLoginId)) {
                    AppPreferences.getInstance(getContext()).storeRawStringLater(host, enteredLoginId);
                }
                if (!enteredPassword.equals(lastPassword)) {
                    AppPreferences.getInstance(getContext()).storeRawStringDeferred(host, enteredPassword);
                }
                callback.onCredentialsEntered(enteredLoginId, enteredPassword);
            }
        });

        builder.setNegativeButton(cancel, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                callback.onAuthCancelled();
            }
        });

        android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A null or empty package opens the store's front web page; otherwise the market: scheme is
     * tried first and, when no app handles it, the same package's details web page is opened
     * instead.
     */
    private void openMarket(String appPackageName) {
        if (appPackageName == null || TextUtils.isEmpty(appPackageName)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store")));
        } else {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }

    /**
     * Returns early when no query keys are configured; otherwise splits the cookie header for
     * currentUrl on ";" and trims each entry before matching names. Example: "sid=abc; shop=12"
     * with "shop" configured puts shop→12 into queryParams.
     */
    private void loadCookieQuery() {
        if (RootActivityImpl.appSettings2.queryParamKeys == null || RootActivityImpl.appSettings2.queryParamKeys.isEmpty()) {
            return;
        }
        String cookie = rootActivity.cookieManager.getCookie(currentUrl);
        if (cookie != null) {
            String[] cookies = cookie.split(";");
            for (String c : cookies) {
                addQueryParamFromCookie(c.trim());
            }
        }
    }

    private String appendQueryParams(String loadUrl) {
        if (queryParams == null || queryParams.isEmpty()) {
            return loadUrl;
        }
        boolean exists = false;
        for (String key : RootActivityImpl.appSettings2.queryParamKeys.keySet()) {
            String targetUrl = (String) RootActivityImpl.appSettings2.queryParamKeys.get(key);
            if (targetUrl != null && loadUrl.contains(targetUrl)) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            return loadUrl;
        }

        if (loadUrl.contains("?")) {
            // Only the first two pieces are used below, so any text after a second "?" does not
            // reach the rebuilt URL.
            String[] question_parts = loadUrl.split("\\?");
            if (!isValidQueryPair(question_parts)) {
                return loadUrl;
            }
            // A null map (empty query, or one with neither "&" nor "=") leaves the URL as it was.
            Map<String, Object> question_queryMap = parseQueryMap(question_parts[1]);
            if (question_queryMap == null || question_queryMap.isEmpty()) {
                return loadUrl;
            }
            for (String key : queryParams.keySet()) {
                Log.d("Key: ", key);
                if (question_queryMap.containsKey(key)) {
                    Object value = queryParams.get(key);
                    // Values stored by addQueryParamFromCookie come from String.split and are
                    // never null, so this check does not throw for them.
                    Objects.requireNonNull(value);
                    question_queryMap.put(key, value);
                }
            }
            // Rebuilds the query by formatting: the first pair uses "%s=%s", and each later pair
            // prepends the text built so far with "%s&%s=%s", giving "a=1&b=2"; values are
            // inserted as stored, without URL encoding.
            String query_string = "";
            boolean delimiter = true;
            String delimiter_transfer_text = "%s=%s";
            for (String key : question_queryMap.keySet()) {
                if (delimiter) {
                    query_string = String.format(delimiter_transfer_text, key, question_queryMap.get(key));
                    delimiter = false;
                    delimiter_transfer_text = "%s&%s=%s";
                } else {
                    query_string = String.format(delimiter_transfer_text, query_string, key, question_queryMap.get(key));
                }
            }
            loadUrl = String.format("%s?%s", question_parts[0], query_string);
        }

        return loadUrl;
    }

    /**
     * Buttons one to four map to back, forward, reload-or-open and reload; this must run after
     * setupWebView, which assigns webFrame.
     */
    private void bindFooterButtons() {
        ((ImageButton) webFrame.findViewById(R.id.imageButton1))
                .setOnClickListener(this::onBackClick);
        ((ImageButton) webFrame.findViewById(R.id.imageButton2))
                .setOnClickListener(this::onForwardClick);
        ((ImageButton) webFrame.findViewById(R.id.imageButton3))
                .setOnClickListener(this::onReloadOrOpenClick);
        ((ImageButton) webFrame.findViewById(R.id.imageButton4))
                .setOnClickListener(this::onReloadClick);
    }

    /**
     * A fresh prompt is built for every request so its callback always targets this fragment; it
     * must run on the main thread, which onBiometricRequested arranges.
     */
    private void startBiometricAuth() {
        BiometricPrompt biometricPrompt = createBiometricPrompt();
        biometricPrompt.authenticate(buildPromptInfo());
    }

    /**
     * Always clears the current title first; without title data it only starts the activity's
     * background task. With store linking on, the login page keeps the given title, the
     * forgot-password and my-shop-register pages show fixed titles, and my-page or store-search
     * URLs drop the title data and restore the default icons; all other URLs show the given title.
     */
    private void updateNavigationTitle(String loadUrl) {
        rootActivity.navigationFragment.clearMessage();

        if (navigationTitleData == null) {
            rootActivity.startBackgroundTask(true);
            return;
        }

        NavigationFragment fragment = rootActivity.navigationFragment;
        NavigationTitleData data = navigationTitleData;
        if (rootActivity.isStoreLinkEnabled) {
            String login = CommonMethod.concat(resources.getString(R.string.teltalor_web_base_url),
                    resources.getString(R.string.teltalor_url_login));
            String forgotPasssword = CommonMethod.concat(resources.getString(R.string.teltalor_web_base_url),
                    resources.getString(R.string.teltalor_url_forgotpass));
            String myShopRegister = CommonMethod.concat(resources.getString(R.string.teltalor_web_base_url),
                    resources.getString(R.string.teltalor_url_myshop));
            String myPage = CommonMethod.concat(resources.getString(R.string.teltalor_web_base_url),
                    resources.getString(R.string.teltalor_url_mypage));
            String myStorePage = CommonMethod.concat(resources.getString(R.string.teltalor_web_base_url),
                    resources.getString(R.string.teltalor_url_store_search));

            if (loadUrl.contains(login)) {
                // The login page keeps the title passed in the arguments.
            } else if (loadUrl.contains(forgotPasssword)) {
                String text = resources.getString(R.string.teltalor_forgot_password_title_text);
                fragment = rootActivity.navigationFragment;
                data = navigationTitleData;
                fragment.showMessage(text, data.textSize, data.textColor, data.isBold);
                return;
            } else if (loadUrl.contains(myShopRegister)) {
                String text = resources.getString(R.string.teltalor_myshop_register_title_text);
                fragment = rootActivity.navigationFragment;
                data = navigationTitleData;
                // Overwriting titleText means later calls for any URL keep showing the register
                // title, because they read the same object.
                data.titleText = text;
                fragment.showMessage(text, data.textSize, data.textColor, data.isBold);
                return;
            } else if (loadUrl.contains(myPage) || loadUrl.contains(myStorePage)) {
                // Clearing navigationTitleData makes every later call take the early return at the
                // top, so the title stays off for the rest of this fragment's life.
                navigationTitleData = null;
                removeNavigationLr = false;
                rootActivity.startBackgroundTask(true);
                rootActivity.navigationFragment.setLeftNavIcon(0);
                rootActivity.navigationFragment.setLeftClickListener(0);
                rootActivity.navigationFragment.setRightNavIcon(2);
                rootActivity.navigationFragment.setRightClickListener(2);
                return;
            }
        }

        fragment.showMessage(
                data.titleText, data.textSize, data.textColor, data.isBold);
    }

    /**
     * Adds the member parameter only when the URL contains one of the values checked by
     * containsAnyConfigValue; handleUrlLoading compares the result with the input to decide
     * whether to load a changed URL.
     */
    private String decorateUrl(String loadUrl) {
        return CommonMethod.containsAnyConfigValue(loadUrl)
                ? CommonMethod.appendMemberParam(rootActivity, loadUrl)
                : loadUrl;
    }

    /**
     * Skips empty entries and those without "="; because the entry is split on every "=", a value
     * containing "=" keeps only its first piece, e.g. "token=a=b" stores token→a. Later cookies
     * with the same name overwrite earlier ones, and queryParamKeys must be non-null, which
     * loadCookieQuery checks first.
     */
    private void addQueryParamFromCookie(String singleCookie) {
        if (singleCookie == null || singleCookie.isEmpty()) {
            return;
        }
        if (!singleCookie.contains("=")) {
            return;
        }
        String[] cookie_value = singleCookie.split("=");
        if (!isValidQueryPair(cookie_value)) {
            return;
        }
        String key = cookie_value[0];
        String value = cookie_value[1];
        for (String queryKey : RootActivityImpl.appSettings2.queryParamKeys.keySet()) {
            if (queryKey.equals(key)) {
                if (queryParams == null) {
                    queryParams = new HashMap<>();
                }
                queryParams.put(queryKey, value);
            }
        }
    }

    /**
     * Substring match against each configured entry; a JSON read failure on one entry is logged
     * and the loop moves on to the next.
     */
    private boolean matchesSpecialUrl(String url) {
        if (RootActivityImpl.appSettings2.specialUrls != null && RootActivityImpl.appSettings2.specialUrls.length() > 0) {
            for (int i = 0; i < RootActivityImpl.appSettings2.specialUrls.length(); i++) {
                try {
                    if (url.contains(RootActivityImpl.appSettings2.specialUrls.getString(i))) {
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    // A pair is valid when it has a non-empty first part and, if present, a non-empty second part.
    private boolean isValidQueryPair(String[] resultarray) {
        // A one-element array is rejected, and String.split drops trailing empty strings, so
        // "a=".split("=") gives ["a"] and fails here, while "=b" gives ["", "b"] and fails on the
        // empty first part.
        boolean nullkey = (1 == resultarray.length);
        if (nullkey || (resultarray[0] == null) || (resultarray[0].isEmpty())) {
            return false;
        }
        if (2 <= resultarray.length) {
            if ((resultarray[1] == null) || (resultarray[1].isEmpty())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Callbacks run on the main executor. Missing enrollment or hardware sends the unavailable
     * key, user or system cancel sends the error key, and any other error, such as tapping the
     * negative button, sends the failed key; the two lockout cases only show an alert and send
     * nothing to the page, so no pending script runs for them.
     */
    private BiometricPrompt createBiometricPrompt() {

        Executor executor = ContextCompat.getMainExecutor(requireActivity());

        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);

                switch (errorCode) {
                    case BiometricPrompt.ERROR_NO_BIOMETRICS:
                    case BiometricPrompt.ERROR_HW_UNAVAILABLE:
                        sendBiometricResult(
                                WebJsBridge.BiometricActionKeys.unavailableKey(), errString);
                        runPendingJavascript();
                        break;

                    case BiometricPrompt.ERROR_USER_CANCELED:
                    case BiometricPrompt.ERROR_CANCELED:
                        sendBiometricResult(
                                WebJsBridge.BiometricActionKeys.errorKey(), errString);
                        runPendingJavascript();
                        break;

                    case BiometricPrompt.ERROR_LOCKOUT:
                        rootActivity.showAlertWithOk(resources.getString(R.string.dialog_notification_title),
                                resources.getString(R.string.biometric_lock_30),
                                resources.getString(R.string.dialog_button_close));
                        break;
                    case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                        rootActivity.showAlertWithOk(resources.getString(R.string.dialog_notification_title),
                                "lock forever",
                                resources.getString(R.string.dialog_button_close));
                        break;

                    default:
                        sendBiometricResult(
                                WebJsBridge.BiometricActionKeys.failedKey(), errString);
                        runPendingJavascript();
                        break;
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                sendBiometricResult(
                        WebJsBridge.BiometricActionKeys.failedKey(), "");
                runPendingJavascript();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                sendBiometricResult(
                        WebJsBridge.BiometricActionKeys.successKey(), result);
                runPendingJavascript();
            }
        };

        return new BiometricPrompt(rootActivity, executor, callback);
    }

    /**
     * Loads the image from the common image directory held in preferences and scales it by
     * rootActivity.getScrollY() when that factor is not 1, e.g. 1.5 turns a 40×40 bitmap into
     * 60×60. The enabled image is always added; a disabled image is added only when its name is
     * non-empty, which is what lets onPageFinished's enable toggling change the back and forward
     * buttons' look.
     */
    private void setButtonImage(ImageButton imageButton, String imageName, String imageDisableName) {
        Bitmap graphic = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + imageName).getAbsolutePath());
        if (rootActivity.getScrollY() != 1.0F) {
            graphic = CommonMethod.scaleBitmap(
                    graphic,
                    (graphic.getWidth() * rootActivity.getScrollY()),
                    (graphic.getHeight() * rootActivity.getScrollY())
            );
        }
        BitmapDrawable newGraphic = new BitmapDrawable(resources, graphic);
        StateListDrawable buttonStates = new StateListDrawable();
        if (imageDisableName.isEmpty()) {
            buttonStates.addState(new int[]{android.R.attr.state_enabled}, newGraphic);
        } else {
            Bitmap disabledGraphic = DensityImageLoader.loadBitmap(new File(
                    AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + imageDisableName).getAbsolutePath());
            if (rootActivity.getScrollY() != 1.0F) {
                disabledGraphic = CommonMethod.scaleBitmap(
                        disabledGraphic,
                        (disabledGraphic.getWidth() * rootActivity.getScrollY()),
                        (disabledGraphic.getHeight() * rootActivity.getScrollY())
                );
            }
            BitmapDrawable disabledNewGraphic = new BitmapDrawable(resources, disabledGraphic);
            buttonStates.addState(new int[]{android.R.attr.state_enabled}, newGraphic);
            buttonStates.addState(new int[]{-android.R.attr.state_enabled}, disabledNewGraphic);
        }
        imageButton.setImageDrawable(buttonStates);
    }

    /**
     * Weak biometrics are allowed without an extra confirmation tap; since device credentials are
     * not allowed, the library needs the negative button text, and tapping that button arrives in
     * onAuthenticationError as a failed result.
     */
    private BiometricPrompt.PromptInfo buildPromptInfo() {
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle(resources.getString(R.string.biometric_title))
                .setSubtitle(resources.getString(R.string.biometric_subtitle))
                .setConfirmationRequired(false)
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .setNegativeButtonText(resources.getString(R.string.biometric_ussing_password))
                .build();
    }

    /**
     * Returns null for an empty string or one with neither "&" nor "="; otherwise each "&" piece
     * is split on "=", a missing key becomes "" and a missing value becomes "". Example: "a=1&b"
     * gives {a:1, b:""}, "a=1&=2" gives {a:1, "":2}, and a repeated key keeps its last value.
     */
    private Map<String, Object> parseQueryMap(String order_list) {
        Map<String, Object> query_map = null;
        if ((order_list == null) || (order_list.isEmpty())) {
            return query_map;
        }
        if (!order_list.contains("&") && !order_list.contains("=")) {
            return query_map;
        }
        query_map = new HashMap<>();
        String[] result = order_list.split("&");
        int resultcount = result.length;
        for (int i = 0; i < resultcount; i++) {
            String[] rowlist = result[i].split("=");
            String key = null;
            String value = "";
            if ((rowlist[0] == null) || (rowlist[0].isEmpty())) {
                key = "";
            } else {
                key = rowlist[0];
            }
            if (2 <= rowlist.length) {
                if ((rowlist[1] != null) && (!rowlist[1].isEmpty())) {
                    value = rowlist[1];
                }
            }
            query_map.put(key, value);
        }
        return query_map;
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void setupWebView() {
        webFrame = (LinearLayout) rootLayout.findViewById(R.id.web_frame);
        webView = (WebView) webFrame.findViewById(R.id.webView1);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient() {
            // The geolocation dialog currently on screen, kept so
            // onGeolocationPermissionsHidePrompt can dismiss it.
            private AlertDialog promptDialog;

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                if (promptDialog != null && promptDialog.isShowing()) {
                    promptDialog.dismiss();
                }
                promptDialog = null;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final android.webkit.GeolocationPermissions.Callback callback) {
                // A result recorded by onResume answers exactly one prompt and is then reset to
                // -1, so the next prompt goes through the normal check again; a grant also stores
                // the per-origin marker.
                if (geolocationState != -1) {
                    if (geolocationState == 0) {
                        callback.invoke(origin, false, false);
                    } else {
                        AppPreferences.getInstance(rootActivity).setGeoPermission(origin, "allowed_geolocation_permission");
                        // The false retain argument means the WebView does not remember the
                        // decision itself, so later visits depend on the stored per-origin marker.
                        callback.invoke(origin, true, false);
                    }
                    geolocationState = -1;
                } else {
                    // A stored marker for this origin plus the fine-location permission grants
                    // silently; anything else shows the yes/no dialog.
                    String token = AppPreferences.getInstance(rootActivity).getGeoPermission(origin);
                    final String[] permissions = {
                            "android.permission.ACCESS_FINE_LOCATION"
                    };
                    final boolean granted = RootActivityImpl.hasAllPermissions(rootActivity, permissions);
                    if (!TextUtils.isEmpty(token) && granted) {
                        callback.invoke(origin, true, false);
                    } else {
                        String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
                        String message = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
                        String positive = getActivity().getResources().getString(R.string.dialog_button_yes);
                        String negative = getActivity().getResources().getString(R.string.dialog_button_no);
                        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)

                                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int clickEvent) {
                                        // Yes with the permission already held grants and stores
                                        // the marker; without it, the origin and callback are
                                        // saved and the system permission request is started, and
                                        // the answer is given later in onResume. While one request
                                        // is outstanding, another Yes starts nothing.
                                        if (granted) {
                                            AppPreferences.getInstance(rootActivity).setGeoPermission(origin, "allowed_geolocation_permission");
                                            callback.invoke(origin, true, false);
                                        } else {
                                            if (!isGeolocationPending) {
                                                isGeolocationPending = true;
                                                geolocationOrigin = origin;
                                                geolocationCallback = callback;
                                                ActivityCompat.requestPermissions(getActivity(), permissions, 1003);
                                            }
                                        }
                                    }
                                })
                                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int clickEvent) {
                                        callback.invoke(origin, false, false);
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                        // Not cancelable, so back or outside taps cannot close it; it closes
                        // through a button or through onGeolocationPermissionsHidePrompt.
                        dialog.setCancelable(false);
                        promptDialog = dialog;
                    }
                }
            }

            @Override
            public void onHideCustomView() {
                // Reverses onShowCustomView: removes the overlay from the decor view, restores the
                // saved system UI flags, tells the WebView the view is gone, then restores the
                // background task and the footer.
                if (isCustomViewShowing) {
                    ((FrameLayout) getActivity().getWindow().getDecorView()).removeView(customView);
                    customView = null;
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(savedSystemUiVisibility);
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                    rootActivity.startBackgroundTask(true);
                    rootLayout.findViewById(R.id.web_footer).setVisibility(View.VISIBLE);
                    isCustomViewShowing = false;
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second show request while one is already on screen hides the current view and
                // returns instead of stacking views.
                if (isCustomViewShowing) {
                    if (customView != null) {
                        onHideCustomView();
                        return;
                    }
                }
                customView = view;
                isCustomViewShowing = true;
                // The current UI flags are saved before switching to fullscreen so
                // onHideCustomView can put them back exactly.
                savedSystemUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
                customViewCallback = callback;
                int color = Color.rgb(0, 0, 0);
                customView.setBackgroundColor(color);
                ((FrameLayout) getActivity().getWindow().getDecorView()).addView(customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
                rootActivity.startBackgroundTask(false);

                rootLayout.findViewById(R.id.web_footer).setVisibility(View.GONE);
            }

            @Override
            public boolean onShowFileChooser(
                    WebView mWebView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // Returning true tells the WebView that filePathCallback will be answered later;
                // the request is handed to the activity along with the chooser parameters.
                rootActivity.openFileChooser(mWebView, filePathCallback, fileChooserParams);
                logEvent(screenTag, "choose_file");
                return true;
            }
        });

        WebSettings webSettings = webView.getSettings();
        // Narrow-column layout with a wide viewport and overview mode makes pages fit the screen
        // width; JavaScript, DOM storage and script-opened windows are allowed so page scripts and
        // the bridge can work.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setUseWideViewPort(true);

        webView.getSettings().setLoadsImagesAutomatically(true);

        webView.getSettings().setLoadWithOverviewMode(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setDomStorageEnabled(true);
        // The suffix is appended to the default user agent, so every request from this WebView
        // carries it.
        String newUA = webView.getSettings().getUserAgentString() + " PalletApp";
        webView.getSettings().setUserAgentString(newUA);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        // Compatibility mode lets the WebView decide per resource type whether insecure content is
        // loaded on secure pages.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);


        // The bridge object is created on first use and exposed to page scripts as "android"; an
        // added interface only becomes visible to the next page load, so it is registered before
        // any loadUrl below.
        if (jsBridge.getBridge() == null) {
            jsBridge.createBridge();
        }
        webView.addJavascriptInterface(jsBridge.getBridge(), "android");

        // Below API 24 the geolocation database needs a path, so an app-private "localstorage"
        // directory is created for it; newer platforms do not use this path.
        int sdkVersion = Build.VERSION.SDK_INT;
        Integer version = Integer.valueOf(sdkVersion);
        webView.getSettings().setDisplayZoomControls(false);
        if (version.intValue() < Build.VERSION_CODES.N) {
            File dir = getActivity().getDir("localstorage", 0);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            webView.getSettings().setGeolocationDatabasePath(dir.getPath());
        }
        webView.getSettings().setGeolocationEnabled(true);

        // Third-party cookies are accepted for this WebView only.
        if (rootActivity.cookieManager != null) {
            rootActivity.cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // Must run before appendQueryParams is applied to currentUrl further down, because it
        // fills queryParams.
        loadCookieQuery();

        // With the CTC link on, no page is loaded here; the URL arrives asynchronously in
        // onMemberInfo and is loaded through loadFromBundle with ACCESS set, which marks the page
        // as reached from a link. The other callbacks ignore their results.
        if (isApiLink && rootActivity.isCtcLinkEnabled) {
            CtcService service = new CtcService(getActivity(), new CtcService.CtcCallback() {
                @Override
                public void onFetchSummary(String result) {
                }

                @Override
                public void onFetchDetails(String result) {
                }

                @Override
                public void onMemberInfo(String result) {
                    String moveUrl = new String(result);
                    Bundle bundle = new Bundle();
                    bundle.putString("MOVE_URL", moveUrl);
                    bundle.putString("ACCESS", "1");
                    loadFromBundle(bundle);
                }

                @Override
                public void onRegisterResult(String result) {
                }

                @Override
                public void onLoginResult(String result) {
                }

                @Override
                public void onCardCheckResult(String result) {
                }

            });
            service.requestMemberInfo();
        } else {
            // Picks the first load by case: an exact match of the payment URL gets client id and
            // secret headers, an internal app page gets the store token header, an external link
            // gets its token header, and everything else gets member or store-id rewriting plus
            // query parameters. isInternalPage and isExternalUrl hold whatever onResume last
            // computed.
            if ((currentUrl != null) && (!currentUrl.equals(""))) {
                String clientUrl = RootActivityImpl.appSession.getPaymentUrl();
                if (currentUrl.equals(clientUrl)) {
                    String clientId = RootActivityImpl.appSession.getPaymentClientId();
                    String clientSecret = RootActivityImpl.appSession.getPaymentClientSecret();
                    Map<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("X-Pallet-Client-Id", clientId);
                    extraHeaders.put("X-Pallet-Client-Secret", clientSecret);
                    webView.loadUrl(currentUrl, extraHeaders);
                } else if (RootActivityImpl.appSession.hasAppUrl() && isInternalPage) {
                    String authToken = AppPreferences.getInstance(getContext()).getAuthToken(this.rootActivity.appId);
                    Map<String, String> mYextraHeaders = new HashMap<>();
                    mYextraHeaders.put("X-BizPalletStore-Token", authToken);

                    // With no stored token the member parameter is added to the URL instead, and
                    // the rewritten currentUrl is the one loaded next.
                    if ("".equals(authToken)) {
                        prepareUrl();
                    }

                    webView.loadUrl(currentUrl, mYextraHeaders);
                } else if (isExternalUrl) {
                    String externalToken = AppPreferences.getInstance(getContext()).getExternalToken(this.rootActivity.appId);
                    Map<String, String> mYextraHeaders = new HashMap<>();
                    mYextraHeaders.put("Univa-Token", externalToken);
                    webView.loadUrl(currentUrl, mYextraHeaders);
                } else {
                    if (rootActivity.isLoggedIn) {
                        String memberID = String.format("%1$07d", RootActivityImpl.memberInfo.getMemberId());
                        if (currentUrl.contains("?") && !currentUrl.contains("&members")) {
                            currentUrl = currentUrl + "&members=" + memberID;
                        } else if (!currentUrl.contains("?") && !currentUrl.contains("?members")) {
                            currentUrl = currentUrl + "?members=" + memberID;
                        }
                    } else {

                        // For a guest with store linking on, the store query placeholder text in
                        // the URL is replaced by the current user id before prepareUrl decides on
                        // the member parameter.
                        if (rootActivity.isStoreLinkEnabled) {
                            if (currentUrl.contains(getResources().getString(R.string.teltalor_url_store_query))) {
                                String storeId = rootActivity.getCurrentUserId();
                                currentUrl = currentUrl.replace(getResources().getString(R.string.teltalor_url_store_query), storeId);
                            }
                        }


                        prepareUrl();
                    }
                    currentUrl = appendQueryParams(currentUrl);
                    webView.loadUrl(currentUrl);
                }
            }
        }

        webView.setScrollContainer(true);


        // Setting pages hide the footer. A custom footer hides the built-in one and gives the
        // WebView a bottom margin of 220 px times the activity's scale factor, e.g. 1.0 gives 220
        // px. Otherwise the footer is hidden when disabled, or given images and a height when
        // enabled.
        if (isSettingPage) {
            LinearLayout footer = (LinearLayout) rootLayout.findViewById(R.id.web_footer);
            footer.setVisibility(View.GONE);
        } else if (hasCustomFooter) {
            LinearLayout webFooter = (LinearLayout) rootLayout.findViewById(R.id.web_footer);
            LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            footerParams.bottomMargin = (int) (rootActivity.getScrollY() * 220.0F);

            webFooter.setVisibility(View.GONE);
            webView.setLayoutParams(footerParams);
        } else {
            if (!RootActivityImpl.appSettings2.isFooterEnabled()) {
                LinearLayout firstLayout = (LinearLayout) rootLayout.findViewById(R.id.web_footer);
                firstLayout.setVisibility(View.GONE);
            } else {
                ImageButton button1 = (ImageButton) webFrame.findViewById(R.id.imageButton1);
                setButtonImage(button1, "web/homepage_controll_back.png", "web/homepage_controll_back_disabled.png");
                ImageButton button2 = (ImageButton) webFrame.findViewById(R.id.imageButton2);
                setButtonImage(button2, "web/homepage_controll_next.png", "web/homepage_controll_next_disabled.png");
                ImageButton button3 = (ImageButton) webFrame.findViewById(R.id.imageButton3);
                // The third button's image matches what onReloadOrOpenClick does, and the fourth
                // button appears as a separate reload only when the third one opens pages
                // externally.
                if (RootActivityImpl.contactConfig.shouldOpenExternal()) {
                    setButtonImage(button3, "web/homepage_controll_out.png", "");
                } else {
                    setButtonImage(button3, "web/homepage_controll_reload.png", "");
                }

                ImageButton button4 = (ImageButton) webFrame.findViewById(R.id.imageButton4);
                if (RootActivityImpl.contactConfig.shouldOpenExternal()) {
                    setButtonImage(button4, "web/homepage_controll_reload.png", "");
                } else {
                    button4.setVisibility(View.INVISIBLE);
                }

                // The large footer is 50 dp high and its bottom margin is the main fragment's
                // footer height minus 15 dp, both scaled; e.g. at density 2 and factor 1 the
                // height is 100 px and the margin is the footer height minus 30 px.
                if (hasLargeFooter) {
                    LinearLayout footer = (LinearLayout) rootLayout.findViewById(R.id.web_footer);
                    float original_margin_dp = 15.0F;
                    float original_margin_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, original_margin_dp, resources.getDisplayMetrics());
                    int margin_diff = (int) (original_margin_px * rootActivity.getScrollY());
                    float original_dp = 50.0F;
                    float original_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, original_dp, resources.getDisplayMetrics());
                    int height_px = (int) (original_px * rootActivity.getScrollY());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height_px);
                    params.bottomMargin = (int) (rootActivity.mainFragment.getFooterHeight()) - margin_diff;
                    footer.setLayoutParams(params);
                } else {
                    // The normal footer is 50 dp times the scale factor, e.g. 150 px at density 3
                    // with factor 1.
                    LinearLayout footer = (LinearLayout) rootLayout.findViewById(R.id.web_footer);
                    float original_dp = 50.0F;
                    float original_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, original_dp, resources.getDisplayMetrics());
                    int height_px = (int) (original_px * rootActivity.getScrollY());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height_px);
                    footer.setLayoutParams(params);

                }
            }
        }

    }


    /**
     * Null-checked because webView is null before the posted setup runs and after onDestroy, while
     * the activity may ask at any time.
     */
    public void goBackInWebView() {
        if (webView != null) {
            webView.goBack();
        }
    }

    /**
     * Lets the activity decide between stepping back in page history and leaving the screen; false
     * whenever the WebView does not exist.
     */
    public boolean canGoBackInWebView() {
        return webView != null && webView.canGoBack();
    }


    /**
     * One client instance is shared: setupWebView installs it and loadFromBundle sets it again
     * before each new load.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        // Newer platforms call this request-based variant and older ones the string variant; both
        // go through handleUrlLoading so the rules are the same.
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            return handleUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrlLoading(view, url);
        }

        // Returning false lets the WebView load the URL itself; true means the link was handled
        // here. For http(s), PDFs step back and open in a viewer app, excluded URLs open
        // externally when native redirect is on, and other pages update the title and, if
        // decorateUrl changed the URL, load the decorated one.
        private boolean handleUrlLoading(WebView view, String url) {
            if (url.startsWith("http:") || url.startsWith("https:")) {
                if (url.endsWith(".pdf")) {
                    view.goBack();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }

                String loadUrl = decorateUrl(url);
                if (RootActivityImpl.appSettings2.isNativeRedirectEnabled() && rootActivity.isInExcludeList(loadUrl)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(loadUrl)));
                    return true;
                } else {
                    if (useNavigationTitle) {
                        updateNavigationTitle(loadUrl);
                    }
                    if (!url.equals(loadUrl)) {
                        view.loadUrl(loadUrl);
                    }
                    return false;
                }
            }

            // Intent links are parsed, made browsable and stripped of component and selector so
            // they resolve only through intent filters; they launch only when an activity
            // resolves, otherwise the store page for the intent's package opens (empty package
            // gives the front page). A malformed URI is logged.
            if (url.startsWith("intent:") || url.startsWith("android-app:")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    PackageManager packageManager = rootActivity.getPackageManager();

                    if (intent != null) {
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                    }
                    if (packageManager != null && intent != null
                            && intent.resolveActivity(packageManager) != null) {
                        startActivity(intent);
                        return true;
                    }
                    openMarket(intent != null ? intent.getPackage() : "");
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    view.getContext().startActivity(intent);
                } catch (Exception e) {
                }
            }

            return true;
        }

        // Shows a long toast; the failed page is neither reloaded nor replaced.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(getActivity(), "通信エラー", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            showAuthDialog(host, new HttpAuthCallback() {
                @Override
                public void onCredentialsEntered(String loginId, String password) {
                    handler.proceed(loginId, password);
                }

                @Override
                public void onAuthCancelled() {
                    handler.cancel();
                }
            });
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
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
                    rootActivity.onAppEvent(screenTag, "page_back", null);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (view.canGoBack()) {
                ImageButton button1 = (ImageButton) webFrame.findViewById(R.id.imageButton1);
                button1.setEnabled(true);
            } else {
                ImageButton button1 = (ImageButton) webFrame.findViewById(R.id.imageButton1);
                button1.setEnabled(false);
            }
            if (view.canGoForward()) {
                ImageButton button2 = (ImageButton) webFrame.findViewById(R.id.imageButton2);
                button2.setEnabled(true);
            } else {
                ImageButton button2 = (ImageButton) webFrame.findViewById(R.id.imageButton2);
                button2.setEnabled(false);
            }
            // Below KitKat the WebView is brought to the front after every load.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                view.bringToFront();
            }

            // With the special footer on, pages matching a special URL hide the footer and report
            // true to setFragmentVisible; this is skipped while a scan is in progress.
            if (RootActivityImpl.appSettings2.isFooterEnabled() &&
                    RootActivityImpl.appSettings2.isSpecialFooterEnabled()
                    && !isScanning) {
                boolean match = matchesSpecialUrl(url);
                rootLayout.findViewById(R.id.web_footer).setVisibility(match ? View.GONE : View.VISIBLE);
                rootActivity.setFragmentVisible(match);
            }

            // Each finished page is tracked and closes the loading dialog opened in loadFromBundle
            // or onStoreCheckRequested.
            AnalyticsTracker.getInstance(rootActivity).trackPage(url, false, false);
            rootActivity.showLoadingDialog(false);
        }
    };

    /**
     * Any bridge result ends a scan, so isScanning is cleared before dispatch; with no bridge
     * nothing happens. Callers then run the pending script so the page receives the queued reply.
     */
    public void sendBiometricResult(String action, Object params) {
        if (jsBridge != null) {
            isScanning = false;
            jsBridge.dispatch(action, params);
        }
    }

    /**
     * Returns focus to the WebView, then delivers the chosen Uri to whichever chooser callback is
     * waiting; the array callback is only called for a non-null Uri. Both callbacks are cleared
     * afterwards.
     */
    public void onFileChosen(Uri imagePath) {
        if (webView != null) {
            webView.requestFocus();
        }
        if (fileChooserCallbackUris != null) {
            if (imagePath != null) {
                fileChooserCallbackUris.onReceiveValue(new Uri[]{imagePath});
            }
        }
        if (fileUploadCallback != null) {
            fileUploadCallback.onReceiveValue(imagePath);
        }
        fileUploadCallback = null;
        fileChooserCallbackUris = null;
    }

    /**
     * A null path is delivered as an empty array, so the page always gets an answer; the callback
     * is cleared afterwards.
     */
    public void onFilesSelected(String filePath, Uri imageUri) {
        if (webView != null) {
            webView.requestFocus();
        }
        try {
            if (fileChooserCallback != null) {
                if (filePath != null) {
                    fileChooserCallback.onReceiveValue(new String[]{filePath});
                } else {
                    fileChooserCallback.onReceiveValue(new String[]{});
                }
            }
            fileChooserCallback = null;
        } catch (Exception e) {
        }
    }

    /**
     * Ignored when biometrics are disabled in settings, in which case no result is dispatched;
     * otherwise the prompt is started on the UI thread, since the bridge may call from another
     * thread.
     */
    @Override
    public void onBiometricRequested() {
        if (RootActivityImpl.appSettings2.isBiometricEnabled()) {
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startBiometricAuth();
                }
            });
        }
    }

    /**
     * Reloads the register, login and store URLs from settings and, when currentUrl is related to
     * any of them or contains a configured value, appends the member parameter and sets
     * isUrlEncoded.
     */
    public void prepareUrl() {
        registerUrl = RootActivityImpl.appSettings2.getRegisterUrl();
        loginUrl = RootActivityImpl.appSettings2.getLoginUrl();
        storeUrl = RootActivityImpl.appSettings2.getStoreUrl();

        boolean containsConfigValue = CommonMethod.containsAnyConfigValue(currentUrl);

        if (CommonMethod.containsEither(currentUrl, registerUrl) ||
                CommonMethod.containsEither(currentUrl, loginUrl) ||
                CommonMethod.containsEither(currentUrl, storeUrl) ||
                containsConfigValue
        ) {
            isUrlEncoded = true;
            currentUrl = CommonMethod.appendMemberParam(rootActivity, currentUrl);
        }
    }


    /**
     * isScanning is set before navigating so the next loadFromBundle call is skipped once and the
     * current page is kept.
     */
    @Override
    public void onQrCodeRequested() {
        if (navigator != null) {
            isScanning = true;
            Bundle bundle = new Bundle();
            bundle.putString("OMISE_MESSAGE", WebJsBridge.QR_MESSAGE);
            navigator.navigateTo(screenTag, "move_qrcode", bundle);
        }
    }

    @Override
    public void onBarcodeRequested() {
        if (navigator != null) {
            isScanning = true;
            Bundle bundle = new Bundle();
            bundle.putString("OMISE_MESSAGE", WebJsBridge.BARCODE_MESSAGE);
            navigator.navigateTo(screenTag, "move_barcode", bundle);
        }
    }

    /**
     * Passes the page's SMS parameter along with a flag telling the next screen it was opened from
     * the web page.
     */
    @Override
    public void onSmsRequested(String smsParam) {
        if (rootActivity != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("IS_COME_FROM_WEB", true);
            bundle.putString("API_SMS_PARAM", smsParam);
            rootActivity.navigateTo(screenTag, "move_teltalor_sms_tel", bundle);
        }
    }

    /**
     * The stored member token is cleared before moving to the member screen.
     */
    @Override
    public void onMemberRequested() {
        if (rootActivity != null) {
            AppPreferences.getInstance(rootActivity).setMemberToken(rootActivity.appId, "");
            rootActivity.navigateTo(screenTag, "move_member", null);
        }
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    /**
     * Forwarded as a navigation_left event with the value 1.
     */
    @Override
    public void onNavigationLeft() {
        if (navigator != null) {
            navigator.onAppEvent("NavigationFragment", "navigation_left", 1);
        }
    }


    /**
     * Loads a new destination into the existing WebView: consumes a pending scan flag first,
     * resets analytics, applies the navigation icons, back override and title from the bundle,
     * then rewrites and loads the URL. Unlike setupWebView it never adds the internal or external
     * token headers, and it needs webView to exist.
     */
    public void loadFromBundle(Bundle bundle) {
        if (isScanning) {
            isScanning = false;
            return;
        }
        if (bundle.containsKey("MOVE_URL")) {
            currentUrl = bundle.getString("MOVE_URL");
        }
        if (bundle.containsKey("ACCESS")) {
            isAccessFromLink = true;
        }
        AnalyticsTracker.getInstance(rootActivity).reset();
        removeNavigationLr = bundle.getBoolean("IS_REMOVE_NAVIGATION_LR", false);

        // Removing left and right navigation uses icons 3 and 4; otherwise the default icons 0 and
        // 2 come back with their click listeners.
        if (removeNavigationLr) {
            if (rootActivity.navigationFragment != null) {
                rootActivity.navigationFragment.setLeftNavIcon(3);
                rootActivity.navigationFragment.setRightNavIcon(4);
            }
        } else {
            if (rootActivity.navigationFragment != null) {
                rootActivity.navigationFragment.setLeftNavIcon(0);
                rootActivity.navigationFragment.setLeftClickListener(0);
                rootActivity.navigationFragment.setRightNavIcon(2);
                rootActivity.navigationFragment.setRightClickListener(2);
            }
        }
        // Activity-wide flag; updateBackPressCallback at the end of this method applies it.
        rootActivity.overrideBackKeyEvent = bundle.getBoolean("IS_OVERRIDE_BACKKEY_EVENT", false);


        useNavigationTitle = bundleHasKey(bundle, "IS_USE_NAVIGATION_TITLE_TEXT");

        if (useNavigationTitle) {
            navigationTitleData = (NavigationTitleData) bundle
                    .getSerializable("NAVIGATION_TITLE_DATA");

            updateNavigationTitle(currentUrl);
        } else {
            rootActivity.startBackgroundTask(true);
        }

        if ((currentUrl != null) && (!currentUrl.equals(""))) {
            String clientUrl = RootActivityImpl.appSession.getPaymentUrl();
            if (currentUrl.equals(clientUrl)) {
                String clientId = RootActivityImpl.appSession.getPaymentClientId();
                String clientSecret = RootActivityImpl.appSession.getPaymentClientSecret();
                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("X-Pallet-Client-Id", clientId);
                extraHeaders.put("X-Pallet-Client-Secret", clientSecret);
                webView.loadUrl(currentUrl, extraHeaders);
            } else {
                if ((registerUrl != null) && (currentUrl.contains(registerUrl))) {
                    String memberID = String.format("%1$07d", RootActivityImpl.memberInfo.getMemberId());
                    currentUrl = currentUrl + (currentUrl.contains("?") ? "&" : "?") + "members=" + memberID;
                } else {


                    if (rootActivity.isStoreLinkEnabled) {
                        if (currentUrl.contains(getResources().getString(R.string.teltalor_url_store_query))) {
                            String storeId = rootActivity.getCurrentUserId();
                            currentUrl = currentUrl.replace(getResources().getString(R.string.teltalor_url_store_query), storeId);
                        }
                    }

                    prepareUrl();
                }
                currentUrl = appendQueryParams(currentUrl);
                // The loading dialog stays up until onPageFinished hides it.
                rootActivity.showLoadingDialog(true);
                webView.setWebViewClient(webViewClient);
                webView.loadUrl(currentUrl);
            }
        }

        webView.setScrollContainer(true);
        updateBackPressCallback();
    }

    /**
     * With the override on, an enabled callback with an empty body consumes back presses while
     * this fragment is at least started; it is tied to this fragment's lifecycle, so the
     * dispatcher drops it when the fragment is destroyed. With the override off, the last
     * registered callback is removed.
     */
    public void updateBackPressCallback() {
        if (rootActivity.overrideBackKeyEvent) {
            mBackPressCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                }
            };
            this.rootActivity.getOnBackPressedDispatcher()
                    .addCallback(this, mBackPressCallback);
        } else {
            if (mBackPressCallback != null) {
                mBackPressCallback.remove();
            }
        }
    }

    /**
     * Substring match of the URL against each entry of contactConfig's external link list;
     * onResume stores the result in isExternalUrl, which chooses the token header in setupWebView.
     */
    public boolean isExternalLink(String loadUrl) {
        if (RootActivityImpl.contactConfig.externalLinkList == null) {
            return false;
        }

        int length = RootActivityImpl.contactConfig.externalLinkList.length();
        for (int i = 0; i < length; i++) {
            String url = null;
            try {
                url = RootActivityImpl.contactConfig.externalLinkList.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (loadUrl.contains(url)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateBackPressCallback();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenTag = "WebFragment";
        rootActivity = (RootActivityImpl) getActivity();

        resources = getActivity().getResources();

        rootActivity.showLoadingDialog(true);

        Bundle bundle = getArguments();
        currentUrl = "";
        if (bundleHasKey(bundle, "MOVE_URL")) {
            currentUrl = bundle.getString("MOVE_URL", "");
        }
        currentUrl = currentUrl.contains("http") ? currentUrl : "https://" + currentUrl;

        startUrl = currentUrl;
        // The timeline flag comes from the host text or the argument; the argument also turns the
        // page into a setting page, which hides the footer.
        if (startUrl.contains("timeline-guide.example") || (bundle != null && bundle.getBoolean("IS_TIMELINE_HOWTO", false))) {
            isTimelineHowto = true;
        }
        isShakeEnabled = bundleHasKey(bundle, "IS_SHAKE");
        isApiLink = bundleHasKey(bundle, "IS_APILINK");
        isAccessFromLink = bundleHasKey(bundle, "ACCESS");
        isRegisterRequest = bundleHasKey(bundle, "REGIST");
        isMoveShop = bundleHasKey(bundle, "MOVE_SHOP");
        isSettingPage = bundleHasKey(bundle, "SETTING");
        if (!isSettingPage && bundle != null && bundle.getBoolean("IS_TIMELINE_HOWTO", false)) {
            isSettingPage = true;
        }

        // Custom and large footers apply only when the footer is enabled and this is not a setting
        // page; the CTC link alone is enough to force the large footer.
        if (RootActivityImpl.appSettings2.isFooterEnabled()) {
            if (RootActivityImpl.appSettings2.customFooter && !isSettingPage) {
                hasCustomFooter = true;
            }
            if ((RootActivityImpl.appSettings2.largeFooter || rootActivity.isCtcLinkEnabled) && !isSettingPage) {
                hasLargeFooter = true;
            }
        }
        if (bundle != null) {
            rootActivity.overrideBackKeyEvent = bundle.getBoolean("IS_OVERRIDE_BACKKEY_EVENT", false);
            removeNavigationLr = bundle.getBoolean("IS_REMOVE_NAVIGATION_LR", false);
        }
        useNavigationTitle = bundleHasKey(bundle, "IS_USE_NAVIGATION_TITLE_TEXT");

        if (useNavigationTitle && bundle != null) {
            navigationTitleData = (NavigationTitleData) bundle
                    .getSerializable("NAVIGATION_TITLE_DATA");
        }
        // Drops cookie-derived parameters from any earlier load; loadCookieQuery refills them in
        // setupWebView.
        if (queryParams != null) {
            queryParams.clear();
        }
        // Created here because setupWebView, onResume and runPendingJavascript all use it.
        jsBridge = new WebJsBridge();
        jsBridge.setListener(this);
        AnalyticsTracker.getInstance(rootActivity).reset();

        // The open-webview event is sent only for users with a stored id, using the launch URL.
        String memberId = AppPreferences.getInstance(getContext()).getUserId(rootActivity.appId);
        if (!TextUtils.isEmpty(memberId)) {
            EventTracker.INSTANCE.trackWebview(getContext(), this.rootActivity.appId, memberId, startUrl);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            if (webView == null) {
                rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_web, null);

                rootActivity = (RootActivityImpl) getActivity();

                resources = getActivity().getResources();


                Thread webPageThread = new Thread(this);
                webPageThread.start();
            }
        }
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // Clients are detached and the WebView is removed from its parent before destroy, so no
        // late callbacks reach this fragment and the view is out of the hierarchy when it is
        // destroyed.
        if (useNavigationTitle) {
            navigationTitleData = null;
            useNavigationTitle = false;
        }
        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        if (mBackPressCallback != null) {
            mBackPressCallback.remove();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (useNavigationTitle) {
            rootActivity.navigationFragment.clearMessage();
        }
        if (webView != null) {
            webView.onPause();
        }
        if (rootActivity != null) {
            rootActivity.setFullScreen(true);
            AnalyticsTracker.getInstance(rootActivity).trackPage(null, true, false);
        }
        if (rootActivity != null && rootActivity.cookieManager != null) {
            rootActivity.cookieManager.flush();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            this.webView.onResume();
            if(!TextUtils.isEmpty(jsBridge.getPendingScript())) {
                webView.evaluateJavascript(jsBridge.getPendingScript(), null);
                jsBridge.setPendingScript("");
            }
        }
        if (rootActivity != null) {
            rootActivity.setFullScreen(false);
            rootActivity.clearPendingFlag();
            isScanning = false;
            // Recomputed from currentUrl on every resume, so setupWebView sees values based on the
            // URL as it stood here.
            isInternalPage = isHomeUrl();
            isExternalUrl = isExternalLink(currentUrl);

            NavigationFragment navigationFragment = rootActivity.navigationFragment;
            if (navigationFragment != null) {
                menuSelection = -1;
                if (isAccessFromLink || isInternalPage || isRegisterRequest || isTimelineHowto) {
                    navigationFragment.setLeftNavIcon(1);
                    navigationFragment.setLeftClickListener(1);
                } else {
                    navigationFragment.setLeftNavIcon(0);
                    navigationFragment.setLeftClickListener(0);
                }
                if (menuIndex >= 0) {
                    navigationFragment.setNavIcon(menuIndex, 1);
                    navigationFragment.setNavClickListener(menuIndex, 1);
                } else {
                    if (isRegisterRequest) {
                        navigationFragment.setRightNavIcon(4);
                        navigationFragment.setRightClickListener(4);
                    } else {
                        navigationFragment.setRightNavIcon(2);
                        navigationFragment.setRightClickListener(2);
                    }
                }
            }
            if ((rootActivity.isSubScreenShown) && (rootActivity.isSubScreenReturnable)) {
                rootActivity.navigationFragment.setLeftNavIcon(1);
                rootActivity.navigationFragment.setLeftClickListener(1);
                rootActivity.navigationFragment.setRightNavIcon(4);
            }

            if (isMoveShop) {
                navigationFragment.setLeftNavIcon(3);
                navigationFragment.setRightNavIcon(5);
                navigationFragment.setRightClickListener(6);
            }

            if (!RootActivityImpl.appSettings2.isNavigationEnabled()) {
                if (rootActivity.navigationFragment != null) {
                    rootActivity.navigationFragment.setRightNavIcon(4);
                }
            }

            if (removeNavigationLr) {
                if (rootActivity.navigationFragment != null) {
                    rootActivity.navigationFragment.setLeftNavIcon(3);
                    rootActivity.navigationFragment.setRightNavIcon(4);
                }
            }

            if (useNavigationTitle) {
                updateNavigationTitle(currentUrl);
            }

            if (rootActivity.mainFragment != null) {
                // The "WEB," prefix plus the URL tells the activity which footer item to select.
                String notify_url = "WEB," + currentUrl;
                rootActivity.selectFooterItem(notify_url, null);
                if (RootActivityImpl.appSettings2.isFooterEnabled()) {
                    // Only the plain footer follows special-URL matching; custom or large footers
                    // always report true, and a disabled footer reports false.
                    if (!(hasLargeFooter || hasCustomFooter)) {
                        boolean match = false;
                        if (RootActivityImpl.appSettings2.isSpecialFooterEnabled()) {
                            match = matchesSpecialUrl(currentUrl);
                            rootLayout.findViewById(R.id.web_footer).setVisibility(match ? View.GONE : View.VISIBLE);
                        }
                        rootActivity.setFragmentVisible(match);
                    } else {
                        rootActivity.setFragmentVisible(true);
                    }
                } else {
                    rootActivity.setFragmentVisible(false);
                }
            }

            if (webView != null) {
                AnalyticsTracker.getInstance(rootActivity).trackPage(webView.getUrl(), false, false);
            }

            // The system permission dialog pauses this fragment, so its outcome is read here: the
            // real permission state answers the saved callback, and geolocationState lets the next
            // prompt from the page be answered without another dialog.
            if (isGeolocationPending) {
                isGeolocationPending = false;

                String[] permissions = {
                        "android.permission.ACCESS_FINE_LOCATION"
                };
                boolean result = RootActivityImpl.hasAllPermissions(rootActivity, permissions);

                if (result) {
                    if (geolocationCallback != null) {
                        geolocationState = 1;
                        geolocationCallback.invoke(geolocationOrigin, true, false);
                    }
                } else {
                    if (geolocationCallback != null) {
                        geolocationState = 0;
                        geolocationCallback.invoke(geolocationOrigin, false, false);
                    }
                }
            }

            AnalyticsUtil.sendScreenView(rootActivity.getAnalytics(), getString(R.string.ga_homepage), this.getClass().getName());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Prefix match against every appended URL, then an exact match with the app URL when one is
     * set; getAppendUrls is called again on each loop pass.
     */
    public boolean isHomeUrl() {
        for (int i = 0; i < RootActivityImpl.appSession.getAppendUrls(getActivity()).size(); i++) {
            String url = (String) RootActivityImpl.appSession.getAppendUrls(getActivity()).get(i);
            if (currentUrl.startsWith(url)) {
                return true;
            }
        }

        return currentUrl.equals(RootActivityImpl.appSession.getAppUrl()) && RootActivityImpl.appSession.hasAppUrl();
    }


    @Override
    public void run() {
        try {
            if (isShakeEnabled) {
                rootActivity.callAttempts = 8;
            } else {
                Thread.sleep(400L);
            }
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // setupWebView must come first because it assigns webFrame, which
                    // bindFooterButtons uses.
                    setupWebView();

                    bindFooterButtons();


                    rootActivity.showLoadingDialog(false);

                    // The title or background task is refreshed only once the navigation fragment
                    // exists.
                    if (rootActivity != null && rootActivity.navigationFragment != null) {
                        if (useNavigationTitle) {
                            updateNavigationTitle(currentUrl);
                        } else {
                            rootActivity.startBackgroundTask(true);
                        }
                    }
                    // The fixed tab list is passed to the base class's showFooterTabs together
                    // with the activity.
                    List<String> floatingTabList = Arrays.asList("3");
                    showFooterTabs(getActivity(), floatingTabList);
                }
            });

        } catch (Exception ex) {
        }
    }
}
