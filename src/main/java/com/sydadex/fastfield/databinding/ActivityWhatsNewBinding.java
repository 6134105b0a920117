/*
 * Binds the activity_whats_new layout: a skip/done button, a tab strip, a ViewPager2 and a plain
 * view, all under a ConstraintLayout root. inflate builds the tree and passes it to bind. bind
 * finds the four children in a fixed order and returns a binding holding them with the root. The
 * first missing child stops bind, which then throws with that child's resource name.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.sydadex.fastfield.R;

public final class ActivityWhatsNewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnSkipDone;

  @NonNull
  public final TabLayout tabLayoutWhatsNew;

  @NonNull
  public final ViewPager2 viewPagerWhatsNew;

  /**
   * Typed only as View, so any widget with this id in the layout satisfies the lookup.
   */
  @NonNull
  public final View whatsNewStatusBarBg;

  private ActivityWhatsNewBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnSkipDone, @NonNull TabLayout tabLayoutWhatsNew,
      @NonNull ViewPager2 viewPagerWhatsNew, @NonNull View whatsNewStatusBarBg) {
    this.rootView = rootView;
    this.btnSkipDone = btnSkipDone;
    this.tabLayoutWhatsNew = tabLayoutWhatsNew;
    this.viewPagerWhatsNew = viewPagerWhatsNew;
    this.whatsNewStatusBarBg = whatsNewStatusBarBg;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWhatsNewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWhatsNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root's layout parameters come from parent when one is passed. Attaching is done
    // separately so the returned view is the layout's own ConstraintLayout.
    View root = inflater.inflate(R.layout.activity_whats_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWhatsNewBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    // Order is button, tabs, pager, status bar view. With the pager missing, for example, id ends
    // as R.id.viewPagerWhatsNew and the last lookup is skipped.
    missingId: {
      id = R.id.btn_skip_done;
      Button btnSkipDone = ViewBindings.findChildViewById(rootView, id);
      if (btnSkipDone == null) {
        break missingId;
      }

      id = R.id.tab_layout_whats_new;
      TabLayout tabLayoutWhatsNew = ViewBindings.findChildViewById(rootView, id);
      if (tabLayoutWhatsNew == null) {
        break missingId;
      }

      id = R.id.viewPagerWhatsNew;
      ViewPager2 viewPagerWhatsNew = ViewBindings.findChildViewById(rootView, id);
      if (viewPagerWhatsNew == null) {
        break missingId;
      }

      id = R.id.whats_new_status_bar_bg;
      View whatsNewStatusBarBg = ViewBindings.findChildViewById(rootView, id);
      if (whatsNewStatusBarBg == null) {
        break missingId;
      }

      // All four views are present here; rootView must be a ConstraintLayout, or the cast throws
      // ClassCastException.
      return new ActivityWhatsNewBinding((ConstraintLayout) rootView, btnSkipDone,
          tabLayoutWhatsNew, viewPagerWhatsNew, whatsNewStatusBarBg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
