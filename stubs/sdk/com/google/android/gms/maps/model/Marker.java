// Stand-in for the Maps SDK's marker (the SDK comes with Google Play services, which this machine
// lacks): a marker on a stand-in map (GoogleMap/MapView, which create, draw and hit-test it through
// the constructor, iconBounds and draw).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import java.util.List;

public final class Marker {

    private final View map;
    private final List<Marker> markers;
    private final Bitmap icon;
    private final boolean draggable;
    private final float anchorU;
    private final float anchorV;
    private final String title;
    private LatLng position;
    private String snippet;

    public Marker(MarkerOptions options, View map, List<Marker> markers) {
        this.map = map;
        this.markers = markers;
        icon = (options.icon != null ? options.icon : BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).bitmap;
        draggable = options.draggable;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        title = options.title;
        position = options.position;
        snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        map.invalidate();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void remove() {
        markers.remove(this);
        map.invalidate();
    }

    /** Where the icon lies when the position is at the given screen point. */
    public RectF iconBounds(PointF at) {
        float left = at.x - anchorU * icon.getWidth();
        float top = at.y - anchorV * icon.getHeight();
        return new RectF(left, top, left + icon.getWidth(), top + icon.getHeight());
    }

    public void draw(Canvas canvas, PointF at) {
        RectF bounds = iconBounds(at);
        canvas.drawBitmap(icon, bounds.left, bounds.top, null);
    }
}
