/*
 * Wraps the dialog_manual_barcode_entry layout: a LinearLayout root with one TextInputLayout,
 * barcode_manual_entry. inflate produces the views and calls bind, which finds that input or
 * throws a NullPointerException naming it.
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

public final class DialogManualBarcodeEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This is the TextInputLayout wrapper, not an edit text; the entered text has to be reached
   * through it, for example via getEditText(), which may return null.
   */
  @NonNull
  public final TextInputLayout barcodeManualEntry;

  private DialogManualBarcodeEntryBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputLayout barcodeManualEntry) {
    this.rootView = rootView;
    this.barcodeManualEntry = barcodeManualEntry;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogManualBarcodeEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogManualBarcodeEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the return value is the layout's own root; the parent, if given, only
    // supplies layout parameters.
    View root = inflater.inflate(R.layout.dialog_manual_barcode_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogManualBarcodeEntryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.barcode_manual_entry;
      TextInputLayout barcodeManualEntry = ViewBindings.findChildViewById(rootView, id);
      if (barcodeManualEntry == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout.
      return new DialogManualBarcodeEntryBinding((LinearLayout) rootView, barcodeManualEntry);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
