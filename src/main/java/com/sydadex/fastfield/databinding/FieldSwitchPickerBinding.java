/*
 * Binds a SwitchCompat and an AppCompatTextView inside a ConstraintLayout-rooted layout. inflate
 * creates the root, optionally attaches it, and passes it to bind, which checks both children
 * exist before building the binding and throws naming the first missing one.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class FieldSwitchPickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final SwitchCompat switchPicker;

  @NonNull
  public final AppCompatTextView switchPickerYes;

  private FieldSwitchPickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull SwitchCompat switchPicker, @NonNull AppCompatTextView switchPickerYes) {
    this.rootView = rootView;
    this.switchPicker = switchPicker;
    this.switchPickerYes = switchPickerYes;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldSwitchPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflate with no parent container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldSwitchPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.field_switch_picker, parent, false);
    // addView runs only on request, after inflating without attaching, so parent must be non-null
    // when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldSwitchPickerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // switchPicker is checked first; when it is missing the block exits before switchPickerYes is
    // looked up and the message names switchPicker.
    missingId: {
      id = R.id.switchPicker;
      SwitchCompat switchPicker = ViewBindings.findChildViewById(rootView, id);
      if (switchPicker == null) {
        break missingId;
      }

      id = R.id.switchPickerYes;
      AppCompatTextView switchPickerYes = ViewBindings.findChildViewById(rootView, id);
      if (switchPickerYes == null) {
        break missingId;
      }

      // The root cast succeeds only for a ConstraintLayout root; any other root throws
      // ClassCastException.
      return new FieldSwitchPickerBinding((ConstraintLayout) rootView, switchPicker,
          switchPickerYes);
    }
    // Only reached by break, with id holding the failed lookup's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
