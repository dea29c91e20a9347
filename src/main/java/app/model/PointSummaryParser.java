/*
 * Reads a JSON point summary: a result code, then kind, total point and an id string when that
 * code is 100. reset() returns every field to its initial state before reuse.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PointSummaryParser {

    private int resultCode = 0;
    private String kind;
    private String totalPoint;
    private String fenledexId;

    public int getResultCode() {	return resultCode;    }
    public String getKind() {	return kind;    }
    public String getTotalPoint() {	return totalPoint;    }

    public void reset(){
        resultCode = 0;
        kind = null;
        totalPoint = null;
        fenledexId = null;
    }
    public void parse(String jsonText){

        try {
            JSONObject root = new JSONObject(jsonText);

            // "result_code" があれば "result_cd" より優先する
            if(root.has("result_cd")) {
                resultCode = root.getInt("result_cd");
            }
            // Read second, so it overwrites result_cd when both keys exist. With neither key,
            // resultCode keeps its current value.
            if(root.has("result_code")) {
                resultCode = root.getInt("result_code");
            }

            if( resultCode == 100 ) {
                kind = root.getString("kind");
                totalPoint = root.getString("total_point");
                fenledexId = root.getString("fenledex_id");
            }
        } catch (JSONException e) {
            // A missing key stops parsing at that point, so later fields keep their earlier values
            // unless reset() ran first.
            e.printStackTrace();
        }
    }
}
