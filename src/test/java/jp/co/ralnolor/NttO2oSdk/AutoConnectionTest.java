/*
 * Robolectric tests of starting and stopping automatic Wi-Fi connection through NttO2oWifi,
 * observed through the shadow WifiManager's registered networks and the services the app starts
 * and stops. configured lists the registered networks as SSID/priority. startPeriodicCheck turns
 * on the periodic check and runs the AutoWiFiService it starts. The static flag
 * AutoWiFiService.enablingWifi is polled to see the check begin and end. ScanTakesAMoment and
 * stationInRangeOfTheNextScan stage a device whose scan results and connection appear only after
 * Wi-Fi is turned on.
 */
package jp.co.ralnolor.NttO2oSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowWifiInfo;

/** Starting and stopping automatic connection. */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectionTest extends SdkTestSupport {

    private WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    private List<String> configured() {
        List<String> ssids = new ArrayList<>();
        // Each entry is the stored SSID, which keeps its quotes, then "/" and the priority.
        for (WifiConfiguration c : wifi().getConfiguredNetworks()) ssids.add(c.SSID + "/" + c.priority);
        return ssids;
    }

    @Test
    public void withoutPresetTheSsidServiceIsStartedAndStopped() {
        NttO2oWifi.startAutoConnection(app);
        assertTrue(NttO2oWifi.isAutoConnection(app));
        // getNextStartedService removes the intent from the queue, so each started service is seen
        // once.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SSIDService.class.getName(), started.getComponent().getClassName());

        NttO2oWifi.stopAutoConnection(app);
        assertFalse(NttO2oWifi.isAutoConnection(app));
        assertEquals(SSIDService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theServiceKeepsRunningWhileOtherWifiAutoConnectIsOn() {
        NttO2oWifi.startAutoConnectionEtcwifi(app);
        NttO2oWifi.startAutoConnection(app);
        NttO2oWifi.stopAutoConnection(app);
        // No stop is queued: the SSID service keeps running while the other Wi-Fi auto connect
        // still needs it.
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void withPresetTheStationNetworksAreRegisteredAndRemoved() throws Exception {
        // The steps run in order: Wi-Fi on, syncApids, then the preset flag, all before automatic
        // connection starts.
        wifi().setWifiEnabled(true);
        syncApids();
        NttO2oUtil.setPresetFlg(app, true);

        NttO2oWifi.startAutoConnection(app);
        // With the preset flag set, the single station is registered at priority 99999, and
        // stopping removes it again.
        assertEquals("[\"HIKARI-STATION\"/99999]", configured().toString());
        NttO2oWifi.stopAutoConnection(app);
        assertTrue(configured().isEmpty());

        // other Wi-Fi spots rank below the stations, by their own priority
        NttO2oWifi.startAutoConnectionEtcwifi(app);
        assertEquals("[\"YUZEN-SHOP\"/99998, \"YUZEN-FREE\"/99997]", configured().toString());
    }

    @Test
    public void withWifiOffNothingIsRegisteredAndThePresetIsDropped() throws Exception {
        syncApids();
        NttO2oUtil.setPresetFlg(app, true);
        wifi().setWifiEnabled(false);
        NttO2oWifi.startAutoConnection(app);
        assertTrue(configured().isEmpty());
        // With Wi-Fi off, starting registers nothing and clears the preset flag.
        assertFalse(NttO2oUtil.getPresetFlg(app));
    }

    /** The periodic check that the host app turns on, run as the system runs the service it starts. */
    private ServiceController<AutoWiFiService> startPeriodicCheck() {
        NttO2oWifi.onWifiCapabilityInterval(app);
        Intent started = shadowOf(app).getNextStartedService();
        // Skips any other services started on the way until the intent for AutoWiFiService turns
        // up.
        while (!started.getComponent().getClassName().equals(AutoWiFiService.class.getName())) {
            started = shadowOf(app).getNextStartedService();
        }
        // The service is built with the intent the app started, then created and given
        // onStartCommand with flags 0 and start id 1, as the system would.
        return Robolectric.buildService(AutoWiFiService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void aWifiThatDoesNotComeOnEndsThePeriodicCheck() throws Exception {
        NttO2oWifi.startAutoConnection(app);
        // A small timeout, so that the wait for Wi-Fi to come on gives up quickly.
        SdkPreferences.setSsidServiceTimeout(app, 100);
        wifi().setWifiEnabled(false);
        // the device does not turn Wi-Fi on
        shadowOf(wifi()).setWifiModifiable(false);
        ServiceController<AutoWiFiService> service = startPeriodicCheck();
        // Waiting first for the flag to rise and then for it to fall shows that the check tried to
        // turn Wi-Fi on and then gave up.
        await(() -> AutoWiFiService.enablingWifi);
        await(() -> !AutoWiFiService.enablingWifi);
        assertFalse(wifi().isWifiEnabled());
        service.destroy();
    }

    /** A device's scan: its results come a moment after it starts; until then the earlier ones are read. */
    @Implements(WifiManager.class)
    public static class ScanTakesAMoment extends ShadowWifiManager {
        /**
         * The time the last scan started, or 0 before any scan. It is volatile because the
         * service's threads write it while the test thread polls it.
         */
        static volatile long scanStarted;
        static List<ScanResult> found;

        @Implementation
        protected boolean startScan() {
            scanStarted = System.currentTimeMillis();
            return true;
        }

        @Implementation
        protected List<ScanResult> getScanResults() {
            // Until 300 ms have passed since startScan, the base shadow's earlier results are
            // returned. For example, with a scan at t=1000, a read at 1200 gets the old list and a
            // read at 1300 gets found.
            return scanStarted > 0 && System.currentTimeMillis() - scanStarted >= 300 ? found : super.getScanResults();
        }
    }

    private static ScanResult seen(String ssid, String bssid) {
        ScanResult r = ShadowScanResult.newInstance(ssid, bssid, "[ESS]", -50, 2412);
        // ScanResult.timestamp counts microseconds since boot. Here it is now in microseconds plus
        // 60,000,000, that is 60 s ahead, so the result always reads as fresh.
        r.timestamp = SystemClock.elapsedRealtime() * 1000 + 60_000_000L;
        return r;
    }

    /** Wi-Fi is off, and the station is in range of the scan that turning it on starts, and joinable. */
    private void stationInRangeOfTheNextScan() throws Exception {
        syncApids();
        NttO2oWifi.startAutoConnection(app);
        wifi().setWifiEnabled(false);
        // The fields are static, so an earlier test's scan time is reset here.
        ScanTakesAMoment.scanStarted = 0;
        // The current results are empty, so the station can only come from the delayed scan.
        shadowOf(wifi()).setScanResults(new ArrayList<>());
        ScanTakesAMoment.found = Arrays.asList(seen("HIKARI-STATION", "aa:bb:cc:00:00:01"));
        // the device joins the station once asked to
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is given in quotes, the form WifiInfo reports it in.
        shadowOf(info).setSSID("\"HIKARI-STATION\"");
        shadowOf(info).setBSSID("aa:bb:cc:00:00:01");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi()).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // ConnectivityManager also reports the Wi-Fi network as connected, so the join is seen as
        // complete.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    @Config(shadows = ScanTakesAMoment.class)
    public void thePeriodicCheckJoinsTheStationThatTheScanAfterTurningWifiOnFinds() throws Exception {
        stationInRangeOfTheNextScan();
        ServiceController<AutoWiFiService> service = startPeriodicCheck();
        await(() -> ScanTakesAMoment.scanStarted > 0);
        // Ends on either outcome, so a failed join reaches the assertion below instead of hanging.
        await(() -> !AutoWiFiService.enablingWifi || "\"HIKARI-STATION\"".equals(SdkPreferences.getConnectedSsid(app)));
        assertEquals("\"HIKARI-STATION\"", SdkPreferences.getConnectedSsid(app));
        assertTrue(wifi().isWifiEnabled());
        service.destroy();
    }

    @Test
    @Config(shadows = ScanTakesAMoment.class)
    public void aJoinWithinAMinuteOfTheLastEndsThePeriodicCheck() throws Exception {
        stationInRangeOfTheNextScan();
        // A last connection time of now puts the next join within one minute of it.
        SdkPreferences.setLastConnectionTime(app, System.currentTimeMillis());
        ServiceController<AutoWiFiService> service = startPeriodicCheck();
        await(() -> ScanTakesAMoment.scanStarted > 0);
        // the station is joined, but its log-in is not started again so soon
        await(() -> !AutoWiFiService.enablingWifi);
        assertTrue(wifi().isWifiEnabled());
        service.destroy();
    }
}
