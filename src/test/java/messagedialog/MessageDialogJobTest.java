/*
 * Robolectric tests of the in-app message flow, run against the app that the superclass launches
 * and the server whose events it records. Each test waits until the fetched message list is in the
 * Room database. It then raises a trigger, by a tap or by calling showTriggeredMessages, and
 * checks which MessageDialogFragment appears, what it shows and what reaches the server. The
 * static helpers read the stored list off the main thread and find dialogs among the activity's
 * fragments by their title text. recorded() searches the server's event log. Every test waits on
 * storedIds() before raising a trigger, so a list is in place for the trigger to match against.
 */
package messagedialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.List;

import entity.Message2;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.fragment.ContentScreens;
import jp.gartador.yuzen.omiseapp.OmiseAppApplication;

/** In-app messages: fetched at start, shown on their trigger, a link tap opens and is reported. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MessageDialogJobTest extends ContentScreens {
    /** Room refuses the main thread, which is the test's. */
    static <T> T inBackground(java.util.concurrent.Callable<T> query) {
        try {
            // Each call gets a fresh single-thread executor. get() blocks the test thread until
            // the query has run, so callers can use the result straight away.
            return java.util.concurrent.Executors.newSingleThreadExecutor().submit(query).get();
        } catch (Exception e) {
            // Both a failed query (ExecutionException) and an interruption become an
            // AssertionError, so the test fails without the callers declaring checked exceptions.
            throw new AssertionError(e);
        }
    }

    static List<Integer> storedIds() {
        List<Integer> ids = new ArrayList<>();
        // Each call reads the whole table again, so repeated checks see each newer fetch; an empty
        // table gives an empty list.
        for (Message2 m : inBackground(() -> OmiseAppApplication.database.messageListDao().getAll())) ids.add(m.getId());
        return ids;
    }

    static MessageDialogFragment dialogTitled(RootActivityImpl activity, String title) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // A dialog whose title view is still null is skipped, so a dialog that is still being
            // built is not matched. contentEquals compares the shown text whatever CharSequence
            // type the TextView holds.
            if (f instanceof MessageDialogFragment && ((MessageDialogFragment) f).title != null
                    && title.contentEquals(((MessageDialogFragment) f).title.getText())) {
                return (MessageDialogFragment) f;
            }
        }
        // No dialog with that title gives null, which the waits treat as "not shown yet".
        return null;
    }

    static int dialogCount(RootActivityImpl activity) {
        int n = 0;
        // Counts every MessageDialogFragment, whether or not its title is set yet.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof MessageDialogFragment) n++;
        return n;
    }

    private boolean recorded(String part) {
        // A substring match over every recorded event, so "message_id=502" also matches inside a
        // longer event line.
        for (String e : server.state().events()) if (e.contains(part)) return true;
        return false;
    }

    @Test
    public void triggeredMessageShowsAndItsLinkIsReported() throws Exception {
        RootActivityImpl activity = launch();
        // hasNotices is set just after the list is stored
        waitFor(() -> storedIds().contains(502) && activity.hasNotices);

        // the home screen's web button: the web page raises trigger "3", the message's
        tapHome(activity, app.ui.NavigationButton.MoveType.MOVE_WEB);
        // The wait is on the dialog first; the screen check comes after it, when the tap's
        // navigation has had time to happen.
        waitFor(() -> dialogTitled(activity, "New menu") != null);
        assertTrue(screen(activity) instanceof jp.gartador.yuzen.fragment.WebPageFragment);
        MessageDialogFragment dialog = dialogTitled(activity, "New menu");
        // the show is reported after the rest of the message is posted to the main thread
        waitFor(() -> recorded("message_id=502"));
        assertEquals("Our autumn menu is here.", dialog.content.getText().toString());
        // The show is also kept locally, under message 502, in the message-show table.
        waitFor(() -> inBackground(() -> OmiseAppApplication.database.messageShowDao().getByMessageId(502)) != null);

        // its one button is a web link (destination type 3): the tap is reported with the user_message_id
        assertEquals(1, dialog.buttonLayout.getChildCount());
        assertEquals("Open page", ((TextView) dialog.buttonLayout.getChildAt(0)).getText().toString());
        // performClick runs the button's listener at once on the test thread.
        dialog.buttonLayout.getChildAt(0).performClick();
        waitFor(() -> recorded("message click app=1001"));
        // the list fetched after the show leaves the shown message out
        waitFor(() -> !storedIds().contains(502) && storedIds().contains(503));
    }

    @Test
    public void aTriggerWithoutMessageShowsNoDialog() throws Exception {
        RootActivityImpl activity = launch();
        waitFor(() -> storedIds().contains(503));

        // Counted first because dialogs may already be up after launch; the test asserts only that
        // trigger "2" adds none.
        int before = dialogCount(activity);
        activity.showTriggeredMessages(List.of("2"));
        // Lets whatever work the trigger started run before the count is taken again.
        finishBackgroundWork();
        assertEquals(before, dialogCount(activity));
        assertNull(dialogTitled(activity, "New menu"));
    }

    @Test
    public void aMessageWithOnlyItsLinkButtonShowsThatButton() throws Exception {
        RootActivityImpl activity = launch();
        waitFor(() -> storedIds().contains(503));
        // A message row inserted by hand after the fetched list is stored. The lambda returns null
        // only to fit the Callable that inBackground takes.
        inBackground(() -> { OmiseAppApplication.database.messageListDao().insert(new Message2(599, 1001, 1, "8", null, "Link only",
                "Only a link.", null, null, null, null, null, "Read more", "#2E7D32", "#FFFFFF", "3", "https://localhost:18443/web/menu.html", null)); return null; });

        activity.showTriggeredMessages(List.of("8"));
        // The button count is part of the wait because the buttons may be added after the title is
        // already set.
        waitFor(() -> dialogTitled(activity, "Link only") != null && dialogTitled(activity, "Link only").buttonLayout.getChildCount() == 1);
        assertEquals("Read more", ((TextView) dialogTitled(activity, "Link only").buttonLayout.getChildAt(0)).getText().toString());
    }
}
