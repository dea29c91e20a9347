// Stand-in for Google Play services location (com.google.android.gms.location.LocationRequest).
// The stand-in location source sends an update when asked and whenever the position changes, so
// the interval and priority are taken but have no effect.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Play services keeps this value and reports it through getInterval; this stub drops it.
     */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
