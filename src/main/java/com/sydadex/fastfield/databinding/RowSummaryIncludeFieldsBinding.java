/*
 * Inflates or binds the row_summary_include_fields layout and keeps its ConstraintLayout root with
 * a LinearLayoutCompat and three TextViews found by ID. inflate always leads into bind, which
 * checks the four IDs in field order and builds the binding only after all are present. Otherwise
 * bind throws a NullPointerException naming the first missing ID. The instance can then be kept
 * and its fields read repeatedly without new view lookups.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class RowSummaryIncludeFieldsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayoutCompat lytSummaryIncludeFieldValue;

  @NonNull
  public final TextView textIncludesFieldValueLabel;

  @NonNull
  public final TextView txtIncludesFieldLabel;

  @NonNull
  public final TextView txtIncludesFieldName;

  /**
   * Three TextView parameters sit next to each other, so the order here and in bind's constructor
   * call must agree. If they don't, the views land in the wrong fields with no compile error.
   */
  private RowSummaryIncludeFieldsBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayoutCompat lytSummaryIncludeFieldValue,
      @NonNull TextView textIncludesFieldValueLabel, @NonNull TextView txtIncludesFieldLabel,
      @NonNull TextView txtIncludesFieldName) {
    this.rootView = rootView;
    this.lytSummaryIncludeFieldValue = lytSummaryIncludeFieldValue;
    this.textIncludesFieldValueLabel = textIncludesFieldValueLabel;
    this.txtIncludesFieldLabel = txtIncludesFieldLabel;
    this.txtIncludesFieldName = txtIncludesFieldName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowSummaryIncludeFieldsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout params from, and the row stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowSummaryIncludeFieldsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes root the row itself rather than the parent; the parent only supplies
    // layout params.
    View root = inflater.inflate(R.layout.row_summary_include_fields, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowSummaryIncludeFieldsBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so the first missing view can be reported.
    int id;
    // For example, if txtIncludesFieldLabel is the only missing view, three lookups run, the third
    // returns null, and its ID is the one reported.
    missingId: {
      id = R.id.lytSummaryIncludeFieldValue;
      LinearLayoutCompat lytSummaryIncludeFieldValue = ViewBindings.findChildViewById(rootView, id);
      if (lytSummaryIncludeFieldValue == null) {
        break missingId;
      }

      id = R.id.textIncludesFieldValueLabel;
      TextView textIncludesFieldValueLabel = ViewBindings.findChildViewById(rootView, id);
      if (textIncludesFieldValueLabel == null) {
        break missingId;
      }

      id = R.id.txtIncludesFieldLabel;
      TextView txtIncludesFieldLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtIncludesFieldLabel == null) {
        break missingId;
      }

      id = R.id.txtIncludesFieldName;
      TextView txtIncludesFieldName = ViewBindings.findChildViewById(rootView, id);
      if (txtIncludesFieldName == null) {
        break missingId;
      }

      // The cast assumes a ConstraintLayout root, so any other root type throws
      // ClassCastException.
      return new RowSummaryIncludeFieldsBinding((ConstraintLayout) rootView,
          lytSummaryIncludeFieldValue, textIncludesFieldValueLabel, txtIncludesFieldLabel,
          txtIncludesFieldName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
