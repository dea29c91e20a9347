// Stand-in for the Google Maps Android API (com.google.android.gms.maps.model.TileOverlay): a tile
// layer added to a GoogleMap.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final UrlTileProvider tileProvider;

    public TileOverlay(TileOverlayOptions options) {
        this.tileProvider = options.tileProvider;
    }

    public UrlTileProvider getTileProvider() {
        return tileProvider;
    }
}
