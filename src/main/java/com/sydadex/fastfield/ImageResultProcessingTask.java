/*
 * Turns an image chosen in a picker, or taken with the camera, into saved form media on a
 * background thread. The caller passes the request code, result code and result Intent as the
 * three execute parameters. doInBackground decodes a bitmap from a queried file path, an opened
 * file descriptor or a file in the current form's media directory, and each route hands it to
 * processExifAndSaveImage. That step rotates the image, stamps it, writes the photo plus a PNG
 * copy, and copies or adds EXIF location. onPostExecute reads the noLocation flag on the UI
 * thread, warns the user, notifies the listener and hides the shared progress dialog.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.exifinterface.media.ExifInterface;

import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.ImageUtils2;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ImageResultProcessingTask extends AsyncTask<Object, String, Boolean> {
    private static final String TAG = "ImageResultProcessingTa";
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the background write
     * visible to the UI thread.
     */
    private boolean noLocation;

    /**
     * Held weakly so a pending task does not keep a closed activity alive; get() returns null once
     * the activity is collected.
     */
    private final WeakReference<Activity> photoCaptureActivity;
    /**
     * Base name shared by the saved photo, the capture_ PNG copy and the name reported to the
     * listener; for camera results it also names the file read back from the media directory.
     */
    private final String captureFileNameNoExt;
    private final Field field;
    /**
     * When non-null, the overlay field is looked up inside the sub-form for this key instead of on
     * the top-level form.
     */
    private final String mSubFormPickerFieldKey;
    private final SharedProgressDialog progressDialog;
    private final ImageResultProcessingListener resultListener;

    ImageResultProcessingTask(Activity activity, String fileNameNoExt, Field photoField, String subFormPickerFieldKey, SharedProgressDialog progress, ImageResultProcessingListener listener) {
        photoCaptureActivity = new WeakReference<>(activity);
        captureFileNameNoExt = fileNameNoExt;
        field = photoField;
        mSubFormPickerFieldKey = subFormPickerFieldKey;
        progressDialog = progress;
        resultListener = listener;
    }

    @Override
    protected void onProgressUpdate(String... message) {
        // Only the first message passed to publishProgress is shown.
        progressDialog.updateProgressMessage(message[0]);
    }

    @Override
    protected void onCancelled() {
        if (photoCaptureActivity.get() != null && !photoCaptureActivity.get().isFinishing()) {
            progressDialog.hideProgress();
        }
    }

    @Override
    protected void onPreExecute() {
        Utilities.logRemoteDebug(TAG, "onPreExecute...");
        progressDialog.showProgress(photoCaptureActivity.get(), photoCaptureActivity.get().getString(R.string.processing_image));
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        // Parameters are positional: a wrong order or type fails here with a ClassCastException,
        // and a null code fails when it is unboxed.
        int requestCode = (int) params[0];
        int resultCode = (int) params[1];
        Intent data = (Intent) params[2];

        // Any other result code, such as a cancelled picker, returns false without touching any
        // file.
        if (resultCode == Activity.RESULT_OK) {
            String imageCapturePath = null;
            long imageModifiedUtcMillis = 0;
            Bitmap bitmap = null;
            FileDescriptor fileDescriptor = null;
            if (requestCode == Constants.PICK_FROM_FILE) {
                //Result from image picker
                Uri selectedImage = data.getData();
                // Asks the provider for its file-system path column; a provider may not fill it,
                // and because the query sits in a try, a failure only leaves imageCapturePath
                // null.
                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor cursor = null;
                try {
                    cursor = selectedImage != null ? photoCaptureActivity.get().getContentResolver().query(selectedImage, filePath, null, null, null) : null;

                    if (cursor != null) {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePath[0]);
                        imageCapturePath = cursor.getString(columnIndex);

                        //Try to get the image modified date
                        DocumentFile imageDocumentFile = DocumentFile.fromSingleUri(photoCaptureActivity.get(), selectedImage);
                        if (imageDocumentFile != null) {
                            // lastModified returns 0 when the time is unknown; the value only
                            // feeds the date stamp.
                            imageModifiedUtcMillis = imageDocumentFile.lastModified();
                        }
                    }
                }
                catch (Exception ex) { Utilities.logException(ex); }
                finally {
                    if (cursor != null) { cursor.close(); }
                }

                if (imageCapturePath == null && selectedImage != null) {
                    imageCapturePath = selectedImage.getPath();
                }

                bitmap = imageCapturePath != null ? ImageUtils.decodeBitmapFromPath(imageCapturePath) : null;
                if (null == bitmap) {
                    Utilities.logInfo(TAG, "Bitmap null image picker");
                    return false;
                }

                //Update the orientation (rotate) of the image if needed
                processExifAndSaveImage(bitmap, imageCapturePath, imageModifiedUtcMillis, requestCode);
            }
            else if (requestCode == Constants.PICK_FROM_FILE_KITKAT) {
                //Result from image picker, read through a file descriptor
                Uri selectedImage = data.getData();
                // try-with-resources closes the descriptor when the block ends, even on an
                // exception; a null resource is allowed and simply not closed.
                try (ParcelFileDescriptor parcelFileDescriptor = selectedImage != null ? photoCaptureActivity.get().getContentResolver().openFileDescriptor(selectedImage, "r") : null) {
                    if (parcelFileDescriptor != null) {
                        fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        bitmap = ImageUtils.decodeBitmapFromFileDescriptor(fileDescriptor);

                        //Try to get the image modified date
                        DocumentFile imageDocumentFile = DocumentFile.fromSingleUri(photoCaptureActivity.get(), selectedImage);
                        if (imageDocumentFile != null) {
                            imageModifiedUtcMillis = imageDocumentFile.lastModified();
                        }
                        // The EXIF is read while the descriptor is still open.
                        if (bitmap != null) {
                            processExifAndSaveImage(bitmap, fileDescriptor, imageModifiedUtcMillis, requestCode);
                        }
                    }
                } catch (Exception e) {
                    Utilities.logException(e);
                }

                // Covers a failed decode as well as a null URI or descriptor, since bitmap then
                // stays null.
                if (null == bitmap) {
                    Utilities.logInfo(TAG, "Bitmap null image picker");
                    return false;
                }
            }
            else {
                File imageToSave = null;
                if (GlobalState.getInstance().currentForm != null) {
                    final String mediaDirectory = GlobalState.getInstance().currentForm.mediaDirectory();
                    // The camera output is expected at mediaDirectory/<name><ext>; for example,
                    // name "IMG_1" with ext ".jpg" gives IMG_1.jpg.
                    final String imagePath = String.format("%s%s", captureFileNameNoExt, field.getPhotoFileExt());
                    imageToSave = new File(mediaDirectory, imagePath);

                    bitmap = ImageUtils.decodeBitmapFromPath(imageToSave.toString());

                    //Try to get the image modified date
                    imageModifiedUtcMillis = imageToSave.lastModified();

                    //Save original image to the gallery (for camera photos only)
                    if (Constants.PICK_FROM_CAMERA == requestCode && GlobalState.getInstance().isCopyNewPhotosToGallery() && imageToSave.exists()) {
                        try {
                            ImageUtils2.copyFileToGallery(imageToSave);
                        } catch (Exception e) {
                            Utilities.logException(e);
                            Utilities.logError(TAG, String.format("Error saving image to gallery for file : '%s', error: %s", captureFileNameNoExt, e.getMessage()));
                        }
                    }
                }

                // A null currentForm also ends here, because bitmap is then never assigned; that
                // is what keeps imageToSave non-null on the next call.
                if (null == bitmap) {
                    Utilities.logInfo(TAG, String.format("Bitmap null camera image capture. isFormNull: %s", GlobalState.getInstance().currentForm == null));
                    return false;
                }

                //Update the orientation (rotate) of the image if needed
                processExifAndSaveImage(bitmap, imageToSave.toString(), imageModifiedUtcMillis, requestCode);
            }
        }
        else {
            Utilities.logInfo(TAG, "Invalid result from capture");
            return false;
        }

        Utilities.logRemoteDebug(TAG, String.format("doInBackground done, returning true; requestCode: %s; resultCode: %s", requestCode, resultCode));
        return true;
    }

    //Method for processing EXIF data and saving new image
    private void processExifAndSaveImage(Bitmap bitmap, FileDescriptor fileDescriptor, long imageModifiedUtcMillis, int requestCode) {
        //Update the orientation (rotate) of the image if needed
        ExifInterface exif;
        try {
            // On IOException, exif becomes null, which skips rotation and the EXIF copy in the
            // shared overload.
            exif = new ExifInterface(fileDescriptor);
        }
        catch (IOException e) {
            exif = null;
            Utilities.logException(e, "processExifAndSaveImage");
            Utilities.logError(TAG, String.format("processExifAndSaveImage: %s", e.getMessage()));
        }

        processExifAndSaveImage(bitmap, exif, imageModifiedUtcMillis, requestCode);
    }

    //Method for processing EXIF data and saving new image
    private void processExifAndSaveImage(Bitmap bitmap, String imageCapturePath, long imageModifiedUtcMillis, int requestCode) {
        //Update the orientation (rotate) of the image if needed
        ExifInterface exif;
        try {
            exif = new ExifInterface(imageCapturePath);
        }
        catch (IOException e) {
            exif = null;
            Utilities.logException(e, "processExifAndSaveImage");
            Utilities.logError(TAG, String.format("processExifAndSaveImage: %s", e.getMessage()));
        }

        processExifAndSaveImage(bitmap, exif, imageModifiedUtcMillis, requestCode);
    }

    //Method for processing EXIF data and saving new image
    private void processExifAndSaveImage(Bitmap bitmap, ExifInterface exif, long imageModifiedUtcMillis, int requestCode) {
        // Orientation 1 is upright, so only 2 and above rotate; a missing tag reads as 1 and an
        // unreadable source as 0, and neither rotates. A photo tagged 6, for example, goes to
        // getRotatedBitmapImage with 6.
        int orientation = exif != null ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) : 0;
        if (orientation > 1) {
            Utilities.logInfo(TAG, String.format("Rotation needed: image rotation = %s", orientation));
            bitmap = ImageUtils.getRotatedBitmapImage(bitmap, orientation);
        }

        //Save as jpg using scaled bitmap for smaller size
        final String cameraFilePath = GlobalState.getInstance().currentForm.mediaDirectory();
        if (field != null && field.getTimestampPhotoEnabled()) {
            // The stamp text is built from imageModifiedUtcMillis, which is 0 when no modified
            // time was found.
            bitmap = ImageUtils.addDateTimeStampToImage(bitmap, "MMM dd, yyyy h:mm:ss a z", imageModifiedUtcMillis);
        }

        if (field != null && field.getPhotoOverlayFieldKey() != null) {
            Field overlayField = mSubFormPickerFieldKey != null
                                         ? GlobalState.getInstance().currentForm.getSubFormField(mSubFormPickerFieldKey, field.getPhotoOverlayFieldKey())
                                         : GlobalState.getInstance().currentForm.getField(field.getPhotoOverlayFieldKey());

            // The overlay is drawn after the date stamp, so both end up in the saved files.
            bitmap = ImageUtils.addFieldValueToImage(bitmap, overlayField, photoCaptureActivity.get());
        }

        String cameraFileNameNoExt = captureFileNameNoExt;

        final String photoQuality = field != null ? field.getPhotoQuality() : "JpgMed";
        // The longest side is capped at 1024: a 4032x3024 photo gives 1024, and an 800x600 one
        // gives 800.
        final int bitmapDimension = Math.min(Math.max(bitmap.getHeight(), bitmap.getWidth()), 1024);

        ImageUtils.saveImage(bitmap, bitmapDimension, cameraFileNameNoExt, cameraFilePath, photoQuality);

        //if Capturing New Photo check if GPS required and check if no EXIF exists
        if (Constants.PICK_FROM_CAMERA == requestCode && field != null && field.getGpsRequired() && Utilities.permissionLocation(photoCaptureActivity.get().getApplicationContext())) {
            //if no location EXIF exists, geotag the new image
            if (exif == null || ImageUtils.exifIsMissingLocation(exif)) {
                if (!ImageUtils.MarkGeoTagImage(String.format("%s/%s%s", cameraFilePath, cameraFileNameNoExt, field.getPhotoFileExt()), photoCaptureActivity.get(), exif)) {
                    //Show no location alert if no location available and gps is required
                    noLocation = true;
                }
            }
            //otherwise copy the original image Exif to the newly written file
            else {
                try {
                    // The newly saved file is opened again so that the source EXIF, including its
                    // existing location, is copied onto it and written back.
                    ExifInterface exif2 = new ExifInterface(String.format("%s/%s%s", cameraFilePath, cameraFileNameNoExt, field.getPhotoFileExt()));
                    ImageUtils.copyExif(exif2, exif, false);
                    exif2.saveAttributes();
                }
                catch (IOException ioe) {
                    Utilities.logException(ioe);
                    Utilities.logError(TAG, String.format("%s on file: %s%s", ioe.getMessage(), cameraFileNameNoExt, field.getPhotoFileExt()));
                }
            }
        }
        else {
            //if not location Image Capture just copy EXIF
            try {
                if (exif != null) {
                    ExifInterface exif2 = new ExifInterface(cameraFilePath + "/" + cameraFileNameNoExt + field.getPhotoFileExt());
                    // The third argument is true only for camera captures.
                    ImageUtils.copyExif(exif2, exif, requestCode == Constants.PICK_FROM_CAMERA);
                    exif2.saveAttributes();
                }
            }
            catch (IOException ioe) {
                Utilities.logException(ioe);
                Utilities.logError(TAG, String.format("%s on file : %s%s", ioe.getMessage(), cameraFileNameNoExt, field.getPhotoFileExt()));
            }
        }

        //Also save a png copy of the image
        ImageUtils.saveImagePNG(bitmap, bitmapDimension, String.format("capture_%s", cameraFileNameNoExt), cameraFilePath);
        Utilities.logRemoteDebug(TAG, String.format("processExifAndSaveImage done; captureFileNameNoExt: %s; sessionToken: %s", captureFileNameNoExt, GlobalState.getInstance().getSessionToken()));
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            // The alert needs a live activity, but the listener call below runs even when the
            // activity is gone.
            if (noLocation && photoCaptureActivity.get() != null && !photoCaptureActivity.get().isFinishing() && !photoCaptureActivity.get().isDestroyed()) {
                new AlertDialog.Builder(photoCaptureActivity.get())
                        .setTitle(R.string.no_location_service)
                        .setMessage(R.string.no_location_service_photo_msg)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {})
                        .show();
            }

            // Reports the name with its extension, the file that processExifAndSaveImage wrote; on
            // a false result the listener is not called.
            resultListener.onImageResultProcessingTaskDone(String.format("%s%s", captureFileNameNoExt, field.getPhotoFileExt()));
        }

        // The progress dialog is hidden whatever the result, as long as the activity is still
        // alive.
        if (photoCaptureActivity.get() != null && !photoCaptureActivity.get().isFinishing()) {
            progressDialog.hideProgress();
        }

        Utilities.logRemoteDebug(TAG, String.format("onPosExecute done; captureFileNameNoExt: %s; sessionToken: %s", captureFileNameNoExt, GlobalState.getInstance().getSessionToken()));
    }
}
