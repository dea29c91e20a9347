/*
 * Checks the shop search's list path from the drawer's search entry. It taps the list button,
 * waits for the category list with its shop counts, and checks the shops that the answer left in
 * the static RootActivityImpl.appShops. It then reopens the categories in member-picking mode to
 * show that the favourites row is dropped.
 */
package jp.gartador.yuzen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;

/** The shop search: its top's list button asks the server for the shops, then the categories show their shop counts. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ShopSearchTest extends ContentScreens {

    @Test
    public void listButtonShowsCategoriesWithTheirShopCounts() throws Exception {
        RootActivityImpl activity = launch();
        activity.navigateTo("DrawerMenuView", "move_search", null);
        waitFor(() -> screen(activity) instanceof MainSearchShopFragment
                && ((ViewGroup) screen(activity).getView().findViewById(R.id.main_search_frame)).getChildCount() == 2);

        // the list button is the left one of the two under the heading
        ViewGroup buttons = (ViewGroup) ((ViewGroup) screen(activity).getView().findViewById(R.id.main_search_frame)).getChildAt(1);
        // The counts that follow come from the three shops that appShops holds after this answer:
        // two, one and none per category.
        buttons.getChildAt(0).performClick();
        waitFor(() -> screen(activity) instanceof CategoryFragment && text(activity, "カフェ (2)") != null);
        assertNotNull(text(activity, "ベーカリー (1)"));
        assertNotNull(text(activity, "ギフト (0)"));
        assertNotNull(text(activity, activity.getString(R.string.favorite_shop)));
        assertEquals(3, RootActivityImpl.appShops.getShops().size());
        assertEquals("Yuzen ベーカリー", RootActivityImpl.appShops.findShop(3).getShopName());

        // a member picking a shop (from the member screen) gets the categories without the favourites row
        Bundle member = new Bundle();
        member.putBoolean("MemberChoseShop", true);
        activity.navigateTo("MemberFragment", "move_category", member);
        // The wait includes memberChoseShop. Without it, the favourites row's absence could be
        // checked on the earlier list still on screen.
        waitFor(() -> screen(activity) instanceof CategoryFragment && activity.memberChoseShop && text(activity, "カフェ (2)") != null);
        assertNull(text(activity, activity.getString(R.string.favorite_shop)));
    }
}
