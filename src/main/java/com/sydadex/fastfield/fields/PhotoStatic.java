/*
 * Shows a form field's fixed photo under its label and lets the user open it, either in the
 * annotation editor or in an external viewer. The constructor inflates and wires the views, then
 * render() fills in the label, colors and image. setDisplayValue() decodes the stored file from
 * the current form's media directory, falls back to a placeholder icon, or fetches the field's
 * default image. A fetched image comes from an inline-photo cache or from a background download
 * task. loadImage() then copies it into the media directory under a new unique name and stores
 * that name as the field value, so displaying the field can change its value.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.DrawingActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;

public class PhotoStatic extends ConstraintLayout implements FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {

	private static final String TAG = "PhotoStatic";

	private ImageView mPhotoView;
	private TextView mName;
	private Section mContainingSection;
	private String mParentFieldKey;
	private Field mField;
	private Activity mActivity;
	/**
	 * Starts false, so until setEnabled(true) is called the label is drawn in the disabled color
	 * and a tap opens the viewer rather than the editor.
	 */
	private boolean mIsEnabled;

	// Public constructor
	public PhotoStatic(Activity activity, Section containingSection, Field field, String parentFieldKey) {

		super(activity);

		mActivity = activity;
		mContainingSection = containingSection;
		mField = field;
		mParentFieldKey = parentFieldKey;

		// initialize() must run before render(), because render() writes into the views that
		// initialize() looks up.
		initialize();
		render(mField);
	}

    /**
     * Builds a bare view: no layout is inflated, and the activity, section and field all stay
     * null.
     */
    public PhotoStatic(Context context) {
        super(context);
    }

	private void initialize() {

		// Inflate the layout
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout's children directly to this
		// ConstraintLayout.
		inflater.inflate(R.layout.field_photo_static, this);

		mName = findViewById(R.id.txt_field_description);
		mPhotoView = findViewById(R.id.photoStatic);
		MaterialButton taskButton = findViewById(R.id.btn_task_launch);

		//Generate a safe ID for the views
		mName.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txt_field_description"));
		// Each ID combines the section GUID and the field key, so several photo fields built from
		// the same layout on one screen don't share view IDs.
		mPhotoView.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "photoStatic"));
		taskButton.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "btn_task_launch"));
		taskButton.setTag("taskButton");
		
		//Use the safe ID to define the relationships in the constraint layout
		FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mPhotoView, mName);
		// The inflated constraints referred to the IDs just replaced, so the photo is re-anchored
		// between the label and the task button and stretched across the parent.
		FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mPhotoView, taskButton);
		FieldUtils.constrainStartOfSourceViewToStartOfParentView(mPhotoView);
		FieldUtils.constrainEndOfSourceViewToEndOfParentView(mPhotoView);
		

		// set up edit field and add listeners
		mPhotoView.setFocusable(true);
		mPhotoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A tap with no stored value does nothing, since there is no file to open.
				if (!Utilities.stringIsBlank(mField.getValue())) {
					// Both conditions are needed: a field that allows annotation still opens the
					// plain viewer while it is disabled.
					if (mIsEnabled && mField.getAllowAnnotation()) {

						// Annotation is allowed, so launch the image editor
						// instead of the external image viewer.
						Bundle bundle = new Bundle();
						bundle.putString("fieldKey", mField.getFieldKey());
						bundle.putString("parentFieldKey", mParentFieldKey);
						bundle.putString("photoQuality", mField.getPhotoQuality());
						bundle.putString("photoFileExt", mField.getPhotoFileExt());
						bundle.putInt("position", 0);
						bundle.putString("photo", (String) mField.getValue());
						bundle.putInt("requestCode", Constants.FIELD_PHOTOEDITOR_REQUEST_CODE);
						bundle.putBoolean("allowAnnotation", true);
						bundle.putBoolean("inlinePhoto", true);
						
						bundle.putString("mediaDirectory", GlobalState.getInstance().currentForm.mediaDirectory());
						Intent intent = new Intent(mActivity, DrawingActivity.class);
						intent.putExtras(bundle);
						// Because this is startActivityForResult on the activity, the editor's
						// result goes to the hosting activity under
						// FIELD_PHOTOEDITOR_REQUEST_CODE, not to this view.
						mActivity.startActivityForResult(intent, Constants.FIELD_PHOTOEDITOR_REQUEST_CODE);
					}
					else {
						// Annotation not available, so view the photo in the external viewer.
						String storageDir = GlobalState.getInstance().currentForm.mediaDirectory();
						String photo = (String) mField.getValue();
						ImageUtils.viewImage(mActivity, storageDir, photo);
					}
				}
			}
		});
	}

	@Override
	public void render(Field field) {

		// The passed field replaces the one given to the constructor, and every step below reads
		// the new one.
		mField = field;

		// An empty name leaves the label text as it was instead of clearing it.
		String fieldName = mField.getFieldName();
		// See if we should set the field name
		if (!fieldName.isEmpty()) {
			// see if we should add star to label
			if (mField.getRequired()) {
				mName.setText(FieldUtils.createFieldLabelPrefixRequired(fieldName));
			}
			else {
				mName.setText(fieldName);
			}
		}

		setDisplayValue();

		// Color.parseColor accepts strings such as "#RRGGBB" and throws IllegalArgumentException
		// on anything it cannot parse.
		if (!Utilities.stringIsBlank(mField.getBgColor())) {
			setBackgroundColor(Color.parseColor(mField.getBgColor()));
		}
		else {
			setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
		}
		setTextColor();
	}

	private void setTextColor() {

		if (mIsEnabled) {
			if (!Utilities.stringIsBlank(mField.getFontColor())) {
				mName.setTextColor(Color.parseColor(mField.getFontColor()));
			}
			else {
				mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
			}
		}
		else {
			mName.setTextColor(Color.parseColor(Utilities.defaultFontColorDisabled()));
		}
	}

	private void setDisplayValue() {

		// The instanceof check keeps the String casts below valid. A non-String value is treated
		// like an empty one and goes to the default-value branch.
		if (!Utilities.stringIsBlank(mField.getValue()) && mField.getValue() instanceof String) {

			Bitmap bitmap = null;
			try {
				// The decode requests about 512 by 512 pixels. An OutOfMemoryError is caught, so a
				// huge photo only leaves bitmap null.
				int reqWidth = 512, reqHeight = 512;
				bitmap = ImageUtils.decodeSampledBitmapFromPath(GlobalState.getInstance().currentForm.mediaDirectory(), (String)mField.getValue(), reqWidth, reqHeight);
			}
			catch (OutOfMemoryError err) {
				Utilities.logError("PhotoStatic", String.format("setDisplayValue() OOM: %s", err.getMessage()));
			}

			// if image failed to decode, check if it really exists
			if (bitmap == null) {
				// A null bitmap with an existing file means decoding failed, so the user is told
				// the image is too large. With no file, the image is fetched by name when online;
				// otherwise only the placeholder is shown.
				if (Utilities.fileExists(GlobalState.getInstance().currentForm.mediaDirectory(), (String)mField.getValue())) {
					mPhotoView.setImageResource(R.drawable.form_photo);
					mPhotoView.setColorFilter(ContextCompat.getColor(mActivity, R.color.form_icons));
					Toast.makeText(mActivity, R.string.image_too_large_to_display, Toast.LENGTH_LONG).show();
				}
				else {
					if (Utilities.deviceHasConnectivity()) {
						loadRemoteImage((String)mField.getValue());
					}
					else {
						mPhotoView.setImageResource(R.drawable.form_photo);
						mPhotoView.setColorFilter(ContextCompat.getColor(mActivity, R.color.form_icons));
					}
				}
			}
			else {
				// we got a valid image
				mPhotoView.clearColorFilter();
				mPhotoView.setImageBitmap(bitmap);
			}
		}
		else {
			// see if we should fetch the static file from cloud storage
			if (!Utilities.stringIsBlank(mField.getDefaultValue())) {
				// With no stored value, the default value names the static image to fetch, and
				// loadRemoteImage() may set the field value while copying it.
				loadRemoteImage(mField.getDefaultValue());
			} 
			else {
				// force the default photo icon
				mPhotoView.setImageResource(R.drawable.form_photo);
				mPhotoView.setColorFilter(ContextCompat.getColor(mActivity, R.color.form_icons));
			}
		}

		// Set label visibility
		if (mField.getLabelHidden()) {
			// With tasks enabled the label becomes INVISIBLE rather than GONE, so it keeps its
			// space and the photo, constrained below it, stays in place.
			if (!GlobalState.getInstance().isTasksEnabled()) {
				mName.setVisibility(View.GONE);
			}
			else {
				mName.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * The cache check uses imageName, but the copy source and loadImage() use the field's default
	 * value. For example, imageName "a.png" present in the cache copies <cache>/<default value> to
	 * <internal storage>/<submission id>/a.png, and loadImage() then copies it again.
	 */
	private void loadRemoteImage(String imageName) {
		// fetch the image from amazon if needed
		try {
			String inlinePhotoDir = Utilities.getInlinePhotosCacheStorageDirectory();
			// see if we need to download the file from the cloud
			if (!Utilities.fileExists(inlinePhotoDir, imageName)) {
				// When offline with no cached copy, nothing happens and the current image stays on
				// screen.
				if (Utilities.deviceHasConnectivity()) {
					// download the file, which will also copy it into
					//  the submission directory and display it onscreen
					AmazonDownloadFileTask task = new AmazonDownloadFileTask(mField, PhotoStatic.this);
					// The task downloads off the UI thread and, when it finishes, calls
					// loadImage() with the cache directory.
					task.execute(inlinePhotoDir);
				}
			}
			else {
				String cachedImageFile = mField.getDefaultValue();
				File sourceFile = new File(inlinePhotoDir, cachedImageFile);
				String submissionDir = String.format("%s/%s", Utilities.getInternalStorageDirectory(), GlobalState.getInstance().currentForm.getSubmissionId());
				File destFile = new File(submissionDir, imageName);
				// copy the cached image to the submission photo directory
				try {
					Utilities.copyFile(sourceFile, destFile);
					// The value is set only if the copy succeeds, but loadImage() still runs when
					// it fails.
					mField.setValue(imageName);	
				} catch (Exception ex) {
					Utilities.logException(ex);
					Utilities.logError(TAG, String.format("setDisplayValue() - copy file: %s", ex.getMessage()));
				}
				loadImage(inlinePhotoDir);
			}
		}
		catch (Exception ex) {
			Utilities.logException(ex);
			Utilities.logError(TAG, String.format("setDisplayValue(): %s", ex.getMessage()));
		}
	}

	/**
	 * Copies <mediaPath>/<default value> into the current form's media directory under a fresh
	 * unique name, makes that name the field value, then shows the image. For example, photo
	 * quality "JPG High" gives "<unique id>.jpg", and any quality without "jpg" (case-insensitive)
	 * gives ".png". A missing source file returns without changing anything.
	 */
	private void loadImage(String mediaPath) {

		try {
			Bitmap bitmap = null;
			File sourceFile = new File(mediaPath, mField.getDefaultValue());
			if (!sourceFile.exists()) {
				return;
			}
			// copy the File into this device's photos directory
			String uniqueName = Utilities.createUniqueIdentifier();
			String destFileExt = ".png";
			if (mField.getPhotoQuality().toLowerCase().contains("jpg")) {
				destFileExt = ".jpg";
			}
			String destFileName = String.format("%s%s", uniqueName, destFileExt);
			
			File destFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(), destFileName);
			if (!destFile.exists()) {
				destFile.createNewFile();
			}
			Utilities.copyFile(sourceFile, destFile);
			
			// The value is rewritten before decoding, so the field points at the copied file even
			// if decoding then fails.
			mField.setValue(destFileName);
			
			try {
				int reqWidth = 512, reqHeight = 512;
				bitmap = ImageUtils.decodeSampledBitmapFromPath(GlobalState.getInstance().currentForm.mediaDirectory(),
						(String) mField.getValue(), reqWidth, reqHeight);
			} catch (OutOfMemoryError err) {
				Utilities.logError(TAG, String.format("loadImage() OOM: %s", err.getMessage()));
			}
			try {
				if (bitmap != null) {							
					mPhotoView.clearColorFilter();
					mPhotoView.setImageBitmap(bitmap);
				}
				else {
					mPhotoView.setImageResource(R.drawable.form_photo);
					mPhotoView.setColorFilter(ContextCompat.getColor(mActivity, R.color.form_icons));
					Toast.makeText(mActivity, R.string.image_too_large_to_display, Toast.LENGTH_LONG).show();
				}
			}
			catch (Exception ex) {
				Utilities.logException(ex);
				Utilities.logError(TAG, String.format("loadImage(): %s", ex.getMessage()));
			}
		}
		catch (Exception ex) {
			// Any exception before or during the copy is logged and swallowed, which leaves the
			// previous image on screen.
			Utilities.logException(ex);
			Utilities.logError(TAG, String.format("loadImage(): %s", ex.getMessage()));
		}
	}



	@Override
	public void clearValue() {
		// Do nothing.
	}

	@Override
	public void setEnabled(Boolean bEnabled) {

		mName.setEnabled(bEnabled);
		// The flag is read on each tap and by setTextColor(), so the next tap uses the new state
		// and the label color updates at once.
		mIsEnabled = bEnabled;
		setTextColor();
	}

	@Override
	public String getFieldKey() {

		// mField is null after the bare Context constructor.
		if (mField != null) {
			return mField.getFieldKey();
		}

		return null;
	}

	@Override
	public Section getContainingSection() {
		return mContainingSection;
	}

	/**
	 * The class is static, so it holds no hidden reference to the view. The view is reached
	 * through a WeakReference and can be collected during the download, in which case no image is
	 * loaded.
	 */
	private static class AmazonDownloadFileTask extends AsyncTask<Object, String, Boolean> {
		private static final String TAG = "AmazonDownloadFileTask";

		private String mediaPath = "";
		private final Field field;
		private final WeakReference<PhotoStatic> photoStatic; 
		/**
		 * The dialog is a shared singleton, which is why both onCancelled() and onPostExecute()
		 * hide it.
		 */
		private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

		AmazonDownloadFileTask(Field field, PhotoStatic photoStatic){
			this.field = field;
			this.photoStatic = new WeakReference<>(photoStatic);
		}

		@Override
		protected void onCancelled() {
			progressDialog.hideProgress();
		}

		@Override
		protected void onPreExecute() {
			// This runs on the UI thread right after execute(), while loadRemoteImage() still
			// holds the view.
			progressDialog.showProgress(this.photoStatic.get().mActivity,
					String.format("%s %s", this.photoStatic.get().mActivity.getString(R.string.downloading_static_file_for), this.field.getFieldName()));
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			String fileDir = (String)params[0];
			// The directory is kept for onPostExecute(), which does no work while it is still
			// empty.
			mediaPath = fileDir;

			GatekeeperApiClient.getInstance().downloadS3File(this.field.getDefaultValue(), fileDir);
			// Returns true in every case; onPostExecute() goes by mediaPath, not by this result.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {

			progressDialog.hideProgress();
			
			if (!Utilities.stringIsBlank(mediaPath)) {
				// copy the file to the form submission directory
				try {
					// The downloaded file is named after the default value. It is copied into the
					// submission directory and that name becomes the field value, until
					// loadImage() copies it again and replaces the value with a unique name.
					File sourceFile = new File(mediaPath, this.field.getDefaultValue());
					String submissionDir = String.format("%s/%s", Utilities.getInternalStorageDirectory(), GlobalState.getInstance().currentForm.getSubmissionId());
					File destFile = new File(submissionDir, this.field.getDefaultValue());
					Utilities.copyFile(sourceFile, destFile);
					this.field.setValue(this.field.getDefaultValue());
				} catch (Exception ex) {
					Utilities.logError(TAG, String.format("onPostExecute: %s", ex.getMessage()));
				}
				
				// get() is checked because the view may have been collected during the download;
				// the field value set above stays either way.
				if(photoStatic.get() != null){
					photoStatic.get().loadImage(mediaPath);
				}
			}
		}
	}
}
