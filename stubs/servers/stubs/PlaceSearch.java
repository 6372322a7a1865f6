/*
 * Stand-in for two place services, both answered from the small data file stubs/servers/places.csv:
 * the scenic-waypoint endpoint (routing.example/scenic) and Photon's place search
 * (photon.komoot.io/api).
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class PlaceSearch {
    private PlaceSearch() {}

    /** name, city, county, lat, lon, category */
    private static List<String[]> places() throws Exception {
        List<String[]> rows = new ArrayList<>();
        List<String> lines = Files.readAllLines(Paths.get("stubs/servers/places.csv"), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) if (!line.isBlank()) rows.add(line.split(";"));
        return rows;
    }

    private static double metersFrom(String[] place, double lat, double lon) {
        return Valhalla.distance(new double[]{Double.parseDouble(place[3]), Double.parseDouble(place[4])}, new double[]{lat, lon});
    }

    /** Places within radius metres of lat / lon. */
    static Servers.Response scenic(Servers.Request request) throws Exception {
        double lat = Double.parseDouble(request.query("lat"));
        double lon = Double.parseDouble(request.query("lon"));
        double radius = Double.parseDouble(request.query("radius"));
        JSONArray points = new JSONArray();
        for (String[] place : places()) {
            if (metersFrom(place, lat, lon) > radius) continue;
            points.put(new JSONObject().put("lat", Double.parseDouble(place[3])).put("lon", Double.parseDouble(place[4]))
                    .put("category", place[5]));
        }
        return new Servers.Response(200, new JSONObject().put("points", points).toString());
    }

    /** Places whose name holds every word of q, case and accents aside, nearest first, at most limit. */
    static Servers.Response photon(Servers.Request request) throws Exception {
        if (!request.url.getPath().startsWith("/api") || request.query("q") == null) {
            return new Servers.Response(400, "{\"message\":\"missing search term 'q'\"}");
        }
        String[] words = fold(request.query("q")).trim().split("\\s+");
        double lat = request.query("lat") == null ? 0 : Double.parseDouble(request.query("lat"));
        double lon = request.query("lon") == null ? 0 : Double.parseDouble(request.query("lon"));
        int limit = request.query("limit") == null ? 10 : Integer.parseInt(request.query("limit"));
        List<String[]> found = new ArrayList<>();
        for (String[] place : places()) {
            boolean all = true;
            // Only the place's name is matched, and each word must occur in it, where Photon also
            // searches address fields and ranks by relevance.
            for (String word : words) all &= fold(place[0]).contains(word);
            if (all) found.add(place);
        }
        // Results go strictly nearest first, from 0,0 when lat and lon are absent, where Photon
        // uses the location only as a bias on its ranking.
        found.sort(Comparator.comparingDouble(place -> metersFrom(place, lat, lon)));
        JSONArray features = new JSONArray();
        for (String[] place : found.subList(0, Math.min(limit, found.size()))) {
            features.put(new JSONObject().put("type", "Feature")
                    .put("geometry", new JSONObject().put("type", "Point")
                            .put("coordinates", new JSONArray().put(Double.parseDouble(place[4])).put(Double.parseDouble(place[3]))))
                    .put("properties", new JSONObject().put("name", place[0]).put("city", place[1]).put("county", place[2])));
        }
        return new Servers.Response(200, new JSONObject().put("type", "FeatureCollection").put("features", features).toString());
    }

    private static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replace('’', '\'').toLowerCase(Locale.ROOT);
    }
}
