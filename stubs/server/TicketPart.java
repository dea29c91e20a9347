// Stand-in API server (see StandInServer): the ticket calls.
// TICKET_REQUEST (ticket_request, read by app.model.TicketData.parse) answers the app's tickets of tickets.tsv
// (id, ticket_id, ticket_type, title, ticket_number, count, start_date, end_date, color, barcode) for a user
// (users_id) as <ticket> elements with the uses left (remaining_count), the uses made (used_count) and one
// <use> (amount: minus the slots used, date) per use. TICKET_USE_REQUEST (ticket_use, read by
// app.ticket.OkResultParser) uses number (1 when not given) slots of a ticket (id) of the user, at most those
// left: <result>OK</result>, or NG when it has no uses left, has expired or number is below 1; the uses are
// kept in memory and recorded as "ticket use app={id} users_id={id} id={n} number={slots used}".
// A ticket with a qrcode is the user's only once its QR code was scanned: QRCODE_TICKET_REQUEST (ticket_qrcode,
// read by app.ticket.OkResultParser) gives the user the ticket of qrcode_id, OK, or NG for an unknown code or a
// ticket the user has already ("ticket qrcode app={id} users_id={id} id={n}"). TICKET_READ_REQUEST
// (ticket_read_request, read by app.ticket.LoggingOkResultParser) marks a ticket (id) of the user read, which
// TICKET_REQUEST then answers as read_flag 1 ("ticket read app={id} users_id={id} id={n}").
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TicketPart implements Part {

    /** The uses per "{app}/{users_id}/{id}": {date, slots}. */
    private final Map<String, List<String[]>> uses = new HashMap<>();
    /** The tickets got by QR code and the tickets read, as "{app}/{users_id}/{id}". */
    private final Set<String> scanned = new HashSet<>(), read = new HashSet<>();

    @Override
    public void register(Routes routes) {
        routes.xml("ticket_request", this::tickets);
        routes.xml("ticket_use", this::use);
        routes.xml("ticket_qrcode", this::qrcode);
        routes.xml("ticket_read_request", this::read);
    }

    private static State.App app(Req req, State st) {
        State.App app = st.app(req.appId());
        State.User user = st.user(req.param("users_id"));
        return app == null || user == null || !user.appId.equals(app.id) ? null : app;
    }

    private List<String[]> usesOf(State.App app, Req req, Object id) {
        return uses.computeIfAbsent(app.id + "/" + req.param("users_id") + "/" + id, k -> new ArrayList<>());
    }

    /** The app's tickets that the user has: those without a QR code and those got by scanning theirs. */
    private List<Map<String, Object>> owned(State.App app, Req req) throws IOException {
        List<Map<String, Object>> owned = new ArrayList<>();
        for (Map<String, Object> t : NoticePart.table(app, "tickets.tsv")) {
            if (t.get("qrcode") == null || t.get("qrcode").equals("") || scanned.contains(app.id + "/" + req.param("users_id") + "/" + t.get("id"))) owned.add(t);
        }
        return owned;
    }

    private synchronized String qrcode(Req req, State st) throws IOException {
        State.App app = app(req, st);
        if (app == null) return StartupPart.INVALID;
        for (Map<String, Object> t : NoticePart.table(app, "tickets.tsv")) {
            if (!String.valueOf(t.get("qrcode")).equals(req.param("qrcode_id")) || !scanned.add(app.id + "/" + req.param("users_id") + "/" + t.get("id"))) continue;
            st.record("ticket qrcode app=" + app.id + " users_id=" + req.param("users_id") + " id=" + t.get("id"));
            return Xml.root(Xml.el("result", "OK"));
        }
        return Xml.root(Xml.el("result", "NG"));
    }

    private synchronized String read(Req req, State st) throws IOException {
        State.App app = app(req, st);
        if (app == null) return StartupPart.INVALID;
        for (Map<String, Object> t : owned(app, req)) {
            if (!String.valueOf(t.get("id")).equals(req.param("id"))) continue;
            read.add(app.id + "/" + req.param("users_id") + "/" + t.get("id"));
            st.record("ticket read app=" + app.id + " users_id=" + req.param("users_id") + " id=" + t.get("id"));
            return Xml.root(Xml.el("result", "OK"));
        }
        return Xml.root(Xml.el("result", "NG"));
    }

    private synchronized String tickets(Req req, State st) throws IOException {
        State.App app = app(req, st);
        if (app == null) return StartupPart.INVALID;
        StringBuilder xml = new StringBuilder(Xml.el("result", "OK"));
        for (Map<String, Object> t : owned(app, req)) {
            List<String[]> used = usesOf(app, req, t.get("id"));
            xml.append("<ticket>");
            for (String f : new String[] {"id", "ticket_id", "ticket_type", "title", "ticket_number", "start_date", "end_date", "color", "barcode"}) {
                xml.append(Xml.el(f, t.get(f) == null ? "" : t.get(f)));
            }
            xml.append(Xml.el("remaining_count", Integer.parseInt(String.valueOf(t.get("count"))) - slots(used)));
            xml.append(Xml.el("used_count", slots(used)));
            xml.append(Xml.el("read_flag", read.contains(app.id + "/" + req.param("users_id") + "/" + t.get("id")) ? 1 : 0));
            for (String[] use : used) xml.append("<use>").append(Xml.el("amount", "-" + use[1])).append(Xml.el("date", use[0])).append("</use>");
            xml.append("</ticket>");
        }
        return Xml.root(xml.toString());
    }

    private static int slots(List<String[]> used) {
        int slots = 0;
        for (String[] use : used) slots += Integer.parseInt(use[1]);
        return slots;
    }

    private synchronized String use(Req req, State st) throws IOException {
        State.App app = app(req, st);
        if (app == null) return StartupPart.INVALID;
        String now = LoyaltyPart.now();
        for (Map<String, Object> t : owned(app, req)) {
            if (!String.valueOf(t.get("id")).equals(req.param("id"))) continue;
            List<String[]> used = usesOf(app, req, t.get("id"));
            boolean expired = String.valueOf(t.get("end_date")).compareTo(now) < 0;
            int left = Integer.parseInt(String.valueOf(t.get("count"))) - slots(used);
            int number = Math.min(req.param("number") == null ? 1 : Integer.parseInt(req.param("number")), left);
            if (expired || number < 1) break;
            used.add(new String[] {now, String.valueOf(number)});
            st.record("ticket use app=" + app.id + " users_id=" + req.param("users_id") + " id=" + t.get("id") + " number=" + number);
            return Xml.root(Xml.el("result", "OK"));
        }
        return Xml.root(Xml.el("result", "NG"));
    }
}
