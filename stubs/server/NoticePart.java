// Stand-in API server (see StandInServer): the in-app messages of the JSON API
// (app.api2.MessageRepository: api/message/list, with_notification, show, click) and the beacon
// calls of the XML API (beacon_request, beacon_ad_request, beacon_notice_request). Messages, the
// push notifications that carry one, beacons and beacon contents are read from the app's seed
// folder (messages.tsv, notifications.tsv, beacons.tsv, beacon_ads.tsv: a header line of field
// names, then one tab-separated row each, "-" for null). Which user was shown which message, the
// clicks and the beacon notices are kept in memory; shows, clicks and notices are also recorded in
// State.events().
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NoticePart implements Part {

    /** Message fields that the app reads as JSON numbers. */
    static final List<String> NUMBERS = Arrays.asList("id", "app_id", "pattern", "image_id");

    /** A shown message: the user it was shown to and the message, under its user_message_id. */
    private final Map<Integer, String[]> shows = new LinkedHashMap<>();
    private int nextUserMessageId = 1;

    @Override
    public void register(Routes routes) {
        routes.json("/api/message/list", this::list);
        routes.json("/api/message/with_notification", this::withNotification);
        routes.json("/api/message/show", this::show);
        routes.json("/api/message/click", this::click);
        routes.xml("beacon_request", (req, st) -> beaconXml(st, req, "beacons.tsv", "beacon"));
        routes.xml("beacon_ad_request", (req, st) -> beaconXml(st, req, "beacon_ads.tsv", "ad"));
        routes.xml("beacon_notice_request", NoticePart::beaconNotice);
    }

    /** The rows of a seed table as field maps, in file order. */
    static List<Map<String, Object>> table(State.App app, String file) throws IOException {
        List<Map<String, Object>> rows = new ArrayList<>();
        List<String> lines = app.lines(file);
        if (lines.isEmpty()) return rows;
        String[] names = lines.get(0).split("\t");
        for (String line : lines.subList(1, lines.size())) {
            if (line.trim().isEmpty()) continue;
            String[] cells = line.split("\t", -1);
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) {
                String cell = i < cells.length ? cells[i] : "-";
                Object value = cell.equals("-") ? null : NUMBERS.contains(names[i]) ? (Object) Integer.valueOf(cell) : cell;
                row.put(names[i], value);
            }
            rows.add(row);
        }
        return rows;
    }

    private static State.App app(Req req, State st) {
        return st.app(req.header("x-omise-app-app-id"));
    }

    private static String user(Req req) {
        String user = req.header("x-omise-app-user-id");
        if (user == null || user.isEmpty()) throw new Routes.ApiError(400, "missing user");
        return user;
    }

    private synchronized boolean shown(String appId, String user, Object messageId) {
        for (String[] show : shows.values()) {
            if (show[0].equals(appId) && show[1].equals(user) && show[2].equals(String.valueOf(messageId))) return true;
        }
        return false;
    }

    /** The app's messages that this user has not been shown yet. */
    private Object list(Req req, State st) throws IOException {
        State.App app = app(req, st);
        String user = user(req);
        List<Object> messages = new ArrayList<>();
        for (Map<String, Object> row : table(app, "messages.tsv")) {
            if (!shown(app.id, user, row.get("id"))) {
                row.put("app_id", Integer.valueOf(app.id));
                messages.add(row);
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("messages", messages);
        return data;
    }

    /** The message that a push notification (notification_id) carries, its title as message_title. */
    private Object withNotification(Req req, State st) throws IOException {
        State.App app = app(req, st);
        user(req);
        String notificationId = req.param("notification_id");
        for (Map<String, Object> note : table(app, "notifications.tsv")) {
            if (!String.valueOf(note.get("notification_id")).equals(notificationId)) continue;
            for (Map<String, Object> row : table(app, "messages.tsv")) {
                if (String.valueOf(row.get("id")).equals(String.valueOf(note.get("message_id")))) {
                    row.put("message_title", row.remove("title"));
                    row.remove("id");
                    return row;
                }
            }
        }
        throw new Routes.ApiError(404, "no notification " + notificationId);
    }

    /** Records that the user was shown the message; answers its new user_message_id. */
    private synchronized Object show(Req req, State st) throws IOException {
        State.App app = app(req, st);
        String user = user(req);
        String messageId = req.param("message_id");
        boolean known = false;
        for (Map<String, Object> row : table(app, "messages.tsv")) {
            known |= String.valueOf(row.get("id")).equals(messageId);
        }
        for (Map<String, Object> note : table(app, "notifications.tsv")) {
            known |= String.valueOf(note.get("notification_id")).equals(messageId);
        }
        if (!known) throw new Routes.ApiError(404, "no message " + messageId);
        int userMessageId = nextUserMessageId++;
        shows.put(userMessageId, new String[] {app.id, user, messageId});
        st.record("message show app=" + app.id + " user=" + user + " message_id=" + messageId + " user_message_id=" + userMessageId);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("user_message_id", userMessageId);
        return data;
    }

    /** Records a tap on a link of a message that this user was shown. */
    private synchronized Object click(Req req, State st) {
        State.App app = app(req, st);
        String user = user(req);
        String[] show = null;
        try {
            show = shows.get(Integer.valueOf(req.param("user_message_id")));
        } catch (NumberFormatException e) {
            // not a number: no such show
        }
        if (show == null || !show[0].equals(app.id) || !show[1].equals(user)) {
            throw new Routes.ApiError(404, "no shown message " + req.param("user_message_id"));
        }
        st.record("message click app=" + app.id + " user=" + user + " message_id=" + show[2] + " user_message_id=" + req.param("user_message_id"));
        return null;
    }

    /** The app's beacons or beacon contents, one element each with the table's fields. */
    static String beaconXml(State st, Req req, String file, String element) throws IOException {
        State.App app = st.app(req.appId());
        if (app == null) return StartupPart.INVALID;
        StringBuilder xml = new StringBuilder(Xml.el("result", "ok"));
        for (Map<String, Object> row : table(app, file)) {
            xml.append('<').append(element).append('>');
            for (Map.Entry<String, Object> field : row.entrySet()) {
                xml.append(Xml.el(field.getKey(), field.getValue() == null ? "" : field.getValue()));
            }
            xml.append("</").append(element).append('>');
        }
        return Xml.root(xml.toString());
    }

    /** Records that the user opened the news of a beacon of the app (parameter beacon_id). */
    static String beaconNotice(Req req, State st) throws IOException {
        State.App app = st.app(req.appId());
        String beaconId = req.param("beacon_id");
        if (app == null || beaconId == null) return StartupPart.INVALID;
        for (Map<String, Object> row : table(app, "beacons.tsv")) {
            if (beaconId.equals(row.get("beacon_id"))) {
                st.record("beacon notice app=" + app.id + " users_id=" + req.header("x-omise-app-users-id") + " beacon_id=" + beaconId);
                return Xml.root(Xml.el("result", "ok") + Xml.el("beacon_id", beaconId));
            }
        }
        return StartupPart.INVALID;
    }
}
