package jp.gartador.yuzen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.yuzen.RootActivityImpl;

/** Job 17: the coupon tab shows the user's coupons from the server, without the expired ones; a coupon is used from its detail and then leaves the list. */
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

    @Test
    public void couponIsUsedOnceFromItsDetail() throws Exception {
        RootActivityImpl activity = launch();
        activity.navigateTo("FooterFragment", "move_coupon", null);
        waitFor(() -> screen(activity) instanceof CouponFragment && text(activity, "10% off lunch") != null);
        tapRow(activity, "10% off lunch");
        waitFor(() -> screen(activity) instanceof CouponDetailFragment && ((CouponDetailFragment) screen(activity)).useButton != null);
        CouponDetailFragment detail = (CouponDetailFragment) screen(activity);
        android.view.ViewGroup card = detail.getView().findViewById(jp.gartador.yuzen.R.id.coupon_detail_frame);
        int views = card.getChildCount();
        // with reservations on, the footer holds the use button and then the reserve button (the last one made)
        ((android.view.ViewGroup) detail.useButton.getParent()).getChildAt(0).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(jp.gartador.yuzen.R.string.dialog_coupon_use), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String user = RootActivityImpl.memberInfo.getUserId();
        waitFor(() -> server.state().events().stream().anyMatch(e -> e.startsWith("coupon use app=1001 users_id=" + user + " ") && e.endsWith("coupons_id=501")));
        // the server's answer puts the used stamp on the coupon
        waitFor(() -> card.getChildCount() > views);
        // once stamped, the list is asked for again: the used coupon has left it
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        waitFor(() -> screen(activity) instanceof CouponFragment && text(activity, "Free coffee") != null);
        assertNull(text(activity, "10% off lunch"));
    }
}
