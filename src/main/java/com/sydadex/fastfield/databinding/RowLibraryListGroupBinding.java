/*
 * Wraps the row_library_list_group layout, whose LinearLayout root must contain an
 * ExpandableListView with id lvExp. inflate builds the tree, optionally adds it to a parent, and
 * passes its root to bind. bind looks up that single child and either returns a binding holding
 * the root and the list or throws a NullPointerException naming the missing id.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class RowLibraryListGroupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ExpandableListView lvExp;

  private RowLibraryListGroupBinding(@NonNull LinearLayout rootView,
      @NonNull ExpandableListView lvExp) {
    this.rootView = rootView;
    this.lvExp = lvExp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowLibraryListGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowLibraryListGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_library_list_group, parent, false);
    // parent must be non-null when attachToParent is true, since addView is called on it.
    // Attaching here rather than in the inflater means bind receives the layout root instead of
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowLibraryListGroupBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.lvExp;
      // The generic lookup casts to ExpandableListView on assignment, so a view with this id but
      // another class throws ClassCastException before the null check.
      ExpandableListView lvExp = ViewBindings.findChildViewById(rootView, id);
      if (lvExp == null) {
        break missingId;
      }

      // The root is cast to LinearLayout here, so binding a view of any other class throws
      // ClassCastException even when lvExp is found.
      return new RowLibraryListGroupBinding((LinearLayout) rootView, lvExp);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
