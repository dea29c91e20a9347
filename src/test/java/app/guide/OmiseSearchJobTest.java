package app.guide;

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
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;

import app.util.AppPreferences;
import app.ui.NavigationButton;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.fragment.ContentScreens;

/** The Omise shop search, from the home button through the shop list to adding a shop's app and removing it in the edit. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OmiseSearchJobTest extends ContentScreens {

    /** The search top, once the server's shop table is in shop_db and the screen is built. */
    private OmiseSearchTopFragment openSearchTop(RootActivityImpl activity) {
        press(activity, "OMISE_SEARCH,");
        await(() -> "3".equals(AppPreferences.getInstance(activity).getVersionCsvOmiseSearch())
                && activity.omiseSearchFragment.getView() != null
                && find(activity.omiseSearchFragment.getView(), EditText.class) != null);
        return activity.omiseSearchFragment;
    }

    @Test
    public void wordSearchListsTheShopAndItsAppIsAdded() throws Exception {
        RootActivityImpl activity = startApp();
        OmiseSearchTopFragment top = openSearchTop(activity);

        EditText word = find(top.getView(), EditText.class);
        word.setText("Sakura");
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> shown(activity) instanceof OmiseSearchListFragment && shown(activity).getView() != null);

        assertEquals(1, RootActivityImpl.leftDrawerHelper.getOmiseShops().size());
        assertEquals("Sakura Shibuya", RootActivityImpl.leftDrawerHelper.getOmiseShops().get(0).getShopName());
        RecyclerView list = find(shown(activity).getView(), RecyclerView.class);
        await(() -> list.getChildCount() == 1);

        // the row's add button saves the shop and opens its app
        list.getChildAt(0).findViewById(R.id.img_button).performClick();
        assertTrue(AppPreferences.getInstance(activity).getArrayShop().contains("SK001"));
        assertEquals(2001, activity.openedShopAppId);
        passFirstRun(activity, "2001");
    }

    @Test
    public void aShopWithAnEmptyCategoryIdShowsItsDetails() throws Exception {
        RootActivityImpl.leftDrawerHelper.getOmiseShops().clear(); // a new process, as the cases below
        RootActivityImpl activity = launch();
        RecyclerView list = searchFor(activity, tapToTop(activity, false), "Sakura");
        RootActivityImpl.leftDrawerHelper.getOmiseShops().get(0).setCategoryId(""); // its id_category left empty
        list.getChildAt(0).findViewById(R.id.list_shop_frame).performClick();
        await(() -> shown(activity) instanceof ShopDetailsRegisteredFragment && text(activity, "0312340001") != null);
        finishBackgroundWork();
    }

    @Test
    public void yesToTheLocationQuestionAsksForTheLocationAndNoShowsTheMapAtTheDefaultPlace() throws Exception {
        RootActivityImpl activity = startApp();
        openSearchTop(activity);
        await(() -> text(activity, activity.getString(R.string.app_search_drawer_search_list)) != null);

        // the drawer's list search, without a location permission: "yes" asks for it
        text(activity, activity.getString(R.string.app_search_drawer_search_list)).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // the map search: "no" shows the map at the default place
        text(activity, activity.getString(R.string.app_search_drawer_search_map)).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> shown(activity) instanceof OmiseSearchMapFragment && shown(activity).getView() != null);
        finishBackgroundWork();
    }

    /** The search top that the button opens, built and with the server's shop table in shop_db. */
    private OmiseSearchTopFragment tapToTop(RootActivityImpl activity, boolean fromDrawer) throws InterruptedException {
        if (fromDrawer) tapDrawer(activity, NavigationButton.MoveType.MOVE_OMISE_SEARCH);
        else tapHome(activity, NavigationButton.MoveType.MOVE_OMISE_SEARCH);
        waitFor(() -> "3".equals(AppPreferences.getInstance(activity).getVersionCsvOmiseSearch())
                && shown(activity) instanceof OmiseSearchTopFragment && shown(activity).getView() != null
                && find(shown(activity).getView(), EditText.class) != null);
        return (OmiseSearchTopFragment) shown(activity);
    }

    private RecyclerView searchFor(RootActivityImpl activity, OmiseSearchTopFragment top, String text) throws InterruptedException {
        EditText word = find(top.getView(), EditText.class);
        word.setText(text);
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> shown(activity) instanceof OmiseSearchListFragment && shown(activity).getView() != null
                && find(shown(activity).getView(), RecyclerView.class).getChildCount() == 1);
        return find(shown(activity).getView(), RecyclerView.class);
    }

    @Test
    public void itsEditDoneWithNoShopSavedLeavesTheTopRunning() throws Exception {
        // a new process: no search results of the tests before (with none saved, the top shows those)
        RootActivityImpl.leftDrawerHelper.getOmiseShops().clear();
        RootActivityImpl activity = launch();
        OmiseSearchTopFragment top = tapToTop(activity, false);
        tapAt(top.editButton);
        waitFor(() -> shown(activity) instanceof EditShopFragment && text(activity, "完了") != null);
        tapAt(text(activity, "完了"));
        waitFor(() -> shown(activity) == top && top.getView() != null);
    }

    @Test
    public void homeButtonAddsTwoShopsEachOpeningItsAppTheTopListsBothAndItsEditRemovesOne() throws Exception {
        // a new process: no search results of the tests before (with none saved, the top shows those)
        RootActivityImpl.leftDrawerHelper.getOmiseShops().clear();
        RootActivityImpl activity = launch();
        String[][] shops = {{"Sakura", "2001"}, {"Hana", "2002"}};
        for (int i = 0; i < shops.length; i++) {
            RecyclerView list = searchFor(activity, tapToTop(activity, i > 0), shops[i][0]);
            android.view.View add = list.getChildAt(0).findViewById(R.id.img_button);
            assertTrue(add.getWidth() > 0);
            add.performClick();
            // the shop's app in the shell; its drawer leads back to the search
            passFirstRun(activity, shops[i][1]);
        }
        OmiseSearchTopFragment top = tapToTop(activity, true);
        RecyclerView saved = top.getView().findViewById(R.id.favourite_shop_list);
        waitFor(() -> saved.getChildCount() == 2);

        // a saved shop's row opens its registered details, with its category (6: グルメ)
        searchFor(activity, top, "Sakura").getChildAt(0).findViewById(R.id.list_shop_frame).performClick();
        waitFor(() -> shown(activity) instanceof ShopDetailsRegisteredFragment && text(activity, "グルメ") != null);

        // the top's edit: a row's delete, tapped where it shows, asks; its yes and 完了 remove Sakura's row, also after a restart
        tapAt(tapToTop(activity, true).editButton);
        waitFor(() -> shown(activity) instanceof EditShopFragment && find(shown(activity).getView(), RecyclerView.class).getChildCount() == 2);
        RecyclerView rows = find(shown(activity).getView(), RecyclerView.class);
        tapDelete(rows.getChildAt(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        tapAt(text(activity, "完了"));
        waitFor(() -> shown(activity) instanceof OmiseSearchTopFragment);
        // after a restart Hana's is the one saved shop left: the search opens its app at once
        RootActivityImpl restarted = launch();
        tapHome(restarted, NavigationButton.MoveType.MOVE_OMISE_SEARCH);
        waitForApp(restarted, "2002");
        assertFalse(AppPreferences.getInstance(restarted).getArrayShop().contains("SK001"));
    }

    @Test
    public void blankWordIsRefusedWithAMessage() {
        RootActivityImpl activity = startApp();
        OmiseSearchTopFragment top = openSearchTop(activity);

        EditText word = find(top.getView(), EditText.class);
        word.setText("   ");
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        assertTrue(shown(activity) instanceof OmiseSearchTopFragment);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_search_no_input_2), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void categorySearchKeepsOnlyShopsOfTheCategoriesNearestFirst() {
        RootActivityImpl activity = startApp();
        openSearchTop(activity);
        android.os.Bundle industry = new android.os.Bundle();
        industry.putString("INDUSTRY_CATEGORY", "1-2");
        activity.onAppEvent("OmiseSearchAdvancedSearchFragment", "search_app_shop_omise_search", industry);
        await(() -> shown(activity) instanceof OmiseSearchListFragment);

        // Yu Daikanyama is in 1+2, Hana Ebisu in 2; the demo shop and the others stay out
        java.util.List<app.model.OmiseShopRecord> shops = RootActivityImpl.leftDrawerHelper.getOmiseShops();
        assertEquals(2, shops.size());
        assertEquals("Yu Daikanyama", shops.get(0).getShopName());
        assertEquals("Hana Ebisu", shops.get(1).getShopName());
    }

    @Test
    public void advancedSearchLeftAtOnceLeavesTheAppRunning() throws Exception {
        RootActivityImpl activity = startApp();
        openSearchTop(activity);
        activity.navigateTo("OmiseSearchListFragment", "move_advanced_search", null);
        await(() -> shown(activity) instanceof AdvancedSearchFragment);
        activity.onBackPressed(); // the back key, before its grid is built (0.5 s)
        await(() -> !(shown(activity) instanceof AdvancedSearchFragment));
        finishBackgroundWork();
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.root_loading).getVisibility());
    }

    @Test
    public void ofuroSearchShowsEveryShopOnTheMap() {
        RootActivityImpl activity = startApp();
        press(activity, "OFURO_SEARCH,");
        await(() -> "3".equals(AppPreferences.getInstance(activity).getVersionCsvOmiseSearch())
                && activity.omiseSearchFragment.getView() != null);
        assertTrue(activity.hasRemoteData);

        // the top's map button, without a location permission
        android.os.Bundle at = new android.os.Bundle();
        at.putDouble("GMO_Latitude", 35.65654754638672);
        at.putDouble("GMO_Longitude", 139.6995849609375);
        activity.omiseSearchFragment.eventListener.onAppEvent("OmiseSearchTopFragment", "search_all_app_omise_search_map", at);
        await(() -> shown(activity) instanceof OmiseSearchMapFragment && shown(activity).getView() != null);
        // every shop but the demo one
        assertEquals(9, RootActivityImpl.leftDrawerHelper.getOmiseShops().size());
    }
}
