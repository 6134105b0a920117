/*
 * Holds the views of the kiosk completion layout: a ConstraintLayout root with a button and a text
 * view. inflate and bind work the same way: bind throws a NullPointerException naming the first of
 * the two ids it cannot find.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ActivityKioskCompleteBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnKioskStartNew;

  @NonNull
  public final TextView textView1;

  private ActivityKioskCompleteBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnKioskStartNew, @NonNull TextView textView1) {
    this.rootView = rootView;
    this.btnKioskStartNew = btnKioskStartNew;
    this.textView1 = textView1;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityKioskCompleteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityKioskCompleteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing attachToParent true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_kiosk_complete, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityKioskCompleteBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message.
    int id;
    missingId: {
      // The button is checked first, so when both views are missing the error names the button's
      // id.
      id = R.id.btn_kiosk_start_new;
      Button btnKioskStartNew = ViewBindings.findChildViewById(rootView, id);
      if (btnKioskStartNew == null) {
        break missingId;
      }

      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout; a root of another type throws ClassCastException
      // here.
      return new ActivityKioskCompleteBinding((ConstraintLayout) rootView, btnKioskStartNew,
          textView1);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
