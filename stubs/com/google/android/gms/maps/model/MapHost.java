// Part of the stand-in for the Google Maps Android API (Play services maps), written for this app,
// because the real map needs the Play services app. This interface has no counterpart in the real
// API: it is how markers and shapes tell the GoogleMap that owns them about changes.
package com.google.android.gms.maps.model;

public interface MapHost {
    /** Something drawn changed; redraw the map. */
    void invalidate();
    /** The marker, polyline or polygon was removed from the map. */
    void remove(Object shape);
    /** Shows the marker's info window (closing any other), or closes it when it is the one shown. */
    void showInfoWindow(Marker marker, boolean show);
    boolean isInfoWindowShown(Marker marker);
}
