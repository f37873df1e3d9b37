/*
 * Stand-in for Google Play services (com.google.android.gms), which needs a Google service on a
 * device: only the members the app calls. The location settings after the user fixed them.
 */
package com.google.android.gms.location;

import android.content.Intent;

public final class LocationSettingsStates {
    private LocationSettingsStates() {
    }

    /** The stand-in's settings check always passes, so no screen ever returns settings states. */
    public static LocationSettingsStates fromIntent(Intent intent) {
        return null;
    }
}
