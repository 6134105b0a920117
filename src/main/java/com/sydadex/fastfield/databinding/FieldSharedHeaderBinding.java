/*
 * Exposes the description TextView of a layout that is inflated directly into a caller's
 * container, keeping that container as the root. The inflate method attaches and then binds the
 * parent; bind alone can wrap any view containing txt_field_description.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class FieldSharedHeaderBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView txtFieldDescription;

  private FieldSharedHeaderBinding(@NonNull View rootView, @NonNull TextView txtFieldDescription) {
    this.rootView = rootView;
    this.txtFieldDescription = txtFieldDescription;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldSharedHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Rejects a null parent with a NullPointerException named parent before inflating, since
    // parent is both the attach target and the root.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.field_shared_header, parent);
    // Binding the parent, not an inflated view, means the lookup covers everything else already
    // inside parent as well.
    return bind(parent);
  }

  @NonNull
  public static FieldSharedHeaderBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.txt_field_description;
      TextView txtFieldDescription = ViewBindings.findChildViewById(rootView, id);
      if (txtFieldDescription == null) {
        break missingId;
      }

      return new FieldSharedHeaderBinding(rootView, txtFieldDescription);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
