/*
 * Binds a layout whose views are inflated straight into a caller-supplied parent, so the binding's
 * root is that parent rather than a new view. Only btnTaskLaunch is resolved, and bind throws if
 * it cannot be found under the given root.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;

public final class FieldSharedFooterBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final MaterialButton btnTaskLaunch;

  private FieldSharedFooterBinding(@NonNull View rootView, @NonNull MaterialButton btnTaskLaunch) {
    this.rootView = rootView;
    this.btnTaskLaunch = btnTaskLaunch;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldSharedFooterBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Fails fast with the message parent before any inflation happens.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent, so bind then searches parent
    // itself and the returned root is parent.
    inflater.inflate(R.layout.field_shared_footer, parent);
    return bind(parent);
  }

  @NonNull
  public static FieldSharedFooterBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btn_task_launch;
      MaterialButton btnTaskLaunch = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskLaunch == null) {
        break missingId;
      }

      // No cast here: the root stays a plain View.
      return new FieldSharedFooterBinding(rootView, btnTaskLaunch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
