package app.mylist2;

import static app.shopedit.ShopAppTestSupport.await;
import static app.shopedit.ShopAppTestSupport.find;
import static app.shopedit.ShopAppTestSupport.press;
import static app.shopedit.ShopAppTestSupport.shown;
import static app.shopedit.ShopAppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import app.util.AppPreferences;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import server.StandInServer;

/** Job 40 (Omise): my list of shop apps, a search on the server, adding an app, paging. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OmiseMyListJobTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.startForTests();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private RootActivityImpl openMyList() {
        RootActivityImpl activity = startApp();
        press(activity, "OMISEAPP,");
        await(() -> shown(activity) instanceof MyListShopFragment && shown(activity).getView() != null);
        return activity;
    }

    @Test
    public void wordSearchOnTheServerAddsTheAppToMyList() {
        RootActivityImpl activity = openMyList();
        // the edit screen's top button
        activity.onNavigationEvent("EditShopFragment", "move_app_omise", null);
        await(() -> shown(activity) instanceof AppSearchFragment
                && shown(activity).getView() != null && find(shown(activity).getView(), EditText.class) != null);

        EditText word = find(shown(activity).getView(), EditText.class);
        word.setText("Ramen");
        ((View) word.getParent()).performClick();
        await(() -> shown(activity) instanceof ShopListFragment && shown(activity).getView() != null);
        RecyclerView list = find(shown(activity).getView(), RecyclerView.class);
        await(() -> list.getChildCount() == 1);
        assertEquals("Ramen Ichi", RootActivityImpl.itemStore.getApps().get(0).getAppName());

        list.getChildAt(0).findViewById(R.id.img_button).performClick();
        assertTrue(AppPreferences.getInstance(activity).getArrayShop().contains("RI010"));
        assertEquals(2010, activity.openedShopAppId);

        activity.navigateTo("AppSearchOmiseFragment", "move_my_list_shop", null);
        await(() -> shown(activity) instanceof MyListShopFragment && shown(activity).getView() != null);
        RecyclerView saved = find(shown(activity).getView(), RecyclerView.class);
        await(() -> saved.getChildCount() == 1);
    }

    @Test
    public void industrySearchIsPagedByTen() {
        RootActivityImpl activity = openMyList();
        Bundle industry = new Bundle();
        industry.putString("INDUSTRY_CATEGORY", "グルメ");
        activity.onAppEvent("SelectAppDialogFragment", "search_app_shop", industry);
        await(() -> shown(activity) instanceof ShopListFragment);

        assertEquals(10, RootActivityImpl.itemStore.getApps().size());
        assertEquals(2, RootActivityImpl.itemStore.getNextPage());

        // what the list's scroll listener sends at the end of a page
        Bundle more = new Bundle();
        more.putString("TYPE", "industry_category");
        more.putString("TYPE_VALUE", "グルメ");
        more.putString("Page", String.valueOf(RootActivityImpl.itemStore.getNextPage()));
        activity.onAppEvent("AppSearchOmiseFragment", "load_more_app_shop", more);
        await(() -> RootActivityImpl.itemStore.getApps().size() == 12);
        assertEquals(0, RootActivityImpl.itemStore.getNextPage());
        java.util.Set<String> codes = new java.util.HashSet<>();
        for (app.model.ShopAppInfoParser app : RootActivityImpl.itemStore.getApps()) codes.add(app.getShopCode());
        assertEquals(12, codes.size());
        assertTrue(server.state().events().contains("search_app_omise industry グルメ page 1 -> 12"));
        assertTrue(server.state().events().contains("search_app_omise industry グルメ page 2 -> 12"));
    }
}
