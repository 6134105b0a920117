/*
 * Gives typed access to the 28 public view fields of the task creation screen. These are a
 * toolbar, a bottom bar and bottom navigation, a save button, a scroller, and six text fields for
 * title, notes, due date, assignee, location and project. There are also seven TextInputLayouts, a
 * recipient-type dropdown, a status button and label, a priority toggle group, four priority
 * buttons and a priority label. Both inflate overloads build the layout and hand its root to bind.
 * bind performs 27 id lookups in a fixed order, casts the root for the remaining field, and throws
 * on the first missing view. The private constructor stores every reference once.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.sydadex.fastfield.R;

public final class ActivityTaskCreateBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final BottomAppBar activityTaskCreateBottomBar;

  @NonNull
  public final BottomNavigationView activityTaskCreateBottomNavigation;

  @NonNull
  public final MaterialButton btnTaskCreateStatus;

  @NonNull
  public final MaterialButton btnTaskPriorityHigh;

  @NonNull
  public final MaterialButton btnTaskPriorityLow;

  @NonNull
  public final MaterialButton btnTaskPriorityMedium;

  @NonNull
  public final MaterialButton btnTaskPriorityNa;

  /**
   * Unlike the other text fields, this is an AutoCompleteTextView rather than a TextInputEditText,
   * so code that handles the edit texts as one type cannot include it.
   */
  @NonNull
  public final AutoCompleteTextView dropdownTaskRecipientType;

  /**
   * The three editText fields and the three editTxt fields are found under ids spelled the same
   * way, so the two prefixes are different ids and cannot be swapped.
   */
  @NonNull
  public final TextInputEditText editTextTaskCreateDueDate;

  @NonNull
  public final TextInputEditText editTextTaskCreateNotes;

  @NonNull
  public final TextInputEditText editTextTaskCreateTitle;

  @NonNull
  public final TextInputEditText editTxtTaskCreateAssignTo;

  @NonNull
  public final TextInputEditText editTxtTaskCreateLocation;

  @NonNull
  public final TextInputEditText editTxtTaskCreateProject;

  @NonNull
  public final FloatingActionButton fabTaskCreateSave;

  /**
   * This field is not looked up by id; bind fills it by casting the root, so it can never be the
   * view a missing-view error names.
   */
  @NonNull
  public final CoordinatorLayout layoutActivityTaskCreate;

  @NonNull
  public final Toolbar taskCreateActivityToolbar;

  /**
   * The seven TextInputLayout fields are stored apart from the edit texts, and nothing in this
   * binding links a layout to the field it is named after.
   */
  @NonNull
  public final TextInputLayout textInputLayoutTaskAssignTo;

  @NonNull
  public final TextInputLayout textInputLayoutTaskDueDate;

  @NonNull
  public final TextInputLayout textInputLayoutTaskLocation;

  @NonNull
  public final TextInputLayout textInputLayoutTaskNotes;

  @NonNull
  public final TextInputLayout textInputLayoutTaskProject;

  /**
   * bind finds this under its own id, independent of dropdownTaskRecipientType, so either can be
   * reported missing alone.
   */
  @NonNull
  public final TextInputLayout textInputLayoutTaskRecipientType;

  @NonNull
  public final TextInputLayout textInputLayoutTaskTitle;

  /**
   * The toggle group and each of the four priority buttons are looked up independently, so each
   * needs its own id somewhere under the root.
   */
  @NonNull
  public final MaterialButtonToggleGroup toggleBtnTaskPriority;

  @NonNull
  public final TextView txtStatus;

  @NonNull
  public final TextView txtTaskPriority;

  @NonNull
  public final NestedScrollView viewTaskCreateScroller;

  private ActivityTaskCreateBinding(@NonNull CoordinatorLayout rootView,
      @NonNull BottomAppBar activityTaskCreateBottomBar,
      @NonNull BottomNavigationView activityTaskCreateBottomNavigation,
      @NonNull MaterialButton btnTaskCreateStatus, @NonNull MaterialButton btnTaskPriorityHigh,
      @NonNull MaterialButton btnTaskPriorityLow, @NonNull MaterialButton btnTaskPriorityMedium,
      @NonNull MaterialButton btnTaskPriorityNa,
      @NonNull AutoCompleteTextView dropdownTaskRecipientType,
      @NonNull TextInputEditText editTextTaskCreateDueDate,
      @NonNull TextInputEditText editTextTaskCreateNotes,
      @NonNull TextInputEditText editTextTaskCreateTitle,
      @NonNull TextInputEditText editTxtTaskCreateAssignTo,
      @NonNull TextInputEditText editTxtTaskCreateLocation,
      @NonNull TextInputEditText editTxtTaskCreateProject,
      @NonNull FloatingActionButton fabTaskCreateSave,
      @NonNull CoordinatorLayout layoutActivityTaskCreate, @NonNull Toolbar taskCreateActivityToolbar,
      @NonNull TextInputLayout textInputLayoutTaskAssignTo,
      @NonNull TextInputLayout textInputLayoutTaskDueDate,
      @NonNull TextInputLayout textInputLayoutTaskLocation,
      @NonNull TextInputLayout textInputLayoutTaskNotes,
      @NonNull TextInputLayout textInputLayoutTaskProject,
      @NonNull TextInputLayout textInputLayoutTaskRecipientType,
      @NonNull TextInputLayout textInputLayoutTaskTitle,
      @NonNull MaterialButtonToggleGroup toggleBtnTaskPriority, @NonNull TextView txtStatus,
      @NonNull TextView txtTaskPriority, @NonNull NestedScrollView viewTaskCreateScroller) {
    // The assignments follow the parameter order, and every field is final, so each view is set
    // exactly once and cannot be reassigned later.
    this.rootView = rootView;
    this.activityTaskCreateBottomBar = activityTaskCreateBottomBar;
    this.activityTaskCreateBottomNavigation = activityTaskCreateBottomNavigation;
    this.btnTaskCreateStatus = btnTaskCreateStatus;
    this.btnTaskPriorityHigh = btnTaskPriorityHigh;
    this.btnTaskPriorityLow = btnTaskPriorityLow;
    this.btnTaskPriorityMedium = btnTaskPriorityMedium;
    this.btnTaskPriorityNa = btnTaskPriorityNa;
    this.dropdownTaskRecipientType = dropdownTaskRecipientType;
    this.editTextTaskCreateDueDate = editTextTaskCreateDueDate;
    this.editTextTaskCreateNotes = editTextTaskCreateNotes;
    this.editTextTaskCreateTitle = editTextTaskCreateTitle;
    this.editTxtTaskCreateAssignTo = editTxtTaskCreateAssignTo;
    this.editTxtTaskCreateLocation = editTxtTaskCreateLocation;
    this.editTxtTaskCreateProject = editTxtTaskCreateProject;
    this.fabTaskCreateSave = fabTaskCreateSave;
    this.layoutActivityTaskCreate = layoutActivityTaskCreate;
    this.taskCreateActivityToolbar = taskCreateActivityToolbar;
    this.textInputLayoutTaskAssignTo = textInputLayoutTaskAssignTo;
    this.textInputLayoutTaskDueDate = textInputLayoutTaskDueDate;
    this.textInputLayoutTaskLocation = textInputLayoutTaskLocation;
    this.textInputLayoutTaskNotes = textInputLayoutTaskNotes;
    this.textInputLayoutTaskProject = textInputLayoutTaskProject;
    this.textInputLayoutTaskRecipientType = textInputLayoutTaskRecipientType;
    this.textInputLayoutTaskTitle = textInputLayoutTaskTitle;
    this.toggleBtnTaskPriority = toggleBtnTaskPriority;
    this.txtStatus = txtStatus;
    this.txtTaskPriority = txtTaskPriority;
    this.viewTaskCreateScroller = viewTaskCreateScroller;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    // Returns the CoordinatorLayout itself, so callers can use coordinator methods without
    // casting.
    return rootView;
  }

  @NonNull
  public static ActivityTaskCreateBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout params and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTaskCreateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only guides layout params; when attachToParent is true it must be non-null, or
    // addView throws.
    View root = inflater.inflate(R.layout.activity_task_create, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTaskCreateBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so a missing view can be reported by name.
    int id;
    // On success the method returns from inside this labeled block, and a failed lookup breaks out
    // with id still set. Because the first failure ends the block, a layout missing both the
    // bottom bar and the toolbar reports only the bottom bar.
    missingId: {
      id = R.id.activity_task_create_bottom_bar;
      BottomAppBar activityTaskCreateBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (activityTaskCreateBottomBar == null) {
        break missingId;
      }

      id = R.id.activity_task_create_bottom_navigation;
      BottomNavigationView activityTaskCreateBottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (activityTaskCreateBottomNavigation == null) {
        break missingId;
      }

      id = R.id.btnTaskCreateStatus;
      MaterialButton btnTaskCreateStatus = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskCreateStatus == null) {
        break missingId;
      }

      id = R.id.btnTaskPriorityHigh;
      MaterialButton btnTaskPriorityHigh = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskPriorityHigh == null) {
        break missingId;
      }

      id = R.id.btnTaskPriorityLow;
      MaterialButton btnTaskPriorityLow = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskPriorityLow == null) {
        break missingId;
      }

      id = R.id.btnTaskPriorityMedium;
      MaterialButton btnTaskPriorityMedium = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskPriorityMedium == null) {
        break missingId;
      }

      id = R.id.btnTaskPriorityNa;
      MaterialButton btnTaskPriorityNa = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskPriorityNa == null) {
        break missingId;
      }

      // The generic lookup result is cast to AutoCompleteTextView at this assignment, so a view of
      // another class under this id throws ClassCastException instead of the missing-view error.
      id = R.id.dropdownTaskRecipientType;
      AutoCompleteTextView dropdownTaskRecipientType = ViewBindings.findChildViewById(rootView, id);
      if (dropdownTaskRecipientType == null) {
        break missingId;
      }

      id = R.id.editTextTaskCreateDueDate;
      TextInputEditText editTextTaskCreateDueDate = ViewBindings.findChildViewById(rootView, id);
      if (editTextTaskCreateDueDate == null) {
        break missingId;
      }

      id = R.id.editTextTaskCreateNotes;
      TextInputEditText editTextTaskCreateNotes = ViewBindings.findChildViewById(rootView, id);
      if (editTextTaskCreateNotes == null) {
        break missingId;
      }

      id = R.id.editTextTaskCreateTitle;
      TextInputEditText editTextTaskCreateTitle = ViewBindings.findChildViewById(rootView, id);
      if (editTextTaskCreateTitle == null) {
        break missingId;
      }

      id = R.id.editTxtTaskCreateAssignTo;
      TextInputEditText editTxtTaskCreateAssignTo = ViewBindings.findChildViewById(rootView, id);
      if (editTxtTaskCreateAssignTo == null) {
        break missingId;
      }

      id = R.id.editTxtTaskCreateLocation;
      TextInputEditText editTxtTaskCreateLocation = ViewBindings.findChildViewById(rootView, id);
      if (editTxtTaskCreateLocation == null) {
        break missingId;
      }

      id = R.id.editTxtTaskCreateProject;
      TextInputEditText editTxtTaskCreateProject = ViewBindings.findChildViewById(rootView, id);
      if (editTxtTaskCreateProject == null) {
        break missingId;
      }

      id = R.id.fab_task_create_save;
      FloatingActionButton fabTaskCreateSave = ViewBindings.findChildViewById(rootView, id);
      if (fabTaskCreateSave == null) {
        break missingId;
      }

      // This cast runs only after the first fifteen lookups succeed. A root that is not a
      // CoordinatorLayout throws ClassCastException here, but any earlier missing view is reported
      // first.
      CoordinatorLayout layoutActivityTaskCreate = (CoordinatorLayout) rootView;

      // The toolbar is checked after the root cast, so a wrong root type surfaces before a missing
      // toolbar does.
      id = R.id.task_create_activity_toolbar;
      Toolbar taskCreateActivityToolbar = ViewBindings.findChildViewById(rootView, id);
      if (taskCreateActivityToolbar == null) {
        break missingId;
      }

      id = R.id.textInputLayoutTaskAssignTo;
      TextInputLayout textInputLayoutTaskAssignTo = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayoutTaskAssignTo == null) {
        break missingId;
      }

      id = R.id.textInputLayoutTaskDueDate;
      TextInputLayout textInputLayoutTaskDueDate = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayoutTaskDueDate == null) {
        break missingId;
      }

      id = R.id.textInputLayoutTaskLocation;
      TextInputLayout textInputLayoutTaskLocation = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayoutTaskLocation == null) {
        break missingId;
      }

      id = R.id.textInputLayoutTaskNotes;
      TextInputLayout textInputLayoutTaskNotes = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayoutTaskNotes == null) {
        break missingId;
      }

      id = R.id.textInputLayoutTaskProject;
      TextInputLayout textInputLayoutTaskProject = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayoutTaskProject == null) {
        break missingId;
      }

      id = R.id.textInputLayoutTaskRecipientType;
      TextInputLayout textInputLayoutTaskRecipientType = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayoutTaskRecipientType == null) {
        break missingId;
      }

      id = R.id.textInputLayoutTaskTitle;
      TextInputLayout textInputLayoutTaskTitle = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayoutTaskTitle == null) {
        break missingId;
      }

      id = R.id.toggleBtnTaskPriority;
      MaterialButtonToggleGroup toggleBtnTaskPriority = ViewBindings.findChildViewById(rootView, id);
      if (toggleBtnTaskPriority == null) {
        break missingId;
      }

      // The id is snake case while the field is camel case, so the error message names txt_status,
      // not txtStatus.
      id = R.id.txt_status;
      TextView txtStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtStatus == null) {
        break missingId;
      }

      // This label is a separate lookup from the toggle group, so finding the group does not
      // guarantee this view exists.
      id = R.id.txtTaskPriority;
      TextView txtTaskPriority = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskPriority == null) {
        break missingId;
      }

      // This is the 27th and last lookup; reaching the return below means every id resolved.
      id = R.id.view_task_create_scroller;
      NestedScrollView viewTaskCreateScroller = ViewBindings.findChildViewById(rootView, id);
      if (viewTaskCreateScroller == null) {
        break missingId;
      }

      // The arguments are positional, and many share a type: six TextInputEditText, seven
      // TextInputLayout and five MaterialButton. Swapping two of them here or in the constructor
      // still compiles but wires views to the wrong fields, so this list must match the
      // constructor's parameter order.
      return new ActivityTaskCreateBinding((CoordinatorLayout) rootView,
          activityTaskCreateBottomBar, activityTaskCreateBottomNavigation, btnTaskCreateStatus,
          btnTaskPriorityHigh, btnTaskPriorityLow, btnTaskPriorityMedium, btnTaskPriorityNa,
          dropdownTaskRecipientType, editTextTaskCreateDueDate, editTextTaskCreateNotes,
          editTextTaskCreateTitle, editTxtTaskCreateAssignTo, editTxtTaskCreateLocation,
          editTxtTaskCreateProject, fabTaskCreateSave, layoutActivityTaskCreate,
          taskCreateActivityToolbar, textInputLayoutTaskAssignTo, textInputLayoutTaskDueDate,
          textInputLayoutTaskLocation, textInputLayoutTaskNotes, textInputLayoutTaskProject,
          textInputLayoutTaskRecipientType, textInputLayoutTaskTitle, toggleBtnTaskPriority,
          txtStatus, txtTaskPriority, viewTaskCreateScroller);
    }
    // For example, if only the view with id view_task_create_scroller is absent, every earlier
    // lookup succeeds and the message ends in com.sydadex.fastfield:id/view_task_create_scroller.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
