/*
 * Builds the member's ticket list from a TICKET_REQUEST XML answer and tracks which tickets the
 * member has read. parse replaces the list with one Ticket per ticket element, each with its
 * StampRecord uses. It marks a ticket unread unless the server or a local mark says it was read.
 * markRead adds an id to a set that outlives each parse, and save pushes those marks onto the
 * tickets held, so a mark shows before the next parse only once save has run.
 */
package app.model;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The member's tickets (RootActivityImpl.ticketData), read by the ticket screens of app.ticket:
 * each ticket with its counts, dates, barcode value, child tickets (one-time tickets) and the
 * records of its uses.
 */
public class TicketData {
	/**
	 * This list is owned here and handed out live by both list getters, so callers see each
	 * parse's refill.
	 */
	private final List<Ticket> tickets = new ArrayList<Ticket>();
	/**
	 * Never cleared, so local read marks carry over to every later parse.
	 */
	private final Set<Integer> readIds = new HashSet<Integer>();

	/** Reads the <ticket> elements of a TICKET_REQUEST answer, in place of the tickets held (read_flag 1: read on the server). */
	public void parse(String xml) throws Exception {
		// Encodes the text as UTF-8 and parses it with DOM; a malformed answer throws here, before
		// the list is touched.
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getElementsByTagName("ticket");
		// Cleared only after the XML has parsed; a bad number or date in a later ticket throws
		// midway and leaves just the tickets before it.
		tickets.clear();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			Ticket t = new Ticket();
			t.id = number(e, "id");
			t.ticketId = number(e, "ticket_id");
			t.ticketType = number(e, "ticket_type");
			t.remainingCount = number(e, "remaining_count");
			t.usedCount = number(e, "used_count");
			t.title = text(e, "title");
			t.ticketNumber = text(e, "ticket_number");
			t.colorHex = text(e, "color");
			t.barcodeValue = text(e, "barcode");
			t.startDate = date(text(e, "start_date"));
			t.endDate = date(text(e, "end_date"));
			// For example, id 7 with read_flag 0 is unread unless 7 was marked locally, while
			// read_flag 1 is read either way.
			t.unread = !readIds.contains(t.id) && !"1".equals(text(e, "read_flag"));
			// Collects every use descendant in document order, and each becomes one StampRecord.
			NodeList uses = e.getElementsByTagName("use");
			for (int u = 0; u < uses.getLength(); u++) {
				StampRecord r = new StampRecord();
				r.amount = number((Element) uses.item(u), "amount");
				r.date = date(text((Element) uses.item(u), "date"));
				t.stamps.add(r);
			}
			tickets.add(t);
		}
	}

	private static String text(Element e, String name) {
		NodeList l = e.getElementsByTagName(name);
		// Returns the text of the first descendant with that tag, or "" when there is none.
		return l.getLength() == 0 ? "" : l.item(0).getTextContent();
	}

	private static int number(Element e, String name) {
		String s = text(e, name);
		// An absent or empty tag gives 0; Integer.parseInt does not trim, so " 12" throws.
		return s.length() == 0 ? 0 : Integer.parseInt(s);
	}

	private static Date date(String s) throws ParseException {
		// An empty string gives null; otherwise the text is parsed in the device's default time
		// zone with a new formatter on each call.
		return s.length() == 0 ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(s);
	}

	public List<Ticket> getTicketList() { return tickets; }
	public List<Ticket> getTickets() { return tickets; }

	/**
	 * Only records the id; the ticket's unread field changes at save or at the next parse.
	 */
	public void markRead(int id) { readIds.add(id); }
	public void markAsRead(int recordId) { readIds.add(recordId); }

	/** Applies the read marks to the tickets held. */
	public void save() {
		for (Ticket t : tickets) {
			if (readIds.contains(t.id)) t.unread = false;
		}
	}

	public static class Ticket {
		public int id, ticketId, ticketType, imageId, remainingCount, usedCount;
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
		/** The uses left and the uses made (the detail screen's names). */
		public int getCount() { return remainingCount; }
		public int getRemaining() { return usedCount; }
		public int getRemainingCount() { return remainingCount; }
		public int getUsedCount() { return usedCount; }
		public String getTitle() { return title; }
		public String getTicketNumber() { return ticketNumber; }
		public String getColorHex() { return colorHex; }
		public String getBarcodeValue() { return barcodeValue; }
		public Date getStartDate() { return startDate; }
		public Date getEndDate() { return endDate; }
		/**
		 * A ticket with no end date never expires; otherwise its end date is compared with the
		 * current time.
		 */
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
