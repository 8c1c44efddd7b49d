package com.google.android.gms.common;

/**
 * Stands in for Google Play services' ConnectionResult: the status code of "available".
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
