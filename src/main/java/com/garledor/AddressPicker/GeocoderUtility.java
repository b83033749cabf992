/*
 * Wraps the Google Geocoding web service in two synchronous lookups: coordinates to a formatted
 * address, and free text to coordinates plus address. Each lookup builds a GET URL from the
 * templates below and appends the Maps key when one is given. It then reads the whole response and
 * boils it down to a small JSONObject whose 'result' field is 'success' or 'error'. Only the first
 * entry of the service's results array is used. AddressPicker creates a fresh instance per call
 * and reads the returned object on the same thread.
 */
package com.garledor.AddressPicker;

import android.os.Build;
import android.os.StrictMode;

import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class GeocoderUtility extends AddressPicker {

    /**
     * Base endpoint; the JVM system property geocoding.url replaces it when set, otherwise the
     * public Google endpoint is used.
     */
    String GOOGLE_GEOCODING_URL = System.getProperty("geocoding.url", "https://maps.googleapis.com/maps/api/geocode/json");
    /**
     * The two %s take the latitude and longitude strings, e.g. 45.46 and 9.19 give
     * ?latlng=45.46,9.19.
     */
    String GOOGLE_GEOCODING_LATLNG_TO_ADDRESS = GOOGLE_GEOCODING_URL + "?latlng=%s,%s";
    /**
     * Takes the address text already URL-encoded by getLatLngFromGoogleService.
     */
    String GOOGLE_GEOCODING_ADDRESS_TO_LATLNG = GOOGLE_GEOCODING_URL + "?address=%s";

    /**
     Given a latitude and longitude coordinate, retrieve the address from Google Geocoding Service
     @param  latLng the latitude and longitude
     @param  googleMapKey Google Maps key
     @return the JSON object that contains the object result and the address value or the error string
     */
    public JSONObject getAddressFromLatLng(LatLng latLng, String googleMapKey) {
        return getAddressFromGoogleService(latLng, googleMapKey);
    }

    private JSONObject getAddressFromGoogleService(LatLng latLng, String googleMapsKey) {
        JSONObject resultJSONObject = null;

        // Above Gingerbread the platform rejects network access on the main thread; permitAll
        // lifts that for the current thread so the blocking request below can run where the
        // activity calls it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        String url = String.format(GOOGLE_GEOCODING_LATLNG_TO_ADDRESS, Double.toString(latLng.latitude), Double.toString(latLng.longitude));

        // An empty key adds nothing, so the request goes out with no key parameter.
        if (googleMapsKey.length() > 0) {
            url += "&" + "key" + "=" + googleMapsKey;
        }

        try {
            URL connUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) connUrl.openConnection();
            // Waits up to 15 s to connect and 10 s between reads; a timeout throws into the catch
            // and yields an error object.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            // Connect the call
            conn.connect();

            InputStream inputStream = conn.getInputStream();
            // The \\A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body becomes "", fails JSON parsing and yields an error
            // object.
            Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");

            String data = scanner.hasNext() ? scanner.next() : "";
            scanner.close();
            conn.disconnect();

            JSONObject obj = new JSONObject(data);

            // Any status other than OK, such as ZERO_RESULTS, maps to the same error object.
            if (obj.getString("status").equals("OK")) {
                // Only results[0] is used; a missing array entry or field throws and ends as an
                // error object.
                String formattedAddress = obj.getJSONArray("results").getJSONObject(0).getString("formatted_address");

                resultJSONObject = new JSONObject();
                resultJSONObject.put("result", "success");
                resultJSONObject.put("formatted_address", formattedAddress);
            }
            else {
                resultJSONObject = new JSONObject();
                resultJSONObject.put("result", "error");
            }
        } catch (Exception e) {
            try {
                resultJSONObject = new JSONObject();
                resultJSONObject.put("result", "error");
            } catch (JSONException je) {
                // null only if building the error object itself fails; callers then throw on
                // getString, and their catch blocks absorb it.
                resultJSONObject = null;
            }

        }

        return resultJSONObject;
    }

    /**
     Given an address, retrieve its latitude and longitude from Google Geocoding Service
     @param  googleMapKey Google Maps key
     @param  address the address to search
     @return the JSON object that contains the object result, the coordinates and the address value or the error string
     */
    public JSONObject getLatLngFromAddress(String address, String googleMapKey) {
        return getLatLngFromGoogleService(address, googleMapKey);
    }

    private JSONObject getLatLngFromGoogleService(String address, String googleMapsKey) {
        JSONObject resultJSONObject = null;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Encode the address so it stays a single query value
        String encodedAddress;
        try {
            // e.g. 'Via Roma 1' becomes 'Via+Roma+1'; if encoding throws, the raw text is used.
            encodedAddress = URLEncoder.encode(address, "UTF-8");
        } catch (Exception e) {
            encodedAddress = address;
        }

        String url = String.format(GOOGLE_GEOCODING_ADDRESS_TO_LATLNG, encodedAddress);

        if (googleMapsKey.length() > 0) {
            url += "&" + "key" + "=" + googleMapsKey;
        }

        try {
            URL connUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) connUrl.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            // Connect the call
            conn.connect();

            InputStream inputStream = conn.getInputStream();
            Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");

            String data = scanner.hasNext() ? scanner.next() : "";
            scanner.close();
            conn.disconnect();

            JSONObject obj = new JSONObject(data);

            if (obj.getString("status").equals("OK")) {
                // Coordinates come from results[0].geometry.location (lat and lng), and the
                // address from the same entry.
                Double newLat = obj.getJSONArray("results").getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
                Double newLon = obj.getJSONArray("results").getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
                String formattedAddress = obj.getJSONArray("results").getJSONObject(0).getString("formatted_address");

                resultJSONObject = new JSONObject();
                resultJSONObject.put("result", "success");
                resultJSONObject.put("latitude", newLat);
                resultJSONObject.put("longitude", newLon);
                resultJSONObject.put("formatted_address", formattedAddress);
            }
            else {
                resultJSONObject = new JSONObject();
                resultJSONObject.put("result", "error");
            }
        } catch (Exception e) {
            try {
                resultJSONObject = new JSONObject();
                resultJSONObject.put("result", "error");
            } catch (JSONException je) {
                resultJSONObject = null;
            }

        }

        return resultJSONObject;
    }
}
