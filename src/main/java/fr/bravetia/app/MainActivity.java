/*
 * Drives the app's single screen: it builds every view in code, starts and steers TrackingService
 * through intents, and redraws the ride figures, the rider and ghost markers and the next turn
 * from the update broadcasts the service sends back. Route requests go to RouteGenerator, whose
 * callbacks land in showPlan, which keeps the plan that showNextInstruction measures each reported
 * position against. The ride history is read from RideDatabase and rebuilt after every change.
 * GoogleDriveBackup runs when the user presses a button, and without asking on resume or at the
 * end of a ride once connected with a backup pending.
 */
package fr.bravetia.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Main screen, built in code: the map, the ride controls and the live figures that TrackingService
 * broadcasts, the route planner, Google Drive backup and the ride history.
 */
public final class MainActivity extends ComponentActivity {
    private MapView map;
    /**
     * Created in buildScreen but added to the map overlays only when the first update carrying a
     * position arrives.
     */
    private Marker riderMarker;
    /**
     * Drawn half transparent, added once an update carries ghost coordinates, and removed from the
     * overlays when the ride finishes.
     */
    private Marker ghostMarker;
    /**
     * The overlay for the current plan; showPlan removes it before drawing a new one, so at most
     * one plan line is on the map.
     */
    private Polyline planLine;
    /**
     * Null until a plan arrives without error; showNextInstruction does nothing while it is null
     * or has no points.
     */
    private RoutePlan plan;
    /**
     * Set only from service broadcasts, and position() prefers it over the GPS last known fix.
     */
    private GeoPoint lastPosition;
    private RideDatabase database;
    private RouteGenerator routeGenerator;
    private GoogleDriveBackup backup;
    private EditText rideNameField;
    private TextView rideTitle;
    private TextView rideStats;
    private TextView ghostText;
    private TextView instructionText;
    private EditText distanceField;
    private Switch mountainBikeSwitch;
    private EditText destinationField;
    private LinearLayout destinationList;
    private TextView planText;
    private TextView driveText;
    private EditText searchField;
    private CheckBox favoritesOnly;
    private LinearLayout historyList;
    private Button startButton;
    private Button pauseButton;
    private Button stopButton;
    private ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * Held between requestStart and the permission result, because the launcher's callback
     * receives only the grant map and startTracking reads these afterwards.
     */
    private String pendingRideName;
    /**
     * 0 starts a plain ride; a positive id, set by the history's replay button, makes
     * startTracking attach that ride as the source.
     */
    private long pendingSourceRideId;

    /**
     * Forwards each TrackingService.ACTION_UPDATE broadcast to showUpdate; registered at the end
     * of onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver updates = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { showUpdate(intent); }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service runs on time alone without location permission, so it starts whichever way
        // the request ends.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                granted -> startTracking());
        // Both result launchers are registered here in onCreate, since the activity result API
        // requires registration before the activity is started.
        database = new RideDatabase(this);
        routeGenerator = new RouteGenerator();
        // The lambda reads the backup field only when a result comes back, and by then the
        // constructor has returned and the field is assigned.
        backup = new GoogleDriveBackup(this, database, registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(), result -> backup.handleResolution(result.getData())));
        // osmdroid sends this user agent with its tile requests, so it is set before the MapView
        // is created.
        Configuration.getInstance().setUserAgentValue(BuildConfig.APPLICATION_ID);
        // The screen is built before refreshHistory and before the receiver is registered, because
        // both read the views that buildScreen assigns to fields.
        setContentView(buildScreen());
        refreshHistory();
        IntentFilter filter = new IntentFilter(TrackingService.ACTION_UPDATE);
        // RECEIVER_NOT_EXPORTED is defined only from SDK 33; earlier versions take the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ApiCompat.registerReceiver(this, updates, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updates, filter);
        }
    }

    /**
     * Lays out a vertical column: a header, a map of fixed 240 dp height, then a scrolling column
     * with the ride controls, route planner, Drive buttons and history.
     */
    private View buildScreen() {
        LinearLayout root = column();
        root.setBackgroundColor(getColor(R.color.cream));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(getColor(R.color.mint));
        header.setPadding(dp(12), dp(8), dp(12), dp(8));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_launcher_cyc);
        header.addView(logo, new LinearLayout.LayoutParams(dp(32), dp(32)));
        TextView title = text(getString(R.string.app_name), 22, R.color.forest);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(dp(10), 0, 0, 0);
        header.addView(title);
        root.addView(header);

        map = new MapView(this);
        map.setMultiTouchControls(true);
        map.getController().setZoom(13.0);
        // A fixed starting view until a position arrives from the service or a plan is drawn.
        map.getController().setCenter(new GeoPoint(45.764, 4.8357));
        riderMarker = new Marker(map);
        riderMarker.setTitle("Vous");
        ghostMarker = new Marker(map);
        ghostMarker.setAlpha(0.5f);
        root.addView(map, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(240)));

        LinearLayout content = column();
        content.setPadding(dp(12), dp(8), dp(12), dp(12));
        rideTitle = text("Prêt à rouler", 18, R.color.ink);
        rideTitle.setTypeface(Typeface.DEFAULT_BOLD);
        content.addView(rideTitle);
        rideStats = text(stats(0f, 0d, 0L, 0f), 16, R.color.ink);
        content.addView(rideStats);
        rideNameField = new EditText(this);
        rideNameField.setHint("Nom de la sortie (facultatif)");
        rideNameField.setSingleLine(true);
        content.addView(rideNameField);
        // Passing 0 as the source id starts a ride with no ghost.
        startButton = button("Démarrer", v -> requestStart(rideNameField.getText().toString(), 0L));
        pauseButton = button("Pause", v -> sendToService(TrackingService.ACTION_PAUSE));
        stopButton = button("Arrêter", v -> sendToService(TrackingService.ACTION_STOP));
        content.addView(row(startButton, pauseButton, stopButton));
        ghostText = text("", 15, R.color.ink);
        content.addView(ghostText);
        instructionText = text("", 18, R.color.forest);
        instructionText.setTypeface(Typeface.DEFAULT_BOLD);
        content.addView(instructionText);
        // Called once the three buttons exist, so the screen opens idle: Start enabled, Pause and
        // Stop disabled.
        showRunning(false);

        content.addView(heading("Itinéraire"));
        distanceField = new EditText(this);
        distanceField.setHint("Distance (km)");
        // Only whole numbers can be typed, matching the Integer.parseInt in planLoop.
        distanceField.setInputType(InputType.TYPE_CLASS_NUMBER);
        mountainBikeSwitch = new Switch(this);
        mountainBikeSwitch.setText("VTT");
        content.addView(row(distanceField, mountainBikeSwitch, button("Créer une boucle", v -> planLoop())));
        destinationField = new EditText(this);
        destinationField.setHint("Destination");
        destinationField.setSingleLine(true);
        content.addView(row(destinationField, button("Rechercher", v -> searchDestinations())));
        destinationList = column();
        content.addView(destinationList);
        planText = text("", 15, R.color.ink);
        content.addView(planText);

        content.addView(heading("Google Drive"));
        content.addView(row(button("Sauvegarder", v -> backup.connectAndBackup(this::showDrive)),
                button("Restaurer", v -> backup.restore(this::showDrive))));
        driveText = text("", 15, R.color.ink);
        content.addView(driveText);

        content.addView(heading("Historique"));
        searchField = new EditText(this);
        searchField.setHint("Rechercher un nom ou un lieu");
        searchField.setSingleLine(true);
        // Every edit rebuilds the history, so the list follows the search text as it is typed.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { refreshHistory(); }
        });
        content.addView(searchField);
        favoritesOnly = new CheckBox(this);
        favoritesOnly.setText("Favoris seulement");
        favoritesOnly.setOnCheckedChangeListener((box, checked) -> refreshHistory());
        content.addView(favoritesOnly);
        historyList = column();
        content.addView(historyList);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        // A height of 0 with weight 1 makes the scroll view take all the height left under the
        // header and the map.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    /** Asks for location (and notifications from SDK 33) before starting a ride. */
    private void requestStart(String rideName, long sourceRideId) {
        // Stored because the permission callback cannot receive them; startTracking reads them
        // once the request ends.
        pendingRideName = rideName;
        pendingSourceRideId = sourceRideId;
        // Notification permission exists as a runtime permission only from SDK 33, so older
        // versions ask for location alone.
        permissionLauncher.launch(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
    }

    private void startTracking() {
        Intent intent = new Intent(this, TrackingService.class).setAction(TrackingService.ACTION_START)
                .putExtra(TrackingService.EXTRA_RIDE_NAME, pendingRideName);
        // The source id is added only when positive, so a plain ride's intent carries no
        // EXTRA_SOURCE_RIDE_ID at all.
        if (pendingSourceRideId > 0L) intent.putExtra(TrackingService.EXTRA_SOURCE_RIDE_ID, pendingSourceRideId);
        // From Android O a service started this way must call startForeground soon after, so
        // startForegroundService is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
        else startService(intent);
        // The buttons switch to the running state at once, without waiting for the service's first
        // broadcast.
        showRunning(true);
    }

    /**
     * Pause and Stop reach the already started service as plain intents carrying only the action;
     * they are enabled only while a ride runs.
     */
    private void sendToService(String action) {
        startService(new Intent(this, TrackingService.class).setAction(action));
    }

    /**
     * Reads the update's extras by key. A finished update resets the controls, drops the ghost,
     * rebuilds the history and then tries a pending backup, returning before any figures are read;
     * any other update refreshes the figures and, when present, the position and the ghost.
     */
    private void showUpdate(Intent update) {
        if (update.getBooleanExtra("finished", false)) {
            showRunning(false);
            rideTitle.setText("Sortie enregistrée");
            ghostText.setText("");
            map.getOverlays().remove(ghostMarker);
            refreshHistory();
            backupIfPending();
            return;
        }
        // A paused ride still counts as running, so Pause stays enabled and its label flips to
        // "Reprendre".
        boolean paused = update.getBooleanExtra("paused", false);
        showRunning(update.getBooleanExtra("running", false));
        pauseButton.setText(paused ? "Reprendre" : "Pause");
        rideTitle.setText(update.getStringExtra("rideName") + (paused ? " — en pause" : " — en cours"));
        rideStats.setText(stats(update.getFloatExtra("speed", 0f), update.getDoubleExtra("distance", 0d),
                update.getLongExtra("elapsed", 0L), update.getFloatExtra("maxSpeed", 0f)));
        // The rider marker and the next instruction change only when both coordinates are present;
        // otherwise the map keeps its last view.
        if (update.hasExtra("lat") && update.hasExtra("lon")) {
            GeoPoint position = new GeoPoint(update.getDoubleExtra("lat", 0d), update.getDoubleExtra("lon", 0d));
            riderMarker.setPosition(position);
            riderMarker.setRotation(update.getFloatExtra("bearing", 0f));
            if (!map.getOverlays().contains(riderMarker)) map.getOverlays().add(riderMarker);
            // The map recentres on every position, so the rider stays in the middle while riding.
            map.getController().setCenter(position);
            lastPosition = position;
            showNextInstruction(position);
        }
        if (update.hasExtra("ghostName")) showGhost(update);
        // Redraws the map so marker and overlay changes show.
        map.invalidate();
    }

    /** A positive ghostDelta means the ghost is ahead. */
    private void showGhost(Intent update) {
        // In milliseconds: 5000 gives "il a 0:00:05 d’avance", -5000 gives "vous avez 0:00:05
        // d’avance", and 0 falls into the second branch as "vous avez 0:00:00 d’avance".
        long delta = update.getLongExtra("ghostDelta", 0L);
        ghostText.setText("Fantôme « " + update.getStringExtra("ghostName") + " » : "
                + (delta > 0 ? "il a " + duration(delta) + " d’avance" : "vous avez " + duration(-delta) + " d’avance"));
        // The text is updated on every ghost update, but the marker moves only when the ghost's
        // coordinates come with it.
        if (update.hasExtra("ghostLat") && update.hasExtra("ghostLon")) {
            ghostMarker.setPosition(new GeoPoint(update.getDoubleExtra("ghostLat", 0d), update.getDoubleExtra("ghostLon", 0d)));
            ghostMarker.setTitle(update.getStringExtra("ghostName"));
            if (!map.getOverlays().contains(ghostMarker)) map.getOverlays().add(ghostMarker);
        }
    }

    /** The first instruction at or after the plan point nearest the rider, and the way to it. */
    private void showNextInstruction(GeoPoint position) {
        if (plan == null || plan.points.isEmpty()) return;
        int nearest = 0;
        // A linear scan over every plan point; the strict < keeps the earlier index when two
        // points are equally near.
        for (int i = 1; i < plan.points.size(); i++) {
            if (position.distanceToAsDouble(plan.points.get(i)) < position.distanceToAsDouble(plan.points.get(nearest))) nearest = i;
        }
        // Takes the first instruction in list order whose shapeIndex is not behind the nearest
        // point; if none qualifies, the previous text stays on screen.
        for (NavigationInstruction instruction : plan.instructions) {
            if (instruction.shapeIndex < nearest) continue;
            // A shapeIndex past the end of the points is clamped to the last point, so get never
            // goes out of range.
            double meters = position.distanceToAsDouble(plan.points.get(Math.min(instruction.shapeIndex, plan.points.size() - 1)));
            // Below 1000 m the distance is rounded to whole metres, otherwise shown in km with a
            // French decimal comma: 1234 m gives "1,2 km", while 999.6 m passes the test and
            // rounds to "1000 m".
            instructionText.setText(instruction.icon + " " + instruction.text + " — "
                    + (meters < 1000 ? Math.round(meters) + " m" : String.format(Locale.FRANCE, "%.1f km", meters / 1000)));
            return;
        }
    }

    /** The last position the service reported, else the last GPS fix when permitted. */
    private GeoPoint position() {
        if (lastPosition != null) return lastPosition;
        // getLastKnownLocation throws a SecurityException without the permission, so the GPS
        // fallback is tried only once it is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location last = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) return new GeoPoint(last.getLatitude(), last.getLongitude());
        }
        // The message is set here, so callers just return on null.
        planText.setText("Position inconnue : attendez le signal GPS.");
        return null;
    }

    private void planLoop() {
        int km;
        try {
            // An empty or non-numeric field becomes 0 and takes the same path as zero or a
            // negative number below.
            km = Integer.parseInt(distanceField.getText().toString().trim());
        } catch (NumberFormatException e) {
            km = 0;
        }
        if (km <= 0) {
            planText.setText("Indiquez une distance en kilomètres.");
            return;
        }
        GeoPoint from = position();
        if (from == null) return;
        planText.setText("Recherche d’une boucle…");
        // The loop is built asynchronously and handed to showPlan, with either a plan or an error
        // message.
        routeGenerator.generate(from.getLatitude(), from.getLongitude(), km, mountainBikeSwitch.isChecked(), this::showPlan);
    }

    private void searchDestinations() {
        GeoPoint from = position();
        if (from == null) return;
        // Old destination buttons are cleared before the new search so stale choices cannot be
        // picked.
        destinationList.removeAllViews();
        planText.setText("Recherche de la destination…");
        routeGenerator.findDestinations(destinationField.getText().toString(), from.getLatitude(), from.getLongitude(),
                (destinations, error) -> {
                    // On error the message replaces the prompt, and the loop below adds a button
                    // for each destination that came back.
                    planText.setText(error == null ? "Choisissez une destination :" : error);
                    for (RouteGenerator.Destination destination : destinations) {
                        // Each button routes from the position captured when the search started,
                        // not from where the rider is when it is clicked.
                        destinationList.addView(button(destination.toString(), v -> {
                            destinationList.removeAllViews();
                            planText.setText("Calcul de l’itinéraire…");
                            routeGenerator.routeTo(from.getLatitude(), from.getLongitude(), destination,
                                    mountainBikeSwitch.isChecked(), this::showPlan);
                        }));
                    }
                });
    }

    private void showPlan(RoutePlan result, String error) {
        // On error the previous plan and its line stay in place; only the message changes.
        if (error != null) {
            planText.setText(error);
            return;
        }
        plan = result;
        if (planLine != null) map.getOverlays().remove(planLine);
        planLine = new Polyline(map);
        planLine.setPoints(result.points);
        planLine.getOutlinePaint().setColor(getColor(R.color.orange));
        map.getOverlays().add(planLine);
        // The map zooms, without animation, to fit the whole route.
        map.zoomToBoundingBox(BoundingBox.fromGeoPoints(result.points), false);
        map.invalidate();
        // Profiles starting with "destination" are labelled "Itinéraire", anything else "Boucle";
        // distanceM 3000 and durationMs 720000 on a destination give "Itinéraire de 3,0 km •
        // 0:12:00".
        planText.setText(String.format(Locale.FRANCE, "%s de %.1f km • %s",
                result.profile.startsWith("destination") ? "Itinéraire" : "Boucle",
                result.distanceM / 1000d, duration(result.durationMs)));
        // Shows the first instruction at once when the service has already reported a position.
        if (lastPosition != null) showNextInstruction(lastPosition);
    }

    private void showDrive(boolean success, String message) {
        driveText.setText(message);
        // The history is rebuilt because a restore can add rides.
        refreshHistory();
    }

    /** Once connected, a backup left pending by the end of a ride goes without asking. */
    private void backupIfPending() {
        // Both flags default to false, so nothing is backed up here until the "google" preferences
        // hold true for both keys.
        SharedPreferences google = getSharedPreferences("google", MODE_PRIVATE);
        if (google.getBoolean("connected", false) && google.getBoolean("pending_backup", false)) {
            backup.connectAndBackup(this::showDrive);
        }
    }

    private void refreshHistory() {
        String query = searchField.getText().toString().trim();
        // The favourites box wins over the search text, which is ignored while it is checked; an
        // empty search lists every ride.
        List<Ride> rides = favoritesOnly.isChecked() ? database.favorites()
                : query.isEmpty() ? database.rides() : database.search(query);
        historyList.removeAllViews();
        // With no rides only this placeholder is shown, since the loop below adds nothing.
        if (rides.isEmpty()) historyList.addView(text("Aucune sortie.", 15, R.color.ink));
        // Formats in the device's default time zone; a new formatter is built on each refresh.
        SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE);
        for (Ride ride : rides) {
            LinearLayout item = column();
            item.setPadding(0, dp(8), 0, dp(8));
            TextView name = text((ride.favorite ? "★ " : "") + ride.name, 16, R.color.ink);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            item.addView(name);
            // A 100 m ride reads "0,10 km", with two decimals and a French comma.
            item.addView(text(String.format(Locale.FRANCE, "%s • %.2f km • %s • %.1f km/h",
                    date.format(new Date(ride.startedAt)), ride.distanceM / 1000d, duration(ride.durationMs), ride.avgSpeedKmh), 14, R.color.ink));
            // The places line appears when either place is known; an empty start and "Bron" as end
            // show " → Bron".
            if (!ride.startPlace.isEmpty() || !ride.endPlace.isEmpty()) {
                item.addView(text(ride.startPlace + " → " + ride.endPlace, 14, R.color.forest));
            }
            item.addView(row(button("Renommer", v -> rename(ride)),
                    button(ride.favorite ? "Retirer des favoris" : "Favori", v -> {
                        // The lambda holds the ride as listed, so the new value is negated from
                        // that copy; rebuilding the list straight after gives the next click a
                        // fresh copy.
                        database.setFavorite(ride.id, !ride.favorite);
                        refreshHistory();
                    }),
                    button("Supprimer", v -> {
                        database.deleteRide(ride.id);
                        refreshHistory();
                    })));
            item.addView(row(button("GPX", v -> export(ride)),
                    button("Rejouer", v -> requestStart(ride.name, ride.id)),
                    button("Tentatives", v -> showAttempts(ride))));
            historyList.addView(item);
        }
    }

    private void rename(Ride ride) {
        EditText field = new EditText(this);
        field.setText(ride.name);
        new AlertDialog.Builder(this).setTitle("Renommer la sortie").setView(field)
                .setPositiveButton("Renommer", (dialog, which) -> {
                    // The name is saved exactly as typed, without trimming; Cancel leaves the ride
                    // unchanged.
                    database.rename(ride.id, field.getText().toString());
                    refreshHistory();
                })
                .setNegativeButton("Annuler", null).show();
    }

    private void export(Ride ride) {
        try {
            // Any exception from building the GPX or starting the share becomes a long toast with
            // its message instead of reaching the caller.
            startActivity(GpxExporter.share(this, ride, database.points(ride.id)));
        } catch (Exception e) {
            Toast.makeText(this, "Export impossible : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** Fastest first: the first is the best. */
    private void showAttempts(Ride ride) {
        StringBuilder lines = new StringBuilder();
        SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
        int rank = 1;
        // Attempts are looked up by ride name and ranked from 1 in the order the database returns
        // them; with none the dialog message is empty.
        for (Ride attempt : database.attempts(ride.name)) {
            lines.append(rank++).append(". ").append(duration(attempt.durationMs)).append(" — ")
                    .append(date.format(new Date(attempt.startedAt))).append('\n');
        }
        new AlertDialog.Builder(this).setTitle("Tentatives : " + ride.name).setMessage(lines.toString().trim())
                .setPositiveButton("Fermer", null).show();
    }

    private void showRunning(boolean running) {
        startButton.setEnabled(!running);
        pauseButton.setEnabled(running);
        stopButton.setEnabled(running);
        // Resetting the label on stop keeps a ride that ended paused from leaving "Reprendre" on
        // the button.
        if (!running) pauseButton.setText("Pause");
    }

    private static String stats(float speedKmh, double distanceM, long elapsedMs, float maxSpeedKmh) {
        return String.format(Locale.FRANCE, "%.1f km/h • %.2f km • %s • max %.1f km/h",
                speedKmh, distanceM / 1000d, duration(elapsedMs), maxSpeedKmh);
    }

    /**
     * Sub-second parts are dropped and hours are not wrapped: 3,725,000 ms is 3725 s, shown as
     * "1:02:05", and 90,000,000 ms shows "25:00:00".
     */
    private static String duration(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.FRANCE, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row(View... views) {
        LinearLayout layout = new LinearLayout(this);
        // Zero width with equal weight gives each view the same share of the row.
        for (View view : views) layout.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return layout;
    }

    private TextView heading(String value) {
        TextView view = text(value, 18, R.color.forest);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(0, dp(16), 0, dp(4));
        return view;
    }

    private TextView text(String value, float sizeSp, int colorRes) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(getColor(colorRes));
        return view;
    }

    private Button button(String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        return button;
    }

    private int dp(int value) {
        // Scales by the screen density and rounds: 12 dp at density 2.75 gives 33 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override protected void onResume() {
        super.onResume();
        // osmdroid's MapView follows the activity lifecycle through onResume and onPause.
        map.onResume();
        // Each return to the screen also retries a backup left pending.
        backupIfPending();
    }

    @Override protected void onPause() {
        map.onPause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Route work is cancelled and the receiver unregistered, pairing the registration made in
        // onCreate, before the map is detached.
        routeGenerator.cancel();
        unregisterReceiver(updates);
        map.onDetach();
        super.onDestroy();
    }
}
