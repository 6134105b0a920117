// Stand-in for Google Play services' fused location entry point (Play services is a device app this
// machine lacks): hands out a client that answers from the platform's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
