package jp.gartador.yuzen.fragment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.point.PointUnivaDetailFragment;
import jp.gartador.yuzen.RootActivityImpl;

/** Issue 6: the Univa point card (MOVE_POINT_UNIVA) shows the balance and the points about to expire from URL_GET_POINT_UNIVA. */
@RunWith(RobolectricTestRunner.class)
public class UnivaPointTest extends ContentScreens {

    @Test
    public void univaCardShowsTheBalance() throws Exception {
        RootActivityImpl activity = launch();
        activity.navigateTo("FooterFragment", "move_point_univa", null);
        waitFor(() -> screen(activity) instanceof PointUnivaDetailFragment && text(activity, "3280") != null);
        assertEquals("120P", text(activity, "120P").getText().toString());
        assertEquals("2900012345678", RootActivityImpl.formHelper.getCardNumber());
    }
}
