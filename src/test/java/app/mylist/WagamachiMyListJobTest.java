package app.mylist;

import static app.shopedit.ShopAppTestSupport.await;
import static app.shopedit.ShopAppTestSupport.find;
import static app.shopedit.ShopAppTestSupport.press;
import static app.shopedit.ShopAppTestSupport.shown;
import static app.shopedit.ShopAppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** Job 40 (Wagamachi): every shop app of the town nearest first, one added to my list, then removed. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WagamachiMyListJobTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.startForTests();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void allAppsNearestFirstOneAddedThenRemoved() {
        RootActivityImpl activity = startApp();
        press(activity, "WAGAMACHIAPP,");
        await(() -> shown(activity) instanceof MyListShopFragment && shown(activity).getView() != null);

        activity.navigateTo("MyListShopFragment", "move_app_omise", null);
        await(() -> shown(activity) instanceof AppSearchFragment && shown(activity).getView() != null);
        activity.onAppEvent("AppSearchOmiseFragment", "search_all_app_wagamachi", null);
        await(() -> shown(activity) instanceof ShopListFragment && shown(activity).getView() != null);
        // the server pages by ten, nearest to the default position first
        assertEquals(10, RootActivityImpl.itemStore.getApps().size());
        assertEquals("Ramen Ichi", RootActivityImpl.itemStore.getApps().get(0).getAppName());

        RecyclerView list = find(shown(activity).getView(), RecyclerView.class);
        await(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.img_button).performClick();
        assertTrue(AppPreferences.getInstance(activity).getArrayShop().contains("RI010"));

        activity.removeStoredEntryById("RI010", "2010");
        assertEquals("[]", AppPreferences.getInstance(activity).getArrayShop());
    }
}
