/*
 * Wraps the fused location provider for the area map. startLocationUpdates registers one callback
 * for high-accuracy fixes on the main looper, each result is passed unchanged to the listener
 * given at construction, and stopLocationUpdates unregisters that same callback object.
 */
package app.cart;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/**
 * Follows the device position for the area map: while started, each fix of the fused location
 * provider is handed to the listener on the main thread.
 */
public class LocationTracker {

    public interface LocationListener {
        void onLocationResult(LocationResult result);
    }

    private final FusedLocationProviderClient client;
    private final LocationListener listener;
    /**
     * One callback object for the tracker's whole life: removal matches by this object, so stop
     * only ends what start registered.
     */
    private final LocationCallback callback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            listener.onLocationResult(result);
        }
    };

    public LocationTracker(Activity activity, LocationListener listener) {
        this.client = LocationServices.getFusedLocationProviderClient(activity);
        this.listener = listener;
    }

    public void startLocationUpdates() {
        // Asks for a fix about every 10 s, but accepts them as often as every 5 s when fixes are
        // available sooner.
        LocationRequest request = LocationRequest.create()
                .setInterval(10000)
                .setFastestInterval(5000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Needs location permission granted beforehand, since this call doesn't ask for it;
        // calling start again with the same callback replaces the earlier request rather than
        // adding a second one.
        client.requestLocationUpdates(request, callback, Looper.getMainLooper());
    }

    public void stopLocationUpdates() {
        client.removeLocationUpdates(callback);
    }
}
