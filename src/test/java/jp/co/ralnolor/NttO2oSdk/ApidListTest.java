/*
 * Tests of the SDK's access-point handling. syncApids from SdkTestSupport fetches the list from
 * the server into the local database. The tests then read it back through NttO2oMgrApid's
 * asynchronous queries, match the joined Wi-Fi against it through NttO2oWifi, and look up stored
 * locations. The joined network is set on Robolectric's WifiManager shadow, and callback results
 * go into small final arrays that await polls.
 */
package jp.co.ralnolor.NttO2oSdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;

/** The access point list fetched from the server into wifi.db, and the shop of the joined Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class ApidListTest extends SdkTestSupport {

    private List<Integer> idsInDb() throws Exception {
        // The anonymous listener can write only to final locals, hence the list and the one-slot
        // array that await watches.
        final List<Integer> ids = new ArrayList<>();
        final boolean[] done = new boolean[1];
        NttO2oMgrApid.getApidListFromDB(app, new NttO2oMgrApid.DBResultListner() {
            public void OnSuccess(ApidInfo[] rets) {
                // A null result counts as an empty list. A failure also ends the wait, leaving the
                // list empty so that the size assertions fail.
                if (rets != null) for (ApidInfo r : rets) ids.add(r.ID);
                done[0] = true;
            }
            public void OnFailure(Throwable e) { done[0] = true; }
        });
        await(() -> done[0]);
        return ids;
    }

    private void join(String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // With a null ssid the WifiInfo is left blank, meaning no network is joined.
        if (ssid != null) {
            // SSIDs are passed in quotes, the form WifiInfo reports them in.
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID(bssid);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void syncStoresTheAccessPointsAndTheStationSsids() throws Exception {
        syncApids();
        assertEquals(3, idsInDb().size());
        // The station SSIDs are kept in preferences, apart from the database rows.
        assertEquals("[HIKARI-STATION]", String.valueOf(SdkPreferences.getHikariSsids(app)));
        assertTrue(NttO2oMgrApid.getIdfromApid(app, "ST0001"));
        assertFalse(NttO2oMgrApid.getIdfromApid(app, "ST9999"));
    }

    @Test
    public void anAccessPointDeletedOnTheServerLeavesTheDatabaseAtTheNextSync() throws Exception {
        syncApids();
        // Shop 3 is removed on the server between the two syncs.
        part().deleteShop(3);
        syncApids();
        assertEquals("[1, 2]", idsInDb().toString());
        // Shop 3 is added back after the check so that the server lists it again for later syncs.
        part().addShop(3, "", "YUZEN-SHOP", "aa:bb:cc:00:00:03", 2, "shoppass", 1, 0, 35.7101, 139.8107);
    }

    @Test
    public void theJoinedWifiGivesItsShopId() throws Exception {
        syncApids();
        // The quoted SSID together with the matching BSSID identifies shop 3.
        join("\"YUZEN-SHOP\"", "aa:bb:cc:00:00:03");
        assertEquals(3, NttO2oWifi.getCurrentShopId(app));
    }

    @Test
    public void aListedSsidOnAnotherBssidOrNoWifiGivesTheNoShopCodes() throws Exception {
        syncApids();
        join("\"YUZEN-SHOP\"", "aa:bb:cc:00:00:99");
        // -10001 comes back both for a known SSID on an unknown BSSID and for an unknown SSID;
        // -10000 comes back when no Wi-Fi is joined.
        assertEquals(-10001, NttO2oWifi.getCurrentShopId(app));
        join("\"UNKNOWN\"", "aa:bb:cc:00:00:98");
        assertEquals(-10001, NttO2oWifi.getCurrentShopId(app));
        join(null, null);
        assertEquals(-10000, NttO2oWifi.getCurrentShopId(app));
    }

    @Test
    public void locationOfAShopComesFromTheDatabase() throws Exception {
        syncApids();
        final double[] at = new double[2];
        final boolean[] done = new boolean[1];
        NttO2oMgrApid.getLocationFromBssId(app, "aa:bb:cc:00:00:02", new NttO2oMgrApid.LocationResultListner() {
            public void OnSuccess(jp.co.ralnolor.NttO2oSdk.data.LocationInfo[] rets) {
                // Only the first location returned is checked.
                at[0] = rets[0].latitude;
                at[1] = rets[0].longitude;
                done[0] = true;
            }
            public void OnFailure(Throwable e) { done[0] = true; }
        });
        await(() -> done[0]);
        // Compared within 1e-9 to allow for floating-point storage.
        assertArrayEquals(new double[] {35.6586, 139.7454}, at, 1e-9);
    }

    @Test
    public void anEmptySsidIsRefusedWithoutALookup() throws Exception {
        syncApids();
        final String[] outcome = new String[1];
        // The test waits only for some callback to fire, then checks that it was OnFailure.
        NttO2oMgrApid.getLocationFromSsId(app, "", new NttO2oMgrApid.LocationResultListner() {
            public void OnSuccess(jp.co.ralnolor.NttO2oSdk.data.LocationInfo[] rets) { outcome[0] = "found"; }
            public void OnFailure(Throwable e) { outcome[0] = "refused"; }
        });
        await(() -> outcome[0] != null);
        assertEquals("refused", outcome[0]);
    }
}
