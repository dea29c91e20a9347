package app.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import scanner.BarcodeScannerView;
import server.StandInServer;

/** Job 16 (and the QR way of job 15): scan a stamp QR code, the server checks it and adds the stamps. */
@RunWith(RobolectricTestRunner.class)
public class QrStampJobTest {

    static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.startForTests();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    interface Check { boolean ok(); }

    static void waitFor(Check check) throws InterruptedException {
        for (int i = 0; i < 1200 && !check.ok(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", check.ok());
    }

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
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class, launcher).setup().get();
        waitFor(() -> activity.isResourceReady);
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
        // a user of its own: the app registers a new one, and the next test starts as a new install too
        java.lang.reflect.Field prefs = app.util.AppPreferences.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        try {
            stampCard();
        } finally {
            prefs.set(null, null);
        }
    }

    private void stampCard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class, launcher).setup().get();
        waitFor(() -> activity.isResourceReady);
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
