/*
 * Wraps the activity_user_list layout, exposing its app bar, load progress bar, list and toolbar
 * as final public fields. inflate creates the tree, optionally adds it to a parent, and always
 * finishes in bind. bind finds the four children by id and builds the binding only when all are
 * present, otherwise throwing with the missing id's resource name. The root is held privately and
 * handed out through getRoot.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.sydadex.fastfield.R;

public final class ActivityUserListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarLayout appBarUserListActivity;

  @NonNull
  public final LinearProgressIndicator progressUserListLoad;

  @NonNull
  public final RecyclerView recyclerViewUserList;

  @NonNull
  public final Toolbar userListActivityToolbar;

  private ActivityUserListBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppBarLayout appBarUserListActivity,
      @NonNull LinearProgressIndicator progressUserListLoad,
      @NonNull RecyclerView recyclerViewUserList, @NonNull Toolbar userListActivityToolbar) {
    this.rootView = rootView;
    this.appBarUserListActivity = appBarUserListActivity;
    this.progressUserListLoad = progressUserListLoad;
    this.recyclerViewUserList = recyclerViewUserList;
    this.userListActivityToolbar = userListActivityToolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUserListBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the layout root gets no layout parameters from a container and is
    // attached nowhere; the caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUserListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The real attach is the addView below. This keeps the returned root equal to the layout's top
    // view, which bind needs so that it can cast it and search beneath it.
    View root = inflater.inflate(R.layout.activity_user_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUserListBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    // Checks run app bar, progress bar, list, toolbar. The first null exits with id naming that
    // view. For example, a layout without the toolbar passes three checks and reports
    // R.id.user_list_activity_toolbar.
    missingId: {
      id = R.id.app_bar_user_list_activity;
      AppBarLayout appBarUserListActivity = ViewBindings.findChildViewById(rootView, id);
      if (appBarUserListActivity == null) {
        break missingId;
      }

      id = R.id.progressUserListLoad;
      LinearProgressIndicator progressUserListLoad = ViewBindings.findChildViewById(rootView, id);
      if (progressUserListLoad == null) {
        break missingId;
      }

      id = R.id.recyclerViewUserList;
      RecyclerView recyclerViewUserList = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewUserList == null) {
        break missingId;
      }

      id = R.id.user_list_activity_toolbar;
      Toolbar userListActivityToolbar = ViewBindings.findChildViewById(rootView, id);
      if (userListActivityToolbar == null) {
        break missingId;
      }

      // Only reached when all four lookups returned views; rootView must be a ConstraintLayout or
      // this cast throws ClassCastException.
      return new ActivityUserListBinding((ConstraintLayout) rootView, appBarUserListActivity,
          progressUserListLoad, recyclerViewUserList, userListActivityToolbar);
    }
    // Turns the numeric id into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
