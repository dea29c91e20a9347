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
}
