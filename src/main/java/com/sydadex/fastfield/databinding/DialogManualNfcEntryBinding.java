/*
 * Wraps the dialog_manual_nfc_entry layout, a LinearLayout root with a single TextInputLayout,
 * nfc_manual_entry. inflate builds the tree, and bind checks that one child before either
 * returning a binding or throwing with its resource name.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;
import com.sydadex.fastfield.R;

public final class DialogManualNfcEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds the TextInputLayout wrapper; the inner edit text, if there is one, is reached through
   * getEditText(), which may return null.
   */
  @NonNull
  public final TextInputLayout nfcManualEntry;

  private DialogManualNfcEntryBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputLayout nfcManualEntry) {
    this.rootView = rootView;
    this.nfcManualEntry = nfcManualEntry;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogManualNfcEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the caller must add the returned root to a view hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogManualNfcEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_manual_nfc_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogManualNfcEntryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.nfc_manual_entry;
      // Searches only below rootView, so a root that itself carries this id would not be found.
      TextInputLayout nfcManualEntry = ViewBindings.findChildViewById(rootView, id);
      if (nfcManualEntry == null) {
        break missingId;
      }

      return new DialogManualNfcEntryBinding((LinearLayout) rootView, nfcManualEntry);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
