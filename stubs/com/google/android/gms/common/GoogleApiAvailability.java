// Stand-in for the Google Play services API class GoogleApiAvailability (Play services base),
// written for this app, because the real map needs the Play services app.
package com.google.android.gms.common;

import android.content.Context;

public final class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() { }

    public static GoogleApiAvailability getInstance() { return INSTANCE; }

    /** Always SUCCESS: the stand-in map is part of the app, so the service is always present. */
    public int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }
}
