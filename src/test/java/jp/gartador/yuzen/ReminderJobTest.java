package jp.gartador.yuzen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Calendar;
import java.util.List;

import app.util.AppPreferences;
import jp.gartador.yuzen.common.method.ReceiveActivity;
import jp.gartador.yuzen.network.service.SleepAlertDialogActivity;
import server.StandInServer;

/** Reservation reminder: 20:00 the day before each reservation; the alarm shows the alert that opens the app. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ReminderJobTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.startForTests();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshPreferences() throws Exception {
        java.lang.reflect.Field prefs = AppPreferences.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    static String reserve(int id, String author, String date) {
        return "<root><id>" + id + "</id><content>Cut</content><author>" + author + "</author><reserve_date>" + date
                + "</reserve_date><reserve_time_start>10:00:00</reserve_time_start><reserve_time_end>11:00:00</reserve_time_end>"
                + "<modified>2026-12-01 10:00:00</modified></root>";
    }

    @Test
    public void reservationSetsTheEveningReminderWhoseAlarmShowsTheAlert() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        for (int i = 0; i < 600 && !activity.isResourceReady; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        // the reservations as RESERVE_REQUEST answers them: staff-made and past ones get no reminder
        activity.onNoticeResult("RESERVE_REQUEST", "<list>" + reserve(1, "user", "2099-01-10")
                + reserve(2, "manage", "2099-01-11") + reserve(3, "user", "2020-01-10") + "</list>", null);

        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        Calendar eve = Calendar.getInstance();
        eve.set(2099, Calendar.JANUARY, 9, 20, 0, 0);
        assertEquals(eve.getTimeInMillis() / 1000, alarms.get(0).triggerAtTime / 1000);

        Intent fired = shadowOf(alarms.get(0).operation).getSavedIntent();
        new ReceiveActivity().onReceive(app, fired);
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(SleepAlertDialogActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("eight_pm_alarm_notify", alert.getStringExtra("reserve_event"));
    }

    @Test
    public void bootOnlyTakesAWakeLock() {
        Application app = RuntimeEnvironment.getApplication();
        new ReceiveActivity().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(lock);
        assertTrue(lock.isHeld());
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
