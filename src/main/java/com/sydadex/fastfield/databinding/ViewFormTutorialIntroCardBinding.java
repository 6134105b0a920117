/*
 * Binds the tutorial intro card layout to typed fields. inflate turns the layout resource into a
 * view tree whose root is a LinearLayout, and bind looks up six required child views by ID and
 * keeps them in public final fields. Callers place the card through getRoot and use the fields to
 * set text or the icon, or to attach click listeners. If any required ID is missing, bind throws a
 * NullPointerException that names that ID, so a layout change shows up when the card is bound
 * rather than later as a null field.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;

/**
 * View binding for the view_form_tutorial_intro_card layout.
 */
public final class ViewFormTutorialIntroCardBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot; bind casts the view it receives to
   * LinearLayout, so a root of any other type throws ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tutorialIntroBtnSkip;

  @NonNull
  public final MaterialButton tutorialIntroBtnStart;

  @NonNull
  public final CardView tutorialIntroCardSurface;

  @NonNull
  public final TextView tutorialIntroDescription;

  @NonNull
  public final ImageView tutorialIntroIcon;

  @NonNull
  public final TextView yourFormIsReady;

  private ViewFormTutorialIntroCardBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tutorialIntroBtnSkip, @NonNull MaterialButton tutorialIntroBtnStart,
      @NonNull CardView tutorialIntroCardSurface, @NonNull TextView tutorialIntroDescription,
      @NonNull ImageView tutorialIntroIcon, @NonNull TextView yourFormIsReady) {
    this.rootView = rootView;
    this.tutorialIntroBtnSkip = tutorialIntroBtnSkip;
    this.tutorialIntroBtnStart = tutorialIntroBtnStart;
    this.tutorialIntroCardSurface = tutorialIntroCardSurface;
    this.tutorialIntroDescription = tutorialIntroDescription;
    this.tutorialIntroIcon = tutorialIntroIcon;
    this.yourFormIsReady = yourFormIsReady;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewFormTutorialIntroCardBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, no parent layout params are applied and the returned
    // root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewFormTutorialIntroCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the layout's own root rather than
    // the parent; attaching is then done by hand. When attachToParent is true, parent must be
    // non-null or addView throws.
    View root = inflater.inflate(R.layout.view_form_tutorial_intro_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewFormTutorialIntroCardBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up, so that after a break the error message names the
    // lookup that failed.
    int id;
    // Each lookup leaves this labeled block on a null result, and the binding is returned only
    // when all six views are found, checked in the order they appear here.
    missingId: {
      id = R.id.tutorial_intro_btn_skip;
      TextView tutorialIntroBtnSkip = ViewBindings.findChildViewById(rootView, id);
      if (tutorialIntroBtnSkip == null) {
        break missingId;
      }

      id = R.id.tutorial_intro_btn_start;
      MaterialButton tutorialIntroBtnStart = ViewBindings.findChildViewById(rootView, id);
      if (tutorialIntroBtnStart == null) {
        break missingId;
      }

      id = R.id.tutorial_intro_card_surface;
      CardView tutorialIntroCardSurface = ViewBindings.findChildViewById(rootView, id);
      if (tutorialIntroCardSurface == null) {
        break missingId;
      }

      id = R.id.tutorial_intro_description;
      TextView tutorialIntroDescription = ViewBindings.findChildViewById(rootView, id);
      if (tutorialIntroDescription == null) {
        break missingId;
      }

      id = R.id.tutorial_intro_icon;
      ImageView tutorialIntroIcon = ViewBindings.findChildViewById(rootView, id);
      if (tutorialIntroIcon == null) {
        break missingId;
      }

      id = R.id.your_form_is_ready;
      TextView yourFormIsReady = ViewBindings.findChildViewById(rootView, id);
      if (yourFormIsReady == null) {
        break missingId;
      }

      return new ViewFormTutorialIntroCardBinding((LinearLayout) rootView, tutorialIntroBtnSkip,
          tutorialIntroBtnStart, tutorialIntroCardSurface, tutorialIntroDescription,
          tutorialIntroIcon, yourFormIsReady);
    }
    // getResourceName gives the full resource name of the failing ID for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
