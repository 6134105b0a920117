/*
 * Inflates or binds the row_summary layout and gathers its LinearLayout root and ten views found
 * by ID into public final fields. The ten are a CardView, a ConstraintLayout, two
 * LinearLayoutCompat containers, a RecyclerView, four TextViews and a plain View. Either inflate
 * overload leads into bind, which checks the ten IDs in a fixed sequence and only then calls the
 * private constructor. Callers therefore get every view or an exception naming the first absent
 * one. The RecyclerView is handed over as found; nothing here sets its adapter or layout manager.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class RowSummaryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView cardViewSummary;

  @NonNull
  public final LinearLayoutCompat layoutIncludeItems;

  @NonNull
  public final ConstraintLayout layoutSummaryItemContent;

  @NonNull
  public final LinearLayoutCompat lytSummaryFieldValue;

  @NonNull
  public final RecyclerView rvIncludeItems;

  @NonNull
  public final TextView textFieldValueLabel;

  @NonNull
  public final TextView txtFieldLabel;

  @NonNull
  public final TextView txtFieldName;

  @NonNull
  public final TextView txtIncludedFieldsLabel;

  /**
   * This field is typed as a plain View, so only View methods such as setVisibility can be used on
   * it without a cast.
   */
  @NonNull
  public final View viewSummaryIncludeSeparator;

  /**
   * The parameter order must match the argument order in bind's return. Four parameters share the
   * TextView type, so a swap would still compile but put views in the wrong fields.
   */
  private RowSummaryBinding(@NonNull LinearLayout rootView, @NonNull CardView cardViewSummary,
      @NonNull LinearLayoutCompat layoutIncludeItems,
      @NonNull ConstraintLayout layoutSummaryItemContent,
      @NonNull LinearLayoutCompat lytSummaryFieldValue, @NonNull RecyclerView rvIncludeItems,
      @NonNull TextView textFieldValueLabel, @NonNull TextView txtFieldLabel,
      @NonNull TextView txtFieldName, @NonNull TextView txtIncludedFieldsLabel,
      @NonNull View viewSummaryIncludeSeparator) {
    this.rootView = rootView;
    this.cardViewSummary = cardViewSummary;
    this.layoutIncludeItems = layoutIncludeItems;
    this.layoutSummaryItemContent = layoutSummaryItemContent;
    this.lytSummaryFieldValue = lytSummaryFieldValue;
    this.rvIncludeItems = rvIncludeItems;
    this.textFieldValueLabel = textFieldValueLabel;
    this.txtFieldLabel = txtFieldLabel;
    this.txtFieldName = txtFieldName;
    this.txtIncludedFieldsLabel = txtIncludedFieldsLabel;
    this.viewSummaryIncludeSeparator = viewSummaryIncludeSeparator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowSummaryBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout params from, and the row is
    // returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowSummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the row itself, which bind casts to LinearLayout; with true the
    // inflater would return the parent instead.
    View root = inflater.inflate(R.layout.row_summary, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowSummaryBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so the first missing view can be reported.
    int id;
    // The first null result jumps past the return with id still set to that view's ID. For
    // example, if rvIncludeItems and txtFieldName are both absent, the checks stop at
    // rvIncludeItems, the fifth one, and txtFieldName is never looked up.
    missingId: {
      id = R.id.cardViewSummary;
      CardView cardViewSummary = ViewBindings.findChildViewById(rootView, id);
      if (cardViewSummary == null) {
        break missingId;
      }

      id = R.id.layoutIncludeItems;
      LinearLayoutCompat layoutIncludeItems = ViewBindings.findChildViewById(rootView, id);
      if (layoutIncludeItems == null) {
        break missingId;
      }

      id = R.id.layoutSummaryItemContent;
      ConstraintLayout layoutSummaryItemContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutSummaryItemContent == null) {
        break missingId;
      }

      id = R.id.lytSummaryFieldValue;
      LinearLayoutCompat lytSummaryFieldValue = ViewBindings.findChildViewById(rootView, id);
      if (lytSummaryFieldValue == null) {
        break missingId;
      }

      id = R.id.rvIncludeItems;
      RecyclerView rvIncludeItems = ViewBindings.findChildViewById(rootView, id);
      if (rvIncludeItems == null) {
        break missingId;
      }

      id = R.id.textFieldValueLabel;
      TextView textFieldValueLabel = ViewBindings.findChildViewById(rootView, id);
      if (textFieldValueLabel == null) {
        break missingId;
      }

      id = R.id.txtFieldLabel;
      TextView txtFieldLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtFieldLabel == null) {
        break missingId;
      }

      id = R.id.txtFieldName;
      TextView txtFieldName = ViewBindings.findChildViewById(rootView, id);
      if (txtFieldName == null) {
        break missingId;
      }

      id = R.id.txtIncludedFieldsLabel;
      TextView txtIncludedFieldsLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtIncludedFieldsLabel == null) {
        break missingId;
      }

      id = R.id.viewSummaryIncludeSeparator;
      // Even this untyped View is required, since no lookup here is optional. Removing the
      // separator from the layout makes every bind throw.
      View viewSummaryIncludeSeparator = ViewBindings.findChildViewById(rootView, id);
      if (viewSummaryIncludeSeparator == null) {
        break missingId;
      }

      return new RowSummaryBinding((LinearLayout) rootView, cardViewSummary, layoutIncludeItems,
          layoutSummaryItemContent, lytSummaryFieldValue, rvIncludeItems, textFieldValueLabel,
          txtFieldLabel, txtFieldName, txtIncludedFieldsLabel, viewSummaryIncludeSeparator);
    }
    // The message carries the resource name, of the form package:id/cardViewSummary, of the one
    // view that stopped the checks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
