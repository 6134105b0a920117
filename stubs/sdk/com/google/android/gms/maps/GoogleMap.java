// Stand-in for the Maps SDK's map (its renderer comes with Google Play services, which this machine
// lacks): it keeps the markers, polylines, camera, map type, settings and listeners the app gives
// it; its MapView draws them and hands gestures to the listeners.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    final List<PolylineOptions> polylines = new ArrayList<>();
    int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    LatLng target = new LatLng(0, 0);
    private float zoom = 2f;
    private LatLngBounds fit;
    private int fitPadding;
    OnMapClickListener onMapClick;
    OnMarkerDragListener onMarkerDrag;
    OnInfoWindowClickListener onInfoWindowClick;
    InfoWindowAdapter infoWindowAdapter;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stores the flag: no location layer is drawn and no permission is checked, unlike
        // the Maps SDK, which throws SecurityException without location permission.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClick = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDrag = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClick = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, view, markers);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /**
     * Returns nothing here, unlike the Maps SDK, which returns the Polyline it adds.
     */
    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        zoom = zoom();
        if (update.bounds != null) {
            fit = update.bounds;
            fitPadding = update.padding;
            target = new LatLng((fit.southwest.latitude + fit.northeast.latitude) / 2, (fit.southwest.longitude + fit.northeast.longitude) / 2);
        } else {
            fit = null;
            target = update.target;
            if (!Float.isNaN(update.zoom)) {
                zoom = update.zoom;
            }
        }
        view.invalidate();
    }

    /** Moves at once: the stand-in renderer does not animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** The camera's zoom; bounds to fit are fitted once the view has a size. */
    float zoom() {
        // Bounds set before layout wait until the view has a size, unlike the Maps SDK, where
        // newLatLngBounds on a map with no size yet throws IllegalStateException.
        if (fit != null && view.getWidth() > 0 && view.getHeight() > 0) {
            zoom = view.zoomToFit(fit, fitPadding);
            fit = null;
        }
        return zoom;
    }
}
