/*
 * Tracks the markers of one map in a shared list so they can be removed together, and raises a
 * chosen marker above the rest by giving it a z-index one higher than any given before.
 */
package app.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the shop markers put on the search map: an updated (selected) marker is drawn above the
 * others, and clearing takes them all off the map.
 */
public class MapMarkerHelper {

    private static MapMarkerHelper instance;

    private final List<Marker> markers = new ArrayList<Marker>();
    private float topZIndex = 0;

    public static synchronized MapMarkerHelper getInstance() {
        if (instance == null) {
            instance = new MapMarkerHelper();
        }
        return instance;
    }

    public void registerMarker(Marker marker, GoogleMap googleMap) {
        markers.add(marker);
    }

    public void updateMarker(Marker marker) {
        // Each call goes one higher, so the latest updated marker is on top: after three updates
        // the z-indexes are 1, 2 and 3, above untouched markers at 0.
        topZIndex += 1;
        marker.setZIndex(topZIndex);
    }

    public void clearMarkers() {
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
        // Reset so the count starts again from 1 for the next set of markers.
        topZIndex = 0;
    }
}
