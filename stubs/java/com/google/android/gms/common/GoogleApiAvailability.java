// Stand-in for Play services' availability check: the stand-in services are always available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() { return instance; }

    public int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }
}
