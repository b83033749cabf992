/*
 * Posts one booking analytics event as JSON, holding the platform name and its booking detail, to
 * the URL in the first analytics_keys entry. Both booking trackers call send with their own
 * platform name. Each call runs on a new thread, and any failure is only logged.
 */
package com.garledor.EmbeddedWebView;

import android.util.Log;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one booking analytics request: an HTTP POST, off the main thread, of a JSON body with the
 * booking platform and its detail to analytics_keys[0].analytics_request_url.
 */
class AnalyticsRequest {

    static void send(final JSONObject options, final String platform, final String bookingDetail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the first analytics_keys entry is read. A missing key or an empty array
                    // throws a JSONException, which is caught below, so no request is sent.
                    String requestUrl = options.getJSONArray("analytics_keys").getJSONObject(0).getString("analytics_request_url");
                    JSONObject body = new JSONObject();
                    body.put("platform", platform);
                    body.put("booking_detail", bookingDetail);

                    HttpURLConnection conn = (HttpURLConnection) new URL(requestUrl).openConnection();
                    // Both times are in milliseconds: up to 15 s to connect, then up to 10 s for
                    // each read.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = conn.getOutputStream();
                    // The body is encoded as UTF-8 to match the charset declared in the
                    // Content-Type header above.
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    // getResponseCode waits for the server's reply. The test receiver answers 204.
                    Log.d("booking_analytics", "Analytics request for " + platform + " answered " + conn.getResponseCode());
                    conn.disconnect();
                } catch (Exception e) {
                    Log.e("booking_analytics", "Analytics request for " + platform + " failed: " + e.toString());
                }
            }
        }).start();
    }
}
