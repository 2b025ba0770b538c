// Stand-in for the Google Maps Android API interface OnMapReadyCallback (Play services maps),
// written for this app, because the real map needs the Play services app.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    /** Called on the main thread with the map, once the map fragment has its view. */
    void onMapReady(GoogleMap googleMap);
}
