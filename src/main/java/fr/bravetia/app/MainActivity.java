package fr.bravetia.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import java.util.Locale;

/**
 * Main screen, built in code: the map, the ride controls and the live figures that TrackingService
 * broadcasts.
 */
public final class MainActivity extends ComponentActivity {
    private MapView map;
    private Marker riderMarker;
    private EditText rideNameField;
    private TextView rideTitle;
    private TextView rideStats;
    private Button startButton;
    private Button pauseButton;
    private Button stopButton;
    private ActivityResultLauncher<String[]> permissionLauncher;
    private String pendingRideName;
    private long pendingSourceRideId;

    private final BroadcastReceiver updates = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { showUpdate(intent); }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service runs on time alone without location permission, so it starts whichever way
        // the request ends.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                granted -> startTracking());
        Configuration.getInstance().setUserAgentValue(BuildConfig.APPLICATION_ID);
        setContentView(buildScreen());
        IntentFilter filter = new IntentFilter(TrackingService.ACTION_UPDATE);
        if (Build.VERSION.SDK_INT >= 33) {
            MainActivity$$ExternalSyntheticApiModelOutline0.m(this, updates, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updates, filter);
        }
    }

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
        map.getController().setCenter(new GeoPoint(45.764, 4.8357));
        riderMarker = new Marker(map);
        riderMarker.setTitle("Vous");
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
        startButton = button("Démarrer", v -> requestStart(rideNameField.getText().toString(), 0L));
        pauseButton = button("Pause", v -> sendToService(TrackingService.ACTION_PAUSE));
        stopButton = button("Arrêter", v -> sendToService(TrackingService.ACTION_STOP));
        content.addView(row(startButton, pauseButton, stopButton));
        showRunning(false);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    /** Asks for location (and notifications from SDK 33) before starting a ride. */
    private void requestStart(String rideName, long sourceRideId) {
        pendingRideName = rideName;
        pendingSourceRideId = sourceRideId;
        permissionLauncher.launch(Build.VERSION.SDK_INT >= 33
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
    }

    private void startTracking() {
        Intent intent = new Intent(this, TrackingService.class).setAction(TrackingService.ACTION_START)
                .putExtra(TrackingService.EXTRA_RIDE_NAME, pendingRideName);
        if (pendingSourceRideId > 0L) intent.putExtra(TrackingService.EXTRA_SOURCE_RIDE_ID, pendingSourceRideId);
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(intent);
        else startService(intent);
        showRunning(true);
    }

    private void sendToService(String action) {
        startService(new Intent(this, TrackingService.class).setAction(action));
    }

    private void showUpdate(Intent update) {
        if (update.getBooleanExtra("finished", false)) {
            showRunning(false);
            rideTitle.setText("Sortie enregistrée");
            return;
        }
        boolean paused = update.getBooleanExtra("paused", false);
        showRunning(update.getBooleanExtra("running", false));
        pauseButton.setText(paused ? "Reprendre" : "Pause");
        rideTitle.setText(update.getStringExtra("rideName") + (paused ? " — en pause" : " — en cours"));
        rideStats.setText(stats(update.getFloatExtra("speed", 0f), update.getDoubleExtra("distance", 0d),
                update.getLongExtra("elapsed", 0L), update.getFloatExtra("maxSpeed", 0f)));
        if (update.hasExtra("lat") && update.hasExtra("lon")) {
            GeoPoint position = new GeoPoint(update.getDoubleExtra("lat", 0d), update.getDoubleExtra("lon", 0d));
            riderMarker.setPosition(position);
            riderMarker.setRotation(update.getFloatExtra("bearing", 0f));
            if (!map.getOverlays().contains(riderMarker)) map.getOverlays().add(riderMarker);
            map.getController().setCenter(position);
            map.invalidate();
        }
    }

    private void showRunning(boolean running) {
        startButton.setEnabled(!running);
        pauseButton.setEnabled(running);
        stopButton.setEnabled(running);
        if (!running) pauseButton.setText("Pause");
    }

    private static String stats(float speedKmh, double distanceM, long elapsedMs, float maxSpeedKmh) {
        return String.format(Locale.FRANCE, "%.1f km/h • %.2f km • %s • max %.1f km/h",
                speedKmh, distanceM / 1000d, duration(elapsedMs), maxSpeedKmh);
    }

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
        for (View view : views) layout.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return layout;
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
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override protected void onResume() {
        super.onResume();
        map.onResume();
    }

    @Override protected void onPause() {
        map.onPause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        unregisterReceiver(updates);
        map.onDetach();
        super.onDestroy();
    }
}
