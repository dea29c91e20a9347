// Stand-in for the Google Maps Android API (com.google.android.gms.maps.MapView): a view that holds
// one GoogleMap. getMapAsync calls back on the main thread once onCreate has run. It draws a plain
// ground (none for MAP_TYPE_NONE), the markers and, with the my-location layer on, the device
// position from the stand-in location source (FusedLocationProviderClient); a tap goes to the
// markers or the map, a drag moves the camera. The camera is kept across onSaveInstanceState /
// onCreate. Over the map lie its controls, in one layer in this order: the my-location button (id 1),
// the compass, the map toolbar, the attribution and the zoom controls, each shown as the map and its
// UiSettings say.
package com.google.android.gms.maps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private static final String STATE_CAMERA = "com.google.android.gms.maps.MapView.camera";

    private final GoogleMap map = new GoogleMap(this);
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean created;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;
    private final RelativeLayout controls;
    private final View myLocationButton;
    private final View compass;
    private final View toolbar;
    private final View zoomControls;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        controls = new RelativeLayout(context);
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        myLocationButton = control("me", RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_END, v -> {
            Location location = FusedLocationProviderClient.currentLocation();
            if (location != null) {
                map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
            }
        });
        myLocationButton.setId(1);
        compass = control("N", RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_START, v -> map.moveCamera(
                CameraUpdateFactory.newCameraPosition(new CameraPosition(map.getCameraPosition().target, map.getCameraPosition().zoom, 0))));
        toolbar = control("open", RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_END, v -> {
            LatLng at = map.selectedMarker().getPosition();
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + at.latitude + "," + at.longitude))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        });
        control("stand-in map", RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_START, null);
        LinearLayout zoom = new LinearLayout(context);
        zoom.setOrientation(LinearLayout.VERTICAL);
        zoom.addView(button("+", v -> zoomBy(1)));
        zoom.addView(button("-", v -> zoomBy(-1)));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        params.bottomMargin = Math.round(48 * getResources().getDisplayMetrics().density);
        controls.addView(zoom, params);
        zoomControls = zoom;
    }

    /** A control of the layer: a word on a plain white box, placed in a corner. */
    private View control(String word, int vertical, int horizontal, OnClickListener click) {
        TextView view = button(word, click);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(vertical);
        params.addRule(horizontal);
        controls.addView(view, params);
        return view;
    }

    private TextView button(String word, OnClickListener click) {
        TextView view = new TextView(getContext());
        view.setText(word);
        view.setTextColor(Color.rgb(60, 64, 67));
        view.setBackgroundColor(click != null ? Color.WHITE : Color.argb(160, 255, 255, 255));
        view.setGravity(Gravity.CENTER);
        int pad = Math.round(8 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad / 2, pad, pad / 2);
        view.setOnClickListener(click);
        return view;
    }

    private void zoomBy(int step) {
        CameraPosition camera = map.getCameraPosition();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(camera.target, camera.zoom + step));
    }

    /** Shows the controls that the map and its settings call for now. */
    private void updateControls() {
        UiSettings settings = map.getUiSettings();
        myLocationButton.setVisibility(map.isMyLocationEnabled() && settings.isMyLocationButtonEnabled() ? VISIBLE : GONE);
        compass.setVisibility(map.getCameraPosition().bearing != 0 ? VISIBLE : GONE);
        toolbar.setVisibility(settings.isMapToolbarEnabled() && map.selectedMarker() != null ? VISIBLE : GONE);
        zoomControls.setVisibility(settings.isZoomControlsEnabled() ? VISIBLE : GONE);
    }

    /**
     * No main-thread check here, unlike the real getMapAsync, which throws when called off the
     * main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (created) {
            post(callback);
        } else {
            pending.add(callback);
        }
    }

    private void post(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_CAMERA)) {
            double[] camera = savedInstanceState.getDoubleArray(STATE_CAMERA);
            map.moveCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition(new LatLng(camera[0], camera[1]), (float) camera[2], (float) camera[3])));
        }
        created = true;
        for (OnMapReadyCallback callback : pending) {
            post(callback);
        }
        pending.clear();
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        outState.putDoubleArray(STATE_CAMERA,
                new double[] {camera.target.latitude, camera.target.longitude, camera.zoom, camera.bearing});
    }

    /** Nothing to start: the stand-in keeps no tiles or location updates running. */
    public void onStart() {
    }

    /**
     * Empty, like onPause and onLowMemory below, unlike the real MapView, which resumes, pauses
     * and trims its map through these calls.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        pending.clear();
        created = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateControls();
        // A flat colour stands in for the map tiles that the real MapView fetches and draws.
        if (map.getMapType() != GoogleMap.MAP_TYPE_NONE) {
            canvas.drawColor(Color.rgb(232, 228, 216));
        }
        Projection projection = map.getProjection();
        int defaultSize = defaultMarkerSize();
        for (Marker marker : map.markers()) {
            Rect bounds = map.markerBounds(projection, marker, defaultSize);
            if (marker.getIcon() != null) {
                canvas.drawBitmap(marker.getIcon().getBitmap(), bounds.left, bounds.top, null);
            } else {
                paint.setColor(Color.rgb(219, 68, 55));
                canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), defaultSize / 2f, paint);
            }
        }
        Location location = map.isMyLocationEnabled() ? FusedLocationProviderClient.currentLocation() : null;
        if (location != null) {
            Point point = projection.toScreenLocation(new LatLng(location.getLatitude(), location.getLongitude()));
            paint.setColor(Color.rgb(66, 133, 244));
            canvas.drawCircle(point.x, point.y, defaultSize / 4f, paint);
        }
    }

    private int defaultMarkerSize() {
        return Math.round(24 * getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a one-finger drag and a tap are handled here, while the real map also zooms, tilts
        // and rotates by gestures such as pinch.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                    dragging = true;
                }
                if (dragging) {
                    map.drag(Math.round(event.getX() - lastX), Math.round(event.getY() - lastY));
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    map.dragEnd();
                } else {
                    map.tap(Math.round(event.getX()), Math.round(event.getY()), defaultMarkerSize());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
