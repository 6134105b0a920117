/*
 * Binds the field_web_link_embedded layout, whose root is a LinearLayout holding a value TextView
 * and a WebView. The inflate methods build the views and pass the root to bind, which looks up
 * both children by id and returns a binding holding them. If either child is absent, the first one
 * missing in lookup order is named in a NullPointerException.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class FieldWebLinkEmbeddedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView txtWebLinkEmbeddedValue;

  @NonNull
  public final WebView webviewWebLinkEmbedded;

  private FieldWebLinkEmbeddedBinding(@NonNull LinearLayout rootView,
      @NonNull TextView txtWebLinkEmbeddedValue, @NonNull WebView webviewWebLinkEmbedded) {
    this.rootView = rootView;
    this.txtWebLinkEmbeddedValue = txtWebLinkEmbeddedValue;
    this.webviewWebLinkEmbedded = webviewWebLinkEmbedded;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root handed to bind, typed as LinearLayout.
    return rootView;
  }

  @NonNull
  public static FieldWebLinkEmbeddedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldWebLinkEmbeddedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent contributes layout params only; the root is attached through addView below, which
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.field_web_link_embedded, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldWebLinkEmbeddedBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // The TextView is looked up before the WebView, so if both are absent the message names
      // txt_webLinkEmbeddedValue.
      id = R.id.txt_webLinkEmbeddedValue;
      TextView txtWebLinkEmbeddedValue = ViewBindings.findChildViewById(rootView, id);
      if (txtWebLinkEmbeddedValue == null) {
        break missingId;
      }

      id = R.id.webview_web_link_embedded;
      WebView webviewWebLinkEmbedded = ViewBindings.findChildViewById(rootView, id);
      if (webviewWebLinkEmbedded == null) {
        break missingId;
      }

      // Unlike the ConstraintLayout bindings, this cast expects a LinearLayout root; any other
      // type throws ClassCastException.
      return new FieldWebLinkEmbeddedBinding((LinearLayout) rootView, txtWebLinkEmbeddedValue,
          webviewWebLinkEmbedded);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
