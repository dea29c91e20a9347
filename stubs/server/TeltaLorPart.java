// Stand-in API server (see StandInServer): the TeltaLor phone verification API that the TeltaLor SMS
// screens call (R.string.teltalor_api_base_url, /teltalor/api/). A number gets a 4-digit code, which
// the SMS gateway of this stand-in records as the event "sms {telephone} {code}"; the code checks it
// (three wrong tries end it); the user status tells whether the user's number is verified; user/stamp counts a
// verified user's full stamp card ("teltalor stamp card {mobile_number}"), NG for another user. Answers
// are JSON {"result":"OK"|"NG", ...}.
package server;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class TeltaLorPart implements Part {

    private static final int MAX_TRIES = 3;

    /** A code sent and not yet used, by the app user's number (mobile_number). */
    private static class Pending {
        final String telephone;
        final String code;
        int wrongTries;

        Pending(String telephone, String code) {
            this.telephone = telephone;
            this.code = code;
        }
    }

    private final Map<String, Pending> pending = new HashMap<>();
    /** The verified telephone number of each app user. */
    private final Map<String, String> verified = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    @Override
    public void register(Routes routes) {
        routes.raw("/teltalor/api/", this::handle);
    }

    private void handle(Req req, State st) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        String user = req.param("mobile_number");
        if (!"POST".equals(req.method()) || user == null || !user.matches("\\d{7,}") || st.user(user) == null) {
            answer.put("result", "NG");
            answer.put("message", "unknown user");
        } else {
            switch (req.path().substring("/teltalor/api/".length())) {
                case "sms/tel":
                    sendCode(req.param("telephone"), user, st, answer);
                    break;
                case "sms/code":
                    checkCode(req.param("code"), user, answer);
                    break;
                case "user/status":
                    answer.put("result", "OK");
                    answer.put("status", verified.containsKey(user) ? "verified" : "unverified");
                    answer.put("store_id", verified.containsKey(user) ? String.valueOf(Integer.parseInt(user)) : "");
                    break;
                case "user/stamp": // a full stamp card of a verified member is counted by the partner
                    answer.put("result", verified.containsKey(user) ? "OK" : "NG");
                    if (verified.containsKey(user)) st.record("teltalor stamp card " + user);
                    break;
                default:
                    req.respond(404, "text/plain", new byte[0]);
                    return;
            }
        }
        req.respond(200, "application/json; charset=utf-8", Json.write(answer).getBytes("UTF-8"));
    }

    /** A Japanese mobile number (070/080/090 and 8 digits) gets a new code by SMS. */
    private synchronized void sendCode(String telephone, String user, State st, Map<String, Object> answer) {
        if (telephone == null || !telephone.matches("0[789]0\\d{8}")) {
            answer.put("result", "NG");
            answer.put("message", "not a mobile number");
            return;
        }
        String code = String.format("%04d", random.nextInt(10000));
        pending.put(user, new Pending(telephone, code));
        st.record("sms " + telephone + " " + code);
        answer.put("result", "OK");
    }

    /**
     * The code sent last to the user's number. allow_sms_code is true when the number is verified
     * for the first time, false when the user had verified it before (its status is then asked).
     */
    private synchronized void checkCode(String code, String user, Map<String, Object> answer) {
        Pending sent = pending.get(user);
        if (sent == null || code == null || !code.equals(sent.code)) {
            if (sent != null && ++sent.wrongTries >= MAX_TRIES) pending.remove(user);
            answer.put("result", "NG");
            answer.put("message", sent == null ? "no code was sent" : "wrong code");
            return;
        }
        pending.remove(user);
        boolean again = sent.telephone.equals(verified.get(user));
        verified.put(user, sent.telephone);
        answer.put("result", "OK");
        answer.put("allow_sms_code", !again);
    }
}
