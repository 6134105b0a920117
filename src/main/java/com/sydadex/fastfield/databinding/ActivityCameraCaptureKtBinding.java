/*
 * Holds direct references to the root ConstraintLayout and fourteen child views of the
 * activity_camera_capture_kt layout, so callers can reach them without their own lookups. Either
 * inflate overload creates the layout and hands it to bind, while bind alone wraps a view tree
 * that already exists. bind looks up every child by id, and it calls the private constructor only
 * when all of them are present, so every field of a returned binding is non-null. A missing view
 * stops the lookup at the first absent id and raises a NullPointerException that names it.
 * Instances keep no other state and are not changed after construction.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.ui.SafePreviewView;

public final class ActivityCameraCaptureKtBinding implements ViewBinding {
  /**
   * This field is private because getRoot exposes it. bind casts the passed view to
   * ConstraintLayout, so a layout whose top element is another type fails there with a
   * ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearProgressIndicator activityCameraCaptureProgressBar;

  @NonNull
  public final ImageButton btnCameraCapture;

  @NonNull
  public final MaterialButton btnCameraDone;

  @NonNull
  public final ImageButton btnCameraFlashControl;

  @NonNull
  public final ImageButton btnCameraSelector;

  @NonNull
  public final ConstraintLayout cameraBottomControlBar;

  @NonNull
  public final View cameraCaptureActivityStatusBarProtection;

  @NonNull
  public final ConstraintLayout cameraTopControlBar;

  @NonNull
  public final ImageView lastPhotoView;

  @NonNull
  public final ImageView photosLocationStatusDot;

  @NonNull
  public final TextView txtPhotoCount;

  @NonNull
  public final TextView txtPhotosCalculatingLocation;

  @NonNull
  public final TextView txtPhotosCaptured;

  /**
   * bind looks this SafePreviewView up last, so it is reported missing only after every other
   * child was found.
   */
  @NonNull
  public final SafePreviewView viewFinder;

  /**
   * The constructor is private so that instances come only from bind, which passes a non-null view
   * for each parameter. The arguments arrive in the same order as the fields.
   */
  private ActivityCameraCaptureKtBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearProgressIndicator activityCameraCaptureProgressBar,
      @NonNull ImageButton btnCameraCapture, @NonNull MaterialButton btnCameraDone,
      @NonNull ImageButton btnCameraFlashControl, @NonNull ImageButton btnCameraSelector,
      @NonNull ConstraintLayout cameraBottomControlBar,
      @NonNull View cameraCaptureActivityStatusBarProtection,
      @NonNull ConstraintLayout cameraTopControlBar, @NonNull ImageView lastPhotoView,
      @NonNull ImageView photosLocationStatusDot, @NonNull TextView txtPhotoCount,
      @NonNull TextView txtPhotosCalculatingLocation, @NonNull TextView txtPhotosCaptured,
      @NonNull SafePreviewView viewFinder) {
    this.rootView = rootView;
    this.activityCameraCaptureProgressBar = activityCameraCaptureProgressBar;
    this.btnCameraCapture = btnCameraCapture;
    this.btnCameraDone = btnCameraDone;
    this.btnCameraFlashControl = btnCameraFlashControl;
    this.btnCameraSelector = btnCameraSelector;
    this.cameraBottomControlBar = cameraBottomControlBar;
    this.cameraCaptureActivityStatusBarProtection = cameraCaptureActivityStatusBarProtection;
    this.cameraTopControlBar = cameraTopControlBar;
    this.lastPhotoView = lastPhotoView;
    this.photosLocationStatusDot = photosLocationStatusDot;
    this.txtPhotoCount = txtPhotoCount;
    this.txtPhotosCalculatingLocation = txtPhotosCalculatingLocation;
    this.txtPhotosCaptured = txtPhotosCaptured;
    this.viewFinder = viewFinder;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * This shorthand inflates with no parent, so the result is not attached and the root gets no
   * layout params built from a parent.
   */
  @NonNull
  public static ActivityCameraCaptureKtBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraCaptureKtBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_camera_capture_kt, parent, false);
    // The inflater is always told not to attach, so parent serves there only to build the root's
    // layout params, and attaching is done by hand here. If attachToParent is true while parent is
    // null, addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths end here, so a layout that lacks an expected id fails the same way as a
    // direct bind call.
    return bind(root);
  }

  /**
   * Wraps an existing view tree. Each lookup uses ViewBindings.findChildViewById, which returns
   * null when no child carries the id, and the labeled block turns the first null into a jump past
   * the constructor call.
   */
  @NonNull
  public static ActivityCameraCaptureKtBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be reported by name.
    int id;
    missingId: {
      // Lookups run in field order. For example, if the progress bar and capture button are found
      // but btn_camera_done is not, id still holds R.id.btn_camera_done when the block is left,
      // and the two earlier results are discarded.
      id = R.id.activity_camera_capture_progress_bar;
      LinearProgressIndicator activityCameraCaptureProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (activityCameraCaptureProgressBar == null) {
        break missingId;
      }

      id = R.id.btn_camera_capture;
      ImageButton btnCameraCapture = ViewBindings.findChildViewById(rootView, id);
      if (btnCameraCapture == null) {
        break missingId;
      }

      id = R.id.btn_camera_done;
      MaterialButton btnCameraDone = ViewBindings.findChildViewById(rootView, id);
      if (btnCameraDone == null) {
        break missingId;
      }

      id = R.id.btn_camera_flash_control;
      ImageButton btnCameraFlashControl = ViewBindings.findChildViewById(rootView, id);
      if (btnCameraFlashControl == null) {
        break missingId;
      }

      id = R.id.btn_camera_selector;
      ImageButton btnCameraSelector = ViewBindings.findChildViewById(rootView, id);
      if (btnCameraSelector == null) {
        break missingId;
      }

      id = R.id.camera_bottom_control_bar;
      ConstraintLayout cameraBottomControlBar = ViewBindings.findChildViewById(rootView, id);
      if (cameraBottomControlBar == null) {
        break missingId;
      }

      id = R.id.camera_capture_activity_status_bar_protection;
      View cameraCaptureActivityStatusBarProtection = ViewBindings.findChildViewById(rootView, id);
      if (cameraCaptureActivityStatusBarProtection == null) {
        break missingId;
      }

      id = R.id.camera_top_control_bar;
      ConstraintLayout cameraTopControlBar = ViewBindings.findChildViewById(rootView, id);
      if (cameraTopControlBar == null) {
        break missingId;
      }

      id = R.id.last_photo_view;
      ImageView lastPhotoView = ViewBindings.findChildViewById(rootView, id);
      if (lastPhotoView == null) {
        break missingId;
      }

      id = R.id.photos_location_status_dot;
      ImageView photosLocationStatusDot = ViewBindings.findChildViewById(rootView, id);
      if (photosLocationStatusDot == null) {
        break missingId;
      }

      id = R.id.txt_photo_count;
      TextView txtPhotoCount = ViewBindings.findChildViewById(rootView, id);
      if (txtPhotoCount == null) {
        break missingId;
      }

      id = R.id.txt_photos_calculating_location;
      TextView txtPhotosCalculatingLocation = ViewBindings.findChildViewById(rootView, id);
      if (txtPhotosCalculatingLocation == null) {
        break missingId;
      }

      id = R.id.txt_photos_captured;
      TextView txtPhotosCaptured = ViewBindings.findChildViewById(rootView, id);
      if (txtPhotosCaptured == null) {
        break missingId;
      }

      id = R.id.viewFinder;
      SafePreviewView viewFinder = ViewBindings.findChildViewById(rootView, id);
      if (viewFinder == null) {
        break missingId;
      }

      // This return is reached only when all fourteen lookups succeeded.
      return new ActivityCameraCaptureKtBinding((ConstraintLayout) rootView,
          activityCameraCaptureProgressBar, btnCameraCapture, btnCameraDone, btnCameraFlashControl,
          btnCameraSelector, cameraBottomControlBar, cameraCaptureActivityStatusBarProtection,
          cameraTopControlBar, lastPhotoView, photosLocationStatusDot, txtPhotoCount,
          txtPhotosCalculatingLocation, txtPhotosCaptured, viewFinder);
    }
    // This point is reached only through a break. getResourceName turns the saved id into a name
    // of the form package:type/entry, and it throws Resources.NotFoundException if the resources
    // do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
