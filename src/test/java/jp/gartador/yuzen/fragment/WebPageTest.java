/*
 * Tests the in-app web screen. openShopPage finds the home's MOVE_WEB NavigationButton and
 * navigates with it, and openTourPage reaches the web page of another shop app from that app's
 * home. postMessage calls the object registered as the page's "android" JavaScript interface
 * through reflection, as a page script would. The tests then read the shadow WebView for the URL
 * it loaded and the last script the app evaluated, and they read the server's events for tracked
 * visits. Cookies the page sets feed the query of the URL that is loaded the next time.
 */
package jp.gartador.yuzen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;

import app.ui.NavigationButton;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;

/** The in-app web page: a home button opens the shop's page, and the page's JS bridge moves the app. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest extends ContentScreens {

    /**
     * Depth-first search that returns the first MOVE_WEB NavigationButton, or null when the tree
     * has none, which lets it serve as a wait condition.
     */
    static NavigationButton webButton(View v) {
        if (v instanceof NavigationButton && ((NavigationButton) v).moveType == NavigationButton.MoveType.MOVE_WEB) return (NavigationButton) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                NavigationButton b = webButton(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    static WebView webView(RootActivityImpl activity) {
        // Is null until the web screen's view exists, which is why the waits check it before
        // reading the loaded URL.
        return screen(activity).getView().findViewById(R.id.webView1);
    }

    /** What the page's script would call: android.postMessage(action, param). */
    static void postMessage(WebView view, String action, String param) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface("android");
        // getMethod finds the bridge's public postMessage. setAccessible lets the call go through
        // even when the bridge's class itself is not public.
        Method m = bridge.getClass().getMethod("postMessage", String.class, String.class);
        m.setAccessible(true);
        m.invoke(bridge, action, param);
    }

    static RootActivityImpl openShopPage() throws Exception {
        RootActivityImpl activity = launch();
        // The home's view and its web button must exist before navigate can be handed the button.
        waitFor(() -> screen(activity) != null && screen(activity).getView() != null && webButton(screen(activity).getView()) != null);
        activity.navigate("TopFragment", webButton(screen(activity).getView()));
        // The shadow reports a loaded URL only after loadUrl has been called, so this wait means
        // the page request has been made.
        waitFor(() -> screen(activity) instanceof WebPageFragment && webView(activity) != null
                && shadowOf(webView(activity)).getLastLoadedUrl() != null);
        return activity;
    }

    @Test
    public void homeWebButtonOpensTheShopPage() throws Exception {
        RootActivityImpl activity = openShopPage();
        String url = shadowOf(webView(activity)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://localhost:18443/web/shop.html"));
        // the page the web view loads is served by the stand-in server
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            assertTrue(out.toString("UTF-8").contains("android.postMessage('member'"));
        }
    }

    @Test
    public void pageBridgeMovesToTheMemberCard() throws Exception {
        RootActivityImpl activity = openShopPage();
        postMessage(webView(activity), "member", "");
        // The screen's tag is the move key, so "move_member" shows that the bridge moved the app
        // to the member card.
        waitFor(() -> "move_member".equals(screen(activity).getTag()));
    }

    @Test
    public void pageBridgeIgnoresAnUnknownAction() throws Exception {
        RootActivityImpl activity = openShopPage();
        postMessage(webView(activity), "no_such_action", "");
        // Runs every posted task, so any move the action might cause would already have happened
        // before the class check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // An exact class comparison, so a subclass screen would also fail the test.
        assertEquals(WebPageFragment.class, screen(activity).getClass());
    }

    /** The tour page of the Tabi Leisure app (a shop app of the catalogue), from its home's web button. */
    static RootActivityImpl openTourPage(RootActivityImpl activity) throws Exception {
        tapHome(activity, NavigationButton.MoveType.MOVE_WEB);
        waitFor(() -> screen(activity) instanceof WebPageFragment && webView(activity) != null
                && shadowOf(webView(activity)).getLastLoadedUrl() != null);
        return activity;
    }

    @Test
    public void tourPageAsksForTheFingerprintAndHearsTheAnswer() throws Exception {
        // The tour page belongs to the shop app that openShopApp opens, not to the default app.
        RootActivityImpl activity = openTourPage(openShopApp("Tabi", "2007"));
        ((org.robolectric.shadows.ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(activity.getSystemService(android.hardware.biometrics.BiometricManager.class)))
                .setCanAuthenticate(true);
        // the page's log-in button: the prompt is refused first, then a finger is accepted
        postMessage(webView(activity), "biometric", "");
        // The page's request must open a system prompt before a result can be fed to it.
        waitFor(() -> org.robolectric.shadows.ShadowBiometricPrompt.getCurrentPrompt() != null);
        org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        // String.valueOf turns a missing script into "null", which never matches, so the wait
        // keeps going until the error message is passed to the page.
        waitFor(() -> String.valueOf(shadowOf(webView(activity)).getLastEvaluatedJavascript()).startsWith("onAppMessage(\"biometric_error\""));
        // After the error, a second request must open a new prompt.
        postMessage(webView(activity), "biometric", "");
        waitFor(() -> org.robolectric.shadows.ShadowBiometricPrompt.getCurrentPrompt() != null);
        org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitFor(() -> String.valueOf(shadowOf(webView(activity)).getLastEvaluatedJavascript()).startsWith("onAppMessage(\"biometric_success\""));
    }

    @Test
    public void pickedAreaCookieGoesIntoTheTourPageAddress() throws Exception {
        RootActivityImpl activity = openTourPage(openShopApp("Tabi", "2007"));
        String url = shadowOf(webView(activity)).getLastLoadedUrl();
        // On the first visit no cookie is set, so the query carries area=all and lang=ja.
        assertEquals("https://localhost:18443/web/tour.html?area=all&lang=ja", url);
        assertTrue(server.state().events().stream().anyMatch(e -> e.startsWith("/api/retention/webview") && e.endsWith(" url=https://localhost:18443/web/tour.html?area=all&lang=ja"))); // tracked whole
        // the page keeps the picked area as a cookie; a lang cookie, which query_param_keys does not name, leaves lang as it is
        android.webkit.CookieManager.getInstance().setCookie(url, "area=kyoto");
        android.webkit.CookieManager.getInstance().setCookie(url, "lang=en");
        // Going home and back to the tour makes the app build the page address again, this time
        // from the cookies.
        button(activity.findViewById(R.id.footer), NavigationButton.MoveType.MOVE_HOME).performClick();
        openTourPage(activity);
        url = shadowOf(webView(activity)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://localhost:18443/web/tour.html?"));
        // Worked case: area changes from all to kyoto because of the cookie, while lang stays ja
        // even though the lang cookie says en.
        assertTrue(url, url.contains("area=kyoto") && url.contains("lang=ja"));
    }
}
