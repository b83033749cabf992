/*
 * Stand-in for Google Play services Maps (not served): a marker kept by the map. Nothing is drawn,
 * so its info window has nothing to show.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public void showInfoWindow() {
    }
}
