/*
 * Records a bike ride as a foreground service. Start, pause and stop commands arrive as intents in
 * onStartCommand. GPS fixes add to distance, max speed and the list of track points. Each fix, and
 * a one-second ticker, broadcasts the current state to the app's own package. Elapsed time leaves
 * out paused spans, using startedAt, pausedAt and totalPaused. When a previous ride id is given,
 * that ride's stored summary and points become a ghost to compare against. Stopping saves the
 * ride, resolves start and end place names on a background thread, and tears down updates and the
 * notification.
 */
package fr.bravetia.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TrackingService extends Service implements LocationListener {
    public static final String ACTION_START = "fr.bravetia.START";
    public static final String ACTION_PAUSE = "fr.bravetia.PAUSE";
    public static final String ACTION_STOP = "fr.bravetia.STOP";
    public static final String ACTION_UPDATE = "fr.bravetia.UPDATE";
    public static final String EXTRA_RIDE_NAME = "rideName";
    public static final String EXTRA_SOURCE_RIDE_ID = "sourceRideId";
    private static final String CHANNEL = "ride_tracking";

    private LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A value of 0 means no ride is running. onStartCommand, elapsed, broadcast and finishRide all
     * use it as that flag.
     */
    private long startedAt;
    private long pausedAt;
    private long totalPaused;
    private boolean paused;
    private double distanceM;
    private float maxSpeed;
    private Location previous;
    private final ArrayList<TrackPoint> points = new ArrayList<>();
    private String rideName = "Sortie vélo";
    private long sourceRideId;
    private Ride ghostRide;
    private List<TrackPoint> ghostPoints = new ArrayList<>();
    private final ExecutorService placeResolver = Executors.newSingleThreadExecutor();

    @Override public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        createChannel();
    }

    /**
     * A null intent or action only cancels the notification and stops. Any other action except
     * pause or stop starts a ride, but only while none is running, so a repeated start intent
     * never resets the counters.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            removeTrackingNotification();
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (ACTION_PAUSE.equals(action)) togglePause();
        else if (ACTION_STOP.equals(action)) finishRide();
        else if (startedAt == 0L) startRide(intent);
        return START_NOT_STICKY;
    }

    private void startRide(Intent intent) {
        if (intent != null) {
            String requestedName = intent.getStringExtra(EXTRA_RIDE_NAME);
            if (requestedName != null && !requestedName.trim().isEmpty()) rideName = requestedName.trim();
            sourceRideId = intent.getLongExtra(EXTRA_SOURCE_RIDE_ID, 0L);
            // An id of 0 means there is no comparison ride. A positive id loads that ride's
            // summary and points from the database synchronously, before tracking begins.
            if (sourceRideId > 0L) {
                RideDatabase db = new RideDatabase(this);
                ghostRide = db.ride(sourceRideId);
                ghostPoints = db.points(sourceRideId);
            }
        }
        startedAt = System.currentTimeMillis();
        // Notification id 42 is shared with the per-fix update in onLocationChanged and the cancel
        // in removeTrackingNotification.
        startForeground(42, notification("Recherche du GPS…"));
        // Without fine location permission no updates are requested. The ticker still runs, so the
        // ride records time but no distance or points.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Updates come at most every 1000 ms and 2 m. No looper is passed, so they arrive on
            // the calling main thread, the same thread as the ticker, and the shared fields need
            // no locking.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 2, this);
        }
        handler.post(ticker);
        broadcast(0f);
    }

    private void togglePause() {
        paused = !paused;
        // Example: pausing at t and resuming at t+150000 ms adds 150000 to totalPaused.
        if (paused) pausedAt = System.currentTimeMillis();
        else {
            totalPaused += System.currentTimeMillis() - pausedAt;
            // Clearing previous stops the first fix after resuming from adding the distance
            // covered while paused.
            previous = null;
        }
        broadcast(0f);
    }

    private long elapsed() {
        if (startedAt == 0L) return 0L;
        // Example: started 600000 ms ago, 120000 ms already paused, 30000 ms into the current
        // pause, gives 450000. The max keeps the result at zero or above if the clock moves
        // backwards.
        long pausedNow = paused ? System.currentTimeMillis() - pausedAt : 0L;
        return Math.max(0L, System.currentTimeMillis() - startedAt - totalPaused - pausedNow);
    }

    @Override public void onLocationChanged(Location location) {
        // Fixes with no accuracy, or accuracy worse than 40 m, are dropped completely: they are
        // neither stored nor used as previous.
        if (paused || !location.hasAccuracy() || location.getAccuracy() > 40f) return;
        // Speed in m/s times 3.6 gives km/h, so 5 m/s becomes 18 km/h.
        float speed = location.hasSpeed() ? Math.max(0, location.getSpeed() * 3.6f) : 0f;
        if (previous != null) {
            float meters = previous.distanceTo(location);
            // A jump of 150 m or more is left out of the distance, but previous still moves to
            // this fix, so the next segment is measured from it.
            if (meters < 150f) distanceM += meters;
        }
        maxSpeed = Math.max(maxSpeed, speed);
        previous = location;
        points.add(new TrackPoint(location.getTime(), location.getLatitude(), location.getLongitude(), location.getAltitude(), speed));
        broadcast(speed);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The French locale uses comma decimals, for example "23,4 km/h • 12,35 km".
        manager.notify(42, notification(String.format(Locale.FRANCE, "%.1f km/h • %.2f km", speed, distanceM / 1000)));
    }

    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            // Reuses the last fix's speed so the elapsed time keeps updating between fixes. It
            // reposts itself every second until callbacks are removed in finishRide or onDestroy.
            broadcast(previous == null ? 0f : Math.max(0f, previous.getSpeed() * 3.6f));
            handler.postDelayed(this, 1000L);
        }
    };

    private void broadcast(float speedKmh) {
        Intent intent = new Intent(ACTION_UPDATE).setPackage(getPackageName());
        // While paused the reported speed is forced to 0, whatever the caller passed.
        intent.putExtra("speed", paused ? 0f : speedKmh);
        intent.putExtra("distance", distanceM);
        intent.putExtra("elapsed", elapsed());
        intent.putExtra("maxSpeed", maxSpeed);
        intent.putExtra("paused", paused);
        intent.putExtra("running", startedAt != 0L);
        intent.putExtra("rideName", rideName);
        // Ghost extras are sent only when the comparison ride has a positive distance. Location
        // extras are sent only after a fix accepted since the start or the last resume.
        if (ghostRide != null && ghostRide.distanceM > 0) {
            // Time the ghost ride needed to cover the distance ridden so far
            double ratio = Math.min(1.0, distanceM / ghostRide.distanceM);
            // Example: ghost 20 km in 3600000 ms, rider at 5 km, gives ratio 0.25 and 900000 ms. A
            // positive delta means this ride took longer for the same distance.
            long ghostElapsed = Math.round(ghostRide.durationMs * ratio);
            intent.putExtra("ghostDelta", elapsed() - ghostElapsed);
            intent.putExtra("ghostName", ghostRide.name);
            intent.putExtra("ghostDuration", ghostRide.durationMs);
            TrackPoint ghost = ghostPosition(elapsed());
            if (ghost != null) {
                intent.putExtra("ghostLat", ghost.latitude);
                intent.putExtra("ghostLon", ghost.longitude);
            }
        }
        if (previous != null) {
            intent.putExtra("lat", previous.getLatitude());
            intent.putExtra("lon", previous.getLongitude());
            if (previous.hasAccuracy()) intent.putExtra("accuracy", previous.getAccuracy());
            intent.putExtra("locationTime", previous.getTime());
            if (previous.hasBearing()) intent.putExtra("bearing", previous.getBearing());
        }
        sendBroadcast(intent);
    }

    private TrackPoint ghostPosition(long elapsed) {
        if (ghostPoints.isEmpty() || ghostRide == null) return null;
        if (ghostPoints.size() == 1 || elapsed <= 0L) return ghostPoints.get(0);
        // Maps the share of the ghost's duration onto a point index, treating the points as evenly
        // spaced in time. Example: 5 points, duration 1000000, elapsed 500000 gives index
        // round(0.5×4) = 2. Math.max(1, …) avoids dividing by zero.
        double progress = Math.min(1.0, elapsed / (double) Math.max(1L, ghostRide.durationMs));
        int index = Math.min(ghostPoints.size() - 1, (int) Math.round(progress * (ghostPoints.size() - 1)));
        return ghostPoints.get(index);
    }

    private void finishRide() {
        if (startedAt != 0L) {
            long duration = elapsed();
            // Gives km/h. For example, 12 km in 1800000 ms is 12 / 0.5 = 24.
            float avg = duration > 0 ? (float) ((distanceM / 1000d) / (duration / 3_600_000d)) : 0f;
            RideDatabase db = new RideDatabase(this);
            long id = db.saveRide(startedAt, duration, distanceM, maxSpeed, avg, points, rideName, false, sourceRideId);
            if (!points.isEmpty()) {
                TrackPoint first = points.get(0);
                TrackPoint last = points.get(points.size() - 1);
                // Geocoding may block on the network, so it runs on the single-thread executor
                // after the save. The first and last points are captured before the lambda.
                placeResolver.execute(() -> db.updatePlaceNames(
                        id,
                        resolvePlace(first.latitude, first.longitude),
                        resolvePlace(last.latitude, last.longitude)
                ));
            }
            getSharedPreferences("google", MODE_PRIVATE).edit().putBoolean("pending_backup", true).apply();
        }
        handler.removeCallbacksAndMessages(null);
        if (locationManager != null) locationManager.removeUpdates(this);
        // This last broadcast carries only the running and finished flags, not the statistics.
        Intent intent = new Intent(ACTION_UPDATE).setPackage(getPackageName());
        intent.putExtra("running", false);
        intent.putExtra("finished", true);
        sendBroadcast(intent);
        stopForeground(STOP_FOREGROUND_REMOVE);
        removeTrackingNotification();
        stopSelf();
    }

    private String resolvePlace(double latitude, double longitude) {
        // Returns an empty string when there is no geocoder, no result, or any exception.
        // Otherwise it falls back from locality to sub-admin area to admin area.
        if (!Geocoder.isPresent()) return "";
        try {
            Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses == null || addresses.isEmpty()) return "";
            Address address = addresses.get(0);
            String place = address.getLocality();
            if (place == null || place.trim().isEmpty()) place = address.getSubAdminArea();
            if (place == null || place.trim().isEmpty()) place = address.getAdminArea();
            return place == null ? "" : place.trim();
        } catch (Exception e) {
            return "";
        }
    }

    private Notification notification(String text) {
        // FLAG_IMMUTABLE is required on recent Android versions. The fixed request code together
        // with FLAG_UPDATE_CURRENT reuses one PendingIntent for every update.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Cyclivio enregistre votre sortie")
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .build();
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW keeps the frequent per-fix updates silent. Channels exist only from
            // Android O, which is why the version check is there.
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Sortie vélo", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    private void removeTrackingNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(42);
    }

    @Override public void onDestroy() {
        // Repeats the teardown so updates and the ticker also stop when the service is destroyed
        // without a stop action. shutdown lets queued place-name lookups finish.
        handler.removeCallbacksAndMessages(null);
        if (locationManager != null) locationManager.removeUpdates(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        removeTrackingNotification();
        placeResolver.shutdown();
        super.onDestroy();
    }

    /**
     * Returns null because the service is only started, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onProviderDisabled(String provider) { }
    @Override public void onProviderEnabled(String provider) { }
}
