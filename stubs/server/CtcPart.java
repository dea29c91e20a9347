// Stand-in API server (see StandInServer): the CTC member API that app.ctc.CtcService calls (data.dat
// API.ctc_base = /ctc/ and the ctc_* paths; JSON). Every call needs HTTP Digest authentication (RFC 2617,
// MD5, qop=auth): a call without a right answer gets 401 and a challenge with a new nonce; the answer is
// checked against the password of its user name, the method and uri of the call, and a nonce count that
// must grow for each nonce. Before log-in the app answers with the app's account (the "app" row of
// ctc_members.tsv, the same pair as the asset data/ctc.dat); members_auth (loginId, password of a
// "member" row, deviceId) answers the member's own Digest pair {"api":..,"user":<number>,..} and links
// the device; device_auth answers the pair again for a linked device, else 404; amount answers the
// member's name, points and monthly store / delivery use (ctc_amounts.tsv, by months before this one):
// six months each, newest first, a month without use as 0 (store from this month, delivery from the
// last one, as the my-page dialog lists them); links_card (cardNo, 16
// digits) links the card and links_news answer 303 to a page of /ctc/page/; request_code a one-time
// code. Members' devices and cards are kept in memory.
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CtcPart implements Part {

    static final String REALM = "CTC";

    private static class Member {
        String loginId, password, user, api, name, point;
    }

    private final List<Member> members = new ArrayList<>();
    private String appUser, appPass;
    private final Map<String, Member> devices = new HashMap<>();
    private final Map<String, String> cards = new HashMap<>();
    /** Nonces handed out, with the last nonce count used with each. */
    private final Map<String, Long> nonces = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    @Override
    public void register(Routes routes) {
        routes.raw("/ctc/", this::handle);
    }

    private synchronized void handle(Req req, State st) throws IOException {
        if (appUser == null) load(st);
        String path = req.path().substring("/ctc/".length());
        if (path.startsWith("page/")) {
            req.respond(200, "text/html; charset=UTF-8", ("<html><body><p>" + path.substring(5) + "</p></body></html>").getBytes("UTF-8"));
            return;
        }
        String user = checkDigest(req, path);
        st.record("ctc " + req.method() + " " + path + (user == null ? " challenged" : " as " + user));
        if (user == null) {
            String nonce = hex(16);
            nonces.put(nonce, 0L);
            req.setHeader("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce + "\", algorithm=\"MD5\"");
            req.respond(401, "text/plain", new byte[0]);
            return;
        }
        Member member = member(user);
        Map<String, Object> answer = new LinkedHashMap<>();
        switch (path) {
            case "members_auth": {
                String body = req.body();
                Member login = null;
                for (Member m : members) {
                    if (m.loginId.equals(field(body, "loginId")) && m.password.equals(field(body, "password"))) login = m;
                }
                if (login == null || field(body, "deviceId").isEmpty()) {
                    req.respond(401, "text/plain", new byte[0]);
                    return;
                }
                devices.put(field(body, "deviceId"), login);
                respondPair(req, login);
                return;
            }
            case "device_auth": {
                Member linked = devices.get(field(req.body(), "deviceId"));
                if (linked == null) {
                    req.respond(404, "text/plain", new byte[0]);
                    return;
                }
                respondPair(req, linked);
                return;
            }
            case "amount":
                if (member == null) {
                    req.respond(403, "text/plain", new byte[0]);
                    return;
                }
                answer.put("memberName", member.name);
                answer.put("point", member.point);
                answer.put("store", months(st, member.user, "store", 0));
                answer.put("delivery", months(st, member.user, "delivery", 1));
                break;
            case "request_code":
                answer.put("code", hex(4));
                break;
            case "links_card": {
                String cardNo = req.param("cardNo");
                if (member == null || !member.user.equals(req.param("userId")) || cardNo == null || !cardNo.matches("\\d{16}")) {
                    req.setHeader("Location", req.serverUrl() + "ctc/page/card_error");
                } else {
                    cards.put(member.user, cardNo);
                    req.setHeader("Location", req.serverUrl() + "ctc/page/card_linked_" + cardNo.substring(12));
                }
                req.respond(303, "text/plain", new byte[0]);
                return;
            }
            case "links_news":
                req.setHeader("Location", req.serverUrl() + "ctc/page/news_" + (member == null ? "guest" : member.user));
                req.respond(303, "text/plain", new byte[0]);
                return;
            default:
                req.respond(404, "text/plain", new byte[0]);
                return;
        }
        req.respond(200, "application/json; charset=utf-8", Json.write(answer).getBytes("UTF-8"));
    }

    /** The member's Digest pair; "user" is a bare number, right before lastMemberLogin, as the CTC server sends it. */
    private static void respondPair(Req req, Member m) throws IOException {
        String json = "{\"api\":\"" + m.api + "\",\"user\":" + m.user + ",\"lastMemberLogin\":\"" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()) + "\"}";
        req.respond(200, "application/json; charset=utf-8", json.getBytes("UTF-8"));
    }

    /** The user name of a right Digest answer for this call, else null. */
    String checkDigest(Req req, String path) {
        String header = req.header("Authorization");
        if (header == null || !header.startsWith("Digest ")) return null;
        Map<String, String> f = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header.substring(7));
        while (m.find()) f.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        String user = f.get("username"), nonce = f.get("nonce"), nc = f.get("nc");
        if (user == null || nonce == null || nc == null || !nonces.containsKey(nonce) || !REALM.equals(f.get("realm"))
                || !"auth".equals(f.get("qop")) || !path.equals(f.get("uri")) || !nc.matches("[0-9a-f]{8}")) {
            return null;
        }
        long count = Long.parseLong(nc, 16);
        if (count <= nonces.get(nonce)) return null;
        String pass = user.equals(appUser) ? appPass : member(user) != null ? member(user).api : null;
        if (pass == null) return null;
        String ha1 = md5(user + ":" + REALM + ":" + pass);
        String ha2 = md5(req.method() + ":" + f.get("uri"));
        if (!md5(ha1 + ":" + nonce + ":" + nc + ":" + f.get("cnonce") + ":auth:" + ha2).equals(f.get("response"))) return null;
        nonces.put(nonce, count);
        return user;
    }

    private Member member(String user) {
        for (Member m : members) if (m.user.equals(user)) return m;
        return null;
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : "";
    }

    /** Six months from first months back, newest first; "month" yyyy/MM, 0 use where the seed has none. */
    private static List<Object> months(State st, String user, String type, int first) throws IOException {
        List<Object> rows = new ArrayList<>();
        for (int back = first; back < first + 6; back++) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("month", java.time.YearMonth.now().minusMonths(back).format(java.time.format.DateTimeFormatter.ofPattern("yyyy/MM")));
            row.put("count", "0");
            row.put("amount", "0");
            for (State.App app : st.apps()) {
                for (String line : app.lines("ctc_amounts.tsv")) {
                    String[] f = line.split("\t");
                    if (line.startsWith("#") || f.length < 5 || !f[0].equals(user) || !f[1].equals(type) || !f[2].equals(String.valueOf(back))) continue;
                    row.put("count", f[3]);
                    row.put("amount", f[4]);
                }
            }
            rows.add(row);
        }
        return rows;
    }

    private void load(State st) throws IOException {
        for (State.App app : st.apps()) {
            for (String line : app.lines("ctc_members.tsv")) {
                String[] f = line.split("\t");
                if (f[0].equals("app") && f.length >= 3) {
                    appUser = f[1];
                    appPass = f[2];
                } else if (f[0].equals("member") && f.length >= 7) {
                    Member m = new Member();
                    m.loginId = f[1];
                    m.password = f[2];
                    m.user = f[3];
                    m.api = f[4];
                    m.name = f[5];
                    m.point = f[6];
                    members.add(m);
                }
            }
        }
        if (appUser == null) appUser = "";
    }

    static String md5(String s) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) out.append(String.format("%02x", b & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }
}
