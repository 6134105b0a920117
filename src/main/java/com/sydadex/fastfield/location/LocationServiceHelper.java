package com.sydadex.fastfield.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.utility.Utilities;

/**
 * The form screen's device location: fused location updates while a form is open (started in
 * onResume, stopped by destroy when the form closes); getLocationObject gives the latest fix.
 */
public class LocationServiceHelper {
    private static final String TAG = "LocationServiceHelper";

    private static LocationServiceHelper sInstance;

    private final Context mContext;
    private final FusedLocationProviderClient mFusedLocationClient;
    private final LocationRequest mLocationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000)
            .setWaitForAccurateLocation(false)
            .setMinUpdateIntervalMillis(5000)
            .build();
    private Location mLastLocation;
    private boolean mUpdatesActive = false;

    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            Location location = locationResult.getLastLocation();
            if (location != null) {
                mLastLocation = location;
            }
        }
    };

    private LocationServiceHelper(Context context) {
        mContext = context.getApplicationContext();
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
    }

    public static synchronized LocationServiceHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocationServiceHelper(context);
        }
        return sInstance;
    }

    /**
     * Starts location updates (once; again after destroy) when a location permission is granted.
     */
    @SuppressLint("MissingPermission")
    public void onResume() {
        if (mUpdatesActive || !hasPermission()) {
            return;
        }
        try {
            mFusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                if (location != null && mLastLocation == null) {
                    mLastLocation = location;
                }
            });
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper());
            mUpdatesActive = true;
        } catch (Exception e) {
            Utilities.logError(TAG, String.format("onResume - could not start location updates: %s", e.getMessage()));
        }
    }

    /**
     * The latest device location, or null when none is known yet.
     */
    public FastFieldLocation getLocationObject() {
        if (mLastLocation == null) {
            return null;
        }
        return new FastFieldLocation(mLastLocation);
    }

    /**
     * Stops the updates and drops the instance (form closed).
     */
    public static synchronized void destroy() {
        if (sInstance != null) {
            sInstance.mFusedLocationClient.removeLocationUpdates(sInstance.mLocationCallback);
            sInstance.mUpdatesActive = false;
            sInstance = null;
        }
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
