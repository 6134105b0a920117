/*
 * Wraps the dialog_form_submit layout, whose root is a ScrollView, and holds typed references to
 * its two buttons, three text views and one fragment container. Callers either call inflate, which
 * builds the view tree and passes it to bind, or call bind on a tree they already inflated. Both
 * paths end in a single constructor call that fills every field. bind checks each required child
 * and throws with the resource name of the first one it cannot find, so a built instance never
 * holds a null view.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;

public final class DialogFormSubmitBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose return type is narrowed from View to
   * ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnFormTaskSubmitCancel;

  @NonNull
  public final MaterialButton btnSubmitFormTask;

  @NonNull
  public final TextView txtPleaseSelectStatus;

  @NonNull
  public final TextView txtSubmitFormTask;

  @NonNull
  public final TextView txtTaskCountForSubmission;

  /**
   * Only the container view is held here; whatever fragment is placed in it is not reachable
   * through this binding.
   */
  @NonNull
  public final FragmentContainerView viewTaskSelectDialogFragContainer;

  private DialogFormSubmitBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnFormTaskSubmitCancel, @NonNull MaterialButton btnSubmitFormTask,
      @NonNull TextView txtPleaseSelectStatus, @NonNull TextView txtSubmitFormTask,
      @NonNull TextView txtTaskCountForSubmission,
      @NonNull FragmentContainerView viewTaskSelectDialogFragContainer) {
    this.rootView = rootView;
    this.btnFormTaskSubmitCancel = btnFormTaskSubmitCancel;
    this.btnSubmitFormTask = btnSubmitFormTask;
    this.txtPleaseSelectStatus = txtPleaseSelectStatus;
    this.txtSubmitFormTask = txtSubmitFormTask;
    this.txtTaskCountForSubmission = txtTaskCountForSubmission;
    this.viewTaskSelectDialogFragContainer = viewTaskSelectDialogFragContainer;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFormSubmitBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout parameters from a parent and stays detached
    // until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFormSubmitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, even when attaching. Given a parent, the inflater
    // still builds matching layout parameters, and with attach false it returns the layout root
    // rather than the parent, so bind receives the ScrollView.
    View root = inflater.inflate(R.layout.dialog_form_submit, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true fails here with a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFormSubmitBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is assigned before each lookup, so when a lookup returns null and breaks out, id still
    // names that view. The six lookups run in field order, so if both buttons are missing only
    // btnFormTaskSubmitCancel is reported.
    missingId: {
      id = R.id.btnFormTaskSubmitCancel;
      MaterialButton btnFormTaskSubmitCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnFormTaskSubmitCancel == null) {
        break missingId;
      }

      id = R.id.btnSubmitFormTask;
      MaterialButton btnSubmitFormTask = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmitFormTask == null) {
        break missingId;
      }

      id = R.id.txtPleaseSelectStatus;
      TextView txtPleaseSelectStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtPleaseSelectStatus == null) {
        break missingId;
      }

      id = R.id.txtSubmitFormTask;
      TextView txtSubmitFormTask = ViewBindings.findChildViewById(rootView, id);
      if (txtSubmitFormTask == null) {
        break missingId;
      }

      id = R.id.txtTaskCountForSubmission;
      TextView txtTaskCountForSubmission = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskCountForSubmission == null) {
        break missingId;
      }

      id = R.id.viewTaskSelectDialogFragContainer;
      FragmentContainerView viewTaskSelectDialogFragContainer = ViewBindings.findChildViewById(rootView, id);
      if (viewTaskSelectDialogFragContainer == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a ScrollView, for example when bind
      // is called on a view from another layout.
      return new DialogFormSubmitBinding((ScrollView) rootView, btnFormTaskSubmitCancel,
          btnSubmitFormTask, txtPleaseSelectStatus, txtSubmitFormTask, txtTaskCountForSubmission,
          viewTaskSelectDialogFragContainer);
    }
    // Turns the numeric id into a name of the form package:id/entry, ending for instance in
    // id/txtSubmitFormTask, so the message names the view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
