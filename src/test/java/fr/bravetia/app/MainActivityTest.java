/*
 * Drives MainActivity under Robolectric as a user would, finding views by hint or label through
 * the Screen helpers while the stub servers answer routing, search and Drive requests.
 * TrackingService is not started by Android here: startService presses the button, takes the
 * intent Robolectric recorded and builds the service from it, and command hands each later intent
 * to that same instance. GPS fixes are played through the shadow LocationManager, so the service's
 * broadcasts reach the screen, and the tests read the visible text, the map overlays and the
 * RideDatabase shared with the app.
 */
package fr.bravetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** One test a job, through MainActivity as the app joins it, with the server stand-ins answering. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RideDatabase database = new RideDatabase(app);
    private ActivityController<MainActivity> controller;
    private View screen;

    @Before public void servers() throws Exception {
        stubs.Servers.install();
        stubs.Drive.clear();
    }

    private void open() {
        // setup takes the activity through create, start and resume, so the screen is built and
        // the history loaded.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // android.R.id.content is the root under which MainActivity's views sit, for Screen's
        // searches.
        screen = controller.get().findViewById(android.R.id.content);
    }

    /** Two points 0.0009° of latitude apart: 100 m. */
    private long saveRide(long startedAt, long durationMs, String name) {
        return database.saveRide(startedAt, durationMs, 100, 20f, 10f, Arrays.asList(
                new TrackPoint(startedAt, 45.7640, 4.8357, 170, 10f),
                new TrackPoint(startedAt + durationMs, 45.7649, 4.8357, 172, 10f)), name, false, 0L);
    }

    private void type(String hint, String text) {
        Screen.find(screen, EditText.class, hint).setText(text);
        // Idling lets listeners run, such as the history rebuild that follows each search edit.
        Screen.idle();
    }

    @Test public void opensOnTheMapAndTheRideControls() {
        open();
        Screen.find(screen, MapView.class, null);
        String texts = Screen.texts(screen);
        assertTrue(texts, texts.contains("Cyclivio") && texts.contains("Historique") && texts.contains("Google Drive"));
        assertTrue(Screen.find(screen, Button.class, "Démarrer").isEnabled());
        assertFalse(Screen.find(screen, Button.class, "Arrêter").isEnabled());
    }

    @Test public void recordsARideFromStartToStop() throws Exception {
        // Every geocoder lookup in this test answers with the locality Lyon.
        Geocoding.answer("Lyon", null, null);
        open();
        type("Nom de la sortie (facultatif)", "Col du matin");
        ServiceController<TrackingService> service = startService("Démarrer");
        fix(45.7640, 4.8357, 0);
        fix(45.7649, 4.8357, 1);
        String texts = Screen.texts(screen);
        // The first two fixes are 0.0009° of latitude, about 100 m, apart, shown as "0,10 km" with
        // the French decimal comma.
        assertTrue(texts, texts.contains("Col du matin — en cours") && texts.contains("0,10 km"));

        command(service, "Pause");
        assertTrue(Screen.texts(screen).contains("en pause"));
        command(service, "Reprendre");
        fix(45.7658, 4.8357, 2);
        command(service, "Arrêter");

        assertTrue(Screen.find(screen, Button.class, "Démarrer").isEnabled());
        List<Ride> rides = database.rides();
        assertEquals(1, rides.size());
        assertEquals("Col du matin", rides.get(0).name);
        assertEquals(100, rides.get(0).distanceM, 1);
        assertEquals(3, database.points(rides.get(0).id).size());
        // The place names are filled in asynchronously after the stop, so the test waits for the
        // end place before reading the start place.
        Screen.until(5000, () -> !database.ride(rides.get(0).id).endPlace.isEmpty());
        assertEquals("Lyon", database.ride(rides.get(0).id).startPlace);
        // The end of the ride leaves a Drive backup pending.
        assertTrue(app.getSharedPreferences("google", Context.MODE_PRIVATE).getBoolean("pending_backup", false));
    }

    @Test public void ridesAgainstAGhostAndRanksTheAttempts() throws Exception {
        long ghost = saveRide(1_600_000_000_000L, 60_000, "Tour du parc");
        open();
        // Pressing "Rejouer" on the only saved ride starts a new ride with it as the ghost.
        ServiceController<TrackingService> service = startService("Rejouer");
        fix(45.7640, 4.8357, 0);
        fix(45.7645, 4.8357, 1);
        assertTrue(Screen.texts(screen), Screen.texts(screen).contains("Fantôme « Tour du parc » : "));
        assertTrue(Screen.find(screen, MapView.class, null).getOverlays().stream()
                .anyMatch(o -> o instanceof Marker && "Tour du parc".equals(((Marker) o).getTitle())));
        command(service, "Arrêter");

        Ride again = database.rides().get(0);
        assertEquals("Tour du parc", again.name);
        assertEquals(ghost, again.sourceRideId);
        Screen.click(screen, "Tentatives");
        String attempts = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The new attempt lasts only seconds, under 10, so it ranks first as "0:00:0…" and the 60
        // s original second as "0:01:00".
        assertTrue(attempts, attempts.startsWith("1. 0:00:0") && attempts.contains("2. 0:01:00"));
    }

    /**
     * The start times make Soir newest, Midi in between and Matin oldest, so the list runs Soir, ★
     * Midi, Matin.
     */
    @Test public void browsesNewestFirstByFavouriteAndBySearch() {
        saveRide(1_600_000_000_000L, 60_000, "Matin");
        long evening = saveRide(1_600_100_000_000L, 60_000, "Soir");
        database.updatePlaceNames(evening, "Bron", "Villeurbanne");
        database.setFavorite(saveRide(1_600_050_000_000L, 60_000, "Midi"), true);
        open();
        String texts = Screen.texts(screen);
        assertTrue(texts, texts.indexOf("Soir") < texts.indexOf("★ Midi") && texts.indexOf("★ Midi") < texts.indexOf("Matin"));
        assertTrue(texts, texts.contains("Bron → Villeurbanne"));
        // The lower-case "villeur" finds the Villeurbanne end place, so the search matches places
        // regardless of case.
        type("Rechercher un nom ou un lieu", "villeur");
        texts = Screen.texts(screen);
        assertTrue(texts, texts.contains("Soir") && !texts.contains("Matin") && !texts.contains("Midi"));
        type("Rechercher un nom ou un lieu", "");
        // The search text is emptied first; the favourites box then leaves only the favourite
        // Midi.
        Screen.find(screen, CheckBox.class, "Favoris seulement").setChecked(true);
        texts = Screen.texts(screen);
        assertTrue(texts, texts.contains("★ Midi") && !texts.contains("Soir") && !texts.contains("Matin"));
    }

    @Test public void renamesFavoursAndDeletesARide() {
        long id = saveRide(1_600_000_000_000L, 60_000, "Sortie");
        open();
        // With a single ride in the list, each button label is unique on screen.
        Screen.click(screen, "Favori");
        assertTrue(database.ride(id).favorite);
        Screen.click(screen, "Renommer");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Screen.find(dialog.getWindow().getDecorView(), EditText.class, null).setText("Boucle des Monts d’Or");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertTrue(Screen.texts(screen).contains("★ Boucle des Monts d’Or"));
        Screen.click(screen, "Supprimer");
        assertTrue(database.rides().isEmpty());
        // Deleting a ride removes its track points too.
        assertTrue(database.points(id).isEmpty());
        assertTrue(Screen.texts(screen).contains("Aucune sortie."));
    }

    @Test public void exportsARideAsGpxToShare() throws Exception {
        // The cached FileProvider roots are cleared here as well, since each test gets a new data
        // folder in the same process.
        GpxExporterTest.forgetFileProviderRoots();
        saveRide(1_600_000_000_000L, 60_000, "Sortie");
        open();
        Screen.click(screen, "GPX");
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.cyclivio.app.files", uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            String gpx = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The second point is stamped 60 s after the first, at 12:27:40Z.
            assertTrue(gpx, gpx.contains("<trkpt lat=\"45.7649\" lon=\"4.8357\"><ele>172.0</ele><time>2020-09-13T12:27:40Z</time>"));
        }
    }

    @Test public void plansALoopFromTheLastFix() throws Exception {
        open();
        type("Distance (km)", "12");
        Screen.click(screen, "Créer une boucle");
        // No fix has reached the screen yet and no last known location is set, so the loop is
        // refused.
        assertTrue(Screen.texts(screen).contains("Position inconnue"));
        // Near Bron, Fort de Bron is the only scenic place in reach, so every run plans the same loops.
        lastKnownFix(45.72, 4.94);
        Screen.click(screen, "Créer une boucle");
        Screen.waitFor(screen, "Boucle de ");
        assertTrue(Screen.find(screen, MapView.class, null).getOverlays().stream().anyMatch(o -> o instanceof Polyline));
    }

    @Test public void routesToAPlaceFoundBySearch() throws Exception {
        lastKnownFix(45.7640, 4.8357);
        open();
        planRouteToTheParc();
        Polyline line = (Polyline) Screen.find(screen, MapView.class, null).getOverlays().stream()
                .filter(o -> o instanceof Polyline).findFirst().get();
        // Only the last point's latitude is checked, to within 1e-6 degrees.
        assertEquals(45.7772, line.getActualPoints().get(line.getActualPoints().size() - 1).getLatitude(), 1e-6);
    }

    private void planRouteToTheParc() throws InterruptedException {
        type("Destination", "tete d'or");
        Screen.click(screen, "Rechercher");
        Screen.waitFor(screen, "Parc de la Tête d’Or, Lyon — Rhône");
        Screen.click(screen, "Parc de la Tête d’Or, Lyon — Rhône");
        // The text showPlan writes once the route to the chosen place has arrived.
        Screen.waitFor(screen, "Itinéraire de 3,0 km");
    }

    @Test public void showsTheNextInstructionWhileRiding() throws Exception {
        lastKnownFix(45.7640, 4.8357);
        open();
        planRouteToTheParc();
        ServiceController<TrackingService> service = startService("Démarrer");
        fix(45.7640, 4.8357, 0);
        // At the start of the route the nearest plan point is the first, so the first instruction
        // shows with 0 m.
        assertTrue(Screen.texts(screen), Screen.texts(screen).contains("↑ Continuez tout droit — 0 m"));
        fix(45.7680, 4.8553, 1);
        // Further along only the arrival instruction is left ahead, 1,0 km away.
        assertTrue(Screen.texts(screen), Screen.texts(screen).contains("⚑ Vous êtes arrivé — 1,0 km"));
        command(service, "Arrêter");
    }

    @Test public void backsUpToDriveAndAgainAfterARideOnceConnected() throws Exception {
        saveRide(1_600_000_000_000L, 60_000, "Sortie");
        open();
        Screen.click(screen, "Sauvegarder");
        Screen.waitFor(screen, "Sorties sauvegardées dans votre Google Drive.");
        SharedPreferences google = app.getSharedPreferences("google", Context.MODE_PRIVATE);
        // Pressing "Sauvegarder" connects the account, and the successful backup clears the
        // pending flag.
        assertTrue(google.getBoolean("connected", false));
        assertFalse(google.getBoolean("pending_backup", true));
        // Stopping straight after starting sets a backup pending; the finished broadcast then
        // backs up without asking, so the flag clears within the wait.
        command(startService("Démarrer"), "Arrêter");
        Screen.until(10_000, () -> !google.getBoolean("pending_backup", true));
        assertFalse(google.getBoolean("pending_backup", true));
    }

    @Test public void restoresRidesFromDrive() throws Exception {
        long id = saveRide(1_600_000_000_000L, 60_000, "Sortie sauvegardée");
        open();
        Screen.click(screen, "Sauvegarder");
        Screen.waitFor(screen, "Sorties sauvegardées");
        database.deleteRide(id);
        Screen.click(screen, "Restaurer");
        Screen.waitFor(screen, "1 sortie(s) restaurée(s) depuis Google Drive.");
        assertTrue(Screen.texts(screen).contains("Sortie sauvegardée"));
        // The restored ride brings back both track points that saveRide stored.
        assertEquals(2, database.points(database.rides().get(0).id).size());
    }

    /** Presses the button that starts the service, then runs the service as Android would. */
    private ServiceController<TrackingService> startService(String button) {
        // Both permissions are granted up front so the tracking service can read the simulated
        // location fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        Screen.click(screen, button);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.ACTION_START, start.getAction());
        // Flags 0 and start id 1; command passes start id 2 to later intents.
        return Robolectric.buildService(TrackingService.class, start).create().startCommand(0, 1);
    }

    /** Presses a ride control and hands the service the command the screen sent. */
    private void command(ServiceController<TrackingService> service, String button) {
        Screen.click(screen, button);
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        Screen.idle();
    }

    private void lastKnownFix(double lat, double lon) {
        // Feeds the GPS last known location that MainActivity.position() falls back to when the
        // service has reported nothing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Plays one GPS fix through Robolectric's LocationManager, at least a second after the last. */
    static void fix(double lat, double lon, int second) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location(lat, lon, second));
        Screen.idle();
    }

    static Location location(double lat, double lon, int second) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // 5 m accuracy and 5 m/s speed on every fix; the clock times advance one second per step
        // from a fixed base.
        location.setAccuracy(5f);
        location.setSpeed(5f);
        location.setTime(1_700_000_000_000L + second * 1000L);
        // Elapsed realtime moves forward with the same seconds, so successive fixes are spaced as
        // their second arguments say.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + second * 1_000_000_000L);
        return location;
    }
}
