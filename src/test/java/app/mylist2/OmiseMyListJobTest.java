/*
 * Robolectric job tests for the Omise my list. They cover a word search from the edit screen,
 * adding, reordering and deleting apps, opening an app's home buttons, and paging an industry
 * search by ten. The static helpers work like the Wagamachi ones: each one acts, then blocks on
 * the shown fragment type and the RecyclerView row count. The tests check results in three places:
 * saved preferences, the shared RootActivityImpl stores (itemStore, appSession), and the event log
 * of the test server. withPageKey walks the view tree depth-first to find a NavigationButton by
 * its page key.
 */
package app.mylist2;

import static app.shopedit.ShopAppTestSupport.await;
import static app.shopedit.ShopAppTestSupport.find;
import static app.shopedit.ShopAppTestSupport.press;
import static app.shopedit.ShopAppTestSupport.shown;
import static app.shopedit.ShopAppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.ui.NavigationButton;
import app.util.AppPreferences;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.fragment.ContentScreens;

/** My list (Omise): my list of shop apps, a search on the server, adding an app, paging. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OmiseMyListJobTest extends ContentScreens {

    /**
     * Starts the app through the support's press path and returns once the my list fragment has a
     * view. The rows are not checked.
     */
    private RootActivityImpl openMyList() {
        RootActivityImpl activity = startApp();
        press(activity, "OMISEAPP,");
        await(() -> shown(activity) instanceof MyListShopFragment && shown(activity).getView() != null);
        return activity;
    }

    /** The my list, once it shows the rows. */
    static RecyclerView myList(RootActivityImpl activity, int rows) throws InterruptedException {
        waitFor(() -> shown(activity) instanceof MyListShopFragment && shown(activity).getView() != null
                && find(shown(activity).getView(), RecyclerView.class).getChildCount() == rows);
        return find(shown(activity).getView(), RecyclerView.class);
    }

    /** The my list's edit button, then the edit screen's top button: the word search. */
    static EditText openSearch(RootActivityImpl activity) throws InterruptedException {
        shown(activity).getView().findViewById(R.id.img_edit).performClick();
        waitFor(() -> shown(activity) instanceof EditShopFragment && shown(activity).getView() != null);
        // Unlike the Wagamachi helper, this one raises the navigation event through
        // onNavigationEvent.
        activity.onNavigationEvent("EditShopFragment", "move_app_omise", null);
        waitFor(() -> shown(activity) instanceof AppSearchFragment && shown(activity).getView() != null
                && find(shown(activity).getView(), EditText.class) != null);
        return find(shown(activity).getView(), EditText.class);
    }

    /** Searches the word (a tap on its box): the result list with its rows. */
    static RecyclerView search(RootActivityImpl activity, EditText word, String text, int rows) throws InterruptedException {
        word.setText(text);
        ((View) word.getParent()).performClick();
        // The row count has to match the server's answer, or the wait never ends.
        waitFor(() -> shown(activity) instanceof ShopListFragment && shown(activity).getView() != null
                && find(shown(activity).getView(), RecyclerView.class).getChildCount() == rows);
        return find(shown(activity).getView(), RecyclerView.class);
    }

    @Test
    public void homeButtonAddsTwoAppsThatOpenReordersThemAndOpensAShopPage() throws Exception {
        RootActivityImpl activity = launch();
        tapHome(activity, NavigationButton.MoveType.MOVE_OMISEAPP);
        // Starts from an empty Omise list, the same way as the Wagamachi test.
        myList(activity, 0);

        // "Shibuya": Ichi Shibuya (Ramen Ichi, 2010) and Sakura Shibuya (Sakura Gourmet, 2001), nearest first;
        // each add opens the app in the shell, whose drawer leads back to the my list
        String[] apps = {"2010", "2001"};
        for (int i = 0; i < apps.length; i++) {
            EditText word = openSearch(activity);
            if (i == 0) {
                word.setText(" ");
                ((View) word.getParent()).performClick();
                assertEquals(activity.getString(R.string.app_search_no_input),
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
                ShadowAlertDialog.getLatestAlertDialog().dismiss();
            }
            // Row i is added on pass i, so app 2010 is added first and app 2001 second, in the
            // order of apps.
            search(activity, word, "Shibuya", 2).getChildAt(i).findViewById(R.id.img_button).performClick();
            passFirstRun(activity, apps[i]);
            // The server logs each search as its word, page and total count. Here it is page 1
            // with 2 hits for "Shibuya".
            assertTrue(server.state().events().contains("search_app_omise word Shibuya page 1 -> 2"));
            tapDrawer(activity, NavigationButton.MoveType.MOVE_OMISEAPP);
            myList(activity, i + 1);
        }

        // the edit screen's drag puts Sakura first, its done button keeps the order
        shown(activity).getView().findViewById(R.id.img_edit).performClick();
        waitFor(() -> shown(activity) instanceof EditShopFragment && find(shown(activity).getView(), RecyclerView.class) != null);
        ((app.shopedit.ShopEditAdapter) find(shown(activity).getView(), RecyclerView.class).getAdapter()).onItemMoved(0, 1);
        tapRow(activity, "完了");
        // Waits for the my list to be back with both rows after the done tap, then reads what was
        // saved.
        myList(activity, 2);
        String saved = AppPreferences.getInstance(activity).getArrayShop();
        assertTrue(saved, saved.indexOf("SK001") < saved.indexOf("RI010"));

        // the saved app's row opens it
        myList(activity, 2).getChildAt(1).findViewById(R.id.list_shop_frame).performClick();
        waitForApp(activity, "2010");

        // a result's picture opens the shop's page; the result list's back button goes back to the app
        tapDrawer(activity, NavigationButton.MoveType.MOVE_OMISEAPP);
        myList(activity, 2);
        // Row 0 of the fresh search is app 2010, so its picture opens 2010.html.
        search(activity, openSearch(activity), "Shibuya", 2).getChildAt(0).findViewById(R.id.img_shop).performClick();
        waitFor(() -> shown(activity) instanceof WebPageFragment && shown(activity).getView() != null);
        assertEquals("https://localhost:18443/web/app/2010.html", shown(activity).getArguments().getString("MOVE_URL"));
        // Popping the back stack leaves the web page and returns to the result list. That list's
        // back event then returns to the app.
        activity.getSupportFragmentManager().popBackStack();
        waitFor(() -> shown(activity) instanceof ShopListFragment);
        activity.onAppEvent("ShopListFragment", "back_omise_app", null);
        waitForApp(activity, "2010");

        // the edit row's delete, tapped where it shows, asks; its yes removes Sakura's row, also after a restart
        tapDrawer(activity, NavigationButton.MoveType.MOVE_OMISEAPP);
        myList(activity, 2);
        shown(activity).getView().findViewById(R.id.img_edit).performClick();
        waitFor(() -> shown(activity) instanceof EditShopFragment && find(shown(activity).getView(), RecyclerView.class).getChildCount() == 2);
        RecyclerView rows = find(shown(activity).getView(), RecyclerView.class);
        // After the swap, row 0 is SK001. Its delete and the yes button remove only that app.
        tapDelete(rows.getChildAt(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        assertFalse(AppPreferences.getInstance(activity).getArrayShop().contains("SK001"));
        RootActivityImpl restarted = launch();
        tapHome(restarted, NavigationButton.MoveType.MOVE_OMISEAPP);
        // After the restart exactly one row remains: RI010.
        assertEquals(1, myList(restarted, 1).getAdapter().getItemCount());
    }

    /** A NavigationButton of the view tree with the page key, or null. */
    static NavigationButton withPageKey(View v, String pageKey) {
        // The view itself is checked before its children, so an outer match wins over one nested
        // inside it. A null pageKey would throw here.
        if (v instanceof NavigationButton && pageKey.equals(((NavigationButton) v).getPageKey())) return (NavigationButton) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                // Children are searched in index order, and the first match found anywhere in the
                // tree is returned.
                NavigationButton b = withPageKey(((android.view.ViewGroup) v).getChildAt(i), pageKey);
                if (b != null) return b;
            }
        }
        // Returns null when no button in the tree has the key, so a caller that taps the result
        // fails with an exception.
        return null;
    }

    @Test
    public void aFoundShopAppShowsItsDistanceAndItsHomeOpensItsTimelineAndTodaysReservation() throws Exception {
        RootActivityImpl activity = launch();
        tapHome(activity, NavigationButton.MoveType.MOVE_OMISEAPP);
        myList(activity, 0);
        // The word "Clinic" has to give exactly one result row.
        RecyclerView found = search(activity, openSearch(activity), "Clinic", 1);
        // Machi Clinic lies 3.68 km from where the app searches without a location fix
        assertEquals("3.68km", ((android.widget.TextView) found.getChildAt(0).findViewById(R.id.text_distance)).getText().toString());
        // Adding the single result opens app 2004, and the shared appSession then carries its
        // name.
        found.getChildAt(0).findViewById(R.id.img_button).performClick();
        passFirstRun(activity, "2004");
        assertEquals("Machi Clinic", RootActivityImpl.appSession.getAppName());

        // its settings (ticket_flag 0) make HISTORY the timeline; its "hospital" button is the reservation editor
        withPageKey(shown(activity).getView(), "history").performClick();
        // The timeline counts as ready only once imageView1 is visible.
        waitFor(() -> shown(activity) instanceof jp.gartador.yuzen.fragment.TimelineDetailFragment && shown(activity).getView() != null
                && shown(activity).getView().findViewById(R.id.imageView1).getVisibility() == View.VISIBLE);
        activity.getSupportFragmentManager().popBackStack();
        waitForApp(activity, "2004");
        // Back on the app's home, the "hospital" button opens a date picker before the editor.
        withPageKey(shown(activity).getView(), "hospital").performClick();
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.DatePickerDialog
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        ((android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); // the day it offers: today
        waitFor(() -> shown(activity) instanceof jp.gartador.yuzen.fragment.ReserveEditFragment);
        // The date is formatted as yyyy/MM/dd with Locale.US, so the digits match today's date in
        // the editor's argument whatever the device locale.
        assertEquals(new java.text.SimpleDateFormat("yyyy/MM/dd", java.util.Locale.US).format(new java.util.Date()),
                shown(activity).getArguments().getString("RESERVE_DATE"));
    }

    @Test
    public void industrySearchIsPagedByTen() {
        // Starts on the my list, then raises the industry search directly with the category in a
        // bundle.
        RootActivityImpl activity = openMyList();
        Bundle industry = new Bundle();
        industry.putString("INDUSTRY_CATEGORY", "グルメ");
        activity.onAppEvent("SelectAppDialogFragment", "search_app_shop", industry);
        await(() -> shown(activity) instanceof ShopListFragment);

        // The first page fills itemStore with 10 apps, and the next page is 2.
        assertEquals(10, RootActivityImpl.itemStore.getApps().size());
        assertEquals(2, RootActivityImpl.itemStore.getNextPage());

        // what the list's scroll listener sends at the end of a page
        Bundle more = new Bundle();
        // The keys and values copy the scroll listener's request. Page comes from itemStore, which
        // is "2" here.
        more.putString("TYPE", "industry_category");
        more.putString("TYPE_VALUE", "グルメ");
        more.putString("Page", String.valueOf(RootActivityImpl.itemStore.getNextPage()));
        activity.onAppEvent("AppSearchOmiseFragment", "load_more_app_shop", more);
        // The server holds 12 matches, so page 2 adds the last 2. The apps are appended, which
        // brings the store from 10 to 12.
        await(() -> RootActivityImpl.itemStore.getApps().size() == 12);
        // A next page of 0 marks the end: there are no more pages to request.
        assertEquals(0, RootActivityImpl.itemStore.getNextPage());
        java.util.Set<String> codes = new java.util.HashSet<>();
        for (app.model.ShopAppInfoParser app : RootActivityImpl.itemStore.getApps()) codes.add(app.getShopCode());
        // Twelve distinct shop codes show that the second page added new apps and did not repeat
        // the first page.
        assertEquals(12, codes.size());
        // Both server log lines report 12 in total, one for each page requested.
        assertTrue(server.state().events().contains("search_app_omise industry グルメ page 1 -> 12"));
        assertTrue(server.state().events().contains("search_app_omise industry グルメ page 2 -> 12"));
    }
}
