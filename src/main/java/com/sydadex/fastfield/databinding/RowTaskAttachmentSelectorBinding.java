/*
 * Holds typed references to the views of the row_task_attachment_selector layout: a chip, eight
 * image views split across two inner ConstraintLayouts, a switch with a caption TextView, and a
 * second TextView. Both inflate overloads end in bind, and a caller holding an already inflated
 * view can call bind directly. bind looks up each required view by id before it builds the object,
 * so a returned binding has every public field set. The first id that cannot be found stops the
 * work with a NullPointerException that names that resource.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.Chip;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.sydadex.fastfield.R;

/**
 * The constructor is private, so bind is the only way to get an instance, and every field is final
 * from then on.
 */
public final class RowTaskAttachmentSelectorBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same object that rowDispatchAttachmentList holds.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Chip chipTaskPhotoCount;

  /**
   * Each of the eight image views is found separately in bind, from imgTaskAttach1 to
   * imgTaskAttach8; that order decides which id is reported when several are absent.
   */
  @NonNull
  public final ImageView imgTaskAttach1;

  @NonNull
  public final ImageView imgTaskAttach2;

  @NonNull
  public final ImageView imgTaskAttach3;

  @NonNull
  public final ImageView imgTaskAttach4;

  @NonNull
  public final ImageView imgTaskAttach5;

  @NonNull
  public final ImageView imgTaskAttach6;

  @NonNull
  public final ImageView imgTaskAttach7;

  @NonNull
  public final ImageView imgTaskAttach8;

  @NonNull
  public final ConstraintLayout lytTaskAttachRow1;

  @NonNull
  public final ConstraintLayout lytTaskAttachRow2;

  /**
   * Not a child view: bind fills this field by casting the root itself, so it always equals
   * rootView.
   */
  @NonNull
  public final ConstraintLayout rowDispatchAttachmentList;

  @NonNull
  public final SwitchMaterial switchTaskAttachment;

  @NonNull
  public final TextView txtTaskAttachSwitchText;

  @NonNull
  public final TextView txtTaskAttachmentFieldName;

  /**
   * Only reached from bind, after every lookup has returned a non-null view.
   */
  private RowTaskAttachmentSelectorBinding(@NonNull ConstraintLayout rootView,
      @NonNull Chip chipTaskPhotoCount, @NonNull ImageView imgTaskAttach1,
      @NonNull ImageView imgTaskAttach2, @NonNull ImageView imgTaskAttach3,
      @NonNull ImageView imgTaskAttach4, @NonNull ImageView imgTaskAttach5,
      @NonNull ImageView imgTaskAttach6, @NonNull ImageView imgTaskAttach7,
      @NonNull ImageView imgTaskAttach8, @NonNull ConstraintLayout lytTaskAttachRow1,
      @NonNull ConstraintLayout lytTaskAttachRow2,
      @NonNull ConstraintLayout rowDispatchAttachmentList, @NonNull SwitchMaterial switchTaskAttachment,
      @NonNull TextView txtTaskAttachSwitchText, @NonNull TextView txtTaskAttachmentFieldName) {
    this.rootView = rootView;
    this.chipTaskPhotoCount = chipTaskPhotoCount;
    this.imgTaskAttach1 = imgTaskAttach1;
    this.imgTaskAttach2 = imgTaskAttach2;
    this.imgTaskAttach3 = imgTaskAttach3;
    this.imgTaskAttach4 = imgTaskAttach4;
    this.imgTaskAttach5 = imgTaskAttach5;
    this.imgTaskAttach6 = imgTaskAttach6;
    this.imgTaskAttach7 = imgTaskAttach7;
    this.imgTaskAttach8 = imgTaskAttach8;
    this.lytTaskAttachRow1 = lytTaskAttachRow1;
    this.lytTaskAttachRow2 = lytTaskAttachRow2;
    this.rowDispatchAttachmentList = rowDispatchAttachmentList;
    this.switchTaskAttachment = switchTaskAttachment;
    this.txtTaskAttachSwitchText = txtTaskAttachSwitchText;
    this.txtTaskAttachmentFieldName = txtTaskAttachmentFieldName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the view comes back detached and its layout params are not
   * resolved against any container.
   */
  @NonNull
  public static RowTaskAttachmentSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowTaskAttachmentSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false always returns the layout's own root rather than the parent, so bind gets the
    // right view; a non-null parent still supplies the layout params.
    View root = inflater.inflate(R.layout.row_task_attachment_selector, parent, false);
    // If attachToParent is true, parent must not be null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root must be a ConstraintLayout, or the casts below throw ClassCastException; the children
   * only need to sit somewhere beneath it.
   */
  @NonNull
  public static RowTaskAttachmentSelectorBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      // id is set before each lookup, so after a break it still holds the id that failed. For
      // example, a layout without imgTaskAttach3 breaks after the chip and two images are found,
      // leaving id equal to R.id.imgTaskAttach3.
      id = R.id.chipTaskPhotoCount;
      // findChildViewById searches the root's children and their subtrees, not the root itself,
      // and returns null when nothing matches.
      Chip chipTaskPhotoCount = ViewBindings.findChildViewById(rootView, id);
      if (chipTaskPhotoCount == null) {
        break missingId;
      }

      id = R.id.imgTaskAttach1;
      ImageView imgTaskAttach1 = ViewBindings.findChildViewById(rootView, id);
      if (imgTaskAttach1 == null) {
        break missingId;
      }

      id = R.id.imgTaskAttach2;
      ImageView imgTaskAttach2 = ViewBindings.findChildViewById(rootView, id);
      if (imgTaskAttach2 == null) {
        break missingId;
      }

      id = R.id.imgTaskAttach3;
      ImageView imgTaskAttach3 = ViewBindings.findChildViewById(rootView, id);
      if (imgTaskAttach3 == null) {
        break missingId;
      }

      id = R.id.imgTaskAttach4;
      ImageView imgTaskAttach4 = ViewBindings.findChildViewById(rootView, id);
      if (imgTaskAttach4 == null) {
        break missingId;
      }

      id = R.id.imgTaskAttach5;
      ImageView imgTaskAttach5 = ViewBindings.findChildViewById(rootView, id);
      if (imgTaskAttach5 == null) {
        break missingId;
      }

      id = R.id.imgTaskAttach6;
      ImageView imgTaskAttach6 = ViewBindings.findChildViewById(rootView, id);
      if (imgTaskAttach6 == null) {
        break missingId;
      }

      id = R.id.imgTaskAttach7;
      ImageView imgTaskAttach7 = ViewBindings.findChildViewById(rootView, id);
      if (imgTaskAttach7 == null) {
        break missingId;
      }

      id = R.id.imgTaskAttach8;
      ImageView imgTaskAttach8 = ViewBindings.findChildViewById(rootView, id);
      if (imgTaskAttach8 == null) {
        break missingId;
      }

      id = R.id.lytTaskAttachRow1;
      ConstraintLayout lytTaskAttachRow1 = ViewBindings.findChildViewById(rootView, id);
      if (lytTaskAttachRow1 == null) {
        break missingId;
      }

      id = R.id.lytTaskAttachRow2;
      ConstraintLayout lytTaskAttachRow2 = ViewBindings.findChildViewById(rootView, id);
      if (lytTaskAttachRow2 == null) {
        break missingId;
      }

      // There is no lookup and no break here; id still holds R.id.lytTaskAttachRow2, but nothing
      // reads it unless a later lookup overwrites it and fails.
      ConstraintLayout rowDispatchAttachmentList = (ConstraintLayout) rootView;

      id = R.id.switchTaskAttachment;
      SwitchMaterial switchTaskAttachment = ViewBindings.findChildViewById(rootView, id);
      if (switchTaskAttachment == null) {
        break missingId;
      }

      id = R.id.txtTaskAttachSwitchText;
      TextView txtTaskAttachSwitchText = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskAttachSwitchText == null) {
        break missingId;
      }

      id = R.id.txtTaskAttachmentFieldName;
      TextView txtTaskAttachmentFieldName = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskAttachmentFieldName == null) {
        break missingId;
      }

      return new RowTaskAttachmentSelectorBinding((ConstraintLayout) rootView, chipTaskPhotoCount,
          imgTaskAttach1, imgTaskAttach2, imgTaskAttach3, imgTaskAttach4, imgTaskAttach5, imgTaskAttach6,
          imgTaskAttach7, imgTaskAttach8, lytTaskAttachRow1, lytTaskAttachRow2, rowDispatchAttachmentList,
          switchTaskAttachment, txtTaskAttachSwitchText, txtTaskAttachmentFieldName);
    }
    // getResourceName gives the full name in the form package:type/entry; an id unknown to these
    // resources makes it throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
