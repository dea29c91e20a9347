// Stand-in for the Google Maps Android API (com.google.android.gms.maps.model.GroundOverlay): an
// image laid on the ground. No code here adds one, so it only names the type of
// GoogleMap.OnGroundOverlayClickListener.
package com.google.android.gms.maps.model;

public final class GroundOverlay {
    private GroundOverlay() {
    }
}
