/*
 * Covers answering yes to the etcDialog20 dialog. The SDK reads the scan results and picks an
 * in-range spot from the synced list. It then adds a WifiConfiguration with the spot's password,
 * enables it and broadcasts the connect result. Before each test the setup turns Wi-Fi on,
 * registers one receiver for results and errors, syncs the list and enables logging. Scan results
 * and the joined network are set before answerYes, so the SDK finds them when it acts. The second
 * test shows a spot that is too weak is skipped with an error and nothing is configured.
 */
package jp.co.ralnolor.NttO2oSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/** "Switch to a Wi-Fi spot?" answered yes: a listed spot is found in the scan results and joined. */
@RunWith(RobolectricTestRunner.class)
public class ScanConnectTest extends SdkTestSupport {

    /**
     * Connect results, in arrival order.
     */
    private final List<Boolean> results = new ArrayList<>();
    /**
     * Error codes from error broadcasts, in arrival order.
     */
    private final List<Integer> errors = new ArrayList<>();
    private WifiManager wifi;

    @Before
    public void setUpWifi() throws Exception {
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // One filter serves both actions; the receiver tells them apart by whether errCode is
        // present.
        IntentFilter f = new IntentFilter(SSIDService.buildConnectResultAction(app));
        f.addAction(NttO2oError.getActionErrorBroadcast(app));
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                // An error intent carries errCode. Any other intent is a result, read with a
                // default of false.
                if (i.hasExtra(NttO2oError.errCode)) errors.add(i.getIntExtra(NttO2oError.errCode, 0));
                else results.add(i.getBooleanExtra("result", false));
            }
        }, f, Context.RECEIVER_NOT_EXPORTED);
        syncApids();
        NttO2oKpi.enableLog(app, true);
    }

    private ScanResult seen(String ssid, String bssid, int level) {
        // Each result has WPA2 PSK capabilities on 2412 MHz with the given signal level.
        ScanResult r = ShadowScanResult.newInstance(ssid, bssid, "[WPA2-PSK-CCMP]", level, 2412);
        // timestamp counts microseconds since boot. Milliseconds times 1000 plus 60,000,000
        // microseconds puts it 60 seconds ahead of now, so the result is never older than the
        // current time.
        r.timestamp = SystemClock.elapsedRealtime() * 1000 + 60_000_000L;
        return r;
    }

    /** The device side of joining: Wi-Fi reports this network as connected. */
    private void deviceJoins(String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        // The COMPLETED supplicant state together with CONNECTED network info makes both
        // WifiManager and ConnectivityManager report the network as joined.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void answerYes() {
        // The bundle holds only the dialog number, which is all getDialogParams needs here; yes is
        // then pressed with a null dialog.
        Bundle dialog = new Bundle();
        dialog.putInt(NttO2oDialog.dialogNumber, NttO2oDialog.DialogNumber.etcDialog20);
        NttO2oDialog.getDialogParams(app, dialog).positiveListener.onClick(null, 0);
    }

    @Test
    public void theListedSpotInRangeIsRegisteredWithItsPasswordAndJoined() throws Exception {
        // OTHER-NET is stronger at -40 but not in the list, so YUZEN-SHOP at -50 is the spot
        // chosen.
        shadowOf(wifi).setScanResults(Arrays.asList(seen("OTHER-NET", "aa:bb:cc:00:00:70", -40),
                seen("YUZEN-SHOP", "aa:bb:cc:00:00:03", -50)));
        // The device reports the join before yes is pressed, so the SDK already sees the network
        // as connected when it looks.
        deviceJoins("\"YUZEN-SHOP\"", "aa:bb:cc:00:00:03");
        answerYes();
        await(() -> results.size() == 1);

        assertTrue(results.get(0));
        WifiConfiguration joined = null;
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) if (c.SSID.equals("\"YUZEN-SHOP\"")) joined = c;
        // The password is stored quoted, which is the form WifiConfiguration uses for a
        // passphrase.
        assertEquals("\"shoppass\"", joined.preSharedKey);
        // The network the SDK enabled is the one it configured.
        assertEquals(Integer.valueOf(joined.networkId), shadowOf(wifi).getLastEnabledNetwork().first);
    }

    @Test
    public void aSpotBelowTheBorderLevelIsNotTriedAndTheUserIsTold() throws Exception {
        // A level of -95 is below the border level, so this spot is not tried.
        shadowOf(wifi).setScanResults(Arrays.asList(seen("YUZEN-FREE", "aa:bb:cc:00:00:02", -95)));
        answerYes();
        await(() -> results.size() == 1 && errors.size() == 1);
        assertFalse(results.get(0));
        // The user is told through otherWifiNone, and no network is left configured.
        assertEquals(NttO2oError.otherWifiNone, (int) errors.get(0));
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }
}
