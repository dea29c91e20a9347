package jp.gartador.yuzen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ticket.TicketListFragment;
import jp.gartador.yuzen.RootActivityImpl;

/** Job 18: the ticket list shows the user's tickets from the server (TICKET_REQUEST). */
@RunWith(RobolectricTestRunner.class)
public class TicketTest extends ContentScreens {

    @Test
    public void ticketListShowsTheUsersTickets() throws Exception {
        RootActivityImpl activity = launch();

        activity.navigateTo("FooterFragment", "move_ticket", null);
        waitFor(() -> screen(activity) instanceof TicketListFragment);
        waitFor(() -> text(activity, "3 left") != null);
        assertTrue(text(activity, "Bath ticket (3 tickets)") != null);
        assertEquals(2, RootActivityImpl.imageStore.getTicketList().size());
        assertTrue(RootActivityImpl.imageStore.getTicketList().get(1).isExpired());
    }

    /** Job 18: a ticket opened from the list is used (TICKET_USE_REQUEST) and the server records the use. */
    @Test
    public void ticketOpenedFromTheListIsUsed() throws Exception {
        RootActivityImpl activity = launch();
        activity.navigateTo("FooterFragment", "move_ticket", null);
        waitFor(() -> text(activity, "Bath ticket (3 tickets)") != null);
        tapRow(activity, "Bath ticket (3 tickets)");
        waitFor(() -> screen(activity) instanceof app.ticket.TicketDetailFragment);
        app.ticket.TicketDetailFragment detail = (app.ticket.TicketDetailFragment) screen(activity);
        waitFor(() -> ((android.widget.ListView) detail.getView().findViewById(jp.gartador.yuzen.R.id.ticket_detail_list)).getAdapter() != null);
        android.os.Bundle use = new android.os.Bundle();
        use.putInt("ID", 1);
        use.putInt("NUMBER", 1);
        detail.tracker.sendEvent("TicketDetailFragment", "ticket_use_ticket", use);
        String user = RootActivityImpl.memberInfo.getUserId();
        waitFor(() -> server.state().events().contains("ticket use app=1001 users_id=" + user + " id=1"));
    }
}
