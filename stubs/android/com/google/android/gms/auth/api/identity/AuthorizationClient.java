/*
 * Stand-in for Google Identity's AuthorizationClient (Play services, served by no registry here).
 * No Google account or consent screen exists here: every request is granted at once with a fresh
 * access token. Tokens are recorded JVM-wide (system properties "stubs.gms.token.<token>" = the
 * granted scopes), so the Drive stand-in can tell a token this client handed out from any other.
 */
package com.google.android.gms.auth.api.identity;

import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class AuthorizationClient {
    AuthorizationClient() {}

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        if (request.scopes.isEmpty()) return Task.failed(new IllegalArgumentException("Aucun scope demandé"));
        StringBuilder granted = new StringBuilder();
        for (Scope scope : request.scopes) granted.append(scope.getScopeUri()).append(' ');
        return Task.succeeded(grant(granted.toString().trim()));
    }

    /** The result of a consent screen: none was shown (null data) means the user went back. */
    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws Exception {
        if (data == null) throw new IllegalStateException("Autorisation annulée");
        return grant(data.getStringExtra("scopes") == null ? "" : data.getStringExtra("scopes"));
    }

    private static AuthorizationResult grant(String scopes) {
        String token = "stub-" + UUID.randomUUID();
        System.setProperty("stubs.gms.token." + token, scopes);
        // With no PendingIntent, hasResolution() is always false here; Play services may ask for
        // consent first.
        return new AuthorizationResult(token, null);
    }
}
