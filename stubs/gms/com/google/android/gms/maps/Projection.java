/*
 * Stand-in for Google Play services (com.google.android.gms), which needs a Google service on a
 * device: only the members the app calls. Web Mercator projection of a north-up camera onto a screen of the display's size.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    final CameraPosition camera;
    final int width;
    final int height;
    private final float density;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(fromPixel(0, height), fromPixel(width, height),
                fromPixel(0, 0), fromPixel(width, 0));
    }

    /** The position under a screen pixel. */
    LatLng fromPixel(float x, float y) {
        double worldPixels = tilePixels() * Math.pow(2, camera.zoom);
        return latLng(worldX(camera.target.longitude) + (x - width / 2.0) / worldPixels,
                worldY(camera.target.latitude) + (y - height / 2.0) / worldPixels);
    }

    /** Screen pixels across the whole world at zoom 0. */
    double tilePixels() {
        return 256.0 * density;
    }

    /** 0 at 180° W, 1 at 180° E. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** 0 at the top of the Mercator square, 1 at its bottom. */
    static double worldY(double latitude) {
        double phi = Math.toRadians(latitude);
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI);
    }

    static LatLng latLng(double worldX, double worldY) {
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
        return new LatLng(latitude, worldX * 360.0 - 180.0);
    }
}
