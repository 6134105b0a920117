/*
 * Keeps one current FastFieldLocation, mLocation, which every source can replace: the launch
 * extras or form field value, saved state, a device fix, a map tap or a marker drag. setLocation
 * carries the previous map type over, redraws through showLocation and starts a background reverse
 * geocode that fills the address fields of that same object. showLocation does nothing until
 * onMapReady sets mMap, and onMapReady then draws whatever mLocation holds by then. In read-only
 * mode the save and current-location actions are hidden and the map cannot be edited.
 * saveAndFinish writes the location into the form field when one was found and returns the
 * launching intent.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.IntentCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sydadex.fastfield.databinding.ActivityLocationCaptureViewBinding;
import com.sydadex.fastfield.dialog.LocationCaptureInfoDialog;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.util.List;
import java.util.Locale;

/**
 * Shows a location on a map and lets the user pick another one (tap the map or drag the pin, or
 * take the device's current location); the check button returns it.
 * Callers:
 * - location picker field: extras fieldKey, parentFieldKey; the picked FastFieldLocation is set as
 *   the field's value and RESULT_OK carries fieldKey.
 * - tasks: extra locationViewerReadOnly (view only when true).
 * - data table records / asset scans: seed extra "location" (+ referenceKey, columnsForEdit,
 *   assetLocationFieldDisplayName), echoed back.
 * Every caller gets RESULT_OK with its launching extras plus "location".
 */
public class LocationCaptureViewActivity extends AppCompatActivity implements OnMapReadyCallback {

    private static final String TAG = "LocationCaptureViewActivity";
    private static final String LOCATION_KEY = "location";
    private static final String MAP_TYPE_STREET = "street";
    private static final String MAP_TYPE_SATELLITE = "satellite";
    /**
     * Zoom for the picker map. The lite cards on the asset record screen use 16.
     */
    private static final float DEFAULT_ZOOM = 17f;
    /**
     * Upper bound, in milliseconds, for the fresh fix request, which is 20 seconds.
     */
    private static final long CURRENT_LOCATION_TIMEOUT_MS = 20000;

    private ActivityLocationCaptureViewBinding mBinding;
    private GoogleMap mMap;
    private Marker mMarker;
    /**
     * Only this value is returned. The geocoder thread writes into whichever object was current
     * when it started.
     */
    private FastFieldLocation mLocation;
    /**
     * Set only for the form-field caller. When set, saving writes into it as well.
     */
    private Field mField;
    private String mFieldKey;
    private boolean mReadOnly = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.enableEdgeToEdge(getWindow());
        mBinding = ActivityLocationCaptureViewBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        Bundle extras = getIntent().getExtras();
        String title = null;
        if (extras != null) {
            mFieldKey = extras.getString("fieldKey");
            mReadOnly = extras.getBoolean("locationViewerReadOnly", false);
            // Seed location from any caller. For the form caller it is replaced by the field's
            // value when that value is a FastFieldLocation.
            mLocation = IntentCompat.getParcelableExtra(getIntent(), LOCATION_KEY, FastFieldLocation.class);
            title = extras.getString("assetLocationFieldDisplayName");

            // location picker field of the current form (sub-form field when parentFieldKey is set)
            if (mFieldKey != null && extras.containsKey("parentFieldKey")) {
                // With no current form, LibraryUtils handles the state. If it finishes the
                // activity, onCreate stops here.
                if (GlobalState.getInstance().currentForm == null) {
                    LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
                    if (isFinishing()) {
                        return;
                    }
                }
                String parentFieldKey = extras.getString("parentFieldKey");
                if (GlobalState.getInstance().currentForm != null) {
                    mField = parentFieldKey != null
                            ? GlobalState.getInstance().currentForm.getSubFormField(parentFieldKey, mFieldKey)
                            : GlobalState.getInstance().currentForm.getField(mFieldKey);
                }
                if (mField == null) {
                    Utilities.logError(TAG, "mField null in onCreate. Forcing logout.");
                    // result code that makes the caller force a logout
                    setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
                    finish();
                    return;
                }
                // A field value of any other type leaves the seed location from the extras in
                // place.
                if (mField.getValue() instanceof FastFieldLocation) {
                    mLocation = (FastFieldLocation) mField.getValue();
                }
                // A display name passed in the extras takes precedence over the field's own name.
                if (title == null) {
                    title = mField.getFieldName();
                }
            }
        }
        // Saved state overrides every launch source, so after a rotation the location picked
        // before it is kept.
        if (savedInstanceState != null && savedInstanceState.getParcelable(LOCATION_KEY) != null) {
            mLocation = savedInstanceState.getParcelable(LOCATION_KEY);
        }

        setSupportActionBar(mBinding.locationCaptureViewActivityToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // A null or blank title falls back to the generic location string.
        mBinding.locationCaptureViewActivityToolbar.setTitle(Utilities.stringIsBlank(title) ? getString(R.string.location) : title);
        mBinding.locationCaptureViewActivityToolbar.setTitleTextColor(Color.WHITE);

        ViewCompat.setOnApplyWindowInsetsListener(mBinding.locationCaptureViewActivityAppbar, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, v.getPaddingBottom());
            return insets;
        });
        // The bottom bar takes the bottom and side insets, mirroring the app bar above.
        ViewCompat.setOnApplyWindowInsetsListener(mBinding.activityLocationCaptureBottomBar, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, v.getPaddingTop(), systemBars.right, systemBars.bottom);
            return insets;
        });

        // The details item stays visible in read-only mode, so the address can still be viewed.
        if (mReadOnly) {
            mBinding.fabLocationSave.setVisibility(View.GONE);
            mBinding.activityLocationCaptureBottomNavigation.getMenu().findItem(R.id.menu_location_capture_current_location).setVisible(false);
        }
        mBinding.fabLocationSave.setOnClickListener(v -> saveAndFinish());
        mBinding.activityLocationCaptureBottomNavigation.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.menu_location_capture_current_location) {
                useDeviceLocation();
            } else if (id == R.id.menu_location_capture_details) {
                // Without a location, tapping details does nothing.
                if (mLocation != null) {
                    LocationCaptureInfoDialog.newInstance(mLocation).show(getSupportFragmentManager(), "locationCaptureInfoDialog");
                }
            }
            // no item stays selected: the items are actions
            return false;
        });

        // The warning is the only effect. Setup of the map continues either way.
        if (!Utilities.isNetworkAvailable()) {
            Toast.makeText(this, R.string.map_no_internet_no_display, Toast.LENGTH_LONG).show();
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_location);
        // After recreation the fragment manager already holds the map fragment, so a new one is
        // added only the first time.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.map_location, mapFragment).commit();
        }
        mapFragment.getMapAsync(this);

        // nothing to show yet: start from where the device is
        if (mLocation == null && !mReadOnly) {
            // A read-only viewer with no location gets an empty map and no device lookup.
            useDeviceLocation();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null location is not saved. The launch sources then decide again after recreation.
        if (mLocation != null) {
            outState.putParcelable(LOCATION_KEY, mLocation);
        }
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setZoomControlsEnabled(true);
        // The my-location dot is shown only with location permission. The built-in button is
        // turned off, and the bottom bar item moves to the device position instead.
        if (Utilities.permissionLocation(this)) {
            try {
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
            } catch (SecurityException e) {
                // If enabling fails, it is only logged and the map works without the dot.
                Utilities.logError(TAG, String.format("onMapReady - my location: %s", e.getMessage()));
            }
        }
        if (!mReadOnly) {
            // Map taps and marker drag ends both go through setPickedLocation, so they produce the
            // same kind of location.
            mMap.setOnMapClickListener(this::setPickedLocation);
            mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(@NonNull Marker marker) {
                }

                @Override
                public void onMarkerDrag(@NonNull Marker marker) {
                }

                @Override
                public void onMarkerDragEnd(@NonNull Marker marker) {
                    setPickedLocation(marker.getPosition());
                }
            });
        }
        // Draws whatever location arrived before the map was ready and moves the camera to it.
        showLocation(true);
    }

    // MARK: - Location

    /**
     * The device's current location (a fresh fix, else the last known one).
     */
    private void useDeviceLocation() {
        // Without location permission, the user sees a toast and the location does not change.
        if (!Utilities.permissionLocation(this)) {
            Toast.makeText(this, R.string.location_permissions_disabled_msg, Toast.LENGTH_LONG).show();
            return;
        }
        mBinding.activityLocationProgressBar.setVisibility(View.VISIBLE);
        GlobalState.getInstance().getCurrentLocation(CURRENT_LOCATION_TIMEOUT_MS).addOnCompleteListener(task -> {
            // The fix can arrive after the user has left. A finishing or destroyed activity
            // ignores it, progress bar included.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            mBinding.activityLocationProgressBar.setVisibility(View.GONE);
            // A failed or empty fix falls back to GlobalState's last known location. Only when
            // that is null too is the user told there is no location.
            Location location = task.isSuccessful() && task.getResult() != null ? task.getResult() : GlobalState.getInstance().getLocation();
            if (location == null) {
                Toast.makeText(this, R.string.no_location_service, Toast.LENGTH_LONG).show();
                return;
            }
            FastFieldLocation deviceLocation = new FastFieldLocation(location);
            // Device fixes are marked as not user-defined, while map picks are marked as
            // user-defined.
            deviceLocation.setUserDefinedLocation(false);
            setLocation(deviceLocation);
        });
    }

    private void setPickedLocation(LatLng latLng) {
        // The provider name only labels the location as a picked point.
        Location location = new Location("user");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        FastFieldLocation pickedLocation = new FastFieldLocation(location);
        pickedLocation.setUserDefinedLocation(true);
        setLocation(pickedLocation);
    }

    private void setLocation(FastFieldLocation location) {
        // The new location keeps the map type of the one it replaces, with street as the default
        // when there is none. A satellite view therefore stays satellite after each new pick.
        location.setSelectedMapType(mLocation != null && mLocation.getSelectedMapType() != null ? mLocation.getSelectedMapType() : MAP_TYPE_STREET);
        mLocation = location;
        showLocation(true);
        // The marker moves at once. The address arrives later and only updates the snippet.
        reverseGeocode(location);
    }

    /**
     * Fills the address parts of the location from the device geocoder (background thread).
     */
    private void reverseGeocode(FastFieldLocation location) {
        // On a device with no geocoder, locations keep empty address fields.
        if (!Geocoder.isPresent()) {
            return;
        }
        // getFromLocation blocks, so it runs on its own thread. The UI is touched only through
        // runOnUiThread.
        new Thread(() -> {
            try {
                // The lookup asks for at most one result.
                List<Address> addresses = new Geocoder(getApplicationContext(), Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    // getMaxAddressLineIndex is -1 when the address has no lines, and formatted is
                    // then null.
                    String formatted = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
                    // The same first line goes into both formattedAddress and address. The marker
                    // snippet reads formattedAddress.
                    location.setFormattedAddress(formatted);
                    location.setAddress(formatted);
                    location.setFeatureName(address.getFeatureName());
                    location.setSubThoroughfare(address.getSubThoroughfare());
                    location.setThoroughfare(address.getThoroughfare());
                    location.setSubLocality(address.getSubLocality());
                    location.setLocality(address.getLocality());
                    location.setSubAdminArea(address.getSubAdminArea());
                    location.setAdminArea(address.getAdminArea());
                    location.setPostalCode(address.getPostalCode());
                    location.setCountryCode(address.getCountryCode());
                    location.setCountryName(address.getCountryName());
                    location.setPhone(address.getPhone());
                    location.setPremises(address.getPremises());
                    location.setUrl(address.getUrl());
                    runOnUiThread(() -> {
                        // The redraw happens only if no newer location has replaced this one. A
                        // replaced object still gets its fields filled but is not drawn. The
                        // camera does not move.
                        if (!isFinishing() && !isDestroyed() && location == mLocation) {
                            showLocation(false);
                        }
                    });
                }
            } catch (Exception e) {
                // Geocoder failures are only logged, and the location stays usable without an
                // address.
                Utilities.logError(TAG, String.format("reverseGeocode: %s", e.getMessage()));
            }
        }).start();
    }

    // MARK: - Map

    private void showLocation(boolean moveCamera) {
        // Calls made before onMapReady do nothing, because onMapReady draws the location itself.
        if (mMap == null) {
            return;
        }
        // A map type of "satellite", in any letter case, gives hybrid imagery with labels, and
        // anything else, null included, gives the normal map. The type is applied even when there
        // is no location.
        mMap.setMapType(MAP_TYPE_SATELLITE.equalsIgnoreCase(mLocation != null ? mLocation.getSelectedMapType() : null)
                ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
        if (mLocation == null) {
            return;
        }
        LatLng latLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
        String snippet = mLocation.getFormattedAddress();
        // There is only one marker: it is created on the first draw and moved after that. Whether
        // it can be dragged is fixed when it is created.
        if (mMarker == null) {
            mMarker = mMap.addMarker(new MarkerOptions().position(latLng).draggable(!mReadOnly).snippet(snippet));
        } else {
            mMarker.setPosition(latLng);
            mMarker.setSnippet(snippet);
        }
        // The geocode redraw passes false here, so a view the user has panned stays where it is.
        if (moveCamera) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM));
        }
    }

    // MARK: - Result

    private void saveAndFinish() {
        // With nothing picked the activity finishes without setting a result, so the caller gets
        // the default RESULT_CANCELED.
        if (mLocation == null) {
            finish();
            return;
        }
        // the launching intent is returned, so the caller's own extras come back with the location
        Intent resultIntent = getIntent();
        resultIntent.putExtra(LOCATION_KEY, mLocation);
        if (mField != null) {
            // The form field is updated and flagged as modified before the caller handles the
            // result.
            mField.setValue(mLocation);
            mField.setModified(true);
            resultIntent.putExtra("fieldKey", mFieldKey);
        }
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes without setting a result, so any pick made here is discarded.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
