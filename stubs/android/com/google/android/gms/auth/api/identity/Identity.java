/*
 * Stand-in for Google Identity's entry point (Play services, served by no registry here).
 */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {
    private Identity() {}

    public static AuthorizationClient getAuthorizationClient(Activity activity) { return new AuthorizationClient(); }
}
