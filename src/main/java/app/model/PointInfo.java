/*
 * Holds one point balance read from a JSON reply. parseJson takes code from the top level and
 * takes the point figures, the limit date and the card number from the result object. It also
 * splits the limit date into year, month and day strings for the getters.
 */
package app.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.gartador.yuzen.common.method.CommonMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class PointInfo {
    public String code;
    public String currentPoint;
    public String limitDate;
    public String expirePoint;
    // The Univa point card's number ("" when the member has no card)
    public String cardNumber;

    public String year;
    public String month;
    public String day;

    public PointInfo() {
        this.code = "";
        this.currentPoint = "";
        this.limitDate = "";
        this.expirePoint = "";
        this.cardNumber = "";
        this.year = "";
        this.month = "";
        this.day = "";
    }

    public void parseJson(JSONObject json) {
        try {
            // Keys are read in order, and a missing required key throws. The catch only prints the
            // trace, so fields read before the failure keep their new values and the rest keep
            // their old ones.
            this.code = json.getString("code");
            JSONObject valueJson = json.getJSONObject("result");
            this.currentPoint = valueJson.getString("current_point");
            if (!valueJson.isNull("limit_date")) {
                this.limitDate = valueJson.getString("limit_date");
                //yyyyMMddに変換
                Date tempDate = CommonMethod.parseDate(limitDate, "yyyy-MM-dd");
                // The pattern yields four parts: year, month, day and hour. Only the first three
                // are kept.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/HH");
                String datestr = sdf.format(tempDate);
                String dates[] = datestr.split("/");
                this.year = dates[0];
                this.month = dates[1];
                this.day = dates[2];
            }
            else {
                // A null or absent limit_date clears limitDate but leaves year, month and day from
                // any earlier parse.
                this.limitDate = "";
            }
            this.expirePoint = valueJson.getString("expire_point");
            this.cardNumber = valueJson.optString("card_no", "");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //ポイントを返す
    public String getCurrentPoint(){
        return this.currentPoint;
    }

    public String getExpirePoint(){
        return this.expirePoint;
    }

    public String getCardNumber(){
        return this.cardNumber;
    }

    public String getLimitDate(){
        return this.limitDate;
    }

    public String getDay() {
        return this.day;
    }

    public String getMonth() {
        return this.month;

    }

    public String getYear() {
        return this.year;
    }

}
