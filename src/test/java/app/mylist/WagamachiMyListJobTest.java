/*
 * Robolectric job tests for the Wagamachi my list, driven through the real activity. The three
 * helpers act, then block until the shown fragment is of the expected type and its RecyclerView
 * has the expected number of child rows, so each step starts on a settled screen. The first test
 * adds two search results, reorders them, opens an app and a shop page, and then checks the row
 * badges after a restart. The second test lists every app from the server, adds the first one,
 * deletes it, and checks that the empty list survives a restart. Saved state is read back as the
 * shop array string from AppPreferences.
 */
package app.mylist;

import static app.shopedit.ShopAppTestSupport.await;
import static app.shopedit.ShopAppTestSupport.find;
import static app.shopedit.ShopAppTestSupport.press;
import static app.shopedit.ShopAppTestSupport.shown;
import static app.shopedit.ShopAppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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

/** My list (Wagamachi): every shop app of the town nearest first, one added to my list, then removed. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WagamachiMyListJobTest extends ContentScreens {

    /** The my list, once it shows the rows. */
    static RecyclerView myList(RootActivityImpl activity, int rows) throws InterruptedException {
        // The row count is part of the wait, so a caller that passes the wrong count blocks in
        // waitFor rather than getting a half-filled list.
        waitFor(() -> shown(activity) instanceof MyListShopFragment && shown(activity).getView() != null
                && find(shown(activity).getView(), RecyclerView.class).getChildCount() == rows);
        return find(shown(activity).getView(), RecyclerView.class);
    }

    /** The my list's edit button, then the edit screen's top button: the word search. */
    static EditText openSearch(RootActivityImpl activity) throws InterruptedException {
        // Works only while the my list is shown, because the edit button is looked up in the
        // current fragment's view.
        shown(activity).getView().findViewById(R.id.img_edit).performClick();
        waitFor(() -> shown(activity) instanceof EditShopFragment && shown(activity).getView() != null);
        // Sends the edit screen's navigation event directly instead of tapping its top button.
        activity.navigateTo("EditShopFragment", "move_app_omise", null);
        // The wait also requires an EditText in the view, so the returned box is never null once
        // the wait ends.
        waitFor(() -> shown(activity) instanceof AppSearchFragment && shown(activity).getView() != null
                && find(shown(activity).getView(), EditText.class) != null);
        return find(shown(activity).getView(), EditText.class);
    }

    /** Searches the word (a tap on its box): the result list with its rows. */
    static RecyclerView search(RootActivityImpl activity, EditText word, String text, int rows) throws InterruptedException {
        // The search is started by a click on the box's parent view, not by an IME action.
        word.setText(text);
        ((View) word.getParent()).performClick();
        waitFor(() -> shown(activity) instanceof ShopListFragment && shown(activity).getView() != null
                && find(shown(activity).getView(), RecyclerView.class).getChildCount() == rows);
        return find(shown(activity).getView(), RecyclerView.class);
    }

    @Test
    public void homeButtonAddsTwoAppsThatOpenReordersThemAndOpensAShopPage() throws Exception {
        // Starts from an empty my list: the zero-row wait fails to finish if an earlier run left
        // rows behind.
        RootActivityImpl activity = launch();
        tapHome(activity, NavigationButton.MoveType.MOVE_WAGAMACHIAPP);
        myList(activity, 0);

        // "Shibuya": Ichi Shibuya (Ramen Ichi, 2010) and Sakura Shibuya (Sakura Gourmet, 2001), nearest first;
        // each add opens the app in the shell, whose drawer leads back to the my list
        String[] apps = {"2010", "2001"};
        // Index i is used both for the result row and for apps[i]. Row 0 of the nearest-first
        // results is app 2010 and row 1 is app 2001, so each pass adds the other shop.
        for (int i = 0; i < apps.length; i++) {
            EditText word = openSearch(activity);
            // Only the first pass checks that a single space counts as no input and brings up the
            // alert. Dismissing the alert leaves the same box ready for the real word.
            if (i == 0) {
                word.setText(" ");
                ((View) word.getParent()).performClick();
                assertEquals(activity.getString(R.string.app_search_no_input),
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
                ShadowAlertDialog.getLatestAlertDialog().dismiss();
            }
            search(activity, word, "Shibuya", 2).getChildAt(i).findViewById(R.id.img_button).performClick();
            passFirstRun(activity, apps[i]);
            tapDrawer(activity, NavigationButton.MoveType.MOVE_WAGAMACHIAPP);
            // Each add has to grow the list by exactly one row: 1 after the first pass, 2 after
            // the second.
            myList(activity, i + 1);
        }

        // the edit screen's drag puts Sakura first, its done button keeps the order
        shown(activity).getView().findViewById(R.id.img_edit).performClick();
        waitFor(() -> shown(activity) instanceof EditShopFragment && find(shown(activity).getView(), RecyclerView.class) != null);
        ((app.shopedit.WagamachiEditAdapter) find(shown(activity).getView(), RecyclerView.class).getAdapter()).onItemMoved(0, 1);
        tapRow(activity, "完了");
        String saved = AppPreferences.getInstance(activity).getArrayShop();
        // Passing the saved string as the message puts the stored array into the failure output.
        assertTrue(saved, saved.indexOf("SK001") < saved.indexOf("RI010"));

        // the saved app's row opens it
        myList(activity, 2).getChildAt(1).findViewById(R.id.list_shop_frame).performClick();
        waitForApp(activity, "2010");

        // a result's picture opens the shop's page, whose close button goes back to the app
        tapDrawer(activity, NavigationButton.MoveType.MOVE_WAGAMACHIAPP);
        myList(activity, 2);
        // The search results keep the nearest-first order, so row 1 is shop 2001 and its picture
        // opens 2001.html.
        search(activity, openSearch(activity), "Shibuya", 2).getChildAt(1).findViewById(R.id.img_shop).performClick();
        waitFor(() -> shown(activity) instanceof WebFragment && shown(activity).getView() != null);
        assertEquals("https://localhost:18443/web/app/2001.html", shown(activity).getArguments().getString("MOVE_URL"));
        // Raising the close event directly returns to the last app opened (2010), not to the my
        // list.
        activity.onAppEvent("WebFragment", "back_wagamachi_app", null);
        waitForApp(activity, "2010");

        // after a restart the container's unread news (3) stay off the rows: each counts its own app's user and drawer
        RootActivityImpl restarted = launch();
        tapHome(restarted, NavigationButton.MoveType.MOVE_WAGAMACHIAPP);
        RecyclerView rows = myList(restarted, 2);
        // The badge check depends on the activity's isB5Ready flag, so the test waits for it
        // first.
        waitFor(() -> restarted.isB5Ready);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the rows check their badges after 0.5 s
        // Both rows must show "0", even though the container has unread news.
        for (int i = 0; i < 2; i++) assertEquals("0", ((TextView) rows.getChildAt(i).findViewById(R.id.txt_badge)).getText().toString());
    }

    @Test
    public void allAppsNearestFirstOneAddedThenRemoved() throws Exception {
        // Uses the support's startApp/press/await path rather than launch and tapHome.
        RootActivityImpl activity = startApp();
        press(activity, "WAGAMACHIAPP,");
        await(() -> shown(activity) instanceof MyListShopFragment && shown(activity).getView() != null);

        activity.navigateTo("MyListShopFragment", "move_app_omise", null);
        await(() -> shown(activity) instanceof AppSearchFragment && shown(activity).getView() != null);
        // This event asks for all apps instead of a word search. The server answers with its first
        // page of ten.
        activity.onAppEvent("AppSearchOmiseFragment", "search_all_app_wagamachi", null);
        await(() -> shown(activity) instanceof ShopListFragment && shown(activity).getView() != null);
        // the server pages by ten, nearest to the default position first
        assertEquals(10, RootActivityImpl.itemStore.getApps().size());
        assertEquals("Ramen Ichi", RootActivityImpl.itemStore.getApps().get(0).getAppName());

        RecyclerView list = find(shown(activity).getView(), RecyclerView.class);
        await(() -> list.getChildCount() > 0);
        // The add is written to the saved shop array at once, before the first-run steps in
        // passFirstRun.
        list.getChildAt(0).findViewById(R.id.img_button).performClick();
        assertTrue(AppPreferences.getInstance(activity).getArrayShop().contains("RI010"));
        passFirstRun(activity, "2010");

        // the edit row's delete, tapped where it shows, asks; its yes removes the row, also after a restart
        tapDrawer(activity, NavigationButton.MoveType.MOVE_WAGAMACHIAPP);
        myList(activity, 1);
        shown(activity).getView().findViewById(R.id.img_edit).performClick();
        waitFor(() -> shown(activity) instanceof EditShopFragment && find(shown(activity).getView(), RecyclerView.class).getChildCount() == 1);
        RecyclerView rows = find(shown(activity).getView(), RecyclerView.class);
        // tapDelete returns the confirmation dialog. Its positive button is the one that removes
        // the row.
        tapDelete(rows.getChildAt(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test waits on the adapter's item count rather than on child views, because no child
        // is left to count once the row is removed.
        waitFor(() -> rows.getAdapter().getItemCount() == 0);
        // An emptied my list is stored as an empty array, not as an empty string.
        assertEquals("[]", AppPreferences.getInstance(activity).getArrayShop());
        RootActivityImpl restarted = launch();
        tapHome(restarted, NavigationButton.MoveType.MOVE_WAGAMACHIAPP);
        // The restarted activity must come up with no rows, which shows that the deletion was
        // persisted.
        assertEquals(0, myList(restarted, 0).getAdapter().getItemCount());
    }
}
