/*
 * Drives the menu catalogue through the running activity, and checks the menu parser on its own.
 * menuTab finds the footer's menu button so that the first test can navigate with it. That test
 * then waits for each screen type and a row label before it taps the next row, so each step needs
 * the previous screen to have loaded its rows. The second test feeds a nested XML string straight
 * to ShopMenuParser and reads the items back by category index.
 */
package jp.gartador.yuzen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.List;

import app.model.ShopMenuParser;
import app.ui.NavigationButton;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;

/** The menu catalogue: the footer's menu tab, a category's items, an item's detail page. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MenuTest extends ContentScreens {

    /**
     * Scans only the direct children of the menu frame and returns the first NavigationButton
     * found. A button nested deeper would not be found, and a frame without one fails the test
     * with an AssertionError instead of returning null.
     */
    static NavigationButton menuTab(RootActivityImpl activity) {
        ViewGroup frame = activity.findViewById(R.id.menu_frame);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof NavigationButton) return (NavigationButton) frame.getChildAt(i);
        }
        throw new AssertionError("no menu tab");
    }

    @Test
    public void menuTabShowsCategoriesThenItemsThenDetail() throws Exception {
        RootActivityImpl activity = launch();

        activity.navigate("FooterFragment", menuTab(activity));
        waitFor(() -> screen(activity) instanceof NewsFragment2 && text(activity, "フード") != null);
        assertTrue(text(activity, "ドリンク") != null);

        tapRow(activity, "ドリンク");
        waitFor(() -> screen(activity) instanceof NewsFragment3 && text(activity, "紅茶") != null);
        assertTrue(text(activity, "ブレンドコーヒー") != null);

        // only the item with a detail page opens one
        tapRow(activity, "ブレンドコーヒー");
        waitFor(() -> screen(activity) instanceof NewsDetailFragment2 && text(activity, "自家焙煎ブレンド") != null);
    }

    @Test
    public void menuParserKeepsItemsPerCategoryAndSkipsBadNumbers() throws Exception {
        ShopMenuParser parser = new ShopMenuParser();
        // The outer root holds two categories: 5 with two menu entries and 6 with none. The first
        // entry has no detail_title, and the second entry's id is not a number.
        parser.parse("<root><root><id>5</id><name>A</name><image_id>x</image_id>"
                + "<menu><id>51</id><content>one</content></menu><menu><id>bad</id><content>two</content><detail_title>T</detail_title></menu>"
                + "</root><root><id>6</id><name>B</name></root></root>");

        assertEquals(2, parser.getIds().size());
        assertEquals("A", parser.getShopName(0));
        // Index 2 lies past the two categories and yields an empty name rather than an exception.
        assertEquals("", parser.getShopName(2));
        // a non-numeric image id is skipped, not recorded
        assertTrue(parser.getImageIds().isEmpty());
        List<ShopMenuParser.MenuItem2> items = parser.getMenuItems(0);
        assertEquals(2, items.size());
        assertEquals(51, items.get(0).getId());
        assertFalse(items.get(0).hasDetail());
        // the bad id keeps its default, the other fields still arrive
        assertEquals(-1, items.get(1).getId());
        assertTrue(items.get(1).hasDetail());
        assertTrue(parser.getMenuItems(1).isEmpty());
    }
}
