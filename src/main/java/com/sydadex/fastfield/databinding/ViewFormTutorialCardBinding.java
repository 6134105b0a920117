/*
 * Binds a tutorial card layout whose LinearLayout root holds eleven required views: a card
 * surface, arrow image, content container, icon, icon container, title, description, step text,
 * dots container, and next and skip buttons. inflate builds the tree from view_form_tutorial_card,
 * and bind resolves every view by id in one pass. Callers get either a binding with all eleven
 * fields set or an exception naming the first missing id.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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

public final class ViewFormTutorialCardBinding implements ViewBinding {
  /**
   * Returned by getRoot; the eleven public fields are all views found beneath it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView stepXOfY;

  @NonNull
  public final MaterialButton tutorialBtnNext;

  @NonNull
  public final MaterialButton tutorialBtnSkip;

  @NonNull
  public final ImageView tutorialCardArrow;

  @NonNull
  public final LinearLayout tutorialCardContent;

  @NonNull
  public final CardView tutorialCardSurface;

  @NonNull
  public final TextView tutorialDescription;

  @NonNull
  public final LinearLayout tutorialDotsContainer;

  @NonNull
  public final ImageView tutorialIcon;

  @NonNull
  public final FrameLayout tutorialIconContainer;

  @NonNull
  public final TextView tutorialTitle;

  /**
   * Takes all eleven child views plus the root; private so that only bind, after every null check,
   * can call it.
   */
  private ViewFormTutorialCardBinding(@NonNull LinearLayout rootView,
      @NonNull TextView stepXOfY, @NonNull MaterialButton tutorialBtnNext,
      @NonNull MaterialButton tutorialBtnSkip, @NonNull ImageView tutorialCardArrow,
      @NonNull LinearLayout tutorialCardContent, @NonNull CardView tutorialCardSurface,
      @NonNull TextView tutorialDescription, @NonNull LinearLayout tutorialDotsContainer,
      @NonNull ImageView tutorialIcon, @NonNull FrameLayout tutorialIconContainer,
      @NonNull TextView tutorialTitle) {
    this.rootView = rootView;
    this.stepXOfY = stepXOfY;
    this.tutorialBtnNext = tutorialBtnNext;
    this.tutorialBtnSkip = tutorialBtnSkip;
    this.tutorialCardArrow = tutorialCardArrow;
    this.tutorialCardContent = tutorialCardContent;
    this.tutorialCardSurface = tutorialCardSurface;
    this.tutorialDescription = tutorialDescription;
    this.tutorialDotsContainer = tutorialDotsContainer;
    this.tutorialIcon = tutorialIcon;
    this.tutorialIconContainer = tutorialIconContainer;
    this.tutorialTitle = tutorialTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewFormTutorialCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form that inflates with a null parent and no attachment, leaving the card
    // detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewFormTutorialCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching so that the inflater returns the card's own root, which
    // bind casts to LinearLayout; passing the parent still lets the root's layout params be built
    // for it.
    View root = inflater.inflate(R.layout.view_form_tutorial_card, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, which needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewFormTutorialCardBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Eleven lookups run in declaration order, step text first and title last; with both
    // tutorial_icon and tutorial_title absent, the thrown message names tutorial_icon because its
    // check comes first.
    missingId: {
      id = R.id.step_x_of_y;
      TextView stepXOfY = ViewBindings.findChildViewById(rootView, id);
      if (stepXOfY == null) {
        break missingId;
      }

      id = R.id.tutorial_btn_next;
      MaterialButton tutorialBtnNext = ViewBindings.findChildViewById(rootView, id);
      if (tutorialBtnNext == null) {
        break missingId;
      }

      id = R.id.tutorial_btn_skip;
      MaterialButton tutorialBtnSkip = ViewBindings.findChildViewById(rootView, id);
      if (tutorialBtnSkip == null) {
        break missingId;
      }

      id = R.id.tutorial_card_arrow;
      ImageView tutorialCardArrow = ViewBindings.findChildViewById(rootView, id);
      if (tutorialCardArrow == null) {
        break missingId;
      }

      id = R.id.tutorial_card_content;
      LinearLayout tutorialCardContent = ViewBindings.findChildViewById(rootView, id);
      if (tutorialCardContent == null) {
        break missingId;
      }

      // The surface is a CardView found among the root's descendants, separate from the
      // LinearLayout root returned by getRoot.
      id = R.id.tutorial_card_surface;
      CardView tutorialCardSurface = ViewBindings.findChildViewById(rootView, id);
      if (tutorialCardSurface == null) {
        break missingId;
      }

      id = R.id.tutorial_description;
      TextView tutorialDescription = ViewBindings.findChildViewById(rootView, id);
      if (tutorialDescription == null) {
        break missingId;
      }

      id = R.id.tutorial_dots_container;
      LinearLayout tutorialDotsContainer = ViewBindings.findChildViewById(rootView, id);
      if (tutorialDotsContainer == null) {
        break missingId;
      }

      id = R.id.tutorial_icon;
      ImageView tutorialIcon = ViewBindings.findChildViewById(rootView, id);
      if (tutorialIcon == null) {
        break missingId;
      }

      id = R.id.tutorial_icon_container;
      FrameLayout tutorialIconContainer = ViewBindings.findChildViewById(rootView, id);
      if (tutorialIconContainer == null) {
        break missingId;
      }

      id = R.id.tutorial_title;
      TextView tutorialTitle = ViewBindings.findChildViewById(rootView, id);
      if (tutorialTitle == null) {
        break missingId;
      }

      // Reached only after all eleven lookups returned non-null; the cast then requires the root
      // itself to be a LinearLayout.
      return new ViewFormTutorialCardBinding((LinearLayout) rootView, stepXOfY, tutorialBtnNext,
          tutorialBtnSkip, tutorialCardArrow, tutorialCardContent, tutorialCardSurface,
          tutorialDescription, tutorialDotsContainer, tutorialIcon, tutorialIconContainer,
          tutorialTitle);
    }
    // getResourceName turns the failing numeric id into package:type/entry form, for example
    // ending in id/tutorial_title, so the message names the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
