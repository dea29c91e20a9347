package app.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.ui.NavigationButton;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.fragment.ContentScreens;
import scanner.BarcodeScannerView;

/** Job 16 (and the QR way of job 15): scan a stamp QR code, the server checks it and adds the stamps. */
@RunWith(RobolectricTestRunner.class)
public class QrStampJobTest extends ContentScreens {

    static Bitmap qr(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) pixels[y * 200 + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        }
        return Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888);
    }

    /** Opens the scanner as the stamp card's QR button does and shows it the picture. */
    static RootActivityImpl scan(String text) throws Exception {
        RootActivityImpl activity = launch();
        activity.navigateTo("StampFragment", "move_qrcode", null);
        Bitmap picture = qr(text);
        // shown once: the code is read once, and the scanner closes after the stamp is added
        boolean[] read = {false};
        waitFor(() -> {
            BarcodeScannerView camera = activity.findViewById(R.id.zxing_barcode_scanner);
            return read[0] || camera != null && (read[0] = camera.scan(picture));
        });
        return activity;
    }

    static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog == null ? null : String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    @Test
    public void scannedStampCodeAddsTheStampsOnTheServer() throws Exception {
        RootActivityImpl activity = scan("1001.1");
        String user = RootActivityImpl.memberInfo.getUserId();
        waitFor(() -> server.state().events().contains("stamp add app=1001 users_id=" + user + " qrcode_id=1 quantity=10 total=10"));
        waitFor(() -> activity.getString(R.string.dialog_qrcode_stamp_added, "10", "10").equals(dialogMessage()));
        // back from the scanner
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("QRCodeCameraFragment"));
    }

    /** Job 15: the stamp card from the app's start, a stamp QR code scanned from its QR button, the card shows the stamps. */
    @Test
    public void stampCardShowsTheStampsOfACodeScannedFromIt() throws Exception {
        RootActivityImpl activity = launch();
        activity.navigateTo("TopFragment", "move_stamp", null);
        // the card, its count bar and the QR button (the third view of the card's column)
        waitFor(() -> activity.findViewById(R.id.stamp_linear) != null && ((ViewGroup) activity.findViewById(R.id.stamp_linear)).getChildCount() > 2);
        ViewGroup column = activity.findViewById(R.id.stamp_linear);
        assertEquals(null, column.findViewWithTag("STAMP_0"));
        column.getChildAt(2).performClick();
        Bitmap picture = qr("1001.1");
        boolean[] read = {false};
        waitFor(() -> {
            BarcodeScannerView camera = activity.findViewById(R.id.zxing_barcode_scanner);
            return read[0] || camera != null && (read[0] = camera.scan(picture));
        });
        // back on the card: ten stamps drawn, the tenth too, and no eleventh
        waitFor(() -> activity.findViewById(R.id.stamp_linear) != null && activity.findViewById(R.id.stamp_linear).findViewWithTag("STAMP_9") != null);
        View card = activity.findViewById(R.id.stamp_linear);
        assertEquals(null, card.findViewWithTag("STAMP_10"));
        assertEquals(10, RootActivityImpl.cookieStore.getAuthorCount());
    }

    /** Job 16 to job 18: a ticket's QR code scanned from the ticket list gives the user that ticket (QRCODE_TICKET_REQUEST). */
    @Test
    public void ticketCodeScannedFromTheTicketListAddsTheTicket() throws Exception {
        RootActivityImpl activity = launch();
        activity.navigateTo("FooterFragment", "move_ticket", null);
        scanFromTicketList(activity);
        String user = RootActivityImpl.memberInfo.getUserId();
        waitFor(() -> server.state().events().contains("ticket qrcode app=1001 users_id=" + user + " id=3"));
        waitFor(() -> screen(activity) instanceof app.ticket.TicketListFragment && text(activity, "Spa ticket (2 tickets)") != null);
        assertEquals(false, activity.isScanningTicket);
        // the same code again: the user has that ticket already, the server refuses it
        scanFromTicketList(activity);
        waitFor(() -> activity.getString(R.string.dialog_qrcode_exist_error).equals(dialogMessage()));
        assertEquals(1, server.state().events().stream().filter(e -> e.startsWith("ticket qrcode app=1001 users_id=" + user + " ")).count());
    }

    /** The ticket list's QR button opens the scanner, which is shown the ticket code 1001.77. */
    static void scanFromTicketList(RootActivityImpl activity) throws Exception {
        waitFor(() -> screen(activity) instanceof app.ticket.TicketListFragment);
        activity.navigateTo("TicketListFragment", "move_qrcode", null);
        Bitmap picture = qr("1001.77");
        boolean[] read = {false};
        waitFor(() -> {
            BarcodeScannerView camera = activity.findViewById(R.id.zxing_barcode_scanner);
            return read[0] || camera != null && (read[0] = camera.scan(picture));
        });
    }

    /** Job 15: a full card (30 stamps of three scans on a 5x5 card) gives its completion coupon and a rank up; the new card keeps the other 5 and explains the new rank, and the coupon is in the user's list. */
    @Test
    public void fullCardGivesItsCouponAndARankUp() throws Exception {
        RootActivityImpl activity = launch();
        tapHome(activity, NavigationButton.MoveType.MOVE_STAMP);
        waitFor(() -> activity.findViewById(R.id.stamp_linear) != null && ((ViewGroup) activity.findViewById(R.id.stamp_linear)).getChildCount() > 2);
        for (int i = 1; i <= 3; i++) {
            activity.navigateTo("StampFragment", "move_qrcode", null);
            Bitmap picture = qr("1001.1");
            boolean[] read = {false};
            waitFor(() -> {
                BarcodeScannerView camera = activity.findViewById(R.id.zxing_barcode_scanner);
                return read[0] || camera != null && (read[0] = camera.scan(picture));
            });
            String added = "stamp add app=1001 users_id=" + RootActivityImpl.memberInfo.getUserId() + " qrcode_id=1 quantity=10 total=" + i * 10;
            waitFor(() -> server.state().events().contains(added) && activity.getSupportFragmentManager().findFragmentByTag("QRCodeCameraFragment") == null);
        }
        // the last slot's stamp animation ends: the card is completed on the server
        String user = RootActivityImpl.memberInfo.getUserId();
        waitFor(() -> {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            return server.state().events().contains("stamp coupon app=1001 users_id=" + user + " coupons_id=504 rank=bronze");
        });
        waitFor(() -> activity.getString(R.string.stamp_rank_up, "Bronze").equals(dialogMessage()));
        waitFor(() -> RootActivityImpl.cookieStore.getAuthorCount() == 5);
        assertEquals("bronze", RootActivityImpl.memberInfo.getRankType());
        assertEquals(false, activity.isBackBlocked);
        waitFor(() -> text(activity, "Bronze card: 25 stamps for a coupon and the Silver card.") != null);
        // the card builds itself again 0.8 s after it is back from the scanner; then the user leaves it
        Thread.sleep(1000);
        waitFor(() -> text(activity, "Bronze card: 25 stamps for a coupon and the Silver card.") != null);
        activity.navigateTo("StampFragment", "move_home", null);
        tapHome(activity, NavigationButton.MoveType.MOVE_COUPON);
        waitFor(() -> screen(activity) instanceof jp.gartador.yuzen.fragment.CouponFragment && text(activity, "Free coffee") != null);
        assertNotNull(text(activity, "Stamp card reward"));
    }

    @Test
    public void codeOfAnotherAppIsRefusedWithoutAskingTheServer() throws Exception {
        int events = server.state().events().size();
        RootActivityImpl activity = scan("2002,1");
        waitFor(() -> activity.getString(R.string.dialog_qrcode_exist_error).equals(dialogMessage()));
        assertEquals(events, server.state().events().size());
    }

    @Test
    public void serverRefusesAnUnknownCode() throws Exception {
        int events = server.state().events().size();
        RootActivityImpl activity = scan("1001.99");
        waitFor(() -> activity.getString(R.string.dialog_qrcode_exist_error).equals(dialogMessage()));
        assertEquals(events, server.state().events().size());
    }
}
