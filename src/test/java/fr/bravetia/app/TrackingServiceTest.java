/*
 * Runs TrackingService under Robolectric as Android would: a start intent carries a source ride
 * id, location fixes are handed in, and pause or stop actions go through onStartCommand. Results
 * are read back from a RideDatabase opened on the same Application, or from the last broadcast the
 * service sent. The tests cover which fixes count toward distance, time left out while paused,
 * where a saved ride's ghost is placed, which geocoder field names a place, and a restart with no
 * intent.
 */
package fr.bravetia.app;

import static fr.bravetia.app.MainActivityTest.fix;
import static fr.bravetia.app.MainActivityTest.location;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;

/** TrackingService as Android runs it: started with an intent, fed fixes, stopped. */
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RideDatabase database = new RideDatabase(app);

    /**
     * Runs before each test, so the service finds fine location granted on the shared Application.
     */
    @Before public void permitted() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Does create then startCommand with start id 1, as startService would; the tests pass 0L
     * except the ghost test, which passes a saved ride's id.
     */
    private ServiceController<TrackingService> start(long sourceRideId) {
        Intent intent = new Intent(app, TrackingService.class).setAction(TrackingService.ACTION_START)
                .putExtra(TrackingService.EXTRA_SOURCE_RIDE_ID, sourceRideId);
        return Robolectric.buildService(TrackingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Calls onStartCommand on the already created service with a bare action intent and start id
     * 2, then waits in Screen.idle before the test reads anything.
     */
    private static void send(ServiceController<TrackingService> service, String action) {
        service.get().onStartCommand(new Intent(action), 0, 2);
        Screen.idle();
    }

    /**
     * Reads the first stored ride: each test that stops has only its own ride stored at that
     * point, since the geocoder test deletes its ride before looping.
     */
    private Ride stop(ServiceController<TrackingService> service) {
        send(service, TrackingService.ACTION_STOP);
        return database.rides().get(0);
    }

    /**
     * The last broadcast Robolectric recorded is taken as the service's latest update.
     */
    private Intent lastUpdate() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test public void keepsAccurateFixesAndSkipsJumpsInTheDistance() {
        ServiceController<TrackingService> service = start(0L);
        fix(45.7640, 4.8357, 0);
        // Android's LocationManager hands on no fix without accuracy: the service is handed these directly.
        Location noAccuracy = location(45.7700, 4.8357, 1);
        noAccuracy.removeAccuracy();
        service.get().onLocationChanged(noAccuracy);
        // Neither this fix at 41 m accuracy nor the one without accuracy may count: otherwise
        // their 0.006° step, about 670 m, would enter the distance and the point count.
        Location vague = location(45.7700, 4.8357, 2);
        vague.setAccuracy(41f);
        service.get().onLocationChanged(vague);
        fix(45.7649, 4.8357, 3);
        // 45.7640 to 45.7649 is about 100 m and counted; the step to 45.7667, about 200 m, is
        // expected saved as a point but left out of the distance, giving 3 points and 100 m.
        fix(45.7667, 4.8357, 4);
        Ride ride = stop(service);
        assertEquals(100, ride.distanceM, 1);
        assertEquals(3, database.points(ride.id).size());
    }

    @Test public void leavesPausedTimeAndMovementOutAndSavesTheAverage() throws Exception {
        ServiceController<TrackingService> service = start(0L);
        fix(45.7640, 4.8357, 0);
        Thread.sleep(200);
        send(service, TrackingService.ACTION_PAUSE);
        fix(45.7645, 4.8357, 1);
        Thread.sleep(1500);
        // The second ACTION_PAUSE resumes; only 45.7649 to 45.7658, about 100 m, is expected in
        // the distance, not the movement made across the pause.
        send(service, TrackingService.ACTION_PAUSE);
        fix(45.7649, 4.8357, 2);
        fix(45.7658, 4.8357, 3);
        Ride ride = stop(service);
        assertEquals(100, ride.distanceM, 1);
        assertEquals(3, database.points(ride.id).size());
        // The 1500 ms spent paused must not count, only the 200 ms before the pause and the short
        // time after resuming.
        assertTrue(ride.durationMs + " ms", ride.durationMs >= 200 && ride.durationMs < 1200);
        // Average is km over hours: 100 m in 600 ms gives 0.1 / (600 / 3,600,000) = 600 km/h, with
        // a tolerance of 1% of the saved value.
        assertEquals(ride.distanceM / 1000 / (ride.durationMs / 3_600_000d), ride.avgSpeedKmh, 0.01 * ride.avgSpeedKmh);
    }

    @Test public void placesTheGhostByItsPaceAndProgress() throws Exception {
        long ghost = database.saveRide(1_600_000_000_000L, 2000, 1000, 0f, 0f, Arrays.asList(
                new TrackPoint(0, 45.000, 4.0, 0, 0f), new TrackPoint(1, 45.001, 4.0, 0, 0f),
                new TrackPoint(2, 45.002, 4.0, 0, 0f)), "Fantôme", false, 0L);
        start(ghost);
        fix(45.7640, 4.8357, 0);
        Thread.sleep(1000);
        fix(45.7649, 4.8357, 1);
        Intent update = lastUpdate();
        long elapsed = update.getLongExtra("elapsed", 0L);
        // The 1000 ms sleep between the two fixes bounds the reported elapsed time.
        assertTrue(elapsed + " ms", elapsed >= 1000 && elapsed < 1500);
        // ghostDelta must be elapsed less 200 ms, and the ghost drawn at the saved track's middle
        // point, 45.001.
        assertEquals(elapsed - 200, update.getLongExtra("ghostDelta", 0L), 5);
        assertEquals(45.001, update.getDoubleExtra("ghostLat", 0d), 1e-9);
        assertEquals("Fantôme", update.getStringExtra("ghostName"));
    }

    @Test public void namesPlacesFromTheBestFieldTheGeocoderGives() throws Exception {
        // First row: a blank first field is passed over for the second; second row: with the first
        // two null, the third is taken.
        String[][] answers = {{" ", "Métropole de Lyon", "Auvergne-Rhône-Alpes"}, {null, null, "Auvergne-Rhône-Alpes"}};
        for (String[] answer : answers) {
            Geocoding.answer(answer[0], answer[1], answer[2]);
            ServiceController<TrackingService> service = start(0L);
            fix(45.7640, 4.8357, 0);
            long id = stop(service).id;
            // Waits up to 5 s for the end place, so the lookups have answered before startPlace is
            // checked.
            Screen.until(5000, () -> !database.ride(id).endPlace.isEmpty());
            assertEquals(answer[1] != null ? answer[1] : answer[2], database.ride(id).startPlace);
            // Deleting the ride keeps stop()'s first-ride read pointing at the next loop's ride.
            database.deleteRide(id);
            service.destroy();
            // After destroy, the lookup's thread has 5 s to finish.
            Geocoding.lookedUpOn.join(5000);
            assertFalse("the lookup's thread outlives the service", Geocoding.lookedUpOn.isAlive());
        }
    }

    @Test public void aRestartWithNoIntentClearsTheNotificationAndStops() {
        // Built and created with no intent and no startCommand, as when the system brings the
        // service back.
        ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class).create();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(42, new Notification());
        // Android hands a sticky service a null intent when it restarts it; any notification left
        // showing, here one under id 42, must be cleared and the service must stop itself.
        service.get().onStartCommand(null, 0, 1);
        assertEquals(0, shadowOf(manager).size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
