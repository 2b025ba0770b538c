// Stand-in for the Google Maps Android API class BitmapDescriptor (Play services maps), written
// for this app, because the real map needs the Play services app.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** An opaque marker image; made by BitmapDescriptorFactory. */
public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
