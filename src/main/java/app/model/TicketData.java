package app.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The member's tickets (RootActivityImpl.imageStore), read by the ticket screens of app.ticket:
 * each ticket with its counts, dates, barcode value, child tickets (one-time tickets) and the
 * records of its uses.
 */
public class TicketData {
	private final List<Ticket> tickets = new ArrayList<Ticket>();
	private final Set<Integer> readIds = new HashSet<Integer>();

	public List<Ticket> getTicketList() { return tickets; }
	public List<Ticket> getTickets() { return tickets; }

	public void markRead(int id) { readIds.add(id); }
	public void markAsRead(int recordId) { readIds.add(recordId); }

	/** Applies the read marks to the tickets held. */
	public void save() {
		for (Ticket t : tickets) {
			if (readIds.contains(t.id)) t.unread = false;
		}
	}

	public static class Ticket {
		public int id, ticketId, ticketType, imageId, count, remaining, remainingCount, usedCount;
		public String title = "", ticketNumber = "", colorHex = "", barcodeValue = "";
		public Date startDate, endDate;
		public boolean unread;
		public Ticket parentTicket;
		public final List<Ticket> childTickets = new ArrayList<Ticket>();
		public final List<StampRecord> stamps = new ArrayList<StampRecord>();

		public int getId() { return id; }
		public int getRecordId() { return id; }
		public int getTicketId() { return ticketId; }
		public int getTicketType() { return ticketType; }
		public int getImageId() { return imageId; }
		public int getCount() { return count; }
		public int getRemaining() { return remaining; }
		public int getRemainingCount() { return remainingCount; }
		public int getUsedCount() { return usedCount; }
		public String getTitle() { return title; }
		public String getTicketNumber() { return ticketNumber; }
		public String getColorHex() { return colorHex; }
		public String getBarcodeValue() { return barcodeValue; }
		public Date getStartDate() { return startDate; }
		public Date getEndDate() { return endDate; }
		public boolean isExpired() { return endDate != null && endDate.before(new Date()); }
		public boolean isUnread() { return unread; }
		public Ticket getParentTicket() { return parentTicket; }
		public List<Ticket> getChildTickets() { return childTickets; }
		public List<StampRecord> getStamps() { return stamps; }
		public List<StampRecord> getStampRecords() { return stamps; }
		public List<StampRecord> getUseHistory() { return stamps; }
	}

	public static class StampRecord {
		public int amount;
		public Date date;

		public int getAmount() { return amount; }
		public int getQuantity() { return amount; }
		public Date getDate() { return date; }
		public Date getStampDate() { return date; }
		public Date getUsedDate() { return date; }
	}
}
