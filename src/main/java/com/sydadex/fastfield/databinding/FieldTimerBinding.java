/*
 * Binds the field_timer layout to typed references. Whether callers inflate fresh views or already
 * hold a root, the path ends in bind, so its checks apply either way. bind resolves the reset and
 * start/pause buttons, a Chronometer and a countdown TextView. It stores them in public final
 * fields next to the root and fails with a NullPointerException naming the first view it cannot
 * find.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;

public final class FieldTimerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnTimerReset;

  @NonNull
  public final MaterialButton btnTimerStartPause;

  @NonNull
  public final Chronometer chronoTimer;

  @NonNull
  public final TextView txtCountdownTimer;

  private FieldTimerBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnTimerReset, @NonNull MaterialButton btnTimerStartPause,
      @NonNull Chronometer chronoTimer, @NonNull TextView txtCountdownTimer) {
    this.rootView = rootView;
    this.btnTimerReset = btnTimerReset;
    this.btnTimerStartPause = btnTimerStartPause;
    this.chronoTimer = chronoTimer;
    this.txtCountdownTimer = txtCountdownTimer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldTimerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldTimerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and attaching by hand means the returned root is the
    // layout's own root, not parent; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.field_timer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldTimerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookups run in the fixed order below, so if the reset and start/pause buttons are both
    // absent, only btn_timer_reset reaches the exception message.
    missingId: {
      id = R.id.btn_timer_reset;
      MaterialButton btnTimerReset = ViewBindings.findChildViewById(rootView, id);
      if (btnTimerReset == null) {
        break missingId;
      }

      id = R.id.btn_timer_start_pause;
      MaterialButton btnTimerStartPause = ViewBindings.findChildViewById(rootView, id);
      if (btnTimerStartPause == null) {
        break missingId;
      }

      id = R.id.chrono_timer;
      Chronometer chronoTimer = ViewBindings.findChildViewById(rootView, id);
      if (chronoTimer == null) {
        break missingId;
      }

      id = R.id.txt_countdown_timer;
      TextView txtCountdownTimer = ViewBindings.findChildViewById(rootView, id);
      if (txtCountdownTimer == null) {
        break missingId;
      }

      // Reaching this line means all four lookups succeeded; the root must also be a
      // ConstraintLayout or the cast throws ClassCastException.
      return new FieldTimerBinding((ConstraintLayout) rootView, btnTimerReset, btnTimerStartPause,
          chronoTimer, txtCountdownTimer);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the message shows a
    // readable view name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
