/*
 * Stand-in for Google Play services (com.google.android.gms), which needs a Google service on a
 * device: only the members the app calls. A map without tiles: a north-up camera over a screen of
 * the display's size, the polygons and markers put on it, taps and pinches on its view, and the
 * listeners, all called on the main looper.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private static final float MIN_ZOOM = 2f;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final DisplayMetrics display;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final View view;
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private float maxZoom = 21f;
    private int mapType = 1;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraMoveCanceledListener cameraMoveCanceledListener;
    private OnMapClickListener mapClickListener;
    private OnPolygonClickListener polygonClickListener;

    // touch state of the view
    private float downX, downY, startSpan, startZoom;
    private boolean pinching, moved;

    GoogleMap(Context context) {
        display = context.getResources().getDisplayMetrics();
        view = new View(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return onTouch(event);
            }
        };
        view.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
    }

    View getView() {
        return view;
    }

    /**
     * Only stored: no tiles are drawn, so the type changes nothing on screen, unlike the real map,
     * which switches its imagery.
     */
    public void setMapType(int type) {
        mapType = type;
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
    }

    public float getMaxZoomLevel() {
        return maxZoom;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        // Sized to the whole display, not to the map view's laid-out size as in the real map, so a
        // smaller map view gets points and bounds worked out for the full display.
        return new Projection(camera, display.widthPixels, display.heightPixels, display.density);
    }

    /** The camera jumps at once; the move and idle listeners are told on the main looper. */
    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(camera, getProjection()));
        main.post(this::cameraStopped);
    }

    /** There are no frames to animate through: the same as moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Camera changes end at once, so there is never an animation to stop. */
    public void stopAnimation() {
    }

    public Polygon addPolygon(PolygonOptions options) {
        return new Polygon(polygons, options);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(markers, options);
    }

    /** A blank picture of the screen's size. */
    public void snapshot(final SnapshotReadyCallback callback) {
        final Bitmap bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels,
                Bitmap.Config.ARGB_8888);
        main.post(() -> callback.onSnapshotReady(bitmap));
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        cameraMoveCanceledListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        polygonClickListener = listener;
    }

    /** There are no tiles to load: the map counts as loaded once asked. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        main.post(callback::onMapLoaded);
    }

    private void setCamera(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(maxZoom, position.zoom));
        camera = CameraPosition.fromLatLngZoom(position.target, zoom);
    }

    private void cameraMoved() {
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
    }

    private void cameraStopped() {
        cameraMoved();
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    /** A tap is a map click (or a click on a clickable polygon under it); two fingers zoom. */
    private boolean onTouch(MotionEvent event) {
        // Only taps and two-finger pinches are handled: a one-finger drag never pans the camera
        // here, and there is no double-tap zoom, rotation or tilt, all of which the real map does
        // by default.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                pinching = false;
                moved = false;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2 && uiSettings.zoomGestures) {
                    pinching = true;
                    startSpan = span(event);
                    startZoom = camera.zoom;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                moved |= Math.hypot(event.getX() - downX, event.getY() - downY) > slop;
                if (pinching && event.getPointerCount() == 2 && uiSettings.zoomGestures) {
                    float zoom = startZoom + (float) (Math.log(span(event) / startSpan) / Math.log(2));
                    setCamera(CameraPosition.fromLatLngZoom(camera.target, zoom));
                    main.post(this::cameraMoved);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (pinching) {
                    main.post(this::cameraStopped);
                } else if (!moved) {
                    final LatLng point = getProjection().fromPixel(event.getX(), event.getY());
                    for (int i = polygons.size() - 1; i >= 0; i--) {
                        final Polygon polygon = polygons.get(i);
                        if (polygon.takesTapAt(point)) {
                            if (polygonClickListener != null) {
                                main.post(() -> polygonClickListener.onPolygonClick(polygon));
                            }
                            return true;
                        }
                    }
                    if (mapClickListener != null) {
                        main.post(() -> mapClickListener.onMapClick(point));
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (pinching && cameraMoveCanceledListener != null) {
                    main.post(cameraMoveCanceledListener::onCameraMoveCanceled);
                }
                return true;
            default:
                return true;
        }
    }

    private static float span(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
