// Stand-in for the Google Maps Android API class PolylineOptions (Play services maps), written
// for this app, because the real map needs the Play services app.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Settings for GoogleMap.addPolyline. Defaults: black, 10 px wide. */
public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    int color = 0xFF000000;
    float width = 10f;

    public PolylineOptions() { }

    public PolylineOptions add(LatLng point) { points.add(point); return this; }
    public PolylineOptions color(int color) { this.color = color; return this; }
    public PolylineOptions width(float width) { this.width = width; return this; }

    /** Accepted for the callers; the stand-in always draws straight segments in its projection. */
    public PolylineOptions geodesic(boolean geodesic) { return this; }
}
