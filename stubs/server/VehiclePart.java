// Stand-in API server (see StandInServer): the vehicle and road service calls.
// Partner member log-in (R.string.member_login_* / get_info_member_*, XML): /partner/{zuttoride|umedia|
// suzuki_world}/login takes member (the member number) and name (the name, for Umedia the password; the app
// sends it full- or half-width, so both sides are compared NFKC-normalised) against the partner_members.tsv of
// an app's seed folder and answers <result>1</result><token/> (a new token) or <result>0</result>;
// .../member with that token answers the member's card (result, member, member_cd, plan, name, expiration,
// type, number, renewal_url), as app.model.MemberInfoListParser reads it; .../ott answers a one-time token.
// Road service mails (XML, Basic auth like the other /xml/ calls): send_mail_zuttoride (title and tel
// required) and send_mail (the BASE response's send_mail_url: name and tel required) answer result_code 100,
// or 400 when a required field is empty; each mail sent is recorded as "road mail {kind} ...".
// GNote (R.string.gnote_api_url, XML): /gnote/login (car_no, phone_no; the phone compared without hyphens)
// links the cars of gnote_cars.tsv to the user (users_id) and answers result_code 100 and the user's cars, or
// result_code 201; /gnote/car/delete unlinks one car (car_id; recorded), which later log-ins leave out, and
// answers the cars left;
// /gnote/car/match answers 100 while the car is linked to the user, else 204; /gnote/cancel unlinks all of
// the user's cars (the answer's list is then empty); /gnote/ott a one-time token and /gnote/web?ott= its page.
// Zuttoride Market (R.string.zuttoride_market_api_url, JSON as app.mybike.VehicleList / MaintenanceStatus read
// it): /zrmarket/login (login_id, password of zrmarket_users.tsv) answers result_code 100 and a token, or 201;
// /zrmarket/vehicles (token) the user's bikes of zrmarket_vehicles.tsv; /zrmarket/maintenance (token, id) the
// bike's maintenance of zrmarket_maintenance.tsv; an unknown token gets result_code 401.
// Tokens and links are kept in memory.
package server;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class VehiclePart implements Part {

    /** Partner member tokens: token -> the member's row. */
    private final Map<String, Map<String, Object>> partnerTokens = new HashMap<>();
    /** GNote: the users_car_id linked to each users_id, and those the user deleted (a log-in links them no more). */
    private final Map<String, Set<String>> linkedCars = new HashMap<>(), deletedCars = new HashMap<>();
    /** Zuttoride Market tokens: token -> login_id. */
    private final Map<String, String> marketTokens = new HashMap<>();

    @Override
    public void register(Routes routes) {
        routes.raw("/partner/", this::partner);
        routes.xml("send_mail_zuttoride", (req, st) -> mail(req, st, "zuttoride", "title", "tel"));
        routes.xml("send_mail", (req, st) -> mail(req, st, "load_service", "name", "tel"));
        routes.raw("/gnote/", this::gnote);
        routes.raw("/zrmarket/", this::market);
    }

    static String norm(String text) {
        return text == null ? "" : Normalizer.normalize(text, Normalizer.Form.NFKC).trim();
    }

    static String param(Req req, String name) {
        return req.param(name) == null ? "" : req.param(name);
    }

    static List<Map<String, Object>> rows(State st, String file) throws IOException {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (State.App app : st.apps()) rows.addAll(NoticePart.table(app, file));
        return rows;
    }

    static String text(Map<String, Object> row, String name) {
        Object value = row.get(name);
        return value == null ? "" : value.toString();
    }

    private synchronized void partner(Req req, State st) throws IOException {
        String[] parts = req.path().split("/"); // "", partner, {partner}, {call}
        String partner = parts.length > 2 ? parts[2] : "", call = parts.length > 3 ? parts[3] : "";
        String answer;
        if (call.equals("login")) {
            answer = Xml.root(Xml.el("result", 0));
            for (Map<String, Object> row : rows(st, "partner_members.tsv")) {
                if (partner.equals(row.get("partner")) && norm(param(req, "member")).equals(text(row, "member"))
                        && norm(param(req, "name")).equals(norm(text(row, "name")))) {
                    String token = UUID.randomUUID().toString();
                    partnerTokens.put(token, row);
                    st.record("partner login " + partner + " member=" + row.get("member"));
                    answer = Xml.root(Xml.el("result", 1) + Xml.el("token", token));
                }
            }
        } else if (call.equals("member")) {
            Map<String, Object> row = partnerTokens.get(param(req, "token"));
            if (row == null || !partner.equals(row.get("partner"))) {
                answer = Xml.root(Xml.el("result", 0));
            } else {
                StringBuilder fields = new StringBuilder(Xml.el("result", 1));
                fields.append(Xml.el("member", text(row, "member"))).append(Xml.el("member_cd", text(row, "member_cd")))
                        .append(Xml.el("plan", text(row, "plan"))).append(Xml.el("name", partner.equals("umedia") ? text(row, "plan") : text(row, "name")))
                        .append(Xml.el("expiration", text(row, "expiration"))).append(Xml.el("type", text(row, "type")))
                        .append(Xml.el("number", text(row, "number"))).append(Xml.el("renewal_url", text(row, "renewal_url")));
                answer = Xml.root(fields.toString());
            }
        } else if (call.equals("ott")) {
            answer = Xml.root(Xml.el("result_code", 100) + Xml.el("ott", UUID.randomUUID().toString()));
        } else {
            req.respond(404, "text/plain", ("no endpoint " + req.path()).getBytes("UTF-8"));
            return;
        }
        req.respondXml(answer);
    }

    private String mail(Req req, State st, String kind, String... required) {
        for (String name : required) {
            if (norm(param(req, name)).isEmpty()) return Xml.root(Xml.el("result_code", 400));
        }
        StringBuilder event = new StringBuilder("road mail " + kind + " apps_id=" + req.appId());
        for (Map.Entry<String, String> e : new java.util.TreeMap<>(req.params()).entrySet()) {
            if (!e.getKey().equals("apps_id")) event.append(' ').append(e.getKey()).append('=').append(e.getValue());
        }
        st.record(event.toString());
        return Xml.root(Xml.el("result_code", 100));
    }

    /** The user's linked cars as <car> elements. */
    private String cars(State st, String user) throws IOException {
        StringBuilder xml = new StringBuilder();
        Set<String> linked = linkedCars.getOrDefault(user, new LinkedHashSet<>());
        for (Map<String, Object> row : rows(st, "gnote_cars.tsv")) {
            if (!linked.contains(text(row, "users_car_id"))) continue;
            xml.append("<car>");
            for (String name : new String[]{"users_car_id", "car_id", "car_name", "car_number", "maker", "first_registration_date", "inspection_date", "user_rank"}) {
                xml.append(Xml.el(name, text(row, name)));
            }
            xml.append("</car>");
        }
        return xml.toString();
    }

    private synchronized void gnote(Req req, State st) throws IOException {
        String call = req.path().substring("/gnote/".length());
        String user = param(req, "users_id");
        Set<String> linked = linkedCars.computeIfAbsent(user, k -> new LinkedHashSet<>());
        Set<String> deleted = deletedCars.computeIfAbsent(user, k -> new LinkedHashSet<>());
        String answer;
        switch (call) {
            case "login": {
                String phone = param(req, "phone_no").replace("-", "");
                for (Map<String, Object> row : rows(st, "gnote_cars.tsv")) {
                    if (text(row, "car_no").equals(param(req, "car_no")) && text(row, "phone_no").replace("-", "").equals(phone)
                            && !deleted.contains(text(row, "users_car_id"))) {
                        linked.add(text(row, "users_car_id"));
                    }
                }
                st.record("gnote login users_id=" + user + " cars=" + linked.size());
                answer = Xml.root(Xml.el("result_code", linked.isEmpty() ? 201 : 100) + cars(st, user));
                break;
            }
            case "car/delete":
                for (Map<String, Object> row : rows(st, "gnote_cars.tsv")) {
                    if (text(row, "car_id").equals(param(req, "car_id")) && linked.remove(text(row, "users_car_id"))) deleted.add(text(row, "users_car_id"));
                }
                st.record("gnote car/delete users_id=" + user + " car_id=" + param(req, "car_id") + " cars=" + linked.size());
                answer = Xml.root(Xml.el("result_code", 100) + cars(st, user));
                break;
            case "car/match":
                answer = Xml.root(Xml.el("result_code", linked.contains(param(req, "users_car_id")) ? 100 : 204));
                break;
            case "cancel":
                linked.clear();
                deleted.clear();
                st.record("gnote cancel users_id=" + user);
                answer = Xml.root(Xml.el("result_code", 100));
                break;
            case "ott":
                answer = Xml.root(Xml.el("result_code", 100) + Xml.el("ott", UUID.randomUUID().toString()));
                break;
            case "web":
                req.respond(200, "text/html; charset=utf-8", "<html><body><h1>GNote</h1></body></html>".getBytes("UTF-8"));
                return;
            default:
                req.respond(404, "text/plain", ("no endpoint " + req.path()).getBytes("UTF-8"));
                return;
        }
        req.respondXml(answer);
    }

    private synchronized void market(Req req, State st) throws IOException {
        String call = req.path().substring("/zrmarket/".length());
        Map<String, Object> answer = new LinkedHashMap<>();
        if (call.equals("login")) {
            answer.put("result_code", 201);
            for (Map<String, Object> row : rows(st, "zrmarket_users.tsv")) {
                if (text(row, "login_id").equals(param(req, "login_id")) && text(row, "password").equals(param(req, "password"))) {
                    String token = UUID.randomUUID().toString();
                    marketTokens.put(token, text(row, "login_id"));
                    answer.put("result_code", 100);
                    answer.put("token", token);
                }
            }
        } else {
            String login = marketTokens.get(param(req, "token"));
            if (login == null) {
                answer.put("result_code", 401);
            } else if (call.equals("vehicles")) {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> row : rows(st, "zrmarket_vehicles.tsv")) {
                    if (!login.equals(row.get("login_id"))) continue;
                    Map<String, Object> bike = new LinkedHashMap<>();
                    bike.put("id", text(row, "bike_id"));
                    for (Map.Entry<String, Object> e : row.entrySet()) {
                        if (!e.getKey().equals("login_id") && !e.getKey().equals("bike_id")) bike.put(e.getKey(), e.getValue());
                    }
                    list.add(bike);
                }
                answer.put("result_code", 100);
                answer.put("list", list);
            } else if (call.equals("maintenance")) {
                List<Object> records = new ArrayList<>();
                String oilDate = "";
                for (Map<String, Object> row : rows(st, "zrmarket_maintenance.tsv")) {
                    if (!param(req, "id").equals(row.get("vehicle_id"))) continue;
                    Map<String, Object> record = new LinkedHashMap<>();
                    record.put("id", text(row, "record_id"));
                    record.put("name", text(row, "name"));
                    record.put("schedule_date", row.get("schedule_date") == null ? "null" : text(row, "schedule_date"));
                    record.put("exec_date", row.get("exec_date") == null ? "null" : text(row, "exec_date"));
                    records.add(record);
                    if (text(row, "name").contains("オイル") && row.get("exec_date") != null) oilDate = text(row, "exec_date");
                }
                answer.put("result_code", 100);
                answer.put("exec_date", oilDate.isEmpty() ? "null" : oilDate);
                answer.put("mileage", "null");
                answer.put("reserved_oil_remaining", "null");
                answer.put("oil_date", oilDate.isEmpty() ? "null" : oilDate);
                answer.put("maintenance", records);
            } else {
                req.respond(404, "text/plain", ("no endpoint " + req.path()).getBytes("UTF-8"));
                return;
            }
        }
        req.respond(200, "application/json; charset=utf-8", Json.write(answer).getBytes("UTF-8"));
    }
}
