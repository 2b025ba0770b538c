package com.renrovel.mobterminal;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * Takes the map when it is ready: applies the stored map type, hands the map's listeners to the
 * activity, then shows the ride with its markers and summary.
 */
final class RidesMapReadyCallback implements OnMapReadyCallback {
    final rides_map_activity activity;

    RidesMapReadyCallback(rides_map_activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        // The map is stored on the activity before the camera and summary steps below run.
        activity.map = googleMap;
        TerminalUtils.applyMapType(googleMap, activity.mapSettings.mapType);
        googleMap.setOnCameraMoveStartedListener(activity);
        googleMap.setOnMarkerClickListener(activity);
        googleMap.setOnInfoWindowCloseListener(activity);
        googleMap.setInfoWindowAdapter(activity.new CalloutAdapter((byte) 0));
        // The camera is set up before the summary is shown. SummaryShownTask later brings the
        // start marker into view.
        rides_map_activity.setupInitialCamera(activity);
        rides_map_activity.showRideSummary(activity);
    }
}
