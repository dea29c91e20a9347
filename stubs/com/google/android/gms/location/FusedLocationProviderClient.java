// Stand-in for Google Play services location
// (com.google.android.gms.location.FusedLocationProviderClient). The device position comes from a
// setting: the last setMockLocation(location) of any client (a test), else the system property
// "gms.location" as "latitude,longitude" (a run), else there is no fix (null). One position for
// the whole process, as on a device. Registered callbacks get it on their looper when they register
// and on each setMockLocation.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static Location mockLocation;
    private static final Map<LocationCallback, Looper> callbacks = new LinkedHashMap<>();

    FusedLocationProviderClient() {
    }

    /** The current position, or null when there is no fix. */
    public static synchronized Location currentLocation() {
        if (mockLocation != null) {
            return new Location(mockLocation);
        }
        String setting = System.getProperty("gms.location");
        if (setting == null || !setting.contains(",")) {
            return null;
        }
        String[] parts = setting.split(",");
        Location location = new Location("fused");
        location.setLatitude(Double.parseDouble(parts[0].trim()));
        location.setLongitude(Double.parseDouble(parts[1].trim()));
        location.setTime(System.currentTimeMillis());
        return location;
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(currentLocation());
    }

    /**
     * Play services accepts a mock location only after setMockMode(true). This stub needs no mock
     * mode and takes any location.
     */
    public Task<Void> setMockLocation(Location location) {
        Map<LocationCallback, Looper> targets;
        synchronized (FusedLocationProviderClient.class) {
            mockLocation = new Location(location);
            targets = new LinkedHashMap<>(callbacks);
        }
        for (Map.Entry<LocationCallback, Looper> target : targets.entrySet()) {
            send(target.getKey(), target.getValue());
        }
        return Tasks.forResult(null);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        // A null looper means the main looper here. In Play services, null means the looper of the
        // calling thread.
        Looper target = looper != null ? looper : Looper.getMainLooper();
        synchronized (FusedLocationProviderClient.class) {
            callbacks.put(callback, target);
        }
        send(callback, target);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        synchronized (FusedLocationProviderClient.class) {
            callbacks.remove(callback);
        }
        return Tasks.forResult(null);
    }

    private static void send(final LocationCallback callback, Looper looper) {
        final Location location = currentLocation();
        if (location == null) {
            return;
        }
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                boolean registered;
                synchronized (FusedLocationProviderClient.class) {
                    registered = callbacks.containsKey(callback);
                }
                if (registered) {
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }
            }
        });
    }
}
