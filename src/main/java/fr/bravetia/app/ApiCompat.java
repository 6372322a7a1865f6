/*
 * Static wrappers that pass their arguments straight to the NotificationChannel constructor, to
 * the flags overload of registerReceiver on MainActivity and to the flags overload of
 * stopForeground on TrackingService. Each one returns whatever the wrapped call returns.
 */
package fr.bravetia.app;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public final class ApiCompat {
    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static Intent registerReceiver(MainActivity mainActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return mainActivity.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static void stopForeground(TrackingService trackingService, int flags) {
        trackingService.stopForeground(flags);
    }
}
