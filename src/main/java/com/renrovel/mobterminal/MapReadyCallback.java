/*
 * Configures the map when the Maps SDK delivers it. It stores the map on the activity and routes
 * marker, click, long-click and camera events to the activity. It then applies top padding, the
 * map type and the area drawing taken from the activity's mapSettings. Finally it installs the
 * activity's info window adapter and click handler, plus a hook that calls onMapFullyLoaded once
 * the map has finished loading.
 */
package com.renrovel.mobterminal;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

final class MapReadyCallback implements OnMapReadyCallback {
    final page1_activity activity;

    MapReadyCallback(page1_activity p) {
        this.activity = p;
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        // This is stored first because every later step, including the static helpers, reaches the
        // map through this activity field.
        this.activity.map = googleMap;
        this.activity.map.getUiSettings().setMapToolbarEnabled(false);
        this.activity.map.getUiSettings().setZoomControlsEnabled(true);
        this.activity.map.setOnMarkerClickListener(this.activity);
        this.activity.map.setOnMapClickListener(this.activity);
        this.activity.map.setOnMapLongClickListener(this.activity);
        this.activity.map.setOnCameraMoveStartedListener(this.activity);
        this.activity.map.setOnCameraIdleListener(this.activity);
        this.activity.map.setPadding(0, TerminalUtils.scaleForFont(50), 0, 0);
        TerminalUtils.applyMapType(this.activity.map, this.activity.mapSettings.mapType);
        page1_activity.drawAreas(this.activity, this.activity.mapSettings.areasMode);
        page1_activity.setupMapUi(this.activity);
        this.activity.map.setInfoWindowAdapter(this.activity.new MarkerInfoAdapter());
        this.activity.map.setOnInfoWindowClickListener(this.activity.new InfoWindowClickListener());
        this.activity.map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public final void onMapLoaded() {
                page1_activity.onMapFullyLoaded(MapReadyCallback.this.activity);
            }
        });
    }
}
