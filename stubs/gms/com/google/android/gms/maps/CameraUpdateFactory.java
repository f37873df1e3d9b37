/*
 * Stand-in for Google Play services (com.google.android.gms), which needs a Google service on a
 * device: only the members the app calls. Builds camera changes.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, Projection screen) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return newCameraPosition(CameraPosition.fromLatLngZoom(target, zoom));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, Projection screen) {
                return CameraPosition.fromLatLngZoom(current.target, zoom);
            }
        };
    }

    /** Centres the bounds and zooms so that they fill the screen less padding pixels on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, Projection screen) {
                // Worked out against the whole display's size from getProjection, and it never
                // throws; the real update needs the map view laid out and throws
                // IllegalStateException if it is applied before then.
                double west = Projection.worldX(bounds.southwest.longitude);
                double east = Projection.worldX(bounds.northeast.longitude);
                double north = Projection.worldY(bounds.northeast.latitude);
                double south = Projection.worldY(bounds.southwest.latitude);
                double scale = Math.min((screen.width - 2.0 * padding) / Math.max(east - west, 1e-12),
                        (screen.height - 2.0 * padding) / Math.max(south - north, 1e-12));
                float zoom = (float) (Math.log(scale / screen.tilePixels()) / Math.log(2));
                return CameraPosition.fromLatLngZoom(
                        Projection.latLng((west + east) / 2, (north + south) / 2), zoom);
            }
        };
    }
}
