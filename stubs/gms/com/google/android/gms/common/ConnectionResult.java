/*
 * Stand-in for Google Play services (com.google.android.gms), which needs a Google service on a
 * device: only the members the app calls. The answer when Play services are there.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
