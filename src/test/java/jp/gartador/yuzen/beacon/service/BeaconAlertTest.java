package jp.gartador.yuzen.beacon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.alert.AlertReceiver;
import app.beacon.BeaconParser;
import app.data.TimestampedEntry;
import jp.gartador.yuzen.RootActivityImpl;

/** Beacon (job 48): scan record parsing, the scan service's clients, and the alert that opens the app. */
@RunWith(RobolectricTestRunner.class)
public class BeaconAlertTest {
    static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    /** An iBeacon advertisement: flags, then the Apple manufacturer block with UUID, major, minor, power. */
    static byte[] record(int major, int minor, int power) {
        byte[] r = new byte[31];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, r, 0, head.length);
        String hex = UUID.replace("-", "");
        for (int i = 0; i < 16; i++) {
            r[9 + i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        r[25] = (byte) (major >> 8);
        r[26] = (byte) major;
        r[27] = (byte) (minor >> 8);
        r[28] = (byte) minor;
        r[29] = (byte) power;
        return r;
    }

    @Test
    public void parserReadsUuidMajorMinorAndPower() {
        TimestampedEntry entry = new BeaconParser().parseRecord(record(0x0102, 7, -59));
        assertEquals(UUID, entry.getLabel());
        assertEquals("258", entry.getValue());
        assertEquals("7", entry.getExtra());
        assertEquals(-59, entry.getCount());

        assertNull(new BeaconParser().parseRecord(new byte[20]));
    }

    @Test
    public void serviceHandsScannedBeaconsToItsClients() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        iBeaconService service = Robolectric.buildService(iBeaconService.class).create().get();

        assertNull(service.onBind(new Intent("some.other.action")));
        IBinder binder = service.onBind(new Intent(iBeaconServiceInterface.class.getName()));
        final List<String> seen = new ArrayList<>();
        iBeaconServiceInterface.Stub.asInterface(binder).register(new iBeaconServiceCallback.Stub() {
            @Override
            public void onBeaconDetected(String uuid, String major, String minor, int rssi, int txPower) {
                seen.add(uuid + "/" + major + "/" + minor + "/" + rssi + "/" + txPower);
            }
        });

        Set<BluetoothAdapter.LeScanCallback> scans = shadowOf(adapter).getLeScanCallbacks();
        for (int i = 0; i < 50 && scans.isEmpty(); i++) {
            Thread.sleep(50);
            scans = shadowOf(adapter).getLeScanCallbacks();
        }
        scans.iterator().next().onLeScan(null, -70, record(1, 2, -59));

        assertEquals(1, seen.size());
        assertEquals(UUID + "/1/2/-70/-59", seen.get(0));
    }

    @Test
    public void alertOpensTheAppOnTheBeacon() {
        Application app = RuntimeEnvironment.getApplication();
        new AlertReceiver().onReceive(app, new Intent().putExtra("message", "Welcome to the shop")
                .putExtra("UUID", UUID + "1"));
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(iBeaconAlertDialogActivity.class.getName(), alert.getComponent().getClassName());

        iBeaconAlertDialogActivity activity = Robolectric.buildActivity(iBeaconAlertDialogActivity.class, alert).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Welcome to the shop", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(RootActivityImpl.class.getName(), open.getComponent().getClassName());
        assertEquals(UUID + "1", open.getStringExtra("UUID"));
        assertTrue(activity.dialogHandled);
    }
}
