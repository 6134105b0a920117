/*
 * Wraps the dialog_location_info layout, a ConstraintLayout root holding a ListView. inflate
 * creates the views and calls bind, and bind either finds the list or throws a
 * NullPointerException naming it before any binding is built.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class DialogLocationInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The camel-case form of the list_view_location_info id that bind looks up.
   */
  @NonNull
  public final ListView listViewLocationInfo;

  private DialogLocationInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull ListView listViewLocationInfo) {
    this.rootView = rootView;
    this.listViewLocationInfo = listViewLocationInfo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLocationInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not turned into layout parameters, because
    // there is no parent to build them from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLocationInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_location_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLocationInfoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.list_view_location_info;
      // findChildViewById searches the children of rootView and their subtrees, not rootView
      // itself, so the list must sit below the root.
      ListView listViewLocationInfo = ViewBindings.findChildViewById(rootView, id);
      if (listViewLocationInfo == null) {
        break missingId;
      }

      // Throws ClassCastException if the given view is not a ConstraintLayout.
      return new DialogLocationInfoBinding((ConstraintLayout) rootView, listViewLocationInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
