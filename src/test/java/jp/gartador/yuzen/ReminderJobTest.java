/*
 * Tests reservations and their evening reminders. One test saves and removes a reservation through
 * the home screen's date picker and editor. Another saves reservations through navigateTo and
 * follows the alarm chain by firing each alarm into ReceiveActivity. The last checks that a boot
 * broadcast only takes a wake lock. The static reserve list is replaced before each test. views()
 * and buttons() walk the screen's view tree depth first, so button indexes follow layout order.
 * Alarm times are compared to the second against the eve's 20:00:00.
 */
package jp.gartador.yuzen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.model.ReserveParser;
import app.util.AppPreferences;
import jp.gartador.yuzen.common.method.ReceiveActivity;
import jp.gartador.yuzen.fragment.ContentScreens;
import jp.gartador.yuzen.fragment.ReserveEditFragment;
import jp.gartador.yuzen.fragment.TopFragment;
import jp.gartador.yuzen.network.service.SleepAlertDialogActivity;

/**
 * Reservations: a day's reservation from the home screen's history button (the "hospital" top-right
 * button; the day from its date picker), saved and removed on the server; the 20:00 reminder the day before
 * each one the server lists.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ReminderJobTest extends ContentScreens {

    @Before
    public void noReservationsYet() {
        // reminderReserves is static and so outlives a test. A fresh parser starts the count at
        // zero, and getReserves() stays null until the app loads the server's list, which the
        // waits rely on.
        RootActivityImpl.reminderReserves = new ReserveParser();
    }

    /**
     * The walk is pre-order and depth first and includes the root itself, so index 0 is the first
     * match in layout order.
     */
    static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    static List<ImageButton> buttons(RootActivityImpl activity) {
        return views(screen(activity).getView(), ImageButton.class, new ArrayList<ImageButton>());
    }

    /**
     * Unlike the push tests, this matches only at the start of an event.
     */
    static boolean recorded(String event) {
        return server.state().events().stream().anyMatch(e -> e.startsWith(event));
    }

    static int reserves() {
        // A list not loaded yet counts as zero reservations.
        return RootActivityImpl.reminderReserves.getReserves() == null ? 0 : RootActivityImpl.reminderReserves.getReserves().size();
    }

    @Test
    public void historyButtonOfAHospitalAppSavesAndRemovesTheDaysReservation() throws Exception {
        // a hospital app: no ticket mode, the top-right button "hospital"
        java.util.Map<String, String> sections = server.state().app("1001").sections;
        String apps = sections.get("apps");
        sections.put("apps", apps.replace("<ticket_flag>1</ticket_flag>", "<ticket_flag>0</ticket_flag>"));
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setTopRightButton("1001", "hospital");
        RootActivityImpl activity;
        try {
            activity = launch();
        } finally {
            sections.put("apps", apps);
        }
        waitFor(() -> screen(activity) instanceof TopFragment && RootActivityImpl.reminderReserves.getReserves() != null);
        // tomorrow (the day after, once this evening's 20:00 is near): its reminder is the eve's 20:00, still to come
        Calendar day = Calendar.getInstance();
        // The day is chosen so that its eve's 20:00 is still ahead. At 10:00 it is tomorrow, with
        // the reminder tonight at 20:00. At 19:30 it is the day after, with the reminder tomorrow
        // at 20:00, so a reminder never lands within the hour.
        day.add(Calendar.DATE, day.get(Calendar.HOUR_OF_DAY) < 19 ? 1 : 2);
        pickDay(activity, day);

        // only spaces: the editor sends nothing
        EditText content = views(screen(activity).getView(), EditText.class, new ArrayList<EditText>()).get(0);
        // Spaces only must not save anything. The later count of exactly one with content
        // "Checkup" proves this first click sent nothing.
        content.setText("   ");
        // In this editor, button 0 saves and button 1 removes.
        buttons(activity).get(0).performClick();
        content.setText("Checkup");
        buttons(activity).get(0).performClick();
        waitFor(() -> reserves() == 1 && screen(activity) instanceof TopFragment);
        assertEquals("Checkup", RootActivityImpl.reminderReserves.getReserves().get(0).getContent());
        assertTrue(recorded("reserve add app=1001"));
        // Exactly one alarm is expected. Dividing by 1000 drops the milliseconds that
        // Calendar.getInstance carried into eve.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
        Calendar eve = (Calendar) day.clone();
        eve.add(Calendar.DATE, -1);
        eve.set(Calendar.HOUR_OF_DAY, 20);
        eve.set(Calendar.MINUTE, 0);
        eve.set(Calendar.SECOND, 0);
        assertEquals(1, alarms.size());
        assertEquals(eve.getTimeInMillis() / 1000, alarms.get(0).triggerAtTime / 1000);

        // opened again on that day, the editor holds the saved reservation and can remove it
        pickDay(activity, day);
        content = views(screen(activity).getView(), EditText.class, new ArrayList<EditText>()).get(0);
        assertEquals("Checkup", content.getText().toString());
        // Removal must empty the list and log a remove call to the server.
        buttons(activity).get(1).performClick();
        waitFor(() -> reserves() == 0 && screen(activity) instanceof TopFragment);
        assertTrue(recorded("reserve remove app=1001"));
    }

    /** Taps the history button and picks the day in its date picker: the day's editor opens. */
    static void pickDay(RootActivityImpl activity, Calendar day) throws InterruptedException {
        // "button3" is the tag of the history button on the home screen. The picker is used only
        // once it is showing.
        screen(activity).getView().findViewWithTag("button3").performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> screen(activity) instanceof ReserveEditFragment);
        // The date is formatted with the US locale so the expected digits are ASCII whatever the
        // default locale is.
        assertEquals(new java.text.SimpleDateFormat("yyyy/MM/dd", java.util.Locale.US).format(day.getTime()),
                screen(activity).getArguments().getString("RESERVE_DATE"));
    }

    /**
     * Only the date varies between reservations built here. The content and the start and end
     * times are fixed.
     */
    static Bundle reserve(String date) {
        Bundle b = new Bundle();
        b.putInt("RESERVE_ID", -1);
        b.putString("RESERVE_CONTENT", "Cut");
        b.putString("RESERVE_DATE", date);
        b.putString("RESERVE_START", "10:00");
        b.putString("RESERVE_END", "11:00");
        return b;
    }

    @Test
    public void reservationsOfTheServerSetEachEveningReminderInTurnWhoseAlarmShowsTheAlert() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RootActivityImpl activity = launch();
        waitFor(() -> RootActivityImpl.reminderReserves.getReserves() != null);
        // saved as the editor saves them; a past one gets no reminder
        activity.navigateTo("ReserveFragment", "reserve_add", reserve("2099/01/10"));
        waitFor(() -> reserves() == 1);
        activity.navigateTo("ReserveFragment", "reserve_add", reserve("2020/01/10"));
        waitFor(() -> reserves() == 2);
        activity.navigateTo("ReserveFragment", "reserve_add", reserve("2099/02/10"));
        waitFor(() -> reserves() == 3);

        // the first eve is set; its alarm, as it rings, sets the next
        Calendar eve = Calendar.getInstance();
        // Each round expects one alarm, set for 20:00 on the day before the next future
        // reservation. Firing it must start the alert and set the following alarm. The past
        // reservation is skipped.
        for (int month : new int[] {Calendar.JANUARY, Calendar.FEBRUARY}) {
            List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
            assertEquals(1, alarms.size());
            eve.set(2099, month, 9, 20, 0, 0);
            assertEquals(eve.getTimeInMillis() / 1000, alarms.get(0).triggerAtTime / 1000);

            // The alarm's saved intent is delivered straight to the receiver, as the alarm ringing
            // would do.
            Intent fired = shadowOf(alarms.get(0).operation).getSavedIntent();
            new ReceiveActivity().onReceive(app, fired);
            Intent alert = shadowOf(app).getNextStartedActivity();
            assertEquals(SleepAlertDialogActivity.class.getName(), alert.getComponent().getClassName());
            assertEquals("eight_pm_alarm_notify", alert.getStringExtra("reserve_event"));
        }
        // Once the last future reservation's alarm has fired, no alarm is left.
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootOnlyTakesAWakeLock() {
        Application app = RuntimeEnvironment.getApplication();
        // A boot broadcast must take and hold a wake lock, without setting an alarm or starting an
        // activity.
        new ReceiveActivity().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(lock);
        assertTrue(lock.isHeld());
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
