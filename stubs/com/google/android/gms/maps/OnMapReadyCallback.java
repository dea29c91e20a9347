// Stand-in for the Google Maps Android API (com.google.android.gms.maps.OnMapReadyCallback):
// called on the main thread once the map of a MapView or SupportMapFragment is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
