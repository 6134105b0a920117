/*
 * Gives typed access to the activity_draft_form_preview_list layout, whose root is a
 * CoordinatorLayout, and its six child views. inflate builds the tree and calls bind. bind looks
 * up each id in turn and constructs the binding once all are found. It stops at the first id it
 * cannot find and throws NullPointerException naming it.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ActivityDraftFormPreviewListBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final Button btnDraftFormsRetry;

  @NonNull
  public final Toolbar draftListToolbar;

  @NonNull
  public final LinearLayout layoutDraftFormsEmpty;

  /**
   * Only located here; the binding sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView recyclerDraftForms;

  @NonNull
  public final TextView txtDraftFormsEmptyMsg;

  @NonNull
  public final TextView txtDraftFormsEmptyTitle;

  /**
   * Private; callers get instances only through inflate or bind.
   */
  private ActivityDraftFormPreviewListBinding(@NonNull CoordinatorLayout rootView,
      @NonNull Button btnDraftFormsRetry, @NonNull Toolbar draftListToolbar,
      @NonNull LinearLayout layoutDraftFormsEmpty, @NonNull RecyclerView recyclerDraftForms,
      @NonNull TextView txtDraftFormsEmptyMsg, @NonNull TextView txtDraftFormsEmptyTitle) {
    this.rootView = rootView;
    this.btnDraftFormsRetry = btnDraftFormsRetry;
    this.draftListToolbar = draftListToolbar;
    this.layoutDraftFormsEmpty = layoutDraftFormsEmpty;
    this.recyclerDraftForms = recyclerDraftForms;
    this.txtDraftFormsEmptyMsg = txtDraftFormsEmptyMsg;
    this.txtDraftFormsEmptyTitle = txtDraftFormsEmptyTitle;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDraftFormPreviewListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The root is attached only when attachToParent is true, which then needs a non-null parent;
   * otherwise the parent only supplies layout parameters.
   */
  @NonNull
  public static ActivityDraftFormPreviewListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching, so the returned view is the CoordinatorLayout root
    // rather than the parent.
    View root = inflater.inflate(R.layout.activity_draft_form_preview_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires a CoordinatorLayout root; the cast runs after all six lookups succeed, so missing
   * views are reported before a wrong root type.
   */
  @NonNull
  public static ActivityDraftFormPreviewListBinding bind(@NonNull View rootView) {
    int id;
    // On any break, id holds the one that failed: for example R.id.recyclerDraftForms when only
    // the first three views are found.
    missingId: {
      id = R.id.btnDraftFormsRetry;
      Button btnDraftFormsRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnDraftFormsRetry == null) {
        break missingId;
      }

      id = R.id.draft_list_toolbar;
      Toolbar draftListToolbar = ViewBindings.findChildViewById(rootView, id);
      if (draftListToolbar == null) {
        break missingId;
      }

      id = R.id.layoutDraftFormsEmpty;
      LinearLayout layoutDraftFormsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutDraftFormsEmpty == null) {
        break missingId;
      }

      id = R.id.recyclerDraftForms;
      RecyclerView recyclerDraftForms = ViewBindings.findChildViewById(rootView, id);
      if (recyclerDraftForms == null) {
        break missingId;
      }

      id = R.id.txtDraftFormsEmptyMsg;
      TextView txtDraftFormsEmptyMsg = ViewBindings.findChildViewById(rootView, id);
      if (txtDraftFormsEmptyMsg == null) {
        break missingId;
      }

      id = R.id.txtDraftFormsEmptyTitle;
      TextView txtDraftFormsEmptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtDraftFormsEmptyTitle == null) {
        break missingId;
      }

      return new ActivityDraftFormPreviewListBinding((CoordinatorLayout) rootView,
          btnDraftFormsRetry, draftListToolbar, layoutDraftFormsEmpty, recyclerDraftForms,
          txtDraftFormsEmptyMsg, txtDraftFormsEmptyTitle);
    }
    // getResourceName gives the full resource name of the failing id, which becomes the end of the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
