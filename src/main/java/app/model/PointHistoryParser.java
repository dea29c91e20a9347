/*
 * Parses a JSON point-history reply into entries, each holding a date string, a kind code and a
 * point amount. Entries are added only when result_code is 100. parse appends to the existing
 * list, so callers clear() between replies.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointHistoryParser {
    private int resultCode = 0;
    private ArrayList<HistoryEntry> entries = new ArrayList<HistoryEntry>();

    public class HistoryEntry {
        private String date	= "";
        private int kind	= 0;
        private int point	= 0;

        public String getDate() {return date;}
        public int getKind() {return kind;}
        public int getPoint() {return point;}
    }
    public ArrayList<HistoryEntry> getEntries() {
        return entries;
    }

    public int getResultCode() {	return resultCode;    }
    /**
     * Empties entries only; resultCode keeps the last parsed value.
     */
    public void clear(){
        entries.clear();
    }

    public void parse(String jsonText){

        try {
            JSONObject root = new JSONObject(jsonText);
            resultCode = root.getInt("result_code");
            // Any other code leaves entries untouched, while resultCode still reflects the reply.
            if(resultCode == 100) {
                JSONArray history = root.getJSONArray("history");
                for(int i=0;i<history.length();i++){
                    JSONObject row = history.getJSONObject(i);
                    HistoryEntry item = new HistoryEntry();
                    item.date	= row.getString("history_date");
                    item.kind	= row.getInt("history_kind");
                    item.point	= row.getInt("history_point");
                    entries.add(item);
                }
            }
        } catch (JSONException e) {
            // A missing key or bad JSON is only logged. Rows parsed before the failure stay in
            // entries, and if the text does not parse at all, resultCode keeps its previous value.
            e.printStackTrace();
        }
    }
}
