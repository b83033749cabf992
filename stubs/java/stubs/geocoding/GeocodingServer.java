/*
 * Stand-in for Google's Geocoding API, which no machine here reaches: a JDK HttpServer on a
 * loopback port answering from the places in geocoding-places.tsv (latitude, longitude, address).
 * address= answers the first place whose address contains the text (ignoring case), latlng= the
 * nearest place; the answer has the API's JSON form, status OK or ZERO_RESULTS. start() points
 * the system property geocoding.url, which GeocoderUtility reads, at it.
 */
package stubs.geocoding;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GeocodingServer {

    private GeocodingServer() {
    }

    public static HttpServer start() throws IOException {
        final List<String[]> places = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                GeocodingServer.class.getResourceAsStream("/geocoding-places.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.isEmpty()) {
                    places.add(line.split("\t"));
                }
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/maps/api/geocode/json", exchange -> answer(exchange, places));
        server.start();
        System.setProperty("geocoding.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/api/geocode/json");
        return server;
    }

    private static void answer(HttpExchange exchange, List<String[]> places) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        // A key parameter is parsed but ignored. The real API refuses requests without a valid key
        // with REQUEST_DENIED.
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String[] found = null;
        if (query.containsKey("address")) {
            String wanted = query.get("address").trim().toLowerCase();
            for (String[] place : places) {
                // This is a plain substring match giving at most one place, where the real API
                // geocodes free text and may return several results.
                if (found == null && !wanted.isEmpty() && place[2].toLowerCase().contains(wanted)) {
                    found = place;
                }
            }
        } else if (query.containsKey("latlng")) {
            String[] point = query.get("latlng").split(",");
            double lat = Double.parseDouble(point[0]), lng = Double.parseDouble(point[1]);
            double best = Double.MAX_VALUE;
            for (String[] place : places) {
                double dLat = Double.parseDouble(place[0]) - lat;
                // Only the single nearest listed place is kept, ranked by flat distance with
                // longitude scaled by the cosine of the latitude. The real API returns several
                // results for a point.
                double dLng = (Double.parseDouble(place[1]) - lng) * Math.cos(Math.toRadians(lat));
                if (dLat * dLat + dLng * dLng < best) {
                    best = dLat * dLat + dLng * dLng;
                    found = place;
                }
            }
        }
        // A request with neither parameter gets ZERO_RESULTS here, whereas the real API answers
        // INVALID_REQUEST. Results carry only formatted_address and geometry.location, with no
        // address_components, place_id or types.
        String json = found == null ? "{\"status\":\"ZERO_RESULTS\",\"results\":[]}"
                : "{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"" + found[2].replace("\\", "\\\\").replace("\"", "\\\"")
                + "\",\"geometry\":{\"location\":{\"lat\":" + found[0] + ",\"lng\":" + found[1] + "}}}]}";
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
