// Stand-in for the Google Maps Android API class BitmapDescriptorFactory (Play services maps),
// written for this app, because the real map needs the Play services app.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() { }

    /** The bitmap is used as it is, one bitmap pixel per screen pixel. */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) throw new NullPointerException("image must not be null");
        return new BitmapDescriptor(image);
    }
}
