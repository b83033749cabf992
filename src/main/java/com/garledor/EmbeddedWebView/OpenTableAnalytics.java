package com.garledor.EmbeddedWebView;

import org.json.JSONObject;

/**
 * OpenTable bookings: a finished load of the confirmation page counts as a booking.
 */
public class OpenTableAnalytics {

    public static void checkBookingAnalytics(JSONObject options, String url) {
        try {
            if (options.optBoolean("track_analytics")
                    && url.equals(options.getJSONArray("analytics_keys").getJSONObject(0).getString("opentable_confirmation_url_android"))) {
                AnalyticsRequest.send(options, "opentable", url);
            }
        } catch (Exception e) {
            // without the analytics keys there is nothing to track
        }
    }
}
