/*
 * Parses geocoding JSON responses and builds an address string or coordinates from them.
 * parseAddress appends one list of address components per result without clearing earlier lists.
 * getAddress joins the long names of five area levels found across those lists. parseLocation
 * stores the first result's latitude and longitude as strings for getLatLng. clear resets both
 * sides before reuse.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocodeResult {
    private int pendingCount = 0;
    public String lat = "";
    public String lng = "";
    private ArrayList<AddressComponent> components = new ArrayList<AddressComponent>();
    private ArrayList<ArrayList<AddressComponent>> componentLists = new ArrayList<ArrayList<AddressComponent>>();

    /**
     * Joins the stored strings with a comma, so a result with no location parsed yields just ",".
     */
    public String getLatLng() {
        return lat + "," + lng;
    }

    /**
     * Later matches overwrite earlier ones, so for each level the last component carrying that
     * type across all results wins. Levels not found add nothing, and names are joined without
     * separators; for example, level 1 "A" and locality "B" give "AB". Returns null when nothing
     * has been parsed.
     */
    public String getAddress() {
        if (this.componentLists.size() > 0) {
            String res = "";
            String cmpAdmin1 = "";
            String cmpAdmin2 = "";
            String loc = "";
            String sub1 = "";
            String sub2 = "";

            for (int i = 0; i < this.componentLists.size(); i++) {
                ArrayList<AddressComponent> components = this.componentLists.get(i);
                for (int j = 0; j < components.size(); j++) {
                    // types holds the text of the JSON types array, so contains is a substring
                    // test on that text.
                    if (components.get(j).types.contains("administrative_area_level_1")) {
                        cmpAdmin1 = components.get(j).longName;
                    }
                    if (components.get(j).types.contains("administrative_area_level_2")) {
                        cmpAdmin2 = components.get(j).longName;
                    }
                    if (components.get(j).types.contains("locality")) {
                        loc = components.get(j).longName;
                    }
                    if (components.get(j).types.contains("sublocality_level_1")) {
                        sub1 = components.get(j).longName;
                    }
                    if (components.get(j).types.contains("sublocality_level_2")) {
                        sub2 = components.get(j).longName;
                    }
                }
            }
            res = cmpAdmin1 + cmpAdmin2 + loc + sub1 + sub2;
            return res;
        }
        return null;
    }

    public void clear() {
        this.lat = "";
        this.lng = "";
        this.components.clear();
        this.componentLists.clear();
    }


    /**
     * A JSON error is printed and ends parsing. Results already finished stay added, while the
     * result being read is dropped, because its list is only added after all its components parse.
     */
    public void parseAddress(String json) {
        try {
            JSONObject  jso     = new JSONObject(json);
            JSONArray   results = jso.getJSONArray("results");
            int         count   = results.length();
            int         i, j;

            for (i = 0; i < count; i++) {
                JSONObject  tmp_jso = results.getJSONObject(i);
                JSONArray   components  = tmp_jso.getJSONArray("address_components");
                int         count_cmp   = components.length();

                ArrayList<AddressComponent> newAc = new ArrayList<AddressComponent>();

                for (j = 0; j < count_cmp; j++) {
                    JSONObject  tmp_cmp_jso = components.getJSONObject(j);
                    AddressComponent ac     = new AddressComponent();
                    ac.longName = tmp_cmp_jso.getString("long_name");
                    ac.shortName = tmp_cmp_jso.getString("short_name");
                    ac.types = tmp_cmp_jso.getString("types");
                    newAc.add(ac);
                }
                this.componentLists.add(newAc);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void parseLocation(String json) {
        try {
            JSONObject  jso     = new JSONObject(json);
            JSONArray   results = jso.getJSONArray("results");

            // Only the first result is used. An empty results array throws JSONException, which is
            // caught, so lat and lng keep their previous values.
            jso = results.getJSONObject(0);
            JSONObject  geo     = jso.getJSONObject("geometry");
            JSONObject  loc     = geo.getJSONObject("location");
            this.lat            = loc.getString("lat");
            this.lng            = loc.getString("lng");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public class AddressComponent {
        private String longName = "";
        private String shortName = "";
        private String types = "";

    }
}
