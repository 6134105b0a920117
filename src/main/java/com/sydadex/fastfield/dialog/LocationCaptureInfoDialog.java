/*
 * Shows the fields of one FastFieldLocation as label/value rows in an alert dialog. newInstance
 * stores the location in the fragment arguments. onCreateDialog reads it back, builds the row list
 * with createAdapterData and binds the list to a ListView through LocationInfoAdapter. Address and
 * extra text fields that are blank get no row. Latitude and longitude always get a row, formatted
 * to at most seven decimals.
 */
package com.sydadex.fastfield.dialog;

import static com.sydadex.fastfield.utility.Utilities.stringIsBlank;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.adapters.LocationInfoAdapter;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.utility.GlobalState;

import java.util.Objects;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class LocationCaptureInfoDialog extends AppCompatDialogFragment {
    /**
     * Key under which newInstance stores the location in the arguments bundle.
     */
    private static String LOCATION_KEY = "locationKey";

    /**
     * Rebuilt from scratch each time the dialog is created. Each pair holds a label and the value
     * shown for it.
     */
    private List<Pair<String, String>> mLocationItems;

    public static LocationCaptureInfoDialog newInstance(FastFieldLocation location) {
        Bundle bundle = new Bundle();
        // The framework restores fragment arguments on recreation, so the location survives,
        // unlike a constructor field.
        bundle.putParcelable(LOCATION_KEY, location);
        LocationCaptureInfoDialog locationCaptureInfoDialog = new LocationCaptureInfoDialog();
        locationCaptureInfoDialog.setArguments(bundle);

        return locationCaptureInfoDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws IllegalStateException when no arguments were set. If the
        // location key is absent, requireNonNull throws a NullPointerException with this message.
        FastFieldLocation fastFieldLocation = Objects.requireNonNull(requireArguments().getParcelable(LOCATION_KEY), "FastFieldLocation must be supplied via newInstance call.");
        createAdapterData(fastFieldLocation);

        Activity activity = getActivity();

        // A null root means the dialog's layout is hosted by the dialog itself rather than
        // attached to a parent.
        View layoutView = activity.getLayoutInflater().inflate(R.layout.dialog_location_info, null);
        LocationInfoAdapter adapter = new LocationInfoAdapter(activity, R.layout.row_location_info, mLocationItems);
        ListView listView = layoutView.findViewById(R.id.list_view_location_info);
        listView.setAdapter(adapter);

        return new AlertDialog.Builder(activity)
                .setView(layoutView)
                .setTitle(R.string.location_details)
                .setIcon(R.drawable.location_on_outline)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Skips the explicit dismiss while the activity is finishing or destroyed.
                    if (!(activity.isFinishing() || activity.isDestroyed())) {
                        dismiss();
                    }
                })
                .create();
    }

    private void createAdapterData(FastFieldLocation location) {
        mLocationItems = new ArrayList<>();
        GlobalState state = GlobalState.getInstance();
        // Up to seven fraction digits, with trailing zeros dropped. For example, 12.345678951
        // rounds half up to "12.345679", and 40.5 prints as "40.5".
        DecimalFormat format = new DecimalFormat("#.#######");
        format.setRoundingMode(RoundingMode.HALF_UP);

        // Rows appear in the order of these checks, and a field is left out whenever stringIsBlank
        // reports it blank.
        if (!stringIsBlank(location.getSubThoroughfare())) {
            Pair<String, String> item = new Pair<>(state.getString(R.string.sub_thoroughfare), location.getSubThoroughfare());
            mLocationItems.add(item);
        }
        if (!stringIsBlank(location.getThoroughfare())) {
            Pair<String, String> item = new Pair<>(state.getString(R.string.thoroughfare), location.getThoroughfare());
            mLocationItems.add(item);
        }
        if (!stringIsBlank(location.getSubLocality())) {
            Pair<String, String> item = new Pair<>(state.getString(R.string.sub_locality), location.getSubLocality());
            mLocationItems.add(item);
        }
        if (!stringIsBlank(location.getLocality())) {
            Pair<String, String> item = new Pair<>(state.getString(R.string.locality), location.getLocality());
            mLocationItems.add(item);
        }
        if (!stringIsBlank(location.getSubAdminArea())) {
            Pair<String, String> item = new Pair<>(state.getString(R.string.sub_administrative_area), location.getSubAdminArea());
            mLocationItems.add(item);
        }
        if (!stringIsBlank(location.getAdminArea())) {
            Pair<String, String> item = new Pair<>(state.getString(R.string.administrative_area), location.getAdminArea());
            mLocationItems.add(item);
        }
        if (!stringIsBlank(location.getPostalCode())) {
            Pair<String, String> item = new Pair<>(state.getString(R.string.postal_zip_code), location.getPostalCode());
            mLocationItems.add(item);
        }
        if (!stringIsBlank(location.getCountryName())) {
            Pair<String, String> item = new Pair<>(state.getString(R.string.country), location.getCountryName());
            mLocationItems.add(item);
        }
        if (!stringIsBlank(location.getCountryCode())) {
            Pair<String, String> item = new Pair<>(state.getString(R.string.country_code), location.getCountryCode());
            mLocationItems.add(item);
        }

        // The coordinates are added without any blank check, so every dialog has at least these
        // two rows.
        Pair<String, String> item = new Pair<>(state.getString(R.string.latitude), format.format(location.getLatitude()));
        mLocationItems.add(item);

        item = new Pair<>(state.getString(R.string.longitude), format.format(location.getLongitude()));
        mLocationItems.add(item);

        // The remaining optional fields come after the coordinates and are skipped the same way
        // when blank.
        if (!stringIsBlank(location.getFeatureName())) {
            item = new Pair<>(state.getString(R.string.feature_name), location.getFeatureName());
            mLocationItems.add(item);
        }

        if (!stringIsBlank(location.getPhone())) {
            item = new Pair<>(state.getString(R.string.phone), location.getPhone());
            mLocationItems.add(item);
        }

        if (!stringIsBlank(location.getPremises())) {
            item = new Pair<>(state.getString(R.string.premises), location.getPremises());
            mLocationItems.add(item);
        }

        if (!stringIsBlank(location.getUrl())) {
            item = new Pair<>(state.getString(R.string.url), location.getUrl());
            mLocationItems.add(item);
        }
    }
}
