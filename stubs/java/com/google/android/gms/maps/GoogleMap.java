/*
 * Stand-in for Google Play services Maps (not served; a renderer is not rebuilt): keeps the
 * markers, the camera and the listeners of the map shown by a MapView, and draws nothing. The
 * camera maps the view linearly: at zoom z one pixel spans 360 / (256 * 2^z) degrees, the target
 * at the view's centre. The map has loaded once its view is laid out.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final View view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition;
    private OnMapClickListener onMapClickListener;
    private OnMapLoadedCallback onMapLoadedCallback;
    private boolean loaded;

    GoogleMap(View view, CameraPosition camera) {
        this.view = view;
        this.cameraPosition = camera != null ? camera : new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    }

    /** The zoom at which the given degrees span the given pixels. */
    static double zoomToShow(double degrees, int pixels) {
        return Math.log(Math.max(pixels, 1) * degreesPerPixel(0) / degrees) / Math.log(2);
    }

    private static double degreesPerPixel(float zoom) {
        return 360 / (256 * Math.pow(2, zoom));
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** The stand-in draws no tiles, so every map type looks the same. */
    public void setMapType(int mapType) {
    }

    /** The stand-in draws no location dot. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Moves at once: there is nothing to animate. */
    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(view.getWidth(), view.getHeight());
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /** The callback runs on the main thread once the map has loaded, at once if it already has. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        if (loaded) {
            deliverLoaded();
        }
    }

    void onLaidOut() {
        if (!loaded) {
            loaded = true;
            deliverLoaded();
        }
    }

    private void deliverLoaded() {
        final OnMapLoadedCallback callback = onMapLoadedCallback;
        onMapLoadedCallback = null;
        if (callback != null) {
            mainHandler.post(callback::onMapLoaded);
        }
    }

    /** Reports a tap at (x, y) of the view as the point under it. */
    void onTap(float x, float y) {
        if (onMapClickListener != null) {
            double step = degreesPerPixel(cameraPosition.zoom);
            onMapClickListener.onMapClick(new LatLng(
                    cameraPosition.target.latitude - (y - view.getHeight() / 2f) * step,
                    cameraPosition.target.longitude + (x - view.getWidth() / 2f) * step));
        }
    }
}
