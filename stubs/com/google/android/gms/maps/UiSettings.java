// Stand-in for the Google Maps Android API class UiSettings (Play services maps), written for this
// app, because the real map needs the Play services app.
package com.google.android.gms.maps;

/** Accepted for the callers: the stand-in map draws no zoom buttons or map toolbar. */
public final class UiSettings {
    UiSettings() { }

    public void setZoomControlsEnabled(boolean enabled) { }
    public void setMapToolbarEnabled(boolean enabled) { }
}
