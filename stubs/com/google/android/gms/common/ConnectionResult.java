// Stand-in for the Google Play services API class ConnectionResult (Play services base), written
// for this app, because the real map needs the Play services app. Only the status codes the app
// checks, with their real values.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;

    private ConnectionResult() { }
}
