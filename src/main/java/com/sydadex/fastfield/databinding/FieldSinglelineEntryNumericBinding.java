/*
 * Binds a ConstraintLayout-rooted numeric entry layout made of an EditText, two counter image
 * buttons and three TextViews. bind resolves the six children in declaration order and builds the
 * binding only when every one is present; the first missing id aborts with a NullPointerException
 * naming it. The inflate overloads differ only in whether a parent supplies layout params and
 * receives the view.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class FieldSinglelineEntryNumericBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText editSingleLineEntryNumeric;

  @NonNull
  public final ImageButton imgBtnNumericCounterMinus;

  @NonNull
  public final ImageButton imgBtnNumericCounterPlus;

  @NonNull
  public final TextView txtSingleLineEntryNumeric;

  @NonNull
  public final TextView txtSingleLineEntryNumericPrefix;

  @NonNull
  public final TextView txtSingleLineEntryNumericSuffix;

  private FieldSinglelineEntryNumericBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText editSingleLineEntryNumeric,
      @NonNull ImageButton imgBtnNumericCounterMinus,
      @NonNull ImageButton imgBtnNumericCounterPlus,
      @NonNull TextView txtSingleLineEntryNumeric,
      @NonNull TextView txtSingleLineEntryNumericPrefix,
      @NonNull TextView txtSingleLineEntryNumericSuffix) {
    this.rootView = rootView;
    this.editSingleLineEntryNumeric = editSingleLineEntryNumeric;
    this.imgBtnNumericCounterMinus = imgBtnNumericCounterMinus;
    this.imgBtnNumericCounterPlus = imgBtnNumericCounterPlus;
    this.txtSingleLineEntryNumeric = txtSingleLineEntryNumeric;
    this.txtSingleLineEntryNumericPrefix = txtSingleLineEntryNumericPrefix;
    this.txtSingleLineEntryNumericSuffix = txtSingleLineEntryNumericSuffix;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldSinglelineEntryNumericBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root is built without container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldSinglelineEntryNumericBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false attaches nothing yet; the inflater still uses parent, when given, to
    // create layout params for the root.
    View root = inflater.inflate(R.layout.field_singleline_entry_numeric, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldSinglelineEntryNumericBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Six lookups share one failure path: each sets id, tries the lookup, and breaks on null. If
    // the first five succeed and txt_single_line_entry_numeric_suffix is absent, id equals
    // R.id.txt_single_line_entry_numeric_suffix when control reaches the throw, and the five found
    // views are discarded.
    missingId: {
      id = R.id.edit_single_line_entry_numeric;
      EditText editSingleLineEntryNumeric = ViewBindings.findChildViewById(rootView, id);
      if (editSingleLineEntryNumeric == null) {
        break missingId;
      }

      id = R.id.img_btn_numeric_counter_minus;
      ImageButton imgBtnNumericCounterMinus = ViewBindings.findChildViewById(rootView, id);
      if (imgBtnNumericCounterMinus == null) {
        break missingId;
      }

      id = R.id.img_btn_numeric_counter_plus;
      ImageButton imgBtnNumericCounterPlus = ViewBindings.findChildViewById(rootView, id);
      if (imgBtnNumericCounterPlus == null) {
        break missingId;
      }

      id = R.id.txt_single_line_entry_numeric;
      TextView txtSingleLineEntryNumeric = ViewBindings.findChildViewById(rootView, id);
      if (txtSingleLineEntryNumeric == null) {
        break missingId;
      }

      id = R.id.txt_single_line_entry_numeric_prefix;
      TextView txtSingleLineEntryNumericPrefix = ViewBindings.findChildViewById(rootView, id);
      if (txtSingleLineEntryNumericPrefix == null) {
        break missingId;
      }

      id = R.id.txt_single_line_entry_numeric_suffix;
      TextView txtSingleLineEntryNumericSuffix = ViewBindings.findChildViewById(rootView, id);
      if (txtSingleLineEntryNumericSuffix == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order; the three TextViews share a type, so
      // swapping them would still compile but wire the wrong views.
      return new FieldSinglelineEntryNumericBinding((ConstraintLayout) rootView,
          editSingleLineEntryNumeric, imgBtnNumericCounterMinus, imgBtnNumericCounterPlus,
          txtSingleLineEntryNumeric, txtSingleLineEntryNumericPrefix,
          txtSingleLineEntryNumericSuffix);
    }
    // getResourceName resolves the numeric id to its package:type/name form for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
