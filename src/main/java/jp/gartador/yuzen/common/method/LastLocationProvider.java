/*
 * Picks, from the cached fixes of all enabled providers, the one with the latest timestamp. The
 * LocationManager is looked up once in the constructor and reused by every call.
 */
package jp.gartador.yuzen.common.method;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

// The newest position the device's location providers already know, without asking for a new fix.
public class LastLocationProvider {

    private final LocationManager locationManager;

    public LastLocationProvider(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // Null when no provider has a position or the location permission is not granted.
    public Location getLastLocation() {
        // getSystemService can give null, and then every call answers null.
        if (locationManager == null) {
            return null;
        }
        Location best = null;
        // getProviders(true) lists only enabled providers, so the cached fix of a disabled
        // provider is never considered.
        for (String provider : locationManager.getProviders(true)) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                // The newer getTime() wins. On equal times the provider seen first is kept.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                // One refused provider ends the whole scan with null, even when an earlier
                // provider already gave a fix.
                return null;
            }
        }
        return best;
    }
}
