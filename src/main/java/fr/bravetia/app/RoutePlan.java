/*
 * Holds one planned route: its polyline, distance, duration, profile, seed and turn instructions.
 * When no instructions are supplied, the constructor derives them from the polyline alone, using
 * bearing and normalizeBearing to measure how sharply the direction changes at each vertex.
 */
package fr.bravetia.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public final class RoutePlan {
    public final List<GeoPoint> points;
    public final double distanceM;
    public final long durationMs;
    public final String profile;
    public final int seed;
    public final List<NavigationInstruction> instructions;

    public RoutePlan(List<GeoPoint> points, double distanceM, long durationMs, String profile, int seed) {
        this(points, distanceM, durationMs, profile, seed, Collections.emptyList());
    }

    public RoutePlan(List<GeoPoint> points, double distanceM, long durationMs, String profile, int seed,
                     List<NavigationInstruction> instructions) {
        this.points = points;
        this.distanceM = distanceM;
        this.durationMs = durationMs;
        this.profile = profile;
        this.seed = seed;
        // A null or empty list counts as absent, and the derived list is empty when there are
        // fewer than two points.
        this.instructions = instructions == null || instructions.isEmpty() ? deriveInstructions(points) : instructions;
    }

    /**
     * Emits a follow instruction at index 0 and an arrival at the last index. An interior vertex
     * is tested only after at least 80 m have built up since the last turn. Its heading in comes
     * from the point up to four vertices back, and its heading out goes to the point up to four
     * ahead.
     */
    private static List<NavigationInstruction> deriveInstructions(List<GeoPoint> pts) {
        if (pts == null || pts.size() < 2) return Collections.emptyList();
        ArrayList<NavigationInstruction> result = new ArrayList<>();
        result.add(new NavigationInstruction(0, "Suivez l’itinéraire", "↑"));
        double sinceLast = 0;
        for (int i = 1; i < pts.size() - 1; i++) {
            sinceLast += pts.get(i - 1).distanceToAsDouble(pts.get(i));
            if (sinceLast < 80) continue;
            int backIndex = Math.max(0, i - 4);
            int forwardIndex = Math.min(pts.size() - 1, i + 4);
            double incoming = bearing(pts.get(backIndex), pts.get(i));
            double outgoing = bearing(pts.get(i), pts.get(forwardIndex));
            // A positive value means left. Heading 90 then 0 gives 90, a left turn. Heading 350
            // then 10 gives 340, which normalizes to -20 and falls under the 42 degree threshold.
            double turn = normalizeBearing(incoming - outgoing);
            if (Math.abs(turn) < 42) continue;
            boolean left = turn > 0;
            result.add(new NavigationInstruction(i, left ? "Tournez à gauche" : "Tournez à droite", left ? "↰" : "↱"));
            sinceLast = 0;
        }
        result.add(new NavigationInstruction(pts.size() - 1, "Vous êtes arrivé", "⚑"));
        return result;
    }

    // Initial great-circle bearing from start to end, in degrees.
    private static double bearing(GeoPoint start, GeoPoint end) {
        // The result lies in -180..180, with 0 toward north and 90 toward east.
        double endLat = Math.toRadians(end.getLatitude());
        double startLat = Math.toRadians(start.getLatitude());
        double dLon = Math.toRadians(end.getLongitude() - start.getLongitude());
        double x = Math.sin(dLon) * Math.cos(endLat);
        double z = Math.cos(startLat) * Math.sin(endLat) - Math.sin(startLat) * Math.cos(endLat) * Math.cos(dLon);
        return Math.toDegrees(Math.atan2(x, z));
    }

    /**
     * Folds any angle into -180..180, so 340 becomes -20 and -300 becomes 60.
     */
    private static double normalizeBearing(double degrees) {
        while (degrees > 180) degrees -= 360;
        while (degrees < -180) degrees += 360;
        return degrees;
    }
}
