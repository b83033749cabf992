package com.garledor.NativeMapView;

import android.location.Location;

import java.util.Locale;

/**
 * The distance between two points as the map overlay shows it: metres under 1 km, else
 * kilometres with one decimal.
 */
public class NativeMapDistance {

    public String getDistanceBetweenTwoPoint(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        float metres = results[0];
        if (metres < 1000) {
            return Math.round(metres) + " m";
        }
        return String.format(Locale.US, "%.1f km", metres / 1000);
    }
}
