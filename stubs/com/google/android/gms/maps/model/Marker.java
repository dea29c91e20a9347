// Stand-in for the Google Maps Android API (com.google.android.gms.maps.model.Marker): a marker on
// a GoogleMap. Its image is drawn with the anchor point (default bottom centre) on the position;
// markers with a higher z-index are drawn above (and tapped before) the others.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    private final Runnable onChange;
    private final Consumer<Marker> onRemove;
    private final LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;
    private float zIndex;

    /** Made by GoogleMap.addMarker; onChange redraws the map, onRemove takes the marker off it. */
    public Marker(MarkerOptions options, Runnable onChange, Consumer<Marker> onRemove) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        this.onChange = onChange;
        this.onRemove = onRemove;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /** The image, or null for the default pin. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        onChange.run();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        onChange.run();
    }

    public void remove() {
        onRemove.accept(this);
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
        onChange.run();
    }
}
