/*
 * An immutable recorded sample: time in milliseconds, coordinates, altitude and speed in km/h.
 * RideDatabase writes it to the points table and reads it back.
 */
package fr.bravetia.app;

public final class TrackPoint {
    public final long timeMs;
    public final double latitude;
    public final double longitude;
    public final double altitude;
    public final float speedKmh;

    public TrackPoint(long timeMs, double latitude, double longitude, double altitude, float speedKmh) {
        this.timeMs = timeMs;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speedKmh = speedKmh;
    }
}
