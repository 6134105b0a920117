// Stand-in for the Maps SDK's marker image factory (the SDK comes with Google Play services, which
// this machine lacks): the default marker is a plain dot of the given hue.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class BitmapDescriptorFactory {

    public static final float HUE_RED = 0f;
    public static final float HUE_AZURE = 210f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        int size = Math.round(24 * Resources.getSystem().getDisplayMetrics().density);
        Bitmap dot = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.HSVToColor(new float[]{hue, 1f, 1f}));
        new Canvas(dot).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return new BitmapDescriptor(dot);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
