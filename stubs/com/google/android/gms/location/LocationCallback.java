// Stand-in for Google Play services location (com.google.android.gms.location.LocationCallback):
// receives the updates asked for with FusedLocationProviderClient.requestLocationUpdates.
package com.google.android.gms.location;

/**
 * The real class also has onLocationAvailability; this stub does not.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
