/*
 * Binds a layout of eight marker views that is inflated straight into a caller's parent instead of
 * having a root of its own. inflate requires a parent, attaches the layout's content to it, and
 * then binds the parent itself, so getRoot returns that parent. bind looks up each marker by ID in
 * order and throws a NullPointerException naming the first one that is missing. Every marker is
 * typed as a plain View, so the fields give access only to View methods such as visibility and
 * tags.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

/**
 * View binding for the view_library_detail_pendo_markers layout.
 */
public final class ViewLibraryDetailPendoMarkersBinding implements ViewBinding {
  /**
   * When built through inflate, this is the caller's parent and not a view created from this
   * layout.
   */
  @NonNull private final View rootView;

  /**
   * Each of the eight markers is held as a plain View, so the layout can use any widget type for
   * them without changing the field types.
   */
  @NonNull public final View pendoPageMarkerLibraryAllForms;

  @NonNull public final View pendoPageMarkerLibraryFormLibraries;

  @NonNull public final View pendoPageMarkerLibraryInProgress;

  @NonNull public final View pendoPageMarkerLibraryInboxGroupTasks;

  @NonNull public final View pendoPageMarkerLibraryInboxMyTasks;

  @NonNull public final View pendoPageMarkerLibraryKiosk;

  @NonNull public final View pendoPageMarkerLibraryReadyToSync;

  @NonNull public final View pendoPageMarkerLibrarySubmitted;

  private ViewLibraryDetailPendoMarkersBinding(@NonNull View rootView,
      @NonNull View pendoPageMarkerLibraryAllForms,
      @NonNull View pendoPageMarkerLibraryFormLibraries,
      @NonNull View pendoPageMarkerLibraryInProgress,
      @NonNull View pendoPageMarkerLibraryInboxGroupTasks,
      @NonNull View pendoPageMarkerLibraryInboxMyTasks, @NonNull View pendoPageMarkerLibraryKiosk,
      @NonNull View pendoPageMarkerLibraryReadyToSync,
      @NonNull View pendoPageMarkerLibrarySubmitted) {
    this.rootView = rootView;
    this.pendoPageMarkerLibraryAllForms = pendoPageMarkerLibraryAllForms;
    this.pendoPageMarkerLibraryFormLibraries = pendoPageMarkerLibraryFormLibraries;
    this.pendoPageMarkerLibraryInProgress = pendoPageMarkerLibraryInProgress;
    this.pendoPageMarkerLibraryInboxGroupTasks = pendoPageMarkerLibraryInboxGroupTasks;
    this.pendoPageMarkerLibraryInboxMyTasks = pendoPageMarkerLibraryInboxMyTasks;
    this.pendoPageMarkerLibraryKiosk = pendoPageMarkerLibraryKiosk;
    this.pendoPageMarkerLibraryReadyToSync = pendoPageMarkerLibraryReadyToSync;
    this.pendoPageMarkerLibrarySubmitted = pendoPageMarkerLibrarySubmitted;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout into {@code parent}, then binds the child views of the
   * inflated content.
   */
  @NonNull
  public static ViewLibraryDetailPendoMarkersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent) {
    // Without a parent there is nowhere to attach the content and no root to bind, so null is
    // rejected at once with the message "parent".
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null parent, this inflate call attaches the content to it; the returned view is
    // ignored because the parent is what gets bound next.
    inflater.inflate(R.layout.view_library_detail_pendo_markers, parent);
    // IDs are looked up beneath the parent, so they are searched among all of its children, not
    // only among the views that were just inflated.
    return bind(parent);
  }

  @NonNull
  public static ViewLibraryDetailPendoMarkersBinding bind(@NonNull View rootView) {
    // Holds the ID being looked up, so that a failed lookup can be reported by name after the
    // break.
    int id;
    // Every lookup breaks out of this block on null; the constructor runs only when all eight
    // markers have been found.
    missingId: {
      id = R.id.pendo_page_marker_library_all_forms;
      View pendoPageMarkerLibraryAllForms = ViewBindings.findChildViewById(rootView, id);
      if (pendoPageMarkerLibraryAllForms == null) {
        break missingId;
      }

      id = R.id.pendo_page_marker_library_form_libraries;
      View pendoPageMarkerLibraryFormLibraries = ViewBindings.findChildViewById(rootView, id);
      if (pendoPageMarkerLibraryFormLibraries == null) {
        break missingId;
      }

      id = R.id.pendo_page_marker_library_in_progress;
      View pendoPageMarkerLibraryInProgress = ViewBindings.findChildViewById(rootView, id);
      if (pendoPageMarkerLibraryInProgress == null) {
        break missingId;
      }

      id = R.id.pendo_page_marker_library_inbox_group_tasks;
      View pendoPageMarkerLibraryInboxGroupTasks = ViewBindings.findChildViewById(rootView, id);
      if (pendoPageMarkerLibraryInboxGroupTasks == null) {
        break missingId;
      }

      id = R.id.pendo_page_marker_library_inbox_my_tasks;
      View pendoPageMarkerLibraryInboxMyTasks = ViewBindings.findChildViewById(rootView, id);
      if (pendoPageMarkerLibraryInboxMyTasks == null) {
        break missingId;
      }

      id = R.id.pendo_page_marker_library_kiosk;
      View pendoPageMarkerLibraryKiosk = ViewBindings.findChildViewById(rootView, id);
      if (pendoPageMarkerLibraryKiosk == null) {
        break missingId;
      }

      id = R.id.pendo_page_marker_library_ready_to_sync;
      View pendoPageMarkerLibraryReadyToSync = ViewBindings.findChildViewById(rootView, id);
      if (pendoPageMarkerLibraryReadyToSync == null) {
        break missingId;
      }

      id = R.id.pendo_page_marker_library_submitted;
      View pendoPageMarkerLibrarySubmitted = ViewBindings.findChildViewById(rootView, id);
      if (pendoPageMarkerLibrarySubmitted == null) {
        break missingId;
      }

      // rootView is passed without a cast, so a binding can be made for any View, not only a
      // ViewGroup.
      return new ViewLibraryDetailPendoMarkersBinding(rootView, pendoPageMarkerLibraryAllForms,
          pendoPageMarkerLibraryFormLibraries, pendoPageMarkerLibraryInProgress,
          pendoPageMarkerLibraryInboxGroupTasks, pendoPageMarkerLibraryInboxMyTasks,
          pendoPageMarkerLibraryKiosk, pendoPageMarkerLibraryReadyToSync,
          pendoPageMarkerLibrarySubmitted);
    }
    // Resolves the failing ID to its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
