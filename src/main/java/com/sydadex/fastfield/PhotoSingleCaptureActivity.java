/*
 * Fills one photo field of the current form: the user picks a camera or library source,
 * ImageResultProcessingTask processes the chosen image, then DrawingActivity opens it for
 * annotation and its result goes back to the caller. The field is looked up in GlobalState's
 * current form, inside a sub-form when a parent field key is passed. The capture and retake file
 * names sit in fields that are saved and restored when the activity is recreated, so a result
 * arriving after recreation still finds them. DrawingActivity can ask for a retake through its
 * result code, which loops back into a picker. Cancelling that retake returns to drawing with the
 * old photo.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;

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

public class PhotoSingleCaptureActivity extends AppCompatActivity implements ImageResultProcessingListener {

    private static final String TAG = "PhotoSingleCaptureActiv";
    /**
     * Labels for the source dialog, rebuilt on each showPickerOptions call and read nowhere else.
     */
    List<String> pickerItems = null;
    /**
     * Fresh unique identifier made on each pick; ImageResultProcessingTask receives it as the base
     * name for the processed photo.
     */
    private String mCaptureFileNameNoExt = null;
    /**
     * Base name plus the field's photo extension; this is the file the camera writes to, or the
     * existing photo reopened in DrawingActivity.
     */
    private String mCaptureFileNameWithExt = null;
    /**
     * Photo that DrawingActivity reports as being replaced by a retake. It is cleared once the old
     * file is deleted after a successful new pick, or once it is reopened after the retake is
     * cancelled.
     */
    private String mRetakeOldFileNameWithExt = null;
    /**
     * Bundle keys used by onSaveInstanceState to write the three name fields and by onCreate to
     * read them back.
     */
    private final String CAPTURE_FILE_KEY = "captureFileKey";
    private final String CAPTURE_WITH_EXT_FILE_KEY = "captureWithExtFileKey";
    private final String RETAKE_FILE_KEY = "retakeFileKey";
    private Field mField;
    private String mSubFormPickerFieldKey;

    // Progress is shown before some operations; it is hidden in one place only - in onDestroy()
    @SuppressWarnings("FieldCanBeLocal")
    private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

    /**
     * Resolves the field, restores saved names and, on a fresh start only, begins either source
     * selection or drawing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowCompat.enableEdgeToEdge(getWindow());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The helper may finish the activity, and every lookup below dereferences currentForm, so
        // the method stops here in that case.
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (isFinishing()) return;
        }

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            String fieldKey = extras.getString("fieldKey");
            mSubFormPickerFieldKey = extras.getString("parentFieldKey");
            // A parent field key means the photo field lives inside a sub-form, so it is looked up
            // by both keys.
            if (mSubFormPickerFieldKey != null) {
                mField = GlobalState.getInstance().currentForm.getSubFormField(mSubFormPickerFieldKey, fieldKey);
            }else{
                mField = GlobalState.getInstance().currentForm.getField(fieldKey);
            }
        }

        // The restored parent key overrides the one from extras, but only after mField has already
        // been resolved from the extras.
        if (savedInstanceState != null) {
            mCaptureFileNameNoExt = savedInstanceState.getString(CAPTURE_FILE_KEY);
            mCaptureFileNameWithExt = savedInstanceState.getString(CAPTURE_WITH_EXT_FILE_KEY);
            mRetakeOldFileNameWithExt = savedInstanceState.getString(RETAKE_FILE_KEY);
            mSubFormPickerFieldKey = savedInstanceState.getString("parentFieldKey");
        }

        // Without a field nothing can be shown, so the caller gets RESULT_GLOBAL_STATE_INVALID,
        // which onActivityResult treats as a forced logout.
        if(mField == null){
            Utilities.logError(TAG, "mField null in onCreate. Forcing logout.");
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
            return;
        }

        // After recreation the pending camera, picker or drawing result resumes the flow through
        // onActivityResult, so nothing is restarted here.
        if(savedInstanceState == null){
            // A null value or an empty list means there is no photo yet. Any other value reopens
            // the existing photo, and for a list only element 0 is used.
            if(mField.getValue() == null || (mField.getValue() instanceof ArrayList && ((ArrayList<?>) mField.getValue()).isEmpty())) {
                showPickerOptions();
            }else{
                if(mField.getValue() instanceof ArrayList){
                    mCaptureFileNameWithExt = ((ArrayList<String>) mField.getValue()).get(0);
                }else if(mField.getValue() instanceof String){
                    mCaptureFileNameWithExt = (String)mField.getValue();
                }
                startDrawingActivityForResult(mCaptureFileNameWithExt);
            }
        }

    }

    /**
     * The form's submission id is written only when a current form exists; the capture state is
     * always saved, even when null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        GlobalState globalState = GlobalState.getInstance();

        if(globalState.currentForm != null) {
            outState.putString("currentFormInstanceId", globalState.currentForm.getSubmissionId());
        }
        outState.putString(CAPTURE_FILE_KEY, mCaptureFileNameNoExt);
        outState.putString(CAPTURE_WITH_EXT_FILE_KEY, mCaptureFileNameWithExt);
        outState.putString(RETAKE_FILE_KEY, mRetakeOldFileNameWithExt);
        outState.putString("parentFieldKey", mSubFormPickerFieldKey);

        super.onSaveInstanceState(outState);
    }

    /**
     * Called by ImageResultProcessingTask once the processed photo file is ready, so the flow
     * moves straight on to annotation.
     */
    @Override
    public void onImageResultProcessingTaskDone(String photoFileNameWithExtension) {
        startDrawingActivityForResult(photoFileNameWithExtension);
    }

    /**
     * The result comes back to onActivityResult under REQUEST_DRAWING_ACTIVITY. This needs mField
     * and currentForm to be non-null.
     */
    private void startDrawingActivityForResult(String photoFileNameWithExtension) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("fieldKey", mField.getFieldKey());
        bundle.putString("parentFieldKey", mSubFormPickerFieldKey);
        bundle.putString("photoQuality", mField.getPhotoQuality());
        bundle.putString("photoFileExt", mField.getPhotoFileExt());
        bundle.putString("photo", photoFileNameWithExtension);
        bundle.putInt("requestCode", Constants.REQUEST_DRAWING_ACTIVITY);
        bundle.putBoolean("allowAnnotation", true);
        bundle.putBoolean("inlinePhoto", false);
        bundle.putString("mediaDirectory", GlobalState.getInstance().currentForm.mediaDirectory());
        intent.setClass(this, DrawingActivity.class);
        intent.putExtras(bundle);
        // REQUEST_DRAWING_ACTIVITY is a boxed Integer, so it is unboxed for the request code.
        startActivityForResult(intent, Constants.REQUEST_DRAWING_ACTIVITY.intValue());
    }

    /**
     * If both sources are enabled, a dialog lets the user choose. If only the library is enabled,
     * it opens directly. In every other case, including both flags off, the camera opens.
     */
    private void showPickerOptions() {
        pickerItems = new ArrayList<>();
        if (mField.getCameraEnabled() && mField.getPhotoLibraryEnabled()) {
            pickerItems.add(getString(R.string.camera_uc));
            pickerItems.add(getString(R.string.photo_library_uc));
            CharSequence[] pickerItemsCharSeq = pickerItems.toArray(new CharSequence[0]);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.photo_select_a_source);
            builder.setItems(pickerItemsCharSeq, (di, i) -> {
                if (i == 0) {
                    pickFromCamera();
                } else if (i == 1) {
                    pickFromLibrary();
                }
            });
            // The cancel button and dismissing the dialog both finish with RESULT_CANCELED and the
            // original intent.
            builder.setPositiveButton(R.string.cancel_uc, (dialog, which) -> {
                setResult(RESULT_CANCELED, getIntent());
                finish();
            });
            builder.setOnCancelListener(dialog -> {
                setResult(RESULT_CANCELED, getIntent());
                finish();
            });
            builder.create().show();

        }else if (mField.getPhotoLibraryEnabled()) {
            pickerItems.add(getString(R.string.photo_library_uc));

            pickFromLibrary();
        }else{
            pickFromCamera();
        }
    }

    /**
     * Each call makes a new name, so a retake writes a new file instead of overwriting the photo
     * being replaced.
     */
    private void pickFromCamera(){
        mCaptureFileNameNoExt = Utilities.createUniqueIdentifier();
        mCaptureFileNameWithExt = mCaptureFileNameNoExt + mField.getPhotoFileExt();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Give it good name (not a generic meaningless temp name)
        File imageFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(), mCaptureFileNameWithExt);
        // The authority must match the FileProvider declared for this package, or getUriForFile
        // throws.
        Uri photoURI = FileProvider.getUriForFile(
                this,
                String.format("%s.provider", getApplicationContext().getPackageName()),
                imageFile);
        Utilities.setUriForPackages(getApplicationContext(), intent, photoURI);

        // Without EXTRA_OUTPUT the camera returns only a scaled-down version
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

        // Verify that the intent will resolve to an activity
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, Constants.PICK_FROM_CAMERA);
        }else{
            Utilities.logInfo(TAG, "No activity (camera capture) found for intent ACTION_IMAGE_CAPTURE. Unable to capture image.");

            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
            alertDialogBuilder
                    .setCancelable(false)
                    .setTitle(R.string.photo_capture_not_available)
                    .setMessage(R.string.photo_capture_not_available_msg)
                    .setPositiveButton(R.string.ok,
                            (dialog, id) -> finish()).create().show();
        }
    }

    /**
     * The name is generated before picking because the processing task needs a base name for the
     * copy it makes of the picked image.
     */
    private void pickFromLibrary(){
        mCaptureFileNameNoExt = Utilities.createUniqueIdentifier();
        mCaptureFileNameWithExt = mCaptureFileNameNoExt + mField.getPhotoFileExt();

        Intent intent = new Intent();
        // Show only images, no videos or anything else
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Verify that the intent will resolve to an activity
        if (intent.resolveActivity(getPackageManager()) != null) {
            // The picked document's URI arrives in the result Intent, which is passed unchanged to
            // the processing task.
            startActivityForResult(intent, Constants.PICK_FROM_FILE_KITKAT);
        }else{
            Utilities.logInfo(TAG, "No activity (image chooser/gallery) found for intent ACTION_PICK. Unable to select image file.");

            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
            alertDialogBuilder
                    .setCancelable(false)
                    .setTitle(R.string.no_image_picker_found)
                    .setMessage(R.string.no_image_picker_found_msg)
                    .setPositiveButton(R.string.ok,
                            (dialog, id) -> finish()).create().show();
        }
    }

    /**
     * The order of the checks matters: forced logout first, then reading the retake name, the
     * retake-cancel case, a plain cancel, drawing outcomes, and last, processing a new capture or
     * pick.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Utilities.logRemoteDebug(TAG, String.format("onActivityResult; requestCode: %s; resultCode: %s", requestCode, resultCode));

        // Forced logout is passed on to the calling activity
        if(resultCode == Constants.RESULT_GLOBAL_STATE_INVALID){
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
            return;
        }

        // DrawingActivity puts the photo to be replaced in its extras, for example when it returns
        // RESULT_RETAKE_PHOTO_CAMERA. The next camera result then knows which file to drop or
        // restore.
        if(requestCode == Constants.REQUEST_DRAWING_ACTIVITY && data != null && data.getExtras() != null) {
            mRetakeOldFileNameWithExt = data.getExtras().getString("retakeOldFileNameWithExt");
        }

        // Retake canceled: go back to drawing with the old photo (request codes: 1 capture, 2 silent capture, 3 pick)
        if(mRetakeOldFileNameWithExt != null && resultCode == RESULT_CANCELED && (requestCode == Constants.PICK_FROM_CAMERA || requestCode == Constants.PICK_FROM_FILE || requestCode == Constants.PICK_FROM_FILE_KITKAT)){
            mCaptureFileNameWithExt = mRetakeOldFileNameWithExt;
            mRetakeOldFileNameWithExt = null;
            startDrawingActivityForResult(mCaptureFileNameWithExt);
            return;
        }

        if (resultCode == RESULT_CANCELED) {
            Utilities.logInfo(TAG, "Invalid/canceled result from capture");
            setResult(RESULT_CANCELED, data);
            finish();
            return;
        }

        // For drawing results, the two retake codes restart a picker, and any other non-cancel
        // code is passed through as RESULT_OK with DrawingActivity's data.
        if(requestCode == Constants.REQUEST_DRAWING_ACTIVITY) {

            if(resultCode ==  Constants.RESULT_RETAKE_PHOTO_CAMERA) {
                pickFromCamera();
            } else if(resultCode == Constants.RESULT_RETAKE_PHOTO_LIBRARY) {
                pickFromLibrary();
            } else {
                // Forward the result from DrawingActivity back to the calling activity
                setResult(RESULT_OK, data);
                finish();
            }
            return;
        }

        // A new capture or pick succeeded, so the photo it replaces is deleted before the new one
        // is processed.
        if (!Utilities.stringIsBlank(mRetakeOldFileNameWithExt)){
            ImageUtils.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mRetakeOldFileNameWithExt);
            mRetakeOldFileNameWithExt = null;
        }
        (new ImageResultProcessingTask(this, mCaptureFileNameNoExt, mField, mSubFormPickerFieldKey, progressDialog, this)).execute(requestCode, resultCode, data);

    }

    @Override
    protected void onDestroy() {
        // Hides any progress the processing task left visible, even when the activity is destroyed
        // partway through the flow.
        if(progressDialog != null){
            progressDialog.hideProgress();
        }

        Utilities.logRemoteDebug(TAG, "inDestroy");
        super.onDestroy();
    }
}
