package jp.gartador.yuzen.fragment;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.yuzen.RootActivityImpl;

/** Job 17 (the list): the coupon tab shows the user's coupons from the server, without the expired ones. */
@RunWith(RobolectricTestRunner.class)
public class CouponListTest extends ContentScreens {

    @Test
    public void couponTabListsTheUsersUsableCoupons() throws Exception {
        RootActivityImpl activity = launch();

        activity.navigateTo("FooterFragment", "move_coupon", null);
        waitFor(() -> screen(activity) instanceof CouponFragment && text(activity, "10% off lunch") != null);
        assertTrue(text(activity, "Free coffee") != null);
        // its dates are over
        assertNull(text(activity, "Spring sale"));
    }
}
