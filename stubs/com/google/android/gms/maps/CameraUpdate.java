// Stand-in for the Google Maps Android API class CameraUpdate (Play services maps), written for
// this app, because the real map needs the Play services app.
package com.google.android.gms.maps;

import android.graphics.Rect;
import com.google.android.gms.maps.model.CameraPosition;

/** A camera change made by CameraUpdateFactory, applied by GoogleMap.moveCamera / animateCamera. */
public final class CameraUpdate {
    /** Computes the new camera from the current one, the map view's size and the map padding. */
    interface Move { CameraPosition apply(CameraPosition current, int width, int height, Rect padding); }

    final Move move;
    /** True when the update depends on the view size, so the map waits for its first layout. */
    final boolean needsSize;

    CameraUpdate(boolean needsSize, Move move) {
        this.needsSize = needsSize;
        this.move = move;
    }
}
