/*
 * Drives leaving a shop. A helper sets the connection info the SDK reads, then
 * NetworkConnectivityReceiver is given a connectivity intent as the system would send. One test
 * checks that the departure row written to log.db carries the shop's coordinates and id, and that
 * the previous shop id is reset. The other checks that a message kept while at the shop becomes a
 * notification only on leaving. Both use await because the log row and the notification are
 * produced off the test thread.
 */
package jp.co.ralnolor.NttO2oSdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

/** Leaving a shop's Wi-Fi: the disconnect log with the shop's place, and the message kept for it. */
@RunWith(RobolectricTestRunner.class)
public class DisconnectTest extends SdkTestSupport {

    /**
     * Passing null leaves the new WifiInfo without an SSID or BSSID, which the SDK then sees as
     * joined to no network.
     */
    private void join(String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID(bssid);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private void connectivityChanged() {
        // The receiver is called directly with the action it handles, not delivered through the
        // system.
        new NetworkConnectivityReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private String logOf(String code) {
        // Returns null both when log.db was never created and when no row has the code, so await
        // can poll before the first log is written.
        if (!app.getDatabasePath("log.db").exists()) return null;
        // Opening read-only and closing in finally keeps the test from holding open the database
        // the SDK writes to.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("log.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("select LogData from kpi_table where Code=?", new String[] {code})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    @Test
    public void leavingAShopLogsItsPlaceAndForgetsIt() throws Exception {
        syncApids();
        NttO2oKpi.enableLog(app, true);
        join("\"YUZEN-SHOP\"", "aa:bb:cc:00:00:03");
        // 3 is the shop id that the synced list gives this SSID and BSSID pair.
        assertEquals(3, NttO2oWifi.getCurrentShopId(app));

        join(null, null);
        connectivityChanged();
        await(() -> logOf("UCW1") != null);
        // LogData is ten comma-separated fields; here only the fourth to sixth are filled:
        // latitude, longitude and shop id 3.
        assertEquals(",,,35.7101,139.8107,3,,,,", logOf("UCW1"));
        // After leaving, the stored previous shop id reads -10000.
        assertEquals(-10000, SdkPreferences.getPrevShopId(app));
    }

    @Test
    public void aMessageKeptForTheShopIsShownWhenLeaving() throws Exception {
        // The message for shop 3 is put on the server before the sync so the fetch below finds it.
        part().addMessage(3, 2, "またのご来店をお待ちしています", "https://localhost/news/3", 0, 0);
        syncApids();
        join("\"YUZEN-SHOP\"", "aa:bb:cc:00:00:03");
        NttO2oWifi.getMessage(app, Activity.class);
        // A fetch while still at the shop only stores the message as pending, which is why no
        // notification exists yet.
        await(() -> SdkPreferences.getPendingMessage(app) != null);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());

        join(null, null);
        connectivityChanged();
        await(() -> shadowOf(nm).size() == 1);
        assertEquals("またのご来店をお待ちしています", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
        // The pending message is cleared once it has been shown.
        assertEquals(null, SdkPreferences.getPendingMessage(app));
    }
}
