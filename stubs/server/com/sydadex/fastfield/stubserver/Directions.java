package com.sydadex.fastfield.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Locale;

/**
 * Stand-in for the maps Directions web service that the dispatch overview asks for a driving route
 * (part of the stand-in server, see StubServer; the app's Directions client reaches it when its base
 * URL points here). GET /maps/api/directions/json with origin and destination, each "lat,lng" or the
 * address of a dispatch location it holds: the route is the straight line between the two, its
 * distance the great-circle distance and its duration that distance at 40 km/h. A place it cannot
 * find answers NOT_FOUND.
 */
final class Directions {

    private static final double METERS_PER_SECOND = 40 / 3.6;

    private final State st;

    Directions(State st) { this.st = st; }

    void handle(Http h) throws IOException {
        double[] from = place(h.query.get("origin"));
        double[] to = place(h.query.get("destination"));
        JsonObject answer = new JsonObject();
        JsonArray routes = new JsonArray();
        answer.addProperty("status", from == null || to == null ? "NOT_FOUND" : "OK");
        answer.add("routes", routes);
        if (from != null && to != null) {
            double meters = meters(from, to);
            long seconds = Math.round(meters / METERS_PER_SECOND);
            JsonObject leg = new JsonObject();
            leg.add("distance", textValue(String.format(Locale.ROOT, "%.1f km", meters / 1000), Math.round(meters)));
            leg.add("duration", textValue(Math.max(1, Math.round(seconds / 60.0)) + " mins", seconds));
            leg.add("start_location", latLng(from[0], from[1]));
            leg.add("end_location", latLng(to[0], to[1]));
            leg.addProperty("start_address", h.query.get("origin"));
            leg.addProperty("end_address", h.query.get("destination"));
            JsonArray legs = new JsonArray();
            legs.add(leg);
            JsonObject bounds = new JsonObject();
            bounds.add("northeast", latLng(Math.max(from[0], to[0]), Math.max(from[1], to[1])));
            bounds.add("southwest", latLng(Math.min(from[0], to[0]), Math.min(from[1], to[1])));
            JsonObject line = new JsonObject();
            line.addProperty("points", encode(from, to));
            JsonObject route = new JsonObject();
            route.add("bounds", bounds);
            route.add("legs", legs);
            route.add("overview_polyline", line);
            routes.add(route);
        }
        h.json(200, answer);
    }

    /** "lat,lng", or the address of a dispatch location; null when it is neither. */
    private double[] place(String text) {
        if (text == null) return null;
        String[] parts = text.split(",");
        try {
            if (parts.length == 2) return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException notCoordinates) {
            // an address
        }
        for (JsonObject d : st.dispatches.values()) {
            JsonObject loc = d.has("location") && d.get("location").isJsonObject() ? d.getAsJsonObject("location") : null;
            if (loc != null && text.equalsIgnoreCase(State.str(loc, "address"))) {
                return new double[]{loc.get("latitude").getAsDouble(), loc.get("longitude").getAsDouble()};
            }
        }
        return null;
    }

    private static double meters(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static JsonObject textValue(String text, long value) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", value);
        return o;
    }

    private static JsonObject latLng(double lat, double lng) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", lat);
        o.addProperty("lng", lng);
        return o;
    }

    /** The points in the encoded polyline format (1e-5 degree steps, each a delta to the one before). */
    private static String encode(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, out);
            encode(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encode(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
