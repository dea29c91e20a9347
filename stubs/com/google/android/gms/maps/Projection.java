// Stand-in for the Google Maps Android API (com.google.android.gms.maps.Projection): turns
// positions into points of the map view and back, Web Mercator with 256 dp tiles as in the real
// map. The camera target sits at the centre of the view less the map padding.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final double targetX;
    private final double targetY;
    private final int width;
    private final int height;

    /**
     * Bearing is ignored here, so north is always up on screen; the real projection turns points
     * by the camera's bearing and tilt.
     */
    Projection(CameraPosition camera, float density, int width, int height, int[] padding) {
        this.worldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
        this.width = width;
        this.height = height;
        this.centerX = padding[0] + (width - padding[0] - padding[2]) / 2.0;
        this.centerY = padding[1] + (height - padding[1] - padding[3]) / 2.0;
        this.targetX = worldX(camera.target.longitude);
        this.targetY = worldY(camera.target.latitude);
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * worldSize;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - targetX;
        // the shorter way round the world
        if (dx > worldSize / 2.0) {
            dx -= worldSize;
        } else if (dx < -worldSize / 2.0) {
            dx += worldSize;
        }
        return new Point((int) Math.round(centerX + dx), (int) Math.round(centerY + worldY(location.latitude) - targetY));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = targetX + point.x - centerX;
        double y = targetY + point.y - centerY;
        double longitude = x / worldSize * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / worldSize))));
        return new LatLng(latitude, longitude);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northwest = fromScreenLocation(new Point(0, 0));
        LatLng southeast = fromScreenLocation(new Point(width, height));
        double west = northwest.longitude;
        double east = southeast.longitude;
        if (width >= worldSize) {
            west = -180.0;
            east = 180.0 - 1e-9;
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(southeast.latitude, west), new LatLng(northwest.latitude, east)));
    }
}
