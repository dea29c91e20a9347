/*
 * Holds the parsed result of a maintenance-status JSON response: a result code, three top-level
 * strings, a map of maintenance items keyed by type (or, when no item array is sent, a set of
 * replacement dates), and a list of maintenance records. parseResponse fills these fields and
 * appends to the collections without emptying them first, so a caller that reuses one instance
 * calls clear() before each parse. The getters return the live map and list held in the fields.
 * Wherever a string value reads as the text "null", it is stored as an empty string instead.
 */
package app.mybike;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * メンテナンス状況のレスポンス
 */
public class MaintenanceStatus {

    // 結果コード
    private int resultCode = 0;

    // 実施日
    private String execDate = "";

    // 走行距離
    private String mileage = "";

    /**
     * Like execDate and mileage, this keeps its previous value unless a successful response
     * carries the key.
     */
    private String reservedOilRemaining = "";

    /**
     * Keyed by each item's type, so a later item with the same type replaces the earlier one.
     */
    private Map<String, MaintenanceItem> items = new HashMap<String, MaintenanceItem>();

    /**
     * Stays null unless a parse reached a response without maintenance_items; clear() sets it back
     * to null.
     */
    private ReplacementDates replacementDates = null;

    private ArrayList<MaintenanceRecord> maintenanceRecords = new ArrayList<MaintenanceRecord>();

    public ArrayList<MaintenanceRecord> getMaintenanceRecords() {
        return maintenanceRecords;
    }

    public String getExecDate() {
        return execDate;
    }

    public Map<String, MaintenanceItem> getItems() {
        return items;
    }

    public ReplacementDates getReplacementDates() {
        return replacementDates;
    }

    public String getMileage() {
        return mileage;
    }

    public String getReservedOilRemaining() {
        return reservedOilRemaining;
    }

    public int getResultCode() {
        return resultCode;
    }

    /**
     * Empties items and maintenanceRecords and drops replacementDates; resultCode, execDate,
     * mileage and reservedOilRemaining keep whatever values they last had.
     */
    public void clear() {
        items.clear();
        replacementDates = null;
        maintenanceRecords.clear();
    }
    /**
     * A malformed body or a missing required key raises JSONException, which is only printed, so
     * whatever was stored before the failure stays: if "maintenance" is absent, for example, items
     * are filled but no records are added.
     */
    public void parseResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // The code is stored before the test, so getResultCode() reports a non-100 code even
            // though nothing else is read for it.
            if ((resultCode = json.getInt("result_code")) != 100) return;

            if (json.has("exec_date")) {
                // A present key whose value reads as "null" becomes an empty string; an absent key
                // leaves the previous value untouched.
                execDate = json.getString("exec_date").equals("null") == false ? json.getString("exec_date") : "";
            }
            if (json.has("mileage")) {
                mileage = json.getString("mileage").equals("null") == false ? json.getString("mileage") : "";
            }
            if (json.has("reserved_oil_remaining")) {
                reservedOilRemaining = json.getString("reserved_oil_remaining").equals("null") == false ? json.getString("reserved_oil_remaining") : "";
            }
            if (json.has("maintenance_items")) {
                JSONArray itemsArray = json.getJSONArray("maintenance_items");
                for (int i = 0, length = itemsArray.length(); i < length; i++) {
                    JSONObject item = itemsArray.getJSONObject(i);

                    MaintenanceItem itemObj = new MaintenanceItem();
                    // type is taken as is, with no "null" check; name, mileage and exec_date must
                    // exist in every item object, and a missing one aborts the whole parse.
                    itemObj.type = item.getString("type");
                    itemObj.name = item.getString("name").equals("null") == false ? item.getString("name")  : "";
                    itemObj.mileage = item.getString("mileage").equals("null") == false ? item.getString("mileage")  : "";
                    itemObj.execDate = item.getString("exec_date").equals("null") == false ? item.getString("exec_date")  : "";
                    // For item types A, B, A, the second A overwrites the first, leaving two
                    // entries in the map.
                    items.put(itemObj.type, itemObj);
                }
            }

            else {
                // This branch is the only place replacementDates is created; each of its date keys
                // is optional and defaults to an empty string.
                replacementDates = new ReplacementDates();
                if (json.has("oil_date")) {
                    replacementDates.setOilDate(json.getString("oil_date").equals("null") == false ? json.getString("oil_date") : "");
                }
                if (json.has("tire_date")) {
                    replacementDates.setTireDate(json.getString("tire_date").equals("null") == false ? json.getString("tire_date") : "");
                }
                if (json.has("battery_date")) {
                    replacementDates.setBatteryDate(json.getString("battery_date").equals("null") == false ? json.getString("battery_date") : "");
                }
                if (json.has("oilelement_date")) {
                    replacementDates.setOilElementDate(json.getString("oilelement_date").equals("null") == false ? json.getString("oilelement_date") : "");
                }
            }

            // The maintenance array is required in every successful response; records are appended
            // in array order to whatever the list already holds.
            JSONArray jsonArray = json.getJSONArray("maintenance");
            for (int i = 0, length = jsonArray.length(); i < length; i++) {
                JSONObject data = jsonArray.getJSONObject(i);
                MaintenanceRecord item = new MaintenanceRecord();
                item.id = data.getString("id");
                item.name = data.getString("name").equals("null") == false ? data.getString("name")  : "";
                item.scheduleDate = data.getString("schedule_date").equals("null") == false ? data.getString("schedule_date")  : "";
                item.execDate = data.getString("exec_date").equals("null") == false ? data.getString("exec_date")  : "";
                maintenanceRecords.add(item);
            }
        }
        catch(JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Non-static inner class, so an instance needs an enclosing MaintenanceStatus; parseResponse
     * creates and fills it.
     */
    public class ReplacementDates {
        private String oilDate = "";
        private String tireDate = "";
        private String batteryDate = "";
        private String oilElementDate = "";

        public String getBatteryDate() {
            return batteryDate;
        }

        public String getOilDate() {
            return oilDate;
        }

        public String getOilElementDate() {
            return oilElementDate;
        }

        public String getTireDate() {
            return tireDate;
        }

        public void setBatteryDate(String batteryDate) {
            this.batteryDate = batteryDate;
        }

        public void setOilDate(String oilDate) {
            this.oilDate = oilDate;
        }

        public void setOilElementDate(String oilElementDate) {
            this.oilElementDate = oilElementDate;
        }

        public void setTireDate(String tireDate) {
            this.tireDate = tireDate;
        }
    }

    public class MaintenanceRecord {
        private String id = "";
        private String name = "";
        private String scheduleDate = "";
        private String execDate = "";

        public String getExecDate() {
            return execDate;
        }

        public String getName() {
            return name;
        }

        public String getScheduleDate() {
            return scheduleDate;
        }
    }

    /**
     * type, which is also the map key, has no getter; callers read it from the keys of getItems().
     */
    public class MaintenanceItem {
        private String type = "";
        private String name = "";
        private String mileage = "";
        private String execDate = "";

        public String getExecDate() {
            return execDate;
        }

        public String getMileage() {
            return mileage;
        }

        public String getName() {
            return name;
        }
    }

}
