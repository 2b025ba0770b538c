// Stand-in for the Google Maps Android API class CameraPosition (Play services maps), written for
// this app, because the real map needs the Play services app.
package com.google.android.gms.maps.model;

/** Where the camera looks: the target at the centre of the map and the web-map zoom level. */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        // A null target is kept; the Maps API throws.
        return new CameraPosition(target, zoom);
    }
}
