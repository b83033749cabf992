/*
 * Stand-in for Google Play services Maps (not served): a camera move that fits bounds into the
 * map, less padding on each side (ignored when the map is too small for it).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition applyTo(int width, int height) {
        int w = width - 2 * padding, h = height - 2 * padding;
        if (w <= 0 || h <= 0) {
            w = width;
            h = height;
        }
        double latSpan = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, 1e-9);
        double lngSpan = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-9);
        double zoom = Math.min(GoogleMap.zoomToShow(lngSpan, w), GoogleMap.zoomToShow(latSpan, h));
        return new CameraPosition(bounds.getCenter(), (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, zoom)), 0, 0);
    }
}
