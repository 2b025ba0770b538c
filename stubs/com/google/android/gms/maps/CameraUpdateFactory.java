// Stand-in for the Google Maps Android API class CameraUpdateFactory (Play services maps), written
// for this app, because the real map needs the Play services app.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() { }

    /** Centres on the point, keeping the zoom. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(false, (current, w, h, pad) -> CameraPosition.fromLatLngZoom(latLng, current.zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(false, (current, w, h, pad) -> CameraPosition.fromLatLngZoom(latLng, zoom));
    }

    /** Keeps the centre, changes the zoom. */
    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(false, (current, w, h, pad) -> CameraPosition.fromLatLngZoom(current.target, zoom));
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit in the view, inside the
     * map padding and {@code padding} pixels on every side (Web-Mercator projection).
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(true, (current, w, h, pad) -> {
            double west = GoogleMap.worldX(bounds.southwest.longitude);
            double east = GoogleMap.worldX(bounds.northeast.longitude);
            if (east < west) east += 1.0; // the bounds cross the antimeridian
            double north = GoogleMap.worldY(bounds.northeast.latitude);
            double south = GoogleMap.worldY(bounds.southwest.latitude);
            double fitWidth = Math.max(1, w - pad.left - pad.right - 2 * padding);
            double fitHeight = Math.max(1, h - pad.top - pad.bottom - 2 * padding);
            // 256 * 2^zoom pixels span the world, so a span s (in world units) fits at log2(fit / (256 s)).
            // A single point gives an infinite zoom, which the map clamps to its maximum.
            double zoom = Math.min(log2(fitWidth / (256 * (east - west))), log2(fitHeight / (256 * (south - north))));
            return CameraPosition.fromLatLngZoom(GoogleMap.fromWorld((west + east) / 2, (north + south) / 2), (float) zoom);
        });
    }

    private static double log2(double value) { return Math.log(value) / Math.log(2); }
}
