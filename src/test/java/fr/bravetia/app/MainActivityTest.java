package fr.bravetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/** One test a job, through MainActivity as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void opensOnTheMapAndTheRideControls() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.findViewById(android.R.id.content);
        Screen.find(screen, MapView.class, null);
        String texts = Screen.texts(screen);
        assertTrue(texts, texts.contains("Cyclivio"));
        assertTrue(Screen.find(screen, Button.class, "Démarrer").isEnabled());
        assertFalse(Screen.find(screen, Button.class, "Arrêter").isEnabled());
    }

    @Test public void recordsARideFromStartToStop() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        Geocoding.answer("Lyon", null, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.findViewById(android.R.id.content);
        Screen.find(screen, EditText.class, null).setText("Col du matin");
        Screen.click(screen, "Démarrer");

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.ACTION_START, start.getAction());
        ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class, start).create().startCommand(0, 1);
        fix(45.7640, 4.8357, 0);
        fix(45.7649, 4.8357, 1);
        String texts = Screen.texts(screen);
        assertTrue(texts, texts.contains("Col du matin — en cours"));
        assertTrue(texts, texts.contains("0,10 km"));

        Screen.click(screen, "Pause");
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        Screen.idle();
        assertTrue(Screen.texts(screen).contains("en pause"));
        Screen.click(screen, "Reprendre");
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        fix(45.7658, 4.8357, 2);
        Screen.click(screen, "Arrêter");
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 4);
        Screen.idle();

        assertTrue(Screen.find(screen, Button.class, "Démarrer").isEnabled());
        RideDatabase database = new RideDatabase(app);
        List<Ride> rides = database.rides();
        assertEquals(1, rides.size());
        assertEquals("Col du matin", rides.get(0).name);
        assertEquals(100, rides.get(0).distanceM, 1);
        assertEquals(3, database.points(rides.get(0).id).size());
        long deadline = System.currentTimeMillis() + 5000;
        while (database.ride(rides.get(0).id).endPlace.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertEquals("Lyon", database.ride(rides.get(0).id).startPlace);
        assertTrue(app.getSharedPreferences("google", Context.MODE_PRIVATE).getBoolean("pending_backup", false));
    }

    /** Plays one GPS fix through Robolectric's LocationManager, at least a second after the last. */
    static void fix(double lat, double lon, int second) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5f);
        location.setSpeed(5f);
        location.setTime(1_700_000_000_000L + second * 1000L);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + second * 1_000_000_000L);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        Screen.idle();
    }
}
