/*
 * Checks the point card screen reached from the home's MOVE_POINT_UNIVA button: the balance, the
 * points about to expire, the card number kept in the static RootActivityImpl.univaPointCard, and
 * where the history button leads. buttons collects the clickable image views in tree order, so the
 * test can pick a button by its position.
 */
package jp.gartador.yuzen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.point.PointUnivaDetailFragment;
import jp.gartador.yuzen.RootActivityImpl;

/** The Univa point card (MOVE_POINT_UNIVA) shows the balance and the points about to expire from URL_GET_POINT_UNIVA; its history button opens the history page. */
@RunWith(RobolectricTestRunner.class)
public class UnivaPointTest extends ContentScreens {

    @Test
    public void univaCardShowsTheBalance() throws Exception {
        RootActivityImpl activity = launch();
        tapHome(activity, app.ui.NavigationButton.MoveType.MOVE_POINT_UNIVA);
        // The data comes after the screen is shown, so the wait covers both the screen type and
        // the balance text.
        waitFor(() -> screen(activity) instanceof PointUnivaDetailFragment && text(activity, "3280") != null);
        assertEquals("120P", text(activity, "120P").getText().toString());
        assertEquals("2900012345678", RootActivityImpl.univaPointCard.getCardNumber());
        // the history button, the last button but the exchange button, opens the history page of the app's settings
        java.util.List<android.view.View> buttons = new java.util.ArrayList<>();
        buttons(screen(activity).getView(), buttons);
        buttons.get(buttons.size() - 2).performClick();
        assertTrue(PointCardTest.loadedPage(activity).startsWith("https://localhost:18443/web/point_history.html"));
    }

    /**
     * A depth-first walk that adds a parent before its children, so the list follows the layout's
     * order. Only ImageViews with a click listener are added, and for a view that is not a
     * ViewGroup the loop condition fails at once.
     */
    static void buttons(android.view.View v, java.util.List<android.view.View> out) {
        if (v instanceof android.widget.ImageView && v.hasOnClickListeners()) out.add(v);
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            buttons(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }
}
