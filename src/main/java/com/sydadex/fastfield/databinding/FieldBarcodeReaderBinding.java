/*
 * Binds the field_barcode_reader layout's three required views, an ImageButton and two TextViews
 * under a LinearLayout root, to typed final fields. The inflate overloads create the tree and pass
 * its root to bind. bind resolves barcodeReader, barcodeValue and txtBarcodeScan in that order,
 * throwing NullPointerException that names the first one absent, and builds the instance only when
 * all three are found.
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

public final class FieldBarcodeReaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * An ImageButton, so a plain Button under this ID fails the assignment in bind with
   * ClassCastException.
   */
  @NonNull
  public final ImageButton barcodeReader;

  @NonNull
  public final TextView barcodeValue;

  @NonNull
  public final TextView txtBarcodeScan;

  private FieldBarcodeReaderBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton barcodeReader, @NonNull TextView barcodeValue,
      @NonNull TextView txtBarcodeScan) {
    this.rootView = rootView;
    this.barcodeReader = barcodeReader;
    this.barcodeValue = barcodeValue;
    this.txtBarcodeScan = txtBarcodeScan;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldBarcodeReaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching; the caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldBarcodeReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the new root, which bind needs, rather than
    // the parent.
    View root = inflater.inflate(R.layout.field_barcode_reader, parent, false);
    // When attachToParent is true, parent must not be null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldBarcodeReaderBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block; id then names the view that was not found.
    int id;
    missingId: {
      id = R.id.barcodeReader;
      ImageButton barcodeReader = ViewBindings.findChildViewById(rootView, id);
      if (barcodeReader == null) {
        break missingId;
      }

      id = R.id.barcodeValue;
      TextView barcodeValue = ViewBindings.findChildViewById(rootView, id);
      if (barcodeValue == null) {
        break missingId;
      }

      id = R.id.txtBarcodeScan;
      TextView txtBarcodeScan = ViewBindings.findChildViewById(rootView, id);
      if (txtBarcodeScan == null) {
        break missingId;
      }

      // The LinearLayout cast throws ClassCastException if the root bind receives is of another
      // type.
      return new FieldBarcodeReaderBinding((LinearLayout) rootView, barcodeReader, barcodeValue,
          txtBarcodeScan);
    }
    // Only a break reaches this line; a missing txtBarcodeScan, for example, gives a message
    // ending in id/txtBarcodeScan.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
