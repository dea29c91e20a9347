/*
 * Drives the app through Robolectric as a user would, then checks both the screens and the
 * server's recorded events. qr draws a QR code as a bitmap, and show hands it to the live scanner:
 * it takes the callback the screen installed on the BarcodeView and feeds it a decoded result, so
 * the app's own scan handling runs without a camera. scan and scanFromTicketList navigate to a
 * scanner and poll until that hand-off succeeds. The stamp device is driven instead by raw
 * multi-touch events from fingers, with pass advancing the main looper's clock. Results are read
 * from server.state().events(), from dialogMessage and from static state on RootActivityImpl such
 * as memberInfo and stampCard.
 */
package app.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.nortadex.echosdk.StampEffectDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.ui.NavigationButton;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.fragment.ContentScreens;

/** Stamps by QR code: scan a stamp QR code, the server checks it and adds the stamps. */
@RunWith(RobolectricTestRunner.class)
public class QrStampJobTest extends ContentScreens {

    public static Bitmap qr(String text) throws Exception {
        // The loops below assume the matrix is exactly 200 by 200, so each matrix cell maps to one
        // pixel of the bitmap.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int y = 0; y < 200; y++) {
            // BitMatrix.get takes x first, but the array is row-major, so pixel (x, y) sits at y *
            // 200 + x. Set cells become opaque black and clear cells opaque white, which gives the
            // decoder full contrast.
            for (int x = 0; x < 200; x++) pixels[y * 200 + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        }
        // ARGB_8888 keeps the pixel values exactly as written, and show reads them back unchanged
        // with getPixels.
        return Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888);
    }

    /**
     * The camera is a device: shows the picture to the scanner as a camera frame. Once the screen has set the
     * scanner's callback, the picture is decoded with the screen's decoder and a code read goes to the callback, as a
     * camera scan would; returns whether a code was read.
     */
    public static boolean show(DecoratedBarcodeView camera, Bitmap picture) {
        BarcodeView preview = camera.getBarcodeView();
        BarcodeCallback callback;
        try {
            // The callback is a private field of BarcodeView, so it is read by reflection; a null
            // value is taken to mean the screen has not started scanning yet.
            java.lang.reflect.Field field = BarcodeView.class.getDeclaredField("callback");
            field.setAccessible(true);
            callback = (BarcodeCallback) field.get(preview);
        } catch (ReflectiveOperationException e) {
            // If the field is missing or inaccessible, the test fails at once; reporting "no code
            // read" instead would only leave the callers polling.
            throw new AssertionError(e);
        }
        // Returning false lets the callers' waitFor poll again until the screen has installed its
        // callback.
        if (callback == null) return false;
        int w = picture.getWidth(), h = picture.getHeight();
        int[] pixels = new int[w * h];
        // Reads the whole bitmap row by row with stride w, the row-major int array that
        // RGBLuminanceSource takes.
        picture.getPixels(pixels, 0, w, 0, 0, w, h);
        // The screen's own decoder factory is used, so whatever formats it configured apply; the
        // extra hint map is empty. The decoder returns null rather than throwing when no code is
        // found.
        Result result = preview.getDecoderFactory().createDecoder(new java.util.HashMap<DecodeHintType, Object>())
                .decode(new RGBLuminanceSource(w, h, pixels));
        if (result == null) return false;
        // The result is wrapped with a null source frame, so the screen's handler runs on this
        // thread with only the decoded text and format.
        callback.barcodeResult(new BarcodeResult(result, null));
        return true;
    }

    /** Opens the scanner as the stamp card's QR button does and shows it the picture. */
    static RootActivityImpl scan(String text) throws Exception {
        RootActivityImpl activity = launch();
        // Opens the scanner by the same move name the stamp card's QR button uses.
        activity.navigateTo("StampFragment", "move_qrcode", null);
        Bitmap picture = qr(text);
        // shown once: the code is read once, and the scanner closes after the stamp is added
        boolean[] read = {false};
        waitFor(() -> {
            DecoratedBarcodeView camera = activity.findViewById(R.id.zxing_barcode_scanner);
            // && binds tighter than ||, so once read[0] is true, show is never called again. The
            // one-element array keeps that flag across polls, because the lambda may only capture
            // effectively final locals.
            return read[0] || camera != null && (read[0] = show(camera, picture));
        });
        // Returns as soon as the code is handed to the callback; the server call and the dialog
        // that follow are awaited by the caller.
        return activity;
    }

    /** The server's records but the app version that the start-up reports. */
    static long asked() {
        // app_update reports are left out of the count, so a start-up's version report arriving
        // between a test's before and after counts cannot change the comparison.
        return server.state().events().stream().filter(e -> !e.startsWith("/api/activation/app_update")).count();
    }

    static String dialogMessage() {
        // Returns null when no dialog has been shown, so callers comparing a non-null string with
        // equals simply keep waiting. The text comes from the AlertDialog's standard
        // android.R.id.message view.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog == null ? null : String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    @Test
    public void scannedStampCodeAddsTheStampsOnTheServer() throws Exception {
        // The text 1001.1 is expected to produce a server event with app=1001, qrcode_id=1 and
        // quantity=10. Because total equals quantity, the card started empty.
        RootActivityImpl activity = scan("1001.1");
        String user = RootActivityImpl.memberInfo.getUserId();
        waitFor(() -> server.state().events().contains("stamp add app=1001 users_id=" + user + " qrcode_id=1 quantity=10 total=10"));
        // The dialog string is formatted with the number of stamps added and the new total, both
        // 10 here.
        waitFor(() -> activity.getString(R.string.dialog_qrcode_stamp_added, "10", "10").equals(dialogMessage()));
        // back from the scanner
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("QRCodeCameraFragment"));
    }

    /** The stamp card from the app's start, a stamp QR code scanned from its QR button, the card shows the stamps. */
    @Test
    public void stampCardShowsTheStampsOfACodeScannedFromIt() throws Exception {
        RootActivityImpl activity = launch();
        activity.navigateTo("TopFragment", "move_stamp", null);
        // the card, its count bar and the QR button (the third view of the card's column)
        waitFor(() -> activity.findViewById(R.id.stamp_linear) != null && ((ViewGroup) activity.findViewById(R.id.stamp_linear)).getChildCount() > 2);
        ViewGroup column = activity.findViewById(R.id.stamp_linear);
        // Before the scan the card has no view tagged STAMP_0, so it starts with no stamps drawn.
        assertEquals(null, column.findViewWithTag("STAMP_0"));
        column.getChildAt(2).performClick();
        Bitmap picture = qr("1001.1");
        boolean[] read = {false};
        waitFor(() -> {
            DecoratedBarcodeView camera = activity.findViewById(R.id.zxing_barcode_scanner);
            return read[0] || camera != null && (read[0] = show(camera, picture));
        });
        // back on the card: ten stamps drawn, the tenth too, and no eleventh
        waitFor(() -> activity.findViewById(R.id.stamp_linear) != null && activity.findViewById(R.id.stamp_linear).findViewWithTag("STAMP_9") != null);
        // The card is looked up again rather than reusing column, because the card builds itself
        // again after returning from the scanner.
        View card = activity.findViewById(R.id.stamp_linear);
        // Stamp views are tagged from STAMP_0 upward. With STAMP_9 present and STAMP_10 absent,
        // ten stamps are drawn, which matches the count of 10 from the single scan.
        assertEquals(null, card.findViewWithTag("STAMP_10"));
        assertEquals(10, RootActivityImpl.stampCard.getAuthorCount());
    }

    /** A ticket's QR code scanned from the ticket list gives the user that ticket (QRCODE_TICKET_REQUEST). */
    @Test
    public void ticketCodeScannedFromTheTicketListAddsTheTicket() throws Exception {
        RootActivityImpl activity = launch();
        activity.navigateTo("FooterFragment", "move_ticket", null);
        // scanFromTicketList waits for the ticket list itself, so the navigation above needs no
        // wait here.
        scanFromTicketList(activity);
        String user = RootActivityImpl.memberInfo.getUserId();
        // The server event names the ticket as id=3, not by the 77 in the scanned text.
        waitFor(() -> server.state().events().contains("ticket qrcode app=1001 users_id=" + user + " id=3"));
        waitFor(() -> screen(activity) instanceof app.ticket.TicketListFragment && text(activity, "Spa ticket (2 tickets)") != null);
        assertEquals(false, activity.isScanningTicket);
        // the same code again: the user has that ticket already, the server refuses it
        scanFromTicketList(activity);
        waitFor(() -> activity.getString(R.string.dialog_qrcode_exist_error).equals(dialogMessage()));
        // Only one ticket event exists for this user, so the refused second scan left no ticket
        // event in the log; its refusal is seen only through the dialog.
        assertEquals(1, server.state().events().stream().filter(e -> e.startsWith("ticket qrcode app=1001 users_id=" + user + " ")).count());
    }

    /** The ticket list's QR button opens the scanner, which is shown the ticket code 1001.77. */
    static void scanFromTicketList(RootActivityImpl activity) throws Exception {
        waitFor(() -> screen(activity) instanceof app.ticket.TicketListFragment);
        activity.navigateTo("TicketListFragment", "move_qrcode", null);
        Bitmap picture = qr("1001.77");
        boolean[] read = {false};
        waitFor(() -> {
            DecoratedBarcodeView camera = activity.findViewById(R.id.zxing_barcode_scanner);
            return read[0] || camera != null && (read[0] = show(camera, picture));
        });
    }

    /** A full card (30 stamps of three scans on a 5x5 card) gives its completion coupon and a rank up; the new card keeps the other 5 and explains the new rank, and the coupon is in the user's list, valid for its term, and is used from there. */
    @Test
    public void fullCardGivesItsCouponAndARankUp() throws Exception {
        RootActivityImpl activity = launch();
        tapHome(activity, NavigationButton.MoveType.MOVE_STAMP);
        waitFor(() -> activity.findViewById(R.id.stamp_linear) != null && ((ViewGroup) activity.findViewById(R.id.stamp_linear)).getChildCount() > 2);
        // Three scans of ten stamps give totals of 10, 20 and 30, which the event string below
        // expects through total=i * 10.
        for (int i = 1; i <= 3; i++) {
            activity.navigateTo("StampFragment", "move_qrcode", null);
            Bitmap picture = qr("1001.1");
            boolean[] read = {false};
            waitFor(() -> {
                DecoratedBarcodeView camera = activity.findViewById(R.id.zxing_barcode_scanner);
                return read[0] || camera != null && (read[0] = show(camera, picture));
            });
            String added = "stamp add app=1001 users_id=" + RootActivityImpl.memberInfo.getUserId() + " qrcode_id=1 quantity=10 total=" + i * 10;
            // before is the count held prior to this scan (0, 10, then 20). The wait accepts any
            // change rather than exactly i * 10, so the third scan still passes when the card has
            // already rolled over to a new one.
            int before = (i - 1) * 10;
            // back on the card, which has taken the new stamps (once full, it may be the next card already) before the user scans again
            waitFor(() -> server.state().events().contains(added) && activity.getSupportFragmentManager().findFragmentByTag("QRCodeCameraFragment") == null
                    && RootActivityImpl.stampCard.getAuthorCount() != before);
        }
        // the last slot's stamp animation ends: the card is completed on the server
        String user = RootActivityImpl.memberInfo.getUserId();
        waitFor(() -> {
            // Each poll advances the main looper's clock by 500 ms, so the last slot's animation
            // can run to its end and the completion can be sent.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            return server.state().events().contains("stamp coupon app=1001 users_id=" + user + " coupons_id=504 rank=bronze");
        });
        // Records the whole second of completion; the wait before the coupon list uses it to make
        // sure the clock has moved past that second.
        long completed = System.currentTimeMillis() / 1000;
        waitFor(() -> activity.getString(R.string.stamp_rank_up, "Bronze").equals(dialogMessage()));
        // Thirty stamps, less the 25 that fill a card (the new card's text below also says 25),
        // leave 5 on the new card.
        waitFor(() -> RootActivityImpl.stampCard.getAuthorCount() == 5);
        assertEquals("bronze", RootActivityImpl.memberInfo.getRankType());
        assertEquals(false, activity.isBackBlocked);
        waitFor(() -> text(activity, "Bronze card: 25 stamps for a coupon and the Silver card.") != null);
        // the card builds itself again 0.8 s after it is back from the scanner; then the user leaves it
        finishBackgroundWork();
        // Checked again after the rebuild, so the rank text must survive the card being built a
        // second time and not come only from the first build.
        waitFor(() -> text(activity, "Bronze card: 25 stamps for a coupon and the Silver card.") != null);
        activity.navigateTo("StampFragment", "move_home", null);
        // the list counts the coupon from the second after it was given (the server's times are whole seconds), as a user's tap comes
        waitFor(() -> System.currentTimeMillis() / 1000 > completed);
        tapHome(activity, NavigationButton.MoveType.MOVE_COUPON);
        waitFor(() -> screen(activity) instanceof jp.gartador.yuzen.fragment.CouponFragment && text(activity, "Free coffee") != null);
        assertNotNull(text(activity, "Stamp card reward"));
        // valid from now for the coupon's three months
        java.util.Calendar end = java.util.Calendar.getInstance();
        end.add(java.util.Calendar.MONTH, 3);
        // Counts whole days from now to the same moment three months ahead, for example 92. The
        // screen's figure may be one lower, depending on its rounding and when it read the clock,
        // so both values are accepted below.
        long days = (end.getTimeInMillis() - System.currentTimeMillis()) / 86400000L;
        assertNull(text(activity, activity.getString(R.string.coupon_limit_before)));
        String before = activity.getString(R.string.term_unit_before), after = activity.getString(R.string.term_unit_after);
        assertTrue(text(activity, before + days + after) != null || text(activity, before + (days - 1) + after) != null);
        // used from its detail: a tap answered no uses nothing, the next answered yes uses it once
        tapRow(activity, "Stamp card reward");
        waitFor(() -> screen(activity) instanceof jp.gartador.yuzen.fragment.CouponDetailFragment && text(activity, "A free dessert for a full stamp card.") != null);
        // useCoupon(false) answers no and must leave no use event; useCoupon(true) answers yes.
        // The wait below then requires exactly one use of coupons_id=504 for this user.
        jp.gartador.yuzen.fragment.CouponListTest.useCoupon(activity, false);
        jp.gartador.yuzen.fragment.CouponListTest.useCoupon(activity, true);
        waitFor(() -> server.state().events().stream().filter(e -> e.startsWith("coupon use app=1001 users_id=" + user + " ") && e.endsWith("coupons_id=504")).count() == 1);
        // the used stamp's animation ends on the list, which no longer has the coupon
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        waitFor(() -> screen(activity) instanceof jp.gartador.yuzen.fragment.CouponFragment && text(activity, "Free coffee") != null);
        assertNull(text(activity, "Stamp card reward"));
    }

    @Test
    public void codeOfAnotherAppIsRefusedWithoutAskingTheServer() throws Exception {
        // Counts the events before the scan. An equal count afterwards means the app rejected the
        // code itself, and the server recorded nothing new.
        long events = asked();
        RootActivityImpl activity = scan("2002,1");
        waitFor(() -> activity.getString(R.string.dialog_qrcode_exist_error).equals(dialogMessage()));
        assertEquals(events, asked());
    }

    @Test
    public void serverRefusesAnUnknownCode() throws Exception {
        long events = asked();
        RootActivityImpl activity = scan("1001.99");
        // The same exist-error message is expected here as for a code of another app.
        waitFor(() -> activity.getString(R.string.dialog_qrcode_exist_error).equals(dialogMessage()));
        assertEquals(events, asked());
    }

    /** Runs the main looper with the clock (and real time for the network) until the check holds. */
    static void pass(Check check) throws InterruptedException {
        // Runs at most 400 rounds. Each round advances the looper's clock by 100 ms and sleeps 25
        // ms of real time so network threads can answer: about 10 s of real time and 40 s of clock
        // time before giving up.
        for (int i = 0; i < 400 && !check.ok(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(25);
        }
        // The check runs once more after the loop, so a condition met in the last round still
        // passes; otherwise the test fails with "timed out".
        assertEquals("timed out", true, check.ok());
    }

    /** A touch of n fingers (pointer i at x 100 + 20i), as the stamp device's feet touch the screen. */
    static MotionEvent fingers(long down, long time, int action, int n) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids run from 0 to n - 1, matching the pointer index that the callers shift
            // into the action.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // For n = 5 the points are x 100, 120, 140, 160, 180 and y 150, 165, 150, 165, 150, so
            // no two fingers share a spot.
            coords[i].x = 100 + 20 * i;
            coords[i].y = 150 + 15 * (i % 2);
            coords[i].size = 0.2f;
            coords[i].pressure = 1f;
        }
        // Meta state, button state, device id, edge flags and flags are all 0, precision is 1 on
        // both axes, and the source is the touchscreen, so the view receives an ordinary finger
        // touch.
        return MotionEvent.obtain(down, time, action, n, properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** The NEC stamp device pressed on the stamp card (its five feet) adds a StampPlus stamp on the server, and the Echoss SDK logs the touch. */
    @Test
    public void necStampDevicePressAddsAStamp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the installed app's signing certificate, whose hash keys the SDK's form
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // the device plays the stamping sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        RootActivityImpl activity = launch();
        tapHome(activity, NavigationButton.MoveType.MOVE_STAMP);
        // Touching waits for both the device view, which receives the events, and the SDK's auth
        // event, whose svcCd the later log event repeats.
        waitFor(() -> server.state().events().contains("echoss auth svcCd=SVC1001") && activity.findViewById(R.id.necView) != null);
        // frames come with the clock: the stamping effect turns until the press is handed on
        ShadowChoreographer.setPaused(true);
        View device = activity.findViewById(R.id.necView);
        long down = SystemClock.uptimeMillis();
        // The press opens with a single finger at time down.
        device.dispatchTouchEvent(fingers(down, down, MotionEvent.ACTION_DOWN, 1));
        for (int n = 2; n <= 5; n++) {
            // Fingers 2 to 5 land 10 ms apart, from down + 20 to down + 50. The pointer index n -
            // 1 goes into the action's index bits; for example, n = 3 gives ACTION_POINTER_DOWN |
            // 2 << 8. Each event lists every pointer down so far.
            device.dispatchTouchEvent(fingers(down, down + 10 * n, MotionEvent.ACTION_POINTER_DOWN | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT), n));
        }
        for (int n = 5; n >= 2; n--) {
            // Fingers are released in reverse order, finger 5 at down + 250 through finger 2 at
            // down + 280, so all five are down together from down + 50 to down + 250. That
            // five-point contact is what inputDotCnt=5 in the log records.
            device.dispatchTouchEvent(fingers(down, down + 300 - 10 * n, MotionEvent.ACTION_POINTER_UP | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT), n));
        }
        // The last finger lifts at down + 300, which ends the gesture.
        device.dispatchTouchEvent(fingers(down, down + 300, MotionEvent.ACTION_UP, 1));
        String user = RootActivityImpl.memberInfo.getUserId();
        // pass advances the clock each round, which the paused choreographer needs before it draws
        // the stamping effect's frames.
        pass(() -> server.state().events().contains("stamp add app=1001 users_id=" + user + " StampPlus total=1")
                && server.state().events().contains("echoss log svcCd=SVC1001 tchTyp=1 inputDotCnt=5"));
        // The added dialog reports one stamp added and a total of one.
        pass(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && activity.getString(R.string.dialog_qrcode_stamp_added, "1", "1").equals(dialogMessage()));
        // the stamp card shows the stamp, and the stamping effect has closed
        pass(() -> activity.findViewById(R.id.stamp_linear) != null && activity.findViewById(R.id.stamp_linear).findViewWithTag("STAMP_0") != null);
        // Every StampEffectDialog shown during the test must no longer be showing, not only the
        // latest dialog.
        pass(() -> ShadowDialog.getShownDialogs().stream().noneMatch(shown -> shown instanceof StampEffectDialog && shown.isShowing()));
    }
}
