/*
 * Binds the field_nfc_reader layout, whose root is a LinearLayout, unlike the ConstraintLayout
 * roots of the sibling bindings; it holds an ImageButton and two TextViews. Both inflate methods
 * lead to bind, which looks up the three children by id and builds the instance through the
 * private constructor.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class FieldNfcReaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton nfcReader;

  @NonNull
  public final TextView nfcValue;

  @NonNull
  public final TextView txtNfcScan;

  private FieldNfcReaderBinding(@NonNull LinearLayout rootView, @NonNull ImageButton nfcReader,
      @NonNull TextView nfcValue, @NonNull TextView txtNfcScan) {
    this.rootView = rootView;
    this.nfcReader = nfcReader;
    this.nfcValue = nfcValue;
    this.txtNfcScan = txtNfcScan;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldNfcReaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldNfcReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; the addView below handles it and requires a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.field_nfc_reader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldNfcReaderBinding bind(@NonNull View rootView) {
    // id keeps the first view that could not be found, for the error message.
    int id;
    // Lookups go nfcReader, nfcValue, txtNfcScan and stop at the first miss; with nfcValue and
    // txtNfcScan both missing, the error names nfcValue.
    missingId: {
      id = R.id.nfcReader;
      ImageButton nfcReader = ViewBindings.findChildViewById(rootView, id);
      if (nfcReader == null) {
        break missingId;
      }

      id = R.id.nfcValue;
      TextView nfcValue = ViewBindings.findChildViewById(rootView, id);
      if (nfcValue == null) {
        break missingId;
      }

      id = R.id.txtNfcScan;
      TextView txtNfcScan = ViewBindings.findChildViewById(rootView, id);
      if (txtNfcScan == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root; a ConstraintLayout root would throw
      // ClassCastException.
      return new FieldNfcReaderBinding((LinearLayout) rootView, nfcReader, nfcValue, txtNfcScan);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
