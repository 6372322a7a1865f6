/*
 * Mutable record of one saved ride: its totals, name, favorite flag, source ride id, start and end
 * coordinates and place names. The two shorter constructors chain into the full one and fill in
 * defaults.
 */
package fr.bravetia.app;

public final class Ride {
    public long id;
    public long startedAt;
    public long durationMs;
    public double distanceM;
    public float maxSpeedKmh;
    public float avgSpeedKmh;
    public String name;
    public boolean favorite;
    public long sourceRideId;
    /**
     * NaN marks an unknown coordinate. The shorter constructors set all four coordinates to NaN,
     * and createJson leaves NaN values out.
     */
    public double startLat;
    public double startLon;
    public double endLat;
    public double endLon;
    public String startPlace;
    public String endPlace;

    public Ride(long id, long startedAt, long durationMs, double distanceM, float maxSpeedKmh, float avgSpeedKmh) {
        // Gives a ride with the default name, no favorite flag and source id 0. The next
        // constructor then adds unknown coordinates and empty places.
        this(id, startedAt, durationMs, distanceM, maxSpeedKmh, avgSpeedKmh, "Sortie vélo", false, 0L);
    }

    public Ride(long id, long startedAt, long durationMs, double distanceM, float maxSpeedKmh,
            float avgSpeedKmh, String name, boolean favorite, long sourceRideId) {
        this(id, startedAt, durationMs, distanceM, maxSpeedKmh, avgSpeedKmh, name, favorite,
                sourceRideId, Double.NaN, Double.NaN, Double.NaN, Double.NaN, "", "");
    }

    public Ride(long id, long startedAt, long durationMs, double distanceM, float maxSpeedKmh,
            float avgSpeedKmh, String name, boolean favorite, long sourceRideId,
            double startLat, double startLon, double endLat, double endLon,
            String startPlace, String endPlace) {
        this.id = id;
        this.startedAt = startedAt;
        this.durationMs = durationMs;
        this.distanceM = distanceM;
        this.maxSpeedKmh = maxSpeedKmh;
        this.avgSpeedKmh = avgSpeedKmh;
        // A null, empty or blank name such as "  " is replaced by "Sortie vélo", so name is never
        // null or blank right after construction.
        this.name = name == null || name.trim().isEmpty() ? "Sortie vélo" : name;
        this.favorite = favorite;
        this.sourceRideId = sourceRideId;
        this.startLat = startLat;
        this.startLon = startLon;
        this.endLat = endLat;
        this.endLon = endLon;
        // Null place names become empty strings, so both place fields are non-null after
        // construction.
        this.startPlace = startPlace == null ? "" : startPlace;
        this.endPlace = endPlace == null ? "" : endPlace;
    }
}
