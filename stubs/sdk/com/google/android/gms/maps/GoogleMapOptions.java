// Stand-in for the Maps SDK's map options (the SDK's renderer comes with Google Play services, which
// this machine lacks): a lite-mode map shows its content and takes no gestures.
package com.google.android.gms.maps;

public final class GoogleMapOptions {

    boolean liteMode;

    public GoogleMapOptions liteMode(boolean enabled) {
        liteMode = enabled;
        return this;
    }
}
