// Stand-in API server (see StandInServer): the member's membership cards.
// USER_REQUEST ("user_request") answers the user's cards as <membership> rows (number, member_id,
// shops_id, shop_name, name, info); with membership_number (and shops_id, shop_name) it adds a card
// first, with delete_membership_number it removes one, with membership_number and membership_name it
// names one. The cards live in memory per user; each change is recorded in State.events() as
// "membership {add|delete|name} user={id} {number}".
package server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MemberCardPart implements Part {

    static class Card {
        final int memberId;
        final String number, shopId, shopName, added;
        String name = "";

        Card(int memberId, String number, String shopId, String shopName) {
            this.memberId = memberId;
            this.number = number;
            this.shopId = shopId;
            this.shopName = shopName;
            this.added = LocalDate.now().toString();
        }
    }

    private final Map<Integer, List<Card>> cards = new LinkedHashMap<>();
    private int nextMemberId = 1;

    @Override
    public void register(Routes routes) {
        routes.xml("user_request", (req, st) -> {
            String usersId = req.header("x-omise-app-users-id") != null ? req.header("x-omise-app-users-id") : req.param("users_id");
            State.User user = st.user(usersId);
            if (user == null) return Xml.root(Xml.el("result", "NG"));
            StringBuilder rows = new StringBuilder();
            synchronized (this) {
                List<Card> list = cards.computeIfAbsent(user.id, id -> new ArrayList<>());
                String number = req.param("membership_number");
                String deleted = req.param("delete_membership_number");
                if (number != null && req.param("membership_name") != null) {
                    for (Card c : list) {
                        if (c.number.equals(number)) c.name = req.param("membership_name");
                    }
                    st.record("membership name user=" + user.id + " " + number);
                } else if (number != null && !number.isEmpty()) {
                    String shopId = req.param("shops_id") == null ? "-1" : req.param("shops_id");
                    list.add(new Card(nextMemberId++, number, shopId, req.param("shop_name") == null ? "" : req.param("shop_name")));
                    st.record("membership add user=" + user.id + " " + number);
                } else if (deleted != null) {
                    list.removeIf(c -> c.number.equals(deleted));
                    st.record("membership delete user=" + user.id + " " + deleted);
                }
                for (Card c : list) {
                    rows.append("<membership>").append(Xml.el("number", c.number)).append(Xml.el("member_id", c.memberId))
                            .append(Xml.el("shops_id", c.shopId)).append(Xml.el("shop_name", c.shopName))
                            .append(Xml.el("name", c.name)).append(Xml.el("info", c.added)).append("</membership>");
                }
            }
            return Xml.root(Xml.el("result", "OK") + rows);
        });
    }
}
