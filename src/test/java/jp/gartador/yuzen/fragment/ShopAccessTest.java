package jp.gartador.yuzen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.ui.NavigationButton;
import app.util.AppPreferences;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;

/** The shop list of a category with its favourite stars, a shop's access page, the member's shop picker, the CTC app's shop pages. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ShopAccessTest extends ContentScreens {

    /** The shop search's categories (GET_SHOP), from the search top's list button (a tap at its centre: the map button lies beside it). */
    static void openCategories(RootActivityImpl activity, Bundle args) throws InterruptedException {
        activity.navigateTo("DrawerMenuView", "move_search", null);
        waitFor(() -> screen(activity) instanceof MainSearchShopFragment
                && ((ViewGroup) screen(activity).getView().findViewById(R.id.main_search_frame)).getChildCount() == 2);
        ViewGroup buttons = (ViewGroup) ((ViewGroup) screen(activity).getView().findViewById(R.id.main_search_frame)).getChildAt(1);
        tapAt(buttons.getChildAt(0));
        waitFor(() -> screen(activity) instanceof CategoryFragment && text(activity, "カフェ (2)") != null);
        if (args != null) {
            activity.navigateTo("MemberFragment", "move_category", args);
            waitFor(() -> screen(activity) instanceof CategoryFragment && activity.memberChoseShop && text(activity, "カフェ (2)") != null);
        }
    }

    /** The shown star buttons (image views with a click listener) nearest to the text: those of its row. */
    public static List<ImageView> stars(RootActivityImpl activity, String text) {
        List<ImageView> out = new ArrayList<>();
        for (Object v = text(activity, text); out.isEmpty() && v instanceof View; v = ((View) v).getParent()) collect(v, out);
        return out;
    }

    static void collect(Object v, List<ImageView> out) {
        if (v instanceof ImageView && ((View) v).hasOnClickListeners() && ((View) v).getVisibility() == View.VISIBLE) out.add((ImageView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void categoryShopsGetAFavouriteAndOpenTheirAccessPage() throws Exception {
        RootActivityImpl activity = launch();
        openCategories(activity, null);

        tapRow(activity, "カフェ (2)");
        waitFor(() -> screen(activity) instanceof ShopListFragment && text(activity, "Yuzen 本店") != null);
        assertNotNull(text(activity, "Yuzen 駅前店"));
        assertNull(text(activity, "Yuzen ベーカリー"));

        // the star of the second shop: the server keeps the favourite, and the list of favourites follows
        stars(activity, "Yuzen 駅前店").get(0).performClick();
        waitFor(() -> RootActivityImpl.adList.getFavoriteIds().contains(2));
        assertEquals(1, RootActivityImpl.adList.getFavoriteIds().size());

        tapRow(activity, "Yuzen 駅前店");
        waitFor(() -> screen(activity) instanceof AccessFragment && text(activity, "8:00-22:00") != null);
        assertNotNull(text(activity, "\n東京都渋谷区2-2"));
        assertNotNull(text(activity, "0312340002"));

        // the favourites row of the categories lists only the favourite shop
        activity.getSupportFragmentManager().popBackStack();
        activity.getSupportFragmentManager().popBackStack();
        waitFor(() -> screen(activity) instanceof CategoryFragment);
        tapRow(activity, activity.getString(R.string.favorite_shop));
        waitFor(() -> screen(activity) instanceof ShopListFragment && text(activity, "Yuzen 駅前店") != null);
        assertNull(text(activity, "Yuzen 本店"));

        // the shop's home page row opens its page
        tapRow(activity, "Yuzen 駅前店");
        String homePage = activity.getString(R.string.access_homepage);
        waitFor(() -> screen(activity) instanceof AccessFragment && text(activity, homePage) != null);
        tapRow(activity, homePage);
        waitFor(() -> screen(activity) instanceof WebPageFragment);
        assertEquals("https://localhost:18443/web/shop.html", screen(activity).getArguments().getString("MOVE_URL"));
    }

    @Test
    public void shopListAndAccessPageLeftAtOnceLeaveTheAppRunning() throws Exception {
        RootActivityImpl activity = launch();
        openCategories(activity, null);
        tapRow(activity, "カフェ (2)");
        waitFor(() -> screen(activity) instanceof ShopListFragment);
        activity.onBackPressed(); // the back key, before the list is built (0.3 s)
        waitFor(() -> screen(activity) instanceof CategoryFragment);
        finishBackgroundWork();
        assertEquals(View.GONE, activity.findViewById(R.id.root_loading).getVisibility());

        tapRow(activity, "カフェ (2)");
        waitFor(() -> screen(activity) instanceof ShopListFragment && text(activity, "Yuzen 駅前店") != null);
        tapRow(activity, "Yuzen 駅前店");
        waitFor(() -> screen(activity) instanceof AccessFragment);
        activity.onBackPressed(); // before the access page is built (0.4 s)
        waitFor(() -> !(screen(activity) instanceof AccessFragment));
        finishBackgroundWork();
        assertEquals(View.GONE, activity.findViewById(R.id.root_loading).getVisibility());
    }

    @Test
    public void memberPicksOneShopAndASecondIsRefused() throws Exception {
        RootActivityImpl activity = launch();
        Bundle member = new Bundle();
        member.putBoolean("MemberChoseShop", true);
        openCategories(activity, member);

        tapRow(activity, "カフェ (2)");
        waitFor(() -> screen(activity) instanceof ShopMemberFragment && text(activity, "Yuzen 駅前店") != null);
        stars(activity, "Yuzen 本店").get(0).performClick();
        assertEquals("1,Yuzen 本店", AppPreferences.getInstance(activity).getFavouriteMemberShop());

        // only one shop is kept: the second star shows the limit and changes nothing
        stars(activity, "Yuzen 駅前店").get(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.set_max_text_shop_favorite),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("1,Yuzen 本店", AppPreferences.getInstance(activity).getFavouriteMemberShop());
    }

    @Test
    public void unknownShopIsNotKeptAsFavourite() throws Exception {
        RootActivityImpl activity = launch();
        openCategories(activity, null);
        Bundle change = new Bundle();
        change.putBoolean("FAVORITE_REGIST", true);
        change.putInt("FAVORITE_ID", 99);
        activity.navigateTo("ShopFragment", "FAVORITE_CHANGE", change);
        change.putInt("FAVORITE_ID", 3);
        activity.navigateTo("ShopFragment", "FAVORITE_CHANGE", change);
        waitFor(() -> RootActivityImpl.adList.getFavoriteIds().contains(3));
        assertFalse(RootActivityImpl.adList.getFavoriteIds().contains(99));
    }

    /** The choice grid that the home button of the type opens, once its buttons are built. */
    static ViewGroup openGrid(RootActivityImpl activity, NavigationButton.MoveType type) throws InterruptedException {
        tapHome(activity, type);
        waitFor(() -> screen(activity) instanceof ChoiceFragment
                && ((ViewGroup) screen(activity).getView().findViewById(R.id.gridView1)).getChildCount() > 3);
        return screen(activity).getView().findViewById(R.id.gridView1);
    }

    /** Taps the grid's button (0-based), then lets its animation end. */
    static void tapCell(ViewGroup grid, int index) {
        ViewGroup cell = (ViewGroup) grid.getChildAt(index);
        cell.getChildAt(cell.getChildCount() - 1).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void eventGridOpensTheTappedEventPage() throws Exception {
        RootActivityImpl activity = openShopApp("Tabi", "2007");
        ViewGroup grid = openGrid(activity, NavigationButton.MoveType.MOVE_WEB_SELECTED);
        // the settings' choice_pages name three events: the fourth button leads nowhere
        tapCell(grid, 3);
        assertTrue(screen(activity) instanceof ChoiceFragment);
        tapCell(grid, 1);
        waitFor(() -> screen(activity) instanceof WebPageFragment && WebPageTest.webView(activity) != null
                && org.robolectric.Shadows.shadowOf(WebPageTest.webView(activity)).getLastLoadedUrl() != null);
        assertEquals("https://localhost:18443/web/event.html?id=2", org.robolectric.Shadows.shadowOf(WebPageTest.webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void branchGridOpensTheTappedBranch() throws Exception {
        RootActivityImpl activity = openShopApp("Tabi", "2007");
        ViewGroup grid = openGrid(activity, NavigationButton.MoveType.MOVE_ACCESS_SELECTED);
        // the settings' choice_branches name three shops: the fourth button leads nowhere
        tapCell(grid, 3);
        assertTrue(screen(activity) instanceof ChoiceFragment);
        tapCell(grid, 1);
        waitFor(() -> screen(activity) instanceof AccessFragment && text(activity, "Tabi 京都") != null);
        assertEquals(2, screen(activity).getArguments().getInt("INFO_ID"));
        assertEquals(2, screen(activity).getArguments().getInt("ACCESS_IMG"));
    }

    /** The CTC app of the catalogue (from the my list), past its first run: its home. */
    static void openCtcApp(RootActivityImpl activity) throws InterruptedException {
        app.shopedit.ShopAppTestSupport.openCatalogueApp(activity, "Co-op", "2053");
    }

    /** The CTC app's shops of its first category, from its home's search button and the search's list. */
    static RootActivityImpl openCtcShops() throws InterruptedException {
        RootActivityImpl activity = launch();
        openCtcApp(activity);
        tapHome(activity, NavigationButton.MoveType.MOVE_SEARCH);
        waitFor(() -> screen(activity) instanceof MainSearchShopFragment
                && ((ViewGroup) screen(activity).getView().findViewById(R.id.main_search_frame)).getChildCount() == 2);
        ((ViewGroup) ((ViewGroup) screen(activity).getView().findViewById(R.id.main_search_frame)).getChildAt(1)).getChildAt(0).performClick();
        waitFor(() -> screen(activity) instanceof CategoryFragment && text(activity, "店舗 (2)") != null);
        tapRow(activity, "店舗 (2)");
        waitFor(() -> screen(activity) instanceof ShopListFragment && text(activity, "Hinata 浦和店") != null);
        return activity;
    }

    @Test
    public void ctcAppListsTheNewsPagesOfTheFavouriteShops() throws Exception {
        RootActivityImpl activity = openCtcShops();
        // two favourites: the second shop has no news page
        stars(activity, "Hinata 大宮店").get(0).performClick();
        waitFor(() -> RootActivityImpl.adList.getFavoriteIds().contains(1));
        stars(activity, "Hinata 浦和店").get(0).performClick();
        waitFor(() -> RootActivityImpl.adList.getFavoriteIds().contains(2));

        button(activity.findViewById(R.id.footer), NavigationButton.MoveType.MOVE_SHOPNEWS).performClick();
        waitFor(() -> screen(activity) instanceof app.ctc.CtcFavoriteFragment && screen(activity).getView() != null
                && MemberFormsTest.first(screen(activity).getView(), android.widget.ListView.class) != null
                && MemberFormsTest.first(screen(activity).getView(), android.widget.ListView.class).getChildCount() == 2);
        // newest favourite first; only the shop with a news page has its button, which opens the page
        android.widget.ListView rows = MemberFormsTest.first(screen(activity).getView(), android.widget.ListView.class);
        assertEquals("Hinata 浦和店", ((TextView) rows.getChildAt(0).findViewById(R.id.ctc_shop_name)).getText().toString());
        assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.ctc_shop_button).getVisibility());
        rows.getChildAt(1).findViewById(R.id.ctc_shop_button).performClick();
        waitFor(() -> screen(activity) instanceof WebPageFragment);
        assertEquals("https://localhost:18443/web/menu.html", screen(activity).getArguments().getString("MOVE_URL"));
        RootActivityImpl.adList = new app.model.FavoriteIdList(); // the CTC user's favourites stay with its app
    }

    @Test
    public void ctcAppsShopPageOpensItsFlyer() throws Exception {
        RootActivityImpl activity = openCtcShops();
        // a shop without pages: its access page has no flyer or news button
        tapRow(activity, "Hinata 浦和店");
        waitFor(() -> screen(activity) instanceof AccessFragment && text(activity, "9:00-20:00") != null);
        assertTrue(app.fragment.VehicleTestSupport.views(screen(activity).getView(), android.widget.Button.class).isEmpty());
        assertNull(text(activity, activity.getString(R.string.access_homepage))); // nor a home page row: it has no URL
        activity.onBackPressed();
        waitFor(() -> screen(activity) instanceof ShopListFragment && text(activity, "Hinata 大宮店") != null);
        tapRow(activity, "Hinata 大宮店");
        waitFor(() -> screen(activity) instanceof AccessFragment && text(activity, "9:00-21:00") != null);
        List<android.widget.Button> pages = app.fragment.VehicleTestSupport.views(screen(activity).getView(), android.widget.Button.class);
        assertEquals(2, pages.size()); // the flyer, then the news
        pages.get(0).performClick();
        waitFor(() -> screen(activity) instanceof WebPageFragment);
        assertEquals("https://localhost:18443/web/shop.html", screen(activity).getArguments().getString("MOVE_URL"));
    }
}
