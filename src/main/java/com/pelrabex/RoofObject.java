package com.pelrabex;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * One roof (or forbidden area, or perspective wall) drawn on the map: a closed ring of corners,
 * the last entry of the list being the same corner as the first.
 */
class RoofObject {

    private final List<RoofCorner> corners = new ArrayList<>();

    RoofObject() {
    }

    /** The live ring of corners, closing entry included. */
    List<RoofCorner> getList() {
        return corners;
    }

    /** Appends a corner, keeping the ring closed. */
    void add(RoofCorner corner) {
        if (corners.isEmpty()) {
            corners.add(corner);
            corners.add(corner);
        } else {
            corners.add(corners.size() - 1, corner);
        }
    }

    /** Removes the last added corner, keeping the ring closed. */
    void undo() {
        if (corners.size() > 2) {
            corners.remove(corners.size() - 2);
        }
    }

    int howManyCorners() {
        return Math.max(0, corners.size() - 1);
    }

    List<LatLng> getLatLngPath() {
        List<LatLng> path = new ArrayList<>();
        for (int i = 0; i < howManyCorners(); i++) {
            path.add(corners.get(i).getPos());
        }
        return path;
    }

    /** How many more corners need an entered altitude before the roof plane can be fitted. */
    int altsMissingForTilt(boolean isFlat) {
        int needed = isFlat ? 1 : 3;
        int entered = 0;
        for (int i = 0; i < howManyCorners(); i++) {
            if (corners.get(i).hasAltitude()) {
                entered++;
            }
        }
        return Math.max(0, needed - entered);
    }
}
