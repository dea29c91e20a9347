// Stand-in for the Google Maps Android API (com.google.android.gms.maps.GoogleMap): the map of a
// MapView. It keeps its markers, tile overlays, camera (kept within the zoom preferences and the
// bounds for the camera target), padding, map type, my-location layer and listeners. Camera moves
// call the camera move and idle listeners afterwards on the main thread; taps and drags on the
// MapView reach the marker / map click listeners and move the camera. Base map tiles are not
// drawn: nothing is fetched from outside. A tapped marker is selected until the next tap on the map.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnGroundOverlayClickListener {
        void onGroundOverlayClick(GroundOverlay groundOverlay);
    }

    /**
     * The library sets this listener with setOnMyLocationButtonClickListener. This stub has no
     * such setter, so the listener can never be set or called.
     */
    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationClickListener {
        void onMyLocationClick(Location location);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final int[] padding = new int[4];
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2.0f, 0);
    private float minZoom = 2.0f;
    private float maxZoom = 21.0f;
    private LatLngBounds cameraTargetBounds;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private Marker selectedMarker;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnGroundOverlayClickListener onGroundOverlayClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, view::invalidate, gone -> {
            markers.remove(gone);
            view.invalidate();
        });
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        tileOverlays.add(overlay);
        return overlay;
    }

    /** Removes every marker and overlay. */
    public void clear() {
        markers.clear();
        selectedMarker = null;
        tileOverlays.clear();
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (onCameraMoveListener != null) {
                onCameraMoveListener.onCameraMove();
            }
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        });
    }

    private void setCamera(CameraUpdate update) {
        CameraPosition next = update.change.apply(camera);
        float zoom = Math.max(minZoom, Math.min(maxZoom, next.zoom));
        LatLng target = next.target;
        if (cameraTargetBounds != null && !cameraTargetBounds.contains(target)) {
            target = new LatLng(
                    Math.max(cameraTargetBounds.southwest.latitude, Math.min(cameraTargetBounds.northeast.latitude, target.latitude)),
                    Math.max(cameraTargetBounds.southwest.longitude, Math.min(cameraTargetBounds.northeast.longitude, target.longitude)));
        }
        camera = new CameraPosition(target, zoom, next.bearing);
        view.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getResources().getDisplayMetrics().density,
                view.getWidth(), view.getHeight(), padding);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        cameraTargetBounds = bounds;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
        if (maxZoom < minZoom) {
            maxZoom = minZoom;
        }
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
        if (minZoom > maxZoom) {
            minZoom = maxZoom;
        }
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * The library throws SecurityException when the app lacks location permission. This stub never
     * checks permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        view.invalidate();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        view.invalidate();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnGroundOverlayClickListener(OnGroundOverlayClickListener listener) {
        // Only stored. This stub has no ground overlays, so the listener is never called, whereas
        // the library calls it when a clickable ground overlay is tapped.
        onGroundOverlayClickListener = listener;
    }

    /** The marker last tapped (its toolbar shows), or null after a tap on the map. */
    Marker selectedMarker() {
        return selectedMarker;
    }

    /** The markers from the bottom one to the top one. */
    List<Marker> markers() {
        List<Marker> sorted = new ArrayList<>(markers);
        sorted.sort((a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        return sorted;
    }

    /** Where the marker's image lies in the view (its anchor on the marker's position). */
    Rect markerBounds(Projection projection, Marker marker, int defaultSize) {
        int width = marker.getIcon() != null ? marker.getIcon().getBitmap().getWidth() : defaultSize;
        int height = marker.getIcon() != null ? marker.getIcon().getBitmap().getHeight() : defaultSize;
        Point point = projection.toScreenLocation(marker.getPosition());
        int left = Math.round(point.x - marker.getAnchorU() * width);
        int top = Math.round(point.y - marker.getAnchorV() * height);
        return new Rect(left, top, left + width, top + height);
    }

    /** A tap on the map view: the top-most marker under it, else the map itself. */
    void tap(int x, int y, int defaultSize) {
        Projection projection = getProjection();
        List<Marker> sorted = markers();
        for (int i = sorted.size() - 1; i >= 0; i--) {
            Marker marker = sorted.get(i);
            if (markerBounds(projection, marker, defaultSize).contains(x, y)) {
                boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
                if (!consumed) {
                    selectedMarker = marker;
                    // By default the library animates the camera to the marker and opens its info
                    // window. This stub moves the camera at once and only records the marker as
                    // selected.
                    moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
                return;
            }
        }
        selectedMarker = null;
        view.invalidate();
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
        }
    }

    /** A drag on the map view by (dx, dy) pixels moves the camera the other way. */
    void drag(int dx, int dy) {
        Projection projection = getProjection();
        Point center = projection.toScreenLocation(camera.target);
        setCamera(CameraUpdateFactory.newLatLng(projection.fromScreenLocation(new Point(center.x - dx, center.y - dy))));
        if (onCameraMoveListener != null) {
            onCameraMoveListener.onCameraMove();
        }
    }

    /** The end of a drag: the camera is at rest. */
    void dragEnd() {
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }
}
