// Stand-in for the Google Maps Android API class PolygonOptions (Play services maps), written for
// this app, because the real map needs the Play services app.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Settings for GoogleMap.addPolygon. Defaults: no fill, black outline 10 px wide. */
public final class PolygonOptions {
    final List<LatLng> points = new ArrayList<>();
    int fillColor = 0;
    int strokeColor = 0xFF000000;
    float strokeWidth = 10f;

    public PolygonOptions() { }

    public PolygonOptions add(LatLng point) { points.add(point); return this; }
    public PolygonOptions fillColor(int color) { fillColor = color; return this; }
    public PolygonOptions strokeColor(int color) { strokeColor = color; return this; }
    public PolygonOptions strokeWidth(float width) { strokeWidth = width; return this; }

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) this.points.add(point);
        return this;
    }

    PolygonOptions copy() {
        return new PolygonOptions().addAll(points).fillColor(fillColor).strokeColor(strokeColor).strokeWidth(strokeWidth);
    }
}
