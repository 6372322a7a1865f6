/*
 * Stores recorded rides and their GPS track points in two SQLite tables, rides and points, linked
 * by ride_id. saveRide writes a ride and all its points in one transaction. The query methods
 * share one column list and turn each row into a Ride through readRide. rename, setFavorite and
 * updatePlaceNames each change columns of a single row chosen by id. A new database file is built
 * at version 3 by onCreate, while an older file is brought up to version 3 step by step in
 * onUpgrade.
 */
package fr.bravetia.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class RideDatabase extends SQLiteOpenHelper {
    /**
     * Version 3 is the schema level. An installed file with a lower version goes through onUpgrade
     * and a new file goes through onCreate, so both paths must end with the same columns and
     * indexes.
     */
    public RideDatabase(Context context) { super(context, "bravetia.db", null, 3); }

    @Override public void onCreate(SQLiteDatabase db) {
        // The four coordinate columns are the only nullable ride columns, so rides saved without
        // points keep them NULL.
        db.execSQL("CREATE TABLE rides (id INTEGER PRIMARY KEY AUTOINCREMENT, started_at INTEGER NOT NULL, duration_ms INTEGER NOT NULL, distance_m REAL NOT NULL, max_speed REAL NOT NULL, avg_speed REAL NOT NULL, name TEXT NOT NULL DEFAULT 'Sortie vélo', favorite INTEGER NOT NULL DEFAULT 0, source_ride_id INTEGER NOT NULL DEFAULT 0, start_lat REAL, start_lon REAL, end_lat REAL, end_lon REAL, start_place TEXT NOT NULL DEFAULT '', end_place TEXT NOT NULL DEFAULT '')");
        // SQLite applies this cascade only when foreign key enforcement is switched on, which
        // nothing in this class does, so deleteRide removes the points itself.
        db.execSQL("CREATE TABLE points (id INTEGER PRIMARY KEY AUTOINCREMENT, ride_id INTEGER NOT NULL, time_ms INTEGER NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, altitude REAL, speed REAL, FOREIGN KEY(ride_id) REFERENCES rides(id) ON DELETE CASCADE)");
        db.execSQL("CREATE INDEX idx_rides_started_at ON rides(started_at)");
        db.execSQL("CREATE INDEX idx_rides_places ON rides(start_place, end_place)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps add up: a version 1 file runs both blocks in order, and a version 2 file runs
        // only the second. SQLite requires a non-null default when a NOT NULL column is added,
        // hence the defaults.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE rides ADD COLUMN name TEXT NOT NULL DEFAULT 'Sortie vélo'");
            db.execSQL("ALTER TABLE rides ADD COLUMN favorite INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE rides ADD COLUMN source_ride_id INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE rides ADD COLUMN start_lat REAL");
            db.execSQL("ALTER TABLE rides ADD COLUMN start_lon REAL");
            db.execSQL("ALTER TABLE rides ADD COLUMN end_lat REAL");
            db.execSQL("ALTER TABLE rides ADD COLUMN end_lon REAL");
            db.execSQL("ALTER TABLE rides ADD COLUMN start_place TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE rides ADD COLUMN end_place TEXT NOT NULL DEFAULT ''");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_rides_started_at ON rides(started_at)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_rides_places ON rides(start_place, end_place)");
            // Replaces the old default name and blank names with a date-based name. started_at
            // holds milliseconds, so it is divided by 1000 for unixepoch, and the format mirrors
            // defaultRideName.
            db.execSQL("UPDATE rides SET name='Sortie du ' || strftime('%d/%m/%Y à %H:%M', started_at / 1000, 'unixepoch', 'localtime') WHERE name='Sortie vélo' OR trim(name)=''");
        }
    }

    /**
     * The name passed here is not blank, so it is stored as that literal rather than as a
     * date-based name, with the ride not marked favorite and a source id of 0.
     */
    public long saveRide(long startedAt, long durationMs, double distanceM, float maxSpeed, float avgSpeed,
                         List<TrackPoint> points) {
        return saveRide(startedAt, durationMs, distanceM, maxSpeed, avgSpeed, points, "Sortie vélo", false, 0L);
    }

    /**
     * Inserts the ride row, then one points row per sample under the new id, all in one
     * transaction. If any insert throws, setTransactionSuccessful is skipped, endTransaction rolls
     * back and the exception propagates, so no ride is kept without its points. Returns the new
     * row id.
     */
    public long saveRide(long startedAt, long durationMs, double distanceM, float maxSpeed, float avgSpeed,
                         List<TrackPoint> points, String name, boolean favorite, long sourceRideId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        long rideId;
        try {
            ContentValues v = new ContentValues();
            v.put("started_at", startedAt);
            v.put("duration_ms", durationMs);
            v.put("distance_m", distanceM);
            v.put("max_speed", maxSpeed);
            v.put("avg_speed", avgSpeed);
            // A null or blank name falls back to the formatted start time, and any other name is
            // stored trimmed.
            v.put("name", name == null || name.trim().isEmpty() ? defaultRideName(startedAt) : name.trim());
            v.put("favorite", favorite ? 1 : 0);
            v.put("source_ride_id", sourceRideId);
            // The endpoints are picked by list position, not by time. With no points, the
            // coordinate columns stay NULL.
            if (!points.isEmpty()) {
                TrackPoint first = points.get(0);
                TrackPoint last = points.get(points.size() - 1);
                v.put("start_lat", first.latitude);
                v.put("start_lon", first.longitude);
                v.put("end_lat", last.latitude);
                v.put("end_lon", last.longitude);
            }
            rideId = db.insertOrThrow("rides", null, v);
            for (TrackPoint p : points) {
                ContentValues pv = new ContentValues();
                pv.put("ride_id", rideId);
                pv.put("time_ms", p.timeMs);
                pv.put("lat", p.latitude);
                pv.put("lon", p.longitude);
                pv.put("altitude", p.altitude);
                pv.put("speed", p.speedKmh);
                db.insertOrThrow("points", null, pv);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        return rideId;
    }

    public List<Ride> rides() {
        ArrayList<Ride> result = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, started_at, duration_ms, distance_m, max_speed, avg_speed, name, favorite, source_ride_id, start_lat, start_lon, end_lat, end_lon, start_place, end_place FROM rides ORDER BY started_at DESC", null)) {
            while (c.moveToNext()) result.add(readRide(c));
        }
        return result;
    }

    public Ride ride(long rideId) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, started_at, duration_ms, distance_m, max_speed, avg_speed, name, favorite, source_ride_id, start_lat, start_lon, end_lat, end_lon, start_place, end_place FROM rides WHERE id=?",
                new String[]{String.valueOf(rideId)})) {
            // Returns null when no row has this id.
            return c.moveToFirst() ? readRide(c) : null;
        }
    }

    public List<Ride> favorites() {
        ArrayList<Ride> result = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, started_at, duration_ms, distance_m, max_speed, avg_speed, name, favorite, source_ride_id, start_lat, start_lon, end_lat, end_lon, start_place, end_place FROM rides WHERE favorite=1 ORDER BY started_at DESC", null)) {
            while (c.moveToNext()) result.add(readRide(c));
        }
        return result;
    }

    /**
     * Returns every ride with exactly this name, shortest duration first, so the first entry is
     * the fastest attempt.
     */
    public List<Ride> attempts(String name) {
        ArrayList<Ride> result = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, started_at, duration_ms, distance_m, max_speed, avg_speed, name, favorite, source_ride_id, start_lat, start_lon, end_lat, end_lon, start_place, end_place FROM rides WHERE name=? ORDER BY duration_ms ASC",
                new String[]{name})) {
            while (c.moveToNext()) result.add(readRide(c));
        }
        return result;
    }

    public void rename(long rideId, String name) {
        ContentValues v = new ContentValues();
        // Unlike saveRide, this substitutes no default, so a blank name is stored as an empty
        // string, and a null name throws before the update runs.
        v.put("name", name.trim());
        getWritableDatabase().update("rides", v, "id=?", new String[]{String.valueOf(rideId)});
    }

    public void setFavorite(long rideId, boolean favorite) {
        ContentValues v = new ContentValues();
        v.put("favorite", favorite ? 1 : 0);
        getWritableDatabase().update("rides", v, "id=?", new String[]{String.valueOf(rideId)});
    }

    public void updatePlaceNames(long rideId, String startPlace, String endPlace) {
        ContentValues v = new ContentValues();
        // Null becomes an empty string to satisfy the NOT NULL columns.
        v.put("start_place", startPlace == null ? "" : startPlace.trim());
        v.put("end_place", endPlace == null ? "" : endPlace.trim());
        getWritableDatabase().update("rides", v, "id=?", new String[]{String.valueOf(rideId)});
    }

    public List<Ride> search(String query) {
        ArrayList<Ride> result = new ArrayList<>();
        // The trimmed query is wrapped in wildcards and matched against the name and both place
        // names. An empty query gives "%%", which matches every row, and any % or _ in the query
        // also act as wildcards.
        String like = "%" + query.trim() + "%";
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, started_at, duration_ms, distance_m, max_speed, avg_speed, name, favorite, source_ride_id, start_lat, start_lon, end_lat, end_lon, start_place, end_place FROM rides WHERE name LIKE ? OR start_place LIKE ? OR end_place LIKE ? ORDER BY started_at DESC",
                new String[]{like, like, like})) {
            while (c.moveToNext()) result.add(readRide(c));
        }
        return result;
    }

    public void deleteRide(long rideId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Both deletes share one transaction, so a failure leaves both tables unchanged.
            db.delete("points", "ride_id=?", new String[]{String.valueOf(rideId)});
            db.delete("rides", "id=?", new String[]{String.valueOf(rideId)});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    // Missing start/end coordinates are read back as NaN.
    private static Ride readRide(Cursor c) {
        // These column positions follow the select list shared by rides, ride, favorites, attempts
        // and search, so reordering that list means renumbering here.
        return new Ride(c.getLong(0), c.getLong(1), c.getLong(2), c.getDouble(3), c.getFloat(4), c.getFloat(5),
                c.getString(6), c.getInt(7) == 1, c.getLong(8),
                c.isNull(9) ? Double.NaN : c.getDouble(9), c.isNull(10) ? Double.NaN : c.getDouble(10),
                c.isNull(11) ? Double.NaN : c.getDouble(11), c.isNull(12) ? Double.NaN : c.getDouble(12),
                c.getString(13), c.getString(14));
    }

    private static String defaultRideName(long startedAt) {
        // Uses the device's default time zone, like the localtime modifier in the version 3
        // migration, so migrated names and new names read alike.
        return "Sortie du " + new SimpleDateFormat("dd/MM/yyyy 'à' HH:mm", Locale.FRANCE).format(new Date(startedAt));
    }

    /**
     * Returns the samples of one ride in time order, or an empty list if the ride has no points or
     * does not exist.
     */
    public List<TrackPoint> points(long rideId) {
        ArrayList<TrackPoint> result = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT time_ms, lat, lon, altitude, speed FROM points WHERE ride_id=? ORDER BY time_ms",
                new String[]{String.valueOf(rideId)})) {
            while (c.moveToNext()) result.add(new TrackPoint(c.getLong(0), c.getDouble(1), c.getDouble(2), c.getDouble(3), c.getFloat(4)));
        }
        return result;
    }

    /**
     * Returns true when some ride starts at exactly this millisecond; LIMIT 1 ends the scan at the
     * first match.
     */
    public boolean containsRide(long startedAt) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM rides WHERE started_at=? LIMIT 1",
                new String[]{String.valueOf(startedAt)})) {
            return c.moveToFirst();
        }
    }
}
