package com.sydadex.fastfield.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fields.FieldListener;

/**
 * Form dialog used for manually entering a barcode value.
 */

public class ManualBarcodeEntryDialog extends AppCompatDialogFragment {

    private TextInputLayout textEntry;
    private String scanValue;
    private String fieldKey;
    private FieldListener listener;
    private TextView textView;

    /**
     * The framework uses this no-arg constructor when it recreates the fragment. In that case
     * textView stays null, and scanValue and fieldKey come back from saved state.
     */
    public ManualBarcodeEntryDialog() { }

    public ManualBarcodeEntryDialog(String scanValue, String fieldKey, TextView textView) {
        this.scanValue = scanValue;
        this.fieldKey = fieldKey;
        this.textView = textView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // After recreation this holds the text the user had typed, not the value first passed
            // in. It falls back to an empty string if the key is missing.
            scanValue = savedInstanceState.getString("scanValue", "");
            fieldKey = savedInstanceState.getString("fieldKey");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle saveBundle) {
        super.onSaveInstanceState(saveBundle);
        // Saves the live contents of the text box so in-progress edits survive rotation. This
        // relies on onCreateDialog having already assigned textEntry.
        saveBundle.putString("scanValue", textEntry.getEditText().getText().toString());
        saveBundle.putString("fieldKey", fieldKey);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View fragmentView = inflater.inflate(R.layout.dialog_manual_barcode_entry, null);

        // Back presses and outside taps do not close the dialog; only the two buttons do.
        setCancelable(false);

        // Get drawable and apply tint
        Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.barcode);
        Drawable tintedDrawable = null;
        if (d != null) {
            // mutate() gives this icon its own state, so the tint does not spread to other uses of
            // the same drawable resource.
            tintedDrawable = d.mutate();
            DrawableCompat.setTint(tintedDrawable, getResources().getColor(R.color.navigation_bar));
        }

        builder.setView(fragmentView)
                .setIcon(tintedDrawable)
                .setTitle(R.string.barcode_manual_entry)
                .setNegativeButton(R.string.cancel_uc, (dialog, id) -> {
                    // Nothing to do on cancel; the dialog just closes.
                 })
                 .setPositiveButton(R.string.ok, (dialog, id) -> {

                    // Get the value from the TextInputLayout to return to the field.
                     if (textEntry.getEditText() != null && textEntry.getEditText().getText() != null) {

                         // With no textView, as after recreation through the no-arg constructor,
                         // OK only notifies the listener using the restored fieldKey.
                         if (textView != null || fieldKey != null) {

                             // Update the field's text view and notify the listener of the new value.
                             String newValue = textEntry.getEditText().getText().toString();
                             if (textView != null) {
                                 textView.setText(newValue);
                             }
                             listener.onValueChanged(fieldKey, newValue);
                         }
                     }
                 });

        // textEntry is assigned after the button lambdas are built. This works because the lambdas
        // only read it when a button is clicked.
        textEntry = fragmentView.findViewById(R.id.barcode_manual_entry);
        if (textEntry.getEditText() != null) {
            textEntry.getEditText().setText(scanValue);
        }

        // Create the AlertDialog object and return it.
        return builder.create();
     }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the FieldListener interface.
        Activity activity = (Activity) context;
        try {
            // Instantiate the FieldListener so we can send events to the host.
            listener = (FieldListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the host's name so a host missing FieldListener is easy to spot.
            throw new ClassCastException(String.format("%s must implement FieldListener", activity.toString()));
        }
    }
}
