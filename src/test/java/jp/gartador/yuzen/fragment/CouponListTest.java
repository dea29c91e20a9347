/*
 * Drives the coupon tab against the server's coupons for app 1001. It covers listing, use from the
 * detail, a use refused because another request used the coupon first, a countdown that uses
 * nothing by itself, a scratch seal and a barcode coupon. Tests find rows by title and watch the
 * server's event strings to see which requests arrived. pass is used wherever a timer thread must
 * run in real time as well as in looper time. openCoupon, seal and images are shared steps.
 */
package jp.gartador.yuzen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.ui.NavigationButton.MoveType;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;

/** The coupon tab shows the user's coupons from the server, without the expired ones; a coupon is used from its detail and then leaves the list. */
@RunWith(RobolectricTestRunner.class)
public class CouponListTest extends ContentScreens {

    @Test
    public void couponTabListsTheUsersUsableCoupons() throws Exception {
        RootActivityImpl activity = launch();

        // Opens the tab by calling navigateTo with the footer's move name, not through a home
        // button.
        activity.navigateTo("FooterFragment", "move_coupon", null);
        waitFor(() -> screen(activity) instanceof CouponFragment && text(activity, "10% off lunch") != null);
        assertTrue(text(activity, "Free coffee") != null);
        // its dates are over
        assertNull(text(activity, "Spring sale"));
        // a detail left at once, before it is built, goes back to the list
        tapRow(activity, "Free coffee");
        // tapRow returns right after the click, and back is pressed as soon as the detail is
        // current, before it has had looper time to build.
        waitFor(() -> screen(activity) instanceof CouponDetailFragment);
        activity.onBackPressed();
        // A second of both looper and real time, so whatever the half-built detail started has
        // settled before the list is checked.
        pass(1000);
        waitFor(() -> screen(activity) instanceof CouponFragment && text(activity, "10% off lunch") != null);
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
        // Counted before use, so the stamp's arrival shows up as added children.
        int views = card.getChildCount();
        // with reservations on, the footer holds the use button and then the reserve button (the last one made)
        ((android.view.ViewGroup) detail.useButton.getParent()).getChildAt(0).performClick();
        // Read right after the click with no wait, so the confirmation must open synchronously.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(jp.gartador.yuzen.R.string.dialog_coupon_use), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String user = RootActivityImpl.memberInfo.getUserId();
        // The event must start with the app and user, and end with coupons_id=501, the id the
        // other test looks up for the lunch coupon.
        waitFor(() -> server.state().events().stream().anyMatch(e -> e.startsWith("coupon use app=1001 users_id=" + user + " ") && e.endsWith("coupons_id=501")));
        // the server's answer puts the used stamp on the coupon
        waitFor(() -> card.getChildCount() > views);
        // once stamped, the list is asked for again: the used coupon has left it
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        waitFor(() -> screen(activity) instanceof CouponFragment && text(activity, "Free coffee") != null);
        assertNull(text(activity, "10% off lunch"));
    }

    /** Taps the use button of the coupon detail shown and answers yes or no. */
    public static void useCoupon(RootActivityImpl activity, boolean yes) {
        ((ViewGroup) ((CouponDetailFragment) screen(activity)).useButton.getParent()).getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    /** A coupon used meanwhile (on the member's other phone) is refused when used again; the detail's back button leads to the list. */
    @Test
    public void couponUsedTwiceIsRefusedAndTheBackButtonLeadsToTheList() throws Exception {
        RootActivityImpl activity = launch();
        tapHome(activity, MoveType.MOVE_COUPON);
        waitFor(() -> screen(activity) instanceof CouponFragment && text(activity, "10% off lunch") != null);
        // the other phone uses it, with the same request
        int id = RootActivityImpl.couponStore.getUsedCoupons().stream().filter(c -> c.getCouponId() == 501).findFirst().get().getId();
        // The entry with coupon id 501 gives the id that the use request carries. A separate
        // RequestLoader with an empty callback then sends the same request without any screen
        // reacting to it.
        app.api.RequestLoader otherPhone = new app.api.RequestLoader(activity);
        otherPhone.setCallback((name, data, params) -> { });
        otherPhone.startRequest("COUPON_USE_REQUEST", activity, "apps_id=1001&users_id=" + RootActivityImpl.memberInfo.getUserId() + "&id=" + id, null);
        String used = "coupon use app=1001 users_id=" + RootActivityImpl.memberInfo.getUserId() + " ";
        // The wait makes sure this use is recorded before the detail opens, so the app's attempt
        // is the second one.
        waitFor(() -> server.state().events().stream().anyMatch(e -> e.startsWith(used)));
        tapRow(activity, "10% off lunch");
        waitFor(() -> screen(activity) instanceof CouponDetailFragment && ((CouponDetailFragment) screen(activity)).useButton != null);
        useCoupon(activity, true);
        // refused, asked again five times, then the error
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && activity.getString(R.string.dialog_coupon_use_error)
                .equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        // Still exactly one use event, the other phone's, so none of the app's refused requests
        // was recorded as a use.
        assertEquals(1, server.state().events().stream().filter(e -> e.startsWith(used)).count());
        ShadowDialog.getLatestDialog().dismiss();
        // The header's left button is the detail's back; the list must then be rebuilt with its
        // remaining coupon.
        activity.fragmentV2.leftButton.performClick();
        waitFor(() -> screen(activity) instanceof CouponFragment && screen(activity).getView() != null && text(activity, "Free coffee") != null);
    }

    /** Runs the main looper for ms of the clock and of real time (the coupon's countdown is a timer thread). */
    static void pass(long ms) throws InterruptedException {
        // Steps of 100 ms: 1000 gives ten rounds, and a value that is not a multiple of 100 rounds
        // up, so 150 gives two.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** Opens the coupon tab from the home button and the coupon of the title from the list. */
    static CouponDetailFragment openCoupon(RootActivityImpl activity, String title) throws Exception {
        tapHome(activity, MoveType.MOVE_COUPON);
        waitFor(() -> screen(activity) instanceof CouponFragment && text(activity, title) != null);
        tapRow(activity, title);
        waitFor(() -> screen(activity) instanceof CouponDetailFragment && screen(activity).getView() != null);
        return (CouponDetailFragment) screen(activity);
    }

    /** The coupon screens count from the server's time of the user's coupons: the days left run to the coupon's end, and the detail's countdown leaves the coupon unused. */
    @Test
    public void couponIsNotUsedWithoutATap() throws Exception {
        RootActivityImpl activity = launch();
        tapHome(activity, MoveType.MOVE_COUPON);
        waitFor(() -> screen(activity) instanceof CouponFragment && text(activity, "10% off lunch") != null);
        // Whole days from now to the coupon's end, rounded down: 90.6 days' worth of milliseconds
        // gives 90.
        long days = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2027-12-31 23:59:59").getTime() - System.currentTimeMillis()) / 86400000L;
        List<TextView> all = new ArrayList<>();
        texts(screen(activity).getView(), all);
        String before = activity.getString(R.string.term_unit_before), after = activity.getString(R.string.term_unit_after);
        for (TextView t : all) {
            String left = t.getText().toString();
            // Only texts that start with the before unit are read. The number between the two
            // units may differ from days by 1, which covers a day boundary and a small gap between
            // server and device time.
            if (left.startsWith(before)) assertEquals(days, Long.parseLong(left.substring(before.length(), left.length() - after.length()).trim()), 1);
        }
        tapRow(activity, "10% off lunch");
        waitFor(() -> screen(activity) instanceof CouponDetailFragment && ((CouponDetailFragment) screen(activity)).useButton != null);
        CouponDetailFragment detail = (CouponDetailFragment) screen(activity);
        // the countdown ticks each second
        pass(3000);
        // After three seconds of ticks, the use button still takes clicks and no use event has
        // reached the server.
        assertTrue(detail.useButton.isClickable());
        assertFalse(server.state().events().stream().anyMatch(e -> e.startsWith("coupon use app=1001 users_id=" + RootActivityImpl.memberInfo.getUserId() + " ")));
    }

    /**
     * Depth-first search for the first ScratchView; null when there is none, as once the seal has
     * been removed.
     */
    static View seal(View v) {
        if (v instanceof CouponDetailFragment.ScratchView) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View s = seal(((ViewGroup) v).getChildAt(i));
            if (s != null) return s;
        }
        return null;
    }

    /** A scratch coupon shows its seal; the rubbed-off seal scratches the coupon on the server and the coupon itself shows. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the seal is rubbed off its picture
    public void scratchedCouponShowsItself() throws Exception {
        RootActivityImpl activity = launch();
        CouponDetailFragment detail = openCoupon(activity, "Free coffee");
        // Waits for a laid-out seal, because the touch points below come from its size.
        waitFor(() -> seal(detail.getView()) != null && seal(detail.getView()).getWidth() > 0);
        View seal = seal(detail.getView());
        assertNull(text(activity, "A free coffee with any cake."));
        // The stroke starts at the seal's centre and moves 4 pixels right before lifting.
        float x = seal.getWidth() / 2f, y = seal.getHeight() / 2f;
        // Events are sent to the seal directly, not to the window, so no view above it can take
        // them.
        seal.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        seal.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + 4, y, 0));
        seal.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + 4, y, 0));
        // a touch where the seal is gone
        seal.dispatchTouchEvent(MotionEvent.obtain(30, 30, MotionEvent.ACTION_DOWN, x, y, 0));
        String user = RootActivityImpl.memberInfo.getUserId();
        waitFor(() -> server.state().events().stream().anyMatch(e -> e.startsWith("coupon scratch app=1001 users_id=" + user + " ") && e.endsWith("coupons_id=502")));
        waitFor(() -> screen(activity) instanceof CouponDetailFragment && text(activity, "A free coffee with any cake.") != null);
        // Once the coupon shows, the detail holds no ScratchView at all.
        assertNull(seal(screen(activity).getView()));
    }

    /** A coupon with a barcode shows it, with the time left of the settings' valid time, once the user says yes. */
    @Test
    public void barcodeCouponShowsItsBarcodeForTheValidTime() throws Exception {
        RootActivityImpl activity = launch();
        CouponDetailFragment detail = openCoupon(activity, "Cake set");
        waitFor(() -> detail.useButton != null);
        // Gives the timer thread and the looper 1.5 s before the tap.
        pass(1500);
        ((ViewGroup) detail.useButton.getParent()).getChildAt(0).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is the settings' valid time of 30 with the minute unit, followed by the
        // barcode text.
        assertEquals("30" + activity.getString(R.string.date_minute) + activity.getString(R.string.dialog_coupon_barcode_user), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The barcode dialog is found in the activity's fragment manager under the tag "Tag".
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Tag") instanceof CouponBarcodeDialog);
        CouponBarcodeDialog barcode = (CouponBarcodeDialog) activity.getSupportFragmentManager().findFragmentByTag("Tag");
        // The countdown must read from 00:29:00 to 00:29:59, or exactly 00:30:00.
        waitFor(() -> barcode.countdownView != null && barcode.countdownView.getText().toString().matches("00:(29:[0-5]\\d|30:00)"));
        // the coupon's two codes
        List<ImageView> codes = new ArrayList<>();
        images(barcode.getDialog().getWindow().getDecorView(), codes);
        // Exactly two bitmaps at least 1000 pixels wide must be in the dialog's window; smaller
        // images are not counted.
        assertEquals(2, codes.size());
        // Showing the barcode sends no use request.
        assertFalse(server.state().events().stream().anyMatch(e -> e.startsWith("coupon use app=1001 users_id=" + RootActivityImpl.memberInfo.getUserId() + " ")));
    }

    /** The image views showing a bitmap as wide as a barcode. */
    static void images(View v, List<ImageView> out) {
        // A view counts only when its drawable is a BitmapDrawable at least 1000 pixels wide. A
        // ViewGroup is searched into either way.
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth() >= 1000) out.add((ImageView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) images(((ViewGroup) v).getChildAt(i), out);
    }
}
