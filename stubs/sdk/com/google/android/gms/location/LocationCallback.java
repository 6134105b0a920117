// Stand-in for Google Play services' fused location callback (Play services is a device app this
// machine lacks): FusedLocationProviderClient calls it with each platform fix.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
