// Stand-in for Google Play services' fused location result (Play services is a device app this
// machine lacks): one fix from the platform's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {

    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
