// Stand-in for the Maps SDK's UI settings (the SDK's renderer comes with Google Play services, which
// this machine lacks). The stand-in renderer draws no controls; the settings are kept as set.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControlsEnabled;
    private boolean myLocationButtonEnabled = true;
    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }
}
