/*
 * Turns a form's location into a geo: URI and hands it to any installed app that can view it, or
 * shows a dialog when no app can. startNavigation tries the address first and the coordinates
 * second, using the two check methods, and does nothing if neither check passes. Both launch
 * methods log their errors and show a generic alert, but only while the activity is still alive.
 * getGoogleMapsLatLngFromString parses "lat,lon" text into a LatLng and returns null for blank or
 * malformed input.
 */
package com.sydadex.fastfield.utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.model.FormsListItem;

public class MappingUtils {
    private static final String TAG = "MappingUtils";

    // Opens the form's location in a map app, preferring the address over coordinates
    public static void startNavigation(FormsListItem currentForm, Activity activity) {

        if (formHasAddressLocation(currentForm))
            launchMapIntent(activity, currentForm.getLocation().getAddress());
        else if (formHasLatLonLocation(currentForm))
            launchMapIntent(activity, currentForm.getLocation().getLatitude(), currentForm.getLocation().getLongitude());
    }

    public static void launchMapIntent(Activity activity, String pointOfInterest) {

        try {
            if(Utilities.stringIsBlank(pointOfInterest))
                return;

            // Uri.encode escapes spaces and commas so the whole address stays one search query.
            // For example, "1 Main St" becomes "geo:0,0?q=1%20Main%20St".
            Uri gmmIntentUri = Uri.parse(String.format("geo:0,0?q=%s",
                    Uri.encode(pointOfInterest)));

            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // resolveActivity returns null when no app handles ACTION_VIEW for this URI. Without
            // this check, startActivity would throw instead of showing the friendlier dialog.
            if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(mapIntent);
            } else {
                showNoAppToHandleIntentDialog(activity);
            }

        } catch (Exception ex) {

            Utilities.logException(ex,
                    String.format("launchMapIntent - point of interest (address): '%s', error: %s", pointOfInterest, ex.getMessage()));
            Utilities.logError(TAG,
                    String.format("launchMapIntent - point of interest (address): '%s', error: %s", pointOfInterest, ex.getMessage()));

            // The activity is checked again here because a null activity reaches this catch
            // through getPackageManager. Showing a dialog on a finishing or destroyed activity
            // would fail.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
                Utilities.showGenericAlertDialog(activity, activity.getString(R.string.map_error_showing), activity.getString(R.string.location_display_error), false);
        }
    }

    public static void launchMapIntent(Activity activity, Double latitude, Double longitude) {
        if(latitude == null || longitude == null)
            return;

        try {
            // Each Double is formatted with its toString, so 40.5 and -73.25 give
            // "geo:0,0?q=40.5,-73.25".
            Uri gmmIntentUri = Uri.parse(String.format("geo:0,0?q=%s,%s", latitude, longitude));

            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(mapIntent);
            } else {
                showNoAppToHandleIntentDialog(activity);
            }

        } catch (Exception ex) {

            Utilities.logException(ex,
                    String.format("launchMapIntent - lat: '%s', long '%s', error: %s", latitude, longitude, ex.getMessage()));
            Utilities.logError(TAG,
                    String.format("launchMapIntent - lat: '%s', long '%s', error: %s", latitude, longitude, ex.getMessage()));

            if (activity != null && !activity.isFinishing() &&  !activity.isDestroyed())
                Utilities.showGenericAlertDialog(activity, activity.getString(R.string.map_error_showing), activity.getString(R.string.location_display_error), false);
        }
    }

    private static void showNoAppToHandleIntentDialog(Activity activity) {
        try {
            // Returns silently when there is no activity to host the dialog or it is already
            // closing.
            if(activity == null || activity.isFinishing()) {
                return;
            }

            new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setIcon(R.drawable.location_off_outline)
                    .setTitle(R.string.map_no_app_found)
                    .setMessage(R.string.map_no_app_found_msg)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {})
                    .show();

        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, String.format("showNoAppToHandleIntentDialog: %s", ex.getMessage()));
        }
    }

    /**
     * Whitespace-only addresses count as missing, so startNavigation falls through to the
     * coordinates.
     */
    public static boolean formHasAddressLocation(FormsListItem currentItem) {
        return currentItem != null &&
                currentItem.getLocation() != null &&
                !Utilities.stringIsBlank(currentItem.getLocation().getAddress());
    }

    /**
     * Both coordinates must be present. Their values are not range-checked.
     */
    public static boolean formHasLatLonLocation(FormsListItem currentItem) {
        return currentItem != null &&
                currentItem.getLocation() != null &&
                currentItem.getLocation().getLatitude() != null &&
                currentItem.getLocation().getLongitude() != null;
    }

    public static LatLng getGoogleMapsLatLngFromString(String latLng) {
        if (Utilities.stringIsBlank(latLng)) {
            return null;
        }

        try {
            // "12.5, -3.25" splits into "12.5" and " -3.25", and trim gives LatLng(12.5, -3.25).
            // Input without a comma fails at parts[1] and returns null from the catch. Any parts
            // after the second are ignored.
            String[] parts = latLng.split(",");
            return new LatLng(
                    Double.parseDouble(parts[0].trim()),
                    Double.parseDouble(parts[1].trim()));

        } catch (Exception ex) {
            String msg = String.format("getGoogleMapsLatLngFromString - error parsing input: '%s': %s", latLng, ex.getMessage());
            Log.e(TAG, msg);
            Utilities.logError(TAG, msg);
            return null;
        }
    }

}
