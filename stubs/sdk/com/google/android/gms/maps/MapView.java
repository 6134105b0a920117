// Stand-in for the Maps SDK's map view (its renderer comes with Google Play services, which this
// machine lacks): a plain renderer. It draws the map's polylines and markers in a Web Mercator
// projection around the camera on a plain background (light for a street map, dark for the other
// types) and hands gestures on as the SDK does: a tap to the map-click listener, a tap on a marker
// opens its info window (the adapter's view, else its title and snippet), a tap on that window goes
// to the info-window listener, and a long press then move on a draggable marker to the drag
// listener. A lite-mode map takes no gestures. getMapAsync calls back once the view exists.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

public class MapView extends FrameLayout {

    private static final float MAX_ZOOM = 21f;
    private static final int STREET = 0xffe8e4d8;
    private static final int SATELLITE = 0xff34402f;

    private final GoogleMap map = new GoogleMap(this);
    private final boolean liteMode;
    private final Paint line = new Paint();
    private final Runnable startDrag = this::startDrag;
    private Marker pressed;
    private Marker dragged;
    private float downX;
    private float downY;
    private float dragDx;
    private float dragDy;
    private boolean moved;
    private View infoWindow;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        liteMode = options != null && options.liteMode;
        setWillNotDraw(false);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(10f);
    }

    /** The map already exists: nothing is restored. */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Posts the callback from any thread with no check, unlike the Maps SDK, where this must
        // be called on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    // MARK: projection

    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private double worldSize(float zoom) {
        return 256 * getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    private PointF toScreen(LatLng point) {
        double size = worldSize(map.zoom());
        return new PointF((float) ((x(point.longitude) - x(map.target.longitude)) * size + getWidth() / 2f),
                (float) ((y(point.latitude) - y(map.target.latitude)) * size + getHeight() / 2f));
    }

    private LatLng fromScreen(float screenX, float screenY) {
        double size = worldSize(map.zoom());
        double worldX = x(map.target.longitude) + (screenX - getWidth() / 2f) / size;
        double worldY = y(map.target.latitude) + (screenY - getHeight() / 2f) / size;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY)))), worldX * 360 - 180);
    }

    float zoomToFit(LatLngBounds bounds, int padding) {
        double width = Math.abs(x(bounds.northeast.longitude) - x(bounds.southwest.longitude));
        double height = Math.abs(y(bounds.southwest.latitude) - y(bounds.northeast.latitude));
        double scale = Math.min((getWidth() - 2 * padding) / width, (getHeight() - 2 * padding) / height);
        double zoom = Math.log(scale / worldSize(0)) / Math.log(2);
        return zoom > MAX_ZOOM ? MAX_ZOOM : zoom > 0 ? (float) zoom : 0f;
    }

    // MARK: drawing

    @Override
    protected void onDraw(Canvas canvas) {
        // A flat colour stands in for the Maps SDK's tiles, so no streets, imagery or labels
        // appear for any map type.
        canvas.drawColor(map.mapType == GoogleMap.MAP_TYPE_NORMAL ? STREET : SATELLITE);
        for (PolylineOptions polyline : map.polylines) {
            List<LatLng> points = polyline.getPoints();
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                PointF point = toScreen(points.get(i));
                if (i == 0) {
                    path.moveTo(point.x, point.y);
                } else {
                    path.lineTo(point.x, point.y);
                }
            }
            line.setColor(polyline.getColor());
            canvas.drawPath(path, line);
        }
        for (Marker marker : map.markers) {
            marker.draw(canvas, toScreen(marker.getPosition()));
        }
    }

    // MARK: gestures

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (liteMode) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                moved = false;
                pressed = markerAt(x, y);
                if (pressed != null && pressed.isDraggable()) {
                    postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) {
                    dragged.setPosition(fromScreen(x + dragDx, y + dragDy));
                    if (map.onMarkerDrag != null) {
                        map.onMarkerDrag.onMarkerDrag(dragged);
                    }
                } else if (Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    // Moving past the touch slop only cancels the tap and the marker long press;
                    // the camera does not pan, and no gesture zooms, unlike the Maps SDK.
                    moved = true;
                    removeCallbacks(startDrag);
                }
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(startDrag);
                if (dragged != null) {
                    Marker marker = dragged;
                    dragged = null;
                    if (map.onMarkerDrag != null) {
                        map.onMarkerDrag.onMarkerDragEnd(marker);
                    }
                } else if (!moved) {
                    tap(x, y);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(startDrag);
                dragged = null;
                break;
            default:
                break;
        }
        return true;
    }

    private void startDrag() {
        dragged = pressed;
        PointF at = toScreen(dragged.getPosition());
        dragDx = at.x - downX;
        dragDy = at.y - downY;
        if (map.onMarkerDrag != null) {
            map.onMarkerDrag.onMarkerDragStart(dragged);
        }
    }

    private Marker markerAt(float x, float y) {
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker marker = map.markers.get(i);
            if (marker.iconBounds(toScreen(marker.getPosition())).contains(x, y)) {
                return marker;
            }
        }
        return null;
    }

    private void tap(float x, float y) {
        if (infoWindow != null) {
            removeView(infoWindow);
            infoWindow = null;
        }
        Marker marker = markerAt(x, y);
        if (marker != null) {
            // Only the info window opens and the camera stays put, unlike the Maps SDK's default,
            // which also moves the camera to the tapped marker.
            showInfoWindow(marker);
        } else if (map.onMapClick != null) {
            map.onMapClick.onMapClick(fromScreen(x, y));
        }
    }

    private void showInfoWindow(Marker marker) {
        GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
        View window = adapter != null ? adapter.getInfoWindow(marker) : null;
        if (window == null && adapter != null) {
            // Contents go on screen bare, without the default window frame the Maps SDK draws
            // around them.
            window = adapter.getInfoContents(marker);
        }
        if (window == null && (marker.getTitle() != null || marker.getSnippet() != null)) {
            TextView text = new TextView(getContext());
            text.setBackgroundColor(Color.WHITE);
            text.setTextColor(Color.BLACK);
            text.setPadding(16, 16, 16, 16);
            text.setText(marker.getTitle() == null ? marker.getSnippet()
                    : marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        if (window == null) {
            return;
        }
        if (window.getParent() instanceof ViewGroup) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        window.setOnClickListener(v -> {
            if (map.onInfoWindowClick != null) {
                map.onInfoWindowClick.onInfoWindowClick(marker);
            }
        });
        window.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        RectF icon = marker.iconBounds(toScreen(marker.getPosition()));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = Math.round(icon.centerX() - window.getMeasuredWidth() / 2f);
        params.topMargin = Math.round(icon.top - window.getMeasuredHeight());
        // The window is added as a live child view, unlike the Maps SDK, which shows a rendered
        // image of it, so its own widgets here still take touches.
        addView(window, params);
        infoWindow = window;
    }
}
