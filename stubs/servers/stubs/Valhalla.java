/*
 * Stand-in for the Valhalla routing servers (routing.example and valhalla1.openstreetmap.de). There
 * is no map data here and a routing engine is not rebuilt: /route answers a trip on a street grid,
 * each leg running along the parallel of one location to the next location's meridian, then along
 * that meridian to it, with a cue at every location and corner; /trace_attributes answers one paved
 * cycleway edge per segment of the shape it is sent.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Valhalla {
    private Valhalla() {}

    /** A steady cycling speed, 18 km/h, in metres per second. */
    private static final double SPEED_MS = 5.0;
    /** Each stretch is cut into points at most this far apart, as a road shape would be. */
    private static final double STEP_M = 100;

    static Servers.Response answer(Servers.Request request) throws Exception {
        String path = request.url.getPath();
        // Only the json query parameter is read, so a POST to /route gets 404 here, where Valhalla
        // accepts a JSON body too.
        if (path.equals("/route") && request.query("json") != null) return route(new JSONObject(request.query("json")));
        if (path.equals("/trace_attributes") && request.method.equals("POST")) return trace(new JSONObject(request.text()));
        return new Servers.Response(404, "{\"error\":\"unknown path " + path + "\"}");
    }

    /**
     * Costing and every other option are ignored, where Valhalla requires a costing.
     */
    private static Servers.Response route(JSONObject query) throws Exception {
        JSONArray locations = query.getJSONArray("locations");
        if (locations.length() < 2) return new Servers.Response(400, "{\"error_code\":120,\"error\":\"Insufficient number of locations provided\"}");
        List<double[]> shape = new ArrayList<>();
        List<Integer> cues = new ArrayList<>();
        shape.add(point(locations.getJSONObject(0)));
        cues.add(0);
        for (int i = 1; i < locations.length(); i++) {
            double[] here = point(locations.getJSONObject(i));
            // An L: along the last point's parallel to here's meridian, then along that meridian.
            walk(shape, new double[]{shape.get(shape.size() - 1)[0], here[1]}, cues);
            walk(shape, here, cues);
        }
        double meters = 0;
        for (int i = 1; i < shape.size(); i++) meters += distance(shape.get(i - 1), shape.get(i));
        JSONArray maneuvers = new JSONArray();
        for (int cue : cues) maneuvers.put(maneuver(shape, cue));
        JSONObject summary = new JSONObject().put("length", meters / 1000).put("time", meters / SPEED_MS);
        JSONObject leg = new JSONObject().put("shape", encode(shape)).put("maneuvers", maneuvers).put("summary", summary);
        // One leg covers the whole trip however many locations are sent, where Valhalla gives one
        // leg between each pair of break locations.
        JSONObject trip = new JSONObject().put("legs", new JSONArray().put(leg)).put("summary", summary)
                .put("units", "kilometers").put("language", "fr-FR").put("status", 0);
        return new Servers.Response(200, new JSONObject().put("trip", trip).toString());
    }

    /** Adds a straight stretch to the shape, cut into points at most STEP_M apart, and a cue at its end. */
    private static void walk(List<double[]> shape, double[] to, List<Integer> cues) {
        double[] from = shape.get(shape.size() - 1);
        double length = distance(from, to);
        if (length == 0) return;
        int steps = (int) Math.ceil(length / STEP_M);
        for (int s = 1; s <= steps; s++) {
            shape.add(new double[]{from[0] + (to[0] - from[0]) * s / steps, from[1] + (to[1] - from[1]) * s / steps});
        }
        cues.add(shape.size() - 1);
    }

    /** The cue at shape index i: start, arrival, or a turn side from the change of bearing there. */
    private static JSONObject maneuver(List<double[]> shape, int i) throws Exception {
        int type;
        String text;
        if (i == 0) {
            type = 1;
            text = "Partez en direction de l’étape suivante.";
        } else if (i == shape.size() - 1) {
            type = 4;
            text = "Vous êtes arrivé à destination.";
        } else {
            double turn = bearing(shape.get(i), shape.get(i + 1)) - bearing(shape.get(i - 1), shape.get(i));
            while (turn > 180) turn -= 360;
            while (turn < -180) turn += 360;
            if (Math.abs(turn) > 160) { type = 13; text = "Faites demi-tour."; }
            else if (turn > 20) { type = 10; text = "Tournez à droite."; }
            else if (turn < -20) { type = 15; text = "Tournez à gauche."; }
            else { type = 8; text = "Continuez tout droit."; }
        }
        return new JSONObject().put("type", type).put("instruction", text).put("begin_shape_index", i);
    }

    private static Servers.Response trace(JSONObject query) throws Exception {
        List<double[]> shape = decode(query.getString("encoded_polyline"));
        JSONArray edges = new JSONArray();
        for (int i = 1; i < shape.size(); i++) {
            edges.put(new JSONObject().put("length", distance(shape.get(i - 1), shape.get(i)) / 1000)
                    .put("road_class", "service_other").put("use", "cycleway").put("surface", "paved")
                    .put("unpaved", false).put("names", new JSONArray()));
        }
        return new Servers.Response(200, new JSONObject().put("edges", edges).put("units", "kilometers").toString());
    }

    private static double[] point(JSONObject location) throws Exception {
        return new double[]{location.getDouble("lat"), location.getDouble("lon")};
    }

    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
    }

    private static double bearing(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLon = Math.toRadians(b[1] - a[1]);
        return Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon)));
    }

    /** Polyline with six decimals: each coordinate a zig-zag varint delta, five bits a character. */
    public static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLon = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e6);
            long lon = Math.round(p[1] * 1e6);
            encodeValue(lat - lastLat, out);
            encodeValue(lon - lastLon, out);
            lastLat = lat;
            lastLon = lon;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    static List<double[]> decode(String encoded) {
        List<double[]> points = new ArrayList<>();
        int index = 0;
        long lat = 0;
        long lon = 0;
        while (index < encoded.length()) {
            long[] value = decodeValue(encoded, index);
            lat += value[0];
            value = decodeValue(encoded, (int) value[1]);
            lon += value[0];
            index = (int) value[1];
            points.add(new double[]{lat / 1e6, lon / 1e6});
        }
        return points;
    }

    private static long[] decodeValue(String encoded, int index) {
        long result = 0;
        int shift = 0;
        int chunk;
        do {
            chunk = encoded.charAt(index++) - 63;
            result |= (long) (chunk & 0x1f) << shift;
            shift += 5;
        } while (chunk >= 0x20);
        return new long[]{(result & 1) != 0 ? ~(result >> 1) : result >> 1, index};
    }
}
