/*
 * Builds cycling routes: round-trip loops of a requested length around a start point,
 * point-to-point routes to a searched destination, and the address search that supplies those
 * destinations. Each public entry point first stops pending work, then submits one task to a
 * single-thread executor; the task makes blocking HTTP calls and posts either a plan or a French
 * error message to the caller's callback on the main looper. Loops are requested from the Valhalla
 * servers in order, optionally steered toward a scenic waypoint fetched beforehand, then checked
 * edge by edge with trace_attributes, for retracing and for length. A GraphHopper round trip,
 * checked against its own road-class and surface details, is tried only after every Valhalla
 * attempt fails. The tasks share activeConnection, which lets cancel cut a blocking read, and the
 * planRoadClasses/planSurfaces pair, which request writes and isSafe reads straight afterwards on
 * the same worker thread.
 */
package fr.bravetia.app;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public final class RouteGenerator {
    /**
     * Limit on one continuous run of departmental or secondary road. validateValhallaRoute applies
     * it to primary, secondary or D-referenced edges, and isSafe applies it to GraphHopper
     * secondary segments; any run longer than this rejects the candidate.
     */
    private static final double MAX_MAJOR_ROAD_METERS = 2000;
    /**
     * Order matters: index 0 gets eight loop attempts in generate and each later entry gets one,
     * and routeTo tries them in this order. Each entry ends in "/route?json=" so
     * validateValhallaRoute can build the trace_attributes endpoint by string replacement, and the
     * URL-encoded JSON payload is appended directly.
     */
    private static final String[] VALHALLA_SERVERS = {
        // Instance Valhalla principale
        "https://routing.example/route?json=",
        // Instance Valhalla Openstreetmap.de utilisée en fallback
        "https://valhalla1.openstreetmap.de/route?json="
    };
    /**
     * Tasks run one at a time in submission order, so a new task starts only after the previous
     * one has returned. Disconnecting and interrupting in cancel make that return quick.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Every callback is posted through this handler, so callers always receive results on the UI
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Each HTTP helper stores its connection here before blocking. In finally it clears the field
     * only if it still holds that same connection, so an older request never wipes a newer one.
     * cancel disconnects it from another thread so that a pending read fails at once.
     */
    private volatile HttpURLConnection activeConnection;
    /**
     * The task submitted last by generate, findDestinations or routeTo. It is replaced on every
     * submission and cancelled with interruption by cancel or generate.
     */
    private volatile Future<?> currentTask;
    /**
     * Detail arrays from the last GraphHopper response, in the form [fromIndex, toIndex, value].
     * request overwrites both and never leaves them null, and generate passes them to isSafe right
     * after that call.
     */
    private JSONArray planRoadClasses;
    private JSONArray planSurfaces;

    /**
     * Queried with lat, lon, radius and profile parameters; the response is read as a JSON object
     * whose "points" array holds lat, lon and category entries.
     */
    private static final String SCENIC_ENDPOINT = "https://routing.example/scenic";

    /**
     * A point of interest used to orient one loop. Its category decides which extra usage check
     * validateValhallaRoute applies at the end of validation.
     */
    private static final class ScenicWaypoint {
        final double latitude;
        final double longitude;
        final String category;

        ScenicWaypoint(double latitude, double longitude, String category) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.category = category;
        }

        /**
         * Exact, case-sensitive match on four categories. When true, the validated loop must
         * contain at least 100 m of protected cycling way. requestScenicWaypoints gives a point
         * with no category the value "cycleway", so such points count here.
         */
        boolean expectsCycleFacility() {
            return category.equals("cycleway")
                    || category.equals("cycle_route")
                    || category.equals("greenway")
                    || category.equals("park");
        }

        /**
         * Checked only for mountain-bike loops; when true, the loop must include at least 100 m of
         * off-road length as counted in validateValhallaRoute.
         */
        boolean expectsOffRoad() {
            return category.equals("mtb") || category.equals("old_railway");
        }
    }

    /**
     * On success, plan is set and error is null; on failure, plan is null and error holds a French
     * message already capitalized by friendlyError. It is always invoked on the main thread.
     */
    public interface Callback {
        void complete(RoutePlan plan, String error);
    }

    /**
     * Success gives a non-empty list and a null error. An empty result gives an empty list with
     * "Destination introuvable", and a failure gives a new empty list with the friendlyError
     * message.
     */
    public interface DestinationCallback {
        void complete(List<Destination> destinations, String error);
    }

    /**
     * Search result with coordinates in degrees. toString returns the label, so adapters that
     * display toString show the composed text.
     */
    public static final class Destination {
        public final String label;
        public final double latitude;
        public final double longitude;

        Destination(String label, double latitude, double longitude) {
            this.label = label;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Synchronized with the three submitting methods, so it never interleaves with a submission.
     * Disconnecting makes a blocked read in the worker throw, and cancel(true) interrupts the
     * worker so the task's isInterrupted checks stop further attempts and skip posting.
     */
    public synchronized void cancel() {
        if (activeConnection != null) activeConnection.disconnect();
        if (currentTask != null) currentTask.cancel(true);
        activeConnection = null;
        currentTask = null;
    }

    /**
     * Searches for a loop of about distanceKm kilometres starting and ending at the given point.
     * Scenic waypoints are fetched once, then there are up to eight attempts on the first Valhalla
     * server, one on each other server, and finally one GraphHopper attempt. It stops the previous
     * task inline, the same way cancel does, before replacing currentTask.
     */
    public synchronized void generate(double latitude,
                                      double longitude,
                                      int distanceKm,
                                      boolean mountainBike,
                                      Callback callback) {
        if (activeConnection != null) activeConnection.disconnect();
        if (currentTask != null) currentTask.cancel(true);
        currentTask = executor.submit(() -> {
            // Used only to relabel the GraphHopper plan; Valhalla plans get their profile inside
            // requestValhalla.
            String profile = mountainBike ? "mtb" : "racingbike";
            // An unseeded Random per task, so repeated requests for the same place explore
            // different seeds and bearings.
            Random random = new Random();
            // This call never throws: on any failure it returns whatever it collected, possibly an
            // empty list, and the attempts then orient loops from the seed alone.
            List<ScenicWaypoint> waypoints = requestScenicWaypoints(
                    latitude, longitude, distanceKm, mountainBike);
            // Les tentatives varient la graine et le rayon pour ne pas proposer
            // le même tronçon à chaque essai.
            String lastError = "Aucune boucle sûre n’a été trouvée.";
            // Set when a route was received but failed the loop or distance check. At the end it
            // replaces lastError with the tolerance message, even if later attempts failed with
            // exceptions.
            boolean rejectedLoop = false;
            for (int serverIndex = 0; serverIndex < VALHALLA_SERVERS.length; serverIndex++) {
                int attempts = serverIndex == 0 ? 8 : 1;
                for (int attempt = 0; attempt < attempts; attempt++) {
                // Checked before every attempt; an interrupted task returns without posting
                // anything.
                if (Thread.currentThread().isInterrupted()) return;
                try {
                    // The seed is in [0, 999998]. It picks the starting anchor and, when there is
                    // no anchor, the bearing of the circle (seed % 360 degrees).
                    int seed = random.nextInt(999_999);
                    // Première tentative : une vraie boucle Valhalla. Ses points
                    // sont les mêmes au départ et à l’arrivée.
                    double loopRadiusScale = loopRadiusScale(distanceKm, attempt, serverIndex);
                    // Consecutive attempts walk the waypoint list from a random start. Example:
                    // seed 1234, 5 waypoints, attempt 2 gives floorMod(1234, 5) = 4, then (4 + 2)
                    // % 5 = 1, so waypoint 1. An empty list gives a null anchor.
                    ScenicWaypoint anchor = waypoints.isEmpty() ? null
                            : waypoints.get((Math.floorMod(seed, waypoints.size()) + attempt) % waypoints.size());
                    // Throws on any HTTP error and on any edge rule broken in
                    // validateValhallaRoute; the catch below then only records the message and
                    // moves on to the next attempt.
                    RoutePlan plan = requestValhalla(VALHALLA_SERVERS[serverIndex], latitude, longitude,
                            distanceKm, mountainBike, seed, loopRadiusScale, anchor);
                    // Retracing is checked before length, so a route that fails both reports the
                    // retracing message.
                    if (!isRealLoop(plan.points)) {
                        lastError = "Le parcours revenait trop souvent sur ses pas. Recherche d’une vraie boucle";
                        rejectedLoop = true;
                        continue;
                    }
                    if (!isDistanceAcceptable(plan.distanceM, distanceKm)) {
                        lastError = "La boucle trouvée était trop éloignée de la distance souhaitée";
                        rejectedLoop = true;
                        continue;
                    }
                    // The interrupt check prevents a superseded task from delivering a plan, but
                    // the task returns in both cases.
                    if (!Thread.currentThread().isInterrupted()) main.post(() -> callback.complete(plan, null));
                    return;
                } catch (Exception valhallaFailure) {
                    // On garde la dernière erreur mais l’utilisateur n’a pas
                    // à choisir lui-même le fournisseur : le fallback se fait ici.
                    lastError = friendlyError(valhallaFailure);
                }
                }
            }
            // GraphHopper n’est utilisé qu’en dépannage, uniquement si les
            // serveurs Valhalla n’ont fourni aucune boucle acceptable.
            for (int attempt = 0; attempt < 1 && !Thread.currentThread().isInterrupted(); attempt++) {
                try {
                    // The +1 keeps the GraphHopper seed in [1, 999999], never 0.
                    int seed = random.nextInt(999_999) + 1;
                    // request also refreshes planRoadClasses and planSurfaces, which isSafe reads
                    // two lines below, so this call must come first.
                    RoutePlan response = request(latitude, longitude, distanceKm * 1000, "bike", seed);
                    // Rebuilt to carry generate's profile ("mtb" or "racingbike") in place of the
                    // "bike" profile that request stores.
                    RoutePlan plan = new RoutePlan(response.points, response.distanceM, response.durationMs, profile,
                            response.seed, response.instructions);
                    // All three checks are computed so the error message can follow a fixed
                    // priority: safety first, then retracing, then length.
                    boolean safe = isSafe(plan.points, planRoadClasses, planSurfaces, mountainBike);
                    boolean loop = isRealLoop(plan.points);
                    boolean distance = isDistanceAcceptable(plan.distanceM, distanceKm);
                    if (safe && loop && distance) {
                        if (!Thread.currentThread().isInterrupted()) main.post(() -> callback.complete(plan, null));
                        return;
                    }
                    lastError = !safe ? "Le parcours de secours ne respectait pas les règles de sécurité routière."
                            : !loop ? "Le parcours de secours revenait trop souvent sur ses pas."
                            : "Le parcours de secours était trop éloigné de la distance souhaitée.";
                } catch (Exception backupFailure) {
                    // A message containing "clé" or "service" comes from request's 401/403 branch
                    // or from its generic non-2xx message, and it ends the backup loop.
                    lastError = friendlyError(backupFailure);
                    if (lastError.contains("clé") || lastError.contains("service")) break;
                }
            }
            // An interrupted task gives no callback at all, not even an error.
            if (Thread.currentThread().isInterrupted()) return;
            // The quoted tolerance mirrors isDistanceAcceptable: 50 % under 10 km, 20 % from 10 km
            // up.
            String finalError = rejectedLoop
                    ? ("Aucune vraie boucle dans la tolérance de ±"
                    + (distanceKm < 10 ? 50 : 20)
                    + " % n’a été trouvée près de votre position. Essayez une distance légèrement supérieure.")
                    : lastError;
            main.post(() -> callback.complete(null, finalError));
        });
    }

    /**
     * Huit variantes de rayon : le premier serveur les parcourt selon l’essai,
     * le serveur de secours utilise toujours la deuxième.
     */
    private static double loopRadiusScale(int distanceKm, int attempt, int serverIndex) {
        // The scale multiplies the radius distanceKm / (2π) of a circle with the requested
        // perimeter. Example: 30 km on server 0, attempt 2 gives 0.75, so 30 / 6.283 × 0.75 ≈ 3.58
        // km. The fallback server gets 0.50 for short loops and 0.65 for long ones.
        double[] scales = distanceKm < 10
                ? new double[]{0.55, 0.50, 0.60, 0.45, 0.65, 0.52, 0.58, 0.70}
                : new double[]{0.55, 0.65, 0.75, 0.60, 0.70, 0.80, 0.50, 0.85};
        return scales[serverIndex == 0 ? attempt % scales.length : 1];
    }

    /**
     * Stops any running task, loop generation included, then geocodes the query through Photon,
     * with results biased toward the given position and capped at five.
     */
    public synchronized void findDestinations(String query, double latitude, double longitude,
                                              DestinationCallback callback) {
        cancel();
        currentTask = executor.submit(() -> {
            try {
                // Locale.US keeps a dot as the decimal separator whatever the device locale, and
                // the query is URL-encoded as UTF-8.
                String url = "https://photon.komoot.io/api/?q="
                        + URLEncoder.encode(query, "UTF-8")
                        + "&limit=5&lang=fr&lat="
                        + String.format(Locale.US, "%.6f", latitude)
                        + "&lon=" + String.format(Locale.US, "%.6f", longitude);
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Registered so that cancel can cut a slow search.
                activeConnection = connection;
                int code;
                String body;
                try {
                    connection.setRequestProperty("User-Agent",
                            "Cyclivio/" + BuildConfig.VERSION_NAME + " (app.example)");
                    connection.setConnectTimeout(5_000);
                    connection.setReadTimeout(8_000);
                    code = connection.getResponseCode();
                    // On a non-2xx code the error stream is read instead; read returns "" when
                    // that stream is null.
                    body = read(code >= 200 && code < 300
                            ? connection.getInputStream() : connection.getErrorStream());
                } finally {
                    if (activeConnection == connection) activeConnection = null;
                    connection.disconnect();
                }
                // Thrown only after the connection is released; friendlyError later capitalizes
                // the message and adds a period.
                if (code < 200 || code >= 300) throw new IllegalStateException("recherche d’adresse indisponible");

                // Missing "features" leaves results empty, which is reported as "Destination
                // introuvable" rather than as an error.
                JSONArray features = new JSONObject(body).optJSONArray("features");
                ArrayList<Destination> results = new ArrayList<>();
                if (features != null) {
                    for (int i = 0; i < features.length(); i++) {
                        JSONObject feature = features.getJSONObject(i);
                        JSONObject properties = feature.optJSONObject("properties");
                        JSONArray coordinate = feature.getJSONObject("geometry").getJSONArray("coordinates");
                        // Features with no properties or with fewer than two coordinates are
                        // skipped without failing the whole search.
                        if (properties == null || coordinate.length() < 2) continue;
                        String name = properties.optString("name", "Destination");
                        // City falls back to district. Example: name "Mairie", city "Ville",
                        // county "Département" gives "Mairie, Ville — Département". A city equal
                        // to the name is dropped, and a county equal to the city is dropped; an
                        // empty city with a county gives "Mairie — Département".
                        String city = properties.optString("city", properties.optString("district", ""));
                        String context = properties.optString("county", "");
                        StringBuilder label = new StringBuilder(name);
                        if (!city.isEmpty() && !city.equalsIgnoreCase(name)) label.append(", ").append(city);
                        if (!context.isEmpty() && !context.equalsIgnoreCase(city)) label.append(" — ").append(context);
                        // GeoJSON order is [longitude, latitude], so index 1 becomes the latitude
                        // argument.
                        results.add(new Destination(label.toString(), coordinate.getDouble(1), coordinate.getDouble(0)));
                    }
                }
                if (!Thread.currentThread().isInterrupted()) {
                    main.post(() -> callback.complete(results,
                            results.isEmpty() ? "Destination introuvable" : null));
                }
            } catch (Exception error) {
                // Failures caught after an interrupt are not reported, so a cancelled search stays
                // silent.
                if (!Thread.currentThread().isInterrupted()) {
                    String message = friendlyError(error);
                    main.post(() -> callback.complete(new ArrayList<>(), message));
                }
            }
        });
    }

    /**
     * Stops any running task, then tries each Valhalla server once, in order. The first plan that
     * passes validateValhallaRoute, run without a scenic anchor, is delivered; there are no loop
     * or distance checks here. If all servers fail, the last server's error is reported.
     */
    public synchronized void routeTo(double latitude, double longitude, Destination destination,
                                     boolean mountainBike, Callback callback) {
        cancel();
        currentTask = executor.submit(() -> {
            String lastError = "Aucun itinéraire cyclable n’a été trouvé vers cette destination.";
            for (String server : VALHALLA_SERVERS) {
                if (Thread.currentThread().isInterrupted()) return;
                try {
                    RoutePlan plan = requestDestinationValhalla(server, latitude, longitude,
                            destination.latitude, destination.longitude, mountainBike);
                    if (!Thread.currentThread().isInterrupted()) main.post(() -> callback.complete(plan, null));
                    return;
                } catch (Exception error) {
                    lastError = friendlyError(error);
                }
            }
            if (!Thread.currentThread().isInterrupted()) {
                // Copied into an effectively final local so the lambda can capture it.
                String error = lastError;
                main.post(() -> callback.complete(null, error));
            }
        });
    }

    /**
     * Builds a circle of waypoints that passes through the start, asks Valhalla to route around
     * it, validates every edge and returns the parsed plan. radiusScale comes from
     * loopRadiusScale, and scenicAnchor, when not null, replaces the waypoint opposite the start.
     */
    private RoutePlan requestValhalla(String server, double latitude, double longitude,
                                      int distanceKm, boolean mountainBike, int seed,
                                      double radiusScale, ScenicWaypoint scenicAnchor) throws Exception {
        // Radius of a circle whose perimeter, once scaled, approximates the target, with a floor
        // of 0.12 km. Example: 20 km at scale 0.55 gives 20 / 6.283 × 0.55 ≈ 1.75 km.
        double loopRadiusKm = Math.max(0.12, distanceKm / (2 * Math.PI) * radiusScale);
        // Bearing in radians measured from east toward north; sin feeds latitude and cos feeds
        // longitude below, so both formulas use the same convention.
        double offset = Math.toRadians(seed % 360);
        if (scenicAnchor != null) {
            // With an anchor, the bearing points from the start toward it. Scaling the longitude
            // difference by cos(latitude) turns degrees into comparable ground distances.
            offset = Math.atan2(scenicAnchor.latitude - latitude,
                    (scenicAnchor.longitude - longitude) * Math.cos(Math.toRadians(latitude)));
            // Un waypoint suffit pour orienter la boucle. Un anneau trop proche
            // oblige Valhalla à sortir puis revenir sur le même tronçon.
            double anchorDistanceKm = approximateDistanceMeters(latitude, longitude,
                    scenicAnchor.latitude, scenicAnchor.longitude) / 1000.0;
            // Half the anchor distance would put the anchor diametrically opposite the start; the
            // result is kept within ±18 % of the base radius. Example: base 1.75 km with an anchor
            // 5 km away gives half 2.5, capped at 2.065 km, which stays above the 1.435 km floor.
            loopRadiusKm = Math.max(loopRadiusKm * 0.82,
                    Math.min(loopRadiusKm * 1.18, anchorDistanceKm / 2));
        }
        // Converts kilometres to degrees at 111.32 km per degree. The cosine used for longitude is
        // floored at 0.25 so that lonDelta stays bounded near the poles.
        double latDelta = loopRadiusKm / 111.32;
        double lonDelta = loopRadiusKm / (111.32 * Math.max(0.25, Math.cos(Math.toRadians(latitude))));
        // Three circle points under 10 km, five from 10 km up.
        int intermediatePoints = distanceKm < 10 ? 3 : 5;
        // Le centre du cercle est décalé dans la direction choisie afin que le
        // départ se trouve sur la boucle. Le point d’intérêt éventuel porte un
        // search_cutoff court.
        double centerLatitude = latitude + Math.sin(offset) * latDelta;
        double centerLongitude = longitude + Math.cos(offset) * lonDelta;
        // Points from the circle's centre back to the start, which therefore lies on the circle at
        // this angle.
        double baseOffset = offset + Math.PI;
        JSONArray locations = new JSONArray();
        locations.put(location(latitude, longitude, "break"));
        double[] waypointLatitude = new double[intermediatePoints];
        double[] waypointLongitude = new double[intermediatePoints];
        for (int i = 0; i < intermediatePoints; i++) {
            // Points are spaced evenly from the start's angle, excluding the start itself. Example
            // with three points: +90°, +180° and +270°, where +180° is opposite the start, in the
            // offset direction.
            double bearing = baseOffset + (i + 1) * (2 * Math.PI / (intermediatePoints + 1));
            waypointLatitude[i] = centerLatitude + Math.sin(bearing) * latDelta;
            waypointLongitude[i] = centerLongitude + Math.cos(bearing) * lonDelta;
        }
        // n / 2 is the index at +180° (1 of 3, 2 of 5). That is the spot where the anchor lies
        // once the radius equals half its distance.
        int scenicIndex = scenicAnchor == null ? -1 : intermediatePoints / 2;
        for (int i = 0; i < intermediatePoints; i++) {
            if (i == scenicIndex) locations.put(scenicLocation(scenicAnchor.latitude, scenicAnchor.longitude));
            else locations.put(location(waypointLatitude[i], waypointLongitude[i], "through"));
        }
        // Start and end are the same coordinates with type break, and every intermediate point is
        // through, so the route leaves and returns to the exact start.
        locations.put(location(latitude, longitude, "break"));
        JSONObject costing = bicycleCostingOptions(mountainBike);
        JSONObject payload = new JSONObject()
                .put("locations", locations)
                .put("costing", "bicycle")
                .put("costing_options", new JSONObject().put("bicycle", costing))
                .put("directions_options", new JSONObject()
                        .put("units", "kilometers")
                        .put("language", "fr-FR"));
        // The whole JSON request travels as one URL-encoded query parameter of a GET request.
        String url = server + URLEncoder.encode(payload.toString(), "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        activeConnection = connection;
        try {
            connection.setConnectTimeout(4_000);
            connection.setReadTimeout(12_000);
            int code = connection.getResponseCode();
            String body = read(code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream());
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("Valhalla indisponible (" + code + ")");
            }
            // Validation runs before parsing and makes one extra POST per leg, so an accepted loop
            // costs one route request plus one trace request per leg.
            validateValhallaRoute(server, body, mountainBike, scenicAnchor);
            return parseValhalla(body, mountainBike ? "mtb" : "racingbike", seed);
        } finally {
            if (activeConnection == connection) activeConnection = null;
            connection.disconnect();
        }
    }

    /**
     * Point-to-point variant of requestValhalla: two break locations, the same costing, the edge
     * validation without any scenic check, and a plan tagged "destination_mtb" or
     * "destination_road" with seed 0.
     */
    private RoutePlan requestDestinationValhalla(String server, double originLatitude, double originLongitude,
                                                 double destinationLatitude, double destinationLongitude,
                                                 boolean mountainBike) throws Exception {
        JSONArray locations = new JSONArray()
                .put(location(originLatitude, originLongitude, "break"))
                .put(location(destinationLatitude, destinationLongitude, "break"));
        JSONObject costing = bicycleCostingOptions(mountainBike);
        JSONObject payload = new JSONObject()
                .put("locations", locations)
                .put("costing", "bicycle")
                .put("costing_options", new JSONObject().put("bicycle", costing))
                .put("directions_options", new JSONObject()
                        .put("units", "kilometers")
                        .put("language", "fr-FR"));
        String url = server + URLEncoder.encode(payload.toString(), "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        activeConnection = connection;
        try {
            connection.setConnectTimeout(4_000);
            connection.setReadTimeout(12_000);
            int code = connection.getResponseCode();
            String body = read(code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream());
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("Valhalla indisponible (" + code + ")");
            }
            validateValhallaRoute(server, body, mountainBike, null);
            return parseValhalla(body, mountainBike ? "destination_mtb" : "destination_road", 0);
        } finally {
            if (activeConnection == connection) activeConnection = null;
            connection.disconnect();
        }
    }

    /**
     * Joins the legs' shapes into one point list and rebases each leg's maneuver indices onto that
     * list. Throws on missing trip, summary, legs or shape fields, and when fewer than two points
     * result.
     */
    private RoutePlan parseValhalla(String response, String profile, int seed) throws Exception {
        JSONObject trip = new JSONObject(response).getJSONObject("trip");
        JSONObject summary = trip.getJSONObject("summary");
        JSONArray jsonLegs = trip.getJSONArray("legs");
        ArrayList<GeoPoint> points = new ArrayList<>();
        ArrayList<NavigationInstruction> instructions = new ArrayList<>();
        for (int legIndex = 0; legIndex < jsonLegs.length(); legIndex++) {
            JSONObject leg = jsonLegs.getJSONObject(legIndex);
            List<GeoPoint> shape = decodePolyline6(leg.getString("shape"));
            // Every leg after the first starts on the previous leg's last point, and that
            // duplicate is removed below. Example: leg 1 fills indices 0–9; leg 2's index 0 maps
            // to 9, the shared joint, and its index 1 maps to 10.
            int shapeOffset = points.isEmpty() ? 0 : points.size() - 1;
            JSONArray maneuvers = leg.optJSONArray("maneuvers");
            if (maneuvers != null) {
                for (int i = 0; i < maneuvers.length(); i++) {
                    JSONObject item = maneuvers.getJSONObject(i);
                    int start = item.optInt("begin_shape_index", 0);
                    // Falls back to the verbal pre-transition text, then to "Continuez", when the
                    // instruction field is absent.
                    String text = item.optString("instruction", item.optString("verbal_pre_transition_instruction", "Continuez"));
                    int type = item.optInt("type", 0);
                    String simple = simpleInstruction(text, type);
                    instructions.add(new NavigationInstruction(start + shapeOffset, simple, maneuverIcon(type, text)));
                }
            }
            // Valhalla répète le point de jonction entre deux étapes.
            if (!points.isEmpty() && !shape.isEmpty()) shape.remove(0);
            points.addAll(shape);
        }
        if (points.size() < 2) throw new IllegalStateException("Valhalla n’a renvoyé aucune trace cyclable");
        // Summary length is in kilometres because the request asked for kilometres, so it becomes
        // metres; time in seconds becomes rounded milliseconds.
        return new RoutePlan(points, summary.getDouble("length") * 1000.0,
                Math.round(summary.getDouble("time") * 1000.0), profile, seed, instructions);
    }

    /**
     * Contrôle chaque étape via trace_attributes : axes nationaux, portions
     * départementales trop longues et, sur route, chaussées non revêtues.
     */
    private void validateValhallaRoute(String server, String routeResponse, boolean mountainBike,
                                       ScenicWaypoint scenicAnchor) throws Exception {
        // Lengths accumulate across all legs, including the departmental run, which is declared
        // outside the leg loop and so can continue from one leg into the next. The first broken
        // rule throws with a French message that friendlyError later capitalizes.
        JSONArray legs = new JSONObject(routeResponse).getJSONObject("trip").getJSONArray("legs");
        double protectedWayLength = 0;
        double offRoadLength = 0;
        double consecutiveDepartmentalLength = 0;
        for (int legIndex = 0; legIndex < legs.length(); legIndex++) {
            String shape = legs.getJSONObject(legIndex).getString("shape");
            JSONObject request = new JSONObject()
                    .put("encoded_polyline", shape)
                    .put("costing", "bicycle")
                    .put("shape_match", "walk_or_snap")
                    .put("units", "kilometers")
                    .put("filters", new JSONObject()
                            .put("action", "include")
                            .put("attributes", new JSONArray()
                                    .put("edge.names")
                                    .put("edge.length")
                                    .put("edge.road_class")
                                    .put("edge.use")
                                    .put("edge.unpaved")
                                    .put("edge.surface")
                                    .put("edge.speed_limit")));
            // The trace endpoint is derived by replacing the route suffix on the same server, so
            // both calls always hit one host.
            String traceUrl = server.replace("/route?json=", "/trace_attributes");
            HttpURLConnection connection = (HttpURLConnection) new URL(traceUrl).openConnection();
            activeConnection = connection;
            try {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setConnectTimeout(4_000);
                connection.setReadTimeout(12_000);
                connection.setDoOutput(true);
                // The body is UTF-8 JSON, and the fixed-length streaming mode is given its exact
                // byte count before the write.
                byte[] bytes = request.toString().getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(bytes.length);
                connection.getOutputStream().write(bytes);
                int code = connection.getResponseCode();
                String body = read(code >= 200 && code < 300 ? connection.getInputStream()
                        : connection.getErrorStream());
                if (code < 200 || code >= 300) {
                    throw new IllegalStateException("contrôle de sécurité indisponible (" + code + ")");
                }
                // A response without edges is treated as a failure, so a route is never accepted
                // unchecked.
                JSONArray edges = new JSONObject(body).optJSONArray("edges");
                if (edges == null || edges.length() == 0) {
                    throw new IllegalStateException("le contrôle de sécurité n’a reconnu aucun axe");
                }
                for (int i = 0; i < edges.length(); i++) {
                    JSONObject edge = edges.getJSONObject(i);
                    String roadClass = edge.optString("road_class", "").toLowerCase(Locale.ROOT);
                    String use = edge.optString("use", "").toLowerCase(Locale.ROOT);
                    String surface = edge.optString("surface", "").toLowerCase(Locale.ROOT);
                    // Edge length arrives in kilometres and is converted to metres for the
                    // thresholds below.
                    double edgeLength = edge.optDouble("length", 0) * 1000;
                    boolean protectedWay = isProtectedCyclingWay(use);
                    if (protectedWay) protectedWayLength += edgeLength;
                    // Off-road length counts path, track and mountain_bike edges that are flagged
                    // unpaved or have an off-road surface; it feeds the check for mountain-bike
                    // anchors that expect off-road riding.
                    if ((use.equals("path") || use.equals("track") || use.equals("mountain_bike"))
                            && (edge.optBoolean("unpaved", false) || isOffRoadSurface(surface))) {
                        offRoadLength += edgeLength;
                    }
                    // Names are matched as road references. Example: "N 12" and "ROUTE N-7" count
                    // as national, and "D906" as departmental, while "RN7" does not count because
                    // its N follows a letter.
                    boolean namedNationalRoad = hasRoadReference(edge.optJSONArray("names"), "N");
                    boolean namedDepartmentalRoad = hasRoadReference(edge.optJSONArray("names"), "D");
                    // Protected ways are exempt, and edges of 5 m or less are tolerated.
                    if (!protectedWay && (roadClass.equals("motorway") || roadClass.equals("trunk")
                            || namedNationalRoad) && edgeLength > 5) {
                        throw new IllegalStateException(
                                "le parcours proposé empruntait une route nationale");
                    }
                    // Any other edge, including a protected way, resets the run. Example: a 1.5 km
                    // D road edge followed by a 0.6 km primary edge reaches 2.1 km and throws,
                    // while a 50 m cycleway between them restarts the count.
                    if (!protectedWay && (namedDepartmentalRoad
                            || roadClass.equals("primary") || roadClass.equals("secondary"))) {
                        consecutiveDepartmentalLength += edgeLength;
                        // Un trajet routier ne doit pas rejoindre une route nationale,
                        // mais une courte portion départementale reste acceptable.
                        if (consecutiveDepartmentalLength > MAX_MAJOR_ROAD_METERS) {
                            throw new IllegalStateException(
                                    "le parcours proposé suivait une départementale sur plus de 2 km");
                        }
                    } else consecutiveDepartmentalLength = 0;
                    // For road bikes this applies to every edge, protected ways included: an
                    // unpaved flag, a forbidden use or an off-road surface rejects the whole
                    // route.
                    if (!mountainBike && (edge.optBoolean("unpaved", false)
                            || isForbiddenRoadBikeUse(use, surface) || isOffRoadSurface(surface))) {
                        throw new IllegalStateException(
                                "le parcours route proposé quittait une chaussée revêtue");
                    }
                }
            } finally {
                if (activeConnection == connection) activeConnection = null;
                connection.disconnect();
            }
        }
        // Checks that run once all legs are summed; each requires 100 m of the facility that the
        // anchor's category promised.
        if (scenicAnchor != null && scenicAnchor.expectsCycleFacility() && protectedWayLength < 100) {
            throw new IllegalStateException(
                    "le parcours n’utilisait pas réellement l’aménagement cyclable ciblé");
        }
        if (scenicAnchor != null && mountainBike && scenicAnchor.expectsOffRoad() && offRoadLength < 100) {
            throw new IllegalStateException(
                    "le parcours VTT n’utilisait pas réellement le chemin ciblé");
        }
    }

    /**
     * Uppercases and trims each name, then looks for the network letter at the start or after a
     * non-letter, followed by optional spaces and hyphen, then digits. A null names array gives
     * false.
     */
    private static boolean hasRoadReference(JSONArray names, String networkLetter) {
        if (names == null) return false;
        for (int i = 0; i < names.length(); i++) {
            String reference = names.optString(i, "").toUpperCase(Locale.ROOT).trim();
            if (reference.matches(".*(^|[^A-Z])" + networkLetter + "\\s*-?\\s*\\d+.*")) return true;
        }
        return false;
    }

    /**
     * Asks the scenic endpoint for points of interest around the start and keeps at most 24 usable
     * ones, in server order. It never throws; every failure yields the list collected so far.
     */
    private List<ScenicWaypoint> requestScenicWaypoints(double latitude, double longitude,
                                                        int distanceKm, boolean mountainBike) {
        ArrayList<ScenicWaypoint> result = new ArrayList<>();
        // Le rayon de recherche couvre à peu près le diamètre de la boucle
        // demandée.
        double desiredRadius = distanceKm * 1000.0 / Math.PI * 0.90;
        // Example: 20 km gives 20000 / π × 0.9 ≈ 5730 m. The radius is clamped to [900, 12000], so
        // 2 km gives 900 m and 50 km gives 12000 m.
        int radius = Math.max(900, Math.min(12_000, (int) Math.round(desiredRadius)));
        HttpURLConnection connection = null;
        try {
            String url = SCENIC_ENDPOINT + "?lat=" + String.format(Locale.US, "%.6f", latitude)
                    + "&lon=" + String.format(Locale.US, "%.6f", longitude)
                    + "&radius=" + radius
                    + "&profile=" + (mountainBike ? "mtb" : "road");
            connection = (HttpURLConnection) new URL(url).openConnection();
            activeConnection = connection;
            connection.setRequestProperty("User-Agent", "Cyclivio/" + BuildConfig.VERSION_NAME);
            // These short timeouts limit how long this optional step can delay the first routing
            // attempt.
            connection.setConnectTimeout(2_500);
            connection.setReadTimeout(3_500);
            int code = connection.getResponseCode();
            // A non-2xx response returns the empty list without reading a body.
            if (code < 200 || code >= 300) return result;
            JSONObject root = new JSONObject(read(connection.getInputStream()));
            JSONArray points = root.optJSONArray("points");
            if (points == null) return result;
            for (int i = 0; i < points.length() && result.size() < 24; i++) {
                JSONObject item = points.optJSONObject(i);
                if (item == null) continue;
                // Missing coordinates become NaN; the finiteness test below rejects them, whatever
                // the NaN distance compares to.
                double waypointLatitude = item.optDouble("lat", Double.NaN);
                double waypointLongitude = item.optDouble("lon", Double.NaN);
                String category = item.optString("category", "cycleway");
                double distanceM = approximateDistanceMeters(latitude, longitude,
                        waypointLatitude, waypointLongitude);
                // Keeps points between 350 m and 12 % beyond the search radius; for a 5730 m
                // radius, the upper bound is about 6418 m.
                if (!Double.isFinite(waypointLatitude) || !Double.isFinite(waypointLongitude)
                        || distanceM < 350 || distanceM > radius * 1.12) continue;
                result.add(new ScenicWaypoint(waypointLatitude, waypointLongitude, category));
            }
            return result;
        } catch (Exception ignored) {
            // Any parse or network failure returns the points already added before it.
            return result;
        } finally {
            if (connection != null) {
                if (activeConnection == connection) activeConnection = null;
                connection.disconnect();
            }
        }
    }

    /**
     * Costing shared by loops and destination routes. Road bikes exclude unpaved edges, fully
     * avoid bad surfaces and give tracks zero weight; mountain bikes favour tracks and ignore
     * surface quality.
     */
    private static JSONObject bicycleCostingOptions(boolean mountainBike) throws Exception {
        return new JSONObject()
                .put("bicycle_type", mountainBike ? "mountain" : "road")
                // Aucune injonction ferme : la sécurité est validée ensuite par listes.
                .put("use_roads", mountainBike ? 0.08 : 0.1)
                .put("use_living_streets", 0.85)
                .put("use_tracks", mountainBike ? 0.75 : 0.0)
                .put("use_hills", 0.5)
                .put("avoid_bad_surfaces", mountainBike ? 0.0 : 1.0)
                .put("exclude_unpaved", !mountainBike);
    }

    /**
     * Uses counted as protected: they are exempt from the national and departmental rules and
     * count toward the 100 m cycle-facility requirement.
     */
    private static boolean isProtectedCyclingWay(String use) {
        return use.equals("cycleway") || use.equals("footway") || use.equals("path")
                || use.equals("pedestrian") || use.equals("pedestrian_crossing")
                || use.equals("shared_use");
    }

    /**
     * Example: a footway with "asphalt" passes, but one with "gravel" or an empty surface is
     * rejected, because an empty string is not in the paved list.
     */
    private static boolean isForbiddenRoadBikeUse(String use, String surface) {
        if (use.equals("track") || use.equals("mountain_bike") || use.equals("steps")
                || use.equals("rail") || use.equals("other")) return true;
        if (use.equals("footway") || use.equals("path") || use.equals("pedestrian")) {
            // Un chemin piéton n’est accepté que si sa surface est revêtue.
            return !isPavedSurface(surface);
        }
        return false;
    }

    /**
     * Paved surface values accepted for footway, path and pedestrian edges on a road bike.
     */
    private static boolean isPavedSurface(String surface) {
        return surface.equals("paved") || surface.equals("paved_smooth")
                || surface.equals("paved_rough") || surface.equals("asphalt")
                || surface.equals("concrete") || surface.equals("cement")
                || surface.equals("paving_stones") || surface.equals("sett")
                || surface.equals("cobblestone");
    }

    /**
     * Surfaces rejected for road bikes and counted as off-road for mountain bikes.
     */
    private static boolean isOffRoadSurface(String surface) {
        return surface.equals("compacted") || surface.equals("dirt")
                || surface.equals("gravel") || surface.equals("path")
                || surface.equals("impassable");
    }

    /**
     * One Valhalla location object; type is "break" or "through" as used by the request builders.
     */
    private static JSONObject location(double latitude, double longitude, String type) throws Exception {
        return new JSONObject().put("lat", latitude).put("lon", longitude).put("type", type);
    }

    /**
     * Adds a 650 m search_cutoff to a through location; Valhalla expresses that cutoff in metres.
     */
    private static JSONObject scenicLocation(double latitude, double longitude) throws Exception {
        return location(latitude, longitude, "through").put("search_cutoff", 650);
    }

    /**
     * Flat-earth approximation at 111320 m per degree, with longitude scaled by the cosine of the
     * mean latitude. Example: 0.01° of latitude is about 1113 m, and 0.01° of longitude at 45°
     * about 787 m.
     */
    private static double approximateDistanceMeters(double firstLatitude, double firstLongitude,
                                                    double secondLatitude, double secondLongitude) {
        double metersPerDegree = 111_320.0;
        double longitudeScale = Math.cos(Math.toRadians((firstLatitude + secondLatitude) * 0.5));
        return Math.hypot((secondLatitude - firstLatitude) * metersPerDegree,
                (secondLongitude - firstLongitude) * metersPerDegree * longitudeScale);
    }

    /**
     * Reads an encoded polyline at 1e6 precision: values alternate latitude and longitude deltas,
     * which are summed and divided by 1,000,000. An empty string gives an empty list.
     */
    private static List<GeoPoint> decodePolyline6(String encoded) {
        ArrayList<GeoPoint> points = new ArrayList<>();
        int index = 0;
        int latitude = 0;
        int longitude = 0;
        while (index < encoded.length()) {
            int[] result = decodeValue(encoded, index);
            index = result[1];
            latitude += result[0];
            result = decodeValue(encoded, index);
            index = result[1];
            longitude += result[0];
            points.add(new GeoPoint(latitude / 1_000_000.0, longitude / 1_000_000.0));
        }
        return points;
    }

    /**
     * Each character minus 63 is a chunk whose low five bits are payload, least significant first,
     * and whose 0x20 bit marks a following chunk. The lowest bit of the total carries the sign: 4
     * becomes 2, and 3 becomes ~1 = -2. Returns the value and the index after it.
     */
    private static int[] decodeValue(String encoded, int startIndex) {
        int result = 0;
        int shift = 0;
        int index = startIndex;
        int chunk;
        do {
            chunk = encoded.charAt(index++) - 63;
            result |= (chunk & 0x1F) << shift;
            shift += 5;
        } while (chunk >= 0x20 && index < encoded.length());
        int value = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
        return new int[]{value, index};
    }

    /**
     * GraphHopper round trip of distanceMeters with the given profile and seed. With
     * points_encoded=false, coordinates arrive as [lon, lat, elevation] arrays. As a side effect
     * it stores the road_class and surface details for isSafe.
     */
    private RoutePlan request(double latitude,
                              double longitude,
                              int distanceMeters,
                              String profile,
                              int seed) throws Exception {
        // The build-time key is URL-encoded before it is placed in the query string.
        String key = URLEncoder.encode(BuildConfig.GRAPHHOPPER_API_KEY, "UTF-8");
        String url = String.format(Locale.US,
                "https://graphhopper.com/api/1/route?point=%.7f,%.7f&profile=%s"
                        + "&algorithm=round_trip&round_trip.distance=%d&round_trip.seed=%d"
                        + "&points_encoded=false&elevation=true&details=road_class&details=surface"
                        + "&locale=fr&key=%s",
                latitude, longitude, profile, distanceMeters, seed, key);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        activeConnection = c;
        try {
            c.setConnectTimeout(8_000);
            c.setReadTimeout(15_000);
            int code = c.getResponseCode();
            String body = read(code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream());
            // This message contains "clé", which makes generate's backup loop stop.
            if (code == 401 || code == 403) throw new IllegalStateException("clé GraphHopper absente ou invalide");
            if (code < 200 || code >= 300) {
                // A non-2xx response prefers the service's own "message" text; otherwise the
                // generic "service" message is used.
                String reason = new JSONObject(body).optString("message", "");
                throw new IllegalStateException(reason.isEmpty()
                        ? "service d’itinéraires indisponible (" + code + ")" : reason);
            }

            JSONObject root = new JSONObject(body);
            JSONArray paths = root.optJSONArray("paths");
            if (paths == null || paths.length() == 0) {
                throw new IllegalStateException("aucun chemin cyclable trouvé près de votre position");
            }
            // Only the first returned path is used.
            JSONObject path = paths.getJSONObject(0);
            JSONArray coordinates = path.getJSONObject("points").getJSONArray("coordinates");
            ArrayList<GeoPoint> points = new ArrayList<>();
            for (int i = 0; i < coordinates.length(); i++) {
                JSONArray point = coordinates.getJSONArray(i);
                // Elevation is the third value when present, else 0.
                points.add(new GeoPoint(point.getDouble(1), point.getDouble(0),
                        point.length() > 2 ? point.getDouble(2) : 0));
            }
            // Conservés pour le contrôle de sécurité isSafe.
            planRoadClasses = path.optJSONObject("details") == null
                    ? new JSONArray() : path.getJSONObject("details").optJSONArray("road_class");
            // Missing details become empty arrays, so isSafe always receives non-null inputs.
            if (planRoadClasses == null) planRoadClasses = new JSONArray();
            planSurfaces = path.optJSONObject("details") == null
                    ? new JSONArray() : path.getJSONObject("details").optJSONArray("surface");
            if (planSurfaces == null) planSurfaces = new JSONArray();
            ArrayList<NavigationInstruction> instructions = new ArrayList<>();
            JSONArray raw = path.optJSONArray("instructions");
            if (raw != null) {
                for (int i = 0; i < raw.length(); i++) {
                    JSONObject item = raw.getJSONObject(i);
                    JSONArray interval = item.optJSONArray("interval");
                    // The first index of the instruction's interval is used as its point index, or
                    // 0 when there is no interval.
                    int pointIndex = interval == null ? 0 : interval.optInt(0, 0);
                    String text = item.optString("text", "Continuez");
                    int sign = item.optInt("sign", 0);
                    instructions.add(new NavigationInstruction(pointIndex,
                            simpleGraphHopperInstruction(sign, text), graphHopperIcon(sign, text)));
                }
            }
            // GraphHopper distance is in metres and time in milliseconds, so only rounding is
            // needed.
            return new RoutePlan(points, path.getDouble("distance"), Math.round(path.getDouble("time")), profile,
                    seed, instructions);
        } finally {
            if (activeConnection == c) activeConnection = null;
            c.disconnect();
        }
    }

    /**
     * Text tests run in order, so an instruction that mentions both "gauche" and "droite" gets the
     * left arrow. Type 26 or the word "destination" gives the flag; anything else gives the
     * straight arrow.
     */
    private static String maneuverIcon(int type, String instruction) {
        String text = instruction.toLowerCase(Locale.ROOT);
        if (text.contains("gauche")) return "↰";
        if (text.contains("droite")) return "↱";
        if (text.contains("demi-tour") || text.contains("demi tour")) return "↶";
        if (type == 26 || text.contains("destination")) return "⚑";
        return "↑";
    }

    /**
     * Order decides the result. Example: "Au rond-point, prenez la sortie à droite" returns
     * "Tournez à droite", because "droite" is tested before "rond-point".
     */
    private static String simpleInstruction(String instruction, int type) {
        String text = instruction.toLowerCase(Locale.ROOT);
        if (text.contains("demi-tour") || text.contains("demi tour")) return "Faites demi-tour";
        // Les instructions peuvent contenir le nom de la rue. On garde un
        // message clair, compréhensible à vélo, sans lire ce nom trop long.
        if (text.contains("gauche")) return "Tournez à gauche";
        if (text.contains("droite")) return "Tournez à droite";
        if (text.contains("rond-point") || text.contains("giratoire")) return "Au rond-point, suivez l’itinéraire";
        if (type == 26 || text.contains("destination") || text.contains("arriv")) return "Vous êtes arrivé";
        return "Continuez tout droit";
    }

    /**
     * Signs -1 to -3 give the left arrow, 1 to 3 the right arrow, ±98 the U-turn arrow and 4 the
     * flag. Every other sign falls back to text matching with type 0, so only the words decide.
     */
    private static String graphHopperIcon(int sign, String instruction) {
        if (sign == -2 || sign == -3 || sign == -1) return "↰";
        if (sign == 1 || sign == 2 || sign == 3) return "↱";
        if (sign == -98 || sign == 98) return "↶";
        if (sign == 4) return "⚑";
        return maneuverIcon(0, instruction);
    }

    /**
     * The same sign groups as graphHopperIcon, plus sign 6 for the roundabout text; other signs go
     * to text matching.
     */
    private static String simpleGraphHopperInstruction(int sign, String instruction) {
        if (sign == -98 || sign == 98) return "Faites demi-tour";
        if (sign == -2 || sign == -3 || sign == -1) return "Tournez à gauche";
        if (sign == 1 || sign == 2 || sign == 3) return "Tournez à droite";
        if (sign == 4) return "Vous êtes arrivé";
        if (sign == 6) return "Au rond-point, suivez l’itinéraire";
        return simpleInstruction(instruction, 0);
    }

    /**
     * Checks GraphHopper detail triples against the points, clamping each segment's indices to the
     * point list. Motorway, trunk and primary segments over 5 m fail; for road bikes, forbidden
     * categories and puncture-risk surfaces over 30 m fail; a secondary run over 2 km fails.
     */
    private static boolean isSafe(List<GeoPoint> points,
                                  JSONArray roadClasses,
                                  JSONArray surfaces,
                                  boolean mountainBike) throws Exception {
        // Without road class details only the surface check applies.
        if (roadClasses.length() == 0 && (mountainBike || surfaces.length() == 0)) return true;
        double departmentalRunMeters = 0;
        for (int segment = 0; segment < roadClasses.length(); segment++) {
            JSONArray item = roadClasses.getJSONArray(segment);
            int start = Math.max(0, item.getInt(0));
            // A start beyond the end, or an end past the last point, makes segmentDistance and the
            // loop below add nothing.
            int end = Math.min(points.size() - 1, item.getInt(1));
            String category = item.optString(2, "").toLowerCase(Locale.ROOT);
            boolean major = category.equals("motorway") || category.equals("trunk") || category.equals("primary");
            boolean departmental = category.equals("secondary");
            if (major && segmentDistance(points, start, end) > 5) return false;
            // Sur route, les chemins et pistes de plus de 30 m sont refusés.
            if (!mountainBike && isForbiddenForRoadBike(category) && segmentDistance(points, start, end) > 30) return false;
            // Any non-secondary segment resets the run, so only adjacent secondary segments add
            // up.
            if (!departmental) {
                departmentalRunMeters = 0;
                continue;
            }
            // Example: adjacent secondary segments of 1.2 km and 0.9 km bring the run to 2.1 km,
            // and the check below returns false.
            for (int point = start; point < end; point++) {
                departmentalRunMeters += points.get(point).distanceToAsDouble(points.get(point + 1));
            }
            // Au-delà de 2 km continus sur une secondaire, on choisit une autre boucle.
            if (departmentalRunMeters > MAX_MAJOR_ROAD_METERS) return false;
        }
        if (!mountainBike) {
            for (int segment = 0; segment < surfaces.length(); segment++) {
                JSONArray item = surfaces.getJSONArray(segment);
                int start = Math.max(0, item.getInt(0));
                int end = Math.min(points.size() - 1, item.getInt(1));
                String surface = item.optString(2, "").toLowerCase(Locale.ROOT);
                if (isPunctureRiskSurface(surface) && segmentDistance(points, start, end) > 30) return false;
            }
        }
        return true;
    }

    /**
     * Road-class values rejected for road bikes when longer than 30 m.
     */
    private static boolean isForbiddenForRoadBike(String category) {
        return category.equals("track") || category.equals("path")
                || category.equals("bridleway") || category.equals("footway")
                || category.equals("steps") || category.equals("construction");
    }

    /**
     * Surface values rejected for road bikes when longer than 30 m.
     */
    private static boolean isPunctureRiskSurface(String surface) {
        return surface.equals("unpaved") || surface.equals("compacted")
                || surface.equals("fine_gravel") || surface.equals("gravel")
                || surface.equals("ground") || surface.equals("dirt")
                || surface.equals("earth") || surface.equals("grass")
                || surface.equals("sand") || surface.equals("mud")
                || surface.equals("woodchips") || surface.equals("pebblestone");
    }

    /**
     * Sums the distances between consecutive points from start to end; it returns 0 when end is
     * not after start.
     */
    private static double segmentDistance(List<GeoPoint> points, int start, int end) {
        double meters = 0;
        for (int point = start; point < end; point++) {
            meters += points.get(point).distanceToAsDouble(points.get(point + 1));
        }
        return meters;
    }

    /**
     * Une boucle doit revenir au départ naturellement mais ne doit pas utiliser
     * plus de 8 % de sa distance pour refaire le même tronçon.
     */
    private static boolean isRealLoop(List<GeoPoint> points) {
        // Fewer than three points, or an end more than 120 m from the start, fails at once.
        if (points == null || points.size() < 3) return false;
        if (points.get(0).distanceToAsDouble(points.get(points.size() - 1)) > 120) return false;

        Set<String> edges = new HashSet<>();
        double total = 0;
        double repeated = 0;
        for (int i = 0; i < points.size() - 1; i++) {
            GeoPoint first = points.get(i);
            GeoPoint second = points.get(i + 1);
            double length = first.distanceToAsDouble(second);
            // Segments under 0.5 m are ignored both in the total and in the repeat count.
            if (length < 0.5) continue;
            total += length;
            String firstKey = pointKey(first);
            String secondKey = pointKey(second);
            // Keys are ordered, so riding a segment in either direction yields the same edge, and
            // going back along a segment counts as repeated. Example: a 10 km route with 900 m
            // repeated has a 9 % ratio and fails.
            String edge = firstKey.compareTo(secondKey) <= 0
                    ? firstKey + '|' + secondKey
                    : secondKey + '|' + firstKey;
            if (!edges.add(edge)) repeated += length;
        }
        return total > 0
                && repeated / total <= 0.08
                && corridorRetraceRatio(points) <= 0.08;
    }

    /**
     * Rounds coordinates to 1e-5 degrees, about 1.1 m of latitude, so points written with tiny
     * differences share a key.
     */
    private static String pointKey(GeoPoint point) {
        return Math.round(point.getLatitude() * 100_000) + ":"
                + Math.round(point.getLongitude() * 100_000);
    }

    /**
     * Détecte un parcours qui partage le même couloir de route sur une zone
     * assez longue, même si ses géométries ne sont pas écrites à l’identique.
     */
    private static double corridorRetraceRatio(List<GeoPoint> points) {
        // Snaps points to cells of 1/5000 degree (about 22 m of latitude), with longitude scaled
        // by the start's cosine so cells are roughly square. Consecutive points in one cell
        // collapse into a single sample.
        Map<String, Integer> visitedAt = new HashMap<>();
        int sampleIndex = 0;
        int retraceSamples = 0;
        String lastKey = "";
        double longitudeFactor = Math.max(0.25, Math.cos(Math.toRadians(points.get(0).getLatitude())));
        for (GeoPoint point : points) {
            String key = Math.round(point.getLatitude() * 5_000) + ":"
                    + Math.round(point.getLongitude() * longitudeFactor * 5_000);
            if (key.equals(lastKey)) continue;
            Integer firstVisit = visitedAt.get(key);
            // Only the first visit of a cell is stored. A later return counts as retracing only
            // when more than six samples have passed since then, so lingering near a cell is not
            // penalized.
            if (firstVisit != null && sampleIndex - firstVisit > 6) retraceSamples++;
            else if (firstVisit == null) visitedAt.put(key, sampleIndex);
            sampleIndex++;
            lastKey = key;
        }
        // With no samples the ratio is 1, which fails the 0.08 limit in isRealLoop.
        return sampleIndex == 0 ? 1 : retraceSamples / (double) sampleIndex;
    }

    /** Tolérance de ± 50 % sous 10 km, de ± 20 % au-delà. */
    private static boolean isDistanceAcceptable(double actualMeters, int requestedKm) {
        // Both bounds are inclusive. Example: 8 km accepts 4000–12000 m, and 25 km accepts
        // 20000–30000 m.
        double targetMeters = requestedKm * 1000.0;
        double tolerance = requestedKm < 10 ? 0.50 : 0.20;
        return actualMeters >= targetMeters * (1.0 - tolerance)
                && actualMeters <= targetMeters * (1.0 + tolerance);
    }

    private static String friendlyError(Exception error) {
        String message = error.getMessage();
        if (message == null) return "Erreur pendant la génération du trajet.";
        // Capitalizes the first character with French rules and appends a period; a null message
        // gives a generic sentence.
        return message.substring(0, 1).toUpperCase(Locale.FRANCE) + message.substring(1) + ".";
    }

    private static String read(InputStream stream) throws Exception {
        // A null stream yields "", which later parses as an error or is simply ignored, depending
        // on the caller.
        if (stream == null) return "";
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) content.append(line);
        }
        return content.toString();
    }
}
