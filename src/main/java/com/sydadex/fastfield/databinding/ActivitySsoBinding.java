/*
 * Wraps the activity_sso layout, whose root is a RelativeLayout, in an object with one non-null
 * field per required view. The inflate overloads create the view tree and pass its root to bind,
 * and bind may also be called directly on a root inflated elsewhere. bind finds six children by id
 * in a fixed order and passes them with the root to the private constructor. If any child is not
 * found, bind throws and returns nothing.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ActivitySsoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final Button cancelSSO;

  @NonNull
  public final LinearLayout layoutSsoActivityWebview;

  @NonNull
  public final Button resetSSO;

  @NonNull
  public final WebView ssoViewer;

  @NonNull
  public final Button workofflineSSO;

  /**
   * Reached only from bind once all six lookups have succeeded.
   */
  private ActivitySsoBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout buttonLayout,
      @NonNull Button cancelSSO, @NonNull LinearLayout layoutSsoActivityWebview,
      @NonNull Button resetSSO, @NonNull WebView ssoViewer, @NonNull Button workofflineSSO) {
    this.rootView = rootView;
    this.buttonLayout = buttonLayout;
    this.cancelSSO = cancelSSO;
    this.layoutSsoActivityWebview = layoutSsoActivityWebview;
    this.resetSSO = resetSSO;
    this.ssoViewer = ssoViewer;
    this.workofflineSSO = workofflineSSO;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut with no parent and no attaching, so the root gets no parent layout params.
   */
  @NonNull
  public static ActivitySsoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySsoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false the inflater returns the layout's own root, which bind casts to
    // RelativeLayout; had it attached, it would return the parent instead.
    View root = inflater.inflate(R.layout.activity_sso, parent, false);
    // attachToParent true with a null parent fails here with NullPointerException before bind
    // runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySsoBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first missing one ends the block
    // and its id is reported.
    int id;
    // id is set before each search, so at a break it names the view that failed; a tree with
    // button_layout but without cancelSSO reports cancelSSO, and the later views are never
    // searched.
    missingId: {
      id = R.id.button_layout;
      LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      id = R.id.cancelSSO;
      Button cancelSSO = ViewBindings.findChildViewById(rootView, id);
      if (cancelSSO == null) {
        break missingId;
      }

      id = R.id.layout_sso_activity_webview;
      LinearLayout layoutSsoActivityWebview = ViewBindings.findChildViewById(rootView, id);
      if (layoutSsoActivityWebview == null) {
        break missingId;
      }

      id = R.id.resetSSO;
      Button resetSSO = ViewBindings.findChildViewById(rootView, id);
      if (resetSSO == null) {
        break missingId;
      }

      id = R.id.ssoViewer;
      WebView ssoViewer = ViewBindings.findChildViewById(rootView, id);
      if (ssoViewer == null) {
        break missingId;
      }

      id = R.id.workofflineSSO;
      Button workofflineSSO = ViewBindings.findChildViewById(rootView, id);
      if (workofflineSSO == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the view given to bind is not a RelativeLayout.
      return new ActivitySsoBinding((RelativeLayout) rootView, buttonLayout, cancelSSO,
          layoutSsoActivityWebview, resetSSO, ssoViewer, workofflineSSO);
    }
    // getResourceName gives the full package:type/entry name of the missing id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
