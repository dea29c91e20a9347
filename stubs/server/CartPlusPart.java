// Stand-in API server (see StandInServer): the CartPlus point card (app.point2.PointFragment),
// posted as a form (apps_id, users_id) to new_db_url + cartplus/app_info (the J-POINT card, system type "3")
// or cartplus/user_info (the members' card, system type "2"); read by app.point2.CartPlusCard.
// A user of the app is issued its card on the first call: a 13-digit number made from the users_id and the
// card of that system in the app's cart_plus.tsv (system, card_type, point, sub_title, title_text,
// detail_text, extra_text). The cards are kept in memory; later calls answer the same card.
// The answer is {"status":"200","card":{...}}, or {"status":"404"} for an unknown app or user.
package server;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CartPlusPart implements Part {

    /** The cards issued, per "{app}/{system}/{users id}". */
    private final Map<String, Map<String, Object>> cards = new HashMap<>();

    @Override
    public void register(Routes routes) {
        routes.raw("/cartplus/app_info", (req, st) -> card(req, st, "3"));
        routes.raw("/cartplus/user_info", (req, st) -> card(req, st, "2"));
    }

    private void card(Req req, State st, String system) throws IOException {
        State.App app = st.app(req.param("apps_id"));
        State.User user = st.user(req.param("users_id"));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "404");
        if (app != null && user != null && user.appId.equals(app.id)) {
            Map<String, Object> card = issue(app, system, user.id);
            if (card != null) {
                answer.put("status", "200");
                answer.put("card", card);
            }
        }
        req.respond(200, "application/json; charset=utf-8", Json.write(answer).getBytes("UTF-8"));
    }

    private synchronized Map<String, Object> issue(State.App app, String system, int userId) throws IOException {
        String key = app.id + "/" + system + "/" + userId;
        if (!cards.containsKey(key)) {
            for (Map<String, Object> row : NoticePart.table(app, "cart_plus.tsv")) {
                if (!system.equals(String.valueOf(row.get("system")))) continue;
                Map<String, Object> card = new LinkedHashMap<>(row);
                card.remove("system");
                card.values().removeIf(v -> v == null);
                card.put("card_number", String.format("29%011d", userId));
                cards.put(key, card);
            }
        }
        return cards.get(key);
    }
}
