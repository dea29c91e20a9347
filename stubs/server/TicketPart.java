// Stand-in API server (see StandInServer): the ticket calls of issue 6.
// TICKET_REQUEST (ticket_request, read by app.model.TicketData.parse) answers the app's tickets of tickets.tsv
// (id, ticket_id, ticket_type, title, ticket_number, count, start_date, end_date, color, barcode) for a user
// (users_id) as <ticket> elements with the uses left (remaining_count), the uses made (used_count) and one
// <use> (amount -1, date) per use. TICKET_USE_REQUEST (ticket_use, read by app.ticket.OkResultParser) uses a
// ticket (id) of the user once: <result>OK</result>, or NG when it has no uses left or has expired; the uses
// are kept in memory and recorded as "ticket use app={id} users_id={id} id={n}".
package server;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TicketPart implements Part {

    /** The dates of the uses per "{app}/{users_id}/{id}". */
    private final Map<String, List<String>> uses = new HashMap<>();

    @Override
    public void register(Routes routes) {
        routes.xml("ticket_request", this::tickets);
        routes.xml("ticket_use", this::use);
    }

    private static State.App app(Req req, State st) {
        State.App app = st.app(req.appId());
        State.User user = st.user(req.param("users_id"));
        return app == null || user == null || !user.appId.equals(app.id) ? null : app;
    }

    private List<String> usesOf(State.App app, Req req, Object id) {
        return uses.computeIfAbsent(app.id + "/" + req.param("users_id") + "/" + id, k -> new ArrayList<>());
    }

    private synchronized String tickets(Req req, State st) throws IOException {
        State.App app = app(req, st);
        if (app == null) return StartupPart.INVALID;
        StringBuilder xml = new StringBuilder(Xml.el("result", "OK"));
        for (Map<String, Object> t : NoticePart.table(app, "tickets.tsv")) {
            List<String> used = usesOf(app, req, t.get("id"));
            xml.append("<ticket>");
            for (String f : new String[] {"id", "ticket_id", "ticket_type", "title", "ticket_number", "start_date", "end_date", "color", "barcode"}) {
                xml.append(Xml.el(f, t.get(f) == null ? "" : t.get(f)));
            }
            xml.append(Xml.el("remaining_count", Integer.parseInt(String.valueOf(t.get("count"))) - used.size()));
            xml.append(Xml.el("used_count", used.size()));
            for (String date : used) xml.append("<use>").append(Xml.el("amount", -1)).append(Xml.el("date", date)).append("</use>");
            xml.append("</ticket>");
        }
        return Xml.root(xml.toString());
    }

    private synchronized String use(Req req, State st) throws IOException {
        State.App app = app(req, st);
        if (app == null) return StartupPart.INVALID;
        String now = LocalDateTime.now().withNano(0).toString().replace('T', ' ');
        for (Map<String, Object> t : NoticePart.table(app, "tickets.tsv")) {
            if (!String.valueOf(t.get("id")).equals(req.param("id"))) continue;
            List<String> used = usesOf(app, req, t.get("id"));
            boolean expired = String.valueOf(t.get("end_date")).compareTo(now) < 0;
            if (expired || used.size() >= Integer.parseInt(String.valueOf(t.get("count")))) break;
            used.add(now);
            st.record("ticket use app=" + app.id + " users_id=" + req.param("users_id") + " id=" + t.get("id"));
            return Xml.root(Xml.el("result", "OK"));
        }
        return Xml.root(Xml.el("result", "NG"));
    }
}
