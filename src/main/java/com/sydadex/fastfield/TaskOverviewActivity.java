package com.sydadex.fastfield;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentContainerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.maps.DirectionsApi;
import com.google.maps.DirectionsApiRequest;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.DirectionsRoute;
import com.google.maps.model.TravelMode;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.enums.FormDataSource;
import com.sydadex.fastfield.enums.Priority;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormDispatch;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.model.DispatchAttachment;
import com.sydadex.fastfield.model.FormsListItem;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.MappingUtils;
import com.sydadex.fastfield.utility.NestedSupportMapFragment;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.TasksUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.time.Instant;
import java.time.OffsetDateTime;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This activity displays details for a given Task.
 */
public class TaskOverviewActivity extends AppCompatActivity implements OnMapReadyCallback {
    private static final String TAG = "TaskOverviewActivity";

    // map and geolocation properties
    private boolean mLocationPermissionGranted;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    private Location mLastKnownLocation;
    private GoogleMap mGoogleMap;
    /**
     * Request code matched in onRequestPermissionsResult; no other code is handled there.
     */
    private final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    private final LatLng mDefaultLatLng = Constants.DEFAULT_LAT_LON;

    // UI elements that must be hidden/shown based on specific conditions
    private Button mBtnTaskAction;
    private Button mBtnTaskUnassign;

    // state properties
    private FormsListItem mCurrentFormItem;
    private FormDataSource mFormDataSource;
    private int mFormDispatchId;
    private String mFormInstanceId;

    // subviews
    private MaterialButton mBtnUpdate;
    private TextView mTxtTaskNavDistance;
    private TextView mTxtTaskNavDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content now draws under the status and navigation bars, which is why the insets listener
        // below pads the toolbar, scroller and bottom bar itself.
        WindowCompat.enableEdgeToEdge(getWindow());
        setContentView(R.layout.activity_task_overview);

        Toolbar toolbar = findViewById(R.id.task_overview_activity_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitleTextColor(Color.WHITE);
        }

        View layout = findViewById(R.id.task_overview_activity_layout);
        View taskOverviewActivityBottomBar = findViewById(R.id.activity_task_overview_bottom_bar);
        NestedScrollView taskOverviewScroller = findViewById(R.id.view_task_overview_scroller);

        ViewCompat.setOnApplyWindowInsetsListener(layout , (v, windowInsets) -> {
            Insets systemInsets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() );
            Insets displayCutoutInsets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.displayCutout() );

            // apply insets to the toolbar
            if (toolbar != null) {
                // Only the toolbar takes the top inset; its bottom padding from the layout is
                // kept.
                toolbar.setPadding(
                        Math.max(systemInsets.left, displayCutoutInsets.left),
                        systemInsets.top,
                        Math.max(systemInsets.right, displayCutoutInsets.right),
                        toolbar.getPaddingBottom()
                );
            }

            // apply insets to the task overview scroller
            if (taskOverviewScroller != null) {
                // Top padding is 0 because the status bar inset is applied to the toolbar only.
                // The bottom inset keeps the last content above the navigation bar.
                taskOverviewScroller.setPadding(
                        Math.max(systemInsets.left, displayCutoutInsets.left),
                        0,
                        Math.max(systemInsets.right, displayCutoutInsets.right),
                        systemInsets.bottom);
                // don't clip the scroller's children
                // this allows maps (or other children) to be drawn even when they extend beyond the padding
                taskOverviewScroller.setClipToPadding(false);
            }

            // apply insets to the overview bottom bar
            if (taskOverviewActivityBottomBar != null) {
                taskOverviewActivityBottomBar.setPadding(
                        Math.max(systemInsets.left, displayCutoutInsets.left),
                        taskOverviewActivityBottomBar.getPaddingTop(),
                        Math.max(systemInsets.right, displayCutoutInsets.right),
                        systemInsets.bottom);
            }

            // return CONSUMED if you don't want the window insets to keep being
            // passed down to descendant views.
            return WindowInsetsCompat.CONSUMED;
        });

        // make the navBar transparent so that it handles itself with our insets listener
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR needs API 26, so only from then on can the bar
            // be transparent with dark icons. Older versions get a solid black bar so their light
            // icons stay readable.
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        mTxtTaskNavDuration = findViewById(R.id.txt_task_overview_nav_duration);
        mTxtTaskNavDistance = findViewById(R.id.txt_task_overview_nav_distance);
        mBtnUpdate = findViewById(R.id.btn_task_overview_update);

        TextView txtTaskOverviewTitle = findViewById(R.id.txt_task_overview_title);
        TextView txtTaskOverviewDescription = findViewById(R.id.txt_task_overview_description);
        MaterialButton btnTaskOverviewStatus = findViewById(R.id.btn_task_overview_status);
        MaterialButton btnTaskOverviewPriority = findViewById(R.id.btn_task_overview_priority);
        MaterialButton btnTaskOverviewDueDays = findViewById(R.id.btn_task_overview_due_days);
        ImageView imgStartNavIcon = findViewById(R.id.img_task_overview_start_nav_icon);
        TextView txtStartNavText = findViewById(R.id.txt_task_overview_start_nav);
        FragmentContainerView containerMapView = findViewById(R.id.container_map_task_overview_nav);
        TextView txtTaskOverviewAddress = findViewById(R.id.txt_task_overview_address);
        TextView txtViewAllPhotos = findViewById(R.id.txt_task_overview_view_all_photos);
        ImageView imgAttach1 = findViewById(R.id.img_task_overview_attach1);
        ImageView imgAttach2 = findViewById(R.id.img_task_overview_attach2);
        ImageView imgAttach3 = findViewById(R.id.img_task_overview_attach3);
        TextView txtTaskOverviewProject = findViewById(R.id.txt_task_overview_project);

        mBtnTaskAction = findViewById(R.id.btn_task_overview_action);
        mBtnTaskUnassign = findViewById(R.id.btn_task_unassign);

        // a text view that displays when the form dispatch is shown on a day earlier than the start date of the dispatch
        TextView txtTaskStartDateCheck = findViewById(R.id.txt_form_not_available_before_dispatch_date);

        // get state and extras
        if (savedInstanceState != null) {
            // Saved state takes precedence over the intent. onSaveInstanceState writes only a
            // FormDispatch, so a Form shown before recreation has to be found again by the
            // fallbacks below.
            Parcelable dispatchParcelable = savedInstanceState.getParcelable("dispatch");
            if (dispatchParcelable instanceof FormDispatch) {
                mCurrentFormItem = (FormDispatch)dispatchParcelable;
            } else if (dispatchParcelable instanceof Form) {
                mCurrentFormItem = (Form)dispatchParcelable;
            }
            // A dispatch id of 0 means none. Only then is global state consulted, and it also
            // selects the Close label below.
            mFormDispatchId = savedInstanceState.getInt("dispatchId", 0);
            mFormInstanceId = savedInstanceState.getString("instanceId");
            mFormDataSource = (FormDataSource)savedInstanceState.getSerializable("formDataSource");
        } else {
            // The extra may hold a FormDispatch or a Form; any other type leaves mCurrentFormItem
            // null for the fallbacks.
            Parcelable dispatchParcelable = getIntent().getParcelableExtra("dispatch");
            if (dispatchParcelable instanceof FormDispatch) {
                mCurrentFormItem = (FormDispatch)dispatchParcelable;
            } else if (dispatchParcelable instanceof Form) {
                mCurrentFormItem = (Form)dispatchParcelable;
            }
            mFormDispatchId = getIntent().getIntExtra("dispatchId", 0);
            mFormInstanceId = getIntent().getStringExtra("instanceId");
            mFormDataSource = (FormDataSource) getIntent().getSerializableExtra("formDataSource");
        }

        // if we don't have a dispatch item yet then see if we have one in global state
        if (mCurrentFormItem == null && mFormDispatchId == 0) {
            // see if we have a form in glob state
            mCurrentFormItem = GlobalState.getInstance().currentForm;
        }

        // if we still don't have a form dispatch, try to load it from the database
        if (mCurrentFormItem == null) {
            // we don't want to show the txtTaskStartDateCheck if we're loading the dispatch from the local DB
            txtTaskStartDateCheck.setVisibility(View.GONE);

            // Last fallback, also reached when global state held no form. A form instance is
            // loaded only for the INSTANCE source with a non-blank instance id. Everything else
            // goes through formDispatchGet, including a dispatch id of 0.
            try {
                DBAdapter db = new DBAdapter();
                if (mFormDataSource != null && mFormDataSource.equals(FormDataSource.INSTANCE) && !Utilities.stringIsBlank(mFormInstanceId)) {
                    mCurrentFormItem = db.formInstanceGet(mFormInstanceId);
                } else {
                    mCurrentFormItem = db.formDispatchGet(mFormDispatchId);
                }
            } catch (Exception e) {
                // Errors are only logged; the null check below then closes the activity.
                Utilities.logError(TAG, String.format("db.formDispatchGet error: %s", e.getMessage()));
            }
        }

        // we *should* have it now find but if we don't leave the activity
        if (mCurrentFormItem == null) {
            Utilities.logError(TAG, "mCurrentForm is null in onCreate. Exiting activity.");
            // Everything after this dereferences mCurrentFormItem, so onCreate must stop here.
            finish();
            return;
        }

        // This is the same condition the action button's click handler checks below. Keep the two
        // in sync, or the label and the action will disagree. Group dispatches not yet "Scheduled"
        // are offered for self-assignment. A nonzero dispatch id with INSTANCE source only closes.
        // A non-group dispatch with a user group id gets Start Form plus Unassign. A dispatch id
        // of 0 only closes. Any other case keeps the label from the layout.
        if (mCurrentFormItem.isGroupDispatch() && !"Scheduled".equals(mCurrentFormItem.getDispatchStatus())) {
            mBtnTaskAction.setText(R.string.assign_to_me);
            mBtnTaskAction.setBackgroundColor(getResources().getColor(R.color.mediumGreen));
        } else {
            if (mFormDispatchId != 0) {
                if (mFormDataSource != null && mFormDataSource.equals(FormDataSource.INSTANCE)) {
                    mBtnTaskAction.setText(R.string.close);
                } else {
                    if (!mCurrentFormItem.isGroupDispatch() && !Utilities.stringIsBlank(mCurrentFormItem.getUserGroupUniqueId())) {
                        showStartFormAndUnassignButtons();
                    }
                }
            } else {
                mBtnTaskAction.setText(R.string.close);
            }
        }

        // set up an intent to start navigation, which may be triggered from more than one UI element
        imgStartNavIcon.setOnClickListener(view -> MappingUtils.startNavigation(mCurrentFormItem, this));
        txtStartNavText.setOnClickListener(view -> MappingUtils.startNavigation(mCurrentFormItem, this));

        // toggle update button visibility
        mBtnUpdate.setOnClickListener(view -> {
            // mGoogleMap stays null until onMapReady, so taps before the map loads do nothing.
            if (mGoogleMap != null) {
                // Hidden while the location is fetched, and renderMap shows it again when done. An
                // invisible button takes no clicks, so a second tap cannot start a parallel fetch.
                mBtnUpdate.setVisibility(View.INVISIBLE);
                getDeviceLocation(mGoogleMap);
            }
        });

        List<DispatchAttachment> dispatchAttachmentList = mCurrentFormItem.getDispatchAttachments();

        // get the correct media key directory based on whether or not the dispatch is still in scope
        // or has been completed locally
        String mediaKeyDirPath = null;
        // An unstarted dispatch keeps its files in the shared dispatch attachments folder, and a
        // Form keeps them in its submission's media folder. For any other item the path stays null
        // and no attachment gets a click listener.
        if (mFormDispatchId > 0 && mFormDataSource != null && mFormDataSource.equals(FormDataSource.DISPATCH)) {
            // dispatch has not be started so get the attachments from the shared attachments folder
            mediaKeyDirPath = Utilities.getDispatchAttachmentsStorageDirectory();
        } else if (mCurrentFormItem instanceof Form) {
            mediaKeyDirPath = Utilities.getFormMediaDirectoryPath(((Form)mCurrentFormItem).getSubmissionId());
        }

        // set onClick to view attachments
        if (!Utilities.stringOrListIsEmpty(dispatchAttachmentList) && mediaKeyDirPath != null) {
            // A lambda needs an effectively final variable, and mediaKeyDirPath is assigned more
            // than once above, hence the copy.
            String finalMediaKeyDirPath = mediaKeyDirPath;
            // Each of the three image views opens the attachment at its own index (0, 1, 2). Views
            // 2 and 3 get listeners only when the list has that many items.
            imgAttach1.setOnClickListener(view -> ImageUtils.viewImage(TaskOverviewActivity.this, finalMediaKeyDirPath, dispatchAttachmentList.get(0).getMediaKey()));
        }
        if (!Utilities.stringOrListIsEmpty(dispatchAttachmentList) && mediaKeyDirPath != null && dispatchAttachmentList.size() > 1) {
            String finalMediaKeyDirPath1 = mediaKeyDirPath;
            imgAttach2.setOnClickListener(view -> ImageUtils.viewImage(TaskOverviewActivity.this, finalMediaKeyDirPath1, dispatchAttachmentList.get(1).getMediaKey()));
        }
        if (!Utilities.stringOrListIsEmpty(dispatchAttachmentList) && mediaKeyDirPath != null && dispatchAttachmentList.size() > 2) {
            String finalMediaKeyDirPath2 = mediaKeyDirPath;
            imgAttach3.setOnClickListener(view -> ImageUtils.viewImage(TaskOverviewActivity.this, finalMediaKeyDirPath2, dispatchAttachmentList.get(2).getMediaKey()));
        }
        // the list reads the attachments from the same folder as the thumbnails above
        String attachmentsPath = mediaKeyDirPath != null ? mediaKeyDirPath : Utilities.getDispatchAttachmentsStorageDirectory();
        txtViewAllPhotos.setOnClickListener(view -> {
            if (isFinishing()) return;
            Intent intent = new Intent();
            intent.setClass(this, DispatchAttachmentListActivity.class);
            // putParcelableArrayListExtra takes an ArrayList, so the list from
            // getDispatchAttachments must be one at runtime, or this cast throws
            // ClassCastException on tap.
            intent.putParcelableArrayListExtra("dispatchAttachmentListKey", (ArrayList<? extends Parcelable>) dispatchAttachmentList);
            intent.putExtra("dispatchAttachmentsPath", attachmentsPath);
            if (attachmentsPath.equals(Utilities.getDispatchAttachmentsStorageDirectory())) {
                intent.putExtra("dispatchId", mFormDispatchId);
            }
            startActivity(intent);
        });

        mBtnTaskAction.setOnClickListener(view -> {
            // The click may still arrive while the activity is closing, for example after a
            // background task's finish().
            if (isFinishing() || isDestroyed())
                return;

            // if it's a group dispatch (and not auto-assigned), show an "Are you sure you want to assign this to yourself?" dialog
            if (mCurrentFormItem != null && mCurrentFormItem.isGroupDispatch() && !"Scheduled".equals(mCurrentFormItem.getDispatchStatus())) {
                new AlertDialog.Builder(TaskOverviewActivity.this)
                        .setTitle(R.string.assign_task)
                        .setCancelable(false)
                        .setMessage(R.string.tasks_group_assign_task_msg)
                        .setPositiveButton(R.string.assign, (dialogInterface, i) -> {
                            // The dialog can outlive the activity's usable state, so that state is
                            // checked again when Assign is pressed.
                            if (!isFinishing() && !isDestroyed())
                                new AssignGroupDispatchTask(TaskOverviewActivity.this).execute(mFormDispatchId);
                        })
                        .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                            // do nothing - just close
                        })
                        .show();
            } else {
                // if a valid dispatch is present, start it
                if (mFormDispatchId > 0 && mFormDataSource != null && mFormDataSource.equals(FormDataSource.DISPATCH)) {
                    // Only a DISPATCH-source item with a positive id is started. The task finishes
                    // this activity whether or not the form loads.
                    new LoadFormDispatchByIdentifierTask(TaskOverviewActivity.this).execute(mFormDispatchId);
                } else {
                    finish();
                }
            }
        });

        mBtnTaskUnassign.setOnClickListener(view -> {
            if (isFinishing() || isDestroyed())
                return;

            // Without a user group id there is nothing to unassign, so the button only closes.
            if (mCurrentFormItem != null && !Utilities.stringIsBlank(mCurrentFormItem.getUserGroupUniqueId()))
                new UnassignGroupDispatchTask(this).execute(mFormDispatchId);
            else
                finish();
        });

        // if the current form item isn't null then populate labels, etc. based on it
        if (mCurrentFormItem != null) {
            if (!Utilities.stringIsBlank(mCurrentFormItem.getDispatchTitle()))
                txtTaskOverviewTitle.setText(mCurrentFormItem.getDispatchTitle());
            else
                txtTaskOverviewTitle.setText(R.string.details);
            if (!Utilities.stringIsBlank(mCurrentFormItem.getDispatchMessage()))
                txtTaskOverviewDescription.setText(mCurrentFormItem.getDispatchMessage());
            else
                txtTaskOverviewDescription.setVisibility(View.GONE);

            // set status button text and background color
            // the status button text comes from the "Workflow Status" field and its color is looked up
            // by status name for the current account, user and form
            if (!Utilities.stringIsBlank(mCurrentFormItem.getWorkflowStatus())) {
                int authenticatedUserAccountId = GlobalState.getInstance().getCurrentUserId();
                int authenticatedUserDefaultAccountId = GlobalState.getInstance().getCurrentAccountId();
                btnTaskOverviewStatus.setText(mCurrentFormItem.getWorkflowStatus());
                // Color.parseColor throws IllegalArgumentException for a string that is not a
                // colour such as "#RRGGBB", which would end onCreate with an exception.
                btnTaskOverviewStatus.setBackgroundColor(Color.parseColor(TasksUtils.getTaskStatusHexColorByStatusName(mCurrentFormItem.getWorkflowStatus(), authenticatedUserDefaultAccountId, authenticatedUserAccountId, mCurrentFormItem.getFormId())));
            } else {
                // no workflow status set so show a neutral gray button
                btnTaskOverviewStatus.setText(R.string.status_not_set);
                btnTaskOverviewStatus.setBackgroundColor(Color.parseColor("#555555"));
            }
            Priority priority = mCurrentFormItem.getPriority();
            if (priority != null) {
                btnTaskOverviewPriority.setText(priority.priorityNameLocalized());
                btnTaskOverviewPriority.setBackgroundColor(getResources().getColor(priority.priorityColor()));
            } else {
                btnTaskOverviewPriority.setText(R.string.priority_not_set);
                // A missing priority shows "not set" in the colour of Priority.NONE.
                btnTaskOverviewPriority.setBackgroundColor(getResources().getColor(Priority.NONE.priorityColor()));
            }
            if (!Utilities.stringIsBlank(mCurrentFormItem.getDueDate())) {
                // A leading minus marks an overdue task. For example, "-3" uses the overdue plural
                // for 3 and "2" uses the due plural for 2.
                String dueDays = Utilities.getDueDayCount(mCurrentFormItem.getDueDate());
                boolean dueDaysOverdue = false;
                if (dueDays.startsWith("-")) dueDaysOverdue = true;
                btnTaskOverviewDueDays.setText(getDueDaysText(dueDays, dueDaysOverdue));
                if (dueDaysOverdue)
                    btnTaskOverviewDueDays.setTextColor(getResources().getColor(R.color.formListDueDateOverdueText));
                else
                    btnTaskOverviewDueDays.setTextColor(getResources().getColor(R.color.black));
            } else {
                btnTaskOverviewDueDays.setText(R.string.due_days_not_set);
            }
            if (mCurrentFormItem.getLocation() != null) {
                // Without connectivity the map and route cannot load, so all navigation views are
                // hidden and the address carries a no-internet note on its own line.
                if (Utilities.deviceHasConnectivity()) {
                    txtTaskOverviewAddress.setText(mCurrentFormItem.getLocation().getAddress());
                    NestedSupportMapFragment mapFragment = (NestedSupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.container_map_task_overview_nav);
                    if (mapFragment != null) {
                        // Stops the scroll view from taking the map's touch events, so the map can
                        // be panned inside it.
                        mapFragment.setListener(() -> {
                            // Notify the scrollViews that you are disallowing the parents (including scrollers) from intercepting your events
                            taskOverviewScroller.requestDisallowInterceptTouchEvent(true);
                        });
                        // onMapReady runs once the map is available and starts the permission,
                        // location and route flow.
                        mapFragment.getMapAsync(this);
                    }
                } else {
                    imgStartNavIcon.setVisibility(View.GONE);
                    txtStartNavText.setVisibility(View.GONE);
                    mTxtTaskNavDuration.setVisibility(View.GONE);
                    mTxtTaskNavDistance.setVisibility(View.GONE);
                    containerMapView.setVisibility(View.GONE);
                    mBtnUpdate.setVisibility(View.GONE);
                    txtTaskOverviewAddress.setText(String.format("%s %s \n(%s)", getString(R.string.address), mCurrentFormItem.getLocation().getAddress(), getString(R.string.map_no_internet_no_display)));
                }
            } else {
                imgStartNavIcon.setVisibility(View.GONE);
                txtStartNavText.setVisibility(View.GONE);
                mTxtTaskNavDuration.setVisibility(View.GONE);
                mTxtTaskNavDistance.setVisibility(View.GONE);
                containerMapView.setVisibility(View.GONE);
                mBtnUpdate.setVisibility(View.GONE);
                // With no location at all, the navigation views are hidden and the address reads
                // "not set".
                txtTaskOverviewAddress.setText(String.format("%s %s", getString(R.string.address), getString(R.string.not_set)));
            }

            // populate image attachments
            // Scenario: 1 attachment - display as a square with maximum width/height 225 dp
            // Scenario: 2-3 attachments - side-by-side squares, each a third of the width after padding
            // Scenario: more than 3 attachments - show the first three and the "view all photos" link
            if (!Utilities.stringOrListIsEmpty(dispatchAttachmentList)) {
                // we have at least one dispatch attachment to display
                int dispatchAttachmentCount = dispatchAttachmentList.size();

                // determine desired image dimensions
                int desiredSquareSideSizePadding = (int) ImageUtils.convertDpToPixel(20);
                int desiredSquareSideSize = (int) ImageUtils.convertDpToPixel(225);
                // Example: if 20 dp converts to 52 px on a 1080 px wide screen, the remaining
                // width is 1028 px. Each of two or three squares then gets 1028 / 3 = 342 px. A
                // single attachment uses the 225 dp cap instead.
                int remainingWidthAfterPadding = Utilities.getScreenWidthPx(this) - desiredSquareSideSizePadding;

                if (dispatchAttachmentCount == 1) {
                    // if only one attachment is present then display it in the first image view
                    imgAttach1.setVisibility(View.VISIBLE);
                    // ImageView honours its max width and height only when adjustViewBounds is
                    // enabled.
                    imgAttach1.setMaxHeight(desiredSquareSideSize);
                    imgAttach1.setMaxWidth(desiredSquareSideSize);
                    imgAttach1.setImageBitmap(ImageUtils.decodeSampledBitmapFromPath(mediaKeyDirPath, dispatchAttachmentList.get(0).getMediaKey(), desiredSquareSideSize, desiredSquareSideSize));
                } else if (dispatchAttachmentCount > 1) {
                    // Two attachments use the same third-width squares as three; the third view is
                    // left untouched.
                    int defaultSquareSize = remainingWidthAfterPadding / 3;
                    imgAttach1.setVisibility(View.VISIBLE);
                    imgAttach1.setMaxHeight(defaultSquareSize);
                    imgAttach1.setMaxWidth(defaultSquareSize);
                    imgAttach1.setImageBitmap(ImageUtils.decodeSampledBitmapFromPath(mediaKeyDirPath, dispatchAttachmentList.get(0).getMediaKey(), defaultSquareSize, defaultSquareSize));

                    imgAttach2.setVisibility(View.VISIBLE);
                    imgAttach2.setMaxHeight(defaultSquareSize);
                    imgAttach2.setMaxWidth(defaultSquareSize);
                    imgAttach2.setImageBitmap(ImageUtils.decodeSampledBitmapFromPath(mediaKeyDirPath, dispatchAttachmentList.get(1).getMediaKey(), defaultSquareSize, defaultSquareSize));

                    if (dispatchAttachmentCount > 2) {
                        imgAttach3.setVisibility(View.VISIBLE);
                        imgAttach3.setMaxHeight(defaultSquareSize);
                        imgAttach3.setMaxWidth(defaultSquareSize);
                        imgAttach3.setImageBitmap(ImageUtils.decodeSampledBitmapFromPath(mediaKeyDirPath, dispatchAttachmentList.get(2).getMediaKey(), defaultSquareSize, defaultSquareSize));
                    }

                    // if more than 3 attachments are present then indicate "see all" is available
                    if (dispatchAttachmentCount > 3) {
                        // The link appears only beyond three attachments, since three are shown
                        // inline.
                        txtViewAllPhotos.setVisibility(View.VISIBLE);
                    }
                }
            }

            // populate project
            if (!Utilities.stringIsBlank(mCurrentFormItem.getProjectName())) {
                txtTaskOverviewProject.setText(mCurrentFormItem.getProjectName());
            } else {
                txtTaskOverviewProject.setText(R.string.not_set);
            }
        }
    }

    /**
     * Called from onCreate for a non-group dispatch with a user group id, and again after a
     * successful assignment. It does nothing unless both buttons are bound.
     */
    private void showStartFormAndUnassignButtons() {
        if (mBtnTaskAction != null && mBtnTaskUnassign != null) {
            mBtnTaskUnassign.setVisibility(View.VISIBLE);
            mBtnTaskAction.getLayoutParams().width = 0;
            mBtnTaskAction.setBackgroundColor(getResources().getColor(R.color.login_button_default));
            mBtnTaskAction.setText(R.string.start_form);
        }
    }

    /**
     * Turns a signed day-count string into a plural phrase using its absolute value. For example,
     * "-1" with overdue true gives the due_days_overdue form for 1. A string that is not an
     * integer falls back to the "not set" text.
     */
    private String getDueDaysText(String dueDays, boolean dueDaysOverdue) {
        String returnString = getString(R.string.due_days_not_set);
        try {
            // make sure we have a valid int
            int number = Integer.parseInt(dueDays);
            number = Math.abs(number);
            if (dueDaysOverdue) {
                return this.getResources().getQuantityString(R.plurals.due_days_overdue,
                        number, number);
            } else {
                return this.getResources().getQuantityString(R.plurals.due_days, number, number);
            }
        } catch(NumberFormatException e) {
            Utilities.logError(TAG, String.format("Unable to parse due days string: %s", dueDays));
        }
        return returnString;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle bundle) {
        Log.i(TAG, "=========== onSaveInstanceState ===============");
        // Only a FormDispatch is saved; a Form is not written and is recovered through the
        // onCreate fallbacks.
        if (mCurrentFormItem instanceof FormDispatch) {
            bundle.putParcelable("dispatch", (FormDispatch)mCurrentFormItem);
        }
        bundle.putInt("dispatchId", mFormDispatchId);
        // A null source is stored as null and reads back as null, the same as an intent without
        // that extra.
        bundle.putSerializable("formDataSource", mFormDataSource);
        bundle.putString("instanceId", mFormInstanceId);

        super.onSaveInstanceState(bundle);
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Requests the location permission and then renders the route to the task location.
     */
    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        // Kept for the Update button, which reruns the location lookup on this map.
        mGoogleMap = googleMap;

        // If the permission has to be requested here, the request is still pending while
        // getDeviceLocation runs, so this first render uses the default camera. Once the user
        // grants it, the Update button fetches the location and draws the route.
        getLocationPermission();
        getDeviceLocation(googleMap);
    }

    /**
     * Blocks the calling (background) thread until the Directions API replies, asking for the
     * route as of now. On any exception it logs the error, shows a dialog on the main thread if
     * the activity is still alive, and returns null.
     */
    private DirectionsResult getDirectionsDetails(String origin, String destination, TravelMode mode) {
        Instant now = Instant.now();
        DirectionsApiRequest request;
        try {
            request =
                    DirectionsApi.newRequest(GlobalState.getInstance().getGeoApiContext())
                            .mode(mode)
                            .origin(origin)
                            .destination(destination)
                            .departureTime(now);
            return request.await();
        } catch(Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("getDirectionsDetailsError: %s", e.getMessage()));
            // show an AlertDialog notifying the user that the route could not be retrieved
            runOnUiThread(() -> {
                AlertDialog routingErrorDialog = new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.routing_error)
                        .setMessage(R.string.routing_error_msg)
                        .setPositiveButton(R.string.ok, null)
                        .create();
                // The dialog is built first but shown only while the activity can still host it.
                if (!isFinishing() && !isDestroyed()) {
                    routingErrorDialog.show();
                }
            });
        }
        return null;
    }

    private void addMarkersToMap(DirectionsResult results, GoogleMap mMap) {
        // Only the first route and its first leg are used; with just an origin and a destination
        // and no waypoints, a route has one leg. The destination gets a red pin and the origin
        // gets a text label.
        mMap.addMarker(new MarkerOptions()
                .position(new LatLng(results.routes[0].legs[0].endLocation.lat, results.routes[0].legs[0].endLocation.lng))
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
        // label the starting point with a custom text icon
        IconGenerator iconFactory = new IconGenerator(this);
        iconFactory.setColor(getResources().getColor(R.color.whiteSlightlyTransparent));
        // Uses the anchor IconGenerator reports for the icon it just made, so the label points at
        // the start location.
        mMap.addMarker(new MarkerOptions().
                icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(getText(R.string.start)))).
                position(new LatLng(results.routes[0].legs[0].startLocation.lat, results.routes[0].legs[0].startLocation.lng)).
                anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV()));
    }

    // position the camera so that the whole route is visible
    private void positionCameraToRoute(DirectionsRoute route, GoogleMap mMap) {
        LatLng sw = new LatLng(route.bounds.southwest.lat, route.bounds.southwest.lng);
        LatLng ne = new LatLng(route.bounds.northeast.lat, route.bounds.northeast.lng);
        LatLngBounds bounds = new LatLngBounds(sw, ne);
        int padding = Math.round(ImageUtils.convertDpToPixel(30)); // offset from edges of the map in pixels
        // newLatLngBounds with padding needs the map view to be laid out, or moveCamera throws
        // IllegalStateException; this runs only after onMapReady. The 30 dp padding keeps the
        // route and markers off the edges.
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
    }

    private void addPolyline(DirectionsResult results, GoogleMap mMap) {
        // The overview polyline is an encoded, approximate path of the whole route;
        // PolyUtil.decode turns it into points.
        List<LatLng> decodedPath = PolyUtil.decode(results.routes[0].overviewPolyline.getEncodedPath());
        mMap.addPolyline(new PolylineOptions().addAll(decodedPath).color(getResources().getColor(R.color.navMapRoute)));
    }

    private String getRouteDistance(DirectionsResult results) {
        return results.routes[0].legs[0].distance.humanReadable;
    }

    private String getRouteDuration(DirectionsResult results) {
        return results.routes[0].legs[0].duration.humanReadable;
    }

    /**
     * The distance gets a trailing comma so the two labels read like "12.3 km, 15 mins".
     */
    private void populateDistanceAndDuration(DirectionsResult results) {
        // add in a comma to the distance
        mTxtTaskNavDistance.setText(String.format("%s,", getRouteDistance(results)));
        mTxtTaskNavDuration.setText(getRouteDuration(results));
    }

    /**
     * Prompts the user for permission to use the device location.
     */
    private void getLocationPermission() {
        /*
         * Request location permission, so that we can get the location of the
         * device. The result of the permission request is handled by a callback,
         * onRequestPermissionsResult.
         */
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
        } else {
            // Fine and coarse are requested together under one request code; the answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Handles the result of the request for location permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reset first so that any other request code, or a cancelled request with empty arrays,
        // leaves the permission marked as not granted.
        mLocationPermissionGranted = false;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only grantResults[0], the fine location result, is checked. Granting only
                    // approximate location therefore counts as denied and shows the warning.
                    mLocationPermissionGranted = true;
                } else {
                    // Show a warning alert indicating location data will not be provided to the map
                    // we have to mutate the resource so that it doesn't affect other instances.
                    Drawable iconDrawable = ContextCompat.getDrawable(this, R.drawable.location_disabled).mutate();
                    iconDrawable.setColorFilter(getResources().getColor(R.color.navigation_bar), PorterDuff.Mode.MULTIPLY);
                    new AlertDialog.Builder(this)
                            .setIcon(iconDrawable)
                            .setTitle(R.string.location_permissions_disabled)
                            .setMessage(R.string.location_permissions_disabled_msg)
                            .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                                // dismiss
                            })
                            .create().show();
                }
            }
    }

    /**
     * Gets the current location of the device, and renders the map.
     */
    private void getDeviceLocation(GoogleMap googleMap) {
        /*
         * Get the best and most recent location of the device, which may be null in rare
         * cases when a location is not available.
         */
        try {
            if (mLocationPermissionGranted) {
                Task<Location> locationResult = mFusedLocationProviderClient.getLastLocation();
                // A listener bound to this activity is removed when the activity stops, so
                // renderMap is not called on a stopped activity.
                locationResult.addOnCompleteListener(this, task -> {
                    // A successful task can still carry a null location when the device has none
                    // cached, and renderMap then falls back to the default camera. On failure the
                    // previous mLastKnownLocation is kept and rendered again.
                    if (task.isSuccessful()) {
                        // Set the map's camera position to the current location of the device
                        mLastKnownLocation = task.getResult();
                        renderMap(googleMap);
                    } else {
                        Utilities.logInfo(TAG, "Current location is null.");
                        Utilities.logError(TAG, String.format("getDeviceLocation - onComplete non-location Reason: %s", task.getException() != null ? task.getException().getMessage() : "Unknown"));
                        renderMap(googleMap);
                    }
                });
            } else {
                // location permission not granted, so render the map without fetching a new location
                renderMap(googleMap);
            }
        } catch (SecurityException e) {
            // If the permission is revoked after the check, getLastLocation throws and no render
            // happens. The Update button, already hidden by its click handler, then stays hidden.
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("getDeviceLocation - Exception: %s", e.getMessage()));
        }
    }

    private void renderMap(GoogleMap googleMap) {
        // A route needs both a device location and an address location; otherwise the camera
        // centres on the default position with no markers. The origin is built with %s, which uses
        // Double.toString, so the decimal separator is always a dot whatever the device locale.
        if (mLastKnownLocation != null && MappingUtils.formHasAddressLocation(mCurrentFormItem)) {
            // if Location service is available, draw route from current location to marker
            String currentLocation = String.format("%s,%s", mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
            String addressOrLatLng = mCurrentFormItem.getLocation().getAddress();
            // Each coordinate needs a decimal point, so "Lat: 37 Lng: -122" does not match. find()
            // accepts the pattern anywhere in the address text.
            String regexStr = "Lat:\\s*-?\\d+\\.\\d+\\s*Lng:\\s*-?\\d+\\.\\d+";
            Pattern pattern = Pattern.compile(regexStr);
            // the user picked a location on a map and we have the lat/long and default address 'Lat: xx.xx Lng: yy.yy'
            if (addressOrLatLng != null && pattern.matcher(addressOrLatLng).find()) {
                // When the address is only the "Lat: x.x Lng: y.y" placeholder, the stored
                // coordinates are sent instead. For example, "Lat: 37.77 Lng: -122.41" with stored
                // 37.77 and -122.41 becomes "37.77,-122.41". If either stored value is missing,
                // the placeholder text itself is sent as the destination.
                if (mCurrentFormItem.getLocation().getLatitude() != null && mCurrentFormItem.getLocation().getLongitude() != null) {
                    addressOrLatLng = String.format("%s,%s", mCurrentFormItem.getLocation().getLatitude(), mCurrentFormItem.getLocation().getLongitude());
                }
            }
            // getDirectionsDetails blocks until the Directions API replies, so it runs off the main
            // thread; it returns null on any failure, after it has already shown the routing error
            // dialog. In that case nothing is drawn, and the distance and duration labels keep
            // their layout text.
            String destination = addressOrLatLng;
            new Thread(() -> {
                DirectionsResult directionsResult = getDirectionsDetails(currentLocation, destination, TravelMode.DRIVING);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    if (directionsResult != null && directionsResult.routes != null && directionsResult.routes.length > 0) {
                        populateDistanceAndDuration(directionsResult);
                        addPolyline(directionsResult, googleMap);
                        positionCameraToRoute(directionsResult.routes[0], googleMap);
                        addMarkersToMap(directionsResult, googleMap);
                    }
                    // show the location update button after the route has loaded
                    mBtnUpdate.setVisibility(View.VISIBLE);
                });
            }).start();
            return;
        } else {
            // if we don't have a current location or an address then position the map at the default location
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(mDefaultLatLng));
        }
        // show the location update button after the map has loaded
        mBtnUpdate.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }

        // Returns true for every item, so the Up arrow closes the activity and no item reaches the
        // default handling.
        return true;
    }

    /**
     * Unassigns a group dispatch on the server, then marks it as a group dispatch again locally;
     * it requires a network connection. It holds the activity weakly so a running task does not
     * keep it alive, and every callback rechecks it.
     */
    private static class UnassignGroupDispatchTask extends AsyncTask<Object, String, Boolean> {
        private final static String TAG = "UnassignGroupDispatchTask";

        private final SharedProgressDialog sharedProgressDialog = SharedProgressDialog.getInstance();
        private final WeakReference<TaskOverviewActivity> activity;

        // captures the Dispatch ID
        private int mDispatchId;

        // captures whether the user is offline
        private boolean mIsOnline;

        UnassignGroupDispatchTask(TaskOverviewActivity context) { this.activity = new WeakReference<>(context); }

        @Override
        protected void onProgressUpdate(String... message) {
            if (activity.get() == null || activity.get().isFinishing() || activity.get().isDestroyed())
                return;

            sharedProgressDialog.updateProgressMessage(message[0]);
        }

        @Override
        protected void onPreExecute() {
            if (activity.get() == null || activity.get().isFinishing() || activity.get().isDestroyed()) return;

            sharedProgressDialog.showProgress(activity.get(), activity.get().getString(R.string.assigning_task));
        }

        @Override
        protected void onCancelled() {
            if (activity.get() == null || activity.get().isFinishing() || activity.get().isDestroyed()) return;
            sharedProgressDialog.hideProgress();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // check current context and return if activity is finishing
            if (activity.get() == null || activity.get().isFinishing() || activity.get().isDestroyed()) return false;

            boolean returnVal = false;
            try {
                // capture dispatch ID
                mDispatchId = (int)params[0];

                // check whether the device is offline
                mIsOnline = Utilities.isNetworkAvailable();

                // only attempt updating the dispatch if the user's device is online
                // otherwise return an error, which results in an alert telling them they must be online
                // to unassign the task
                if (mIsOnline) {
                    // Server first, then the local database. If the local update fails, the server
                    // assignment is restored and the exception lands in the catch below. The
                    // method then returns false and the error dialog is shown.
                    try {
                        // try to unassign the dispatch
                        GatekeeperApiClient.getInstance().groupDispatchUnAssign(mDispatchId);

                        // if we've made it here then the HTTP request was successful so now update local DB record
                        if (!LibraryUtils.formDispatchUpdateIsGroupDispatch(mDispatchId,true)) {
                            // yikes - there was a problem updating the isGroupDispatch value of the dispatch so
                            // re-assign the dispatch on the server to restore consistency between local SQL and server, then throw ISE
                            String errMsg = String.format("Error updating isGroupDispatch to true for dispatch ID %s", mDispatchId);

                            // we have a mismatch between server and locals so re-assign the dispatch on the server
                            GatekeeperApiClient.getInstance().groupDispatchAssign(mDispatchId);

                            throw new IllegalStateException(errMsg);
                        } else {
                            // we've updated the DB and the HTTP request was successful so set returnVal = true
                            // as in the dispatch was successfully unassigned

                            // mark the dispatch object in local memory as a group dispatch again
                            activity.get().mCurrentFormItem.setGroupDispatch(true);
                            // Keeps the in-memory item matching the database row.
                            returnVal = true;
                        }
                    } catch (Exception e) {
                        // Any failure here, including the restore call, is only logged, and the
                        // result stays false.
                        Utilities.logError(TAG, e.getMessage());
                    }
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("UnAssignGroupDispatchTask error: %s", e.getMessage()));
            }
            return returnVal;
        }

        @Override
        protected void onPostExecute(Boolean wasUnAssigned) {
            // check current context parent activity and return if it's finishing
            if (activity.get() == null || activity.get().isFinishing() || activity.get().isDestroyed()) return;

            // always call showProgress hide since it checks if it's even showing internally
            sharedProgressDialog.hideProgress();

            // Offline is reported first; mIsOnline is false both when the network check failed and
            // when it was never reached.
            if (!mIsOnline) {
                new AlertDialog.Builder(activity.get())
                        .setTitle(R.string.offline_or_no_network)
                        .setCancelable(false)
                        .setIcon(R.drawable.wifi_off_red)
                        .setMessage(R.string.tasks_group_assign_must_be_online)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            // dismiss - nothing else needed
                        })
                        .show();
            } else if (!wasUnAssigned) {
                // show an AlertDialog indicating that there was an error unassigning the task
                new AlertDialog.Builder(activity.get())
                        .setTitle(R.string.assignment_error)
                        .setCancelable(false)
                        .setMessage(R.string.tasks_group_unassign_error_msg)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            // dismiss - nothing else needed
                        })
                        .show();
            } else {
                // Only a successful unassign closes the overview.
                activity.get().finish();
            }
        }
    }

    /**
     * Loads the dispatch's Form in the background, marks it Started on the server if it has no
     * status yet, and opens it in FormActivity. It holds the activity weakly and rechecks it in
     * every callback.
     */
    private static class LoadFormDispatchByIdentifierTask extends AsyncTask<Object, String, Form> {
        private final static String TAG = "LoadFormDispatchByIdent";

        private final SharedProgressDialog sharedProgressDialog = SharedProgressDialog.getInstance();

        private final WeakReference<Activity> activity;

        LoadFormDispatchByIdentifierTask(Activity context) {
            this.activity = new WeakReference<>(context);
        }

        @Override
        protected void onProgressUpdate(String... message) {
            if (activity.get() == null || activity.get().isFinishing() || activity.get().isDestroyed())
                return;

            sharedProgressDialog.updateProgressMessage(message[0]);
        }

        @Override
        protected void onPreExecute() {
            if (activity.get() == null || activity.get().isFinishing() || activity.get().isDestroyed()) return;

            sharedProgressDialog.showProgress(activity.get(), activity.get().getString(R.string.loading_form_from_dispatch));
        }

        @Override
        protected void onCancelled() {
            if (activity.get() == null || activity.get().isFinishing() || activity.get().isDestroyed()) return;

            sharedProgressDialog.hideProgress();
        }

        @Override
        protected Form doInBackground(Object... params) {
            // The cast runs before the activity check; the caller passes an int, which is boxed
            // into params.
            int identifier = (int)params[0];

            // check current context and return if activity is finishing
            if (activity.get() == null || activity.get().isFinishing() || activity.get().isDestroyed()) return null;

            Form currentForm = null;
            try {
                LibraryUtils libraryUtils = new LibraryUtils();
                currentForm = libraryUtils.retrieveDispatchForm(identifier);

                // if current form isn't null and it has no Dispatch status then update its status to Started
                if (Utilities.isNetworkAvailable() && currentForm != null && Utilities.stringIsBlank(currentForm.getDispatchStatus())) {
                    // Runs only when online, and only for a form with a blank status. A failed
                    // status update is logged, but the form still opens with its local status
                    // unchanged.
                    try {
                        // Anonymous launches identify the dispatch by launch token instead of by
                        // user and dispatch id.
                        boolean isAnonymousDispatch = GlobalState.getInstance().isAnonDispatchLaunch();
                        // set the status of the dispatch to "Started"
                        if (isAnonymousDispatch) {
                            GatekeeperApiClient.getInstance().updateFormAnonDispatchStatus(GlobalState.getInstance().getLaunchToken(), "Started");
                        } else {
                            GatekeeperApiClient.getInstance().updateFormDispatchStatus(GlobalState.getInstance().getCurrentUserId(), currentForm.getDispatchId(), "Started");
                        }

                        // update the local variable
                        currentForm.setDispatchStatus("Started");

                        // since we Started the Form then make sure that it's isGroupDispatch value is false
                        currentForm.setGroupDispatch(false);
                    } catch(Exception e) {
                        Utilities.logError(TAG, e.getMessage());
                    }
                }

                // Stamped even when the status update failed. OffsetDateTime.toString gives
                // ISO-8601 text with the device's UTC offset.
                if (currentForm != null) {
                    // set the creation time stamp of the Form
                    currentForm.setCreationTimeStamp(OffsetDateTime.now().toString());
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("LoadFormDispatchByIdentifierTask error: %s", e.getMessage()));
                // Any failure yields null, which onPostExecute treats as "do not open a form".
                return null;
            }
            return currentForm;
        }

        @Override
        protected void onPostExecute(Form currentForm) {
            /*
              check current context and return if activity is finishing
              dismiss the progress dialog and launch the form
             */
            if (activity.get() == null || activity.get().isFinishing() || activity.get().isDestroyed()) return;

            // only launch the FormActivity if an actual Form is defined, otherwise don't do anything
            // but dismiss the progress dialog
            if (currentForm != null) {
                LibraryUtils libraryUtils = new LibraryUtils();
                // Runs before FormActivity is started; the intent itself carries no extras.
                libraryUtils.startFormDispatchInstance(currentForm, activity.get());
                Intent intent = new Intent(activity.get(), FormActivity.class);
                // always call showProgress hide since it checks if it's even showing internally
                sharedProgressDialog.hideProgress();
                // This activity finishes right after, in both branches.
                activity.get().startActivityForResult(intent, Constants.ACTIVITY_FORM_REQUEST_CODE);
            } else {
                // always call showProgress hide since it checks if it's even showing internally
                sharedProgressDialog.hideProgress();
            }

            // dismiss this parent activity regardless
            activity.get().finish();
        }
    }

    /**
     * Assigns a group dispatch to the current user; it requires a network connection. Outcomes in
     * order of precedence: offline, already taken by someone else (HTTP 409), assigned, other
     * error.
     */
    private static class AssignGroupDispatchTask extends AsyncTask<Object, String, Boolean> {
        private final static String TAG = "AssignGroupDispatchTask";

        private final SharedProgressDialog sharedProgressDialog = SharedProgressDialog.getInstance();
        private final WeakReference<TaskOverviewActivity> activity;

        // captures the Dispatch ID
        private int mDispatchId;

        // captures whether the task was already assigned
        private boolean mIsAlreadyAssigned;

        // captures whether the user is offline
        private boolean mIsOnline;

        AssignGroupDispatchTask(TaskOverviewActivity context) {
            this.activity = new WeakReference<>(context);
        }

        @Override
        protected void onProgressUpdate(String... message) {
            if (activity.get() == null || activity.get().isFinishing() || activity.get().isDestroyed())
                return;

            sharedProgressDialog.updateProgressMessage(message[0]);
        }

        @Override
        protected void onPreExecute() {
            if (activity.get() == null || activity.get().isFinishing() || activity.get().isDestroyed()) return;

            sharedProgressDialog.showProgress(activity.get(), activity.get().getString(R.string.assigning_task));
        }

        @Override
        protected void onCancelled() {
            if (activity.get() == null || activity.get().isFinishing() || activity.get().isDestroyed()) return;
            sharedProgressDialog.hideProgress();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // check current context and return if activity is finishing
            if (activity.get() == null || activity.get().isFinishing() || activity.get().isDestroyed()) return false;

            boolean returnVal = false;
            try {
                // capture dispatch ID
                mDispatchId = (int)params[0];

                // check whether the device is offline
                mIsOnline = Utilities.isNetworkAvailable();

                // only attempt updating the dispatch if the user's device is online.
                // Otherwise return an error, which results in an alert telling them
                // they must be online to assign the task to themselves.
                if (mIsOnline) {
                    // Mirrors the unassign flow: assign on the server, then set isGroupDispatch to
                    // false locally. If the local update fails, the server assignment is undone
                    // and the exception ends in one of the catches below.
                    try {
                        // try to assign dispatch to current user
                        GatekeeperApiClient.getInstance().groupDispatchAssign(mDispatchId);

                        // if we've made it here then the HTTP request was successful so now update local DB record
                        if (!LibraryUtils.formDispatchUpdateIsGroupDispatch(mDispatchId, false)) {
                            // yikes - there was a problem updating the isGroupDispatch value of the dispatch so throw IST
                            // so that we unassign the dispatch off the server to restore consistency between local SQL and server
                            String errMsg = String.format("Error updating isGroupDispatch for dispatch ID %s", mDispatchId);

                            // we have a mismatch between server and locals so unAssign the dispatch from the server
                            GatekeeperApiClient.getInstance().groupDispatchUnAssign(mDispatchId);

                            throw new IllegalStateException(errMsg);
                        } else {
                            // we've updated the DB and the HTTP request was successful so set returnVal = true
                            // as in the dispatch was successfully assigned

                            // change isGroupDispatch to false on the dispatch object serialized in local memory
                            activity.get().mCurrentFormItem.setGroupDispatch(false);
                            // Keeps the in-memory item in sync, so the next tap on the action
                            // button starts the form instead of offering Assign again.
                            returnVal = true;
                        }
                    } catch (GatekeeperException e) {
                        // check if we received an HTTP 409 response indicating that the dispatch was recently assigned
                        if (e.getStatusCode() == 409) {
                            // A 409 is the only case reported as already assigned, and it is not
                            // logged as an error.
                            mIsAlreadyAssigned = true;
                        } else {
                            Utilities.logError(TAG, e.getMessage());
                        }
                    } catch (Exception e) {
                        Utilities.logError(TAG, e.getMessage());
                    }
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("AssignGroupDispatchTask error: %s", e.getMessage()));
            }
            return returnVal;
        }

        @Override
        protected void onPostExecute(Boolean wasAssigned) {
            // check current context and return if activity is finishing or destroyed
            if (activity.get() == null || activity.get().isFinishing() || activity.get().isDestroyed()) return;

            // always call showProgress hide since it checks if it's even showing internally
            sharedProgressDialog.hideProgress();

            // Checked first because mIsOnline is false whenever the network step was not reached.
            if (!mIsOnline) {
                new AlertDialog.Builder(activity.get())
                        .setTitle(R.string.offline_or_no_network)
                        .setCancelable(false)
                        .setIcon(R.drawable.wifi_off_red)
                        .setMessage(R.string.tasks_group_assign_must_be_online)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            // dismiss - nothing else needed
                        })
                        .show();
            } else if (mIsAlreadyAssigned) {
                // show an AlertDialog indicating that the task has already been assigned to a user
                new AlertDialog.Builder(activity.get())
                        .setTitle(R.string.task_already_assigned)
                        .setCancelable(false)
                        .setMessage(R.string.task_recently_assigned_msg)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            // The activity may be gone by the time OK is pressed.
                            if (activity.get() != null && !activity.get().isFinishing() && !activity.get().isDestroyed())
                                activity.get().finish();
                        })
                        .show();
            } else if (wasAssigned) {
                // now show the task and unassign buttons
                activity.get().showStartFormAndUnassignButtons();
            } else {
                // show a generic error to the user telling them there was an error assigning the task
                new AlertDialog.Builder(activity.get())
                        .setTitle(R.string.assignment_error)
                        .setCancelable(false)
                        .setMessage(R.string.tasks_group_assign_error_msg)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            // dismiss - nothing else needed
                        })
                        .show();
            }
        }
    }
}
