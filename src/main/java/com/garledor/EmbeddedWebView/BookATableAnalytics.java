package com.garledor.EmbeddedWebView;

import org.json.JSONObject;

/**
 * BookATable bookings: the page hands over the covers once the booking is confirmed.
 */
public class BookATableAnalytics {

    public static void startSendBookATableAnalyticsRequest(JSONObject options, String reservation) {
        AnalyticsRequest.send(options, "bookatable", reservation);
    }
}
