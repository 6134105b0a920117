/*
 * Shows one form field's photo full screen and lets the user replace it from the camera or the
 * document picker, delete it, or edit a note, then reports the outcome to the calling screen as
 * the activity result. The field is looked up in the global current form from intent extras, and
 * the screen's file names, comment and enabled flag survive recreation through the instance state
 * bundle. For multi photo picker fields, retake and delete are handed back to the caller as result
 * codes. For other fields, onActivityResult either restores the old photo on cancel, or deletes it
 * on success and passes the result to an ImageResultProcessingTask. When that task reports back,
 * the new file name is stored and the screen finishes.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.sydadex.fastfield.dialog.DrawingPhotoNotesDialog;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the listener for the processing task and the notes dialog, so both report
 * back through the callbacks below.
 */
public class PhotoCaptureViewOnlyActivity extends AppCompatActivity
        implements ImageResultProcessingListener, DrawingPhotoNotesDialog.NotesDialogListener {
    private static final String TAG = "PhotoCaptureViewOnlyAct";
    /**
     * Filled only when both sources are enabled; the index order, camera 0 and library 1, must
     * match the click handler in showPickerOptions.
     */
    List<String> pickerItems = null;

    /**
     * Fresh unique base name made before each camera or library request and handed to the
     * processing task; it is saved in the bundle so a result that arrives after recreation still
     * uses the same name.
     */
    private String mCaptureFileNameNoExt = null;
    private String mCaptureFileNameWithExt = null;
    /**
     * Name of the file a new photo would replace: shown again if the request is cancelled, deleted
     * if it succeeds, and null when no replacement is pending.
     */
    private String mRetakeOldFileNameWithExt;
    private String mComment;
    private String mFieldKey;
    private Field mField;
    /**
     * Photo index used to derive the displayed file name; it is not in the saved bundle and is
     * read again from the intent extras on recreation.
     */
    private int mPosition;
    /**
     * Defaults to true when the extra is absent; false hides the edit menu items and skips opening
     * the source picker on an empty field.
     */
    private boolean mIsEnabled;

    private ImageView mImageCaptured;

    /**
     * When set, the field is looked up as a subform field under this parent key instead of a
     * top-level field.
     */
    private String mSubFromPickerFieldKey;

    /**
     * Shared instance passed to the processing task and hidden in onDestroy so it does not outlive
     * this screen.
     */
    private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content draws behind the system bars, so the insets listener below must add the padding.
        WindowCompat.enableEdgeToEdge(getWindow());
        setContentView(R.layout.activity_photo_capture_view);

        Toolbar toolbar = findViewById(R.id.photo_capture_view_activity_toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            if (toolbar.getOverflowIcon() != null) {
                toolbar.getOverflowIcon().setTint(Color.WHITE);
            }
            if(getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbar.setTitle(R.string.photo_viewer);
                toolbar.setTitleTextColor(Color.WHITE);
            }
        }

        View rootLayout = findViewById(R.id.photo_capture_view_activity_layout);
        // Side padding takes the larger of the bar and cutout insets, for example bar 0 and cutout
        // 80 gives 80 px. The top inset goes only to the toolbar, so its background fills the
        // status bar area. Returning CONSUMED keeps child views from padding again.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, windowInsets) -> {
            Insets systemBars      = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets displayCutout   = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
            rootLayout.setPadding(
                    Math.max(systemBars.left, displayCutout.left),
                    rootLayout.getPaddingTop(),
                    Math.max(systemBars.right, displayCutout.right),
                    rootLayout.getPaddingBottom()
            );
            if (toolbar != null) {
                toolbar.setPadding(
                        Math.max(systemBars.left, displayCutout.left),
                        systemBars.top,
                        Math.max(systemBars.right, displayCutout.right),
                        toolbar.getPaddingBottom()
                );
            }
            return WindowInsetsCompat.CONSUMED;
        });

        // From API 26 the navigation bar is transparent with dark icons; older versions get a
        // solid black bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // The helper may finish this activity when the global form is gone; returning then keeps
        // the code below from reading a null form.
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (isFinishing()) return;
        }

        // get intent extras
        Bundle extras = getIntent().getExtras();
        // Extras are read only when a form exists; otherwise mField stays null and the check below
        // finishes the screen.
        if(extras != null && GlobalState.getInstance().currentForm != null) {
            mFieldKey = extras.getString("fieldKey");
            mSubFromPickerFieldKey = extras.getString("parentFieldKey");
            if(mSubFromPickerFieldKey != null) {
                mField = GlobalState.getInstance().currentForm.getSubFormField(mSubFromPickerFieldKey, mFieldKey);
            } else {
                mField = GlobalState.getInstance().currentForm.getField(mFieldKey);
            }
            mPosition = extras.getInt("position");
            mComment = extras.getString("comment");
            mCaptureFileNameWithExt = extras.getString("photo");
            mRetakeOldFileNameWithExt = extras.getString("retakeOldFileNameWithExt");
            mIsEnabled = extras.getBoolean("isEnabled", true);
        }

        // Saved values override the extras, while the field and position still come from the
        // intent.
        if(savedInstanceState != null) {
            mComment = savedInstanceState.getString("comment");
            mCaptureFileNameWithExt = savedInstanceState.getString("photo");
            mCaptureFileNameNoExt = savedInstanceState.getString("photoNoExt");
            mRetakeOldFileNameWithExt = savedInstanceState.getString("retakeOldFileNameWithExt");
            mSubFromPickerFieldKey = savedInstanceState.getString("parentFieldKey");
            mIsEnabled = savedInstanceState.getBoolean("isEnabled", true);
        }

        initUiElements();
        // Finishing here prevents the menu and picker code from dereferencing a missing field.
        if(mField == null) {
            Utilities.logError(TAG, "mField is null in onStart after onCreate. Finishing.");
            finish();
            return;
        }

        // Recreated screens and fields with a value show the stored photo. An empty enabled field
        // opens the source choice at once, and an empty disabled field shows nothing.
        if(savedInstanceState != null) {
            loadAndDisplayFile();
        } else if(mField.getValue() != null) {
            loadAndDisplayFile();
        } else if(this.mIsEnabled) {
            showPickerOptions();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the current form's submission id alongside the screen state; null names and
        // comment are saved and restored as null.
        GlobalState state = GlobalState.getInstance();
        if(state.currentForm != null) {
            outState.putString("currentFormInstanceId", state.currentForm.getSubmissionId());
        }
        outState.putString("photo", mCaptureFileNameWithExt);
        outState.putString("photoNoExt", mCaptureFileNameNoExt);
        outState.putString("comment", mComment);
        outState.putString("retakeOldFileNameWithExt", mRetakeOldFileNameWithExt);
        outState.putString("parentFieldKey", mSubFromPickerFieldKey);
        outState.putBoolean("isEnabled", mIsEnabled);
        super.onSaveInstanceState(outState);
    }

    private void initUiElements() {
        this.mImageCaptured = this.findViewById(R.id.imgPhotoCaptured);
    }

    private void loadAndDisplayFile() {
        // The name is always derived from the field value at mPosition, replacing whatever this
        // variable held before.
        mCaptureFileNameWithExt = ImageUtils.getPhotoFieldFileNameWithExt(mField, mPosition);
        // Screen pixel size is the decode target, so the bitmap is sampled down to about display
        // size rather than loaded at full resolution.
        DisplayMetrics m = getResources().getDisplayMetrics();
        Bitmap bMap =
                ImageUtils.decodeSampledBitmapFromPath(
                        GlobalState.getInstance().currentForm.mediaDirectory(),
                        mCaptureFileNameWithExt,
                        m.widthPixels,
                        m.heightPixels);
        this.mImageCaptured.setImageBitmap(bMap);
    }

    // region camera | library picker
    private void showPickerOptions()
    {
        // With both sources enabled the user chooses, and Cancel finishes without setting a
        // result. With only the library it opens directly; otherwise the camera opens, including
        // when neither flag is set.
        if(mField.getCameraEnabled() && mField.getPhotoLibraryEnabled()) {
            pickerItems = new ArrayList<>();
            pickerItems.add(getString(R.string.camera_uc));
            pickerItems.add(getString(R.string.photo_library_uc));
            CharSequence[] pickerItemsArray = pickerItems.toArray(new CharSequence[0]);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.photo_select_a_source);
            builder.setItems(pickerItemsArray, (dialog, item) -> {
                if(item == 0) {
                    pickFromCamera();
                } else if(item == 1) {
                    pickFromLibrary();
                }
            });
            builder.setPositiveButton(R.string.cancel_uc, (dialogInterface, i) -> finish());
            AlertDialog alert = builder.create();
            if (!isFinishing()) {
                alert.show();
            }
        } else if(mField.getPhotoLibraryEnabled()) {
            pickFromLibrary();
        } else {
            pickFromCamera();
        }
    }
    /**
     * For other field types, launches the camera to write straight into a new file in the form's
     * media directory, named from a fresh identifier plus the field's extension.
     */
    private void pickFromCamera() {
        // For a multi photo picker the calling screen does the capture; this returns the original
        // intent with a retake result code and the name of the photo being replaced.
        if(mField.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER)) {
            getIntent().putExtra("retakeOldFileNameWithExt", mCaptureFileNameWithExt);
            setResult(Constants.RESULT_RETAKE_PHOTO_CAMERA, getIntent());
            finish();
            return;
        }
        try {
            mCaptureFileNameNoExt = Utilities.createUniqueIdentifier(); // set up global mCaptureFileNameNoExt for unique photo file save path
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String mediaPath = GlobalState.getInstance().currentForm.mediaDirectory();
            String fileName = String.format("%s%s", mCaptureFileNameNoExt, mField.getPhotoFileExt());
            File photoFile = new File(mediaPath, fileName);
            // The camera app receives a content URI from the app's FileProvider, whose authority
            // is the package name plus ".provider".
            Uri photoUri = FileProvider.getUriForFile(this,
                    String.format("%s.provider", this.getApplicationContext().getPackageName()), photoFile);
            Utilities.setUriForPackages(getApplicationContext(), intent, photoUri);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // onActivityResult takes this name only if the returned intent carries it back;
            // otherwise the value set from the menu stays.
            intent.putExtra("retakeOldFileNameWithExt", mCaptureFileNameWithExt);
            // No resolving app shows a dialog that finishes the screen, while an
            // ActivityNotFoundException at launch shows a dialog that leaves it open.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, Constants.PICK_FROM_CAMERA);
            } else {
                Utilities.logInfo(TAG, "No activity (camera capture) found for intent ACTION_IMAGE_CAPTURE. Unable to capture image.");
                new android.app.AlertDialog.Builder(PhotoCaptureViewOnlyActivity.this)
                        .setCancelable(false)
                        .setTitle(R.string.photo_capture_not_available)
                        .setMessage(R.string.photo_capture_not_available_msg)
                        .setPositiveButton(R.string.ok, (dialog, i) -> {
                            finish();
                        })
                        .create()
                        .show();
            }
        } catch (ActivityNotFoundException anfe) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.photo_capture_not_available);
            builder.setMessage(R.string.photo_capture_not_available_msg);
            builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                /* User clicked OK */
            });
            builder.show();
        } catch (Exception e) {
            Utilities.logException(e);
        }
    }
    /**
     * Non-multi fields open the system document picker for any openable image under the
     * PICK_FROM_FILE_KITKAT request code; the new base name is set first so the result can be
     * saved under it.
     */
    private void pickFromLibrary() {
        if(mField.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER)) {
            getIntent().putExtra("retakeOldFileNameWithExt", mCaptureFileNameWithExt);
            setResult(Constants.RESULT_RETAKE_PHOTO_LIBRARY, getIntent());
            finish();
            return;
        }
        mCaptureFileNameNoExt = Utilities.createUniqueIdentifier(); // set up global mCaptureFileNameNoExt for unique photo file save path
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        photoPickerIntent.setType("image/*");
        if (photoPickerIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(photoPickerIntent, Constants.PICK_FROM_FILE_KITKAT);
        } else {
            Utilities.logInfo(TAG, "No activity (image chooser/gallery) found for intent ACTION_PICK. Unable to select image file.");
            new android.app.AlertDialog.Builder(PhotoCaptureViewOnlyActivity.this)
                    .setCancelable(false)
                    .setTitle(R.string.no_image_picker_found)
                    .setMessage(R.string.no_image_picker_found_msg)
                    .setPositiveButton(R.string.ok, (dialog, i) -> {
                        finish();
                    })
                    .create()
                    .show();
        }
    }
    // endregion

    private void deletePhoto() {
        // Asks for confirmation first. Multi photo picker fields return RESULT_DELETE_PHOTO with
        // the original intent; other fields delete the file at index 0, clear the value and return
        // the field key with RESULT_OK.
        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
        confirmBuilder.setTitle(R.string.photo_delete);
        confirmBuilder.setMessage(R.string.photo_delete_confirm);
        confirmBuilder.setNegativeButton(R.string.cancel_uc, null);
        confirmBuilder.setPositiveButton(R.string.delete_uc, (dialog, which) -> {
            if(mField.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER)) {
			    setResult(Constants.RESULT_DELETE_PHOTO, getIntent());
			    finish();
			    return;
            }
            ImageUtils.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mField, 0);
            mField.setValue(null);

            Intent returnIntent = new Intent();
            returnIntent.putExtra("fieldKey", mFieldKey);
            returnIntent.removeExtra("fieldValueStringArray");
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        });
        confirmBuilder.show();
    }

    @Override
    public void onImageResultProcessingTaskDone(String outputFileName) {
        updateFormValues(outputFileName);
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    private void updateFormValues(String outputFileName) {
        // The name goes both into the live field and into the result extra fieldValueString for
        // the caller.
        getIntent().putExtra("fieldValueString", outputFileName);
        mField.setValue(outputFileName);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Utilities.logInfo(TAG,
                        String.format(
                                "onActivityResult - requestCode: %s; resultCode: %s; intent null? %s",
                                requestCode, resultCode, intent == null));
        // A result intent that carries the retake name replaces the saved one; a camera or picker
        // result with other extras leaves it in place.
        if(intent != null && intent.getExtras() != null && intent.getExtras().containsKey("retakeOldFileNameWithExt")) {
            this.mRetakeOldFileNameWithExt = intent.getExtras().getString("retakeOldFileNameWithExt");
        }
        // request codes: 1 = camera capture, 2 = crop, 3 = library pick
        if(this.mRetakeOldFileNameWithExt != null && resultCode == Activity.RESULT_CANCELED &&
                (requestCode == Constants.PICK_FROM_CAMERA ||
                        requestCode == Constants.PICK_FROM_FILE ||
                        requestCode == Constants.PICK_FROM_FILE_KITKAT)) {
            // if cancelled and there's an old photo, load the old photo
            mCaptureFileNameWithExt = this.mRetakeOldFileNameWithExt;
            this.mRetakeOldFileNameWithExt = null;
            loadAndDisplayFile();
            return;
        }
        // Reached for a non-OK result with no pending retake, such as cancelling the first
        // capture; the screen simply stays open.
        if (resultCode != Activity.RESULT_OK) {
            Utilities.logInfo(TAG, "Invalid result from capture");
            return;
        }
        // The old file is deleted before processing starts, and the name is cleared so a later
        // result cannot delete it twice.
        if(!Utilities.stringIsBlank(this.mRetakeOldFileNameWithExt)) {
            // if ok and there's an old photo, delete
            ImageUtils.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, this.mRetakeOldFileNameWithExt);
            this.mRetakeOldFileNameWithExt = null;
        }

        // The task gets the base name chosen before the request, the field and parent key, and
        // reports back through onImageResultProcessingTaskDone.
        ImageResultProcessingTask mImageResultProcessingTast = new ImageResultProcessingTask(this,
                mCaptureFileNameNoExt, mField, mSubFromPickerFieldKey, progressDialog, this);
        mImageResultProcessingTast.execute(requestCode, resultCode, intent);
    }

    @Override
    public void onNotesDialogTextUpdate(String notes) {
        mComment = notes;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            getIntent().putExtra("comment", mComment);
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        } else if(id == R.id.item_photo_capture_camera) {
            this.mRetakeOldFileNameWithExt = this.mCaptureFileNameWithExt;
            pickFromCamera();
        } else if(id == R.id.item_photo_capture_library) {
            this.mRetakeOldFileNameWithExt = this.mCaptureFileNameWithExt;
            pickFromLibrary();
        } else if(id == R.id.item_photo_capture_delete) {
            deletePhoto();
        } else if(id == R.id.menu_photo_capture_notes) {
            DrawingPhotoNotesDialog notesDialog = new DrawingPhotoNotesDialog(mComment);
            notesDialog.show(getSupportFragmentManager(), "notesDialog");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Delete is hidden when editing is disabled or the field holds no photo; otherwise the
        // menu resource decides.
        if(!mIsEnabled) {
            menu.findItem(R.id.item_photo_capture_delete).setVisible(false);
        } else if(mField == null || mField.getValue() == null) {
            menu.findItem(R.id.item_photo_capture_delete).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each source item is hidden and disabled unless the screen is enabled and the field
        // allows that source; notes appear only for multi photo picker fields.
        getMenuInflater().inflate(R.menu.photo_capture_view, menu);
        if(!this.mIsEnabled || mField == null || !mField.getCameraEnabled()) {
            MenuItem item = menu.findItem(R.id.item_photo_capture_camera);
            item.setVisible(false);
            item.setEnabled(false);
        }
        if(!this.mIsEnabled || mField == null || !mField.getPhotoLibraryEnabled()) {
            MenuItem item = menu.findItem(R.id.item_photo_capture_library);
            item.setVisible(false);
            item.setEnabled(false);
        }
        if(!this.mIsEnabled || mField == null || !mField.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER)) {
            menu.findItem(R.id.menu_photo_capture_notes).setVisible(false);
            menu.findItem(R.id.menu_photo_capture_notes).setEnabled(false);
        }
        return true;
    }

    /**
     * Back does nothing, so the screen is left only through Home, a dialog, or a completed action,
     * each of which sets or skips the result explicitly.
     */
    @Override
    public void onBackPressed() {}

    @Override
    protected void onDestroy() {
        if(progressDialog != null) {
            progressDialog.hideProgress();
        }
        super.onDestroy();
    }
}
