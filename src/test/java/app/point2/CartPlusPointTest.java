package app.point2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.fragment.ContentScreens;
import server.State;

/** The CartPlus point card (move_point in a CartPlus system) shows the card the server issued. */
@RunWith(RobolectricTestRunner.class)
public class CartPlusPointTest extends ContentScreens {

    private static String basis;

    /** Serves the app's settings with these values added. */
    private static void settings(String extra) {
        State.App app = server.state().app("1001");
        if (basis == null) basis = app.section("basis");
        app.sections.put("basis", basis + extra);
    }

    @After
    public void restoreSettings() {
        server.state().app("1001").sections.put("basis", basis);
    }

    private static PointFragment openCard(RootActivityImpl activity) throws InterruptedException {
        activity.navigateTo("FooterFragment", "move_point", null);
        waitFor(() -> screen(activity) instanceof PointFragment && ((PointFragment) screen(activity)).refreshLayout != null);
        return (PointFragment) screen(activity);
    }

    @Test
    public void jPointCardShowsPointsAndBarcode() throws Exception {
        settings("<system_type>3</system_type><barcode_prefix>9 1</barcode_prefix>");
        RootActivityImpl activity = launch();
        PointFragment card = openCard(activity);
        String number = String.format("29%011d", Integer.parseInt(RootActivityImpl.memberInfo.getUserId()));
        assertEquals(number, RootActivityImpl.cartInfo.getCardNumber());
        assertEquals("1580", card.pointTextView.getText().toString());
        // card type 2 is mode "B": the owner button instead of the usage buttons
        assertEquals(View.VISIBLE, card.ownerFrame.getVisibility());
        assertEquals(View.GONE, card.usageFrame.getVisibility());

        card.contentLayout.getChildAt(2).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Tag") instanceof CartPlusDialog
                && ((CartPlusDialog) activity.getSupportFragmentManager().findFragmentByTag("Tag")).getDialog() != null);
        List<TextView> texts = new ArrayList<>();
        texts(((CartPlusDialog) activity.getSupportFragmentManager().findFragmentByTag("Tag")).getDialog().getWindow().getDecorView(), texts);
        assertEquals("91" + number, texts.get(0).getText().toString());
    }

    @Test
    public void membersCardShowsItsInfoRows() throws Exception {
        settings("<system_type>2</system_type><member_info>1</member_info>");
        RootActivityImpl activity = launch();
        PointFragment card = openCard(activity);
        assertNotNull(text(activity, "ゴールド会員"));
        assertNotNull(text(activity, "次のランクまで 420 ポイント"));
        assertEquals(null, card.pointTextView);
    }
}
