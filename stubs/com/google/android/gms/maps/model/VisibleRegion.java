// Stand-in for the Google Maps Android API (com.google.android.gms.maps.model.VisibleRegion): the
// part of the world the map view shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    /**
     * This holds only the bounds, while the real region also has four corner points.
     */
    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
