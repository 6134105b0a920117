/*
 * Lists the photos of one multi-photo form field and lets the user view, annotate, retake, delete
 * and send photos for AI analysis. A tap opens the photo in an annotation screen or a view-only
 * screen, and their results come back through onActivityResult. That method either writes the
 * edited list back into the current form or starts a camera or library pick whose image goes
 * through ImageResultProcessingTask and returns in onImageResultProcessingTaskDone. Position,
 * capture name and retake file name are shared across these steps and saved with the instance
 * state. Every change is stored in the form held by GlobalState, then saved in the background and
 * redrawn by loadPhotos.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.compose.ui.platform.ComposeView;

import com.sydadex.fastfield.adapters.PhotoMultiAdapter;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.network.AiPhotoFinding;
import com.sydadex.fastfield.ui.insights.AiInsightsFindingsSheet;
import com.sydadex.fastfield.utility.AiInsightsResultFieldText;
import com.sydadex.fastfield.viewmodels.AiPhotoInsightsManager;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Implements ImageResultProcessingListener so that the image processing task started after a
 * camera or library pick calls back into onImageResultProcessingTaskDone with the final file name.
 */
public class PhotoMultiListingActivity extends AppCompatActivity implements ImageResultProcessingListener {
    private static final String TAG = "PhotoMultiListingActivi";

    /**
     * Bundle keys for the state that must survive recreation while a child screen is open;
     * parentFieldKey and isEnabled reuse the same literal keys as the intent extras.
     */
    private final String POSITION_KEY = "positionKey";
    private final String CAPTURE_FILE_KEY = "captureFileKey";
    private final String RETAKE_FILE_KEY = "retakeFileKey";

    private ListView mListItems;
    private Field mField;
    /**
     * Taken from the field value by cast; stays null when the field has no value, and then
     * loadPhotos sets no adapter and the insights total is 0.
     */
    private ArrayList<MultiPhoto> mValues;
    /**
     * Index of the photo being viewed, retaken or deleted; set on tap, overwritten from the
     * "position" result extra, and read again when a retake image finishes processing.
     */
    private int mPosition;
    /**
     * mCaptureFileNameNoExt is a fresh identifier per pick, handed to the processing task;
     * mRetakeOldFileNameWithExt holds the file a retake will replace, deleted only when the
     * replacement is accepted.
     */
    private String mFieldKey, mCaptureFileNameNoExt, mRetakeOldFileNameWithExt, mSubFromPickerFieldKey;
    private boolean mIsEnabled;
    private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

    // AI photo insights: photos chosen for analysis while in selection mode
    private final InsightsSelectionState mInsightsSelectionState = PhotoMultiListingComposeKt.createInsightsSelectionState();
    /**
     * A TreeSet keeps the indices unique and ascending, so a photo cannot be selected twice and
     * analyzePhotos receives them in list order.
     */
    private final TreeSet<Integer> mSelectedForInsights = new TreeSet<>();
    private boolean mInsightsSelectionMode = false;
    private ComposeView mInsightsSelectionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Enable edge-to-edge
        WindowCompat.enableEdgeToEdge(getWindow());
        
        setContentView(R.layout.activity_photo_multi_listing);
        mListItems = findViewById(R.id.listPhotoMultiItems);
        Toolbar toolbar = findViewById(R.id.photo_multi_listing_activity_toolbar);
        setSupportActionBar(toolbar);
        
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle(R.string.photo_multi_listing);
            toolbar.setTitleTextColor(Color.WHITE);
        }

        // Handle window insets for edge-to-edge support
        View rootView = findViewById(R.id.photo_multi_listing_activity_layout);
        // Side padding uses the larger of the system bar and display cutout inset; for example a
        // left bar inset of 0 and a cutout of 80 gives 80. Returning CONSUMED stops the same
        // insets reaching child views again.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets displayCutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
            
            // Apply insets to toolbar
            if (toolbar != null) {
                toolbar.setPadding(
                    Math.max(systemBars.left, displayCutout.left),
                    systemBars.top,
                    Math.max(systemBars.right, displayCutout.right),
                    toolbar.getPaddingBottom()
                );
            }
            
            // For list view, apply side and bottom insets
            rootView.post(() -> {
                if (mListItems != null) {
                    // Apply side and bottom insets to the padding
                    mListItems.setPadding(
                        Math.max(systemBars.left, displayCutout.left),
                        0, // Top inset already handled by toolbar
                        Math.max(systemBars.right, displayCutout.right),
                        systemBars.bottom
                    );
                }
            });
            
            return WindowInsetsCompat.CONSUMED;
        });

        // Handle Android O+ (API 26+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // The helper may finish the activity; only then does onCreate stop, otherwise the code
        // below reads currentForm as usual.
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (this.isFinishing()) {
                return;
            }
        }

        // A parentFieldKey extra means the field lives inside a subform, so it is looked up there;
        // editing defaults to enabled when the extra is absent.
        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            mFieldKey = intentExtras.getString("fieldKey");
            mSubFromPickerFieldKey = intentExtras.getString("parentFieldKey");
            mIsEnabled = intentExtras.getBoolean("isEnabled", true);
            if (mSubFromPickerFieldKey != null) {
                mField = GlobalState.getInstance().currentForm.getSubFormField(mSubFromPickerFieldKey, mFieldKey);
            } else {
                mField = GlobalState.getInstance().currentForm.getField(mFieldKey);
            }
        }

        // Restores the pending position and file names so a result that arrives after recreation
        // still finds them; the saved parentFieldKey and isEnabled take precedence over the intent
        // extras.
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(POSITION_KEY);
            mCaptureFileNameNoExt = savedInstanceState.getString(CAPTURE_FILE_KEY);
            mRetakeOldFileNameWithExt = savedInstanceState.getString(RETAKE_FILE_KEY);
            mSubFromPickerFieldKey = savedInstanceState.getString("parentFieldKey");
            mIsEnabled = savedInstanceState.getBoolean("isEnabled", true);
        }
        
        // Without a field nothing can be shown; the invalid-state result tells the caller to pass
        // it up, as onActivityResult here does for its own children.
        if (mField == null) {
            Utilities.logError(TAG, "mField null in onCreate. Forcing logout.");
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
            return;
        }

        if (mField.getValue() != null) {
            mValues = (ArrayList<MultiPhoto>) mField.getValue();
        }
        // In selection mode a tap toggles the index: remove returns false when the index was
        // absent, and then it is added.
        mListItems.setOnItemClickListener((parent, view, position, id) -> {
            // while choosing photos for AI insights a tap (un)selects the photo
            if (mInsightsSelectionMode) {
                if (!mSelectedForInsights.remove(position)) {
                    mSelectedForInsights.add(position);
                }
                updateInsightsSelection();
                return;
            }
            mPosition = position;
            Bundle bundle = new Bundle();

            bundle.putString("fieldKey", mField.getFieldKey());
            bundle.putString("parentFieldKey", mSubFromPickerFieldKey);
            bundle.putString("photoQuality", mField.getPhotoQuality());
            bundle.putString("photoFileExt", mField.getPhotoFileExt());
            bundle.putString("mediaDirectory", GlobalState.getInstance().currentForm.mediaDirectory());
            
            bundle.putInt("requestCode", Constants.REQUEST_DRAWING_ACTIVITY);
            bundle.putInt("position", position);

            MultiPhoto item = mValues.get(position);
            bundle.putString("photo", item.getPhoto());
            bundle.putString("comment", item.getComment());

            bundle.putBoolean("allowAnnotation", mField.getAllowAnnotation());
            bundle.putBoolean("inlinePhoto", false);
            bundle.putBoolean("isEnabled", mIsEnabled);

            // Editable fields that allow annotation open the drawing screen; all others open the
            // view-only screen. Each uses its own request code and onActivityResult handles both.
            if (mIsEnabled && mField.getAllowAnnotation()) {
                Intent i = new Intent(getBaseContext(), DrawingActivity.class);
                i.putExtras(bundle);
                startActivityForResult(i, Constants.REQUEST_DRAWING_ACTIVITY);
            } else {
                Intent i = new Intent(getBaseContext(), PhotoCaptureViewOnlyActivity.class);
                i.putExtras(bundle);
                startActivityForResult(i, Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE);
            }
        });

        mListItems.setLongClickable(true);
        // Delete is offered only when editing is enabled, yet the press is always reported as
        // handled so no click follows it.
        mListItems.setOnItemLongClickListener((parent, view, position, id) -> {
            if (mIsEnabled) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PhotoMultiListingActivity.this);
                builder.setTitle(R.string.photo_delete);
                builder.setMessage(R.string.photo_delete_confirm);
                builder.setNegativeButton(R.string.cancel_uc, null);
                builder.setPositiveButton(R.string.delete_uc, (dialog, which) -> deletePhoto(position));
                builder.show();
            }
            return true;
        });

        setupAiInsights();
        loadPhotos();
    }

    // MARK: - AI photo insights

    private void setupAiInsights() {
        // Gives the manager the current submission id before any analysis state for this field is
        // observed.
        AiPhotoInsightsManager.INSTANCE.clearIfNewForm(GlobalState.getInstance().currentForm.getSubmissionId());
        // The header gets the network state once here, while each row banner checks it again every
        // time it is bound.
        boolean isOffline = !Utilities.isNetworkAvailable();

        // The first callback enters selection mode with nothing chosen; the second selects every
        // index from 0 to size minus 1 and does nothing when mValues is null.
        PhotoMultiListingComposeKt.setupInsightsHeader(findViewById(R.id.ai_insights_header), mInsightsSelectionState, isOffline,
                () -> {
                    mInsightsSelectionMode = true;
                    mSelectedForInsights.clear();
                    updateInsightsSelection();
                    return kotlin.Unit.INSTANCE;
                },
                () -> {
                    for (int i = 0; mValues != null && i < mValues.size(); i++) {
                        mSelectedForInsights.add(i);
                    }
                    updateInsightsSelection();
                    return kotlin.Unit.INSTANCE;
                });

        mInsightsSelectionBar = findViewById(R.id.ai_insights_selection_bar);
        // For analysis the selection is copied into a list before endInsightsSelection clears the
        // set; reversing these two calls would send an empty list.
        PhotoMultiListingComposeKt.setupSelectionBar(mInsightsSelectionBar, mInsightsSelectionState,
                () -> {
                    endInsightsSelection();
                    return kotlin.Unit.INSTANCE;
                },
                () -> {
                    analyzePhotos(new ArrayList<>(mSelectedForInsights));
                    endInsightsSelection();
                    return kotlin.Unit.INSTANCE;
                });

        // the header shows a spinner while any photo of this field is waiting or being analysed
        PhotoMultiListingComposeKt.observeAnalysisStates(this, mFieldKey, states -> {
            boolean analyzing = false;
            for (AiPhotoInsightsManager.PhotoAnalysisState state : states.values()) {
                if (state.getStatus() == AiPhotoInsightsManager.PhotoStatus.PENDING || state.getStatus() == AiPhotoInsightsManager.PhotoStatus.ANALYZING) {
                    analyzing = true;
                }
            }
            mInsightsSelectionState.setAnalyzing(analyzing);
            return kotlin.Unit.INSTANCE;
        });

        // "add to notes" from the findings sheet
        getSupportFragmentManager().setFragmentResultListener(AiInsightsFindingsSheet.RESULT_KEY, this, (requestKey, bundle) -> {
            ArrayList<AiPhotoFinding> findings = bundle.getParcelableArrayList(AiInsightsFindingsSheet.RESULT_FINDINGS);
            addFindingsToNotes(bundle.getInt(AiInsightsFindingsSheet.RESULT_PHOTO_INDEX), findings);
        });
    }

    /**
     * Pushes mode, selected count and photo total into the Compose state, shows the bar only in
     * selection mode, and redraws the rows so their highlight matches the set. Before an adapter
     * exists the redraw is skipped.
     */
    private void updateInsightsSelection() {
        int total = mValues != null ? mValues.size() : 0;
        mInsightsSelectionState.update(mInsightsSelectionMode, mSelectedForInsights.size(), total);
        if (mInsightsSelectionBar != null) {
            mInsightsSelectionBar.setVisibility(mInsightsSelectionMode ? View.VISIBLE : View.GONE);
        }
        if (mListItems.getAdapter() instanceof PhotoMultiAdapter) {
            ((PhotoMultiAdapter) mListItems.getAdapter()).notifyDataSetChanged();
        }
    }

    private void endInsightsSelection() {
        mInsightsSelectionMode = false;
        mSelectedForInsights.clear();
        updateInsightsSelection();
    }

    /**
     * Indices at or past the list size are dropped, and photoIndices and paths stay paired by
     * position. For example indices [0, 2, 5] with 3 photos send [0, 2] and the two matching media
     * paths.
     */
    private void analyzePhotos(List<Integer> indices) {
        if (mValues == null || indices.isEmpty()) {
            return;
        }
        String mediaDirectory = GlobalState.getInstance().currentForm.mediaDirectory();
        List<Integer> photoIndices = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (Integer index : indices) {
            if (index < mValues.size()) {
                photoIndices.add(index);
                paths.add(new File(mediaDirectory, mValues.get(index).getPhoto()).getPath());
            }
        }
        // the field has no AI settings: the manager's default type and prompt apply
        AiPhotoInsightsManager.INSTANCE.analyzePhotos(mFieldKey, photoIndices, paths, "", "");
    }

    /**
     * Nothing opens when there are no findings, when the fragment state is already saved (a show
     * then would throw), or when a findings sheet is already showing, so repeated taps open at
     * most one sheet.
     */
    private void showFindings(int position) {
        AiPhotoInsightsManager.PhotoAnalysisState state = AiPhotoInsightsManager.INSTANCE.getPhotoStateSnapshot(mFieldKey, position);
        if (state == null || state.getFindings().isEmpty() || getSupportFragmentManager().isStateSaved()
                || getSupportFragmentManager().findFragmentByTag(AiInsightsFindingsSheet.TAG) != null) {
            return;
        }
        AiInsightsFindingsSheet.newInstance(new ArrayList<>(state.getFindings()), position).show(getSupportFragmentManager(), AiInsightsFindingsSheet.TAG);
    }

    /**
     * Writes the chosen findings into the photo's notes (one marked block, replaced on a later
     * add) and saves the form.
     */
    private void addFindingsToNotes(int position, List<AiPhotoFinding> findings) {
        // Out-of-range positions and empty finding lists are ignored.
        if (mValues == null || position >= mValues.size() || findings == null || findings.isEmpty()) {
            return;
        }
        // Findings are joined with newlines; two findings giving "A" and "B" become "A\nB" before
        // being merged into the comment.
        StringBuilder text = new StringBuilder();
        for (AiPhotoFinding finding : findings) {
            if (text.length() > 0) {
                text.append("\n");
            }
            text.append(finding.toNoteText());
        }
        MultiPhoto item = mValues.get(position);
        item.setComment(AiInsightsResultFieldText.insertOrReplace(item.getComment(), text.toString()));
        AiPhotoInsightsManager.INSTANCE.markAddedToNotes(mFieldKey, position, findings.size());

        // The whole list is written back to the field or subform field it came from, then saved,
        // and the rows are rebuilt.
        if (!Utilities.stringIsBlank(mSubFromPickerFieldKey)) {
            GlobalState.getInstance().currentForm.setSubFormField(mSubFromPickerFieldKey, mFieldKey, mValues);
        } else {
            GlobalState.getInstance().currentForm.setFieldValue(mFieldKey, mValues);
        }
        new SaveFormInstanceTask(this).execute();
        loadPhotos();
    }

    // the per-photo insights banner and the selection highlight of a row
    private void bindInsightsRow(View row, int position) {
        row.setBackgroundColor(mInsightsSelectionMode && mSelectedForInsights.contains(position)
                ? getResources().getColor(R.color.lineSelectorGray) : Color.TRANSPARENT);
        ComposeView banner = row.findViewById(R.id.ai_insights_banner);
        if (banner != null) {
            // The banner's callbacks analyse just this one photo or open its findings sheet; the
            // last two callbacks both open the sheet.
            PhotoMultiListingComposeKt.setupInsightsBanner(banner, mFieldKey, position, !Utilities.isNetworkAvailable(),
                    () -> analyzePhotos(java.util.Collections.singletonList(position)),
                    () -> showFindings(position),
                    () -> showFindings(position));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        // The form's submission id is stored alongside the screen's own pending values when a form
        // is loaded.
        GlobalState gs = GlobalState.getInstance();
        if (gs.currentForm != null) {
            savedState.putString("currentFormInstanceId", gs.currentForm.getSubmissionId());
        }
        savedState.putInt(POSITION_KEY, mPosition);
        savedState.putString(CAPTURE_FILE_KEY, mCaptureFileNameNoExt);
        savedState.putString(RETAKE_FILE_KEY, mRetakeOldFileNameWithExt);
        savedState.putString("parentFieldKey", mSubFromPickerFieldKey);
        savedState.putBoolean("isEnabled", mIsEnabled);

        super.onSaveInstanceState(savedState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // a force-logout result from a child activity is passed further up before anything else
        if (resultCode == Constants.RESULT_GLOBAL_STATE_INVALID) {
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
            return;
        }

        // setting mRetakeFile is probably never necessary, when resultcode != okay, but do it anyway
        String pendingRetakeFileNameWithExt = mRetakeOldFileNameWithExt;
        Bundle extras = data != null && data.getExtras() != null ? data.getExtras() : null;
        // Read for both child screens whatever the result code, so a retake result records the old
        // file name that the following camera or library pick will replace.
        if (extras != null && (requestCode == Constants.REQUEST_DRAWING_ACTIVITY || requestCode == Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE)) {
            mRetakeOldFileNameWithExt = data.getExtras().getString("retakeOldFileNameWithExt");
        }

        if (
            ((requestCode == Constants.REQUEST_DRAWING_ACTIVITY) || (requestCode == Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE)) 
            && resultCode == Activity.RESULT_OK) {
            // With no extras the list is left as it is but is still written back and saved.
            if (extras != null) {
                mPosition = extras.getInt("position");
                String comment = extras.getString("comment");
                // The position comes from the child screen; a stale position past the end of the
                // list leaves every photo unchanged.
                if (mValues.size() > mPosition) {
                    mValues.get(mPosition).setComment(comment);
                    mValues.get(mPosition).setPhoto(extras.getString("photo"));
                    // a retaken photo's old file is removed only once the drawing screen is accepted
                    if (requestCode == Constants.REQUEST_DRAWING_ACTIVITY && !Utilities.stringIsBlank(pendingRetakeFileNameWithExt)) {
                        // When the accepted photo has the same name as the old one, the file is
                        // kept, since it is the file just saved.
                        if (!pendingRetakeFileNameWithExt.equals(extras.getString("photo"))) {
                            ImageUtils.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, pendingRetakeFileNameWithExt);
                        }
                        mRetakeOldFileNameWithExt = null;
                    }
                }
            }

            if (!Utilities.stringIsBlank(mSubFromPickerFieldKey)) {
                GlobalState.getInstance().currentForm.setSubFormField(mSubFromPickerFieldKey, mFieldKey, mValues);
            }
            else {
                GlobalState.getInstance().currentForm.setFieldValue(mFieldKey, mValues);
            }
            new SaveFormInstanceTask(this).execute();

            loadPhotos();
        } else if ((requestCode == Constants.REQUEST_DRAWING_ACTIVITY) && (resultCode == Constants.RESULT_RETAKE_PHOTO_CAMERA)) {
            pickFromCamera();
        } else if ((requestCode == Constants.REQUEST_DRAWING_ACTIVITY) && (resultCode == Constants.RESULT_RETAKE_PHOTO_LIBRARY)) {
            pickFromLibrary();
        } else if ((requestCode == Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE) && (resultCode == Constants.RESULT_RETAKE_PHOTO_CAMERA)) {
            pickFromCamera();
        } else if ((requestCode == Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE) && (resultCode == Constants.RESULT_RETAKE_PHOTO_LIBRARY)) {
            pickFromLibrary();
        } else if ((requestCode == Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE) && (resultCode == Constants.RESULT_DELETE_PHOTO)) {
            // Uses the position stored when the photo was tapped.
            deletePhoto(mPosition);
        } else if ((resultCode == Activity.RESULT_OK) && ((requestCode == Constants.PICK_FROM_CAMERA) || (requestCode == Constants.PICK_FROM_FILE) || (requestCode == Constants.PICK_FROM_FILE_KITKAT))) {
            // after handling the input image, this checks for allow annotation

            // if they're retaking a photo, delete that file (they haven't saved the form yet)
            if (!mField.getAllowAnnotation() && !Utilities.stringIsBlank(mRetakeOldFileNameWithExt)) {
                ImageUtils.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mRetakeOldFileNameWithExt);
                mRetakeOldFileNameWithExt = null;
            }

            // The task processes the picked or captured image under mCaptureFileNameNoExt and
            // reports back through onImageResultProcessingTaskDone on this activity.
            ImageResultProcessingTask imageResultProcessingTask = new ImageResultProcessingTask(
                this,
                mCaptureFileNameNoExt,
                mField,
                mSubFromPickerFieldKey,
                progressDialog,
                this
            );
            imageResultProcessingTask.execute(requestCode, resultCode, data);
        } else {
            // Cancelled or unknown results drop the pending retake name so a later pick cannot
            // delete that file.
            mRetakeOldFileNameWithExt = null;
            Utilities.logInfo(TAG, "onActivityResult no data");
        }
    }

    @Override
    public void onImageResultProcessingTaskDone(String captureFileNameWithExt) {
        // Without annotation the new file replaces the photo at mPosition and is saved straight
        // away.
        if (!mField.getAllowAnnotation()) {
            mValues.get(mPosition).setPhoto(captureFileNameWithExt);
            if (!Utilities.stringIsBlank(mSubFromPickerFieldKey)) {
                GlobalState.getInstance().currentForm.setSubFormField(mSubFromPickerFieldKey, mFieldKey, mValues);
            }
            else {
                GlobalState.getInstance().currentForm.setFieldValue(mFieldKey, mValues);
            }
            new SaveFormInstanceTask(this).execute();

            loadPhotos();
        }
        else {
            // Build a fresh bundle, since the photo file name has changed.
            Bundle bundle = new Bundle();
            bundle.putString("fieldKey", mField.getFieldKey());
            bundle.putString("parentFieldKey", mSubFromPickerFieldKey);
            bundle.putString("photoQuality", mField.getPhotoQuality());
            bundle.putString("photoFileExt", mField.getPhotoFileExt());
            // this is the new file name:
            bundle.putString("photo", captureFileNameWithExt);
            bundle.putInt("position", mPosition);
              bundle.putInt("requestCode", Constants.REQUEST_DRAWING_ACTIVITY);
            bundle.putBoolean("allowAnnotation", mField.getAllowAnnotation());
            bundle.putBoolean("inlinePhoto", false);
              bundle.putString("mediaDirectory", GlobalState.getInstance().currentForm.mediaDirectory());
            bundle.putString("comment", "");

            Intent i = new Intent(PhotoMultiListingActivity.this, DrawingActivity.class);
            i.putExtras(bundle);
            startActivityForResult(i, Constants.REQUEST_DRAWING_ACTIVITY);
        }
    }

    private void deletePhoto(int itemIndex) {
        // The file and the manager's state are dropped using the original index, before any index
        // is shifted.
        ImageUtils.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mField, itemIndex);
        AiPhotoInsightsManager.INSTANCE.onPhotoDeleted(mFieldKey, itemIndex);
        // Selected indices above the deleted one move down by one and the deleted one is dropped;
        // for example {1, 3, 4} after deleting 3 becomes {1, 3}.
        TreeSet<Integer> shiftedSelection = new TreeSet<>();
        for (Integer selected : mSelectedForInsights) {
            if (selected != itemIndex) {
                shiftedSelection.add(selected > itemIndex ? selected - 1 : selected);
            }
        }
        mSelectedForInsights.clear();
        mSelectedForInsights.addAll(shiftedSelection);
        ArrayList<MultiPhoto> newValues = new ArrayList<>();
        for (int i = 0; i < mValues.size(); i++) {
            if (itemIndex != i) {
                newValues.add(mValues.get(i));
            }
        }

        // A field left with no photos is stored as null, not as an empty list.
        if (newValues.size() == 0) {
            if (!Utilities.stringIsBlank(mSubFromPickerFieldKey)) {
                GlobalState.getInstance().currentForm.setSubFormField(mSubFromPickerFieldKey, mFieldKey, null);
            }
            else {
                GlobalState.getInstance().currentForm.setFieldValue(mFieldKey, null);
            }
        }
        else {
            if (!Utilities.stringIsBlank(mSubFromPickerFieldKey)) {
                GlobalState.getInstance().currentForm.setSubFormField(mSubFromPickerFieldKey, mFieldKey, newValues);
            }
            else {
                GlobalState.getInstance().currentForm.setFieldValue(mFieldKey, newValues);
            }
        }
        new SaveFormInstanceTask(this).execute();
        // The intent is returned as the result with the field key, so the caller gets an edit
        // result for this field.
        getIntent().putExtra("fieldKey", mFieldKey); // force it to get updated
        setResult(Constants.FIELD_PHOTOPICKER_MULTI_EDIT_REQUEST_CODE, getIntent());

        mValues = newValues;

        // touch up the views after this
        if (newValues.isEmpty()) {
            this.finish();
        }
        else {
            loadPhotos();
        }
    }

    private void loadPhotos() {
        // The adapter gets its own ArrayList built from mValues, so later changes to mValues reach
        // the rows only through another loadPhotos call.
        if (mValues != null) {
            ArrayList<MultiPhoto> benchmark = new ArrayList<>(mValues);
            PhotoMultiAdapter adapter = new PhotoMultiAdapter(this, R.layout.row_photo_multi, benchmark);
            adapter.setRowBinder(this::bindInsightsRow);
            mListItems.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        // the insights header offers its buttons only once it knows how many photos there are
        updateInsightsSelection();
    }

    private void pickFromCamera() {
        // Each capture gets a new unique name; the camera writes straight into the form's media
        // directory through a FileProvider URI with the authority package name plus ".provider".
        mCaptureFileNameNoExt = Utilities.createUniqueIdentifier();
        String captureFileNameWithExt = mCaptureFileNameNoExt + mField.getPhotoFileExt();

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(GlobalState.getInstance().currentForm.mediaDirectory(), captureFileNameWithExt);
        Uri uri = FileProvider.getUriForFile(PhotoMultiListingActivity.this, getApplicationContext().getPackageName() + ".provider", file);
        Utilities.setUriForPackages(getApplicationContext(), cameraIntent, uri);

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        cameraIntent.putExtra("captureFileNameWithExt", captureFileNameWithExt);

        // With no camera app the dialog cannot be dismissed except by OK, which closes this
        // screen.
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(cameraIntent, Constants.PICK_FROM_CAMERA);
        } else {
            Utilities.logInfo(TAG, "No activity (camera capture) found for intent ACTION_IMAGE_CAPTURE. Unable to capture image.");
            new android.app.AlertDialog.Builder(PhotoMultiListingActivity.this)
                    .setCancelable(false)
                    .setTitle(R.string.photo_capture_not_available)
                    .setMessage(R.string.photo_capture_not_available_msg)
                    .setPositiveButton(R.string.ok, (dialog, which) -> finish())
                    .create().show();
        }
    }

    private void pickFromLibrary() {
        // Only the capture name is set here; the picked image arrives later as a
        // PICK_FROM_FILE_KITKAT result and is stored under this name by the processing task.
        mCaptureFileNameNoExt = Utilities.createUniqueIdentifier();

        Intent libraryPickerIntent = new Intent();
        libraryPickerIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        libraryPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        libraryPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);

            if (libraryPickerIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(libraryPickerIntent, Constants.PICK_FROM_FILE_KITKAT);
        } else {
            Utilities.logInfo(TAG, "No activity (image chooser/gallery) found for intent ACTION_PICK. Unable to select image file.");
            new android.app.AlertDialog.Builder(PhotoMultiListingActivity.this)
                    .setCancelable(false)
                    .setTitle(R.string.no_image_picker_found)
                    .setMessage(R.string.no_image_picker_found_msg)
                    .setPositiveButton(R.string.ok, (dialog, which) -> finish())
                    .create().show();
        }
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The form, account id and user id are read from GlobalState when the task is built on the
     * calling thread, so the background save uses the values of that moment.
     */
    private static class SaveFormInstanceTask extends AsyncTask<Object, String, Boolean> {
        private final int accountId;
        private final int userId;
        private final WeakReference<Context> context;
        private final Form currentForm;

        SaveFormInstanceTask(Context context) {
            this.context = new WeakReference<>(context);
            GlobalState gs = GlobalState.getInstance();
            currentForm = gs.currentForm;
            accountId = gs.getCurrentAccountId();
            userId = gs.getCurrentUserId();
        }

        @Override
        protected void onPreExecute() {
            Utilities.logInfo(TAG, "SaveFormInstanceTask");
        }

        @Override
        protected Boolean doInBackground(Object... values) {
            // Always saved with the IN_PROGRESS status, and the result is always true.
            LibraryUtils.saveFormInstanceToLocalDb(currentForm, FormStatus.IN_PROGRESS, accountId, userId);
            return true;
        }

        @Override
        protected void onCancelled() { }

        @Override
        protected void onPostExecute(Boolean result) {
            Utilities.logInfo(TAG, "Form Instance Saved");
        }
    }
}
