/*
 * Wraps the parsed map settings and reads each setting by key on every call, with no caching or
 * checking; callers receive the JSON arrays as they are and must handle null.
 */
package app.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The area navigation map's settings: the file doggys_island/map_config.json of the
 * common artwork. Its spots (category, label, name, latitude, longitude), the category names, the
 * camera bounds' southwest and northeast corners [latitude, longitude], the tile URL template with
 * {zoom}, {x} and {y}, and the footer buttons' link URLs. A value the file lacks is null ("" for
 * the template).
 */
public class MapConfig {

    private final JSONObject source;

    public MapConfig(JSONObject source) {
        this.source = source;
    }

    public JSONArray getSpots() {
        // optJSONArray returns null both when the key is missing and when its value isn't an
        // array.
        return source.optJSONArray("spots");
    }

    public JSONArray getCategories() {
        return source.optJSONArray("categories");
    }

    public JSONArray getSouthwest() {
        return source.optJSONArray("southwest");
    }

    public JSONArray getNortheast() {
        return source.optJSONArray("northeast");
    }

    public String getTileUrlTemplate() {
        // optString turns a missing key into "" and a non-string value into its text, so 5 becomes
        // "5".
        return source.optString("tile_url_template");
    }

    public JSONArray getLinkUrls() {
        return source.optJSONArray("link_urls");
    }
}
