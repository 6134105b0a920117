// Stand-in for the Maps SDK's initialisation callback (the SDK's renderer comes with Google Play
// services, which this machine lacks); MapsInitializer calls it.
package com.google.android.gms.maps;

public interface OnMapsSdkInitializedCallback {
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
