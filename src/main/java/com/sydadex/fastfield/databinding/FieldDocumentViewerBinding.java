/*
 * Binds the field_document_viewer layout, a ConstraintLayout with two MaterialButton children, an
 * ImageButton and a TextView. Either inflate overload leads into bind, which resolves the four
 * children by id in a fixed order and passes them to the private constructor. The public fields
 * then stay fixed for the life of the instance.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;

public final class FieldDocumentViewerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton chooseDocument;

  @NonNull
  public final MaterialButton deleteDocument;

  @NonNull
  public final ImageButton documentPicker;

  @NonNull
  public final TextView documentValue;

  private FieldDocumentViewerBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton chooseDocument, @NonNull MaterialButton deleteDocument,
      @NonNull ImageButton documentPicker, @NonNull TextView documentValue) {
    this.rootView = rootView;
    this.chooseDocument = chooseDocument;
    this.deleteDocument = deleteDocument;
    this.documentPicker = documentPicker;
    this.documentValue = documentValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldDocumentViewerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating without a parent leaves the root with default layout params and detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldDocumentViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater size the root for that container
    // without adding it. The addView below does the adding, and it throws NullPointerException if
    // attachToParent is true while parent is null.
    View root = inflater.inflate(R.layout.field_document_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldDocumentViewerBinding bind(@NonNull View rootView) {
    // id keeps the first view that could not be found, for the error message.
    int id;
    // Any null lookup leaves the block early, skipping the constructor. The order is
    // chooseDocument, deleteDocument, documentPicker, documentValue, so with deleteDocument and
    // documentValue both missing the error reports deleteDocument.
    missingId: {
      id = R.id.chooseDocument;
      MaterialButton chooseDocument = ViewBindings.findChildViewById(rootView, id);
      if (chooseDocument == null) {
        break missingId;
      }

      id = R.id.deleteDocument;
      MaterialButton deleteDocument = ViewBindings.findChildViewById(rootView, id);
      if (deleteDocument == null) {
        break missingId;
      }

      id = R.id.documentPicker;
      ImageButton documentPicker = ViewBindings.findChildViewById(rootView, id);
      if (documentPicker == null) {
        break missingId;
      }

      id = R.id.documentValue;
      TextView documentValue = ViewBindings.findChildViewById(rootView, id);
      if (documentValue == null) {
        break missingId;
      }

      return new FieldDocumentViewerBinding((ConstraintLayout) rootView, chooseDocument,
          deleteDocument, documentPicker, documentValue);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the message
    // is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
