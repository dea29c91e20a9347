// Stand-in for the Google Maps Android API (com.google.android.gms.maps.model.UrlTileProvider): a
// source of map tiles given by URL. The stand-in map draws no tiles (it fetches nothing from
// outside), so the URLs are only kept.
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider {
    /**
     * Width and height are dropped here, while the real provider gives them to every tile.
     */
    public UrlTileProvider(int width, int height) {
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}
