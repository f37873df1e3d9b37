/*
 * Stand-in for Google Play services (com.google.android.gms), which needs a Google service on a
 * device: only the members the app calls. A polygon on the map, kept by the map until removed.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<Polygon> onMap;
    private final List<LatLng> points;
    private final boolean clickable;
    private int fillColor;
    private int strokeColor;
    private Object tag;

    /** Puts a polygon built from the options into the map's list of polygons. */
    public Polygon(List<Polygon> onMap, PolygonOptions options) {
        this.onMap = onMap;
        this.points = new ArrayList<>(options.getPoints());
        this.clickable = options.isClickable();
        this.fillColor = options.getFillColor();
        this.strokeColor = options.getStrokeColor();
        onMap.add(this);
    }

    public void remove() {
        onMap.remove(this);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    /** Whether a tap at this position hits the polygon (only clickable polygons take taps). */
    public boolean takesTapAt(LatLng p) {
        boolean inside = false;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            LatLng a = points.get(i), b = points.get(j);
            if ((a.latitude > p.latitude) != (b.latitude > p.latitude)
                    && p.longitude < (b.longitude - a.longitude) * (p.latitude - a.latitude)
                    / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside;
            }
        }
        return clickable && inside;
    }
}
