/*
 * Holds typed references into a layout whose root is a ConstraintLayout containing one ImageView.
 * Both inflate overloads end in bind, which looks the child up once and either returns the binding
 * or throws naming the missing id.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class FieldPhotoStaticBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView photoStatic;

  private FieldPhotoStaticBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView photoStatic) {
    this.rootView = rootView;
    this.photoStatic = photoStatic;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldPhotoStaticBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldPhotoStaticBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here lets parent supply layout params without attaching; addView below
    // attaches only on request, so attachToParent true with a null parent throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.field_photo_static, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldPhotoStaticBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.photoStatic;
      ImageView photoStatic = ViewBindings.findChildViewById(rootView, id);
      if (photoStatic == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout; any other root type throws
      // ClassCastException.
      return new FieldPhotoStaticBinding((ConstraintLayout) rootView, photoStatic);
    }
    // Reached only via break, with id still holding the id of the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
