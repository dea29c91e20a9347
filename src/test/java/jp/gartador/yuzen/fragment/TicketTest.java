/*
 * Drives the ticket screens under Robolectric: the list reached from the footer, a detail screen
 * opened from a list row, a two-finger hold on a slot that uses tickets after a confirm dialog,
 * and leaving the detail by the back key or the bar's left button. Each test starts the app with
 * launch, then checks three things: the views, the static RootActivityImpl.ticketData, which
 * outlives a single test, and the events that server.state() records.
 */
package jp.gartador.yuzen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ticket.TicketListFragment;
import jp.gartador.yuzen.RootActivityImpl;

/** The ticket list shows the user's tickets from the server (TICKET_REQUEST). */
@RunWith(RobolectricTestRunner.class)
public class TicketTest extends ContentScreens {

    @Test
    public void ticketListShowsTheUsersTickets() throws Exception {
        RootActivityImpl activity = launch();

        activity.navigateTo("FooterFragment", "move_ticket", null);
        waitFor(() -> screen(activity) instanceof TicketListFragment);
        // "3 left" appears only once the list holds the server's tickets, so the title and
        // ticketData checks below come after this wait.
        waitFor(() -> text(activity, "3 left") != null);
        assertTrue(text(activity, "Bath ticket (3 tickets)") != null);
        // Two tickets come back, and the one at index 1 is expired, so the list holds both a
        // usable and an expired ticket.
        assertEquals(2, RootActivityImpl.ticketData.getTicketList().size());
        assertTrue(RootActivityImpl.ticketData.getTicketList().get(1).isExpired());
    }

    /** A ticket opened from the list is used by holding a slot with two fingers (TICKET_USE_REQUEST): the second slot uses two; the server records them and one is left. */
    @Test
    public void ticketOpenedFromTheListIsUsedByTouch() throws Exception {
        RootActivityImpl activity = launch();
        tapHome(activity, app.ui.NavigationButton.MoveType.MOVE_TICKET);
        waitFor(() -> text(activity, "Bath ticket (3 tickets)") != null);
        tapRow(activity, "Bath ticket (3 tickets)");
        waitFor(() -> screen(activity) instanceof app.ticket.TicketDetailFragment);
        android.widget.ListView slots = screen(activity).getView().findViewById(jp.gartador.yuzen.R.id.ticket_detail_list);
        // The slots appear only after the detail is built, so the test waits for at least three
        // children before getChildAt(2) can return a view.
        waitFor(() -> slots.getChildCount() > 2);
        android.view.View slot = slots.getChildAt(2);
        // A first finger goes down and then a second pointer goes down on the same slot, 10 px to
        // its right; together they form the two-finger hold.
        slot.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        slot.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_POINTER_DOWN, 20, 10, 0));
        // Moves the main looper's clock on by 800 ms so that tasks posted with a delay up to then
        // run; the confirm dialog is read only after that.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800));
        android.app.AlertDialog confirm = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The count in the message shows which slot was held: this slot asks to use 2.
        assertEquals("Use 2 ticket(s)?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The user id is read at run time so that the expected event matches whichever user this
        // run signed up.
        String user = RootActivityImpl.memberInfo.getUserId();
        waitFor(() -> server.state().events().contains("ticket use app=1001 users_id=" + user + " id=1 number=2"));
        // Worked numbers: the list showed 3 left, and using 2 leaves a remaining count of 1 and a
        // used count of 2 on ticket 0.
        waitFor(() -> RootActivityImpl.ticketData.getTicketList().get(0).getRemainingCount() == 1);
        assertEquals(2, RootActivityImpl.ticketData.getTicketList().get(0).getUsedCount());
    }

    /** A ticket left with the back key at once, before its slots are built, goes back to the list. */
    @Test
    public void ticketLeftAtOnceGoesBackToTheList() throws Exception {
        RootActivityImpl activity = launch();
        activity.navigateTo("FooterFragment", "move_ticket", null);
        waitFor(() -> text(activity, "Bath ticket (3 tickets)") != null);
        tapRow(activity, "Bath ticket (3 tickets)");
        waitFor(() -> screen(activity) instanceof app.ticket.TicketDetailFragment);
        // Pressed as soon as the detail screen is shown, before its slots exist.
        activity.onBackPressed(); // the device's back key
        waitFor(() -> screen(activity) instanceof TicketListFragment);
        finishBackgroundWork(); // the ticket's build, posted 400 ms after it opened
        // Once the delayed build has run, the list must still be on screen; the build must not
        // bring the detail back.
        assertTrue(screen(activity) instanceof TicketListFragment);
    }

    /** An opened ticket is marked read on the server (TICKET_READ_REQUEST); the bar's left button goes back to the list. */
    @Test
    public void openedTicketIsReadOnTheServerAndTheLeftButtonGoesBackToTheList() throws Exception {
        // Without a fresh TicketData the ticket could already count as read, and no read event
        // would be recorded for this user.
        RootActivityImpl.ticketData = new app.model.TicketData(); // the read marks of the users of the other tests
        RootActivityImpl activity = launch();
        activity.navigateTo("FooterFragment", "move_ticket", null);
        waitFor(() -> text(activity, "Bath ticket (3 tickets)") != null);
        tapRow(activity, "Bath ticket (3 tickets)");
        String user = RootActivityImpl.memberInfo.getUserId();
        waitFor(() -> server.state().events().contains("ticket read app=1001 users_id=" + user + " id=1"));
        // hasTicketOpened is true while a detail is open, and leaving through Button1 sets it back
        // to false.
        assertTrue(activity.hasTicketOpened);
        activity.findViewById(jp.gartador.yuzen.R.id.Button1).performClick();
        waitFor(() -> screen(activity) instanceof TicketListFragment);
        assertFalse(activity.hasTicketOpened);
    }
}
