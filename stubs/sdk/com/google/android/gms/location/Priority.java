// Stand-in for Google Play services' fused location priorities (Play services is a device app this
// machine lacks); FusedLocationProviderClient always takes the most accurate enabled provider.
package com.google.android.gms.location;

public final class Priority {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {
    }
}
