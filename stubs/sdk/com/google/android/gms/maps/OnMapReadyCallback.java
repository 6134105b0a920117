// Stand-in for the Maps SDK's map-ready callback (the SDK's renderer comes with Google Play
// services, which this machine lacks); MapView calls it with its GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
