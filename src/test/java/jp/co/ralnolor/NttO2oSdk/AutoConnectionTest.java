package jp.co.ralnolor.NttO2oSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Starting and stopping automatic connection. */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectionTest extends SdkTestSupport {

    private WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    private List<String> configured() {
        List<String> ssids = new ArrayList<>();
        for (WifiConfiguration c : wifi().getConfiguredNetworks()) ssids.add(c.SSID + "/" + c.priority);
        return ssids;
    }

    @Test
    public void withoutPresetTheSsidServiceIsStartedAndStopped() {
        NttO2oWifi.startAutoConnection(app);
        assertTrue(NttO2oWifi.isAutoConnection(app));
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
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void withPresetTheStationNetworksAreRegisteredAndRemoved() throws Exception {
        wifi().setWifiEnabled(true);
        syncApids();
        NttO2oUtil.setPresetFlg(app, true);

        NttO2oWifi.startAutoConnection(app);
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
        assertFalse(NttO2oUtil.getPresetFlg(app));
    }

    /** The periodic check that the host app turns on, run as the system runs the service it starts. */
    private ServiceController<AutoWiFiService> startPeriodicCheck() {
        NttO2oWifi.onWifiCapabilityInterval(app);
        Intent started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(AutoWiFiService.class.getName())) {
            started = shadowOf(app).getNextStartedService();
        }
        return Robolectric.buildService(AutoWiFiService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void aWifiThatDoesNotComeOnEndsThePeriodicCheck() throws Exception {
        NttO2oWifi.startAutoConnection(app);
        SdkPreferences.setSsidServiceTimeout(app, 100);
        wifi().setWifiEnabled(false);
        // the device does not turn Wi-Fi on
        shadowOf(wifi()).setWifiModifiable(false);
        ServiceController<AutoWiFiService> service = startPeriodicCheck();
        await(() -> AutoWiFiService.enablingWifi);
        await(() -> !AutoWiFiService.enablingWifi);
        assertFalse(wifi().isWifiEnabled());
        service.destroy();
    }
}
