/*
 * Parses a vehicle-list JSON response into Vehicle objects and can remove, in place, the vehicles
 * whose ids a stored preference marks as hidden. parseResponse appends to the list without
 * clearing it, so a caller that reuses an instance calls clear() first. removeHiddenVehicles then
 * filters the parsed list using a Context to reach the preference.
 */
package app.mybike;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppPreferences;

/**
 * 車両一覧のレスポンス
 */
public class VehicleList {

    // 結果コード
    private int resultCode = 0;

    // 車両リスト
    private ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();

    public ArrayList<Vehicle> getVehicles() {
        return vehicles;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void clear() {
        vehicles.clear();
    }

    public void parseResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // The code is stored before the test; any value other than 100 leaves the list
            // untouched.
            if ((resultCode = json.getInt("result_code")) != 100) return;

            // list is required; if it is absent, or any vehicle lacks one of its keys,
            // JSONException is thrown and only printed, and vehicles appended before the failure
            // stay.
            JSONArray vehicleArray = json.getJSONArray("list");

            for (int i = 0, length = vehicleArray.length(); i < length; i++) {
                JSONObject vehicleJson = vehicleArray.getJSONObject(i);

                Vehicle vehicle = new Vehicle();
                // All nine keys are read with getString, so each must be present in every entry;
                // unlike MaintenanceStatus, a value reading "null" is kept as is.
                vehicle.id = vehicleJson.getString("id");
                vehicle.name = vehicleJson.getString("name");
                vehicle.firstYearMonth = vehicleJson.getString("first_yearmonth");
                vehicle.modelCode = vehicleJson.getString("model_code");
                vehicle.maker = vehicleJson.getString("maker");
                vehicle.displacement = vehicleJson.getString("displacement");
                vehicle.modelYear = vehicleJson.getString("model_year");
                vehicle.inspectionLimit = vehicleJson.getString("inspection_limit");
                vehicle.caliDate = vehicleJson.getString("CALI_date");
                vehicles.add(vehicle);
            }
        }
        catch(JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * visibleVehicles collects the vehicles to keep, those whose id is not in the comma-separated
     * preference. For example, "3,7" removes the vehicles with ids 3 and 7.
     */
    public void removeHiddenVehicles(Context ctx) {
        ArrayList<Vehicle> visibleVehicles = new ArrayList<VehicleList.Vehicle>();
        String hiddenVehicleIds = AppPreferences.getInstance(ctx).getBikeMarketHiddenBikes();
        // An empty preference leaves the list unchanged.
        if (hiddenVehicleIds.equals("") == false) {
            // Ids are compared as exact strings with no trimming: "3, 7" splits into "3" and " 7",
            // so the vehicle with id 7 is kept.
            List<String> hiddenIds = Arrays.asList(hiddenVehicleIds.split(","));
            for(Vehicle vehicle : vehicles) {
                if (hiddenIds.indexOf(vehicle.getId()) != -1) continue;
                visibleVehicles.add(vehicle);
            }

            // The list is replaced in place, so a reference already obtained from getVehicles()
            // sees the filtered contents.
            vehicles.clear();
            vehicles.addAll(visibleVehicles);
        }
    }

    /**
     * Static nested class, so an instance needs no enclosing VehicleList; parseResponse fills its
     * fields directly, and id is the only one with a setter.
     */
    public static class Vehicle {

        private String id = "";
        private String name = "";
        private String firstYearMonth = "";
        private String modelCode = "";
        private String maker = "";
        private String displacement = "";
        private String modelYear = "";
        private String inspectionLimit = "";
        private String caliDate = "";

        public String getCaliDate() {
            return caliDate;
        }

        public String getFirstYearMonth() {
            return firstYearMonth;
        }

        public String getId() {
            return id;
        }

        public String getInspectionLimit() {
            return inspectionLimit;
        }

        public String getName() {
            return name;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
