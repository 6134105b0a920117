/*
 * Gives typed access to the views of the summary screen layout: its root, a recycler list, an app
 * bar, a toolbar and an issues label. Both inflate overloads build the view tree and pass its root
 * to bind. bind resolves each child by id in a fixed order, stops at the first one that is absent
 * and throws with that view's resource name. Every view reference is set once in the private
 * constructor and never changes.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.sydadex.fastfield.R;

public final class ActivitySummaryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView rvSummary;

  @NonNull
  public final AppBarLayout summaryActivityAppbar;

  @NonNull
  public final Toolbar summaryActivityToolbar;

  @NonNull
  public final TextView txtIssuesFoundLabel;

  private ActivitySummaryBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView rvSummary, @NonNull AppBarLayout summaryActivityAppbar,
      @NonNull Toolbar summaryActivityToolbar, @NonNull TextView txtIssuesFoundLabel) {
    this.rootView = rootView;
    this.rvSummary = rvSummary;
    this.summaryActivityAppbar = summaryActivityAppbar;
    this.summaryActivityToolbar = summaryActivityToolbar;
    this.txtIssuesFoundLabel = txtIssuesFoundLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySummaryBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout params and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only guides the root's layout params here; attaching happens below, so passing
    // attachToParent true with a null parent throws from addView.
    View root = inflater.inflate(R.layout.activity_summary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySummaryBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so a missing view can be reported by name.
    int id;
    // On success the method returns from inside this labeled block, so the code after it runs only
    // after a break, with id still holding the lookup that failed.
    missingId: {
      id = R.id.rvSummary;
      RecyclerView rvSummary = ViewBindings.findChildViewById(rootView, id);
      if (rvSummary == null) {
        break missingId;
      }

      id = R.id.summary_activity_appbar;
      AppBarLayout summaryActivityAppbar = ViewBindings.findChildViewById(rootView, id);
      if (summaryActivityAppbar == null) {
        break missingId;
      }

      id = R.id.summary_activity_toolbar;
      Toolbar summaryActivityToolbar = ViewBindings.findChildViewById(rootView, id);
      if (summaryActivityToolbar == null) {
        break missingId;
      }

      id = R.id.txtIssuesFoundLabel;
      TextView txtIssuesFoundLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtIssuesFoundLabel == null) {
        break missingId;
      }

      // The layout's root must be a ConstraintLayout, or this cast throws ClassCastException after
      // every lookup has succeeded.
      return new ActivitySummaryBinding((ConstraintLayout) rootView, rvSummary,
          summaryActivityAppbar, summaryActivityToolbar, txtIssuesFoundLabel);
    }
    // getResourceName gives the package:type/entry form, so a missing toolbar produces a message
    // ending in com.sydadex.fastfield:id/summary_activity_toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
