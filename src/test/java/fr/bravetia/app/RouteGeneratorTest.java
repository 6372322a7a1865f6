/*
 * Drives RouteGenerator against scripted HTTP answers. servers() wraps each host's handler in a
 * dispatcher that counts /route calls per host and answers from own, trying host plus path first
 * and then the path alone, or else from the handler saved in standIns. restore() cancels the
 * generator and puts those handlers back. Each request reports through complete(), and await()
 * idles the main looper until that happens, then clears the flag. Tests build routes with trip()
 * and square() and check which loops, road classes, surfaces and destinations are accepted, how
 * often each server is asked, and that cancellation silences callbacks.
 */
package fr.bravetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.Servers;
import stubs.Valhalla;

/**
 * RouteGenerator's rules. Where a rule needs a server to answer otherwise than its stand-in, the test
 * gives that answer for a path ("/route"), or for one host's path ("routing.example/route").
 */
@RunWith(RobolectricTestRunner.class)
public class RouteGeneratorTest {
    private static final String FIRST = "routing.example";
    private static final String SECOND = "valhalla1.openstreetmap.de";
    private static final GeoPoint START = new GeoPoint(45.0, 4.0);
    private final RouteGenerator generator = new RouteGenerator();
    /**
     * Handlers in place before the test replaced them, keyed by host.
     */
    private final Map<String, Servers.Server> standIns = new HashMap<>();
    /**
     * Overrides keyed "host/path" or "/path"; concurrent because the dispatcher reads it and
     * counts calls while the test thread edits and clears these maps.
     */
    private final Map<String, Servers.Server> own = new ConcurrentHashMap<>();
    private final Map<String, Integer> routeCalls = new ConcurrentHashMap<>();
    private RoutePlan plan;
    private String error;
    private List<RouteGenerator.Destination> destinations;
    /**
     * volatile so a write made by the callback is seen by the test thread polling in await().
     */
    private volatile boolean answered;

    @Before public void servers() throws Exception {
        Servers.install();
        for (String host : new String[]{FIRST, SECOND, "photon.komoot.io", "graphhopper.com"}) {
            standIns.put(host, Servers.replace(host, request -> {
                String path = request.url.getPath();
                if (path.equals("/route")) routeCalls.merge(host, 1, Integer::sum);
                // A host-specific override wins over a path-only one; with neither, the saved
                // handler answers.
                Servers.Server answer = own.getOrDefault(host + path, own.get(path));
                return (answer != null ? answer : standIns.get(host)).answer(request);
            }));
        }
    }

    @After public void restore() {
        generator.cancel();
        // Puts every saved handler back so no override outlives this test.
        standIns.forEach(Servers::replace);
    }

    private void complete(RoutePlan plan, String error) {
        this.plan = plan;
        this.error = error;
        answered = true;
    }

    private void await() throws InterruptedException {
        assertTrue("no answer", Screen.until(20_000, () -> answered));
        // Cleared so the next await waits for a new answer instead of passing on this one.
        answered = false;
    }

    /** A one-leg trip through the points, its length from them. */
    private static Servers.Response trip(GeoPoint... points) throws Exception {
        List<double[]> shape = new ArrayList<>();
        double meters = 0;
        for (int i = 0; i < points.length; i++) {
            shape.add(new double[]{points[i].getLatitude(), points[i].getLongitude()});
            if (i > 0) meters += points[i - 1].distanceToAsDouble(points[i]);
        }
        // Length is in km, and time assumes 5 m/s: square(1250) is 5000 m, giving length 5.0 and
        // time 1000.
        JSONObject summary = new JSONObject().put("length", meters / 1000).put("time", meters / 5);
        return new Servers.Response(200, new JSONObject().put("trip", new JSONObject().put("summary", summary)
                .put("legs", new JSONArray().put(new JSONObject().put("shape", Valhalla.encode(shape))))).toString());
    }

    /** A square loop from START, east then north. */
    private static GeoPoint[] square(double side) {
        // destinationPoint takes meters and a bearing, 90 being east and 0 north, so the four
        // sides make a loop of 4 × side meters.
        GeoPoint east = START.destinationPoint(side, 90);
        GeoPoint northEast = east.destinationPoint(side, 0);
        return new GeoPoint[]{START, east, northEast, START.destinationPoint(side, 0), START};
    }

    private static Servers.Server json(String body) {
        return request -> new Servers.Response(200, body);
    }

    @Test public void refusesBackTrackingAndOffDistanceLoopsThenGivesTheTolerance() throws Exception {
        // With no scenic points, loops come only from the /route answers below.
        own.put("/scenic", json("{\"points\":[]}"));
        AtomicInteger routes = new AtomicInteger();
        own.put("/route", request -> {
            int n = routes.incrementAndGet();
            // The first answer goes 1000 m north and back the same way. The second is a 1200 m
            // square, outside ±50 % of 5 km. The third is a 5000 m square, the only one expected
            // to pass.
            return n == 1 ? trip(START, START.destinationPoint(1000, 0), START) : trip(square(n == 2 ? 300 : 1250));
        });
        generator.generate(45.0, 4.0, 5, false, this::complete);
        await();
        // Exactly three requests means the generator stopped at the first acceptable loop.
        assertEquals(3, routes.get());
        assertEquals(5000, plan.distanceM, 10);

        // Every answer now back-tracks, so no loop can pass.
        own.put("/route", request -> trip(START, START.destinationPoint(1000, 0), START));
        // Counts from the first part are cleared so the totals below cover this run alone.
        routeCalls.clear();
        generator.generate(45.0, 4.0, 5, false, this::complete);
        await();
        assertNull(plan);
        assertTrue(error, error.startsWith("Aucune vraie boucle dans la tolérance de ±50 %"));
        // Expected: eight tries on the first server and one on the second before giving up.
        assertEquals(Integer.valueOf(8), routeCalls.get(FIRST));
        assertEquals(Integer.valueOf(1), routeCalls.get(SECOND));
    }

    @Test public void routesThroughTheSecondServerAndRefusesUnsafeWays() throws Exception {
        RouteGenerator.Destination parc = new RouteGenerator.Destination("Parc", 45.01, 4.0);
        // Only the first host fails; the second still answers /route through its saved handler.
        own.put(FIRST + "/route", request -> new Servers.Response(503, ""));
        generator.routeTo(45.0, 4.0, parc, false, this::complete);
        await();
        assertNotNull(error, plan);
        // A plan comes back after a single /route call to the second server.
        assertEquals(Integer.valueOf(1), routeCalls.get(SECOND));
        // Cleared so the cases below use the saved /route handlers.
        own.clear();

        String road = "{\"road_class\":\"residential\",\"use\":\"road\",\"surface\":\"paved\",\"length\":0.1}";
        String secondary = "{\"road_class\":\"secondary\",\"use\":\"road\",\"surface\":\"paved\",\"length\":1.1}";
        // Two 1.1 km secondary edges in a row make 2.2 km and are refused, but a 0.1 km
        // residential edge between them leaves two runs of 1.1 km, which pass. A tertiary named "N
        // 7" is refused like a trunk. Unpaved edges pass only with the flag set, a footway fails
        // the paved-road rule, and an empty edge list fails.
        Object[][] cases = {
            {"{\"road_class\":\"trunk\",\"use\":\"road\",\"length\":0.01}", false, "route nationale"},
            {"{\"road_class\":\"tertiary\",\"use\":\"road\",\"names\":[\"N 7\"],\"length\":0.01}", false, "route nationale"},
            {secondary + "," + secondary, false, "départementale sur plus de 2 km"},
            {secondary + "," + road + "," + secondary, false, null},
            {"{\"road_class\":\"residential\",\"use\":\"road\",\"unpaved\":true,\"length\":0.1}", false, "chaussée revêtue"},
            {"{\"road_class\":\"residential\",\"use\":\"road\",\"unpaved\":true,\"length\":0.1}", true, null},
            {"{\"road_class\":\"service_other\",\"use\":\"footway\",\"length\":0.1}", false, "chaussée revêtue"},
            {"", false, "aucun axe"},
        };
        // Each case holds the edges /trace_attributes returns, the flag passed as routeTo's fourth
        // argument, and a fragment of the expected error, or null when a plan is expected.
        for (Object[] c : cases) {
            own.put("/trace_attributes", json("{\"edges\":[" + c[0] + "]}"));
            generator.routeTo(45.0, 4.0, parc, (Boolean) c[1], this::complete);
            await();
            // The message shows the case's edges and any error, so a failing case is easy to spot.
            if (c[2] == null) assertNotNull(c[0] + ": " + error, plan);
            else assertTrue(c[0] + ": " + error, plan == null && error.contains((String) c[2]));
        }

        // A cycle-facility anchor must be ridden on a protected way; another anchor need not.
        own.put("/trace_attributes", json("{\"edges\":[" + road + "]}"));
        // A point 1000 m north serves as the only scenic anchor.
        GeoPoint anchor = START.destinationPoint(1000, 0);
        for (String category : new String[]{"cycleway", "viewpoint"}) {
            own.put("/scenic", json("{\"points\":[{\"lat\":" + anchor.getLatitude() + ",\"lon\":" + anchor.getLongitude()
                    + ",\"category\":\"" + category + "\"}]}"));
            generator.generate(45.0, 4.0, 5, false, this::complete);
            await();
            // With a cycleway anchor the test expects the error about an absent or invalid
            // GraphHopper key rather than a plan, though the edges are the same; a viewpoint
            // anchor gives a plan.
            if (category.equals("cycleway")) assertEquals("Clé GraphHopper absente ou invalide.", error);
            else assertNotNull(error, plan);
        }
    }

    @Test public void theFallbackChecksSurfacesWithoutRoadClassesAndAnswersNothingOnceCancelled() throws Exception {
        own.put("/scenic", json("{\"points\":[]}"));
        // Every host's /route fails, which sends the generator to the /api/1/route answer below.
        own.put("/route", request -> new Servers.Response(503, ""));
        JSONArray coordinates = new JSONArray();
        // This answer lists coordinates as [longitude, latitude], the reverse of GeoPoint's order.
        for (GeoPoint point : square(1250)) {
            coordinates.put(new JSONArray().put(point.getLongitude()).put(point.getLatitude()));
        }
        // A 5000 m path whose surface details mark points 0 to 4, the whole square, as gravel.
        String reply = new JSONObject().put("paths", new JSONArray().put(new JSONObject()
                .put("points", new JSONObject().put("coordinates", coordinates)).put("distance", 5000).put("time", 1_000_000)
                .put("details", new JSONObject().put("surface", new JSONArray("[[0,4,\"gravel\"]]"))))).toString();
        own.put("/api/1/route", json(reply));
        generator.generate(45.0, 4.0, 5, false, this::complete);
        await();
        // With the flag false, gravel fails the checks, so even the fallback loop is refused.
        assertEquals("Le parcours de secours ne respectait pas les règles de sécurité routière.", error);

        // A mountain bike may ride gravel, so this loop passes every check; it is cancelled as it arrives.
        CountDownLatch asked = new CountDownLatch(1);
        own.put("/api/1/route", request -> {
            // Cancelling inside the handler means the reply arrives only after cancellation.
            generator.cancel();
            asked.countDown();
            return new Servers.Response(200, reply);
        });
        generator.generate(45.0, 4.0, 5, true, this::complete);
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        // The sleep gives the late reply time to be handled, and idle runs anything posted to the
        // main looper; the callback must not be among it.
        Thread.sleep(300);
        Screen.idle();
        assertFalse(answered);
    }

    @Test public void labelsDestinationsOnceAndSaysWhenNoneIsFound() throws Exception {
        // Coordinates are [longitude, latitude], so every destination lies at latitude 45.76.
        String point = "\"geometry\":{\"coordinates\":[4.83,45.76]}";
        // Four features. One has no properties and is dropped. The other three must not repeat a
        // part: "Lyon — Rhône" adds the county, "Bron" leaves out a county equal to the name but
        // for case, and "Parc, Lyon" adds the city but not a county equal to it.
        own.put("/api/", json("{\"features\":["
                + "{" + point + ",\"properties\":{\"name\":\"Lyon\",\"city\":\"Lyon\",\"county\":\"Rhône\"}},"
                + "{" + point + "},"
                + "{" + point + ",\"properties\":{\"name\":\"Bron\",\"city\":\"Bron\",\"county\":\"bron\"}},"
                + "{" + point + ",\"properties\":{\"name\":\"Parc\",\"city\":\"Lyon\",\"county\":\"Lyon\"}}]}"));
        generator.findDestinations("x", 45.0, 4.0, (found, error) -> {
            destinations = found;
            complete(null, error);
        });
        await();
        assertNull(error);
        assertEquals("[Lyon — Rhône, Bron, Parc, Lyon]", destinations.toString());
        assertEquals(45.76, destinations.get(0).latitude, 0);

        // The only feature has no properties, so nothing usable is found.
        own.put("/api/", json("{\"features\":[{" + point + "}]}"));
        generator.findDestinations("x", 45.0, 4.0, (found, error) -> {
            destinations = found;
            complete(null, error);
        });
        await();
        assertTrue(destinations.isEmpty());
        assertEquals("Destination introuvable", error);
    }

    @Test public void aCancelledRequestCallsNothingBack() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        // The handler signals that it was asked, then holds the request for 300 ms so cancel()
        // lands while the request is in flight.
        own.put("/api/", request -> {
            asked.countDown();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // After the delay, the handler saved for that host answers as usual.
            return standIns.get("photon.komoot.io").answer(request);
        });
        generator.findDestinations("parc", 45.76, 4.83, (found, error) -> answered = true);
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        generator.cancel();
        // Twice the handler's delay, so its answer has come back and anything it posted runs on
        // idle.
        Thread.sleep(600);
        Screen.idle();
        assertFalse(answered);
    }
}
