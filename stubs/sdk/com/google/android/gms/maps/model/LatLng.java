// Stand-in for the Maps SDK's point type (the SDK comes with Google Play services, which this machine
// lacks); maps-utils' PolyUtil builds these too.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
