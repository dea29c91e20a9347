/*
 * Covers the station access point. The SDK asks the station for an access point id, which
 * NttO2oPart answers from setStationApId, and getCurrentShopId maps that id to a shop through the
 * synced list. The station id is server state shared by every test, so each test sets it back to
 * an empty string at its end. The login test follows the progress codes that
 * flets_HikariStationConnection reports while opening internet access, first from scratch and then
 * when access is already open.
 */
package jp.co.ralnolor.NttO2oSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

/** The access point id of a FLET'S Hikari Station, and the shop it stands for. */
@RunWith(RobolectricTestRunner.class)
public class FletsStationTest extends SdkTestSupport {

    @Test
    public void theStationAnswersItsApIdAndItsShopIsFound() throws Exception {
        syncApids();
        part().setStationApId("ST0001");
        final String[] apId = new String[1];
        // The one-slot array and the latch carry the callback's value back from whatever thread
        // calls it; the test fails if no answer comes within 20 seconds.
        final CountDownLatch latch = new CountDownLatch(1);
        NttO2oWifi.requestStationId(ssid -> { apId[0] = ssid; latch.countDown(); });
        assertTrue(latch.await(20, TimeUnit.SECONDS));
        assertEquals("ST0001", apId[0]);

        joinStation();
        // The id ST0001 maps to shop 1 in the synced list.
        assertEquals(1, NttO2oWifi.getCurrentShopId(app));
        part().setStationApId("");
    }

    /**
     * Reports the station's SSID and BSSID as the joined network.
     */
    private void joinStation() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"HIKARI-STATION\"");
        shadowOf(info).setBSSID("aa:bb:cc:00:00:01");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void aStationWithoutAnApIdIsAskedAgainButOneWithoutAShopIsNot() throws Exception {
        syncApids();
        joinStation();
        part().setStationApId("");
        // With an empty access point id the result is -10002, and it is asked again on the next
        // call.
        assertEquals(-10002, NttO2oWifi.getCurrentShopId(app));
        part().setStationApId("ST9999");
        // An id that matches no shop gives -10003.
        assertEquals(-10003, NttO2oWifi.getCurrentShopId(app));
        // same access point: the "no shop" answer is kept
        part().setStationApId("ST0001");
        // Because the no-shop result is kept for this access point, a known id set afterwards
        // still gives -10003.
        assertEquals(-10003, NttO2oWifi.getCurrentShopId(app));
        part().setStationApId("");
    }

    @Test
    public void loginToTheStationOpensTheInternetOnceThenFindsItOpen() throws Exception {
        // login runs with a user id set first.
        NttO2oUserid.setID(app, "ORG7");
        final java.util.List<Object> results = new java.util.ArrayList<>();
        flets_HikariStationConnection.connectApResultListner listener = new flets_HikariStationConnection.connectApResultListner() {
            public void onSuccess() { results.add("ok"); }
            public void onFailure(int errorCode) { results.add(errorCode); }
            public void onProgress(int status) { results.add("p" + status); }
        };
        flets_HikariStationConnection.login(app, flets_HikariStationConnection.TRANSPORT_WIFI, listener);
        // Waiting for either success or RESULT_ERROR_LOGIN makes a failed login show up as a wrong
        // list rather than a timeout.
        await(() -> results.contains("ok") || results.contains(flets_HikariStationConnection.RESULT_ERROR_LOGIN));
        // A first login reports progress 100, 101, 103, 104, 105 and 102, then success, and leaves
        // internet access open on the server.
        assertEquals("[p100, p101, p103, p104, p105, p102, ok]", results.toString());
        assertTrue(part().isInternetOpen());

        results.clear();
        flets_HikariStationConnection.login(app, flets_HikariStationConnection.TRANSPORT_WIFI, listener);
        await(() -> results.contains("ok"));
        // With access already open, a second login goes from 101 to 111 and then succeeds.
        assertEquals("[p100, p101, p111, ok]", results.toString());
    }
}
