package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services Maps (not served).
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
