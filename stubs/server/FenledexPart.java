// Stand-in API server (see StandInServer): the Fenledex membership API that the Fenledex screens call
// (R.string.fenledex_api_base_url, /fenledex/; form posts, JSON answers as app.model.PointSummaryParser
// and PointHistoryParser read them). Members come from fenledex_members.tsv of an app's seed folder
// (fenledex_id, phone, kind) with their points from fenledex_history.tsv (date, kind 1 given / 2 used,
// point); members registered by the app are kept in memory.
// /fenledex/login (fenledex_id, password = the member's phone, digits only) answers result_code 100, kind,
// total_point, fenledex_id, or result_code 300; /fenledex/history (fenledex_id) the member's history, newest
// first; /fenledex/register (Name, Phone, Zipcode, Address required) a new fenledex_id, or result_code 400;
// /fenledex/zipcode (zipcode, 7 digits) the address of fenledex_zipcodes.tsv, or result_code 300.
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FenledexPart implements Part {

    private static class Member {
        final String phone;
        final String kind;
        final List<String[]> history = new ArrayList<>();

        Member(String phone, String kind) {
            this.phone = phone;
            this.kind = kind;
        }

        int total() {
            int total = 0;
            for (String[] row : history) total += (row[1].equals("2") ? -1 : 1) * Integer.parseInt(row[2]);
            return total;
        }
    }

    private Map<String, Member> members;
    private long nextId = 2000000001L;

    @Override
    public void register(Routes routes) {
        routes.raw("/fenledex/", this::handle);
    }

    private synchronized void handle(Req req, State st) throws IOException {
        if (members == null) load(st);
        Map<String, Object> answer = new LinkedHashMap<>();
        String id = req.param("fenledex_id");
        Member member = id == null ? null : members.get(id);
        switch (req.path().substring("/fenledex/".length())) {
            case "login": {
                String phone = req.param("password") == null ? "" : req.param("password").replaceAll("[-\\s]", "");
                if (member == null || !member.phone.equals(phone)) {
                    answer.put("result_code", 300);
                } else {
                    answer.put("result_code", 100);
                    answer.put("kind", member.kind);
                    answer.put("total_point", String.valueOf(member.total()));
                    answer.put("fenledex_id", id);
                }
                break;
            }
            case "history": {
                if (member == null) {
                    answer.put("result_code", 300);
                    break;
                }
                List<Object> rows = new ArrayList<>();
                for (int i = member.history.size() - 1; i >= 0; i--) {
                    String[] row = member.history.get(i);
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("history_date", row[0]);
                    entry.put("history_kind", Integer.parseInt(row[1]));
                    entry.put("history_point", Integer.parseInt(row[2]));
                    rows.add(entry);
                }
                answer.put("result_code", 100);
                answer.put("history", rows);
                break;
            }
            case "register": {
                String phone = req.param("Phone") == null ? "" : req.param("Phone").replaceAll("[-\\s]", "");
                if (blank(req.param("Name")) || !phone.matches("0\\d{9,10}") || blank(req.param("Zipcode")) || blank(req.param("Address"))) {
                    answer.put("result_code", 400);
                    break;
                }
                String newId = String.valueOf(nextId++);
                members.put(newId, new Member(phone, "regular"));
                answer.put("result_code", 100);
                answer.put("fenledex_id", newId);
                break;
            }
            case "zipcode": {
                String zip = req.param("zipcode") == null ? "" : req.param("zipcode").replace("-", "");
                answer.put("result_code", 300);
                for (State.App app : st.apps()) {
                    for (String line : app.lines("fenledex_zipcodes.tsv")) {
                        String[] f = line.split("\t");
                        if (!line.startsWith("#") && f.length >= 2 && f[0].equals(zip)) {
                            answer.put("result_code", 100);
                            answer.put("address", f[1]);
                        }
                    }
                }
                break;
            }
            default:
                req.respond(404, "text/plain", new byte[0]);
                return;
        }
        req.respond(200, "application/json; charset=utf-8", Json.write(answer).getBytes("UTF-8"));
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private void load(State st) throws IOException {
        members = new LinkedHashMap<>();
        for (State.App app : st.apps()) {
            for (String line : app.lines("fenledex_members.tsv")) {
                String[] f = line.split("\t");
                if (!line.startsWith("#") && f.length >= 3) members.put(f[0], new Member(f[1], f[2]));
            }
            for (String line : app.lines("fenledex_history.tsv")) {
                String[] f = line.split("\t");
                if (!line.startsWith("#") && f.length >= 4 && members.containsKey(f[0])) {
                    members.get(f[0]).history.add(new String[] {f[1], f[2], f[3]});
                }
            }
        }
    }
}
