/*
 * Holds typed references to the views of the row_task_edit_selector layout: a MaterialButton, a
 * TextInputEditText with a TextInputLayout, an ImageView, and thirteen TextViews that mostly pair
 * a value with a …Label view. Both inflate overloads inflate the layout and pass the result to
 * bind, and bind can also take an existing view. bind finds all seventeen children by id in
 * declaration order and only then calls the private constructor. The first id that is not found
 * ends bind with a NullPointerException that names it, so no partly filled binding ever exists.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.sydadex.fastfield.R;

/**
 * Instances come only from bind, and each view reference is final after construction.
 */
public final class RowTaskEditSelectorBinding implements ViewBinding {
  /**
   * The top ConstraintLayout, returned by getRoot; unlike the attachment row, no public field
   * points at it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnTaskEditCurrentPriority;

  @NonNull
  public final TextInputEditText editTxtTaskSubmittedAlert;

  @NonNull
  public final ImageView imgTaskEditIcon;

  @NonNull
  public final TextInputLayout textInputLayoutTaskSubmittedAlert;

  /**
   * bind builds an instance only after finding each of these thirteen TextViews, so none of them
   * is null on a bound object.
   */
  public final TextView txtTaskEditAssignTo;

  public final TextView txtTaskEditAssignToLabel;

  public final TextView txtTaskEditDescription;

  public final TextView txtTaskEditDescriptionLabel;

  public final TextView txtTaskEditDueDate;

  public final TextView txtTaskEditDueDateLabel;

  public final TextView txtTaskEditLinkedField;

  public final TextView txtTaskEditLinkedFieldLabel;

  public final TextView txtTaskEditProject;

  public final TextView txtTaskEditProjectLabel;

  public final TextView txtTaskEditStatus;

  public final TextView txtTaskEditStatusLabel;

  public final TextView txtTaskEditTaskTitle;

  /**
   * Called once per bind, after every lookup has succeeded.
   */
  private RowTaskEditSelectorBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnTaskEditCurrentPriority,
      @NonNull TextInputEditText editTxtTaskSubmittedAlert, @NonNull ImageView imgTaskEditIcon,
      @NonNull TextInputLayout textInputLayoutTaskSubmittedAlert,
      @NonNull TextView txtTaskEditAssignTo, @NonNull TextView txtTaskEditAssignToLabel,
      @NonNull TextView txtTaskEditDescription, @NonNull TextView txtTaskEditDescriptionLabel,
      @NonNull TextView txtTaskEditDueDate, @NonNull TextView txtTaskEditDueDateLabel,
      @NonNull TextView txtTaskEditLinkedField, @NonNull TextView txtTaskEditLinkedFieldLabel,
      @NonNull TextView txtTaskEditProject, @NonNull TextView txtTaskEditProjectLabel,
      @NonNull TextView txtTaskEditStatus, @NonNull TextView txtTaskEditStatusLabel,
      @NonNull TextView txtTaskEditTaskTitle) {
    this.rootView = rootView;
    this.btnTaskEditCurrentPriority = btnTaskEditCurrentPriority;
    this.editTxtTaskSubmittedAlert = editTxtTaskSubmittedAlert;
    this.imgTaskEditIcon = imgTaskEditIcon;
    this.textInputLayoutTaskSubmittedAlert = textInputLayoutTaskSubmittedAlert;
    this.txtTaskEditAssignTo = txtTaskEditAssignTo;
    this.txtTaskEditAssignToLabel = txtTaskEditAssignToLabel;
    this.txtTaskEditDescription = txtTaskEditDescription;
    this.txtTaskEditDescriptionLabel = txtTaskEditDescriptionLabel;
    this.txtTaskEditDueDate = txtTaskEditDueDate;
    this.txtTaskEditDueDateLabel = txtTaskEditDueDateLabel;
    this.txtTaskEditLinkedField = txtTaskEditLinkedField;
    this.txtTaskEditLinkedFieldLabel = txtTaskEditLinkedFieldLabel;
    this.txtTaskEditProject = txtTaskEditProject;
    this.txtTaskEditProjectLabel = txtTaskEditProjectLabel;
    this.txtTaskEditStatus = txtTaskEditStatus;
    this.txtTaskEditStatusLabel = txtTaskEditStatusLabel;
    this.txtTaskEditTaskTitle = txtTaskEditTaskTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the returned root is detached and has only the layout params it was
   * inflated with.
   */
  @NonNull
  public static RowTaskEditSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowTaskEditSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps the return value as the layout's own root, which bind needs;
    // attaching is done separately below.
    View root = inflater.inflate(R.layout.row_task_edit_selector, parent, false);
    // A true attachToParent with a null parent throws a NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root passed in must be a ConstraintLayout, or the constructor call at the end throws
   * ClassCastException after all lookups have run.
   */
  @NonNull
  public static RowTaskEditSelectorBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      // Because id is updated before each lookup, the reported name is always the first one
      // missing in this order; if txtTaskEditDueDate and txtTaskEditStatus are both absent, only
      // txtTaskEditDueDate is named.
      id = R.id.btnTaskEditCurrentPriority;
      MaterialButton btnTaskEditCurrentPriority = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskEditCurrentPriority == null) {
        break missingId;
      }

      id = R.id.editTxtTaskSubmittedAlert;
      // findChildViewById is generic, so a view with this id but another class throws
      // ClassCastException at this assignment rather than taking the missing-id path.
      TextInputEditText editTxtTaskSubmittedAlert = ViewBindings.findChildViewById(rootView, id);
      if (editTxtTaskSubmittedAlert == null) {
        break missingId;
      }

      id = R.id.imgTaskEditIcon;
      ImageView imgTaskEditIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgTaskEditIcon == null) {
        break missingId;
      }

      id = R.id.textInputLayoutTaskSubmittedAlert;
      TextInputLayout textInputLayoutTaskSubmittedAlert = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayoutTaskSubmittedAlert == null) {
        break missingId;
      }

      id = R.id.txtTaskEditAssignTo;
      TextView txtTaskEditAssignTo = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskEditAssignTo == null) {
        break missingId;
      }

      id = R.id.txtTaskEditAssignToLabel;
      TextView txtTaskEditAssignToLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskEditAssignToLabel == null) {
        break missingId;
      }

      id = R.id.txtTaskEditDescription;
      TextView txtTaskEditDescription = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskEditDescription == null) {
        break missingId;
      }

      id = R.id.txtTaskEditDescriptionLabel;
      TextView txtTaskEditDescriptionLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskEditDescriptionLabel == null) {
        break missingId;
      }

      id = R.id.txtTaskEditDueDate;
      TextView txtTaskEditDueDate = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskEditDueDate == null) {
        break missingId;
      }

      id = R.id.txtTaskEditDueDateLabel;
      TextView txtTaskEditDueDateLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskEditDueDateLabel == null) {
        break missingId;
      }

      id = R.id.txtTaskEditLinkedField;
      TextView txtTaskEditLinkedField = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskEditLinkedField == null) {
        break missingId;
      }

      id = R.id.txtTaskEditLinkedFieldLabel;
      TextView txtTaskEditLinkedFieldLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskEditLinkedFieldLabel == null) {
        break missingId;
      }

      id = R.id.txtTaskEditProject;
      TextView txtTaskEditProject = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskEditProject == null) {
        break missingId;
      }

      id = R.id.txtTaskEditProjectLabel;
      TextView txtTaskEditProjectLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskEditProjectLabel == null) {
        break missingId;
      }

      id = R.id.txtTaskEditStatus;
      TextView txtTaskEditStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskEditStatus == null) {
        break missingId;
      }

      id = R.id.txtTaskEditStatusLabel;
      TextView txtTaskEditStatusLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskEditStatusLabel == null) {
        break missingId;
      }

      id = R.id.txtTaskEditTaskTitle;
      TextView txtTaskEditTaskTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskEditTaskTitle == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups returned non-null views.
      return new RowTaskEditSelectorBinding((ConstraintLayout) rootView,
          btnTaskEditCurrentPriority, editTxtTaskSubmittedAlert, imgTaskEditIcon,
          textInputLayoutTaskSubmittedAlert, txtTaskEditAssignTo, txtTaskEditAssignToLabel,
          txtTaskEditDescription, txtTaskEditDescriptionLabel, txtTaskEditDueDate,
          txtTaskEditDueDateLabel, txtTaskEditLinkedField, txtTaskEditLinkedFieldLabel,
          txtTaskEditProject, txtTaskEditProjectLabel, txtTaskEditStatus, txtTaskEditStatusLabel,
          txtTaskEditTaskTitle);
    }
    // Runs only after a break; getResourceName turns the failing id back into its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
