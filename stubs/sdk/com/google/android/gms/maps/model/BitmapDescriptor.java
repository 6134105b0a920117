// Stand-in for the Maps SDK's marker image (the SDK comes with Google Play services, which this
// machine lacks): the bitmap the stand-in renderer draws for a marker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
