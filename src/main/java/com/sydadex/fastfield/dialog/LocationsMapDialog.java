/*
 * Shows a full-window, non-cancelable dialog with a Google map holding one numbered pin per list
 * entry that has coordinates. onStart finds or adds a child SupportMapFragment in the R.id.map
 * container and requests the map. onMapReady then adds the pins and fits the camera around them.
 * It also installs a custom info window and turns on the my-location layer when fine location
 * permission is held. Tapping an info window opens an external map for that point. The Close
 * button and the back key both remove the child map fragment. The pin list is supplied only
 * through the constructor.
 */
package com.sydadex.fastfield.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.model.MapDetail;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.MappingUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.util.List;

public class LocationsMapDialog extends DialogFragment
        implements OnMapReadyCallback,
        GoogleMap.OnInfoWindowClickListener {
    private static final String TAG = "LocationsMapDialog";

    /**
     * Set only by the one-argument constructor. It stays null after recreation through the no-arg
     * constructor, which createMapPins treats as having no pins.
     */
    private  List<MapDetail> mMapDetailList;

    public LocationsMapDialog(List<MapDetail> mapDetailList) {
        this.mMapDetailList = mapDetailList;
    }

    public LocationsMapDialog() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        @SuppressLint("InflateParams")
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // Because the dialog is not cancelable, the super call does not close it. This override
        // removes the map fragment and dismisses explicitly, unless the activity is finishing or
        // destroyed.
        AlertDialog dialog = new AlertDialog(getActivity(), this.getTheme()) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();

                removeFragment();
                if (getActivity() != null &&
                        !(getActivity().isFinishing() || getActivity().isDestroyed())) {
                    dismiss();
                }
            }
        };
        dialog.setTitle(R.string.task_locations);
        dialog.setCancelable(false);

        // The layout must contain the R.id.map container that onStart fills with the map fragment.
        dialog.setView(inflater.inflate(R.layout.dialog_locations_map, null));

        // AlertDialog closes itself after a button click, so this handler only needs to remove the
        // child map fragment.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                GlobalState.getInstance().getString(R.string.close_uc), (dialog1, which) -> removeFragment());

        // Builds the dialog's views now instead of waiting for the first show.
        dialog.create();

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A map fragment restored after recreation is reused; otherwise a new one is added.
        // commitNow attaches it before getMapAsync is called.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.map, mapFragment).commitNow();
        }
        // onMapReady is called later, once the map is ready.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // Setting both dimensions to MATCH_PARENT makes the dialog fill the screen. This is
            // done in onResume, once the dialog window exists.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setAttributes(params);
        }
    }

    private void removeFragment() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.map);

        if (fragment != null) {
            // commitAllowingStateLoss does not throw if the host's state has already been saved,
            // which can happen on back presses and button clicks.
            getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        // Info window taps go to onInfoWindowClick, which opens directions.
        googleMap.setOnInfoWindowClickListener(this);

        LatLngBounds bounds = createMapPins(googleMap);
        googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

        // 30 dp of padding around the bounds; for example, at a density of 3 this is 90 px.
        int padding = Math.round(ImageUtils.convertDpToPixel(30f));

        // Bounds are null when no pin was added, and the camera then keeps its default position.
        if (bounds != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
        }

        enableMyLocation(googleMap);
    }

    private LatLngBounds createMapPins(GoogleMap googleMap) {
        LatLngBounds bounds = null;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if (mMapDetailList != null && !mMapDetailList.isEmpty()) {
            // The counter advances for every list entry, including null entries and entries
            // without coordinates, so a pin's label is its 1-based list position. For example,
            // entries A, one without coordinates, and C give pins labelled "1" and "3".
            int locationNumber = 1;

            for (MapDetail detail : mMapDetailList) {
                if (detail != null && detail.getLocation() != null) {
                    if (detail.getLocation().getLatitude() != null &&
                            detail.getLocation().getLongitude() != null) {
                        try {
                            // An exception on one entry is logged, and that pin is skipped without
                            // stopping the loop.
                            LatLng latLng = new LatLng(detail.getLocation().getLatitude(), detail.getLocation().getLongitude());

                            googleMap.addMarker(new MarkerOptions()
                                    .position(latLng)
                                    .title(detail.getLocation().getAddress())
                                    .snippet(!Utilities.stringIsBlank(detail.getSnippet()) ?
                                            String.format("%s\n%s", detail.getSnippet(), getString(R.string.click_for_directions)) :
                                            getString(R.string.click_for_directions))
                                    .icon(BitmapDescriptorFactory.fromBitmap(ImageUtils.writeTextOnDrawable(getContext(), R.drawable.map_pin, Integer.toString(locationNumber), 15f, 2,1f))));

                            builder.include(latLng);
                        } catch (Exception e) {
                            Utilities.logError(TAG, String.format("createMapPins: %s", e.getMessage()));
                        }
                    }
                }

                locationNumber++;
            }
        }

        try {
            // LatLngBounds.Builder.build throws IllegalStateException when no point was included;
            // the exception is caught and bounds stays null.
            bounds = builder.build();
        }
        catch (Exception e) {
            Utilities.logInfo(TAG, String.format("createMapPins - Error, likely no Lat/Lon values included: %s", e.getMessage()));
        }

        return bounds;
    }

    @Override
    public void onInfoWindowClick(@NonNull Marker marker) {
        // The tapped marker's position is handed to launchMapIntent as the destination.
        LatLng latLng = marker.getPosition();
        if (getActivity() != null && !getActivity().isFinishing()) {
            MappingUtils.launchMapIntent(getActivity(), latLng.latitude, latLng.longitude);
        }

    }

    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        /**
         * A single view is reused for every marker and rendered again on each getInfoWindow call.
         */
        private final View mWindow = getLayoutInflater().inflate(R.layout.map_custom_info_window, null);

        @Override
        public View getInfoWindow(@NonNull Marker marker) {
            render(marker, mWindow);
            return mWindow;
        }

        @Override
        public View getInfoContents(@NonNull Marker marker) {
            // Never consulted by the map, because getInfoWindow always returns a view.
            return null;
        }

        /* Renders the custom info window view */
        private void render(@NonNull Marker marker, View view) {
            String title = marker.getTitle();
            LatLng latLng = marker.getPosition();

            TextView tvTitle = view.findViewById(R.id.map_custom_info_title);
            if (!Utilities.stringIsBlank(title)) {
                tvTitle.setText(title);
            } else {
                // No title on the marker, so display the lat/lon for the position
                tvTitle.setText(String.format("Lat, Lon: %s, %s", latLng.latitude, latLng.longitude));
            }

            String snippet = marker.getSnippet();
            TextView tvSnippet = view.findViewById(R.id.map_custom_info_snippet);

            if (!Utilities.stringIsBlank (snippet)) {
                tvSnippet.setText(snippet);
            } else {
                // Cleared explicitly because the shared view would otherwise keep the previous
                // marker's snippet.
                tvSnippet.setText("");
            }
        }
    }

    // Enables the My Location layer if the fine location permission has been granted.
    private void enableMyLocation(GoogleMap map) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            int permission = ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION);

            // Without fine location permission the my-location layer stays off; enabling it then
            // would throw a SecurityException.
            if (permission == PackageManager.PERMISSION_GRANTED) {
                // Access to the location has been granted to the app.
                if (map != null) {
                    map.setMyLocationEnabled(true);
                }
            }
        }
    }
}
