// Stand-in for the Google Maps Android API class MarkerOptions (Play services maps), written for
// this app, because the real map needs the Play services app.
package com.google.android.gms.maps.model;

/** Settings for GoogleMap.addMarker. Without an icon a red dot is drawn; the default anchor is the icon's bottom centre. */
public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    float anchorU = 0.5f;
    float anchorV = 1.0f;

    public MarkerOptions() { }

    /**
     * A null position is kept; the Maps API throws.
     */
    public MarkerOptions position(LatLng position) { this.position = position; return this; }
    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }

    /** (u, v) is the point of the icon put on the position, in fractions of its width and height. */
    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }
}
