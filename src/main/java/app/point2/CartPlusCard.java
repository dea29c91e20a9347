/*
 * Holds one point card read from the card server's JSON. parse fills it, and the getters hand its
 * texts to the screens.
 */
package app.point2;

import org.json.JSONObject;

/**
 * The CartPlus point card (RootActivityImpl.cartInfo) from the card server's JSON answer: its status
 * ("200" when the member's card was found), card type, number, points and the texts of the card.
 * Every field is "" until an answer is read.
 */
public class CartPlusCard {
    public String statusCode = "";
    private String cardType = "", cardNumber = "", point = "", subTitle = "";
    private String titleText = "", detailText = "", extraText = "";

    public void parse(JSONObject json) {
        // The status is set even when the answer has no card object, and optString gives "" for a
        // missing key.
        statusCode = json.optString("status");
        JSONObject card = json.optJSONObject("card");
        // Without a card object, the card fields keep whatever an earlier parse set.
        if (card == null) return;
        cardType = card.optString("card_type");
        cardNumber = card.optString("card_number");
        point = card.optString("point");
        subTitle = card.optString("sub_title");
        titleText = card.optString("title_text");
        detailText = card.optString("detail_text");
        extraText = card.optString("extra_text");
    }

    public String getCardType() { return cardType; }
    public String getCardNumber() { return cardNumber; }
    public String getPoint() { return point; }
    public String getSubTitle() { return subTitle; }
    public String getTitleText() { return titleText; }
    public String getDetailText() { return detailText; }
    public String getExtraText() { return extraText; }
}
