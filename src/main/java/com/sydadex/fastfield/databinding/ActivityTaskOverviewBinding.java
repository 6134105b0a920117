/*
 * Gives typed access to the views of the task overview layout: a bottom bar, a toolbar inside an
 * app bar, several buttons, three attachment image slots, a fragment container, a scroller and
 * text views for title, address, project, navigation figures and photo labels. The inflate
 * overloads build the layout and hand its root to bind. bind looks up each required child in a
 * fixed order and aborts with a named error on the first one that is absent; otherwise it passes
 * everything to the private constructor. All references are final, so each new view tree needs a
 * new binding.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;

/**
 * Twenty-eight public view references plus the private root make up the state. Each is non-null
 * once construction returns, because bind builds no instance while any lookup fails.
 */
public final class ActivityTaskOverviewBinding implements ViewBinding {
  /**
   * The private root is returned by getRoot as a CoordinatorLayout, and the public
   * taskOverviewActivityLayout field points to this same object.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final BottomAppBar activityTaskOverviewBottomBar;

  /**
   * This field is declared as a plain Button, unlike the four MaterialButton fields, so only
   * Button methods are available through it without a cast.
   */
  @NonNull
  public final Button btnTaskOverviewAction;

  @NonNull
  public final MaterialButton btnTaskOverviewDueDays;

  @NonNull
  public final MaterialButton btnTaskOverviewPriority;

  @NonNull
  public final MaterialButton btnTaskOverviewStatus;

  @NonNull
  public final MaterialButton btnTaskOverviewUpdate;

  @NonNull
  public final Button btnTaskUnassign;

  /**
   * The binding holds the container view alone and exposes no fragment placed inside it.
   */
  @NonNull
  public final FragmentContainerView containerMapTaskOverviewNav;

  /**
   * The three attachment slots are bound as separate fields with no collection over them, so code
   * that fills them must address each one by name.
   */
  @NonNull
  public final ImageView imgTaskOverviewAttach1;

  @NonNull
  public final ImageView imgTaskOverviewAttach2;

  @NonNull
  public final ImageView imgTaskOverviewAttach3;

  @NonNull
  public final ImageView imgTaskOverviewStartNavIcon;

  @NonNull
  public final ConstraintLayout layoutTaskOverviewPhotos;

  /**
   * This field is set from the cast root rather than from a lookup, so it is identical to rootView
   * and getRoot.
   */
  @NonNull
  public final CoordinatorLayout taskOverviewActivityLayout;

  @NonNull
  public final Toolbar taskOverviewActivityToolbar;

  @NonNull
  public final AppBarLayout taskOverviewAppBarLayout;

  @NonNull
  public final TextView txtFormNotAvailableBeforeDispatchDate;

  @NonNull
  public final TextView txtTaskOverviewAddress;

  @NonNull
  public final TextView txtTaskOverviewDescription;

  @NonNull
  public final TextView txtTaskOverviewNavDistance;

  @NonNull
  public final TextView txtTaskOverviewNavDuration;

  @NonNull
  public final TextView txtTaskOverviewProject;

  @NonNull
  public final TextView txtTaskOverviewProjectLabel;

  @NonNull
  public final TextView txtTaskOverviewStartNav;

  @NonNull
  public final TextView txtTaskOverviewTaskPhotosLabel;

  @NonNull
  public final TextView txtTaskOverviewTitle;

  @NonNull
  public final TextView txtTaskOverviewViewAllPhotos;

  @NonNull
  public final NestedScrollView viewTaskOverviewScroller;

  /**
   * Many parameters share a type (eleven TextViews, four MaterialButtons, four ImageViews), and
   * Java checks only types. Passing two of them in swapped order would compile and silently bind
   * the wrong views, so the argument list in bind must follow this parameter order exactly.
   */
  private ActivityTaskOverviewBinding(@NonNull CoordinatorLayout rootView,
      @NonNull BottomAppBar activityTaskOverviewBottomBar, @NonNull Button btnTaskOverviewAction,
      @NonNull MaterialButton btnTaskOverviewDueDays,
      @NonNull MaterialButton btnTaskOverviewPriority,
      @NonNull MaterialButton btnTaskOverviewStatus,
      @NonNull MaterialButton btnTaskOverviewUpdate, @NonNull Button btnTaskUnassign,
      @NonNull FragmentContainerView containerMapTaskOverviewNav,
      @NonNull ImageView imgTaskOverviewAttach1, @NonNull ImageView imgTaskOverviewAttach2,
      @NonNull ImageView imgTaskOverviewAttach3, @NonNull ImageView imgTaskOverviewStartNavIcon,
      @NonNull ConstraintLayout layoutTaskOverviewPhotos,
      @NonNull CoordinatorLayout taskOverviewActivityLayout,
      @NonNull Toolbar taskOverviewActivityToolbar, @NonNull AppBarLayout taskOverviewAppBarLayout,
      @NonNull TextView txtFormNotAvailableBeforeDispatchDate,
      @NonNull TextView txtTaskOverviewAddress, @NonNull TextView txtTaskOverviewDescription,
      @NonNull TextView txtTaskOverviewNavDistance,
      @NonNull TextView txtTaskOverviewNavDuration, @NonNull TextView txtTaskOverviewProject,
      @NonNull TextView txtTaskOverviewProjectLabel, @NonNull TextView txtTaskOverviewStartNav,
      @NonNull TextView txtTaskOverviewTaskPhotosLabel, @NonNull TextView txtTaskOverviewTitle,
      @NonNull TextView txtTaskOverviewViewAllPhotos,
      @NonNull NestedScrollView viewTaskOverviewScroller) {
    // Each parameter is stored as given, and the non-null guarantee comes from the checks in bind,
    // not from here.
    this.rootView = rootView;
    this.activityTaskOverviewBottomBar = activityTaskOverviewBottomBar;
    this.btnTaskOverviewAction = btnTaskOverviewAction;
    this.btnTaskOverviewDueDays = btnTaskOverviewDueDays;
    this.btnTaskOverviewPriority = btnTaskOverviewPriority;
    this.btnTaskOverviewStatus = btnTaskOverviewStatus;
    this.btnTaskOverviewUpdate = btnTaskOverviewUpdate;
    this.btnTaskUnassign = btnTaskUnassign;
    this.containerMapTaskOverviewNav = containerMapTaskOverviewNav;
    this.imgTaskOverviewAttach1 = imgTaskOverviewAttach1;
    this.imgTaskOverviewAttach2 = imgTaskOverviewAttach2;
    this.imgTaskOverviewAttach3 = imgTaskOverviewAttach3;
    this.imgTaskOverviewStartNavIcon = imgTaskOverviewStartNavIcon;
    this.layoutTaskOverviewPhotos = layoutTaskOverviewPhotos;
    this.taskOverviewActivityLayout = taskOverviewActivityLayout;
    this.taskOverviewActivityToolbar = taskOverviewActivityToolbar;
    this.taskOverviewAppBarLayout = taskOverviewAppBarLayout;
    this.txtFormNotAvailableBeforeDispatchDate = txtFormNotAvailableBeforeDispatchDate;
    this.txtTaskOverviewAddress = txtTaskOverviewAddress;
    this.txtTaskOverviewDescription = txtTaskOverviewDescription;
    this.txtTaskOverviewNavDistance = txtTaskOverviewNavDistance;
    this.txtTaskOverviewNavDuration = txtTaskOverviewNavDuration;
    this.txtTaskOverviewProject = txtTaskOverviewProject;
    this.txtTaskOverviewProjectLabel = txtTaskOverviewProjectLabel;
    this.txtTaskOverviewStartNav = txtTaskOverviewStartNav;
    this.txtTaskOverviewTaskPhotosLabel = txtTaskOverviewTaskPhotosLabel;
    this.txtTaskOverviewTitle = txtTaskOverviewTitle;
    this.txtTaskOverviewViewAllPhotos = txtTaskOverviewViewAllPhotos;
    this.viewTaskOverviewScroller = viewTaskOverviewScroller;
  }

  /**
   * The return type is narrowed from View to CoordinatorLayout, so callers can use
   * coordinator-specific methods without casting.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTaskOverviewBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container, and it stays detached
    // until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTaskOverviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated against parent with attachToRoot set to false, so layout parameters
    // come from parent while the add stays separate. When attachToParent is true, the line below
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_task_overview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTaskOverviewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is assigned before every lookup, so a break leaves it naming the view that failed. If the
    // first six lookups succeed and btn_task_unassign is absent, id still holds that ID when the
    // break jumps past the return, and none of the later lookups run.
    missingId: {
      id = R.id.activity_task_overview_bottom_bar;
      // The generic lookup result is cast to the declared type, so a view of a different class
      // under this ID throws ClassCastException here instead of reaching the missing-view error.
      BottomAppBar activityTaskOverviewBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (activityTaskOverviewBottomBar == null) {
        break missingId;
      }

      id = R.id.btn_task_overview_action;
      // This lookup only requires a Button, so a MaterialButton under this ID would also satisfy
      // it, since MaterialButton extends Button.
      Button btnTaskOverviewAction = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskOverviewAction == null) {
        break missingId;
      }

      id = R.id.btn_task_overview_due_days;
      MaterialButton btnTaskOverviewDueDays = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskOverviewDueDays == null) {
        break missingId;
      }

      id = R.id.btn_task_overview_priority;
      MaterialButton btnTaskOverviewPriority = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskOverviewPriority == null) {
        break missingId;
      }

      id = R.id.btn_task_overview_status;
      MaterialButton btnTaskOverviewStatus = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskOverviewStatus == null) {
        break missingId;
      }

      id = R.id.btn_task_overview_update;
      MaterialButton btnTaskOverviewUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskOverviewUpdate == null) {
        break missingId;
      }

      id = R.id.btn_task_unassign;
      Button btnTaskUnassign = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskUnassign == null) {
        break missingId;
      }

      id = R.id.container_map_task_overview_nav;
      // This lookup succeeds as soon as the container view exists in the inflated tree, whether or
      // not a fragment has been placed in it.
      FragmentContainerView containerMapTaskOverviewNav = ViewBindings.findChildViewById(rootView, id);
      if (containerMapTaskOverviewNav == null) {
        break missingId;
      }

      // All three attachment images are required, so a layout with fewer than three makes bind
      // throw, naming the first one that is absent.
      id = R.id.img_task_overview_attach1;
      ImageView imgTaskOverviewAttach1 = ViewBindings.findChildViewById(rootView, id);
      if (imgTaskOverviewAttach1 == null) {
        break missingId;
      }

      id = R.id.img_task_overview_attach2;
      ImageView imgTaskOverviewAttach2 = ViewBindings.findChildViewById(rootView, id);
      if (imgTaskOverviewAttach2 == null) {
        break missingId;
      }

      id = R.id.img_task_overview_attach3;
      ImageView imgTaskOverviewAttach3 = ViewBindings.findChildViewById(rootView, id);
      if (imgTaskOverviewAttach3 == null) {
        break missingId;
      }

      id = R.id.img_task_overview_start_nav_icon;
      ImageView imgTaskOverviewStartNavIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgTaskOverviewStartNavIcon == null) {
        break missingId;
      }

      id = R.id.layout_task_overview_photos;
      ConstraintLayout layoutTaskOverviewPhotos = ViewBindings.findChildViewById(rootView, id);
      if (layoutTaskOverviewPhotos == null) {
        break missingId;
      }

      // The root alias does not touch id, so it can never be the ID named in the error. The cast
      // throws ClassCastException if the layout root is not a CoordinatorLayout.
      CoordinatorLayout taskOverviewActivityLayout = (CoordinatorLayout) rootView;

      id = R.id.task_overview_activity_toolbar;
      Toolbar taskOverviewActivityToolbar = ViewBindings.findChildViewById(rootView, id);
      if (taskOverviewActivityToolbar == null) {
        break missingId;
      }

      id = R.id.task_overview_app_bar_layout;
      AppBarLayout taskOverviewAppBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (taskOverviewAppBarLayout == null) {
        break missingId;
      }

      id = R.id.txt_form_not_available_before_dispatch_date;
      TextView txtFormNotAvailableBeforeDispatchDate = ViewBindings.findChildViewById(rootView, id);
      if (txtFormNotAvailableBeforeDispatchDate == null) {
        break missingId;
      }

      id = R.id.txt_task_overview_address;
      TextView txtTaskOverviewAddress = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskOverviewAddress == null) {
        break missingId;
      }

      id = R.id.txt_task_overview_description;
      TextView txtTaskOverviewDescription = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskOverviewDescription == null) {
        break missingId;
      }

      id = R.id.txt_task_overview_nav_distance;
      TextView txtTaskOverviewNavDistance = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskOverviewNavDistance == null) {
        break missingId;
      }

      id = R.id.txt_task_overview_nav_duration;
      TextView txtTaskOverviewNavDuration = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskOverviewNavDuration == null) {
        break missingId;
      }

      id = R.id.txt_task_overview_project;
      TextView txtTaskOverviewProject = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskOverviewProject == null) {
        break missingId;
      }

      id = R.id.txt_task_overview_project_label;
      TextView txtTaskOverviewProjectLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskOverviewProjectLabel == null) {
        break missingId;
      }

      id = R.id.txt_task_overview_start_nav;
      TextView txtTaskOverviewStartNav = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskOverviewStartNav == null) {
        break missingId;
      }

      id = R.id.txt_task_overview_task_photos_label;
      TextView txtTaskOverviewTaskPhotosLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskOverviewTaskPhotosLabel == null) {
        break missingId;
      }

      id = R.id.txt_task_overview_title;
      TextView txtTaskOverviewTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskOverviewTitle == null) {
        break missingId;
      }

      id = R.id.txt_task_overview_view_all_photos;
      TextView txtTaskOverviewViewAllPhotos = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskOverviewViewAllPhotos == null) {
        break missingId;
      }

      // This is the last lookup, and only once it succeeds is the constructor reached.
      id = R.id.view_task_overview_scroller;
      NestedScrollView viewTaskOverviewScroller = ViewBindings.findChildViewById(rootView, id);
      if (viewTaskOverviewScroller == null) {
        break missingId;
      }

      // rootView is cast again here although taskOverviewActivityLayout already holds the cast
      // value, so the first argument and taskOverviewActivityLayout refer to one object.
      return new ActivityTaskOverviewBinding((CoordinatorLayout) rootView,
          activityTaskOverviewBottomBar, btnTaskOverviewAction, btnTaskOverviewDueDays,
          btnTaskOverviewPriority, btnTaskOverviewStatus, btnTaskOverviewUpdate, btnTaskUnassign,
          containerMapTaskOverviewNav, imgTaskOverviewAttach1, imgTaskOverviewAttach2,
          imgTaskOverviewAttach3, imgTaskOverviewStartNavIcon, layoutTaskOverviewPhotos,
          taskOverviewActivityLayout, taskOverviewActivityToolbar, taskOverviewAppBarLayout,
          txtFormNotAvailableBeforeDispatchDate, txtTaskOverviewAddress, txtTaskOverviewDescription,
          txtTaskOverviewNavDistance, txtTaskOverviewNavDuration, txtTaskOverviewProject,
          txtTaskOverviewProjectLabel, txtTaskOverviewStartNav, txtTaskOverviewTaskPhotosLabel,
          txtTaskOverviewTitle, txtTaskOverviewViewAllPhotos, viewTaskOverviewScroller);
    }
    // Reached only through a break. For the example above, the message reads Missing required view
    // with ID: followed by a package:id/btn_task_unassign resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
