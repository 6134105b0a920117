/*
 * Binds the four TextViews of the dialog_workflow_prior_comments layout, whose top view is a
 * LinearLayout, to typed final fields. Inflating creates the tree and hands its root to bind. bind
 * resolves commentdate, stage, stagecomments and txt_workflow_comments_name in that order and
 * throws NullPointerException naming the first one missing.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class DialogWorkflowPriorCommentsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView commentdate;

  @NonNull
  public final TextView stage;

  @NonNull
  public final TextView stagecomments;

  @NonNull
  public final TextView txtWorkflowCommentsName;

  /**
   * Called only from bind once all four views are found, so every field is non-null from
   * construction on.
   */
  private DialogWorkflowPriorCommentsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView commentdate, @NonNull TextView stage, @NonNull TextView stagecomments,
      @NonNull TextView txtWorkflowCommentsName) {
    this.rootView = rootView;
    this.commentdate = commentdate;
    this.stage = stage;
    this.stagecomments = stagecomments;
    this.txtWorkflowCommentsName = txtWorkflowCommentsName;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWorkflowPriorCommentsBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached tree with no parent for layout params; the caller must attach getRoot()
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWorkflowPriorCommentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout's own root; a manual addView below
    // handles attaching.
    View root = inflater.inflate(R.layout.dialog_workflow_prior_comments, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true, or addView throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogWorkflowPriorCommentsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block; id then names the view that was not found.
    int id;
    missingId: {
      id = R.id.commentdate;
      TextView commentdate = ViewBindings.findChildViewById(rootView, id);
      if (commentdate == null) {
        break missingId;
      }

      id = R.id.stage;
      TextView stage = ViewBindings.findChildViewById(rootView, id);
      if (stage == null) {
        break missingId;
      }

      id = R.id.stagecomments;
      TextView stagecomments = ViewBindings.findChildViewById(rootView, id);
      if (stagecomments == null) {
        break missingId;
      }

      id = R.id.txt_workflow_comments_name;
      TextView txtWorkflowCommentsName = ViewBindings.findChildViewById(rootView, id);
      if (txtWorkflowCommentsName == null) {
        break missingId;
      }

      // The LinearLayout cast throws ClassCastException if bind is handed a root of another type.
      return new DialogWorkflowPriorCommentsBinding((LinearLayout) rootView, commentdate, stage,
          stagecomments, txtWorkflowCommentsName);
    }
    // id holds the ID that failed; a missing stage view gives a message ending in id/stage.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
