/*
 * Collects point data from parsed elements. handleValue stores each value found directly under
 * root in a public field and splits limit_date into year, month and day strings the same way
 * PointInfo does. The constructor sets none of these fields, so each stays null until its element
 * arrives.
 */
package app.model;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.gartador.yuzen.common.method.CommonMethod;
import parser.ElementHandler;

//ポイント情報Model
public class PointInfoParser extends ElementHandler {

    public String resultCode;
    public String points;

    public String limitDate;
    public String rankupStage;
    public String authToken;

    private ArrayList<PointInfoParser> items;

    public String year;
    public String month;
    public String day;

    public PointInfoParser() {
        items = new ArrayList<PointInfoParser>();
    }

    @Override
    protected void handleValue(String parent, String name, String value) {
        // Any exception is swallowed. For limit_date the raw string is already stored when the
        // date split fails, so year, month and day keep their earlier values.
        try {
            if (parent.equals("root")) {
                if (name.equals("result_code")) {
                    this.resultCode = value;
                } else if (name.equals("points")) {
                    this.points = value;
                } else if (name.equals("limit_date")) {
                    this.limitDate = value;
                    //yyyyMMddに変換
                    Date tempDate = CommonMethod.parseDate(value, "yyyy-MM-dd");
                    // As in PointInfo, the fourth part, the hour, is split off but not kept.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/HH");
                    String datestr = sdf.format(tempDate);
                    String dates[] = datestr.split("/");
                    this.year = dates[0];
                    this.month = dates[1];
                    this.day = dates[2];

                } else if (name.equals("rankup_stage")) {
                    this.rankupStage = value;
                } else if (name.equals("auth_token")) {
                    this.authToken = value;
                    hashSha256(value);
                }
            }
        } catch (Exception e) {
        }
    }

    //認証トークンを返す
    public String getAuthToken(){
        return this.authToken;
    }

    //ポイントを返す
    public String getPoints() {
        return this.points;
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

    public String getRankupStage(){
        return this.rankupStage;
    }

    // 解放
    public void clearItems(){

        if(this.items != null){
            if(this.items.size() != 0) {
                this.items.clear();
            }
        }

        this.items = new ArrayList<PointInfoParser>();
    }

    /**
     * Unlike clearItems, this leaves items null, so call clearItems before using the list again.
     */
    public void release(){
        if(this.items != null){
            this.items.clear();
            this.items = null;
        }
    }

    /**
     * Returns the SHA-256 digest of the UTF-8 bytes as 64 lowercase hex characters. Masking with
     * 0xff stops negative bytes from sign-extending, so byte -1 becomes 255, "ff". A lone digit
     * gets a leading '0' (0x0a gives "0a"), so each byte takes two characters.
     */
    public  String hashSha256(String str) {
        try {
            byte[] temphash = MessageDigest.getInstance("SHA-256").digest(str.getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer();
            for (int i=0 ;i<temphash.length ;i++) {
                String tempString = Integer.toHexString(temphash[i] & 0xff);
                if(tempString.length() == 1){
                    sb.append('0');
                }
                sb.append(tempString);
            }
            return sb.toString();

        } catch (Exception ex) {
            // A missing algorithm or charset is rethrown as an unchecked exception.
            throw new RuntimeException(ex);
        }
    }
}
