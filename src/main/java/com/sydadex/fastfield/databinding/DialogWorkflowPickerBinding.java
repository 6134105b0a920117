/*
 * Binds the ten required views of the dialog_workflow_picker layout inside an existing container
 * rather than a fresh root. inflate adds the layout's views straight into the given parent and
 * then binds the parent itself, so getRoot returns that parent as a plain View. bind also accepts
 * any view that already holds these children. It looks up each ID in turn, throws
 * NullPointerException naming the first one absent, and builds the instance only after all ten are
 * found.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class DialogWorkflowPickerBinding implements ViewBinding {
  /**
   * Typed as View, not a layout class, because the root is the caller's container and bind never
   * casts it.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final EditText comments;

  @NonNull
  public final Button dialogButtonCancel;

  @NonNull
  public final Button dialogButtonOK;

  @NonNull
  public final Button dialogButtonPrior;

  @NonNull
  public final ListView emaillist;

  @NonNull
  public final LinearLayout layoutWorkflowBottomContainer;

  /**
   * This is the AppCompat SearchView, not android.widget.SearchView; a platform SearchView under
   * this ID fails the assignment in bind with ClassCastException.
   */
  @NonNull
  public final SearchView searchView;

  @NonNull
  public final TextView workflowAddnlInfo;

  @NonNull
  public final TextView workflowDescr;

  @NonNull
  public final TextView workflowEmails;

  private DialogWorkflowPickerBinding(@NonNull View rootView, @NonNull EditText comments,
      @NonNull Button dialogButtonCancel, @NonNull Button dialogButtonOK,
      @NonNull Button dialogButtonPrior, @NonNull ListView emaillist,
      @NonNull LinearLayout layoutWorkflowBottomContainer, @NonNull SearchView searchView,
      @NonNull TextView workflowAddnlInfo, @NonNull TextView workflowDescr,
      @NonNull TextView workflowEmails) {
    this.rootView = rootView;
    this.comments = comments;
    this.dialogButtonCancel = dialogButtonCancel;
    this.dialogButtonOK = dialogButtonOK;
    this.dialogButtonPrior = dialogButtonPrior;
    this.emaillist = emaillist;
    this.layoutWorkflowBottomContainer = layoutWorkflowBottomContainer;
    this.searchView = searchView;
    this.workflowAddnlInfo = workflowAddnlInfo;
    this.workflowDescr = workflowDescr;
    this.workflowEmails = workflowEmails;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * There is no overload without a parent and no attach flag, so this layout can only be inflated
   * into a container.
   */
  @NonNull
  public static DialogWorkflowPickerBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // @NonNull does not block a null at run time, so this check fails fast, with a message naming
    // the argument, before anything is inflated.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the new views to parent, which is why parent and not the
    // return value goes to bind; calling this twice on one parent adds the views twice.
    inflater.inflate(R.layout.dialog_workflow_picker, parent);
    return bind(parent);
  }

  @NonNull
  public static DialogWorkflowPickerBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block; id then names the view that was not found.
    int id;
    missingId: {
      id = R.id.comments;
      EditText comments = ViewBindings.findChildViewById(rootView, id);
      if (comments == null) {
        break missingId;
      }

      id = R.id.dialogButtonCancel;
      Button dialogButtonCancel = ViewBindings.findChildViewById(rootView, id);
      if (dialogButtonCancel == null) {
        break missingId;
      }

      id = R.id.dialogButtonOK;
      Button dialogButtonOK = ViewBindings.findChildViewById(rootView, id);
      if (dialogButtonOK == null) {
        break missingId;
      }

      id = R.id.dialogButtonPrior;
      Button dialogButtonPrior = ViewBindings.findChildViewById(rootView, id);
      if (dialogButtonPrior == null) {
        break missingId;
      }

      id = R.id.emaillist;
      ListView emaillist = ViewBindings.findChildViewById(rootView, id);
      if (emaillist == null) {
        break missingId;
      }

      id = R.id.layoutWorkflowBottomContainer;
      LinearLayout layoutWorkflowBottomContainer = ViewBindings.findChildViewById(rootView, id);
      if (layoutWorkflowBottomContainer == null) {
        break missingId;
      }

      id = R.id.search_view;
      SearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.workflowAddnlInfo;
      TextView workflowAddnlInfo = ViewBindings.findChildViewById(rootView, id);
      if (workflowAddnlInfo == null) {
        break missingId;
      }

      id = R.id.workflowDescr;
      TextView workflowDescr = ViewBindings.findChildViewById(rootView, id);
      if (workflowDescr == null) {
        break missingId;
      }

      id = R.id.workflowEmails;
      TextView workflowEmails = ViewBindings.findChildViewById(rootView, id);
      if (workflowEmails == null) {
        break missingId;
      }

      // rootView passes through uncast, so any View whose tree holds all ten IDs is accepted.
      return new DialogWorkflowPickerBinding(rootView, comments, dialogButtonCancel, dialogButtonOK,
          dialogButtonPrior, emaillist, layoutWorkflowBottomContainer, searchView, workflowAddnlInfo,
          workflowDescr, workflowEmails);
    }
    // Reached only via a break; a missing search_view, for instance, yields a message ending in
    // id/search_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
