/*
 * Form field view that lets a user attach one document to a field, open it, or remove it.
 * initialize inflates the layout and gives every child a view id unique to this section and field.
 * It also sets constraints and click handlers, and picks button visibility from whether uploads
 * are allowed and whether the field has a value. Choosing a file starts the system document picker
 * through the hosting activity, and the returned Intent must then be passed to
 * processFileChooserResult. That method checks the size, copies the bytes into the current form's
 * media directory and stores the new file name as the field value, while deleting removes that
 * copy and restores the empty state.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.DocumentViewerActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;

public class DocumentViewer extends ConstraintLayout implements FieldRefreshListener, FieldRuleListener, FieldLayoutCommon {

    /**
     * Preference key under which the choose handler stores the key of the field that launched the
     * picker.
     */
    public static final String DOCUMENT_VIEWER_ACTIVE_FIELD_KEY = "documentViewerActiveFieldKey";

    private static final String TAG = "DocumentViewer";

    private Section mContainingSection;
    /**
     * Model for this view. After an upload its value is the stored file name and its placeholder
     * text is the original display name.
     */
    private Field mField;
    /**
     * Used for inflation, dialogs, and launching the picker and viewer. Its finishing and
     * destroyed state decides whether any dialog here is shown.
     */
    private Activity mActivity;
    private TextView mTxtName;
    private TextView mTxtDocumentValue;
    private Button mBtnDeleteDocument;
    private Button mBtnChooseFile;
    private ImageButton mBtnDocumentLauncher;

    /**
     * Only this constructor inflates and wires the views, and initialize uses all three arguments
     * at once.
     */
    public DocumentViewer(Activity activity, Section containingSection, Field field) {
        super(activity);
        mActivity = activity;
        mContainingSection = containingSection;
        mField = field;
        this.initialize();
    }

    /**
     * Creates a bare layout with no field, section or activity; no views are inflated, and
     * getFieldKey returns null.
     */
    public DocumentViewer(Context context) {
        super(context);
    }

    private void initialize() {
        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.field_document_viewer, this);

        mTxtName = (TextView) findViewById(R.id.txt_field_description);

        // Required fields get their label from FieldUtils.createFieldLabelPrefixRequired instead
        // of the bare field name.
        if (mField.getRequired()) {
            mTxtName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
        } else {
            mTxtName.setText(mField.getFieldName());
        }

        mTxtDocumentValue = (TextView) findViewById(R.id.documentValue);
        mBtnDeleteDocument = (Button) findViewById(R.id.deleteDocument);
        mBtnChooseFile = (Button) findViewById(R.id.chooseDocument);
        mBtnDocumentLauncher = (ImageButton) findViewById(R.id.documentPicker);
        MaterialButton taskButton = findViewById(R.id.btn_task_launch);

        // Every document field inflates the same layout, so the layout's fixed ids would repeat
        // across fields. Each id is therefore rebuilt from the section guid, the field key and the
        // original id name.
        mTxtName.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(),
                "txt_field_description"));
        mBtnDeleteDocument.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(),
                "deleteDocument"));
        mBtnChooseFile.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(),
                "chooseDocument"));
        mTxtDocumentValue.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(),
                "documentValue"));
        mBtnDocumentLauncher.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(),
                "documentPicker"));
        taskButton.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(),
                "btn_task_launch"));
        // The tag gives the task button a fixed handle now that its layout id has been replaced.
        taskButton.setTag("taskButton");

// set all layout constraints programatically
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mTxtDocumentValue, mTxtName);
        // The value text sits between the label and the task button, from the parent's start to
        // the choose button. The three buttons share that band, with delete and choose both ending
        // at the launcher, which is pinned to the parent's end. These constraints are added after
        // the ids are replaced.
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mTxtDocumentValue, taskButton);
        FieldUtils.constrainStartOfSourceViewToStartOfParentView(mTxtDocumentValue);
        FieldUtils.constrainEndOfSourceViewToStartOfTargetView(mTxtDocumentValue, mBtnChooseFile);

        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mBtnDeleteDocument, mTxtName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mBtnDeleteDocument, taskButton);
        FieldUtils.constrainEndOfSourceViewToStartOfTargetView(mBtnDeleteDocument, mBtnDocumentLauncher);

        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mBtnChooseFile, mTxtName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mBtnChooseFile, taskButton);
        FieldUtils.constrainEndOfSourceViewToStartOfTargetView(mBtnChooseFile, mBtnDocumentLauncher);

        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mBtnDocumentLauncher, mTxtName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mBtnDocumentLauncher, taskButton);
        FieldUtils.constrainEndOfSourceViewToEndOfParentView(mBtnDocumentLauncher);

        mTxtDocumentValue.setFocusable(true);

        // set on click listeners
        mBtnDeleteDocument.setOnClickListener(view -> {
            // The confirmation cannot be cancelled by tapping outside, so the user must pick OK or
            // Cancel.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
            alertDialog.setCancelable(false).setTitle(R.string.document_viewer_deleting_uploaded_document)
                    .setCancelable(false).setMessage(R.string.document_viewer_deleting_uploaded_document_confirm)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        // The stored copy is found by joining the form's media directory and the
                        // field value. For example, /media/form1 and 42_s7_report.pdf give
                        // /media/form1/42_s7_report.pdf.
                        String tempStr = GlobalState.getInstance().currentForm.mediaDirectory();
                        Object fieldValue = mField.getValue();
                        Utilities.deleteFile(String.format("%s%s%s", tempStr, File.separator, fieldValue));

                        // Clearing placeholder, value and text, then showing only the choose
                        // button, matches the state initialize gives an upload-enabled field with
                        // no value.
                        mField.setPlaceholderText(null);
                        mField.setValue(null);
                        mTxtDocumentValue.setText(null);
                        mBtnDeleteDocument.setVisibility(GONE);
                        mBtnChooseFile.setVisibility(VISIBLE);
                        mBtnDocumentLauncher.setVisibility(GONE);
                    }).setNegativeButton(R.string.cancel_uc, (dialog, which) -> {
                        // Dismissing or showing a dialog is skipped when the activity is finishing
                        // or destroyed, since its window is going away.
                        if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = alertDialog.create();
            if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                alert.show();
            }
        });

        mBtnChooseFile.setOnClickListener(view -> {
            Intent chooseFile;

            chooseFile = new Intent();
            chooseFile.setAction(Intent.ACTION_OPEN_DOCUMENT);
            chooseFile.setType("*/*");
            chooseFile.addCategory(Intent.CATEGORY_OPENABLE);

            // The picker result is delivered to the activity, not to this view, so the field's key
            // is saved first under DOCUMENT_VIEWER_ACTIVE_FIELD_KEY.
            GlobalState.getInstance().addPreferenceString(DOCUMENT_VIEWER_ACTIVE_FIELD_KEY, mField.getFieldKey());
            mActivity.startActivityForResult(chooseFile, Constants.FIELD_DOCUMENTVIEWER_PICKER_REQUEST_CODE);
        });

        mBtnDocumentLauncher.setFocusable(true);
        mBtnDocumentLauncher.setColorFilter(ContextCompat.getColor(mActivity, R.color.form_icons));
        mBtnDocumentLauncher.setOnClickListener(view -> {
            Bundle bundle;
            bundle = new Bundle();
            String currentFilePath;
            // The path comes from the value first, then the default value, else an empty string. A
            // blank result means the tap launches nothing.
            if (mField.getValue() != null) {
                currentFilePath = String.valueOf(mField.getValue());
            } else if (mField.getDefaultValue() != null) {
                currentFilePath = mField.getDefaultValue();
            } else {
                currentFilePath = "";
            }

            if (!Utilities.stringIsBlank(currentFilePath)) {
                bundle.putString("mediaKey", currentFilePath);
                // The upload flag is passed to the viewer activity as the string "true" or
                // "false".
                bundle.putString("allowDeviceUpload", mField.getAllowDeviceUpload().toString());
                Intent intent = new Intent(mActivity, DocumentViewerActivity.class);
                intent.putExtras(bundle);
                mActivity.startActivity(intent);
            }
        });

        // show or hide the buttons depending on whether uploads are allowed
        if (mField.getAllowDeviceUpload()) {
            // With uploads allowed, a stored value shows delete and open buttons; no value shows
            // only the choose button.
            Object fieldValue = mField.getValue();
            if (fieldValue != null) {
                mBtnDeleteDocument.setVisibility(VISIBLE);
                // INVISIBLE rather than GONE keeps the choose button's space, so the value text,
                // whose end is anchored to that button, keeps the same width.
                mBtnChooseFile.setVisibility(INVISIBLE);
                mBtnDocumentLauncher.setVisibility(VISIBLE);
            } else {
                mBtnDeleteDocument.setVisibility(GONE);
                mBtnChooseFile.setVisibility(VISIBLE);
                mBtnDocumentLauncher.setVisibility(GONE);
            }
        } else {
            // Without uploads only the launcher shows, even when there is no value; a tap then
            // opens nothing unless a default value exists.
            mBtnDeleteDocument.setVisibility(GONE);
            mBtnChooseFile.setVisibility(INVISIBLE);
            mBtnDocumentLauncher.setVisibility(VISIBLE);
        }

        // hide label?
        if (mField.getLabelHidden()) {
            // When tasks are enabled the hidden label stays INVISIBLE, keeping its space for the
            // views constrained below it; otherwise it is removed with GONE.
            if (!GlobalState.getInstance().isTasksEnabled()) {
                mTxtName.setVisibility(GONE);
            } else {
                mTxtName.setVisibility(INVISIBLE);
            }
        }

        // The placeholder holds the uploaded file's original display name, shown in place of the
        // stored file name.
        if (!Utilities.stringIsBlank(mField.getPlaceholderText())) {
            mTxtDocumentValue.setText(mField.getPlaceholderText());
        }

        // Colours are applied last, once every view they touch has been found.
        render(mField);

    }

    /**
     * Takes the Intent returned by the picker. A null Intent or Uri, a missing cursor or
     * descriptor, and any thrown exception all end in the invalid-file dialog instead of
     * propagating.
     */
    public void processFileChooserResult(Intent data) {
        Uri fileUri;
        try {
            fileUri = data.getData();
            ContentResolver cr = mActivity.getContentResolver();
            if (fileUri != null) {
                if ("file".equalsIgnoreCase(fileUri.getScheme()) && fileUri.getPath() != null) {
                    File file = new File(fileUri.getPath());
                    fileUri = FileProvider.getUriForFile(mActivity,
                            String.format("%s.provider", mActivity.getApplicationContext().getPackageName()),
                            file);
                }
                // Both the descriptor and the cursor are closed automatically when this block
                // exits, including on an exception.
                try (AssetFileDescriptor assetFileDescriptor = cr.openAssetFileDescriptor(fileUri, "r");
                     Cursor contentCursor = cr.query(fileUri, null, null, null, null)) {
                    if ((contentCursor != null) && (assetFileDescriptor != null)) {
                        int name = contentCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int size = contentCursor.getColumnIndex(OpenableColumns.SIZE);
                        // Display name and size are read from the cursor's first row.
                        contentCursor.moveToFirst();
                        String fileName = contentCursor.getString(name);

                        long fileLength = contentCursor.getLong(size);
                        contentCursor.close();
                        // Bytes are converted to MB by two divisions by 1024. Exactly 26,214,400
                        // bytes gives 25.0 and is accepted, while one byte more exceeds 25 and is
                        // rejected.
                        double fileSizeInMB = (double) fileLength / 1024 / 1024;
                        if (fileSizeInMB > 25) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
                            alertDialog.setCancelable(false).setTitle(R.string.file_too_large).setCancelable(false)
                                    .setMessage(R.string.document_viewer_file_too_large_msg).setPositiveButton(
                                            R.string.ok, (dialog, which) -> {
                                                if (mActivity != null && !mActivity.isFinishing()
                                                        && !mActivity.isDestroyed()) {
                                                    dialog.dismiss();
                                                }
                                            });
                            AlertDialog alert = alertDialog.create();
                            if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                                alert.show();
                            }
                        } else if (fileLength == 0) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
                            String emptyMessage = GlobalState.getInstance()
                                    .getString(R.string.empty_file_detail, fileName);
                            alertDialog.setCancelable(false).setTitle(R.string.empty_file_title).setCancelable(false)
                                    .setMessage(emptyMessage)
                                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                                        if (mActivity != null && !mActivity.isFinishing()
                                                && !mActivity.isDestroyed()) {
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog alert = alertDialog.create();
                            if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                                alert.show();
                            }
                        } else {
                            // this is where we process the file

                            String baseFileName = fileName == null ? null : new File(fileName).getName();
                            // The stored name is "<account>_<submission>_<base name>". For
                            // example, account 42, submission s7 and report.pdf give
                            // 42_s7_report.pdf; getName drops any path part of the display name.
                            String serverFilename = String.format("%s_%s_%s",
                                    GlobalState.getInstance().getCurrentAccountId(),
                                    (GlobalState.getInstance().currentForm.getSubmissionId()), baseFileName);

                            File resultFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(),
                                    serverFilename);
                            // The bytes are copied into the form's media directory before the
                            // field is updated. The value keeps the stored name, which delete and
                            // the launcher use, and the placeholder keeps the display name.
                            Utilities.copyFile(assetFileDescriptor.createInputStream(), resultFile);
                            mField.setPlaceholderText(fileName);
                            mField.setValue(serverFilename);

                            mBtnDeleteDocument.setVisibility(VISIBLE);
                            mBtnChooseFile.setVisibility(INVISIBLE);
                            mBtnDocumentLauncher.setVisibility(VISIBLE);
                            mTxtDocumentValue.setText(mField.getPlaceholderText());
                        }
                    } else {
                        // The log records which of the cursor and descriptor was null.
                        Utilities.logError(TAG, String.format(
                                "processFileChooserResult Null detected: contentCursor null?: "
                                        + "%s; assetFileDescriptor null?: %s",
                                contentCursor == null, assetFileDescriptor == null));
                        showInvalidFileDialog();
                    }
                }
            } else {
                Utilities.logError(TAG, "processFileChooserResult selectedFileUri is null");
                showInvalidFileDialog();
            }
        } catch (Exception ex) {
            // Any failure while resolving, querying or copying lands here.
            Utilities.logError(TAG, String.format("File Processing Error: %s", ex.getMessage()));
            showInvalidFileDialog();
        }
    }

    /**
     * Shows the generic file-error dialog, only while the activity is still alive.
     */
    private void showInvalidFileDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
        alertDialog.setCancelable(false).setTitle(R.string.unexpected_file_error).setCancelable(false)
                .setMessage(R.string.unexpected_file_error_msg).setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = alertDialog.create();
        if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
            alert.show();
        }
    }

    @Override
    public void setEnabled(Boolean state) {
        // Only the launcher and label are toggled; the delete and choose buttons keep their
        // current state.
        mBtnDocumentLauncher.setEnabled(state);
        mTxtName.setEnabled(state);
    }

    /**
     * Applies the field's background and font colors.
     *
     * @param field the field to render
     */
    @Override
    public void render(Field field) {
        // Colours are read from mField, not from the argument. Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse.
        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        if (!Utilities.stringIsBlank(mField.getFontColor())) {

            mTxtName.setTextColor(Color.parseColor(mField.getFontColor()));
            mTxtDocumentValue.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mTxtName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mTxtDocumentValue.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }


    }

    @Override
    public void clearValue() {

    }

    @Override
    public String getFieldKey() {
        // Null only for a view built with the Context-only constructor.
        if (mField != null) {
            return mField.getFieldKey();
        } else {
            return null;
        }
    }

    @Override
    public Section getContainingSection() {
        return mContainingSection;
    }

}
