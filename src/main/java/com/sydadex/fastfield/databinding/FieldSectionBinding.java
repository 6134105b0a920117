/*
 * Gives typed access to the buttons, header text and line view inside a ConstraintLayout-rooted
 * layout. bind looks them up in a fixed order, stops at the first one absent and reports its
 * resource name. The inflate overloads only create the root, optionally attach it, and hand it to
 * bind.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;

public final class FieldSectionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnSectionAdd;

  @NonNull
  public final ImageButton imgBtnSectionDelete;

  @NonNull
  public final TextView txtSectionHeader;

  /**
   * Typed only as View, so callers get no widget-specific methods without a cast.
   */
  @NonNull
  public final View viewLSectionLine;

  private FieldSectionBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnSectionAdd, @NonNull ImageButton imgBtnSectionDelete,
      @NonNull TextView txtSectionHeader, @NonNull View viewLSectionLine) {
    this.rootView = rootView;
    this.btnSectionAdd = btnSectionAdd;
    this.imgBtnSectionDelete = imgBtnSectionDelete;
    this.txtSectionHeader = txtSectionHeader;
    this.viewLSectionLine = viewLSectionLine;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent supplies layout params only; the root is added by addView below when attachToParent
    // is true, and parent must then be non-null.
    View root = inflater.inflate(R.layout.field_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldSectionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order and break exits on the first null, so if btn_section_add is found
    // but imgBtnSectionDelete is not, id holds R.id.imgBtnSectionDelete and the message names that
    // one alone, even if later views are also absent.
    missingId: {
      id = R.id.btn_section_add;
      MaterialButton btnSectionAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnSectionAdd == null) {
        break missingId;
      }

      id = R.id.imgBtnSectionDelete;
      ImageButton imgBtnSectionDelete = ViewBindings.findChildViewById(rootView, id);
      if (imgBtnSectionDelete == null) {
        break missingId;
      }

      id = R.id.txtSectionHeader;
      TextView txtSectionHeader = ViewBindings.findChildViewById(rootView, id);
      if (txtSectionHeader == null) {
        break missingId;
      }

      id = R.id.viewLSectionLine;
      View viewLSectionLine = ViewBindings.findChildViewById(rootView, id);
      if (viewLSectionLine == null) {
        break missingId;
      }

      return new FieldSectionBinding((ConstraintLayout) rootView, btnSectionAdd,
          imgBtnSectionDelete, txtSectionHeader, viewLSectionLine);
    }
    // getResourceName turns the numeric id into its full resource name for the message; this line
    // is only reached through a break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
