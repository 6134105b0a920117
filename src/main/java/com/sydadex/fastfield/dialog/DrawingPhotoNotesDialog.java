/*
 * Shows a dialog for editing one notes string, which can only be closed through its Cancel and OK
 * buttons. The starting text comes from the constructor, or from saved state after the dialog is
 * recreated. onAttach requires the host context to implement NotesDialogListener, and OK passes
 * the edited text to it. Cancel closes the dialog without calling the listener.
 */
package com.sydadex.fastfield.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.sydadex.fastfield.R;

public class DrawingPhotoNotesDialog extends AppCompatDialogFragment {
    private TextInputLayout textNotes;
    private NotesDialogListener listener;
    /**
     * Text put into the edit field when the dialog is built; null shows an empty field.
     */
    private String notes;

    /**
     * Used when the fragment is recreated, in which case notes are filled only from
     * savedInstanceState.
     */
    public DrawingPhotoNotesDialog() {
    }

    public DrawingPhotoNotesDialog(String note) {
        notes = note;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Falls back to an empty string if the key was never saved.
            notes = savedInstanceState.getString("notes", "");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves what is currently typed, not the starting value, so edits survive recreation.
        outState.putString("notes", textNotes.getEditText().getText().toString());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_drawing_photo_notes, null);
        // Back presses and outside touches do not close the dialog; only the two buttons do.
        setCancelable(false);

        Drawable notesDrawable = ContextCompat.getDrawable(getContext(), R.drawable.drawing_options_notes);
        if (notesDrawable != null) {
            // mutate keeps the tint off the drawable state shared with other users of the same
            // resource.
            notesDrawable = notesDrawable.mutate();
            int tint = getResources().getColor(R.color.navigation_bar);
            DrawableCompat.setTint(notesDrawable, tint);
        }

        builder.setView(view)
                .setIcon(notesDrawable)
                .setTitle(R.string.photo_notes)
                .setNegativeButton(R.string.cancel_uc, (dialog, which) -> { })
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // The lambda reads textNotes when clicked; by then the field has been assigned
                    // further down in this method.
                    if (textNotes.getEditText() != null && textNotes.getEditText().getText() != null) {
                        String notesString = textNotes.getEditText().getText().toString();
                        listener.onNotesDialogTextUpdate(notesString);
                    }
                });

        textNotes = view.findViewById(R.id.drawing_notes);
        if (textNotes.getEditText() != null) {
            textNotes.getEditText().setText(notes);
        }

        return builder.create();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener fails here with a clearer message
            // instead of failing later on OK.
            listener = (NotesDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Must implement NotesDialogListener");
        }
    }

    public interface NotesDialogListener {
        void onNotesDialogTextUpdate(String notes);
    }
}
