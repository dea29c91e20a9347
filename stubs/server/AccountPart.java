// Stand-in API server (see StandInServer): the user account calls of the JSON API
// (app.api2.ApiClient, DeviceTokenRepository, api.CouponApiClient): sign-up with an e-mailed code,
// log in and out, profile, questionnaire, e-mail and password change, password reset, account
// cancel, the app's account settings and the birthday coupon. Accounts live in memory; every
// e-mail the server "sends" is recorded in State.events() as "mail {address} {kind} {code}".
package server;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

public class AccountPart implements Part {

    /** An account of a user: its sign-in, its state and what the user entered. */
    static class Account {
        final State.User user;
        String email;
        String password;
        String gender = "0";
        String zipCode = "";
        String birthday = "";
        boolean active;
        String code;
        String pendingEmail;
        String emailCode;
        String resetCode;
        final Map<String, Object> profile = new LinkedHashMap<>();
        final List<String> deviceTokens = new ArrayList<>();

        Account(State.User user) {
            this.user = user;
        }
    }

    /** A refused call: answered {"success":0,"code":code,"message":message}. */
    static class Refused extends RuntimeException {
        final int code;
        final Object detail;

        Refused(int code, Object detail) {
            super(String.valueOf(detail));
            this.code = code;
            this.detail = detail;
        }
    }

    interface Handler {
        Object handle(Req req, State state, Map<String, String> body) throws IOException;
    }

    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    /** The fields of the registration form (RegistrationFragment2.buildQueryParams) and its shops_id[n]. */
    static final List<String> FORM_FIELDS = Arrays.asList("name", "birthday", "gender", "age", "jobs",
            "property_param1", "property_param2", "membership_number", "card_number", "shops_id");
    /** The fields that USER_UPDATE_REQUEST set, by user id. */
    final Map<Integer, Map<String, String>> userFields = new LinkedHashMap<>();
    /** The questionnaire's answers, by user id: a first run sends them without an account, an account reads them back. */
    private final Map<Integer, List<Object>> userAnswers = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    @Override
    public void register(Routes routes) {
        json(routes, "/api/signup/new", this::signup);
        json(routes, "/api/signup/activate", (req, st, body) -> {
            Account a = account(req, st, false);
            checkCode(a.code, req.param("verification_code"));
            a.active = true;
            a.code = null;
            return null;
        });
        json(routes, "/api/signup/republish", (req, st, body) -> {
            Account a = account(req, st, false);
            a.code = mail(st, a.email, "signup");
            return null;
        });
        json(routes, "/api/auth/login", this::login);
        json(routes, "/api/auth/logout", (req, st, body) -> {
            Account a = account(req, st, true);
            st.expireToken(a.user);
            return null;
        });
        json(routes, "/api/auth/token", (req, st, body) -> {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("result", account(req, st, true).active);
            return data;
        });
        json(routes, "/api/user/profile", this::profile);
        json(routes, "/api/user/free_question", this::freeQuestion);
        json(routes, "/api/user/email/update", (req, st, body) -> {
            Account a = account(req, st, true);
            String email = req.param("email");
            checkNewEmail(email, a);
            a.pendingEmail = email;
            a.emailCode = mail(st, email, "email");
            return null;
        });
        json(routes, "/api/user/email/activate", (req, st, body) -> {
            Account a = account(req, st, true);
            if (a.pendingEmail == null) throw new Refused(400, "no e-mail change requested");
            checkCode(a.emailCode, req.param("verification_code"));
            a.email = a.pendingEmail;
            a.pendingEmail = null;
            a.emailCode = null;
            return null;
        });
        json(routes, "/api/user/email/republish", (req, st, body) -> {
            Account a = account(req, st, true);
            if (a.pendingEmail == null) throw new Refused(400, "no e-mail change requested");
            a.emailCode = mail(st, a.pendingEmail, "email");
            return null;
        });
        json(routes, "/api/user/password/update", (req, st, body) -> {
            Account a = account(req, st, true);
            if (!a.password.equals(body.get("current_password"))) throw new Refused(400, "The current password is wrong.");
            a.password = checkPassword(body.get("password"));
            return null;
        });
        json(routes, "/api/password_reset/publish", (req, st, body) -> {
            Account a = byEmail(body.get("email"));
            boolean zipMatches = body.get("zip_code") != null && body.get("zip_code").equals(a.zipCode);
            boolean birthdayMatches = body.get("birthday") != null && sameDate(body.get("birthday"), a.birthday);
            if (!zipMatches && !birthdayMatches) throw new Refused(400, "The entries do not match the account.");
            a.resetCode = mail(st, a.email, "reset");
            return null;
        });
        json(routes, "/api/password_reset/update", (req, st, body) -> {
            Account a = byEmail(body.get("email"));
            checkCode(a.resetCode, body.get("verification_code"));
            a.password = checkPassword(body.get("password"));
            a.resetCode = null;
            return null;
        });
        json(routes, "/api/user/cancel", (req, st, body) -> {
            Account a = account(req, st, true);
            accounts.remove(a.user.id);
            st.expireToken(a.user);
            st.record("cancel user=" + a.user.id + " note=" + req.param("note"));
            return null;
        });
        json(routes, "/api/user/device_token", (req, st, body) -> {
            Account a = account(req, st, false);
            a.deviceTokens.add(body.get("device_token"));
            return null;
        });
        json(routes, "/api/app/config", (req, st, body) -> config(req, st));
        // USER_UPDATE_REQUEST (ApiClient.postParameters): the user's fields as USER_* query parameters
        routes.xml("user_update_request", (req, st) -> {
            State.User user = st.user(req.header("x-omise-app-users-id"));
            if (user == null) return Xml.root(Xml.el("result", "NG"));
            synchronized (this) {
                Map<String, String> fields = userFields.computeIfAbsent(user.id, id -> new LinkedHashMap<>());
                for (Map.Entry<String, String> e : req.params().entrySet()) {
                    // the USER_* fields, and the registration form's own fields and favourite shops
                    if (!e.getKey().startsWith("USER_") && !FORM_FIELDS.contains(e.getKey().replaceAll("\\[\\d+\\]$", ""))) continue;
                    fields.put(e.getKey(), e.getValue());
                    st.record("user_update user=" + user.id + " " + e.getKey() + "=" + e.getValue());
                    // the registration's shops become the user's favourites (FAVORITE_REQUEST)
                    if (e.getKey().startsWith("shops_id[") && e.getValue().matches("\\d+")) st.favorite(user.appId + "/" + user.id, Integer.parseInt(e.getValue()), true);
                }
            }
            return Xml.root(Xml.el("result", "OK"));
        });
        // USER_CHECK_REQUEST: a member's transfer code from another phone gives back that user, with a new token
        routes.xml("user_check_request", (req, st) -> {
            State.User user = st.userByTransferCode(req.appId(), String.valueOf(req.param("transfer_code")).trim());
            if (user == null) return Xml.root(Xml.el("result", "NG"));
            st.record("transfer user=" + user.id);
            return Xml.root(Xml.el("result", "ok") + Xml.el("users_id", user.id)
                    + Xml.el("transfer_code", user.transferCode) + Xml.el("onetimetoken", st.issueToken(user)));
        });
        routes.raw("/api/coupon/birthday", (req, st) -> {
            String app = req.header("x-omise-app-app-id");
            String xml = st.app(app) == null ? Xml.root("")
                    : Xml.root("<resource>" + Xml.el("category", "birthday") + Xml.el("content", "10% off in your birthday month")
                    + Xml.el("attention", "One use during your birthday month.") + "</resource>");
            req.respondXml(xml);
        });
    }

    private void json(Routes routes, String path, Handler handler) {
        routes.raw(path, (req, st) -> {
            Map<String, Object> envelope = new LinkedHashMap<>();
            try {
                Object data;
                synchronized (this) {
                    data = handler.handle(req, st, jsonBody(req));
                }
                envelope.put("success", 1);
                envelope.put("code", 200);
                envelope.put("message", "OK");
                envelope.put("data", data == null ? new LinkedHashMap<>() : data);
            } catch (Refused e) {
                envelope.put("success", 0);
                envelope.put("code", e.code);
                envelope.put("message", e.detail);
                envelope.put("data", new LinkedHashMap<>());
            }
            req.respond(200, "application/json; charset=utf-8", Json.write(envelope).getBytes("UTF-8"));
        });
    }

    /** The top-level string and number fields of a JSON body (objects kept as their JSON text). */
    private static Map<String, String> jsonBody(Req req) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        String text = req.body().trim();
        if (!text.startsWith("{")) return fields;
        JsonElement root = kotlinx.serialization.json.Json.Default.parseToJsonElement(text);
        for (Map.Entry<String, JsonElement> e : ((JsonObject) root).entrySet()) {
            JsonElement v = e.getValue();
            fields.put(e.getKey(), v instanceof JsonPrimitive ? ((JsonPrimitive) v).getContent() : v.toString());
        }
        return fields;
    }

    /** The account of the request's user, whose access token must be valid. */
    private Account account(Req req, State st, boolean signedUp) {
        String userId = req.header("x-omise-app-user-id");
        if (!st.tokenValid(userId, req.header("x-omise-app-access-token"))) throw new Refused(403, "Please log in again.");
        Account a = accounts.get(st.user(userId).id);
        if (a == null || signedUp && !a.active) throw new Refused(403, "Please log in again.");
        return a;
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.active && a.email.equals(email)) return a;
        }
        throw new Refused(400, "No account has this e-mail address.");
    }

    private Object signup(Req req, State st, Map<String, String> body) {
        String appId = body.get("app_id");
        if (st.app(appId) == null) throw new Refused(400, "unknown app");
        String email = body.get("email");
        State.User user = body.get("user_id") != null ? st.user(body.get("user_id")) : null;
        if (user == null) user = st.addUser(appId);
        Account a = new Account(user);
        checkNewEmail(email, a);
        a.email = email;
        a.password = checkPassword(body.get("password"));
        a.gender = body.getOrDefault("gender", "0");
        a.zipCode = body.getOrDefault("zip_code", "");
        a.birthday = body.getOrDefault("birthday", "");
        a.profile.put("gender", Integer.parseInt(a.gender));
        a.profile.put("zip_code", a.zipCode);
        a.profile.put("birthday", a.birthday);
        a.code = mail(st, email, "signup");
        accounts.put(user.id, a);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("user_id", String.valueOf(user.id));
        data.put("app_token", st.issueToken(user));
        return data;
    }

    /** reason 100: signed in; 110: the account still waits for its e-mailed code. */
    private Object login(Req req, State st, Map<String, String> body) {
        Account found = null;
        for (Account a : accounts.values()) {
            if (a.email.equals(body.get("email")) && a.password.equals(body.get("password"))) found = a;
        }
        if (found == null) throw new Refused(401, "The e-mail address or the password is wrong.");
        Map<String, Object> user = new LinkedHashMap<>();
        String token = st.issueToken(found.user);
        Map<String, Object> data = new LinkedHashMap<>();
        if (!found.active) {
            user.put("user_id", String.valueOf(found.user.id));
            user.put("access_token", token);
            data.put("reason", 110);
            data.put("authentication", 0);
        } else {
            user.put("user", userJson(found));
            user.put("access_token", token);
            data.put("reason", 100);
            data.put("authentication", 1);
        }
        data.put("user", user);
        return data;
    }

    /** The fields of app.model.user.User that it cannot do without, and what the account knows. */
    private static Map<String, Object> userJson(Account a) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("id", a.user.id);
        u.put("apps_id", Integer.parseInt(a.user.appId));
        u.put("oid", a.user.id);
        u.put("combined_app", 0);
        u.put("membership_card_design_changeable", 0);
        u.put("push_message_badge", 0);
        u.put("push_message_on_flag", 1);
        u.put("rankup_count", 0);
        u.put("sakura_sync_flag", 0);
        u.put("stamp_count", 0);
        u.put("gender", a.gender);
        u.put("birthday", a.birthday);
        u.put("membership_email", a.email);
        u.put("transfer_id", a.user.transferCode);
        return u;
    }

    private Object profile(Req req, State st, Map<String, String> body) {
        Account a = account(req, st, true);
        if (req.method().equals("PUT")) {
            JsonElement profile = kotlinx.serialization.json.Json.Default.parseToJsonElement(body.get("profile"));
            for (Map.Entry<String, JsonElement> e : ((JsonObject) profile).entrySet()) {
                String value = ((JsonPrimitive) e.getValue()).getContent();
                // the app reads gender as a number and the prefecture code as text
                a.profile.put(e.getKey(), e.getKey().equals("gender") ? (Object) Integer.parseInt(value) : value);
            }
            return null;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("profile", a.profile);
        return data;
    }

    private Object freeQuestion(Req req, State st, Map<String, String> body) {
        String userId = req.header("x-omise-app-user-id");
        if (!req.method().equals("PUT")) account(req, st, false);
        else if (!st.tokenValid(userId, req.header("x-omise-app-access-token"))) throw new Refused(403, "Please log in again.");
        List<Object> answers = userAnswers.computeIfAbsent(st.user(userId).id, id -> new ArrayList<>());
        if (req.method().equals("PUT")) {
            JsonElement answer = kotlinx.serialization.json.Json.Default.parseToJsonElement(body.get("answer"));
            answers.clear();
            for (Map.Entry<String, JsonElement> e : ((JsonObject) answer).entrySet()) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("question_id", Integer.parseInt(e.getKey()));
                JsonElement v = e.getValue();
                if (v instanceof JsonPrimitive) {
                    item.put("value", ((JsonPrimitive) v).getContent());
                } else {
                    List<String> values = new ArrayList<>();
                    for (JsonElement x : (Iterable<JsonElement>) v) values.add(((JsonPrimitive) x).getContent());
                    item.put("value", values);
                }
                answers.add(item);
            }
            st.record("free_question user=" + st.user(userId).id + " " + body.get("answer"));
            return null;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("answer", answers);
        return data;
    }

    /** The app's account settings: its free questions, required profile fields and terms of use. */
    private static Object config(Req req, State st) {
        if (st.app(req.header("x-omise-app-app-id")) == null) throw new Refused(401, "unknown app");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("questions", Arrays.asList(
                question(1, 1, "What do you like about the shop?", 0, null),
                question(2, 2, "How often do you visit?", 1, Arrays.asList("Weekly", "Monthly", "Rarely")),
                question(3, 3, "What do you buy?", 0, Arrays.asList("Food", "Drinks", "Gifts"))));
        Map<String, Object> columns = new LinkedHashMap<>();
        columns.put("is_required_gender", 1);
        columns.put("is_required_birthday", 0);
        columns.put("is_required_address", 0);
        columns.put("is_required_tel", 0);
        data.put("user_property_columns", Arrays.asList(columns));
        data.put("term", map("term_text", "Terms of use of the app. The account is used only for this app."));
        data.put("button_theme", map("background", "#FF1E88E5", "text", "#FFFFFFFF"));
        data.put("account", map("registration", "card"));
        return data;
    }

    private static Map<String, Object> question(int id, int type, String title, int required, List<String> options) {
        Map<String, Object> q = map("id", id, "type", type, "title", title, "required", required);
        if (options != null) q.put("options", options);
        return q;
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    /** An address not used by another account; refused as {"email":[message]} as the app reads it. */
    private void checkNewEmail(String email, Account self) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Refused(400, map("email", Arrays.asList("The e-mail address is not valid.")));
        }
        for (Account a : accounts.values()) {
            if (a != self && a.active && email.equals(a.email)) {
                throw new Refused(400, map("email", Arrays.asList("The e-mail address is already registered.")));
            }
        }
    }

    private static String checkPassword(String password) {
        if (password == null || password.length() < 8 || password.length() > 20) {
            throw new Refused(400, map("password", Arrays.asList("The password must be 8 to 20 characters.")));
        }
        return password;
    }

    private static void checkCode(String expected, String given) {
        if (expected == null || !expected.equals(given)) throw new Refused(400, "The code is not correct.");
    }

    /** Dates as the app writes them, "2000/1/5" or "2000/01/05". */
    private static boolean sameDate(String a, String b) {
        return a.replaceAll("/0", "/").equals(b.replaceAll("/0", "/"));
    }

    /** "Sends" a 6-digit code to the address. */
    private String mail(State st, String email, String kind) {
        String code = String.format("%06d", random.nextInt(1000000));
        st.record("mail " + email + " " + kind + " " + code);
        return code;
    }
}
