/*
 * Holds typed references to the views of the row_library_form_lifecycle layout so callers can
 * reach them without repeated id lookups. Callers get an instance from inflate, which builds the
 * view tree and hands its root to bind, or by calling bind directly on an already inflated root.
 * The constructor is private, so those are the only ways to get one. bind resolves each view in a
 * fixed order and either returns a fully populated binding or throws naming the first id it could
 * not find, so no field is ever left null. Instances hold no state beyond these final references,
 * and getRoot returns the outer FrameLayout.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;

public final class RowLibraryFormLifecycleBinding implements ViewBinding {
  /**
   * Root of the inflated tree. bind casts the view it was given to FrameLayout, so that view must
   * be one, and the same object is also stored in cardWrapperLifecycleFormRow.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Like the other public view fields, this is set once through bind after a successful non-null
   * lookup and is final afterwards, so callers may use it without a null check.
   */
  @NonNull
  public final MaterialButton btnDispatchTaskInfoUpcoming;

  @NonNull
  public final CardView cardViewLifecycleFormRow;

  /**
   * Not looked up by id: bind stores the root view itself here, so this field and getRoot refer to
   * the same FrameLayout and any change made through one shows on the other.
   */
  @NonNull
  public final FrameLayout cardWrapperLifecycleFormRow;

  @NonNull
  public final ImageView imgBtnDispatchTaskInfo;

  @NonNull
  public final ImageView imgDispatchTaskInfoNavRight;

  @NonNull
  public final ImageView imgLifecycleFormAddress;

  @NonNull
  public final ImageView imgLifecycleFormDescription;

  @NonNull
  public final ImageView imgLifecycleFormDueDate;

  @NonNull
  public final ImageView imgLifecycleFormIcon;

  @NonNull
  public final ImageView imgLifecycleFormPriority;

  @NonNull
  public final ImageView imgLifecycleFormProject;

  @NonNull
  public final ImageView imgLifecycleFormStartDate;

  @NonNull
  public final ImageView imgLifecycleFormStatus;

  @NonNull
  public final LinearLayout layoutLifecycleAddress;

  @NonNull
  public final LinearLayout layoutLifecycleDescription;

  @NonNull
  public final LinearLayout layoutLifecycleDueDate;

  @NonNull
  public final ConstraintLayout layoutLifecycleFormHeader;

  @NonNull
  public final LinearLayout layoutLifecyclePriority;

  @NonNull
  public final LinearLayout layoutLifecycleProject;

  @NonNull
  public final LinearLayout layoutLifecycleStartDate;

  @NonNull
  public final LinearLayout layoutLifecycleStatus;

  /**
   * The text fields from here down are looked up in this same declaration order, so when several
   * are absent, bind reports the earliest one.
   */
  @NonNull
  public final TextView txtDispatchAttachmentCount;

  @NonNull
  public final TextView txtLifecycleFormAddress;

  @NonNull
  public final TextView txtLifecycleFormAddressLabel;

  @NonNull
  public final TextView txtLifecycleFormDescription;

  @NonNull
  public final TextView txtLifecycleFormDescriptionLabel;

  @NonNull
  public final TextView txtLifecycleFormDisplayMask;

  @NonNull
  public final TextView txtLifecycleFormDueDate;

  @NonNull
  public final TextView txtLifecycleFormDueDateLabel;

  @NonNull
  public final TextView txtLifecycleFormPriority;

  @NonNull
  public final TextView txtLifecycleFormPriorityLabel;

  @NonNull
  public final TextView txtLifecycleFormProject;

  @NonNull
  public final TextView txtLifecycleFormProjectLabel;

  @NonNull
  public final TextView txtLifecycleFormRowHeading;

  @NonNull
  public final TextView txtLifecycleFormStartDate;

  @NonNull
  public final TextView txtLifecycleFormStartDateLabel;

  @NonNull
  public final TextView txtLifecycleFormStatus;

  @NonNull
  public final TextView txtLifecycleFormStatusLabel;

  /**
   * Private so that instances only come from bind, which has already checked every argument for
   * null. The parameter order must match the argument order at the end of bind: many parameters
   * share a type, so a swap would still compile but wire the wrong view to a field.
   */
  private RowLibraryFormLifecycleBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnDispatchTaskInfoUpcoming, @NonNull CardView cardViewLifecycleFormRow,
      @NonNull FrameLayout cardWrapperLifecycleFormRow, @NonNull ImageView imgBtnDispatchTaskInfo,
      @NonNull ImageView imgDispatchTaskInfoNavRight, @NonNull ImageView imgLifecycleFormAddress,
      @NonNull ImageView imgLifecycleFormDescription, @NonNull ImageView imgLifecycleFormDueDate,
      @NonNull ImageView imgLifecycleFormIcon, @NonNull ImageView imgLifecycleFormPriority,
      @NonNull ImageView imgLifecycleFormProject, @NonNull ImageView imgLifecycleFormStartDate,
      @NonNull ImageView imgLifecycleFormStatus, @NonNull LinearLayout layoutLifecycleAddress,
      @NonNull LinearLayout layoutLifecycleDescription, @NonNull LinearLayout layoutLifecycleDueDate,
      @NonNull ConstraintLayout layoutLifecycleFormHeader,
      @NonNull LinearLayout layoutLifecyclePriority, @NonNull LinearLayout layoutLifecycleProject,
      @NonNull LinearLayout layoutLifecycleStartDate, @NonNull LinearLayout layoutLifecycleStatus,
      @NonNull TextView txtDispatchAttachmentCount, @NonNull TextView txtLifecycleFormAddress,
      @NonNull TextView txtLifecycleFormAddressLabel, @NonNull TextView txtLifecycleFormDescription,
      @NonNull TextView txtLifecycleFormDescriptionLabel,
      @NonNull TextView txtLifecycleFormDisplayMask, @NonNull TextView txtLifecycleFormDueDate,
      @NonNull TextView txtLifecycleFormDueDateLabel, @NonNull TextView txtLifecycleFormPriority,
      @NonNull TextView txtLifecycleFormPriorityLabel, @NonNull TextView txtLifecycleFormProject,
      @NonNull TextView txtLifecycleFormProjectLabel, @NonNull TextView txtLifecycleFormRowHeading,
      @NonNull TextView txtLifecycleFormStartDate, @NonNull TextView txtLifecycleFormStartDateLabel,
      @NonNull TextView txtLifecycleFormStatus, @NonNull TextView txtLifecycleFormStatusLabel) {
    this.rootView = rootView;
    this.btnDispatchTaskInfoUpcoming = btnDispatchTaskInfoUpcoming;
    this.cardViewLifecycleFormRow = cardViewLifecycleFormRow;
    this.cardWrapperLifecycleFormRow = cardWrapperLifecycleFormRow;
    this.imgBtnDispatchTaskInfo = imgBtnDispatchTaskInfo;
    this.imgDispatchTaskInfoNavRight = imgDispatchTaskInfoNavRight;
    this.imgLifecycleFormAddress = imgLifecycleFormAddress;
    this.imgLifecycleFormDescription = imgLifecycleFormDescription;
    this.imgLifecycleFormDueDate = imgLifecycleFormDueDate;
    this.imgLifecycleFormIcon = imgLifecycleFormIcon;
    this.imgLifecycleFormPriority = imgLifecycleFormPriority;
    this.imgLifecycleFormProject = imgLifecycleFormProject;
    this.imgLifecycleFormStartDate = imgLifecycleFormStartDate;
    this.imgLifecycleFormStatus = imgLifecycleFormStatus;
    this.layoutLifecycleAddress = layoutLifecycleAddress;
    this.layoutLifecycleDescription = layoutLifecycleDescription;
    this.layoutLifecycleDueDate = layoutLifecycleDueDate;
    this.layoutLifecycleFormHeader = layoutLifecycleFormHeader;
    this.layoutLifecyclePriority = layoutLifecyclePriority;
    this.layoutLifecycleProject = layoutLifecycleProject;
    this.layoutLifecycleStartDate = layoutLifecycleStartDate;
    this.layoutLifecycleStatus = layoutLifecycleStatus;
    this.txtDispatchAttachmentCount = txtDispatchAttachmentCount;
    this.txtLifecycleFormAddress = txtLifecycleFormAddress;
    this.txtLifecycleFormAddressLabel = txtLifecycleFormAddressLabel;
    this.txtLifecycleFormDescription = txtLifecycleFormDescription;
    this.txtLifecycleFormDescriptionLabel = txtLifecycleFormDescriptionLabel;
    this.txtLifecycleFormDisplayMask = txtLifecycleFormDisplayMask;
    this.txtLifecycleFormDueDate = txtLifecycleFormDueDate;
    this.txtLifecycleFormDueDateLabel = txtLifecycleFormDueDateLabel;
    this.txtLifecycleFormPriority = txtLifecycleFormPriority;
    this.txtLifecycleFormPriorityLabel = txtLifecycleFormPriorityLabel;
    this.txtLifecycleFormProject = txtLifecycleFormProject;
    this.txtLifecycleFormProjectLabel = txtLifecycleFormProjectLabel;
    this.txtLifecycleFormRowHeading = txtLifecycleFormRowHeading;
    this.txtLifecycleFormStartDate = txtLifecycleFormStartDate;
    this.txtLifecycleFormStartDateLabel = txtLifecycleFormStartDateLabel;
    this.txtLifecycleFormStatus = txtLifecycleFormStatus;
    this.txtLifecycleFormStatusLabel = txtLifecycleFormStatusLabel;
  }

  /**
   * Returns the FrameLayout passed to bind, declared with a narrower type than the View the
   * interface names, which Java allows as a covariant return.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root's own layout attributes are not turned
   * into layout parameters. A caller adding the root to a container later gets that container's
   * defaults unless it supplies parameters itself.
   */
  @NonNull
  public static RowLibraryFormLifecycleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because parent.addView is called on it
   * directly.
   */
  @NonNull
  public static RowLibraryFormLifecycleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent but always false for attachment lets the inflater build layout parameters
    // suited to parent without adding the view, and makes the returned view the layout's own root.
    View root = inflater.inflate(R.layout.row_library_form_lifecycle, parent, false);
    // Attaching here rather than inside inflate keeps root pointing at the layout's root. Had the
    // inflater attached it, inflate would have returned parent, and bind would then look for the
    // children under the wrong view.
    if (attachToParent) {
      parent.addView(root);
    }
    // A missing view surfaces here as the exception from bind, possibly after the root has already
    // been added to parent.
    return bind(root);
  }

  /**
   * Builds the binding from an existing root by looking up each required child id in turn. The
   * view passed in must be a FrameLayout, or the casts for the wrapper and in the constructor call
   * throw ClassCastException. The method either returns with every field set or throws a
   * NullPointerException for the first id not found, so callers never receive a partly filled
   * binding.
   */
  @NonNull
  public static RowLibraryFormLifecycleBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Labelled block used as a jump target: each failed lookup breaks out to the error code after
    // the block and skips the return. Meanwhile id keeps the last id tried, so the message names
    // the view that was missing.
    missingId: {
      id = R.id.btnDispatchTaskInfoUpcoming;
      // findChildViewById returns a generic type, so this assignment casts to MaterialButton. A
      // view that has this id but a different class throws ClassCastException here instead of
      // reaching the null check.
      MaterialButton btnDispatchTaskInfoUpcoming = ViewBindings.findChildViewById(rootView, id);
      if (btnDispatchTaskInfoUpcoming == null) {
        break missingId;
      }

      id = R.id.cardViewLifecycleFormRow;
      CardView cardViewLifecycleFormRow = ViewBindings.findChildViewById(rootView, id);
      if (cardViewLifecycleFormRow == null) {
        break missingId;
      }

      // No lookup or null check: the root itself is cast and used as this wrapper, so this step
      // can fail only with a ClassCastException, never with the missing-view exception.
      FrameLayout cardWrapperLifecycleFormRow = (FrameLayout) rootView;

      id = R.id.imgBtnDispatchTaskInfo;
      ImageView imgBtnDispatchTaskInfo = ViewBindings.findChildViewById(rootView, id);
      if (imgBtnDispatchTaskInfo == null) {
        break missingId;
      }

      id = R.id.imgDispatchTaskInfoNavRight;
      ImageView imgDispatchTaskInfoNavRight = ViewBindings.findChildViewById(rootView, id);
      if (imgDispatchTaskInfoNavRight == null) {
        break missingId;
      }

      id = R.id.imgLifecycleFormAddress;
      ImageView imgLifecycleFormAddress = ViewBindings.findChildViewById(rootView, id);
      if (imgLifecycleFormAddress == null) {
        break missingId;
      }

      id = R.id.imgLifecycleFormDescription;
      ImageView imgLifecycleFormDescription = ViewBindings.findChildViewById(rootView, id);
      if (imgLifecycleFormDescription == null) {
        break missingId;
      }

      id = R.id.imgLifecycleFormDueDate;
      ImageView imgLifecycleFormDueDate = ViewBindings.findChildViewById(rootView, id);
      if (imgLifecycleFormDueDate == null) {
        break missingId;
      }

      // Example: if the layout lacked imgLifecycleFormIcon, the seven lookups above succeed and
      // this one returns null. id still holds the icon's id when the break runs, so the message
      // names that id, and the lookups below are never attempted.
      id = R.id.imgLifecycleFormIcon;
      ImageView imgLifecycleFormIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgLifecycleFormIcon == null) {
        break missingId;
      }

      id = R.id.imgLifecycleFormPriority;
      ImageView imgLifecycleFormPriority = ViewBindings.findChildViewById(rootView, id);
      if (imgLifecycleFormPriority == null) {
        break missingId;
      }

      id = R.id.imgLifecycleFormProject;
      ImageView imgLifecycleFormProject = ViewBindings.findChildViewById(rootView, id);
      if (imgLifecycleFormProject == null) {
        break missingId;
      }

      id = R.id.imgLifecycleFormStartDate;
      ImageView imgLifecycleFormStartDate = ViewBindings.findChildViewById(rootView, id);
      if (imgLifecycleFormStartDate == null) {
        break missingId;
      }

      id = R.id.imgLifecycleFormStatus;
      ImageView imgLifecycleFormStatus = ViewBindings.findChildViewById(rootView, id);
      if (imgLifecycleFormStatus == null) {
        break missingId;
      }

      id = R.id.layoutLifecycleAddress;
      LinearLayout layoutLifecycleAddress = ViewBindings.findChildViewById(rootView, id);
      if (layoutLifecycleAddress == null) {
        break missingId;
      }

      id = R.id.layoutLifecycleDescription;
      LinearLayout layoutLifecycleDescription = ViewBindings.findChildViewById(rootView, id);
      if (layoutLifecycleDescription == null) {
        break missingId;
      }

      id = R.id.layoutLifecycleDueDate;
      LinearLayout layoutLifecycleDueDate = ViewBindings.findChildViewById(rootView, id);
      if (layoutLifecycleDueDate == null) {
        break missingId;
      }

      id = R.id.layoutLifecycleFormHeader;
      // The header is the only ConstraintLayout among the fields. A view under this id that is not
      // a ConstraintLayout fails here with a ClassCastException rather than the missing-view
      // exception.
      ConstraintLayout layoutLifecycleFormHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutLifecycleFormHeader == null) {
        break missingId;
      }

      id = R.id.layoutLifecyclePriority;
      LinearLayout layoutLifecyclePriority = ViewBindings.findChildViewById(rootView, id);
      if (layoutLifecyclePriority == null) {
        break missingId;
      }

      id = R.id.layoutLifecycleProject;
      LinearLayout layoutLifecycleProject = ViewBindings.findChildViewById(rootView, id);
      if (layoutLifecycleProject == null) {
        break missingId;
      }

      id = R.id.layoutLifecycleStartDate;
      LinearLayout layoutLifecycleStartDate = ViewBindings.findChildViewById(rootView, id);
      if (layoutLifecycleStartDate == null) {
        break missingId;
      }

      id = R.id.layoutLifecycleStatus;
      LinearLayout layoutLifecycleStatus = ViewBindings.findChildViewById(rootView, id);
      if (layoutLifecycleStatus == null) {
        break missingId;
      }

      id = R.id.txtDispatchAttachmentCount;
      TextView txtDispatchAttachmentCount = ViewBindings.findChildViewById(rootView, id);
      if (txtDispatchAttachmentCount == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormAddress;
      TextView txtLifecycleFormAddress = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormAddress == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormAddressLabel;
      TextView txtLifecycleFormAddressLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormAddressLabel == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormDescription;
      TextView txtLifecycleFormDescription = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormDescription == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormDescriptionLabel;
      TextView txtLifecycleFormDescriptionLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormDescriptionLabel == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormDisplayMask;
      TextView txtLifecycleFormDisplayMask = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormDisplayMask == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormDueDate;
      TextView txtLifecycleFormDueDate = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormDueDate == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormDueDateLabel;
      TextView txtLifecycleFormDueDateLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormDueDateLabel == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormPriority;
      TextView txtLifecycleFormPriority = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormPriority == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormPriorityLabel;
      TextView txtLifecycleFormPriorityLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormPriorityLabel == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormProject;
      TextView txtLifecycleFormProject = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormProject == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormProjectLabel;
      TextView txtLifecycleFormProjectLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormProjectLabel == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormRowHeading;
      TextView txtLifecycleFormRowHeading = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormRowHeading == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormStartDate;
      TextView txtLifecycleFormStartDate = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormStartDate == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormStartDateLabel;
      TextView txtLifecycleFormStartDateLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormStartDateLabel == null) {
        break missingId;
      }

      id = R.id.txtLifecycleFormStatus;
      TextView txtLifecycleFormStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormStatus == null) {
        break missingId;
      }

      // Last lookup: getting past its null check means every id lookup in the block has succeeded.
      id = R.id.txtLifecycleFormStatusLabel;
      TextView txtLifecycleFormStatusLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtLifecycleFormStatusLabel == null) {
        break missingId;
      }

      // The cast root is passed twice, once as rootView and once as cardWrapperLifecycleFormRow.
      // The arguments must stay in the constructor's parameter order.
      return new RowLibraryFormLifecycleBinding((FrameLayout) rootView, btnDispatchTaskInfoUpcoming,
          cardViewLifecycleFormRow, cardWrapperLifecycleFormRow, imgBtnDispatchTaskInfo,
          imgDispatchTaskInfoNavRight, imgLifecycleFormAddress, imgLifecycleFormDescription,
          imgLifecycleFormDueDate, imgLifecycleFormIcon, imgLifecycleFormPriority,
          imgLifecycleFormProject, imgLifecycleFormStartDate, imgLifecycleFormStatus,
          layoutLifecycleAddress, layoutLifecycleDescription, layoutLifecycleDueDate,
          layoutLifecycleFormHeader, layoutLifecyclePriority, layoutLifecycleProject,
          layoutLifecycleStartDate, layoutLifecycleStatus, txtDispatchAttachmentCount,
          txtLifecycleFormAddress, txtLifecycleFormAddressLabel, txtLifecycleFormDescription,
          txtLifecycleFormDescriptionLabel, txtLifecycleFormDisplayMask, txtLifecycleFormDueDate,
          txtLifecycleFormDueDateLabel, txtLifecycleFormPriority, txtLifecycleFormPriorityLabel,
          txtLifecycleFormProject, txtLifecycleFormProjectLabel, txtLifecycleFormRowHeading,
          txtLifecycleFormStartDate, txtLifecycleFormStartDateLabel, txtLifecycleFormStatus,
          txtLifecycleFormStatusLabel);
    }
    // Reached only through a break, with id holding the id that was not found. getResourceName
    // turns it into a readable name of the form package:type/entry, and it throws
    // Resources.NotFoundException if no resource has that id.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, keeping the non-null contract of bind. The message ends
    // with the resource name resolved above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
