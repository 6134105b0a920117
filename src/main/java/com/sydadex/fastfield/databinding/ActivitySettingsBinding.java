/*
 * Holds typed references to every control of the settings layout under a LinearLayout root. These
 * are eight buttons, seven switches, eleven text views, two nested layouts, two plain views, a
 * scroll view and a toolbar. Both inflate overloads create the layout and pass its root to bind.
 * bind runs thirty-two lookups in the same order as the constructor's parameters and builds the
 * binding only when all of them succeed. The first lookup that returns null ends the search and
 * becomes a NullPointerException naming that id, so a single absent control stops the whole screen
 * from binding.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * The only reference bind does not search for: it is the inflated root itself, cast to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnClearCache;

  @NonNull
  public final Button btnDeleteDataTableLists;

  @NonNull
  public final Button btnDeleteDatabase;

  @NonNull
  public final Button btnDeleteLists;

  @NonNull
  public final Button btnEmailDatabaseAndData;

  @NonNull
  public final Button btnEmailDatabaseAndDataCloud;

  @NonNull
  public final Button btnExportMediaFiles;

  @NonNull
  public final Button btnTwoFactorAuthentication;

  @NonNull
  public final SwitchCompat debugPicker;

  @NonNull
  public final SwitchCompat emailOnSubmitPicker;

  /**
   * Declared as a plain View, so a widget of any class with this id satisfies the lookup and
   * cannot cause a cast failure. twoFactorSeparator works the same way.
   */
  @NonNull
  public final View ocrSettingsShowButtonDivider;

  @NonNull
  public final LinearLayout ocrSettingsShowButtonLayout;

  @NonNull
  public final SwitchCompat offlinePicker;

  @NonNull
  public final TextView screenDensity;

  /**
   * Found below the root, so the root LinearLayout contains the scroll view rather than being one.
   * A ScrollView root would fail the cast in bind.
   */
  @NonNull
  public final ScrollView scrollViewSettingsActivity;

  @NonNull
  public final Toolbar settingsActivityToolbar;

  @NonNull
  public final SwitchCompat switchCopyPhotosToGallery;

  @NonNull
  public final SwitchCompat switchEnableBarcodeBeep;

  @NonNull
  public final SwitchCompat switchShowOcrScanButton;

  @NonNull
  public final SwitchCompat syncFormsPicker;

  @NonNull
  public final LinearLayout twoFactorLayout;

  @NonNull
  public final View twoFactorSeparator;

  @NonNull
  public final TextView txtDataTablesClear;

  @NonNull
  public final TextView txtDatabaseClear;

  @NonNull
  public final TextView txtDownloadCache;

  @NonNull
  public final TextView txtEmailDatabaseAndData;

  @NonNull
  public final TextView txtEmailDatabaseAndDataCloud;

  @NonNull
  public final TextView txtExportMediaFiles;

  @NonNull
  public final TextView txtListClear;

  @NonNull
  public final TextView txtStateId;

  @NonNull
  public final TextView txtTwoFactorAuthentication;

  @NonNull
  public final TextView txtVersion;

  /**
   * Private, so bind is the only way to get an instance, and every field is non-null once it
   * returns.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull Button btnClearCache,
      @NonNull Button btnDeleteDataTableLists, @NonNull Button btnDeleteDatabase,
      @NonNull Button btnDeleteLists, @NonNull Button btnEmailDatabaseAndData,
      @NonNull Button btnEmailDatabaseAndDataCloud, @NonNull Button btnExportMediaFiles,
      @NonNull Button btnTwoFactorAuthentication, @NonNull SwitchCompat debugPicker,
      @NonNull SwitchCompat emailOnSubmitPicker, @NonNull View ocrSettingsShowButtonDivider,
      @NonNull LinearLayout ocrSettingsShowButtonLayout, @NonNull SwitchCompat offlinePicker,
      @NonNull TextView screenDensity, @NonNull ScrollView scrollViewSettingsActivity,
      @NonNull Toolbar settingsActivityToolbar, @NonNull SwitchCompat switchCopyPhotosToGallery,
      @NonNull SwitchCompat switchEnableBarcodeBeep,
      @NonNull SwitchCompat switchShowOcrScanButton, @NonNull SwitchCompat syncFormsPicker,
      @NonNull LinearLayout twoFactorLayout, @NonNull View twoFactorSeparator,
      @NonNull TextView txtDataTablesClear, @NonNull TextView txtDatabaseClear,
      @NonNull TextView txtDownloadCache, @NonNull TextView txtEmailDatabaseAndData,
      @NonNull TextView txtEmailDatabaseAndDataCloud, @NonNull TextView txtExportMediaFiles,
      @NonNull TextView txtListClear, @NonNull TextView txtStateId,
      @NonNull TextView txtTwoFactorAuthentication, @NonNull TextView txtVersion) {
    this.rootView = rootView;
    this.btnClearCache = btnClearCache;
    this.btnDeleteDataTableLists = btnDeleteDataTableLists;
    this.btnDeleteDatabase = btnDeleteDatabase;
    this.btnDeleteLists = btnDeleteLists;
    this.btnEmailDatabaseAndData = btnEmailDatabaseAndData;
    this.btnEmailDatabaseAndDataCloud = btnEmailDatabaseAndDataCloud;
    this.btnExportMediaFiles = btnExportMediaFiles;
    this.btnTwoFactorAuthentication = btnTwoFactorAuthentication;
    this.debugPicker = debugPicker;
    this.emailOnSubmitPicker = emailOnSubmitPicker;
    this.ocrSettingsShowButtonDivider = ocrSettingsShowButtonDivider;
    this.ocrSettingsShowButtonLayout = ocrSettingsShowButtonLayout;
    this.offlinePicker = offlinePicker;
    this.screenDensity = screenDensity;
    this.scrollViewSettingsActivity = scrollViewSettingsActivity;
    this.settingsActivityToolbar = settingsActivityToolbar;
    this.switchCopyPhotosToGallery = switchCopyPhotosToGallery;
    this.switchEnableBarcodeBeep = switchEnableBarcodeBeep;
    this.switchShowOcrScanButton = switchShowOcrScanButton;
    this.syncFormsPicker = syncFormsPicker;
    this.twoFactorLayout = twoFactorLayout;
    this.twoFactorSeparator = twoFactorSeparator;
    this.txtDataTablesClear = txtDataTablesClear;
    this.txtDatabaseClear = txtDatabaseClear;
    this.txtDownloadCache = txtDownloadCache;
    this.txtEmailDatabaseAndData = txtEmailDatabaseAndData;
    this.txtEmailDatabaseAndDataCloud = txtEmailDatabaseAndDataCloud;
    this.txtExportMediaFiles = txtExportMediaFiles;
    this.txtListClear = txtListClear;
    this.txtStateId = txtStateId;
    this.txtTwoFactorAuthentication = txtTwoFactorAuthentication;
    this.txtVersion = txtVersion;
  }

  /**
   * Returns the same LinearLayout that bind received, typed more narrowly than the View that
   * ViewBinding declares.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to the three-argument overload with no parent, so the layout gets no parent
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the settings root itself. When attachToParent
    // is true, addView below needs a non-null parent or it throws.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      // id is overwritten before each lookup so that, after a break, it still names the lookup
      // that failed.
      id = R.id.btnClearCache;
      Button btnClearCache = ViewBindings.findChildViewById(rootView, id);
      if (btnClearCache == null) {
        break missingId;
      }

      // Worked case: if btnClearCache is found but this button is not, id keeps
      // R.id.btnDeleteDataTableLists and the remaining thirty lookups never run.
      id = R.id.btnDeleteDataTableLists;
      Button btnDeleteDataTableLists = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteDataTableLists == null) {
        break missingId;
      }

      id = R.id.btnDeleteDatabase;
      Button btnDeleteDatabase = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteDatabase == null) {
        break missingId;
      }

      id = R.id.btnDeleteLists;
      Button btnDeleteLists = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteLists == null) {
        break missingId;
      }

      id = R.id.btnEmailDatabaseAndData;
      Button btnEmailDatabaseAndData = ViewBindings.findChildViewById(rootView, id);
      if (btnEmailDatabaseAndData == null) {
        break missingId;
      }

      id = R.id.btnEmailDatabaseAndDataCloud;
      Button btnEmailDatabaseAndDataCloud = ViewBindings.findChildViewById(rootView, id);
      if (btnEmailDatabaseAndDataCloud == null) {
        break missingId;
      }

      id = R.id.btnExportMediaFiles;
      Button btnExportMediaFiles = ViewBindings.findChildViewById(rootView, id);
      if (btnExportMediaFiles == null) {
        break missingId;
      }

      id = R.id.btnTwoFactorAuthentication;
      Button btnTwoFactorAuthentication = ViewBindings.findChildViewById(rootView, id);
      if (btnTwoFactorAuthentication == null) {
        break missingId;
      }

      // The generic result of findChildViewById is cast on assignment. A view with this id of
      // another class fails here with ClassCastException, not with the missing-view message.
      id = R.id.debugPicker;
      SwitchCompat debugPicker = ViewBindings.findChildViewById(rootView, id);
      if (debugPicker == null) {
        break missingId;
      }

      id = R.id.emailOnSubmitPicker;
      SwitchCompat emailOnSubmitPicker = ViewBindings.findChildViewById(rootView, id);
      if (emailOnSubmitPicker == null) {
        break missingId;
      }

      id = R.id.ocrSettingsShowButtonDivider;
      View ocrSettingsShowButtonDivider = ViewBindings.findChildViewById(rootView, id);
      if (ocrSettingsShowButtonDivider == null) {
        break missingId;
      }

      id = R.id.ocrSettingsShowButtonLayout;
      // Found under the root, so this nested layout is distinct from rootView. A stale layout
      // without it fails the whole bind.
      LinearLayout ocrSettingsShowButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (ocrSettingsShowButtonLayout == null) {
        break missingId;
      }

      id = R.id.offlinePicker;
      SwitchCompat offlinePicker = ViewBindings.findChildViewById(rootView, id);
      if (offlinePicker == null) {
        break missingId;
      }

      id = R.id.screenDensity;
      TextView screenDensity = ViewBindings.findChildViewById(rootView, id);
      if (screenDensity == null) {
        break missingId;
      }

      // A ScrollView with this id that sits anywhere below the root is enough; its depth is not
      // checked.
      id = R.id.scrollViewSettingsActivity;
      ScrollView scrollViewSettingsActivity = ViewBindings.findChildViewById(rootView, id);
      if (scrollViewSettingsActivity == null) {
        break missingId;
      }

      // This id uses underscores, unlike the field name, so a failure reports
      // id/settings_activity_toolbar rather than settingsActivityToolbar.
      id = R.id.settings_activity_toolbar;
      Toolbar settingsActivityToolbar = ViewBindings.findChildViewById(rootView, id);
      if (settingsActivityToolbar == null) {
        break missingId;
      }

      id = R.id.switchCopyPhotosToGallery;
      SwitchCompat switchCopyPhotosToGallery = ViewBindings.findChildViewById(rootView, id);
      if (switchCopyPhotosToGallery == null) {
        break missingId;
      }

      id = R.id.switchEnableBarcodeBeep;
      SwitchCompat switchEnableBarcodeBeep = ViewBindings.findChildViewById(rootView, id);
      if (switchEnableBarcodeBeep == null) {
        break missingId;
      }

      id = R.id.switchShowOcrScanButton;
      SwitchCompat switchShowOcrScanButton = ViewBindings.findChildViewById(rootView, id);
      if (switchShowOcrScanButton == null) {
        break missingId;
      }

      id = R.id.syncFormsPicker;
      SwitchCompat syncFormsPicker = ViewBindings.findChildViewById(rootView, id);
      if (syncFormsPicker == null) {
        break missingId;
      }

      // Same underscore form: the message would end in id/two_factor_layout, and the separator
      // below reports id/two_factor_separator.
      id = R.id.two_factor_layout;
      LinearLayout twoFactorLayout = ViewBindings.findChildViewById(rootView, id);
      if (twoFactorLayout == null) {
        break missingId;
      }

      id = R.id.two_factor_separator;
      View twoFactorSeparator = ViewBindings.findChildViewById(rootView, id);
      if (twoFactorSeparator == null) {
        break missingId;
      }

      id = R.id.txtDataTablesClear;
      TextView txtDataTablesClear = ViewBindings.findChildViewById(rootView, id);
      if (txtDataTablesClear == null) {
        break missingId;
      }

      id = R.id.txtDatabaseClear;
      TextView txtDatabaseClear = ViewBindings.findChildViewById(rootView, id);
      if (txtDatabaseClear == null) {
        break missingId;
      }

      id = R.id.txtDownloadCache;
      TextView txtDownloadCache = ViewBindings.findChildViewById(rootView, id);
      if (txtDownloadCache == null) {
        break missingId;
      }

      id = R.id.txtEmailDatabaseAndData;
      TextView txtEmailDatabaseAndData = ViewBindings.findChildViewById(rootView, id);
      if (txtEmailDatabaseAndData == null) {
        break missingId;
      }

      id = R.id.txtEmailDatabaseAndDataCloud;
      TextView txtEmailDatabaseAndDataCloud = ViewBindings.findChildViewById(rootView, id);
      if (txtEmailDatabaseAndDataCloud == null) {
        break missingId;
      }

      id = R.id.txtExportMediaFiles;
      TextView txtExportMediaFiles = ViewBindings.findChildViewById(rootView, id);
      if (txtExportMediaFiles == null) {
        break missingId;
      }

      id = R.id.txtListClear;
      TextView txtListClear = ViewBindings.findChildViewById(rootView, id);
      if (txtListClear == null) {
        break missingId;
      }

      id = R.id.txtStateId;
      TextView txtStateId = ViewBindings.findChildViewById(rootView, id);
      if (txtStateId == null) {
        break missingId;
      }

      id = R.id.txtTwoFactorAuthentication;
      TextView txtTwoFactorAuthentication = ViewBindings.findChildViewById(rootView, id);
      if (txtTwoFactorAuthentication == null) {
        break missingId;
      }

      // Last lookup. Reaching the return means all thirty-two child references are non-null.
      id = R.id.txtVersion;
      TextView txtVersion = ViewBindings.findChildViewById(rootView, id);
      if (txtVersion == null) {
        break missingId;
      }

      // The root is cast only here, after every search. A root of another type passes all lookups
      // and then fails with ClassCastException.
      return new ActivitySettingsBinding((LinearLayout) rootView, btnClearCache,
          btnDeleteDataTableLists, btnDeleteDatabase, btnDeleteLists, btnEmailDatabaseAndData,
          btnEmailDatabaseAndDataCloud, btnExportMediaFiles, btnTwoFactorAuthentication,
          debugPicker, emailOnSubmitPicker, ocrSettingsShowButtonDivider,
          ocrSettingsShowButtonLayout, offlinePicker, screenDensity, scrollViewSettingsActivity,
          settingsActivityToolbar, switchCopyPhotosToGallery, switchEnableBarcodeBeep,
          switchShowOcrScanButton, syncFormsPicker, twoFactorLayout, twoFactorSeparator,
          txtDataTablesClear, txtDatabaseClear, txtDownloadCache, txtEmailDatabaseAndData,
          txtEmailDatabaseAndDataCloud, txtExportMediaFiles, txtListClear, txtStateId,
          txtTwoFactorAuthentication, txtVersion);
    }
    // Reached only through a break. id then holds the first missing view, and getResourceName
    // yields a name like com.sydadex.fastfield:id/txtVersion.
    String missingId = rootView.getResources().getResourceName(id);
    // No partial binding escapes: every view found before the break is dropped when this exception
    // is thrown.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
