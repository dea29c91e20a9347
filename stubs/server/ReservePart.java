// Stand-in API server (see StandInServer): the reservations of the XML API.
// RESERVE_REQUEST (reserve_request, parameters apps_id and users_id, read by app.model.ReserveParser)
// answers the user's reservations, one <root> each (id, content, author, reserve_date yyyy-MM-dd,
// reserve_time_start / reserve_time_end HH:mm:ss, modified). RESERVE_ADD_REQUEST
// (reserve_add_request/apps_id/{id}, parameters users_id, id, content, reserve_date yyyy/MM/dd,
// reserve_time_start / reserve_time_end HH:mm) adds one (id -1, author "user"), changes the user's
// reservation of that id, or removes it when content and reserve_time_start are both empty. The
// reservations are kept in memory per app and user; each change is recorded in State.events() as
// "reserve {add|change|remove} app={app} users_id={user} id={id} date={yyyy-MM-dd}".
package server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReservePart implements Part {

    /** The reservations (field maps in answer order) per "appId/usersId". */
    private final Map<String, List<Map<String, String>>> reserves = new HashMap<>();
    private int nextId = 1;

    @Override
    public void register(Routes routes) {
        routes.xml("reserve_request", this::list);
        routes.xml("reserve_add_request", this::add);
    }

    private static String ok(String children) {
        return Xml.root(Xml.el("result", "ok") + children);
    }

    private synchronized String list(Req req, State st) {
        State.App app = st.app(req.appId());
        State.User user = st.user(req.param("users_id"));
        if (app == null || user == null) return StartupPart.INVALID;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><list>");
        for (Map<String, String> r : reserves.getOrDefault(app.id + "/" + user.id, new ArrayList<Map<String, String>>())) {
            xml.append("<root>");
            for (Map.Entry<String, String> field : r.entrySet()) {
                if (!field.getValue().isEmpty()) xml.append(Xml.el(field.getKey(), field.getValue()));
            }
            xml.append("</root>");
        }
        return xml.append("</list>").toString();
    }

    /** "HH:mm" as "HH:mm:00"; "" stays "" (no end time); anything else is refused (null). */
    private static String time(String hhmm) {
        if (hhmm == null || hhmm.isEmpty()) return "";
        return hhmm.matches("([01]\\d|2[0-3]):[0-5]\\d") ? hhmm + ":00" : null;
    }

    private synchronized String add(Req req, State st) {
        State.App app = st.app(req.appId());
        State.User user = st.user(req.param("users_id"));
        if (app == null || user == null) return StartupPart.INVALID;
        List<Map<String, String>> list = reserves.computeIfAbsent(app.id + "/" + user.id, k -> new ArrayList<Map<String, String>>());
        String id = req.param("id") == null ? "-1" : req.param("id");
        String content = req.param("content") == null ? "" : req.param("content");
        String start = req.param("reserve_time_start") == null ? "" : req.param("reserve_time_start");
        Date day;
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy/MM/dd");
            in.setLenient(false);
            day = in.parse(req.param("reserve_date") == null ? "" : req.param("reserve_date"));
        } catch (ParseException e) {
            return StartupPart.INVALID;
        }
        String date = new SimpleDateFormat("yyyy-MM-dd").format(day);
        Map<String, String> found = null;
        for (Map<String, String> r : list) {
            if (r.get("id").equals(id)) found = r;
        }
        if (content.isEmpty() && start.isEmpty()) {
            if (found == null) return StartupPart.INVALID;
            list.remove(found);
            st.record("reserve remove app=" + app.id + " users_id=" + user.id + " id=" + id + " date=" + found.get("reserve_date"));
            return ok(Xml.el("id", id));
        }
        String startTime = time(start), endTime = time(req.param("reserve_time_end"));
        if (content.isEmpty() || startTime == null || startTime.isEmpty() || endTime == null) return StartupPart.INVALID;
        if (found == null && !id.equals("-1")) return StartupPart.INVALID;
        Map<String, String> r = found;
        if (r == null) {
            r = new LinkedHashMap<>();
            r.put("id", String.valueOf(nextId++));
            r.put("author", "user");
            list.add(r);
        }
        r.put("content", content);
        r.put("reserve_date", date);
        r.put("reserve_time_start", startTime);
        r.put("reserve_time_end", endTime);
        r.put("modified", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        st.record("reserve " + (found == null ? "add" : "change") + " app=" + app.id + " users_id=" + user.id + " id=" + r.get("id") + " date=" + date);
        return ok(Xml.el("id", r.get("id")));
    }
}
