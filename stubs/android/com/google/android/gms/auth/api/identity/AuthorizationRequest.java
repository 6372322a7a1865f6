/*
 * Stand-in for Google Identity's AuthorizationRequest (Play services, served by no registry here):
 * the scopes an app asks for, built as GoogleDriveBackup builds it.
 */
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public final class AuthorizationRequest {
    final List<Scope> scopes;

    private AuthorizationRequest(List<Scope> scopes) { this.scopes = scopes; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private final List<Scope> scopes = new ArrayList<>();

        public Builder setRequestedScopes(List<Scope> requested) {
            scopes.clear();
            scopes.addAll(requested);
            return this;
        }

        public AuthorizationRequest build() { return new AuthorizationRequest(new ArrayList<>(scopes)); }
    }
}
