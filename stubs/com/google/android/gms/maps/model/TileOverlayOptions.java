// Stand-in for the Google Maps Android API (com.google.android.gms.maps.model.TileOverlayOptions).
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    UrlTileProvider tileProvider;

    public TileOverlayOptions tileProvider(UrlTileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
