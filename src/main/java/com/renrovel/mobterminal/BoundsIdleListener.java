/*
 * When the map camera goes idle, fits the view to the rectangle spanned by two fixed corner
 * points. It then gives idle handling back to the activity, so this fit happens only on the idle
 * where this listener is installed.
 */
package com.renrovel.mobterminal;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

final class BoundsIdleListener implements GoogleMap.OnCameraIdleListener {
    final page1_activity activity;

    BoundsIdleListener(page1_activity p) {
        this.activity = p;
    }

    @Override
    public final void onCameraIdle() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(54.150292d, 13.760953d));
        builder.include(new LatLng(48.793205d, 24.395719d));
        // The 20 is padding in pixels, keeping the rectangle's edges off the map view's border.
        this.activity.map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 20));
        this.activity.map.setOnCameraIdleListener(this.activity);
    }
}
