/*
 * Robolectric tests of the point card. `logIn` opens the card from the footer, fills mail and
 * name, and taps log-in. An accepted name leads to `PointDetailFragment` and fills the static
 * `RootActivityImpl.pointInfo`; a refused one sets its result code to "111" and shows an alert.
 * Other tests press back while a screen is still being built and check that the loading overlay
 * ends up hidden. They also check the barcode popup's screen brightness and the web pages opened
 * by the log-in page's buttons.
 */
package jp.gartador.yuzen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;

/** The member logs in to the point card with mail address and name and sees the server's points; a wrong name is refused. */
@RunWith(RobolectricTestRunner.class)
public class PointCardTest extends ContentScreens {

    /**
     * Waits for `loginButton` rather than the fragment alone, because the form's views are created
     * after the fragment is on screen and the fields would still be null.
     */
    private static PointFragment logIn(RootActivityImpl activity, String mail, String name) throws Exception {
        activity.navigateTo("FooterFragment", "move_point", null);
        waitFor(() -> screen(activity) instanceof PointFragment && ((PointFragment) screen(activity)).loginButton != null);
        PointFragment card = (PointFragment) screen(activity);
        card.mailField.setText(mail);
        card.nameField.setText(name);
        card.loginButton.performClick();
        return card;
    }

    @Test
    public void pointCardShowsTheMembersPoints() throws Exception {
        RootActivityImpl activity = launch();
        logIn(activity, "hanako@example.com", "ヤマダハナコ");
        // Success is shown by the points text "1250" on the detail screen; the rank is read from
        // the static `pointInfo` that the log-in response filled.
        waitFor(() -> screen(activity) instanceof PointDetailFragment && text(activity, "1250") != null);
        assertEquals("silver", RootActivityImpl.pointInfo.getRankupStage());
    }

    /** The mail field is an e-mail text field, so the keyboard for an address comes up. */
    @Test
    public void mailFieldTakesAnEmailAddress() throws Exception {
        RootActivityImpl activity = launch();
        activity.navigateTo("FooterFragment", "move_point", null);
        waitFor(() -> screen(activity) instanceof PointFragment && ((PointFragment) screen(activity)).mailField != null);
        // Exact equality: any extra input flag on the field fails the test.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                ((PointFragment) screen(activity)).mailField.getInputType());
    }

    @Test
    public void wrongNameIsRefused() throws Exception {
        RootActivityImpl activity = launch();
        logIn(activity, "hanako@example.com", "スズキタロウ");
        // The two waits are ordered: first the server's refusal code reaches `pointInfo`, then the
        // alert must be showing with a non-empty message.
        waitFor(() -> "111".equals(RootActivityImpl.pointInfo.resultCode));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().length() > 0);
    }

    @Test
    public void pointCardLeftAtOnceLeavesTheAppRunning() throws Exception {
        RootActivityImpl activity = launch();
        activity.navigateTo("FooterFragment", "move_point", null);
        waitFor(() -> screen(activity) instanceof PointFragment);
        activity.onBackPressed(); // the back key, before the card is built (0.4 s)
        waitFor(() -> !(screen(activity) instanceof PointFragment));
        // Work scheduled before the back key still runs; after it drains, the loading overlay must
        // be hidden and not left covering the app.
        finishBackgroundWork();
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.root_loading).getVisibility());
    }

    /** The barcode popup closed with the back key gives the screen its brightness back. */
    @Test
    public void barcodePopupClosedByBackRestoresBrightness() throws Exception {
        RootActivityImpl activity = launch();
        activity.navigateTo("FooterFragment", "move_point", null);
        waitFor(() -> screen(activity) instanceof PointFragment && ((PointFragment) screen(activity)).loginButton != null);
        PointFragment card = (PointFragment) screen(activity);
        // Child 2 of the point frame is the barcode, following the log-in card and its line.
        card.pointFrame.getChildAt(2).performClick(); // the barcode, below the log-in card and its line
        waitFor(() -> card.dialog.getDialog() != null && card.dialog.getDialog().isShowing());
        // While the popup shows, the window is at full brightness. A delta of 0 demands exact
        // values, here 1.0 and later −1 (no override).
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, activity.getWindow().getAttributes().screenBrightness, 0f);
        card.dialog.getDialog().onBackPressed();
        // `dialogShown` clears once the popup's back handling has run; the brightness is read only
        // after that.
        waitFor(() -> !card.dialogShown);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void pointDetailLeftAtOnceLeavesTheAppRunning() throws Exception {
        RootActivityImpl activity = launch();
        logIn(activity, "hanako@example.com", "ヤマダハナコ");
        waitFor(() -> screen(activity) instanceof PointDetailFragment);
        activity.onBackPressed(); // the back key, before the points are built (0.4 s)
        waitFor(() -> !(screen(activity) instanceof PointDetailFragment));
        finishBackgroundWork();
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.root_loading).getVisibility());
    }

    /** The page that the web screen loads, once it has. */
    static String loadedPage(RootActivityImpl activity) throws Exception {
        // Waits until the web view has loaded something and returns the last loaded URL, query
        // included.
        waitFor(() -> screen(activity) instanceof WebPageFragment && screen(activity).getView() != null
                && shadowOf((WebView) screen(activity).getView().findViewById(R.id.webView1)).getLastLoadedUrl() != null);
        return shadowOf((WebView) screen(activity).getView().findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    /** The log-in page's new-member, about and history buttons open the point card's pages of the app's settings. */
    @Test
    public void pointCardButtonsOpenTheSettingsPages() throws Exception {
        RootActivityImpl activity = launch();
        tapHome(activity, app.ui.NavigationButton.MoveType.MOVE_POINT);
        waitFor(() -> screen(activity) instanceof PointFragment && ((PointFragment) screen(activity)).aboutButton != null);
        PointFragment card = (PointFragment) screen(activity);
        card.newUserButton.performClick();
        // `startsWith`, because the loaded URL may carry a query after the page path.
        assertTrue(loadedPage(activity).startsWith("https://localhost:18443/web/point_new_user.html"));
        activity.navigateTo("WebPageFragment", "page_back", null);
        // `page_back` must return to the very same card instance (`==`), so its button fields stay
        // valid for the next taps.
        waitFor(() -> screen(activity) == card);
        // the history button is the last one made; the about button is beside it
        card.aboutButton.performClick();
        assertTrue(loadedPage(activity).startsWith("https://localhost:18443/web/point_history.html"));
        activity.navigateTo("WebPageFragment", "page_back", null);
        waitFor(() -> screen(activity) == card);
        ViewGroup buttons = (ViewGroup) card.aboutButton.getParent();
        // The sibling just before `aboutButton` in the same parent is the one that opens the about
        // page.
        buttons.getChildAt(buttons.indexOfChild(card.aboutButton) - 1).performClick();
        assertTrue(loadedPage(activity).startsWith("https://localhost:18443/web/point_about.html"));
    }
}
