/*
 * Exercises NttO2oKpi's log. addLog writes a row to kpi_table in log.db only while logging is
 * enabled. sendLog hands rows to log_LogSender, which posts them to up to three log servers and
 * marks delivery per row in ServerUrl0 to ServerUrl2. A row is deleted only once every set server
 * has it. Assertions compare the database with the lines NttO2oPart records as received. The last
 * test checks that NttO2oUtil.initialize moves server settings once.
 */
package jp.co.ralnolor.NttO2oSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The KPI log: kept in log.db while logging is on, sent to each log server, deleted once all have it. */
@RunWith(RobolectricTestRunner.class)
public class KpiLogTest extends SdkTestSupport {

    private String[] rows(String columns) {
        // Returns each row's chosen columns joined with "|" in ID order, e.g.
        // "GCS|,,,35.1,139.2,3,,,," for Code and LogData. The array is empty when log.db does not
        // exist yet.
        if (!app.getDatabasePath("log.db").exists()) return new String[0];
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("log.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("select " + columns + " from kpi_table order by ID", null)) {
            String[] out = new String[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                StringBuilder sb = new StringBuilder();
                // A SQL null column comes back as a null String, which StringBuilder appends as
                // "null".
                for (int j = 0; j < c.getColumnCount(); j++) sb.append(j == 0 ? "" : "|").append(c.getString(j));
                out[i] = sb.toString();
            }
            return out;
        } finally {
            db.close();
        }
    }

    private boolean sending() throws Exception {
        // Reads log_LogSender's private sending flag by reflection, so a test can wait until a
        // send round has ended and not only until a column changes.
        java.lang.reflect.Field f = log_LogSender.class.getDeclaredField("sending");
        f.setAccessible(true);
        return f.getBoolean(log_LogSender.getInstance(app));
    }

    @Test
    public void aLogIsKeptThenSentAndDeleted() throws Exception {
        NttO2oUserid.setID(app, "ORG7");
        NttO2oKpi.enableLog(app, true);
        NttO2oKpi.addLog(app, "GCS", "", "", "", "35.1", "139.2", "3", "", "", "", "");
        // The ten values after the code are joined with commas into LogData.
        assertEquals("GCS|,,,35.1,139.2,3,,,,", rows("Code, LogData")[0]);

        // Counting the server's lines before the send lets the test pick out exactly the line this
        // send added.
        int before = part().logRows().size();
        NttO2oKpi.sendLog(app);
        await(() -> rows("ID").length == 0);
        String sent = part().logRows().get(before);
        // The received line holds the code, the id from getID, "Android" and then the LogData
        // fields.
        assertTrue(sent, sent.contains(",GCS," + NttO2oUserid.getID(app) + ",Android,,,,35.1,139.2,3,,,,"));
    }

    @Test
    public void nothingIsKeptWhileLoggingIsOff() {
        NttO2oKpi.enableLog(app, false);
        NttO2oKpi.addLog(app, "GCS", "", "", "", "", "", "3", "", "", "", "");
        assertEquals(0, rows("ID").length);
    }

    @Test
    public void aRowStaysUntilEveryServerHasItAndNoServerGetsItTwice() throws Exception {
        NttO2oUserid.setID(app, "ORG7");
        NttO2oKpi.enableLog(app, true);
        // Server 2 gets server 1's URL with "putlog" replaced by "missing", a path this server
        // refuses.
        NttO2oKpi.setLogServer2(app, NttO2oKpi.getLogServer1(app).replace("putlog", "missing"));
        NttO2oKpi.addLog(app, "MSG1", "5", "", "", "", "", "", "", "", "", "");
        int before = part().logRows().size();

        NttO2oKpi.sendLog(app);
        // delivered to server 1, refused by server 2, nothing to do for the unset server 3
        await(() -> "1|0|1".equals(rows("ServerUrl0, ServerUrl1, ServerUrl2")[0]) && !sending());
        // Only server 1 recorded the row.
        assertEquals(before + 1, part().logRows().size());

        // Pointing server 2 at the working URL lets the retry deliver. Server 1 already has a 1
        // and gets nothing, so the count grows by exactly one.
        NttO2oKpi.setLogServer2(app, NttO2oKpi.getLogServer1(app));
        NttO2oKpi.sendLog(app);
        await(() -> rows("ID").length == 0);
        assertEquals(before + 2, part().logRows().size());
    }

    @Test
    public void firstInitializeMovesServersOfTheEarlierHostToTheCurrentOne() {
        // Server 3 is left unset by passing null.
        NttO2oKpi.setLogServers(app, "https://old.localhost/ph1/putlog", "https://localhost:18443/own/log", null);
        NttO2oUtil.initialize(app);
        // Server 1, on the earlier host, is replaced by KPI_SDK_SERVER_URL, while server 2, on
        // another host, is kept.
        assertEquals(NttO2oKpi.KPI_SDK_SERVER_URL, NttO2oKpi.getLogServer1(app));
        assertEquals("https://localhost:18443/own/log", NttO2oKpi.getLogServer2(app));

        // done once: a later start keeps what the host set
        NttO2oKpi.setLogServer1(app, "https://old.localhost/ph1/putlog");
        NttO2oUtil.initialize(app);
        // The move is done only once, so the second initialize leaves the value the host set.
        assertEquals("https://old.localhost/ph1/putlog", NttO2oKpi.getLogServer1(app));
    }
}
