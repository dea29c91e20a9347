// Stand-in for the Google Maps Android API (com.google.android.gms.maps.MapsInitializer). The
// stand-in needs no set-up; it answers success (0) like the real one once set up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /**
     * This always returns 0, while the real call can return an error code when Google Play
     * services is unavailable.
     */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
