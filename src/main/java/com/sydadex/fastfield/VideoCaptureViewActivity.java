/*
 * Lets the user fill one video field of the current form. On a fresh start with no value it offers
 * camera or library; a returned result starts a background task. For the camera, the task checks
 * the file the camera wrote into the form's media directory; for the library, it copies the picked
 * document there and rejects copies over the size limit. In both cases it saves preview and
 * thumbnail JPEGs from a frame and returns the stored file name to the caller. A static task
 * reference plus the saved capture file name let this work finish correctly after the activity is
 * recreated. An existing value shows its preview, which opens the player when tapped.
 */
package com.sydadex.fastfield;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VideoCaptureViewActivity extends AppCompatActivity {

    private static final String TAG = "VideoCaptureViewActivit";

    private String mFieldKey;
    private Field mField;
    private ImageButton mImageCaptured;
    private TextView mTextCaptured;

    /**
     * Labels in the order the picker dialog's click handler expects: index 0 is the camera and
     * index 1 is the library.
     */
    List<String> pickerItems = null;

    private static final long MAX_FILE_PICKER_SIZE_MB = 150;
    /**
     * 1024 * 1024 * 150 = 157,286,400 bytes; only library copies are checked against it, after the
     * copy is complete.
     */
    private static final long MAX_FILE_PICKER_SIZE_BYTES = 1024 * 1024 * MAX_FILE_PICKER_SIZE_MB;
    
    /**
     * Generated just before the camera is launched and kept in the instance state, so a recreated
     * activity still hands the same name to the task; on success it is overwritten with the task's
     * result name.
     */
    private String mCaptureFileName = null;
    private final String CAPTURE_FILENAME_KEY = "captureFileNameKey";
    /**
     * Static so the running task outlives activity recreation; it is set in onActivityResult and
     * cleared in onPostExecute.
     */
    private static PerformVideoResultTask sRunningTask;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.enableEdgeToEdge(this.getWindow());
        setContentView(R.layout.activity_video_capture_view);

        // The task holds a weak reference to the instance that started it; after a recreation it
        // is re-pointed here so onPostExecute sets the result on the live instance.
        if (savedInstanceState != null && sRunningTask != null) {
            sRunningTask.attach(this);
        }

        // The handler may finish the activity; returning early matters because everything below
        // dereferences currentForm.
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if(isFinishing()) {
                return;
            }
        }

        mImageCaptured = (ImageButton) this.findViewById(R.id.imgVideoCaptured);
        mImageCaptured.setOnClickListener( i -> playVideo());
        mTextCaptured = (TextView) this.findViewById(R.id.txt_video_captured);

        Toolbar toolbar = this.findViewById(R.id.video_capture_activity_toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle(R.string.video_capture);
            toolbar.setTitleTextColor(Color.WHITE);
            if(toolbar.getOverflowIcon() != null) {
                toolbar.getOverflowIcon().setTint(Color.WHITE);
            }
        }

        // Pads the toolbar by the system bar insets so edge-to-edge content does not draw its
        // title under the status bar; the bottom padding is kept.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Apply the insets as padding to the view.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, v.getPaddingBottom());
            return insets;
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            getWindow().setNavigationBarColor( Color.TRANSPARENT);
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            getWindow().setNavigationBarColor( Color.BLACK );
        }

        // With a parentFieldKey the field is looked up inside a subform; without one, directly on
        // the form.
        Bundle b = this.getIntent().getExtras();
        if ( b != null ) {
            mFieldKey = b.getString("fieldKey");
            String parentFieldKey = b.getString("parentFieldKey");
            if (parentFieldKey != null) {
                mField = GlobalState.getInstance().currentForm.getSubFormField(parentFieldKey, mFieldKey);
            } else {
                mField = GlobalState.getInstance().currentForm.getField(mFieldKey);
            }
        }

        if(savedInstanceState != null) {
            mCaptureFileName = savedInstanceState.getString(CAPTURE_FILENAME_KEY);
        }

        // Hides any progress dialog a previous instance may have left showing.
        SharedProgressDialog.getInstance().hideProgress();

        if(mField == null) {
            Utilities.logError(TAG, "mField null in onCreate. Forcing logout.");
            // result code that makes the caller force a logout
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
            return;
        }

        // An existing value means a video was already stored, so its preview is shown and the
        // picker is not opened.
        Object fieldValue = mField.getValue();
        if (fieldValue != null) {
            mImageCaptured.setVisibility(View.VISIBLE);
            mTextCaptured.setVisibility(View.VISIBLE);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Loads "<value>.jpg" from the media directory; for a value of abc.mp4 that is
            // abc.mp4.jpg. The decode is bounded by the screen's pixel width and height.
            Bitmap theImage = ImageUtils.decodeSampledBitmapFromPath(GlobalState.getInstance().currentForm.mediaDirectory(), String.format("%s.jpg", mField.getValue().toString()), dm.widthPixels, dm.heightPixels);
            mImageCaptured.setImageBitmap(theImage);
        } else {
            mImageCaptured.setVisibility(View.GONE);
            mTextCaptured.setVisibility(View.GONE);
            // only show the picker modal (picker options) on a fresh start, not after a device
            // rotation or an "app kill then resume."
            if (mField.getEnabled() && savedInstanceState == null) {
                showPickerOptions();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the form's submission id alongside the pending capture name so both are available
        // when the activity is restored.
        GlobalState gs = GlobalState.getInstance();
        if (gs.currentForm != null) {
            outState.putString("currentFormInstanceId", gs.currentForm.getSubmissionId());
        }
        outState.putString(CAPTURE_FILENAME_KEY, mCaptureFileName);
        super.onSaveInstanceState(outState);
    }

    private void pickFromCamera() {
        // A unique name such as "<id>.mp4"; the camera writes to this path and the task later
        // looks for the same name in the media directory.
        mCaptureFileName = String.format("%s.mp4", Utilities.createUniqueIdentifier());
        Intent video = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // EXTRA_DURATION_LIMIT is in seconds, so the field's max length caps the recording time.
        video.putExtra(MediaStore.EXTRA_DURATION_LIMIT, mField.getMaxLength());

        video.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        video.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 524288000L);

        File theFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(), mCaptureFileName);
        Uri fpUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            fpUri = FileProvider.getUriForFile(this, String.format("%s.provider", getApplicationContext().getPackageName()), theFile);
        } else {
            fpUri = Uri.fromFile(theFile);
        }
        Utilities.setUriForPackages(getApplicationContext(), video, fpUri);
        video.putExtra(MediaStore.EXTRA_OUTPUT, fpUri);
        // The result comes back in onActivityResult with PICK_FROM_CAMERA, which selects the
        // task's camera branch.
        this.startActivityForResult(video, Constants.PICK_FROM_CAMERA);
    }

    private void pickFromLibrary() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns a content URI that the task reads
        // through the ContentResolver.
        Intent videoIntent = new Intent();
        videoIntent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
        videoIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        videoIntent.addCategory(Intent.CATEGORY_OPENABLE);
        if (videoIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(videoIntent, Constants.PICK_FROM_FILE_KITKAT);
        } else {
            Utilities.logInfo(TAG, "No activity (image/video chooser/gallery) found for intent PICK_FROM_FILE_KITKAT. Unable to select video file.");
            // With no app to handle the intent, a non-cancelable dialog is shown whose OK button
            // closes the activity.
            new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.no_image_picker_found)
                .setMessage(R.string.no_image_picker_found_msg)
                .setPositiveButton(R.string.ok, ( d, i) -> finish())
                .create()
                .show();
        }
    }

    private void playVideo() {
        Bundle b = new Bundle();
        // Builds "<mediaDirectory>/<value>", the stored video itself rather than its JPEG preview.
        String videoFileName = String.format("%s/%s", GlobalState.getInstance().currentForm.mediaDirectory(), mField.getValue().toString());
        b.putString("videoPath", videoFileName);
        Intent i = new Intent(this, VideoViewerActivity.class);
        i.putExtras(b);
        this.startActivity(i);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks are only logged; the activity stays open with its menu.
        if(resultCode != RESULT_OK ) {
            Utilities.logInfo(TAG, "Invalid result from capture");
            return;
        }

        // Any request code other than PICK_FROM_CAMERA is handled by the task as a library pick.
        sRunningTask = new PerformVideoResultTask(this, mField);
        sRunningTask.execute(requestCode, resultCode, data);
    }

    /**
     * After confirmation, returns RESULT_OK with only fieldKey and no fieldValueString; Cancel
     * just dismisses the dialog.
     */
    private void deletePhoto() {
        Utilities.logInfo(TAG, "deletePhoto");
        androidx.appcompat.app.AlertDialog.Builder dlg = new androidx.appcompat.app.AlertDialog.Builder(this);
        dlg.setTitle(R.string.video_delete);
        dlg.setMessage(R.string.video_delete_confirm);
        dlg.setNegativeButton(R.string.cancel_uc, null);
        dlg.setPositiveButton(R.string.delete_uc, ( dialog, which) -> {
            Intent data = new Intent();
            data.putExtra("fieldKey", mFieldKey);
            data.removeExtra("fieldValueString");
            setResult(RESULT_OK, data);
            finish();
        });
        dlg.show();
    }

    /**
     * Both sources enabled gives a choice dialog, one enabled goes straight to it, and neither
     * falls back to the camera.
     */
    private void showPickerOptions() {
        if ( mField.getCameraEnabled() && mField.getPhotoLibraryEnabled()) {
            pickerItems = new ArrayList<>();
            pickerItems.add(this.getString(R.string.camera_uc));
            pickerItems.add(this.getString(R.string.video_library_uc));
            CharSequence[] cs = pickerItems.toArray( new CharSequence[0]);
            androidx.appcompat.app.AlertDialog.Builder modalPickerBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
            modalPickerBuilder.setTitle(R.string.video_select_a_source);
            modalPickerBuilder.setItems(cs, ( d, i) -> {
                if ( i == 0 ) {
                    pickFromCamera();
                } else if ( i == 1) {
                    pickFromLibrary();
                }});
            // The positive button is labelled cancel; it returns RESULT_CANCELED with the
            // launching intent and closes the activity.
            modalPickerBuilder.setPositiveButton(R.string.cancel_uc, ( d, i) -> {
                this.setResult(RESULT_CANCELED, this.getIntent());
                this.finish();
            });
            modalPickerBuilder.create().show();
        }
        else if(mField.getCameraEnabled())
            pickFromCamera();
        else if(mField.getPhotoLibraryEnabled())
            pickFromLibrary();
        else
            pickFromCamera(); // edge-case
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        // Only Home returns true directly; the camera, library and delete items run their action
        // and then return the superclass result.
        if (menuId == android.R.id.home) {
            finish();
            return true;
        } else if (menuId == R.id.item_video_capture_camera) {
            this.pickFromCamera();
        } else if (menuId == R.id.item_video_capture_library) {
            this.pickFromLibrary();
        } else if (menuId == R.id.item_video_capture_delete) {
            this.deletePhoto();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.video_capture_view, menu);
        // Camera and library items are hidden and disabled when the field is disabled or that
        // source is not allowed; delete is hidden only when the field is disabled.
        if(!mField.getEnabled() || mField == null || !mField.getCameraEnabled()) {
            MenuItem item = menu.findItem(R.id.item_video_capture_camera);
            item.setVisible(false);
            item.setEnabled(false);
        }
        if(!mField.getEnabled() || mField == null || !mField.getPhotoLibraryEnabled()) {
            MenuItem item = menu.findItem(R.id.item_video_capture_library);
            item.setVisible(false);
            item.setEnabled(false);
        }
        if(!mField.getEnabled()) {
            MenuItem item = menu.findItem(R.id.item_video_capture_delete);
            item.setVisible(false);
            item.setEnabled(false);
        }

        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Keeps the shared progress dialog from staying up while the activity is not visible.
        SharedProgressDialog.getInstance().hideProgress();
    }

    // Because this involves copying a file from the device library and processing it, the UI
    // needs to be busy.
    @SuppressLint("StaticFieldLeak")
    private static class PerformVideoResultTask extends AsyncTask<Object, String, Boolean> {

        /**
         * Not final so attach can swap in the recreated activity; weak so a destroyed activity is
         * not kept alive by the task.
         */
        private WeakReference<VideoCaptureViewActivity> videoCaptureViewActivity;
        private final WeakReference<Field> field;
        /**
         * The application context outlives any single activity instance and serves the
         * ContentResolver and resources on the background thread.
         */
        private final Context appContext;
        /**
         * Snapshot of the activity's capture name taken when the task is created, so the
         * background thread never reads the activity field.
         */
        private final String captureFileName;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the write visible
         * to the UI thread.
         */
        private String resultFileName;

        private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();


        PerformVideoResultTask(VideoCaptureViewActivity videoCaptureViewActivity, Field field) {
            this.videoCaptureViewActivity = new WeakReference<>(videoCaptureViewActivity);
            this.field = new WeakReference<>(field);
            this.appContext = videoCaptureViewActivity.getApplicationContext();
            this.captureFileName = videoCaptureViewActivity.mCaptureFileName;
        }

        /**
         * Called from onCreate of a recreated activity; later UI work goes to this instance.
         */
        void attach(VideoCaptureViewActivity activity) {
            videoCaptureViewActivity = new WeakReference<>(activity);
        }

        // only called if its task was cancelled
        @Override
        protected void onCancelled() {
            // Skips UI work when the activity is gone or closing.
            if(videoCaptureViewActivity.get() == null || videoCaptureViewActivity.get().isFinishing()){
                return;
            }
            progressDialog.hideProgress();
        }

        @Override
        protected void onPreExecute() {
            // Shows the shared progress dialog on the UI thread before the copy or thumbnail work
            // starts.
            progressDialog.showProgress(videoCaptureViewActivity.get(), videoCaptureViewActivity.get().getString(R.string.processing_video));
        }

        @SuppressLint("Recycle")
        @Override
        protected Boolean doInBackground(Object... params) {
            // The parameters arrive in the order given to execute: requestCode, resultCode, data.
            int requestCode = (int) params[0];
            Intent data = (Intent) params[2];
            if (requestCode == Constants.PICK_FROM_CAMERA) {
                String mCaptureFileName = captureFileName;
                String storeLoc = GlobalState.getInstance().currentForm.mediaDirectory();
                File f = new File(storeLoc, mCaptureFileName);
                String filePath = null;
                // The camera may return OK without writing the file; a missing file leaves
                // filePath null and the branch returns false.
                if (f.exists()) {
                    filePath = f.toString();
                    try {
                        Utilities.logInfo(TAG, String.format("doInBackground: Pick From Camera; Video File Name: %s; bytesSize: %s", f.getName(), f.length()));
                    } catch (Exception e) {
                        Utilities.logError(TAG, String.format("doInBackground: Pick From Camera; Log Name/Size error: %s", e.getMessage()));
                    }
                }
                if (filePath != null) { // the file was good
                    Bitmap vidImage = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                    // we shouldn't get a null vidImage here since we checked the file exists, but make sure anyway:
                    if (vidImage != null) {
                        // Saves two JPEGs from the same frame: size 600 at quality 80 under the
                        // video's name (the preview onCreate loads), and size 300 at quality 100
                        // with a thumb_ prefix.
                        ImageUtils.saveImageJPEG(vidImage, 600, mCaptureFileName, GlobalState.getInstance().currentForm.mediaDirectory(), 80);
                        ImageUtils.saveImageJPEG(vidImage, 300, String.format("thumb_%s", mCaptureFileName), GlobalState.getInstance().currentForm.mediaDirectory(), 100);
                        resultFileName = mCaptureFileName;
                        return true;
                    }
                }
                // Reached when the file is missing or no frame could be extracted, which leads to
                // the error dialog.
                return false;

            } else {
                Uri uri = data.getData();
                String filename = null;
                if (uri != null) {
                    // The display name is read from the first row of the document's
                    // OpenableColumns; any failure is logged and leaves filename null.
                    try (Cursor cursor = appContext.getContentResolver().query(uri, null, null, null, null)) {
                        if (cursor != null) {
                            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            cursor.moveToFirst();
                            filename = cursor.getString(nameIndex);
                        }
                    } catch (Exception e) {
                        Utilities.logException(e);
                        Utilities.logError(TAG, String.format("PerformVideoResultTask, exception: %s", e.getMessage()));
                    }
                }
                if (uri != null && filename != null) {
                    String id = Utilities.createUniqueIdentifier();
                    String displayName = new File(filename).getName();
                    // The unique id is prefixed to the display name, so an id X with clip.mp4
                    // becomes Xclip.mp4 and the original extension is kept.
                    resultFileName = String.format("%s%s", id, displayName);
                    // This path is where the file is STORED.
                    String filePath = String.format("%s/%s", GlobalState.getInstance().currentForm.mediaDirectory(), resultFileName);
                    File f1 = new File(filePath);
                    // Clears any file already at the target path before copying.
                    if (f1.exists()) {
                        f1.delete();
                    }
                    // we are copying the file here
                    try (InputStream is = appContext.getContentResolver().openInputStream(uri)) {
                        Utilities.copyFile(is, f1);
                        if (f1.exists()) {
                            try {
                                Utilities.logInfo(TAG, String.format("doInBackground: Pick From Library; Video File Name: %s; bytesSize: %s", f1.getName(), f1.length()));
                            } catch (Exception e) {
                                Utilities.logError(TAG, String.format("doInBackground: Pick From Library Log Name/Size error: %s", e.getMessage()));
                            }
                        }
                    } catch (IOException ex) {
                        Utilities.logException(ex);
                        return false;
                    }
                    if (f1.exists()) {
                        // For example, a 200 MB pick exceeds 157,286,400 bytes, so the copy is
                        // deleted and the task fails.
                        if (f1.length() > MAX_FILE_PICKER_SIZE_BYTES) {
                            Utilities.logInfo(TAG, String.format("doInBackground: VideoFileTooLarge; Name: %s; SizeBytes: %s", f1.getName(), f1.length()));
                            f1.delete();
                            return false;
                        }
                        Bitmap vidImage;
                        try {
                            vidImage = ThumbnailUtils.createVideoThumbnail(f1.getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                        } catch (Exception e) {
                            vidImage = null;
                            Utilities.logError(TAG, String.format("doInBackground: createVideoThumbnail error: %s", e.getMessage()));
                        }
                        // Falls back to a bundled grey video icon, so preview and thumbnail files
                        // are written even when no frame can be read.
                        if (vidImage == null)
                            vidImage = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.ic_video_image_grey600_48dp);
                        // This saves the preview and thumbnail images
                        ImageUtils.saveImageJPEG(vidImage, 600, resultFileName, GlobalState.getInstance().currentForm.mediaDirectory(), 80);
                        ImageUtils.saveImageJPEG(vidImage, 300, String.format("thumb_%s", resultFileName), GlobalState.getInstance().currentForm.mediaDirectory(), 100);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        }

        @Override
        protected void onPostExecute( Boolean success ) {
            // Clears the static reference only if no newer task has replaced it.
            if (sRunningTask == this) {
                sRunningTask = null;
            }
            // If the activity is gone or closing there is nothing to report to, so the dialog and
            // result are skipped.
            if(videoCaptureViewActivity.get() == null || videoCaptureViewActivity.get().isFinishing()){
                return;
            }
            progressDialog.hideProgress();
            if ( success ) {
                // Returning getIntent() sends back both the original fieldKey and the
                // fieldValueString set here.
                videoCaptureViewActivity.get().mCaptureFileName = resultFileName;
                videoCaptureViewActivity.get().getIntent().putExtra("fieldValueString", resultFileName);
                videoCaptureViewActivity.get().setResult(RESULT_OK, videoCaptureViewActivity.get().getIntent());
                videoCaptureViewActivity.get().finish();
            } else {
                // One message covers every failure and quotes the limit in MB; OK closes the
                // activity.
                androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(videoCaptureViewActivity.get());
                alert.setTitle(R.string.invalid_video_file);
                alert.setMessage(videoCaptureViewActivity.get().getString(R.string.error_capturing_video_file, MAX_FILE_PICKER_SIZE_MB));
                alert.setPositiveButton(R.string.ok, ( d, i) -> videoCaptureViewActivity.get().finish());
                alert.show();
            }
        }
    }
}
