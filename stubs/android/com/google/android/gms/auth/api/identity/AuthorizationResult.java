/*
 * Stand-in for Google Identity's AuthorizationResult (Play services, served by no registry here):
 * either an access token for the granted scopes or a consent screen to show first.
 */
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

public final class AuthorizationResult {
    private final String accessToken;
    private final PendingIntent pendingIntent;

    AuthorizationResult(String accessToken, PendingIntent pendingIntent) {
        this.accessToken = accessToken;
        this.pendingIntent = pendingIntent;
    }

    public boolean hasResolution() { return pendingIntent != null; }

    public PendingIntent getPendingIntent() { return pendingIntent; }

    public String getAccessToken() { return accessToken; }
}
