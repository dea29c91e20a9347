/*
 * Drives the car shop search end to end under Robolectric. Most tests start the app with startApp,
 * press the home button keyed "APPLE_CAR," and wait until the stored Omise search CSV version
 * reads "3" before using the search screens. The class extends ContentScreens and calls its
 * inherited helpers (text, tapAt, tapDrawer, passFirstRun, finishBackgroundWork) alongside the
 * polling and lookup helpers imported from ShopAppTestSupport. Results are read both from views
 * and from the activity's static appleCarShopList, so each check depends on the search the same
 * test just ran. Several tests back out of a screen before its delayed build runs, then flush
 * pending work and require the root loading view to be GONE.
 */
package app.coupon;

import static app.shopedit.ShopAppTestSupport.await;
import static app.shopedit.ShopAppTestSupport.find;
import static app.shopedit.ShopAppTestSupport.press;
import static app.shopedit.ShopAppTestSupport.shown;
import static app.shopedit.ShopAppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.ui.NavigationButton;
import app.util.AppPreferences;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;

/** The Apple Car shop search, from the home button to a saved shop on the search top. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppleCarSearchJobTest extends jp.gartador.yuzen.fragment.ContentScreens {

    /**
     * Two shops are saved in turn. Row 0's add button stores shop AC009 and opens shop app 3001.
     * The search is then reached again from that app's drawer, and row 1 opens 3002. passFirstRun
     * is given each opened app's id before that app's drawer is used.
     */
    @Test
    public void wordSearchFindsTheCarShopsNearestFirstAndTwoAreSavedWhoseRowsShowInTheirMenus() throws Exception {
        RootActivityImpl activity = startApp();
        press(activity, "APPLE_CAR,");
        // The version reaching "3" is the condition every test in this class waits on before it
        // touches the search data.
        await(() -> "3".equals(AppPreferences.getInstance(activity).getVersionCsvOmiseSearch()));
        RecyclerView list = searchCar(activity);

        // The static list holds the results of the search just run. Because the test name requires
        // nearest first, index 0 must be the Meguro shop.
        assertEquals(2, RootActivityImpl.appleCarShopList.getAppleCarShops().size());
        assertEquals("Apple Car Meguro", RootActivityImpl.appleCarShopList.getAppleCarShops().get(0).getShopName());
        list.getChildAt(0).findViewById(R.id.img_button).performClick();
        assertTrue(AppPreferences.getInstance(activity).getArrayShop().contains("AC009"));
        assertEquals(3001, activity.openedShopAppId);
        passFirstRun(activity, "3001");

        // the shop app's drawer opens the search again: the second shop app is added and opened
        tapDrawer(activity, NavigationButton.MoveType.MOVE_APPLE_CAR);
        searchCar(activity).getChildAt(1).findViewById(R.id.img_button).performClick();
        assertEquals(3002, activity.openedShopAppId);
        passFirstRun(activity, "3002");

        // its drawer's search top lists both saved apps, whose badges count what each app's drawer holds
        tapDrawer(activity, NavigationButton.MoveType.MOVE_APPLE_CAR);
        // badgeDataReady is awaited as well, because the saved rows' badges count what each app's
        // drawer holds.
        await(() -> shown(activity) instanceof AppleCarTopFragment && shown(activity).getView() != null && activity.badgeDataReady);
        RecyclerView saved = shown(activity).getView().findViewById(R.id.favourite_shop_list);
        await(() -> saved.getChildCount() == 2);
        // Idling 1 s of looper time passes the rows' 0.5 s delayed badge check, so that check runs
        // inside the test. Nothing is asserted afterwards: the test passes as long as it throws
        // nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the rows check their badges after 0.5 s
    }

    /** Searches the car shops by a word from the search top shown, and waits for the list's two rows. */
    private static RecyclerView searchCar(RootActivityImpl activity) {
        // The three conditions together ensure that find on the next line is given the built view
        // of the top actually shown.
        await(() -> shown(activity) == activity.appleCarTopFragment && activity.appleCarTopFragment.getView() != null
                && find(activity.appleCarTopFragment.getView(), EditText.class) != null);
        EditText word = find(activity.appleCarTopFragment.getView(), EditText.class);
        word.setText("car");
        // Sending IME_ACTION_SEARCH submits the typed word, as the keyboard's search key does.
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> shown(activity) instanceof AppleCarListShopFragment && shown(activity).getView() != null);
        RecyclerView list = find(shown(activity).getView(), RecyclerView.class);
        // Returns only once two rows are bound. Callers index rows 0 and 1 with getChildAt, which
        // returns null for a position that is not there.
        await(() -> list.getChildCount() == 2);
        return list;
    }

    @Test
    public void aCarShopWithAnEmptyCategoryIdShowsItsDetails() throws Exception {
        RootActivityImpl activity = startApp();
        press(activity, "APPLE_CAR,");
        await(() -> "3".equals(AppPreferences.getInstance(activity).getVersionCsvOmiseSearch()));
        RecyclerView list = searchCar(activity);
        // The category is blanked after the search but before the row is tapped, so the details
        // screen is built from a shop whose category id is empty. The await then requires the
        // shop's phone number text to appear.
        RootActivityImpl.appleCarShopList.getAppleCarShops().get(0).setCategoryId(""); // its id_category left empty
        list.getChildAt(0).findViewById(R.id.list_shop_frame).performClick();
        await(() -> shown(activity) instanceof ShopDetailsRegisteredFragment && text(activity, "0312340009") != null);
        finishBackgroundWork();
    }

    @Test
    public void itsMapLeftAtOnceLeavesTheAppRunning() throws Exception {
        RootActivityImpl activity = startApp();
        press(activity, "APPLE_CAR,");
        await(() -> "3".equals(AppPreferences.getInstance(activity).getVersionCsvOmiseSearch()));
        // The bundle carries what the top's map button passes when the location is declined: a
        // latitude and a longitude under GMO_ keys. navigateTo is then called with the top
        // fragment's name as the source.
        android.os.Bundle at = new android.os.Bundle(); // the top's map button when the location is declined
        at.putDouble("GMO_Latitude", 35.65654754638672);
        at.putDouble("GMO_Longitude", 139.6995849609375);
        activity.navigateTo("AppleCarTopFragment", "search_all_app_apple_car_map", at);
        await(() -> shown(activity) instanceof AppleCarMapFragment);
        finishBackgroundWork(); // its markers are on the map
        activity.getOnBackPressedDispatcher().onBackPressed(); // before its shop pager is filled (0.3 s later)
        await(() -> !(shown(activity) instanceof AppleCarMapFragment));
        // Idling 1 s runs the 0.3 s delayed pager fill after the map is gone. The loading view
        // must still be GONE after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.root_loading).getVisibility());
    }

    @Test
    public void yesToTheLocationQuestionAsksForTheLocationAndNoShowsTheMapAtTheDefaultPlace() throws Exception {
        RootActivityImpl activity = startApp();
        press(activity, "APPLE_CAR,");
        await(() -> "3".equals(AppPreferences.getInstance(activity).getVersionCsvOmiseSearch()) && shown(activity) == activity.appleCarTopFragment
                && text(activity, activity.getString(R.string.app_search_drawer_search_list)) != null);

        // the drawer's list search, without a location permission: "yes" asks for it
        text(activity, activity.getString(R.string.app_search_drawer_search_list)).performClick();
        // The positive button answers yes. With no permission granted, the activity must then
        // request ACCESS_FINE_LOCATION, checked as the first requested permission.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // the map search: "no" shows the map at the default place
        text(activity, activity.getString(R.string.app_search_drawer_search_map)).performClick();
        // The negative button declines the location question. The map must open anyway.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> shown(activity) instanceof AppleCarMapFragment);
        finishBackgroundWork();
    }

    @Test
    public void categorySearchOfItsAdvancedSearchListsTheCarShops() {
        RootActivityImpl activity = startApp();
        press(activity, "APPLE_CAR,");
        await(() -> "3".equals(AppPreferences.getInstance(activity).getVersionCsvOmiseSearch()));
        activity.navigateTo("AppleCarListShopFragment", "move_advanced_search_apple_car", null);
        await(() -> shown(activity) == activity.appleCarAdvancedFragment && activity.appleCarAdvancedFragment.isResumed());

        // the shared advanced search raises the Omise search's event; from the Apple Car list it is the car shops' list
        android.os.Bundle industry = new android.os.Bundle();
        industry.putString("INDUSTRY_CATEGORY", "9");
        // The event is raised with the Omise search fragment's name as its source while the car
        // list is current, so this checks that the shared event routes to the car shop list.
        // INDUSTRY_CATEGORY 9 must yield the same two car shops as the word search.
        activity.onAppEvent("OmiseSearchAdvancedSearchFragment", "search_app_shop_omise_search", industry);
        await(() -> shown(activity) instanceof AppleCarListShopFragment);
        assertEquals(2, RootActivityImpl.appleCarShopList.getAppleCarShops().size());
        assertEquals("Apple Car Meguro", RootActivityImpl.appleCarShopList.getAppleCarShops().get(0).getShopName());
    }

    @Test
    public void itsGuideShowsOneRowOfPageDotsAndCanBeLeftAtOnce() throws Exception {
        RootActivityImpl activity = startApp();
        press(activity, "APPLE_CAR,");
        await(() -> shown(activity) == activity.appleCarTopFragment && text(activity, activity.getString(R.string.app_search_drawer_how_to_use)) != null);
        text(activity, activity.getString(R.string.app_search_drawer_how_to_use)).performClick();
        // The await needs only at least one PageControl2. The assert that follows requires exactly
        // one, so a second row of dots fails.
        await(() -> shown(activity) instanceof AppGuideFragment && pageControls(shown(activity).getView()) > 0);
        assertEquals(1, pageControls(shown(activity).getView()));

        // opened again and left before its views are set up (0.5 s)
        activity.getOnBackPressedDispatcher().onBackPressed();
        await(() -> shown(activity) == activity.appleCarTopFragment);
        text(activity, activity.getString(R.string.app_search_drawer_how_to_use)).performClick();
        await(() -> shown(activity) instanceof AppGuideFragment);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The real 700 ms sleep exceeds the guide's 0.5 s setup delay. The following idle runs
        // whatever that delay posted, after which the top must still be the screen shown.
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) == activity.appleCarTopFragment);
    }

    @Test
    public void itsSearchTopLeftAtOnceLeavesTheAppRunning() throws Exception {
        RootActivityImpl activity = startApp();
        press(activity, "APPLE_CAR,");
        await(() -> shown(activity) == activity.appleCarTopFragment);
        activity.getOnBackPressedDispatcher().onBackPressed(); // before its views are built (0.7 s)
        await(() -> shown(activity) != activity.appleCarTopFragment);
        // Flushing background work lets the top's delayed build run after the top has been left.
        // The loading view must end GONE.
        finishBackgroundWork();
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.root_loading).getVisibility());
    }

    @Test
    public void itsEditDoneOnceTheSavedShopsReadNullLeavesTheTopRunning() throws Exception {
        RootActivityImpl activity = startApp();
        press(activity, "APPLE_CAR,");
        await(() -> "3".equals(AppPreferences.getInstance(activity).getVersionCsvOmiseSearch()));
        // The two car shops are stored at order positions 9 and 10. Pressing the home button again
        // rebuilds the top, and the await requires its edit button to be visible.
        activity.storeOrderEntry(9, "AC009"); // two car shops' add buttons
        activity.storeOrderEntry(10, "AC010");
        press(activity, "APPLE_CAR,");
        AppleCarTopFragment top = activity.appleCarTopFragment;
        await(() -> shown(activity) == top && top.editButton != null && top.editButton.getVisibility() == android.view.View.VISIBLE);

        // the saved shops as the Omise search's edit leaves them when it had none
        AppPreferences.getInstance(activity).setArrayShop("null");
        tapAt(top.editButton);
        await(() -> shown(activity) instanceof EditShopFragment && text(activity, "完了") != null);
        tapAt(text(activity, "完了"));
        await(() -> shown(activity) == top);
        // The edit button ending GONE shows that the top handled the "null" saved-shop list and
        // was rebuilt without failing.
        assertEquals(android.view.View.GONE, top.editButton.getVisibility());
    }

    /**
     * Counts PageControl2 views depth-first: 1 if the view itself is one, plus the counts of all
     * children when it is a ViewGroup. Example: a layout holding a PageControl2 and a nested
     * layout with another gives 0 + 1 + (0 + 1) = 2. A plain view that is not a PageControl2 gives
     * 0.
     */
    private static int pageControls(android.view.View v) {
        int n = v instanceof jp.gartador.yuzen.common.method.PageControl2 ? 1 : 0;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) n += pageControls(((android.view.ViewGroup) v).getChildAt(i));
        }
        return n;
    }
}
