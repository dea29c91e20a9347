/*
 * Robolectric tests of the CartPlus point card (PointFragment) under different point-system
 * settings. The settings helper appends elements to the "basis" section that the test server
 * serves for app "1001", and restoreSettings puts the first-seen text back after each test. Each
 * test launches the app, opens the card with openCard or from the home button, and checks the
 * card's views, the card number in RootActivityImpl.cartInfo and the dialogs and pages it opens.
 * The search helper runs the Omise search and returns its result list. The page helper clicks a
 * card button, reads the URL the WebPageFragment loaded and returns to the same card.
 */
package app.point2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.shopedit.ShopAppTestSupport.find;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import androidx.recyclerview.widget.RecyclerView;

import app.guide.OmiseSearchListFragment;
import app.guide.OmiseSearchTopFragment;
import app.ui.NavigationButton;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.fragment.ContentScreens;
import jp.gartador.yuzen.fragment.WebPageFragment;
import server.State;

/** The CartPlus point card (move_point in a CartPlus system) shows the card the server issued. */
@RunWith(RobolectricTestRunner.class)
public class CartPlusPointTest extends ContentScreens {

    /**
     * The basis section as the server first served it. It is captured once, so that each settings
     * call appends to the original text rather than to text added by an earlier call.
     */
    private static String basis;

    /** Serves the app's settings with these values added. */
    private static void settings(String extra) {
        State.App app = server.state().app("1001");
        if (basis == null) basis = app.section("basis");
        // The extra elements are concatenated after the original text.
        app.sections.put("basis", basis + extra);
    }

    @After
    public void restoreSettings() {
        server.state().app("1001").sections.put("basis", basis);
    }

    private static PointFragment openCard(RootActivityImpl activity) throws InterruptedException {
        // Opens the card by its move name; the wait also requires refreshLayout, because the
        // fragment's views are set up after it becomes the screen.
        activity.navigateTo("FooterFragment", "move_point", null);
        waitFor(() -> screen(activity) instanceof PointFragment && ((PointFragment) screen(activity)).refreshLayout != null);
        return (PointFragment) screen(activity);
    }

    @Test
    public void jPointCardShowsPointsAndBarcode() throws Exception {
        settings("<system_type>3</system_type><barcode_prefix>9 1</barcode_prefix>");
        RootActivityImpl activity = launch();
        PointFragment card = openCard(activity);
        // The expected card number is "29" followed by the user id zero-padded to 11 digits. For
        // example, user id 42 gives "29" + "00000000042" = "2900000000042".
        String number = String.format("29%011d", Integer.parseInt(RootActivityImpl.memberInfo.getUserId()));
        assertEquals(number, RootActivityImpl.cartInfo.getCardNumber());
        assertEquals("1580", card.pointTextView.getText().toString());
        // card type 2 is mode "B": the owner button instead of the usage buttons
        assertEquals(View.VISIBLE, card.ownerFrame.getVisibility());
        assertEquals(View.GONE, card.usageFrame.getVisibility());

        // The content layout's third child opens a CartPlusDialog under the tag "Tag"; the wait
        // also requires its dialog to exist before reading its texts.
        card.contentLayout.getChildAt(2).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Tag") instanceof CartPlusDialog
                && ((CartPlusDialog) activity.getSupportFragmentManager().findFragmentByTag("Tag")).getDialog() != null);
        List<TextView> texts = new ArrayList<>();
        texts(((CartPlusDialog) activity.getSupportFragmentManager().findFragmentByTag("Tag")).getDialog().getWindow().getDecorView(), texts);
        // The dialog's first text is the configured prefix "9 1" without its space, followed by
        // the card number.
        assertEquals("91" + number, texts.get(0).getText().toString());
    }

    @Test
    public void membersCardShowsItsInfoRows() throws Exception {
        settings("<system_type>2</system_type><member_info>1</member_info>");
        RootActivityImpl activity = launch();
        PointFragment card = openCard(activity);
        assertNotNull(text(activity, "ゴールド会員"));
        assertNotNull(text(activity, "次のランクまで 420 ポイント"));
        // In this system type no point count view is built, so the field stays null.
        assertEquals(null, card.pointTextView);
    }

    /** A card type without its picture shows the default members' card in its place. */
    @Test
    public void membersCardWithoutItsPictureShowsTheDefaultCard() throws Exception {
        settings("<system_type>2</system_type>");
        RootActivityImpl activity = launch();
        // The card picture is deleted from the downloaded files before opening the card. The
        // assertTrue makes sure the file existed, so the fallback path is really taken.
        assertTrue(new java.io.File(app.util.AppPreferences.getInstance(activity).getUrlCommon() + "point/members_card_03.png").delete());
        PointFragment card = openCard(activity);
        assertNotNull(card.cardImageView.getDrawable());
    }

    /** Waits for the Omise search top (with the server's shop table) and searches it for the word. */
    private static RecyclerView search(RootActivityImpl activity, String word) throws InterruptedException {
        // Waits for the saved search CSV version "3", which shows that the server's shop table is
        // in place. It also waits for the search box itself.
        waitFor(() -> "3".equals(app.util.AppPreferences.getInstance(activity).getVersionCsvOmiseSearch())
                && screen(activity) instanceof OmiseSearchTopFragment && screen(activity).getView() != null
                && find(screen(activity).getView(), EditText.class) != null);
        EditText box = find(screen(activity).getView(), EditText.class);
        box.setText(word);
        // The keyboard's search action submits the word, which opens OmiseSearchListFragment.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> screen(activity) instanceof OmiseSearchListFragment && screen(activity).getView() != null);
        return find(screen(activity).getView(), RecyclerView.class);
    }

    /** The page that the card's button opens, then back to the card. */
    private static String page(RootActivityImpl activity, PointFragment card, View button) throws InterruptedException {
        // After the click, the test waits for a WebPageFragment whose web view has loaded a URL.
        // It reads that URL, presses back and waits until the very same card instance is the
        // screen again.
        button.performClick();
        waitFor(() -> screen(activity) instanceof WebPageFragment && screen(activity).getView() != null
                && shadowOf((WebView) screen(activity).getView().findViewById(R.id.webView1)).getLastLoadedUrl() != null);
        String url = shadowOf((WebView) screen(activity).getView().findViewById(R.id.webView1)).getLastLoadedUrl();
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> screen(activity) == card);
        return url;
    }

    /** The CartPlus shop apps of the catalogue, added from the Omise search: the J-POINT card opens from the home button, and each of its buttons opens the page of the app's settings. */
    @Test
    public void cartPlusAppsOpenTheirCardAndItsPages() throws Exception {
        RootActivityImpl activity = launch();
        tapHome(activity, NavigationButton.MoveType.MOVE_OMISE_SEARCH);
        // a word that no shop has lists none
        RecyclerView none = search(activity, "Morri");
        // A word that matches no shop leaves both the drawer's shop list and the result list
        // empty.
        assertEquals(0, RootActivityImpl.leftDrawerHelper.getOmiseShops().size());
        assertEquals(0, none.getChildCount());
        activity.getOnBackPressedDispatcher().onBackPressed();
        // the plain card (mode A): the use and about pages
        RecyclerView list = search(activity, "Mori");
        // "Mori" must match exactly one shop before its add button is pressed.
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.img_button).performClick();
        passFirstRun(activity, "2008");
        tapHome(activity, NavigationButton.MoveType.MOVE_POINT);
        waitFor(() -> screen(activity) instanceof PointFragment && ((PointFragment) screen(activity)).usageFrame != null);
        PointFragment card = (PointFragment) screen(activity);
        // This app's card shows 320 points and the usage buttons.
        assertEquals("320", card.pointTextView.getText().toString());
        assertEquals(View.VISIBLE, card.usageFrame.getVisibility());
        String web = "https://localhost:18443/web/";
        // The usage frame's first and second children open the usage and about pages of the local
        // server.
        assertTrue(page(activity, card, card.usageFrame.getChildAt(0)).startsWith(web + "cart_plus_usage.html"));
        assertTrue(page(activity, card, card.usageFrame.getChildAt(1)).startsWith(web + "cart_plus_about.html"));
        // a store's card (mode B): the owner, LSC and after-maintenance pages
        tapDrawer(activity, NavigationButton.MoveType.MOVE_OMISE_SEARCH);
        RecyclerView kaze = search(activity, "Kaze");
        waitFor(() -> kaze.getChildCount() == 1);
        kaze.getChildAt(0).findViewById(R.id.img_button).performClick();
        passFirstRun(activity, "2005");
        tapHome(activity, NavigationButton.MoveType.MOVE_POINT);
        waitFor(() -> screen(activity) instanceof PointFragment && ((PointFragment) screen(activity)).lscFrame != null);
        PointFragment store = (PointFragment) screen(activity);
        assertEquals(View.VISIBLE, store.lscFrame.getVisibility());
        // In mode B the owner frame's first child and the LSC frame's two children each open their
        // own page.
        assertTrue(page(activity, store, store.ownerFrame.getChildAt(0)).startsWith(web + "cart_plus_owner.html"));
        assertTrue(page(activity, store, store.lscFrame.getChildAt(0)).startsWith(web + "cart_plus_lsc.html"));
        assertTrue(page(activity, store, store.lscFrame.getChildAt(1)).startsWith(web + "cart_plus_after_maintenance.html"));
    }
}
