// Stand-in for the Maps SDK initializer (its renderer comes with Google Play services, which this
// machine lacks): the plain stand-in renderer (MapView) is always there, so initialisation succeeds
// and the callback gets the renderer asked for.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    public enum Renderer { LEGACY, LATEST }

    private MapsInitializer() {
    }

    public static int initialize(Context context, Renderer preferredRenderer, OnMapsSdkInitializedCallback callback) {
        Renderer renderer = preferredRenderer != null ? preferredRenderer : Renderer.LATEST;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapsSdkInitialized(renderer));
        }
        return ConnectionResult.SUCCESS;
    }
}
