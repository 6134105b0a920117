/*
 * Binds the terms layout, a LinearLayout root with an accept button and a WebView. inflate creates
 * the layout and passes the root to bind. bind requires both children and throws an error naming
 * the first one absent before any instance exists.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ActivityTermsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnTermsAccept;

  /**
   * Only the reference to the WebView is held, and this binding loads nothing into it.
   */
  @NonNull
  public final WebView termsViewer;

  private ActivityTermsBinding(@NonNull LinearLayout rootView, @NonNull Button btnTermsAccept,
      @NonNull WebView termsViewer) {
    this.rootView = rootView;
    this.btnTermsAccept = btnTermsAccept;
    this.termsViewer = termsViewer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTermsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTermsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here, so the add below is the only step that attaches the view, and it
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_terms, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTermsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If btn_terms_accept is absent, id still holds its ID when the break skips the return, so
    // termsViewer is never searched and the message names the button.
    missingId: {
      id = R.id.btn_terms_accept;
      Button btnTermsAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnTermsAccept == null) {
        break missingId;
      }

      id = R.id.termsViewer;
      WebView termsViewer = ViewBindings.findChildViewById(rootView, id);
      if (termsViewer == null) {
        break missingId;
      }

      return new ActivityTermsBinding((LinearLayout) rootView, btnTermsAccept, termsViewer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
