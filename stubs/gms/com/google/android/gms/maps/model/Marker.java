/*
 * Stand-in for Google Play services (com.google.android.gms), which needs a Google service on a
 * device: only the members the app calls. A marker on the map, kept by the map until removed.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> onMap;
    private final LatLng position;
    private final String title;

    /** Puts a marker built from the options into the map's list of markers. */
    public Marker(List<Marker> onMap, MarkerOptions options) {
        this.onMap = onMap;
        this.position = options.getPosition();
        this.title = options.getTitle();
        onMap.add(this);
    }

    public void remove() {
        onMap.remove(this);
    }
}
