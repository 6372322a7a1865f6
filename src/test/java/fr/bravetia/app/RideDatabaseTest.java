/*
 * Checks the ride store against SQLite in three ways. Databases hand-built with older rides tables
 * must upgrade to the same rides columns and indexes that a new database gets. A ride and its
 * points must be saved together or not at all. Name and place search and attempt ranking must
 * return rides in the expected order. Each test gets a fresh Application and RideDatabase, and
 * expected default names come from dated(), which uses the French date pattern and the JVM's
 * default time zone.
 */
package fr.bravetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RideDatabaseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RideDatabase database = new RideDatabase(app);
    /**
     * Fixed start time in epoch milliseconds; other rides are offset from it by milliseconds or
     * minutes so each has its own started_at.
     */
    private static final long NOON = 1_594_720_800_000L;

    private static String dated(long startedAt) {
        // Expected name of a ride saved with a blank name: "Sortie du " followed by
        // day/month/year, "à" and hour:minute, formatted in the default time zone.
        return "Sortie du " + new SimpleDateFormat("dd/MM/yyyy 'à' HH:mm", Locale.FRANCE).format(new Date(startedAt));
    }

    private static List<String> schema(SQLiteDatabase db) {
        List<String> rows = new ArrayList<>();
        // table_info gives cid, name, type, notnull and dflt_value for each column, so columns 1
        // to 4 make a row holding the column's name, type, not-null flag and default.
        try (Cursor c = db.rawQuery("PRAGMA table_info(rides)", null)) {
            while (c.moveToNext()) rows.add(c.getString(1) + " " + c.getString(2) + " " + c.getInt(3) + " " + c.getString(4));
        }
        // Index names on rides go into the same list, so a missing or renamed index also breaks
        // equality.
        try (Cursor c = db.rawQuery("SELECT name, sql FROM sqlite_master WHERE type='index' AND tbl_name='rides' ORDER BY name", null)) {
            while (c.moveToNext()) rows.add(c.getString(0));
        }
        // Sorting makes the comparison ignore column order, so a column an upgrade appends at the
        // end still matches a fresh table that declares it elsewhere.
        Collections.sort(rows);
        return rows;
    }

    @Test public void upgradesVersionOneAndTwoToTheSchemaOfANewDatabase() {
        // Schema of a database created from scratch, the reference each upgraded copy must equal.
        List<String> created = schema(database.getReadableDatabase());
        // Closed so the file can be deleted and rebuilt by hand below.
        database.close();
        for (int version = 1; version <= 2; version++) {
            // Deleting the file makes the next RideDatabase open the hand-built copy instead of
            // the fresh one.
            app.deleteDatabase("bravetia.db");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("bravetia.db"), null);
            // Version 1 has only the measure columns; version 2 adds name, favorite and
            // source_ride_id with their defaults.
            old.execSQL("CREATE TABLE rides (id INTEGER PRIMARY KEY AUTOINCREMENT, started_at INTEGER NOT NULL, duration_ms INTEGER NOT NULL, distance_m REAL NOT NULL, max_speed REAL NOT NULL, avg_speed REAL NOT NULL"
                    + (version == 2 ? ", name TEXT NOT NULL DEFAULT 'Sortie vélo', favorite INTEGER NOT NULL DEFAULT 0, source_ride_id INTEGER NOT NULL DEFAULT 0)" : ")"));
            old.execSQL("CREATE TABLE points (id INTEGER PRIMARY KEY AUTOINCREMENT, ride_id INTEGER NOT NULL, time_ms INTEGER NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, altitude REAL, speed REAL)");
            // Inserted with no name: in version 2 this row takes the column default 'Sortie vélo',
            // which the upgrade must still replace with dated(NOON), as the expected list shows.
            old.execSQL("INSERT INTO rides (started_at, duration_ms, distance_m, max_speed, avg_speed) VALUES (" + NOON + ", 1, 1, 1, 1)");
            if (version == 2) {
                // A name of spaces only, expected to come back as dated(NOON + 60_000).
                old.execSQL("INSERT INTO rides (started_at, duration_ms, distance_m, max_speed, avg_speed, name) VALUES (" + (NOON + 60_000) + ", 1, 1, 1, 1, '  ')");
                old.execSQL("INSERT INTO rides (started_at, duration_ms, distance_m, max_speed, avg_speed, name) VALUES (" + (NOON + 120_000) + ", 1, 1, 1, 1, 'Col')");
            }
            // The stored version makes RideDatabase run its upgrade from that version when the
            // file is next opened.
            old.setVersion(version);
            old.close();

            RideDatabase upgraded = new RideDatabase(app);
            // getReadableDatabase triggers the upgrade, after which the rides schema must equal
            // the fresh one.
            assertEquals(created, schema(upgraded.getReadableDatabase()));
            List<String> names = new ArrayList<>();
            for (Ride ride : upgraded.rides()) names.add(ride.name);
            // rides() is expected newest first: 'Col', started at NOON + 120_000, then the two
            // renamed rides.
            assertEquals(version == 1 ? Arrays.asList(dated(NOON))
                    : Arrays.asList("Col", dated(NOON + 60_000), dated(NOON)), names);
            upgraded.close();
        }
    }

    @Test public void savesARideWholeOrNotAtAll() {
        // A blank name and an empty point list: the name falls back to dated(NOON), and the start
        // and end coordinates read back as NaN.
        Ride unnamed = database.ride(database.saveRide(NOON, 1000, 0, 0f, 0f, Collections.emptyList(), "  ", false, 0L));
        assertEquals(dated(NOON), unnamed.name);
        assertTrue(Double.isNaN(unnamed.startLat) && Double.isNaN(unnamed.endLon));

        // The second point's NaN latitude must make the whole save throw.
        List<TrackPoint> broken = Arrays.asList(new TrackPoint(NOON, 45.0, 4.0, 0, 0f), new TrackPoint(NOON + 1, Double.NaN, 4.0, 0, 0f));
        try {
            database.saveRide(NOON + 1, 1000, 0, 0f, 0f, broken, "Cassée", false, 0L);
            fail("a point with no latitude was stored");
        } catch (RuntimeException expected) {
            // Only the first ride remains and none has the broken ride's start time, so no part of
            // the failed save was kept.
            assertEquals(1, database.rides().size());
            assertFalse(database.containsRide(NOON + 1));
        }
        assertTrue(database.containsRide(NOON));
        // containsRide finds rides by start time, and NOON + 2 was never saved.
        assertFalse(database.containsRide(NOON + 2));
    }

    @Test public void searchesNamesAndPlacesAndRanksAttemptsFastestFirst() {
        // Three rides share the name "Col" with durations of 3,000,000, 1,000,000 and 2,000,000
        // ms, so attempts must rank them by time, not by start order.
        long slowOld = database.saveRide(NOON, 3_000_000, 0, 0f, 0f, Collections.emptyList(), "Col", false, 0L);
        long fastOld = database.saveRide(NOON + 1, 1_000_000, 0, 0f, 0f, Collections.emptyList(), "Col", false, 0L);
        long midNew = database.saveRide(NOON + 2, 2_000_000, 0, 0f, 0f, Collections.emptyList(), "Col", false, 0L);
        long other = database.saveRide(NOON + 3, 1, 0, 0f, 0f, Collections.emptyList(), "Plaine", false, 0L);
        // The places go in different fields: "Bron" in the first for slowOld and "Bronzac" in the
        // second for other, and both contain "bron".
        database.updatePlaceNames(slowOld, "Bron", "");
        database.updatePlaceNames(other, "", "Bronzac");
        assertEquals(Arrays.asList(fastOld, midNew, slowOld), idsOf(database.attempts("Col")));
        // The match ignores case and lists the newest first: other (NOON + 3) before slowOld
        // (NOON).
        assertEquals(Arrays.asList(other, slowOld), idsOf(database.search("bron")));
        // Surrounding spaces are ignored, and ride names are searched as well as places.
        assertEquals(Arrays.asList(other), idsOf(database.search(" plaine ")));
        // An empty query matches all four rides.
        assertEquals(4, database.search("").size());
    }

    private static List<Long> idsOf(List<Ride> rides) {
        List<Long> ids = new ArrayList<>();
        for (Ride ride : rides) ids.add(ride.id);
        return ids;
    }
}
