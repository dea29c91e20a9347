// Stand-in API server (see StandInServer): the loyalty calls.
// QRCODE_STAMP_REQUEST (qrcode_check, read by app.qrcode.QRCodeResultParser) checks a stamp QR code
// (qrcode_id) for a user (users_id) of the app (apps_id) against the app's qr stamps (the <qr_stamps> of
// apps.xml): result OK with result_code 0 and the <qr_stamp>, else result NG with result_code 1 (no such
// code), 2 (a one-time code this user has used) or 3 (today is outside its expiration dates).
// STAMP_ADD_REQUEST (stamp_add_request, read by app.model.ResultParser) checks the code the same way and
// then adds its quantity to the user's stamps (as "QR" stamps of that code); it answers the result and the
// user's stamp total (quantity). The stamps and the used one-time codes are kept in memory and recorded in State.events() as
// "stamp add app={id} users_id={id} qrcode_id={id} quantity={n} total={n}".
// The Echoss stamp SDK's calls (its auth_url and log_url in data.dat point here): /echoss/auth/auth/SB4010.action
// answers the service (svcCd) from the echoss.tsv of an app's seed folder (svc_cd, app_package, locUseTyp,
// crdlUseTyp, xdpi, ydpi) with resCd 0000, or resCd E100 for an unknown service; /echoss/log/log/SL0010.action
// records the touch log ("echoss log svcCd=.. tchTyp=.. inputDotCnt=..").
// The SolvaRen prepaid card calls (app.api.SolvaRenAccessor: a JSON body posted to solvaren_api with Basic auth;
// the answer is the JSON object written as one JSON string): Path activation activates a card of an app's
// solvaren_cards.tsv (card_no, pin, active, card_rank_name, expiration, point_expiration); inquiry_balance answers
// an active card's balances (basic, bonus, coupon: balance and expiration; point: balance and expiration) and
// rank, summed from its deals in solvaren_deals.tsv (card_no, deal_at, deal_type_name, {basic,bonus,coupon,
// point}_{issued,used}); inquiry_history answers those deals. An unknown card, or a pin_code that is not the
// card's pin, gets {"error":..}; so does an inactive card, but for inquiry_balance with its right pin_code (the
// form that registers and then activates it). Activations are kept in memory and recorded as
// "solvaren activation card_no={no}". SOLVAREN_REGIST (solvaren_api_regist, read by app.model.ResultParser)
// registers a user's card (orix_future_pay_card_number, one of the app's solvaren_cards.tsv) with the app: OK,
// else NG ("solvaren regist app={id} users_id={id} card_no={no}").
// STAMP_REQUEST (stamp_request, read by app.model.StampDataParser in list mode and RankUpParser) answers the app's
// card (stamp_card.tsv: sheet size as stamp, stamp_explain, and each rank's stamp_{rank}_seet and
// stamp_{rank}_explain), the user's rank and one <list> (author, qr_stamps_id,
// created) per stamp of the user; STAMP_ADD_REQUEST with stamp_type=StampPlus adds one stamp of the NEC stamp device.
// STAMP_COUPON_REQUEST (stamp_coupon_request, read by app.model.RankUpParser) completes a full card (as many stamps
// as the stamp_card.tsv sheet holds): those stamps leave the card, the user is given the app's completion coupon (the
// "expiry" coupon of coupons.tsv, which COUPON_REQUEST gives no one by itself) and, where apps.xml has rankup_stamp_on,
// goes up one rank (regular, bronze, silver, gold, platinum): result OK with rankup, stamp_rank, stamp_label and
// rankup_count (the cards completed), or NG for a card not full ("stamp coupon app={id} users_id={id} coupons_id={n} rank={r}").
// COUPON_USE_REQUEST (coupon_use_request, read by app.model.ResultParser) uses a user coupon (id) once: OK, else NG;
// recorded as "coupon use app={id} users_id={id} id={n} coupons_id={n}".
// COUPON_REQUEST (coupon_request, read by app.model.CouponDataParser, which reads attributes): the app's
// coupons of coupons.tsv as <coupons .../> and the user's coupons as <root id coupons_id created used_flag
// scratched_flag current_time/>, with the coupon's coupon_barcode1, coupon_barcode2 and
// coupon_barcode1_color_flag where coupons.tsv has them; a user is given each coupon (created: the
// coupon's own created) on the first request (kept in memory).
// COUPON_SCRATCH_REQUEST (coupon_scratch_request, read by app.model.ResultParser) scratches a user coupon (id)
// once: OK, else NG; recorded as "coupon scratch app={id} users_id={id} id={n} coupons_id={n}".
// URL_GET_POINT_UNIVA (/univa/point, read by app.model.PointInfo): the card of a users_id in univa_points.tsv.
// GET_POINT (get_point, read by app.model.PointInfoParser): a user logs in to the point card with mail_address and
// name_kana of the app's point_members.tsv (mail_address, name_kana, points, rankup_stage, limit_date) and gets
// result_code 100 with the points, rank, limit date and an auth_token; later calls without them answer the member
// the user logged in as. An unknown member is refused with 111, a user never logged in with 112.
package server;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoyaltyPart implements Part {

    private static final Pattern QR_STAMP = Pattern.compile("<qr_stamps>(.*?)</qr_stamps>", Pattern.DOTALL);
    private static final Pattern FIELD = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

    private static final String[] BUCKETS = {"basic", "bonus", "coupon", "point"};
    private static final List<String> BARCODE = java.util.Arrays.asList("coupon_barcode1", "coupon_barcode2", "coupon_barcode1_color_flag");
    private static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"");
    /** SolvaRen cards activated here (besides those active in the seed). */
    private final Set<String> activated = new HashSet<>();

    /** The user coupons per "{app}/{users_id}": {id, coupons_id, created, used_flag, scratched_flag}. */
    private final Map<String, List<String[]>> userCoupons = new HashMap<>();
    private int nextUserCouponId = 1;

    /** Stamps per "{app}/{users_id}": {author, qr_stamps_id, created}. */
    private final Map<String, List<String[]>> stamps = new HashMap<>();
    private static final String[] RANKS = {"regular", "bronze", "silver", "gold", "platinum"};
    /** The rank (index of RANKS) and the cards completed per "{app}/{users_id}". */
    private final Map<String, int[]> ranks = new HashMap<>();
    /** One-time codes used, as "{app}/{users_id}/{qrcode_id}". */
    private final Set<String> used = new HashSet<>();

    @Override
    public void register(Routes routes) {
        routes.xml("qrcode_check", this::qrcodeCheck);
        routes.xml("stamp_add_request", this::stampAdd);
        routes.xml("stamp_request", this::stampCard);
        routes.xml("stamp_coupon_request", this::stampCoupon);
        routes.raw("/echoss/auth/auth/SB4010.action", LoyaltyPart::echossAuth);
        routes.raw("/echoss/log/log/SL0010.action", LoyaltyPart::echossLog);
        routes.raw("/solvaren/api/", this::solvaren);
        routes.xml("solvaren_api_regist", LoyaltyPart::solvarenRegist);
        routes.xml("coupon_request", this::coupons);
        routes.xml("coupon_use_request", this::couponUse);
        routes.xml("coupon_scratch_request", this::couponScratch);
        routes.xml("get_point", this::getPoint);
        routes.raw("/univa/point", LoyaltyPart::univaPoint);
    }

    /** The time as the app's parsers read it, "yyyy-MM-dd HH:mm:ss" (LocalDateTime.toString() leaves out ":00" seconds). */
    static String now() {
        return java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** The point-card member each "{app}/{users_id}" logged in as (mail_address). */
    private final Map<String, String> pointLogins = new HashMap<>();

    private synchronized String getPoint(Req req, State st) throws IOException {
        State.App app = app(req, st);
        if (app == null) return StartupPart.INVALID;
        String key = app.id + "/" + req.param("users_id");
        String mail = req.param("mail_address"), name = req.param("name_kana");
        boolean login = mail != null && !mail.isEmpty();
        if (!login) mail = pointLogins.get(key);
        if (mail == null) return Xml.root(Xml.el("result_code", 112));
        for (Map<String, Object> row : NoticePart.table(app, "point_members.tsv")) {
            if (!mail.equals(row.get("mail_address")) || (login && !String.valueOf(row.get("name_kana")).equals(name))) continue;
            pointLogins.put(key, mail);
            return Xml.root(Xml.el("result_code", 100) + Xml.el("points", row.get("points"))
                    + Xml.el("rankup_stage", row.get("rankup_stage")) + Xml.el("limit_date", row.get("limit_date"))
                    + Xml.el("auth_token", Integer.toHexString((key + mail).hashCode())));
        }
        return Xml.root(Xml.el("result_code", 111));
    }

    /** URL_GET_POINT_UNIVA: the Univa card of a user (users_id) from univa_points.tsv, code 200; code 404 when none. */
    static void univaPoint(Req req, State st) throws IOException {
        State.App app = app(req, st);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", "404");
        for (Map<String, Object> row : app == null ? new ArrayList<Map<String, Object>>() : NoticePart.table(app, "univa_points.tsv")) {
            if (Integer.parseInt(String.valueOf(row.get("users_id"))) != st.user(req.param("users_id")).id) continue;
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("card_no", row.get("card_no"));
            result.put("current_point", row.get("current_point"));
            result.put("limit_date", row.get("limit_date"));
            result.put("expire_point", row.get("expire_point"));
            answer.put("code", "200");
            answer.put("result", result);
        }
        req.respond(200, "application/json; charset=utf-8", Json.write(answer).getBytes("UTF-8"));
    }

    /** The fields of the app's qr stamp with this id, or null. */
    static Map<String, String> qrStamp(State.App app, String id) {
        Matcher m = QR_STAMP.matcher(app.section("apps"));
        while (m.find()) {
            Map<String, String> fields = new LinkedHashMap<>();
            Matcher f = FIELD.matcher(m.group(1));
            while (f.find()) fields.put(f.group(1), f.group(2));
            if (String.valueOf(id).equals(fields.get("id"))) return fields;
        }
        return null;
    }

    /** 0 when the user may take the stamp, else the result_code that refuses it. */
    private synchronized int check(State.App app, String user, String id, Map<String, String> stamp) {
        if (stamp == null) return 1;
        if ("1".equals(stamp.get("onetime_flag")) && used.contains(app.id + "/" + user + "/" + id)) return 2;
        LocalDate today = LocalDate.now();
        String from = stamp.get("expiration_date_from"), to = stamp.get("expiration_date_to");
        if (from != null && !from.isEmpty() && today.isBefore(LocalDate.parse(from))) return 3;
        if (to != null && !to.isEmpty() && today.isAfter(LocalDate.parse(to))) return 3;
        return 0;
    }

    private static State.App app(Req req, State st) {
        State.App app = st.app(req.appId());
        State.User user = st.user(req.param("users_id"));
        return app == null || user == null || !user.appId.equals(app.id) ? null : app;
    }

    private String qrcodeCheck(Req req, State st) {
        State.App app = app(req, st);
        if (app == null) return StartupPart.INVALID;
        String id = req.param("qrcode_id");
        Map<String, String> stamp = qrStamp(app, id);
        int code = check(app, req.param("users_id"), id, stamp);
        if (code != 0) return Xml.root(Xml.el("result", "NG") + Xml.el("result_code", code));
        StringBuilder fields = new StringBuilder();
        for (Map.Entry<String, String> e : stamp.entrySet()) fields.append(Xml.el(e.getKey(), e.getValue()));
        return Xml.root(Xml.el("result", "OK") + Xml.el("result_code", 0) + "<qr_stamp>" + fields + "</qr_stamp>");
    }

    private synchronized String stampAdd(Req req, State st) {
        State.App app = app(req, st);
        if (app == null) return StartupPart.INVALID;
        String user = req.param("users_id"), id = req.param("qrcode_id");
        String key = app.id + "/" + user;
        List<String[]> card = stamps.computeIfAbsent(key, k -> new ArrayList<>());
        String now = now();
        if ("StampPlus".equals(req.param("stamp_type"))) {
            // a stamp of the NEC stamp device: one StampPlus stamp
            card.add(new String[] {"StampPlus", "0", now});
            st.record("stamp add app=" + app.id + " users_id=" + user + " StampPlus total=" + card.size());
            return Xml.root(Xml.el("result", "OK") + Xml.el("quantity", card.size()));
        }
        Map<String, String> stamp = qrStamp(app, id);
        if (check(app, user, id, stamp) != 0) return Xml.root(Xml.el("result", "NG") + Xml.el("quantity", card.size()));
        int quantity = Integer.parseInt(stamp.get("quantity"));
        for (int i = 0; i < quantity; i++) card.add(new String[] {"QR", id, now});
        int total = card.size();
        if ("1".equals(stamp.get("onetime_flag"))) used.add(key + "/" + id);
        st.record("stamp add app=" + app.id + " users_id=" + user + " qrcode_id=" + id + " quantity=" + quantity + " total=" + total);
        return Xml.root(Xml.el("result", "OK") + Xml.el("quantity", total));
    }

    /**
     * STAMP_REQUEST (read by app.model.StampDataParser in list mode and RankUpParser): the app's card
     * (stamp_card.tsv: its columns, the stamp sheet first) with the user's rank and one <list> per stamp.
     */
    private synchronized String stampCard(Req req, State st) throws IOException {
        State.App app = app(req, st);
        if (app == null) return StartupPart.INVALID;
        StringBuilder xml = new StringBuilder();
        for (Map<String, Object> row : NoticePart.table(app, "stamp_card.tsv")) {
            for (Map.Entry<String, Object> column : row.entrySet()) xml.append(Xml.el(column.getKey(), String.valueOf(column.getValue())));
        }
        xml.append(Xml.el("stamp_rank", RANKS[ranks.getOrDefault(app.id + "/" + req.param("users_id"), new int[2])[0]]));
        for (String[] s : stamps.getOrDefault(app.id + "/" + req.param("users_id"), new ArrayList<>())) {
            xml.append("<list>").append(Xml.el("author", s[0])).append(Xml.el("qr_stamps_id", s[1])).append(Xml.el("created", s[2])).append("</list>");
        }
        return Xml.root(xml.toString());
    }

    private synchronized String stampCoupon(Req req, State st) throws IOException {
        State.App app = app(req, st);
        if (app == null) return StartupPart.INVALID;
        String key = app.id + "/" + req.param("users_id");
        int size = 25;
        for (Map<String, Object> row : NoticePart.table(app, "stamp_card.tsv")) {
            String[] sheet = String.valueOf(row.get("stamp")).split("×");
            size = Integer.parseInt(sheet[0]) * Integer.parseInt(sheet[1]);
        }
        List<String[]> card = stamps.getOrDefault(key, new ArrayList<>());
        if (card.size() < size) return Xml.root(Xml.el("result", "NG") + Xml.el("rankup", 0));
        card.subList(0, size).clear();
        String couponId = "";
        for (Map<String, Object> coupon : NoticePart.table(app, "coupons.tsv")) {
            if ("expiry".equals(coupon.get("category")) && couponId.isEmpty()) couponId = String.valueOf(coupon.get("id"));
        }
        String now = now();
        userCoupons(app, req.param("users_id")).add(new String[] {String.valueOf(nextUserCouponId++), couponId, now, "0", "0"});
        int[] rank = ranks.computeIfAbsent(key, k -> new int[2]);
        boolean up = app.section("apps").contains("<rankup_stamp_on>1</rankup_stamp_on>") && rank[0] < RANKS.length - 1;
        if (up) rank[0]++;
        rank[1]++;
        String name = RANKS[rank[0]];
        st.record("stamp coupon app=" + app.id + " users_id=" + req.param("users_id") + " coupons_id=" + couponId + " rank=" + name);
        return Xml.root(Xml.el("result", "OK") + Xml.el("rankup", up ? 1 : 0) + Xml.el("stamp_rank", name)
                + Xml.el("stamp_label", Character.toUpperCase(name.charAt(0)) + name.substring(1)) + Xml.el("rankup_count", rank[1]));
    }

    private static void json(Req req, Map<String, Object> answer) throws IOException {
        req.respond(200, "application/json; charset=utf-8", Json.write(answer).getBytes("UTF-8"));
    }

    static void echossAuth(Req req, State st) throws IOException {
        String svc = req.param("svcCd");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("trxCd", "SB4010");
        for (State.App app : st.apps()) {
            for (Map<String, Object> row : NoticePart.table(app, "echoss.tsv")) {
                if (svc == null || !svc.equals(row.get("svc_cd"))) continue;
                List<Object> rec = new ArrayList<>();
                Map<String, Object> one = new LinkedHashMap<>();
                one.put("appId", row.get("app_package"));
                rec.add(one);
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("rec", rec);
                for (String k : new String[] {"locUseTyp", "crdlUseTyp", "xdpi", "ydpi"}) result.put(k, row.get(k));
                answer.put("resCd", "0000");
                answer.put("resMsg", "OK");
                answer.put("result", result);
                st.record("echoss auth svcCd=" + svc);
                json(req, answer);
                return;
            }
        }
        answer.put("resCd", "E100");
        answer.put("resMsg", "unknown service " + svc);
        json(req, answer);
    }

    static void echossLog(Req req, State st) throws IOException {
        st.record("echoss log svcCd=" + req.param("svcCd") + " tchTyp=" + req.param("tchTyp") + " inputDotCnt=" + req.param("inputDotCnt"));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("trxCd", "SL0010");
        answer.put("resCd", "0000");
        json(req, answer);
    }

    private synchronized void solvaren(Req req, State st) throws IOException {
        if (!st.checkBasic(req.header("Authorization"))) {
            req.respond(401, "text/plain", "basic auth required".getBytes("UTF-8"));
            return;
        }
        Map<String, String> body = new HashMap<>();
        Matcher m = JSON_FIELD.matcher(req.body());
        while (m.find()) body.put(m.group(1), m.group(2));
        String cardNo = body.get("card_no");
        Map<String, Object> card = null;
        State.App cardApp = null;
        for (State.App app : st.apps()) {
            for (Map<String, Object> row : NoticePart.table(app, "solvaren_cards.tsv")) {
                if (row.get("card_no") != null && row.get("card_no").equals(cardNo)) {
                    card = row;
                    cardApp = app;
                }
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        String path = String.valueOf(body.get("Path"));
        boolean active = card != null && ("1".equals(card.get("active")) || activated.contains(cardNo));
        if (card == null) {
            answer.put("error", "unknown card");
        } else if (body.containsKey("pin_code") && !body.get("pin_code").equals(card.get("pin"))) {
            answer.put("error", "wrong pin");
        } else if (path.equals("activation")) {
            activated.add(cardNo);
            st.record("solvaren activation card_no=" + cardNo);
            answer.put("card_no", cardNo);
        } else if (!active && !(path.equals("inquiry_balance") && body.containsKey("pin_code"))) {
            answer.put("error", "card not activated");
        } else if (path.equals("inquiry_balance") || path.equals("inquiry_history")) {
            List<Object> history = new ArrayList<>();
            int[] balance = new int[BUCKETS.length];
            for (Map<String, Object> deal : NoticePart.table(cardApp, "solvaren_deals.tsv")) {
                if (!cardNo.equals(deal.get("card_no"))) continue;
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("deal_at", deal.get("deal_at"));
                item.put("deal_type_name", deal.get("deal_type_name"));
                for (int i = 0; i < BUCKETS.length; i++) {
                    Map<String, Object> amounts = new LinkedHashMap<>();
                    amounts.put("issued", deal.get(BUCKETS[i] + "_issued"));
                    amounts.put("used", deal.get(BUCKETS[i] + "_used"));
                    item.put(BUCKETS[i], amounts);
                    balance[i] += Integer.parseInt(String.valueOf(deal.get(BUCKETS[i] + "_issued")))
                            - Integer.parseInt(String.valueOf(deal.get(BUCKETS[i] + "_used")));
                }
                history.add(item);
            }
            if (path.equals("inquiry_history")) {
                answer.put("history", history);
            } else {
                for (int i = 0; i < BUCKETS.length; i++) {
                    Map<String, Object> bucket = new LinkedHashMap<>();
                    bucket.put("balance", String.valueOf(balance[i]));
                    bucket.put("expiration", card.get(BUCKETS[i].equals("point") ? "point_expiration" : "expiration"));
                    answer.put(BUCKETS[i], bucket);
                }
                answer.put("card_rank_name", card.get("card_rank_name"));
            }
        } else {
            answer.put("error", "unknown Path " + path);
        }
        req.respond(200, "application/json; charset=utf-8", Json.write(Json.write(answer)).getBytes("UTF-8"));
    }

    /** SOLVAREN_REGIST: the user's card number, one of the app's cards, is registered with the app. */
    static String solvarenRegist(Req req, State st) throws IOException {
        State.App app = app(req, st);
        if (app == null) return StartupPart.INVALID;
        String cardNo = req.param("orix_future_pay_card_number");
        for (Map<String, Object> card : NoticePart.table(app, "solvaren_cards.tsv")) {
            if (!card.get("card_no").equals(cardNo)) continue;
            st.record("solvaren regist app=" + app.id + " users_id=" + req.param("users_id") + " card_no=" + cardNo);
            return Xml.root(Xml.el("result", "OK"));
        }
        return Xml.root(Xml.el("result", "NG"));
    }

    private static String attributes(String element, Map<String, ?> fields) {
        StringBuilder xml = new StringBuilder("<").append(element);
        for (Map.Entry<String, ?> f : fields.entrySet()) {
            if (f.getValue() != null) xml.append(' ').append(f.getKey()).append("=\"").append(Xml.escape(String.valueOf(f.getValue()))).append('"');
        }
        return xml.append("/>").toString();
    }

    /** COUPON_USE_REQUEST (read by app.model.ResultParser): uses a coupon (id) of the user once; OK, or NG if used or not the user's. */
    private synchronized String couponUse(Req req, State st) {
        State.App app = app(req, st);
        if (app == null) return StartupPart.INVALID;
        for (String[] c : userCoupons.getOrDefault(app.id + "/" + req.param("users_id"), new ArrayList<>())) {
            if (c[0].equals(req.param("id")) && c[3].equals("0")) {
                c[3] = "1";
                st.record("coupon use app=" + app.id + " users_id=" + req.param("users_id") + " id=" + c[0] + " coupons_id=" + c[1]);
                return Xml.root(Xml.el("result", "OK"));
            }
        }
        return Xml.root(Xml.el("result", "NG"));
    }

    /** COUPON_SCRATCH_REQUEST: scratches a coupon (id) of the user once; OK, or NG if scratched or not the user's. */
    private synchronized String couponScratch(Req req, State st) {
        State.App app = app(req, st);
        if (app == null) return StartupPart.INVALID;
        for (String[] c : userCoupons.getOrDefault(app.id + "/" + req.param("users_id"), new ArrayList<>())) {
            if (c[0].equals(req.param("id")) && c[4].equals("0")) {
                c[4] = "1";
                st.record("coupon scratch app=" + app.id + " users_id=" + req.param("users_id") + " id=" + c[0] + " coupons_id=" + c[1]);
                return Xml.root(Xml.el("result", "OK"));
            }
        }
        return Xml.root(Xml.el("result", "NG"));
    }

    /** The user's coupons: at first each coupon of the app but the completion coupon ("expiry"), as of the coupon's created. */
    private List<String[]> userCoupons(State.App app, String user) throws IOException {
        List<String[]> mine = userCoupons.get(app.id + "/" + user);
        if (mine == null) {
            mine = new ArrayList<>();
            for (Map<String, Object> coupon : NoticePart.table(app, "coupons.tsv")) {
                if (!"expiry".equals(coupon.get("category"))) mine.add(new String[] {String.valueOf(nextUserCouponId++), String.valueOf(coupon.get("id")), String.valueOf(coupon.get("created")), "0", "0"});
            }
            userCoupons.put(app.id + "/" + user, mine);
        }
        return mine;
    }

    private synchronized String coupons(Req req, State st) throws IOException {
        State.App app = app(req, st);
        if (app == null) return StartupPart.INVALID;
        String now = now();
        Map<String, Map<String, Object>> seed = new LinkedHashMap<>();
        for (Map<String, Object> coupon : NoticePart.table(app, "coupons.tsv")) seed.put(String.valueOf(coupon.get("id")), coupon);
        List<String[]> mine = userCoupons(app, req.param("users_id"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><coupon_list>");
        for (Map<String, Object> coupon : seed.values()) {
            Map<String, Object> info = new LinkedHashMap<>(coupon);
            info.keySet().removeAll(BARCODE); // they go with the user's coupon
            xml.append(attributes("coupons", info));
        }
        for (String[] c : mine) {
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("id", c[0]);
            fields.put("coupons_id", c[1]);
            fields.put("created", c[2]);
            fields.put("used_flag", c[3]);
            fields.put("scratched_flag", c[4]);
            fields.put("current_time", now);
            for (String b : BARCODE) fields.put(b, seed.get(c[1]).get(b));
            xml.append(attributes("root", fields));
        }
        return xml.append("</coupon_list>").toString();
    }
}
