/*
 * Runs the beacon flow end to end under Robolectric. The test enables the shadowed Bluetooth
 * adapter, routes the app's bind to a real iBeaconService, launches RootActivityImpl from the
 * launcher, and waits until the service is bound, the server's single beacon item has loaded and
 * an LE scan is registered. It then feeds the scan callback advertisements built by record(),
 * checks that exactly one alert activity starts, and presses the alert's positive button. The
 * resulting intent goes back to the running root activity, which must open the beacon's news
 * fragment and report the notice to the server. `server` and `waitFor` come from ContentScreens.
 */
package jp.gartador.yuzen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.yuzen.beacon.service.iBeaconAlertDialogActivity;
import jp.gartador.yuzen.beacon.service.iBeaconService;
import jp.gartador.yuzen.beacon.service.iBeaconServiceInterface;
import jp.gartador.yuzen.fragment.BeaconDialogFragment;
import jp.gartador.yuzen.fragment.ContentScreens;

/** Beacon news: the app scans for the server's beacons, alerts once, and the alert opens the beacon's news. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BeaconNewsJobTest extends ContentScreens {
    /**
     * This is the UUID every built record carries. record() writes its 32 hex digits as 16 bytes.
     */
    static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    /** An iBeacon advertisement of the beacon UUID with this major. */
    static byte[] record(int major) {
        // The 31-byte layout is a fixed header at 0–8, the UUID at 9–24 and the major at 25–26,
        // big-endian. Bytes 27–28 and 30 stay zero, and byte 29 is set to -59.
        byte[] r = new byte[31];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, r, 0, head.length);
        String hex = UUID.replace("-", "");
        // Each pass parses one pair of hex digits. For example, i = 0 takes characters 0–1 into
        // r[9], and i = 15 takes characters 30–31 into r[24].
        for (int i = 0; i < 16; i++) r[9 + i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        // The high byte comes first. Major 1 gives r[25] = 0 and r[26] = 1. Major 258 gives 0x01
        // and 0x02, because the byte cast keeps only the low 8 bits.
        r[25] = (byte) (major >> 8);
        r[26] = (byte) major;
        r[29] = (byte) -59;
        return r;
    }

    @Test
    public void scannedBeaconAlertsAndOpensItsNews() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // The app scans only when the adapter reports itself enabled.
        shadowOf(adapter).setEnabled(true);
        // the scan service that the app binds to
        iBeaconService service = Robolectric.buildService(iBeaconService.class).create().get();
        // Robolectric hands back this binder whenever the app binds to the service component. The
        // binder comes from onBind with an intent named after the interface class.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, iBeaconService.class),
                service.onBind(new Intent(iBeaconServiceInterface.class.getName())));

        // setup() runs the activity through create, start and resume, as a launcher start would.
        ActivityController<RootActivityImpl> controller = Robolectric.buildActivity(RootActivityImpl.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        RootActivityImpl activity = controller.get();
        // All three must hold before scanning: the service is bound, the server's one beacon item
        // has loaded, and a scan callback has been registered.
        waitFor(() -> activity.beaconService != null
                && RootActivityImpl.beaconData.getItems().size() == 1 && !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(1, RootActivityImpl.notifyState.getContents().size());

        // a beacon of another major is not one of the shop's; the shop's beacon alerts once
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getLeScanCallbacks().iterator().next();
        // Major 2 is ignored. Major 1 arrives twice, and the second sighting, at a different RSSI,
        // must not raise a second alert.
        scan.onLeScan(null, -60, record(2));
        scan.onLeScan(null, -60, record(1));
        scan.onLeScan(null, -58, record(1));
        // Idling runs the work that the scan callbacks posted to the main thread, including the
        // alert's start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(iBeaconAlertDialogActivity.class.getName(), alert.getComponent().getClassName());
        // A null second start proves that exactly one alert was raised.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // The alert activity is built from the started intent so that its extras reach it.
        iBeaconAlertDialogActivity dialogActivity = Robolectric.buildActivity(iBeaconAlertDialogActivity.class, alert).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Welcome to the shop", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button makes the dialog activity start an intent aimed at the root
        // activity.
        Intent open = shadowOf(dialogActivity).getNextStartedActivity();

        // newIntent delivers the intent to the already running root activity instead of creating a
        // second one.
        controller.newIntent(open);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("BeaconDialogFragment") != null);
        BeaconDialogFragment news = (BeaconDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BeaconDialogFragment");
        // The major-1 beacon's news opens with BEACON_ID 31. The next wait checks that the server
        // logged a notice for app 1001 with that same ID.
        assertEquals(31, news.getArguments().getInt("BEACON_ID"));
        waitFor(() -> server.state().events().stream().anyMatch(e -> e.contains("beacon notice app=1001") && e.contains("beacon_id=31")));
    }
}
