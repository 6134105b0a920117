/*
 * Holds typed, non-null references to the views of the activity_start layout, whose root is a
 * LinearLayout. The inflate overloads inflate that layout and pass its root to bind, and bind can
 * also be called directly on a root inflated elsewhere. bind looks up thirteen children by id in a
 * fixed order, stops at the first one not found and throws with its resource name; otherwise it
 * builds the instance through the private constructor. The startActivityLayout field is not looked
 * up, since it is the root view itself.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;

public final class ActivityStartBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnLoginWithEmail;

  @NonNull
  public final Button btnLoginWithQuickbase;

  @NonNull
  public final Button btnLoginWithSSO;

  @NonNull
  public final Button btnPolicy;

  @NonNull
  public final MaterialButton btnTerms;

  @NonNull
  public final TextView devFeatureMode;

  @NonNull
  public final TextView devMode;

  @NonNull
  public final ImageView imageView1;

  @NonNull
  public final ImageView imgDivider;

  @NonNull
  public final ScrollView layoutStartActivityScroll;

  /**
   * Same object as rootView and the result of getRoot; bind fills it by casting the root.
   */
  @NonNull
  public final LinearLayout startActivityLayout;

  /**
   * Typed as plain View, so a view of any class carrying this id satisfies the lookup.
   */
  @NonNull
  public final View startActivityStatusBarProtection;

  @NonNull
  public final Button startTrialButton;

  @NonNull
  public final TextView versionNumber;

  /**
   * Arguments follow field order; only bind calls this, after every lookup has returned a view.
   */
  private ActivityStartBinding(@NonNull LinearLayout rootView, @NonNull Button btnLoginWithEmail,
      @NonNull Button btnLoginWithQuickbase, @NonNull Button btnLoginWithSSO,
      @NonNull Button btnPolicy, @NonNull MaterialButton btnTerms, @NonNull TextView devFeatureMode,
      @NonNull TextView devMode, @NonNull ImageView imageView1, @NonNull ImageView imgDivider,
      @NonNull ScrollView layoutStartActivityScroll, @NonNull LinearLayout startActivityLayout,
      @NonNull View startActivityStatusBarProtection, @NonNull Button startTrialButton,
      @NonNull TextView versionNumber) {
    this.rootView = rootView;
    this.btnLoginWithEmail = btnLoginWithEmail;
    this.btnLoginWithQuickbase = btnLoginWithQuickbase;
    this.btnLoginWithSSO = btnLoginWithSSO;
    this.btnPolicy = btnPolicy;
    this.btnTerms = btnTerms;
    this.devFeatureMode = devFeatureMode;
    this.devMode = devMode;
    this.imageView1 = imageView1;
    this.imgDivider = imgDivider;
    this.layoutStartActivityScroll = layoutStartActivityScroll;
    this.startActivityLayout = startActivityLayout;
    this.startActivityStatusBarProtection = startActivityStatusBarProtection;
    this.startTrialButton = startTrialButton;
    this.versionNumber = versionNumber;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root has no layout params from a container.
   */
  @NonNull
  public static ActivityStartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent false makes the inflater return the LinearLayout root that bind casts, not
    // the parent; the parent only provides layout params.
    View root = inflater.inflate(R.layout.activity_start, parent, false);
    // A true attachToParent needs a non-null parent, or addView throws NullPointerException before
    // bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStartBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first missing one ends the block
    // and its id is reported.
    int id;
    // Thirteen lookups run in the order below. With btnPolicy absent, the first three succeed, id
    // holds R.id.btnPolicy at the break, that name is reported, and the remaining views are never
    // searched.
    missingId: {
      id = R.id.btnLoginWithEmail;
      Button btnLoginWithEmail = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginWithEmail == null) {
        break missingId;
      }

      id = R.id.btnLoginWithQuickbase;
      Button btnLoginWithQuickbase = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginWithQuickbase == null) {
        break missingId;
      }

      id = R.id.btnLoginWithSSO;
      Button btnLoginWithSSO = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginWithSSO == null) {
        break missingId;
      }

      id = R.id.btnPolicy;
      Button btnPolicy = ViewBindings.findChildViewById(rootView, id);
      if (btnPolicy == null) {
        break missingId;
      }

      id = R.id.btnTerms;
      // The generic result is assigned to MaterialButton while the other buttons use Button, so a
      // view with this id that is not a MaterialButton throws ClassCastException here rather than
      // the missing-view error.
      MaterialButton btnTerms = ViewBindings.findChildViewById(rootView, id);
      if (btnTerms == null) {
        break missingId;
      }

      id = R.id.devFeatureMode;
      TextView devFeatureMode = ViewBindings.findChildViewById(rootView, id);
      if (devFeatureMode == null) {
        break missingId;
      }

      id = R.id.devMode;
      TextView devMode = ViewBindings.findChildViewById(rootView, id);
      if (devMode == null) {
        break missingId;
      }

      id = R.id.imageView1;
      ImageView imageView1 = ViewBindings.findChildViewById(rootView, id);
      if (imageView1 == null) {
        break missingId;
      }

      id = R.id.imgDivider;
      ImageView imgDivider = ViewBindings.findChildViewById(rootView, id);
      if (imgDivider == null) {
        break missingId;
      }

      id = R.id.layout_start_activity_scroll;
      ScrollView layoutStartActivityScroll = ViewBindings.findChildViewById(rootView, id);
      if (layoutStartActivityScroll == null) {
        break missingId;
      }

      // findChildViewById searches only beneath the root, so the root's own field comes from a
      // cast; id is not changed, so this step is never the one reported as missing.
      LinearLayout startActivityLayout = (LinearLayout) rootView;

      id = R.id.start_activity_status_bar_protection;
      // Any view class passes here because the target type is View.
      View startActivityStatusBarProtection = ViewBindings.findChildViewById(rootView, id);
      if (startActivityStatusBarProtection == null) {
        break missingId;
      }

      id = R.id.startTrialButton;
      Button startTrialButton = ViewBindings.findChildViewById(rootView, id);
      if (startTrialButton == null) {
        break missingId;
      }

      id = R.id.versionNumber;
      TextView versionNumber = ViewBindings.findChildViewById(rootView, id);
      if (versionNumber == null) {
        break missingId;
      }

      return new ActivityStartBinding((LinearLayout) rootView, btnLoginWithEmail,
          btnLoginWithQuickbase, btnLoginWithSSO, btnPolicy, btnTerms, devFeatureMode, devMode,
          imageView1, imgDivider, layoutStartActivityScroll, startActivityLayout,
          startActivityStatusBarProtection, startTrialButton, versionNumber);
    }
    // Converts the id of the first missing view into its package:type/entry resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
