package com.sydadex.fastfield.location;

import android.content.Context;
import android.location.Location;

import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

/**
 * The form screen's device location: keeps the app's fused location updates (GlobalState) running
 * while a form is open; getLocationObject gives the latest fix, destroy stops the updates when the
 * form closes.
 */
public class LocationServiceHelper {

    private static LocationServiceHelper sInstance;

    private final Context mContext;

    private LocationServiceHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized LocationServiceHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocationServiceHelper(context);
        }
        return sInstance;
    }

    /**
     * Starts the location updates when a location permission is granted (no-op while running).
     */
    public void onResume() {
        if (Utilities.permissionLocation(mContext)) {
            GlobalState.getInstance().startLocationUpdates();
        }
    }

    /**
     * The latest device location, or null when none is known yet.
     */
    public FastFieldLocation getLocationObject() {
        Location location = GlobalState.getInstance().getLocation();
        return location != null ? new FastFieldLocation(location) : null;
    }

    /**
     * Stops the updates and drops the instance (form closed).
     */
    public static synchronized void destroy() {
        GlobalState.getInstance().stopLocationUpdates();
        sInstance = null;
    }
}
