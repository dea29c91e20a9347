// Stand-in for the Google Maps Android API (com.google.android.gms.maps.model.BitmapDescriptor):
// the image of a marker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** For the stand-in MapView, which draws it. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
