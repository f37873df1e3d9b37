package com.pelrabex;

import com.google.android.gms.maps.model.LatLng;

/**
 * A corner of a roof drawn on the map with its altitude; only altitudes the user entered define
 * the roof's orientation.
 */
class RoofCorner {

    private final LatLng pos;
    private double altitude;
    private boolean definesRoofOrientation = false;

    RoofCorner(LatLng pos, double altitude) {
        this.pos = pos;
        this.altitude = altitude;
    }

    LatLng getPos() {
        return pos;
    }

    double getAltitude() {
        return altitude;
    }

    void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    boolean hasAltitude() {
        return definesRoofOrientation;
    }

    void setDefinesRoofOrientation(boolean definesRoofOrientation) {
        this.definesRoofOrientation = definesRoofOrientation;
    }

    boolean getDefinesRoofOrientation() {
        return definesRoofOrientation;
    }
}
