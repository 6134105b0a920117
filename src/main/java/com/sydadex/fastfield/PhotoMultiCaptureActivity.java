/*
 * Lets the user add one or more photos to a form field, taken either with the in-app camera screen
 * or from the system photo picker, and hands the saved file names back to the caller. Gallery
 * picks are first copied into the app cache. Camera and gallery paths then go to a background task
 * that decodes each image, corrects EXIF rotation, optionally stamps a timestamp or another
 * field's value, and saves a full image and a thumbnail into the form's media directory. The task
 * also copies or adds location EXIF and deletes the source file. The task is held in a static
 * field so a recreated activity can reattach to it, and both share the mCapturedFileNames list,
 * which the task fills and onPostExecute turns into the result extras.
 */
package com.sydadex.fastfield;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.exifinterface.media.ExifInterface;

import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PhotoMultiCaptureActivity extends AppCompatActivity {

    private static final String TAG = "PhotoMultiCaptureActivity";
    /**
     * Bundle keys under which the collected file names and the pending retake file name survive
     * activity recreation.
     */
    private static final String CAPTURED_FILE_NAMES_KEY = "capturedFileNames";
    private static final String RETAKE_FILENAME_KEY = "retakeOldFileNameWithExt";

    /**
     * Read from the "fieldKey" intent extra and echoed back in the result intent so the caller
     * knows which field the photos belong to.
     */
    private String mFieldKey;
    private Field mField;
    /**
     * Name of an existing photo being replaced, as returned by a launched screen; it is deleted
     * from the form once new photos arrive and then cleared, so it is deleted only once.
     */
    private String mRetakeOldFileNameWithExt;
    /**
     * When non-null, the field (and any overlay field) is looked up inside the sub-form under this
     * parent key rather than at the top level of the form.
     */
    private String mSubFromPickerFieldKey;
    /**
     * Dialog labels whose order fixes the click indexes: 0 opens the camera, 1 opens the photo
     * library.
     */
    List<String> pickerItems = null;
    /**
     * Reset to an empty list each time a source is launched, appended to by the background task,
     * saved in the instance state, and carried to a recreated activity by attach().
     */
    private ArrayList<String> mCapturedFileNames = null;
    private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();
    /**
     * Static so a running task outlives a configuration change; onCreate reattaches it to the new
     * instance, and onPostExecute clears it.
     */
    private static PerformImageResultTask sImageResultTask;

    // Photo Picker
    private final ActivityResultLauncher<PickVisualMediaRequest> pickMultipleMediaLauncher =
            registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(), selectedUris -> {
                // Cancelling the picker or choosing nothing finishes the screen without setting
                // any result.
                if (selectedUris == null || selectedUris.isEmpty()) {
                    finish();
                } else {
                    handleSelectedPhotos(selectedUris);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable edge-to-edge display
        WindowCompat.enableEdgeToEdge(getWindow());

        setContentView(R.layout.activity_photo_multi_capture);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.photo_capture);
        }

        // When the handler has already finished the activity, return at once so the field lookups
        // below never run.
        if (GlobalState.getInstance().currentForm == null) {
            // Handle null form
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (isFinishing()) {
                return;
            }
        }
        // handle intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mFieldKey = extras.getString("fieldKey");
            // cover sub picker scenario
            mSubFromPickerFieldKey = extras.getString("parentFieldKey");
        }

        // Restored values replace those read from the intent, including the parent key, so a
        // recreated screen resolves the same field as before.
        if (savedInstanceState != null) {
            mCapturedFileNames = (ArrayList<String>)savedInstanceState.getStringArrayList(CAPTURED_FILE_NAMES_KEY);
            mRetakeOldFileNameWithExt = savedInstanceState.getString(RETAKE_FILENAME_KEY);
            // save for later detection of sub picker scenario
            mSubFromPickerFieldKey = savedInstanceState.getString("parentFieldKey");
        }

        if (mSubFromPickerFieldKey != null) {
            mField = GlobalState.getInstance().currentForm.getSubFormField(mSubFromPickerFieldKey, mFieldKey);
        } else {
            mField = GlobalState.getInstance().currentForm.getField(mFieldKey);
        }

        // Only on recreation: points the still-running task at this new instance and shows the
        // progress dialog again.
        if (savedInstanceState != null && sImageResultTask != null) {
            sImageResultTask.attach(this);
        }

        // The source choice is offered only on first creation; after recreation the pending camera
        // or picker result is delivered to the new instance instead.
        if (savedInstanceState == null) {
            showCaptureOptions();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        GlobalState globalState = GlobalState.getInstance();
        // The form's submission id is saved only when a form is loaded.
        if(globalState.currentForm != null) {
            String instanceId = globalState.currentForm.getSubmissionId();
            outState.putString("currentFormInstanceId", instanceId);
        }
        outState.putStringArrayList(CAPTURED_FILE_NAMES_KEY, mCapturedFileNames);
        outState.putString(RETAKE_FILENAME_KEY, mRetakeOldFileNameWithExt);
        // save for later detection of sub picker scenario
        outState.putString("parentFieldKey", mSubFromPickerFieldKey);

        super.onSaveInstanceState(outState);
    }
    
    private void showCaptureOptions() {
        if (mField != null) {
            // Both sources enabled shows a chooser. Only the library enabled opens the picker
            // directly. Every other combination, including neither flag set, opens the camera.
            if (mField.getCameraEnabled() && (mField.getPhotoLibraryEnabled())) {
                pickerItems = new ArrayList<>();
                pickerItems.add(getString(R.string.camera_uc));
                pickerItems.add(getString(R.string.photo_library_uc));
                final CharSequence[] gpsItems1 = pickerItems.toArray(new CharSequence[0]);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.photo_select_a_source);
                builder.setItems(gpsItems1, (dialog, which) -> {
                    if (which == 0) {
                        // pick a photo from camera
                        pickFromCamera();
                    } else if (which == 1) {
                        // pick a photos from gallery
                        pickFromGallery();
                    }
                });
                builder.setPositiveButton(R.string.cancel_uc, (dialog, which) -> {
                    finish();
                });
                builder.setOnCancelListener(dialog -> finish());
                AlertDialog alert = builder.create();
                alert.show();
            } else if (mField.getPhotoLibraryEnabled()) {
                pickFromGallery();
            } else {
                pickFromCamera();
            }
        }
    }

    private void pickFromCamera() {
        // Starts a fresh list so names from an earlier round are not returned again.
        mCapturedFileNames = new ArrayList<>();
        Bundle extras = new Bundle();
        extras.putString("fieldKey", mField.getFieldKey());
        extras.putString("photoExtension", mField.getPhotoFileExt());
        extras.putString("photoQuality", mField.getPhotoQuality());

        // cover sub field picker scenario
        extras.putString("parentFieldKey", mSubFromPickerFieldKey);


        Intent intent = new Intent(this, CameraCaptureKtActivity.class);
        intent.putExtras(extras);
        // The result comes back to onActivityResult under PICK_FROM_CAMERA.
        startActivityForResult(intent, Constants.PICK_FROM_CAMERA);
    }

    private void pickFromGallery() {
        // The picked URIs come back to the launcher callback registered above.
        mCapturedFileNames = new ArrayList<>();
        PickVisualMediaRequest request =
                new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build();
        pickMultipleMediaLauncher.launch(request);
    }

    /**
     * Background processor for a list of image file paths. The single execute argument is the
     * source: 1 for camera output, 2 for gallery copies in the cache. The activity is held weakly
     * so a destroyed instance can be collected.
     */
    private static class PerformImageResultTask extends AsyncTask<Object, String, Boolean> {

        private static final String TAG = "PerformImageResultTask";
        /**
         * Volatile because attach() swaps the reference on the main thread while doInBackground
         * reads it on a worker thread.
         */
        private volatile WeakReference<PhotoMultiCaptureActivity> photoMultiCaptureActivity;
        private final List<String> mPhotos;
        private final SharedProgressDialog progressDialog;

        /**
         * Set when geotagging a camera photo fails, and returned to the caller as the "nolocation"
         * extra.
         */
        private boolean nolocation = false;


        PerformImageResultTask(PhotoMultiCaptureActivity photoMultiCaptureActivity, List<String> photosList,
                               SharedProgressDialog progressDialog) {
            this.photoMultiCaptureActivity = new WeakReference<>(photoMultiCaptureActivity);
            mPhotos = photosList;
            this.progressDialog = progressDialog;
        }

        /**
         * Ignores the call while the old instance is alive and not being recreated. Otherwise it
         * moves the old instance's collected names to the new one before switching the reference.
         */
        void attach(PhotoMultiCaptureActivity activity) {
            PhotoMultiCaptureActivity old = photoMultiCaptureActivity.get();
            if (old != null && !old.isChangingConfigurations()) {
                return;
            }
            if (old != null && old.mCapturedFileNames != null) {
                activity.mCapturedFileNames = old.mCapturedFileNames;
            }
            photoMultiCaptureActivity = new WeakReference<>(activity);
            progressDialog.showProgress(activity, activity.getString(R.string.photo_processing_images));
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (photoMultiCaptureActivity.get() != null && !photoMultiCaptureActivity.get().isFinishing()) {
                progressDialog.updateProgressMessage(values[0]);
            }
        }

        @Override
        protected void onCancelled() {
            if (photoMultiCaptureActivity.get() != null && !photoMultiCaptureActivity.get().isFinishing()) {
                progressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            if (photoMultiCaptureActivity.get() != null && !photoMultiCaptureActivity.get().isFinishing()) {
                progressDialog.showProgress(photoMultiCaptureActivity.get(),
                        photoMultiCaptureActivity.get().getString(R.string.photo_processing_images));
            }
        }


        @Override
        protected Boolean doInBackground(Object... params) {
            // With no paths the task reports failure; onPostExecute then hides the dialog and sets
            // no result.
            if (Utilities.stringOrListIsEmpty(mPhotos)) {
                return false;
            }
            int source = (int) params[0];
            for (String photoPath : mPhotos) {
                Bitmap bitmap = ImageUtils.decodeBitmapFromPath(photoPath);
                if (bitmap == null) {
                    continue;
                }

                // check for null activity and exit if can not get one
                if (photoMultiCaptureActivity.get() == null || photoMultiCaptureActivity.get().isFinishing() ||
                (photoMultiCaptureActivity.get().isDestroyed() && !photoMultiCaptureActivity.get().isChangingConfigurations())) {
                    continue;
                }

                // fileName is the identifier followed directly by the field's extension, the same
                // concatenation used below to build the saved image's path.
                String tempFileName = Utilities.createUniqueIdentifier();
                String fileName = tempFileName + photoMultiCaptureActivity.get().mField.getPhotoFileExt();
                // If EXIF cannot be read, oldExif stays null and rotation stays 0, so the bitmap
                // is not rotated.
                ExifInterface oldExif = null;
                int exifRotation = 0;
                try {
                    oldExif = new ExifInterface(photoPath);
                    exifRotation = oldExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                } catch (IOException e) {
                    Utilities.logException(e);
                }

                // EXIF orientation 1 means normal; any higher value, for example 6 (rotate 90°),
                // requires rotating the bitmap before stamping and saving.
                if (exifRotation > 1) {
                    Utilities.logInfo(TAG, String.format("Rotation needed: image rotation = %s",exifRotation));
                    bitmap = ImageUtils.getRotatedBitmapImage(bitmap, exifRotation);
                }
                // The form is checked for each photo because it can be cleared while the task
                // runs; losing it aborts the remaining photos and reports failure.
                if (GlobalState.getInstance().currentForm == null) {
                    Utilities.logInfo(TAG, "Current Form Null.  Exiting Task.");
                    return false;
                }
                final String targetDirectory = GlobalState.getInstance().currentForm.mediaDirectory();
                // The source file's modification time supplies the timestamp drawn on the image (0
                // if the file is missing).
                final long lastMod = new File(photoPath).lastModified();

                if (photoMultiCaptureActivity.get().mField != null && photoMultiCaptureActivity.get().mField.getTimestampPhotoEnabled()) {
                    bitmap = ImageUtils.addDateTimeStampToImage(bitmap, "MMM dd, yyyy h:mm:ss a z", lastMod);
                }

                // Overlay Field Values to Image
                if (photoMultiCaptureActivity.get().mField != null && photoMultiCaptureActivity.get().mField.getPhotoOverlayFieldKey() != null) {
                    // The overlay field is resolved in the same scope as the photo field: in the
                    // sub-form when a parent key exists, otherwise in the top-level form.
                    Field overlayField = (photoMultiCaptureActivity.get().mSubFromPickerFieldKey != null) ?
                            GlobalState.getInstance().currentForm.getSubFormField(photoMultiCaptureActivity.get().mSubFromPickerFieldKey, photoMultiCaptureActivity.get().mField.getPhotoOverlayFieldKey()) :
                            GlobalState.getInstance().currentForm.getField(photoMultiCaptureActivity.get().mField.getPhotoOverlayFieldKey());
                    bitmap = ImageUtils.addFieldValueToImage(bitmap, overlayField, photoMultiCaptureActivity.get());
                }

                // The longer side, capped at 1024, is passed as the size limit: 4000x3000 gives
                // 1024, while 800x600 gives 800.
                int imageMaxLength = Math.min(Math.max(bitmap.getHeight(), bitmap.getWidth()), 1024);
                ImageUtils.saveImage(bitmap, imageMaxLength, tempFileName, targetDirectory, photoMultiCaptureActivity.get().mField.getPhotoQuality());
                // The thumbnail is named "thumb_" plus the same identifier, so it pairs with the
                // full image, and is saved with size 300 and quality 100.
                ImageUtils.saveImageJPEG(bitmap, 300, String.format("thumb_%s", tempFileName), targetDirectory, 100);

                if (source == 1) {
                    // from camera
                    if (photoMultiCaptureActivity.get().mField.getGpsRequired() && photoMultiCaptureActivity.get().permissionLocation()) {
                        // If the camera file already carries a location, it is copied into the
                        // saved image; otherwise the image is geotagged with a fresh location, and
                        // a failure sets nolocation.
                        if (oldExif != null && !ImageUtils.exifIsMissingLocation(oldExif)) {
                            try {
                                ExifInterface newExif = new ExifInterface(String.format("%s/%s%s", targetDirectory, tempFileName, photoMultiCaptureActivity.get().mField.getPhotoFileExt()));
                                ImageUtils.copyExif(newExif, oldExif, false);
                                newExif.saveAttributes();
                            } catch (IOException e) {
                                Utilities.logException(e);
                                Utilities.logError(TAG, String.format("%s on file: %s%s", e.getMessage(), tempFileName, photoMultiCaptureActivity.get().mField.getPhotoFileExt()));
                            }
                        } else {
                            publishProgress(photoMultiCaptureActivity.get().getString(R.string.location_getting_info));
                            if (!ImageUtils.MarkGeoTagImage(targetDirectory + "/" + tempFileName + photoMultiCaptureActivity.get().mField.getPhotoFileExt(), photoMultiCaptureActivity.get(), oldExif)) {
                                nolocation = true;
                            }
                        }
                    } else {
                        // Without required GPS or location permission, the original EXIF is still
                        // copied, but with the last argument true instead of false.
                        if (oldExif != null) {
                            try {
                                ExifInterface newExif = new ExifInterface(String.format("%s/%s%s", targetDirectory, tempFileName, photoMultiCaptureActivity.get().mField.getPhotoFileExt()));
                                ImageUtils.copyExif(newExif, oldExif, true);
                                newExif.saveAttributes();
                            } catch (IOException e) {
                                Utilities.logException(e);
                                Utilities.logError(TAG, String.format("%s on file: %s%s", e.getMessage(), tempFileName, photoMultiCaptureActivity.get().mField.getPhotoFileExt()));
                            }
                        }
                    }
                } else if (source == 2)  {
                    // from gallery
                    try {
                        // The path built from fileName is the same file the camera branch builds
                        // from tempFileName plus extension.
                        ExifInterface newExif = new ExifInterface(String.format("%s/%s", targetDirectory, fileName));
                        ImageUtils.copyExif(newExif, oldExif, false);
                        newExif.saveAttributes();
                    } catch(IOException ex) {
                        Utilities.logException(ex);
                        Utilities.logError(TAG, String.format("%s on file: %s", ex.getMessage(), fileName));
                    }
                }

                // The activity may have been collected during saving, in which case the name has
                // nowhere to be recorded.
                if (photoMultiCaptureActivity.get() == null) {
                    continue;
                }

                // add the file name to the captured list
                if (photoMultiCaptureActivity.get().mCapturedFileNames == null) {
                    photoMultiCaptureActivity.get().mCapturedFileNames = new ArrayList<>();
                }
                photoMultiCaptureActivity.get().mCapturedFileNames.add(fileName);

                // Removes the processed source: the camera's temporary output or the cache copy
                // made in handleSelectedPhotos.
                if ((source == 1) || (source == 2)) {
                    Utilities.deleteFile(photoPath);
                }
            }
            return true;

        }

        @Override
        protected void onPostExecute(Boolean b) {
            // Cleared first so a later recreation does not reattach to a finished task.
            sImageResultTask = null;
            if (photoMultiCaptureActivity.get() == null || photoMultiCaptureActivity.get().isFinishing() ||
            photoMultiCaptureActivity.get().isDestroyed()) {
                return;
            }
            progressDialog.hideProgress();
            // After a failed run, or when nothing was collected, the dialog is closed but no
            // result is set.
            if (photoMultiCaptureActivity.get().mCapturedFileNames == null || !b) {
                return;
            }
            String []photos = new String[photoMultiCaptureActivity.get().mCapturedFileNames.size()];
            for (int i = 0; i < photos.length; i ++) {
                photos[i] = photoMultiCaptureActivity.get().mCapturedFileNames.get(i);
            }
            // The activity's own launch intent is reused as the result data. It returns with the
            // custom FIELD_PHOTOPICKER_MULTI_REQUEST_CODE result code, not RESULT_OK.
            photoMultiCaptureActivity.get().getIntent().putExtra("photos", photos);
            photoMultiCaptureActivity.get().getIntent().putExtra("nolocation", nolocation);
            photoMultiCaptureActivity.get().getIntent().putExtra("fieldKey", photoMultiCaptureActivity.get().mFieldKey);
            photoMultiCaptureActivity.get().setResult(Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE, photoMultiCaptureActivity.get().getIntent());
            photoMultiCaptureActivity.get().finish();
        }
    }

    private void handleSelectedPhotos(List<Uri> uris){
        // The replaced photo is deleted before the new ones are copied, mirroring the camera path
        // in onActivityResult.
        if (!Utilities.stringIsBlank(mRetakeOldFileNameWithExt)) {
            ImageUtils.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mRetakeOldFileNameWithExt);
            mRetakeOldFileNameWithExt = null;
        }

        List<String> cachedPaths = new ArrayList<>();
        ContentResolver resolver = getContentResolver();
        File cacheDir = getCacheDir();

        // Copy each URI to cache
        for (Uri uri : uris) {
            try {
                // Generate filename
                String originalFilename = "picker_" + Utilities.createUniqueIdentifier() + ".jpg";
                File cachedFile = new File(cacheDir, originalFilename);

                // Copy URI content to cache file
                try (InputStream inputStream = resolver.openInputStream(uri);
                     FileOutputStream outputStream = new FileOutputStream(cachedFile)) {

                    if (inputStream != null) {
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        // Copies in 8 KB chunks until read returns -1 at end of stream.
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                        cachedPaths.add(cachedFile.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                Utilities.logException(e);
            }
        }

        // If no selection could be copied, the screen closes without a result.
        if (cachedPaths.isEmpty()) {
            finish();
            return;
        }
        // Use existing task with Source 2 (Gallery)
        sImageResultTask = new PerformImageResultTask(this, cachedPaths, progressDialog);
        sImageResultTask.execute(2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An invalid global state from a child screen is passed straight up to the caller.
        if (resultCode == Constants.RESULT_GLOBAL_STATE_INVALID) {
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
            return;
        }

        if (data != null && data.getExtras() != null) {
            // Any returned screen can name a photo to be replaced; it is stored before the
            // request-specific branches below use it.
            mRetakeOldFileNameWithExt = data.getExtras().getString("retakeOldFileNameWithExt");
        }
        // Returning from the drawing screen closes this screen unless the user asked to retake,
        // which opens the camera again.
        if (requestCode == Constants.REQUEST_DRAWING_ACTIVITY.intValue()) {
            if (resultCode != Constants.RESULT_RETAKE_PHOTO_CAMERA.intValue()) {
                finish();
                return;
            }
            pickFromCamera();
        }
        if (requestCode == Constants.PICK_FROM_CAMERA && resultCode == RESULT_OK) {
            if (data != null) {
                if (!Utilities.stringIsBlank(mRetakeOldFileNameWithExt)) {
                    ImageUtils.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mRetakeOldFileNameWithExt);
                    mRetakeOldFileNameWithExt = null;
                }

                // Paths of the images the camera screen wrote; each is deleted after processing.
                List<String> photos = data.getStringArrayListExtra("photos");
                if (Utilities.stringOrListIsEmpty(photos)) {
                    finish();
                }
                sImageResultTask = new PerformImageResultTask(this, photos, progressDialog);
                sImageResultTask.execute(1);
            } else {
                finish();
            }
        } else if (requestCode == Constants.PICK_FROM_CAMERA) {
            finish();
        }
    }

    private boolean permissionLocation() {
        // Uses the application context so the check does not depend on this activity instance.
        return Utilities.permissionLocation(getApplicationContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // handle back button on action bar
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
