/*
 * Exercises GoogleDriveBackup against the stub servers from stubs.Servers and stubs.Drive, reset
 * before each test, with a real RideDatabase inside a plain Robolectric activity and no sign-in
 * launcher. run hands over a callback that records the outcome and waits until it fires, so each
 * backup or restore has finished before the assertions. The tests check that pending_backup clears
 * after a successful backup but stays set after a failure, that a restore brings back just the
 * deleted ride with its places and points, and that a Drive error's status and body reach the
 * message.
 */
package fr.bravetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.function.Consumer;

import stubs.Drive;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveBackupTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RideDatabase database = new RideDatabase(activity);
    /**
     * The result launcher is null because no sign-in resolution happens against the stub servers.
     */
    private final GoogleDriveBackup backup = new GoogleDriveBackup(activity, database, null);
    private final SharedPreferences google = activity.getSharedPreferences("google", 0);
    private Boolean success;
    private String message;

    @Before public void servers() throws Exception {
        Servers.install();
        Drive.clear();
    }

    private void run(Consumer<GoogleDriveBackup.Callback> call) throws InterruptedException {
        // Reset to null so the wait below ends only on this call's answer, or after 20 seconds.
        success = null;
        call.accept((ok, text) -> {
            success = ok;
            message = text;
        });
        Screen.until(20_000, () -> success != null);
    }

    private long save(long startedAt, String name) {
        return database.saveRide(startedAt, 60_000, 1000, 20f, 15f, Collections.singletonList(
                new TrackPoint(startedAt, 45.76, 4.83, 170, 15f)), name, false, 0L);
    }

    @Test public void updatesItsOneBackupAndRestoresOnlyMissingRides() throws Exception {
        save(1_600_000_000_000L, "Matin");
        google.edit().putBoolean("pending_backup", true).apply();
        run(backup::connectAndBackup);
        assertTrue(message, success);
        assertFalse(google.getBoolean("pending_backup", true));
        long evening = save(1_600_100_000_000L, "Soir");
        database.updatePlaceNames(evening, "Bron", "Lyon");
        // The second backup covers the evening ride; restoring after deleting it brings back
        // exactly one ride, so the morning ride, still in the database, is not added twice.
        run(backup::connectAndBackup);

        database.deleteRide(evening);
        run(backup::restore);
        assertEquals("1 sortie(s) restaurée(s) depuis Google Drive.", message);
        assertEquals(2, database.rides().size());
        Ride restored = database.rides().get(0);
        assertEquals("Soir Bron Lyon", restored.name + " " + restored.startPlace + " " + restored.endPlace);
        assertEquals(1, database.points(restored.id).size());
    }

    @Test public void reportsAMissingBackupAndDriveErrorsAndKeepsTheBackupPending() throws Exception {
        run(backup::restore);
        assertEquals("Aucune sauvegarde Cyclivio trouvée sur ce compte.", message);
        assertFalse(success);

        // The array lets the lambda forward GET requests to the Drive server that replace hands
        // back, while every other method gets a 500.
        Servers.Server[] drive = new Servers.Server[1];
        drive[0] = Servers.replace("www.googleapis.com", request -> request.method.equals("GET")
                ? drive[0].answer(request) : new Servers.Response(500, "{\"error\":\"backend\"}"));
        try {
            google.edit().putBoolean("pending_backup", true).apply();
            run(backup::connectAndBackup);
            assertFalse(success);
            assertEquals("Synchronisation impossible : Google Drive (500) : {\"error\":\"backend\"}", message);
            assertTrue(google.getBoolean("pending_backup", false));
        } finally {
            // Puts the original Drive server back so later tests see it working.
            Servers.replace("www.googleapis.com", drive[0]);
        }
    }
}
