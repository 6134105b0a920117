/*
 * Lets the user draw a signature for a form field, or view and delete one already stored, and
 * reports the outcome to the calling activity as an activity result. onCreate finds the field in
 * GlobalState's current form using the "fieldKey" extra and, if present, the "parentFieldKey"
 * extra. A null field value shows the gesture pad; any other value is read as an image file name
 * in the form's media directory and shown in an image view. The options menu follows the same
 * choice: done writes the drawing to JPEG files and returns the file name, and delete returns the
 * key with no value. A drawing in progress is kept across recreation through the saved-state
 * bundle.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

public class SignatureCaptureViewActivity extends AppCompatActivity {

    // MARK: -
    // MARK: Private Static / Constant Members

    private static final String LOG_TAG = "SignatureCaptureViewAct";
    /**
     * Bundle key for the gesture on the pad, written in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    private static final String GESTURE = "signatureGesture";

    // MARK: -
    // MARK: Private / Protected Fields

    private GestureOverlayView mSignaturePad;
    /**
     * Field being captured or viewed. It stays null when there is no current form or the lookup
     * finds nothing, and then onCreate skips the title, Up button and pad/image visibility setup.
     */
    private Field mField;
    /**
     * Read from the "fieldKey" extra and put back into both the save and delete result intents, so
     * the caller can tell which field the result belongs to.
     */
    private String mFieldKey;


    // MARK: -
    // MARK: Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.enableEdgeToEdge(this.getWindow());
        setContentView(R.layout.activity_signature_capture_view);

        //region File Crash Handling

        if (GlobalState.getInstance().currentForm == null) {
            // No current form; the helper may finish this activity, in which case stop here.
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            // Returning here skips all view lookups and wiring below, because the activity is
            // already on its way out.
            if (isFinishing()) {
                return;
            }
        }

        //endregion

        Bundle b = getIntent().getExtras();
        String parentFieldKey = null;
        if (b != null) {
            mFieldKey = b.getString("fieldKey");
            // Used only to get the Subform Field if present
            parentFieldKey = b.getString("parentFieldKey");
        }

        // Checked again because the form can still be null when the helper above did not finish
        // the activity; mField then stays null.
        if (GlobalState.getInstance().currentForm != null) {
            // With a parent key the field is looked up inside that subform field; without one it
            // is looked up at the top level of the form.
            if (parentFieldKey != null) {
                mField = GlobalState.getInstance().currentForm.getSubFormField(parentFieldKey, mFieldKey);
            } else {
                mField = GlobalState.getInstance().currentForm.getField(mFieldKey);
            }
        }


        getSupportActionBar();

        mSignaturePad = (GestureOverlayView) this.findViewById(R.id.signaturePad);
        // The listener keeps a reference to this activity so it can lock the orientation once the
        // user starts drawing.
        mSignaturePad.addOnGestureListener(new GestureListener(this));
        ImageView imageView = (ImageView) this.findViewById(R.id.imgSignatureCaptured);

        Toolbar toolbar = findViewById(R.id.signature_capture_activity_toolbar);
        // The later getSupportActionBar() check depends on this toolbar being installed as the
        // action bar.
        setSupportActionBar(toolbar);

        //region Inset/Offset Handling

        View containerView = this.findViewById(R.id.signatureCaptureLayout);
        View contentLayout = this.findViewById(R.id.signature_capture_content_layout);

        // Edge-to-edge is on, so padding is set from insets: the toolbar takes the top inset and
        // the content takes the bottom one. Each side uses the larger of the bar and cutout
        // insets; for example, a left bar inset of 0 with a left cutout inset of 80 gives a left
        // padding of 80.
        ViewCompat.setOnApplyWindowInsetsListener(containerView, (view, windowInsets) -> {
            Insets systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets cutoutInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());

            if (toolbar != null) {
                // Side padding is the larger of the system bar and cutout insets.
                toolbar.setPadding(
                        (Math.max(systemBarsInsets.left, cutoutInsets.left)),
                        systemBarsInsets.top,
                        (Math.max(systemBarsInsets.right, cutoutInsets.right)),
                        toolbar.getPaddingBottom());
            }

            if (contentLayout != null) { // Covers the FrameLayout for the signature view or the SignatureImg depending on which is being viewed
                contentLayout.setPadding(
                        (Math.max(systemBarsInsets.left, cutoutInsets.left)),
                        contentLayout.getPaddingTop(),
                        (Math.max(systemBarsInsets.right, cutoutInsets.right)),
                        systemBarsInsets.bottom);
            }

            // Consuming the insets stops child views from receiving them too, so the padding is
            // applied only once.
            return WindowInsetsCompat.CONSUMED;
        });

        // The light navigation bar flag exists only from API 26. Older devices get a black bar,
        // which keeps their default light icons visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.getWindow().setNavigationBarColor(Color.TRANSPARENT);
            this.getWindow().getDecorView().setSystemUiVisibility(this.getWindow().getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            this.getWindow().setNavigationBarColor(Color.BLACK);
        }

        //endregion

        if (getSupportActionBar() != null && mField != null) {
            // Show the Up button in the action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitleTextColor(Color.WHITE);

            // A null value means no signature exists yet, so the pad is shown for capture. Any
            // other value is read as the stored image's file name.
            Object oValue = mField.getValue();
            if (oValue == null) {
                toolbar.setTitle(R.string.sign_below);
                imageView.setVisibility(View.GONE);
                mSignaturePad.setVisibility(View.VISIBLE);
            } else {
                toolbar.setTitle(R.string.signature_viewer);
                mSignaturePad.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);

                String imageFileName = String.valueOf(oValue);
                DisplayMetrics metrics = this.getResources().getDisplayMetrics();
                // The image is decoded sampled against the screen's pixel size, so a large file is
                // not loaded at full resolution.
                Bitmap bitmap = ImageUtils.decodeSampledBitmapFromPath(GlobalState.getInstance().currentForm.mediaDirectory(), imageFileName, metrics.widthPixels, metrics.heightPixels);

                imageView.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        final GlobalState globalState = GlobalState.getInstance();
        if (globalState.currentForm != null) {
            // Stores the form's submission id in the state bundle under "currentFormInstanceId",
            // next to any gesture.
            outState.putString("currentFormInstanceId", globalState.currentForm.getSubmissionId());
        }

        // The pad has no gesture until the user draws, and in that case nothing is saved under
        // GESTURE.
        if (mSignaturePad.getGesture() != null) {
            outState.putParcelable(GESTURE, mSignaturePad.getGesture());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        final Gesture gesture = savedInstanceState.getParcelable(GESTURE);
        if (gesture != null) {
            // Posted rather than set straight away, so the gesture is applied to the pad on a
            // later pass of the main thread.
            mSignaturePad.post(() -> mSignaturePad.setGesture(gesture));
        }
    }

    // MARK:  -
    // MARK: Selectors

    private void deleteSignature() {
        Utilities.logInfo(LOG_TAG, "deleteSignature");

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.signature_delete);
        alert.setMessage(R.string.signature_delete_confirm);

        alert.setNegativeButton(R.string.cancel_uc, null);
        // Confirming returns RESULT_OK with only "fieldKey". Having no "fieldValueString" extra is
        // what tells this result apart from a save.
        alert.setPositiveButton(R.string.delete_uc, (dialog, whichButton) -> {
            // User clicked delete so delete the signature

            Intent intent = new Intent();
            intent.putExtra("fieldKey", mFieldKey);
            intent.removeExtra("fieldValueString");

            setResult(RESULT_OK, intent);
            finish();
        });
        alert.show();
    }

    private void saveSignature() {
        try {
            // JPEG has no alpha channel, so the cache is drawn over white to give the strokes a
            // white background.
            mSignaturePad.setDrawingCacheEnabled(true);
            mSignaturePad.setDrawingCacheBackgroundColor(this.getResources().getColor(R.color.white));
            mSignaturePad.buildDrawingCache(true);
            String imageName = Utilities.createUniqueIdentifier();
            Bitmap toSave = Bitmap.createBitmap(mSignaturePad.getDrawingCache());
            mSignaturePad.destroyDrawingCache();

            if (toSave != null) {
                // Writes a full-size copy at quality 100 and a copy sized by 600 at quality 80
                // with a "thumb_" prefix, both in the form's media directory. For an identifier
                // "abc", the result value is "abc.jpg".
                ImageUtils.saveImageJPEG(toSave, toSave.getWidth(), toSave.getHeight(), imageName, GlobalState.getInstance().currentForm.mediaDirectory(), 100);   // save max-quality image
                ImageUtils.saveImageJPEG(toSave, 600, String.format("thumb_%s", imageName), GlobalState.getInstance().currentForm.mediaDirectory(), 80);  // save scaled down image

                Intent intent = new Intent();
                intent.putExtra("fieldKey", mFieldKey);
                intent.putExtra("fieldValueString", String.format("%s.jpg", imageName));

                setResult(RESULT_OK, intent);
                finish();
            }
        } catch (Exception e) {
            // Any failure is only logged, and the activity stays open without setting a result.
            Utilities.logException(e);
        }
    }


    // MARK: -
    // MARK: Protected / Public Methods

    // MARK: Interface Overrides

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Up finishes without calling setResult, so the caller receives RESULT_CANCELED.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.menu_signature_action_done) {
            this.saveSignature();
        } else if (id == R.id.menu_signature_action_delete) {
            this.deleteSignature();
        }

        return (super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If a signature exists, hide the save option
        if (mField != null && mField.getValue() == null) {   // no existing signature, show save
            // Capture mode shows only done. Viewer mode, and a null field, show only delete.
            menu.findItem(R.id.menu_signature_action_delete).setVisible(false);
        } else {
            menu.findItem(R.id.menu_signature_action_done).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.signature_capture_view, menu);
        return true;
    }

    // MARK: -
    // MARK: Private / Protected Methods

    private static class GestureListener implements GestureOverlayView.OnGestureListener {

        /**
         * Static nested class, so the reference to the activity is held only through this field.
         */
        private Activity mActivity;

        public GestureListener(Activity activity) {
            mActivity = activity;
        }

        public void onGesture(GestureOverlayView overlay, MotionEvent event) {
            if (!mActivity.isFinishing() && !mActivity.isDestroyed()) {
                // Locks the screen in its current orientation for as long as this activity lives.
                // The checks skip the call once the activity is finishing or destroyed.
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        }

        public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
            // empty method needed to implement interface
        }

        public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
            // empty method needed to implement interface
        }


        public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
            // empty method needed to implement interface
        }
    }
}
