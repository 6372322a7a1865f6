/*
 * Stand-in for Google Play services' Scope (com.google.android.gms.common.api), which no registry
 * here serves. Only what GoogleDriveBackup calls: an OAuth scope named by its URI.
 */
package com.google.android.gms.common.api;

public final class Scope {
    private final String uri;

    public Scope(String uri) { this.uri = uri; }

    public String getScopeUri() { return uri; }
}
