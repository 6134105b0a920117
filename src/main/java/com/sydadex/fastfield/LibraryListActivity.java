/*
 * Main list screen that hosts the list fragment and routes the user to a detail view picked by a
 * menu position stored in GlobalState. When the layout has a detail container, detail fragments
 * are swapped into it and the bottom navigation menu changes with the position; otherwise
 * LibraryDetailActivity is started instead. onResume works out the position, calls onItemSelected,
 * and then checkRemoteOpen consumes any launch token and flags left in GlobalState to open a form,
 * dispatch or group task. An optional check-in/out card posts user asset-tracking events through
 * WorkManager, using the latest location. Nested AsyncTasks hold weak references to the activity
 * and report back through its shared progressDialog.
 */
package com.sydadex.fastfield;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.loadingindicator.LoadingIndicator;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sydadex.fastfield.adapters.CollapsableAdapter;
import com.sydadex.fastfield.data.AssetTrackingRepository;
import com.sydadex.fastfield.data.AssetTrackingRepositoryJava;
import com.sydadex.fastfield.data.CustomMenu;
import com.sydadex.fastfield.dialog.LocationsMapDialog;
import com.sydadex.fastfield.enums.FormDataSource;
import com.sydadex.fastfield.enums.UserCheckInStatus;
import com.sydadex.fastfield.fieldmodels.DataPostOverride;
import com.sydadex.fastfield.fieldmodels.FloatingUserAccount;
import com.sydadex.fastfield.fieldmodels.FloatingUserSwitchResult;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.model.MapDetail;
import com.sydadex.fastfield.model.MapDetailContainer;
import com.sydadex.fastfield.model.assettracker.AssetEvent;
import com.sydadex.fastfield.model.assettracker.AssetEventType;
import com.sydadex.fastfield.model.assettracker.AssetLocation;
import com.sydadex.fastfield.model.assettracker.AssetType;
import com.sydadex.fastfield.ui.ViewExtensions;
import com.sydadex.fastfield.utility.AssetTrackingUtils;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.LocationBreadcrumbManager;
import com.sydadex.fastfield.utility.LocationLiveData;
import com.sydadex.fastfield.utility.TaskProgressDialog;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.workmanager.AssetEventWorker;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.time.Instant;
import java.time.OffsetDateTime;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kotlinx.coroutines.CoroutineScope;

public class LibraryListActivity extends AppCompatActivity implements LibraryListFragment.Callbacks,
        AccountSelectorDialogFragment.FloatingUserSelectorDialogListener, OfflineToggleListener {
    private final static String TAG = "LibraryListActivity";
    /**
     * Set to true in onStart when both the detail container and the toolbar are found. onResume,
     * onItemSelected and setDetailFragmentContainer branch on it between swapping fragments in
     * place and starting LibraryDetailActivity.
     */
    private boolean mTwoPane;
    /**
     * Filled from GlobalState in onCreate only while still null; it is read there for the
     * per-account check-in/out switch.
     */
    private SharedPreferences mPreferences;
    private BottomNavigationView mBottomNavigationView;
    /**
     * Replaced with a new instance on each two-pane call of setDetailFragmentContainer. The nav
     * handlers cast its list adapter to MapDetailContainer or CollapsableAdapter depending on the
     * menu that is showing.
     */
    LibraryDetailFragment mLibraryDetailFragment;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the activity. It is handed to TaskProgressDialog together with this activity.
     */
    private final Handler progressHandler = new Handler();
    /**
     * Shared by this activity and every nested task that shows progress; the tasks reach it
     * through their weak activity reference, and onDestroy hides it.
     */
    private final TaskProgressDialog progressDialog = new TaskProgressDialog(progressHandler, this);

    /**
     * Created in onCreate only when GlobalState reports that check-in/out tracking is on.
     * doAssetTrackingUserEvent reads its latest value, and onRequestPermissionsResult restarts its
     * updates.
     */
    private LocationLiveData locationLiveData;
    /**
     * Latest known check-in or check-out event. It is passed to createAssetEvent as the prior
     * event and kept unchanged when only a break event updates the card.
     */
    private AssetEvent mostRecentCheckInOutEvent;
    private AssetEvent mostRecentBreakEvent;
    /**
     * Decides at tap time whether the main button posts CHECK_IN or CHECK_OUT; it starts false,
     * and updateCheckInOutUIElements keeps it in step with the latest event.
     */
    private boolean isCheckedIn;
    private boolean isOnBreak;
    private TextView txtCheckInOutStatus;
    private MaterialButton btnCheckInOut;
    private MaterialButton btnStartBreak;
    private MaterialButton btnEndBreak;
    /**
     * The spinner and the button row below are only assigned in setupCheckInOut. Until then
     * showCheckInLoadingIndicator leaves both alone, so calling it without the card does nothing.
     */
    private LoadingIndicator loadingIndicator;
    private LinearLayout checkInOutButtonLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalState globalState = GlobalState.getInstance();
        // The preferences are fetched from GlobalState only when none are set yet, so an instance
        // already present is kept.
        if (this.mPreferences == null) {
            this.mPreferences = globalState.getSharedPreferences();
        }
        // Edge-to-edge drawing lets content sit under the system bars; the inset listeners below
        // add back the padding and height that the views need.
        WindowCompat.enableEdgeToEdge(getWindow());
        // The light-navigation-bar flag exists from API 26, so newer devices get a transparent bar
        // with dark icons while older ones get a plain black bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            getWindow().setNavigationBarColor(Color.BLACK);
        }
        setContentView(R.layout.activity_library_list);

        // Only horizontal padding is taken from the system bar and cutout insets; top and bottom
        // stay 0. Returning CONSUMED stops the list's children from applying the same insets
        // again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.library_list), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout()
            );
            v.setPadding(insets.left, 0, insets.right, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        if (globalState.isTrackCheckInOut()) {
            // The observer body is empty on purpose: observing with this activity as lifecycle
            // owner keeps the LiveData active, and the value is read later with getValue() when a
            // check-in/out button is tapped.
            locationLiveData = new LocationLiveData(this);
            // If the check-in/out feature is enabled, observe right away so location data is collected
            // from the first main activity the user reaches.
            locationLiveData.observe(this, location -> {
            });
        }

        // The card is shown only when a per-account preference is set, separate from the
        // GlobalState flag checked above. The key is the account id followed by
        // "_trackCheckInOut", e.g. account 42 reads "42_trackCheckInOut", defaulting to false.
        boolean trackCheckInOut = this.mPreferences.getBoolean(String.format("%s%s", globalState.getCurrentAccountId(), "_trackCheckInOut"), false);
        if (trackCheckInOut) {
            setupCheckInOut();
        }

        Log.i(TAG, String.format("onCreate: Start %s", Instant.now()));
        // The bottom navigation must be wired here, before onResume, because
        // onOfflineToggleComplete and onItemSelected dereference mBottomNavigationView.
        setupNavMenu();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, String.format("onStart: Start %s", Instant.now()));
        Toolbar barTop = findViewById(R.id.library_list_toolbar);
        // Two-pane mode is recognised purely by the detail container and the toolbar both being
        // present in the inflated layout.
        if ((findViewById(R.id.library_detail_container) != null) && (barTop != null)) {
            mTwoPane = true;
            // Positions 0 to 6 map to a toolbar title; any other stored position leaves the title
            // as it was.
            switch (GlobalState.getInstance().getMenuSelectedPosition()) {
                case 0:
                    barTop.setTitle(R.string.inbox);
                    break;
                case 1:
                    barTop.setTitle(R.string.libraries);
                    break;
                case 2:
                    barTop.setTitle(R.string.all_forms);
                    break;
                case 3:
                    barTop.setTitle(R.string.in_progress);
                    break;
                case 4:
                    barTop.setTitle(R.string.ready_to_sync);
                    break;
                case 5:
                    barTop.setTitle(R.string.submitted);
                    break;
                case 6:
                    barTop.setTitle(R.string.kiosk_mode);
                    break;
            }
            // The GlobalState copy of the flag is what the bottom-nav listener checks before
            // handling the map, delete-all and expand/collapse items.
            GlobalState.getInstance().setTwoPane(true);
            // In two-pane mode, list items should be given the 'activated' state when touched.
            LibraryListFragment fragment = (LibraryListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.library_list);
            // The list fragment may not be attached yet, in which case activate-on-click is simply
            // not set.
            if (fragment != null) {
                fragment.setActivateOnItemClick(true);
            }
        } else {
            GlobalState.getInstance().setTwoPane(false);
        }
        if (barTop != null) {
            barTop.setTitle("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, String.format("onResume: Start %s", Instant.now()));
        // Refreshes the online/offline nav item from the stored offline flag; when online, this
        // also triggers session-timeout handling if the Gatekeeper session is no longer valid.
        onOfflineToggleComplete(GlobalState.getInstance().isWorkOffline());

        // Clear the current form instance unless the intent asks to continue it.
        if (!getIntent().getBooleanExtra("continueCurrentForm", false)) {
            // checkRemoteOpen reads the same extra later in this resume and removes it once it has
            // reopened the form.
            GlobalState.getInstance().currentForm = null;
        }

        // The toolbar is set as the support action bar on every resume rather than once in
        // onCreate.
        setSupportActionBar(findViewById(R.id.library_list_toolbar));

        // The status-bar protection view is sized to the top status-bar inset. The insets are
        // returned unconsumed so other listeners still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.library_list_status_bar_protection), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = insets.top;
            v.setLayoutParams(params);
            return windowInsets;
        });
        int selectedPosition;

        // In two-pane mode the stored position is recomputed and the detail pane is filled here.
        // In single-pane mode only the position is set and a refresh task runs.
        if (mTwoPane) {
            selectedPosition = GlobalState.getInstance().getMenuSelectedPosition();
            // Positions of 10 and above are custom menus, and onItemSelected would reopen their
            // dialog or link. Resetting to 2 prevents that from happening again on every resume.
            if (selectedPosition >= 10) {
                selectedPosition = 2;  // force to Show All Forms mode
            }
            // Positions 0, 1, 2, 3, 6, 7, 8 and 9 are recomputed from counts and flags below.
            // Position 9 is in this group, so a stored account-switcher selection becomes a list
            // position instead of reopening the switcher. Positions 4 and 5 are reselected
            // unchanged.
            switch (selectedPosition) {
                case 0:  // Inbox
                case 1:  // Library groups
                case 2:  // Library forms
                case 3:  // Forms in progress
                case 6:  // Kiosk Forms
                case 7:
                case 8:
                case 9:
                    Log.i(TAG, String.format("onPostResume: calling retrieveFormDispatchCount %s", Instant.now()));
                    // The dispatch count is only used to decide whether a stored Inbox selection
                    // should stay on the Inbox.
                    long formDispatchCount = LibraryUtils.retrieveFormDispatchCountForUser();
                    Log.i(TAG, String.format("onPostResume: returned from retrieveFormDispatchCount %s", Instant.now()));
                    // The Inbox is chosen only when a dispatch launch, reference launch or
                    // open-in-box request is pending, or when position 0 is stored and dispatches
                    // exist, and never when the Inbox menu is hidden. E.g. position 0 with 3
                    // dispatches and no flags gives 0, while position 0 with no dispatches falls
                    // through to the forms choice.
                    if ((!GlobalState.getInstance().isDispatchLaunch() && !GlobalState.getInstance().isDispatchRefLaunch() && !GlobalState.getInstance().isOpenInBox() &&
                            ((selectedPosition != 0) || (formDispatchCount <= 0))) ||
                            GlobalState.getInstance().isInBoxMenuHidden()) {
                        Log.i(TAG, String.format("onPostResume: calling retrieveFormInstanceCountByStatus %s", Instant.now()));
                        long formsInProgressCount = LibraryUtils.retrieveFormInstanceCountByStatus(this, FormStatus.IN_PROGRESS);
                        Log.i(TAG, String.format("onPostResume: returned from retrieveFormInstanceCountByStatus %s", Instant.now()));
                        // Fallback order: In Progress only if it was the stored choice and has
                        // instances, then All Forms unless hidden, then Libraries unless hidden,
                        // and finally In Progress. E.g. position 3 with no in-progress forms and
                        // the forms menu visible ends on 2.
                        if ((selectedPosition == 3) && (formsInProgressCount > 0)) {
                            GlobalState.getInstance().setMenuSelectedPosition(3);
                        } else {
                            if (!GlobalState.getInstance().isFormsMenuHidden()) {
                                GlobalState.getInstance().setMenuSelectedPosition(2);
                            } else {
                                if (!GlobalState.getInstance().isLibraryMenuHidden()) {
                                    GlobalState.getInstance().setMenuSelectedPosition(1);
                                } else {
                                    GlobalState.getInstance().setMenuSelectedPosition(3);
                                }
                            }
                        }
                    } else {
                        GlobalState.getInstance().setMenuSelectedPosition(0);
                    }
                    // The recomputed position, not the stored one, drives the detail pane and
                    // bottom menu.
                    onItemSelected(GlobalState.getInstance().getMenuSelectedPosition());
                    break;
                default:
                    onItemSelected(GlobalState.getInstance().getMenuSelectedPosition());
                    break;
            }

            // An open-in-box request was already routed to the Inbox above unless that menu is
            // hidden, so checkRemoteOpen is skipped and the open-in-box flag is left set.
            if (!GlobalState.getInstance().isOpenInBox()) {
                checkRemoteOpen();
            }
        } else {
            // Single-pane mode
            long formsInProgressCount = LibraryUtils.retrieveFormInstanceCountByStatus(this, FormStatus.IN_PROGRESS);
            // Single pane opens on In Progress when at least one in-progress instance exists,
            // otherwise on All Forms; no detail screen is started from here.
            if (formsInProgressCount > 0) {
                GlobalState.getInstance().setMenuSelectedPosition(3);
            } else {
                GlobalState.getInstance().setMenuSelectedPosition(2);
            }
            // The refresh task receives the shared progress dialog so it can show progress while
            // the list reloads.
            if (!this.isFinishing()) {
                // Do not consume CPU cycles performing this task if the activity is in the process of finishing
                new LibraryListFragmentRefreshTask(this, progressDialog).execute();
            }
            // Unlike two-pane mode, single-pane mode always runs checkRemoteOpen, including for
            // open-in-box requests.
            checkRemoteOpen();
        }

        LocationBreadcrumbManager.initialize();
        Log.i(TAG, String.format("onResume: Done. %s", Instant.now()));
    }

    private void setupNavMenu() {
        this.mBottomNavigationView = findViewById(R.id.library_bottom_navigation);

        // Disable icon tinting - show icons in their default colors
        mBottomNavigationView.setItemIconTintList(null);

        // Every branch returns true, so the bottom navigation always shows the tapped item as
        // selected.
        mBottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.menu_nav_item_settings) {
                // With password-protected settings the user is authenticated before
                // SettingsActivity opens; otherwise it opens directly.
                if (GlobalState.getInstance().isPasswordProtectSettings()) {
                    Utilities.authenticateAndStartSettingsActivity(this);
                } else {  // if there is no password, enter settings
                    Intent settingsIntent = new Intent(this, SettingsActivity.class);
                    startActivity(settingsIntent);
                }
                return true;
            }
            if (itemId == R.id.menu_nav_item_online_offline) {
                // Requests the opposite of the current offline flag; this activity is passed as
                // the OfflineToggleListener, so onOfflineToggleComplete updates the icon when the
                // toggle finishes.
                LibraryUtils.toggleOfflineMode(this, this.mLibraryDetailFragment, !GlobalState.getInstance().isWorkOffline(), this);
                return true;
            }
            if (itemId == R.id.menu_nav_item_logout) {
                Utilities.logout(this);
                return true;
            }
            // The map, delete-all and expand/collapse items come from menus that onItemSelected
            // inflates only in two-pane mode, so they are handled only then.
            if (GlobalState.getInstance().isTwoPane()) {
                if (itemId == R.id.menu_nav_inbox_item_map) {
                    if (this.mLibraryDetailFragment != null) {
                        if (!this.isFinishing() && (this.mLibraryDetailFragment.getListAdapter() != null)) {  // Verify that we are still active at time of selection and that the adapter has been configured
                            // The cast relies on the detail fragment's adapter implementing
                            // MapDetailContainer; the map dialog receives that adapter's location
                            // list.
                            MapDetailContainer dispatchList = (MapDetailContainer) this.mLibraryDetailFragment.getListAdapter();
                            List<MapDetail> mapList = dispatchList.getMapDetailList();

                            LocationsMapDialog mapDialog = new LocationsMapDialog(mapList);
                            mapDialog.show(getSupportFragmentManager(), "locationsMapDialog");
                        }
                    }
                    return true;
                } else if (itemId == R.id.menu_nav_submitted_item_delete_all) {
                    // Prompt and clear all Submitted items
                    AlertDialog alert = new AlertDialog.Builder(LibraryListActivity.this)
                            .setCancelable(false)
                            .setTitle(R.string.delete_all_submitted_forms_prompt)
                            .setMessage(R.string.delete_all_submitted_forms_confirm)
                            .setNegativeButton(R.string.cancel_uc, null)
                            .setPositiveButton(R.string.delete_uc, (dialog, which) -> {
                                // Deletion runs only after the user confirms, and the item is then
                                // disabled. onItemSelected(5) re-enables it only when submitted
                                // instances exist again.
                                LibraryDetailFragment detailFragment = LibraryListActivity.this.mLibraryDetailFragment;
                                detailFragment.deleteAllSubmittedForms();
                                item.setEnabled(false);
                            })
                            .show();
                    return true;
                } else if (itemId == R.id.menu_nav_item_expand_collapse) {
                    // The new compact state is the inverse of the adapter's current one; with no
                    // detail fragment or adapter nothing happens.
                    CollapsableAdapter adapter = (this.mLibraryDetailFragment != null) ? (CollapsableAdapter) this.mLibraryDetailFragment.getListAdapter() : null;
                    if (adapter != null) {
                        LibraryUtils.toggleListExpandContract(mLibraryDetailFragment, mLibraryDetailFragment.getListAdapter(), item, !adapter.isCompactView());
                    }
                    return true;
                }
            }
            return true;
        });
    }

    /**
     * Set up the check in out buttons for the asset tracking feature.
     */
    private void setupCheckInOut() {
        // Perform all UI actions first:
        // - Show the Check In/Out card
        // - Set up each of the buttons to trigger the corresponding asset tracking event.
        CardView checkInOutLayout = this.findViewById(R.id.library_list_card_view);
        // The card is made visible before the lookups start, and every view below is null-checked
        // in case the layout lacks it.
        if (checkInOutLayout != null) {
            checkInOutLayout.setVisibility(View.VISIBLE);
        }
        this.btnCheckInOut = this.findViewById(R.id.btn_check_in_out);
        if (btnCheckInOut != null) {
            btnCheckInOut.setOnClickListener(view -> {
                // The direction is read when the button is tapped, not when the listener is made.
                // The button row stays hidden behind the spinner until the lookups finish, so the
                // initial false is not used for a tap before then.
                AssetEventType eventType = this.isCheckedIn ? AssetEventType.CHECK_OUT : AssetEventType.CHECK_IN;
                doAssetTrackingUserEvent(eventType);
            });
        }
        this.txtCheckInOutStatus = this.findViewById(R.id.txt_check_in_out_status);
        if (txtCheckInOutStatus != null) {
            // Until the lookups below finish, the card shows the checked-out state as its default.
            txtCheckInOutStatus.setText(R.string.checked_out);
            ViewExtensions.setUserCheckInStatusStyle(txtCheckInOutStatus, UserCheckInStatus.CHECKED_OUT);
        }
        this.btnStartBreak = this.findViewById(R.id.btn_start_break);
        if (btnStartBreak != null) {
            btnStartBreak.setOnClickListener(view -> doAssetTrackingUserEvent(AssetEventType.BREAK_START));
        }
        this.btnEndBreak = this.findViewById(R.id.btn_end_break);
        if (btnEndBreak != null) {
            btnEndBreak.setOnClickListener(view -> doAssetTrackingUserEvent(AssetEventType.BREAK_END));
        }

        // UI elements must be set up above before the async lookups below are started.
        // Show the loading indicator so the user can't proceed until the initial local lookups are completed.
        this.loadingIndicator = this.findViewById(R.id.loading_check_in_out);
        this.checkInOutButtonLayout = this.findViewById(R.id.library_list_user_status_buttons);
        // The spinner stays up until a lookup callback or updateCheckInOutUIElements hides it,
        // which covers every success and error path below.
        showCheckInLoadingIndicator(true);

        AssetTrackingRepository assetTrackingRepository = AssetTrackingRepository.Companion.getInstance(this);
        AssetTrackingRepositoryJava repositoryJava = new AssetTrackingRepositoryJava(assetTrackingRepository);
        // Get user's most recent check-in and break events' status, and update UI states accordingly.
        String currentUserGuid = GlobalState.getInstance().getCurrentUserUniqueId();

        // The break lookup runs only after a check-in/out event is found; with no such event the
        // card keeps its checked-out default and only the spinner is hidden.
        repositoryJava.getMostRecentCheckInOutEvent(currentUserGuid, new AssetTrackingRepositoryJava.Callback<AssetEvent>() {
            @Override
            public void onSuccess(@Nullable AssetEvent checkInOutEvent) {
                if (checkInOutEvent != null) {
                    repositoryJava.getMostRecentBreakEvent(currentUserGuid, new AssetTrackingRepositoryJava.Callback<AssetEvent>() {
                        @Override
                        public void onSuccess(@Nullable AssetEvent breakEvent) {
                            // Both events reach the UI together, so the card is never drawn from a
                            // break event without its matching check-in/out event.
                            updateCheckInOutUIElements(checkInOutEvent, breakEvent);
                        }
                        @Override
                        public void onError(@NonNull Exception e) {
                            showCheckInLoadingIndicator(false);
                            Utilities.logError(TAG, String.format("setupCheckInOut - getMostRecentBreakEvent onError: %s", e.getMessage()));
                        }
                    });
                } else {
                    showCheckInLoadingIndicator(false);
                }
            }

            @Override
            public void onError(@NonNull Exception e) {
                showCheckInLoadingIndicator(false);
                Utilities.logError(TAG, String.format("setupCheckInOut - getMostRecentCheckInOutEvent onError: %s", e.getMessage()));
            }
        });
    }

    /**
     * Requires a non-null check-in/out event, because its type is read first. It draws one of
     * three states: checked in and on break, checked in and working, or checked out.
     */
    private void updateCheckInOutUIElements(AssetEvent currentCheckInOutEvent, AssetEvent currentBreakEvent) {
        if (AssetEventType.CHECK_IN.equals(currentCheckInOutEvent.getEventType())) {
            // Checked in
            this.isCheckedIn = true;
            // Only a latest break event of type BREAK_START means on break; a BREAK_END or a
            // missing break event counts as working.
            if ((currentBreakEvent != null) && AssetEventType.BREAK_START.equals(currentBreakEvent.getEventType())) {
                // Currently on break
                this.isOnBreak = true;
                this.txtCheckInOutStatus.setText(R.string.on_break);
                ViewExtensions.setUserCheckInStatusStyle(txtCheckInOutStatus, UserCheckInStatus.ON_BREAK);
                this.btnCheckInOut.setText(R.string.check_out);

                // Set up button state for checked in and currently on break
                this.btnStartBreak.setVisibility(View.GONE);
                // While on break, only End Break is visible, so the user cannot check out or start
                // another break before ending it.
                this.btnCheckInOut.setVisibility(View.GONE);
                this.btnEndBreak.setVisibility(View.VISIBLE);
            } else {
                // Checked in but not currently on break
                this.isOnBreak = false;
                // The status line shows the check-in time formatted from the event's updatedAt
                // value.
                this.txtCheckInOutStatus.setText(this.getString(R.string.checked_in_at, AssetTrackingUtils.getCheckInTimeForDisplay(currentCheckInOutEvent.getUpdatedAt())));
                ViewExtensions.setUserCheckInStatusStyle(txtCheckInOutStatus, UserCheckInStatus.CHECKED_IN);
                this.btnCheckInOut.setText(R.string.check_out);

                // Set up button state for checked in but not currently on break
                this.btnStartBreak.setVisibility(View.VISIBLE);
                this.btnEndBreak.setVisibility(View.GONE);
                this.btnCheckInOut.setVisibility(View.VISIBLE);
            }
        } else {
            // User is not currently checked in
            this.isCheckedIn = false;
            // Set up button state for checked out
            this.txtCheckInOutStatus.setText(R.string.checked_out);
            // The checked-out branch hides both break buttons and relabels the main button as
            // Check In, but leaves isOnBreak and the main button's visibility as they were.
            ViewExtensions.setUserCheckInStatusStyle(txtCheckInOutStatus, UserCheckInStatus.CHECKED_OUT);
            this.btnCheckInOut.setText(R.string.check_in);
            this.btnStartBreak.setVisibility(View.GONE);
            this.btnEndBreak.setVisibility(View.GONE);
        }
        // Storing both events lets the next tap build its event against them. The spinner is
        // hidden last, after every view has its final state.
        this.mostRecentCheckInOutEvent = currentCheckInOutEvent;
        this.mostRecentBreakEvent = currentBreakEvent;
        showCheckInLoadingIndicator(false);
    }

    @Override
    public void onOfflineToggleComplete(boolean offlineActive) {
        // Every menu inflated into the bottom navigation must contain this item, since findItem's
        // result is used without a null check.
        MenuItem navOnlineOfflineMenuItem = this.mBottomNavigationView.getMenu().findItem(R.id.menu_nav_item_online_offline);
        // Offline shows the red icon and skips the session check; online shows the green icon and
        // hands an invalid Gatekeeper session to LibraryUtils.handleSessionTimeout.
        if (offlineActive) {
            navOnlineOfflineMenuItem.setIcon(R.drawable.wifi_off_red);
            navOnlineOfflineMenuItem.setTitle(R.string.offline);
        } else {
            GatekeeperApiClient apiClient = GatekeeperApiClient.getInstance();
            navOnlineOfflineMenuItem.setIcon(R.drawable.wifi_green);
            navOnlineOfflineMenuItem.setTitle(R.string.online);
            if (!apiClient.isSessionValid()) {
                LibraryUtils.handleSessionTimeout(this);
            }
        }
    }

    private void refreshOnOfflineIconState() {
        onOfflineToggleComplete(GlobalState.getInstance().isWorkOffline());
    }

    /**
     * Handles at most one pending launch request, checked in this priority: dispatch id, group
     * task, dispatch reference, open-form deep link, open in box, then continue the current form.
     * The launch flags are cleared at the end whichever branch ran.
     */
    private void checkRemoteOpen() {
        LibraryUtils libraryUtils = new LibraryUtils();
        boolean openInBox = false;

        String currUserName = GlobalState.getInstance().getCurrentUserName();
        boolean isCorrectUser = true;
        // A null target user name matches anyone. A different name only blocks the dispatch and
        // group-task branches; the reference and open-form branches do not check it.
        if ((GlobalState.getInstance().getNotificationTargetUserName() != null) && !GlobalState.getInstance().getNotificationTargetUserName().equalsIgnoreCase(currUserName)) {
            // The user who is currently logged in is not the user who is intended to receive this broadcast,
            // so dispatch and group task launches are not handled.
            isCorrectUser = false;
        }
        // First determine what type of remote open request this is and whether we need to continue with loading an in-progress form dispatch, a library form, a dispatch
        // by identifier, or just open up to the In Box dispatch list and attempt to sync and find the dispatch by reference identifier.
        // The first item will have priority above the latter.
        if (!Utilities.stringIsBlank(GlobalState.getInstance().getLaunchToken()) && GlobalState.getInstance().isDispatchLaunch() && isCorrectUser) {
            // Any exception in this branch, including a non-numeric token reaching
            // Integer.parseInt below, is caught, logged and ends the request without an alert.
            try {
                // See if we can find the current form in progress.  If so, run with it, otherwise we'll have to move up to finding dispatch by library form identifier
                String dispatchIdentifierStr = GlobalState.getInstance().getLaunchToken();
                // The flags and token are cleared before the lookup, so the request is consumed
                // even if the lookup fails.
                GlobalState.getInstance().setDispatchLaunch(false);
                GlobalState.getInstance().setDispatchRefLaunch(false);
                GlobalState.getInstance().setLaunchToken(null);
                // An in-progress instance for this dispatch is reopened directly under In Progress
                // rather than loading the dispatch again.
                if (libraryUtils.isFormDispatchInProgress(dispatchIdentifierStr)) {
                    // Load current in-progress dispatch form instance and open form
                    GlobalState.getInstance().setMenuSelectedPosition(3);  // set to In Progress state
                    GlobalState.getInstance().currentForm = LibraryUtils.retrieveFormInstanceForm(libraryUtils.getFormDispatchInProgressInstanceId(dispatchIdentifierStr));
                    if (GlobalState.getInstance().currentForm != null) {
                        Intent openFormIntent = new Intent(this, FormActivity.class);
                        startActivity(openFormIntent);
                    } else {
                        // Report that the form dispatch is in progress but dispatch was not found.
                        alertDispatchNotFound();
                    }
                } else {
                    GlobalState.getInstance().setMenuSelectedPosition(0);
                    LoadFormDispatchByIdentifierTask loadFormDispatchTask = new LoadFormDispatchByIdentifierTask(this);
                    // The task receives both the parsed id and the original token string; it uses
                    // the string for the anonymous status update.
                    loadFormDispatchTask.execute(Integer.parseInt(dispatchIdentifierStr), dispatchIdentifierStr);
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("checkRemoteOpen - dispatch launch error: %s", e.getMessage()));
            }
        } else if (!Utilities.stringIsBlank(GlobalState.getInstance().getLaunchToken()) && GlobalState.getInstance().isGroupTaskLaunch() && isCorrectUser) {
            try {
                // See if we can find the current form in progress.  If so, run with it, otherwise open the group task details
                String dispatchIdentifierStr = GlobalState.getInstance().getLaunchToken();
                // A token that fails to parse leaves 0. That skips the local lookup and ends in
                // the not-found alert. E.g. "57" not in the local database also gives the alert,
                // while a stored "57" opens TaskOverviewActivity with dispatchId 57.
                int groupTaskDispatchIdentifier = 0;
                try {
                    groupTaskDispatchIdentifier = Integer.parseInt(dispatchIdentifierStr);
                } catch (NumberFormatException e) {
                    Log.e(TAG, String.format("checkRemoteOpen, grouptask: Unable to parse dispatchId from launch token value: %s", dispatchIdentifierStr));
                }
                GlobalState.getInstance().setGroupTaskLaunch(false);
                GlobalState.getInstance().setLaunchToken(null);
                // As with dispatch launches, an in-progress instance takes priority over opening
                // the group task details.
                if (libraryUtils.isFormDispatchInProgress(dispatchIdentifierStr)) {
                    // Load current in-progress dispatch form instance and open form
                    GlobalState.getInstance().setMenuSelectedPosition(3);  // set to In Progress state
                    GlobalState.getInstance().currentForm = LibraryUtils.retrieveFormInstanceForm(libraryUtils.getFormDispatchInProgressInstanceId(dispatchIdentifierStr));
                    if (GlobalState.getInstance().currentForm != null) {
                        Intent openFormIntent = new Intent(this, FormActivity.class);
                        startActivity(openFormIntent);
                    } else {
                        // Report that the form dispatch is in progress but dispatch was not found.
                        alertDispatchNotFound();
                    }
                } else if ((groupTaskDispatchIdentifier > 0) && !LibraryUtils.dispatchExistsInLocalDb(groupTaskDispatchIdentifier)) {
                    // Group task is not in box
                    alertDispatchNotFound();
                } else {
                    GlobalState.getInstance().setMenuSelectedPosition(0);
                    // Setting openInBox keeps GlobalState's open-in-box flag from being cleared at
                    // the end of this method.
                    openInBox = true;
                    // Open Group Task details screen
                    if (groupTaskDispatchIdentifier > 0) {
                        // The overview screen receives the numeric dispatch id and
                        // FormDataSource.DISPATCH as extras.
                        Intent taskOverviewIntent = new Intent(this.getApplicationContext(), TaskOverviewActivity.class);
                        taskOverviewIntent.putExtra("dispatchId", groupTaskDispatchIdentifier);
                        taskOverviewIntent.putExtra("formDataSource", FormDataSource.DISPATCH);
                        startActivity(taskOverviewIntent);
                    } else {
                        // No valid dispatch identifier was given.
                        alertDispatchNotFound();
                    }
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("checkRemoteOpen - open dispatch error: %s", e.getMessage()));
            }
        } else if (!Utilities.stringIsBlank(GlobalState.getInstance().getLaunchToken()) && GlobalState.getInstance().isDispatchRefLaunch()) {
            try {
                // See if we can find the current form in progress.  If so, run with it, otherwise we'll have to search by reference identifier
                String dispatchIdentifierStr = GlobalState.getInstance().getLaunchToken();
                GlobalState.getInstance().setDispatchLaunch(false);
                GlobalState.getInstance().setDispatchRefLaunch(false);
                GlobalState.getInstance().setLaunchToken(null);
                // Reference launches look for an in-progress instance by reference id, using
                // separate LibraryUtils lookups from the numeric-id branch.
                if (libraryUtils.formDispatchInProgressRef(dispatchIdentifierStr)) {
                    // Load current in-progress dispatch form instance and open form
                    GlobalState.getInstance().setMenuSelectedPosition(3);  // set to In Progress state
                    GlobalState.getInstance().currentForm = LibraryUtils.retrieveFormInstanceForm(libraryUtils.getFormDispatchRefInProgressInstanceId(dispatchIdentifierStr));
                    if (GlobalState.getInstance().currentForm != null) {
                        Intent openFormIntent = new Intent(this, FormActivity.class);
                        startActivity(openFormIntent);
                    } else {
                        // Report that the form dispatch is in progress but dispatch was not found.
                        alertDispatchNotFound();
                    }
                } else {
                    // A reference launch without an in-progress instance selects the Inbox and
                    // searches for the dispatch in the background.
                    GlobalState.getInstance().setMenuSelectedPosition(0);
                    // Search by reference ID.
                    LoadFormDispatchByReferenceIdTask loadFormDispatchByReferenceIdTask = new LoadFormDispatchByReferenceIdTask(this);
                    loadFormDispatchByReferenceIdTask.execute(dispatchIdentifierStr);
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("checkRemoteOpen - ref launch: %s", e.getMessage()));
            }
        } else if (!Utilities.stringIsBlank(GlobalState.getInstance().getLaunchToken()) && GlobalState.getInstance().isOpenFormLaunch()) {
            try {
                // Deep link to open a form
                String formIdentifierStr = GlobalState.getInstance().getLaunchToken();
                GlobalState.getInstance().setOpenFormLaunch(false);
                GlobalState.getInstance().setLaunchToken(null);
                // The loading flag is set only while retrieveLibraryForm runs on this thread and
                // is cleared right after it returns.
                GlobalState.getInstance().setOpenFormLoading(true);  // flag that a form is being loaded

                // Launch form
                Form formForLaunch = libraryUtils.retrieveLibraryForm(Integer.parseInt(formIdentifierStr));
                GlobalState.getInstance().setOpenFormLoading(false);  // clear loading indication

                // Deep-link field values are dropped whether or not the form is found.
                if (GlobalState.getInstance().getDeepLinkOpenFormFields() != null) {
                    GlobalState.getInstance().setDeepLinkOpenFormFields(null);
                }

                // If the form is available, start a new instance and launch it.
                if (formForLaunch != null) {
                    // The new instance is stamped with the current time as an ISO-8601 offset
                    // date-time. FormActivity is started without a request code, so
                    // onActivityResult does not run its review check for it.
                    formForLaunch.setCreationTimeStamp(OffsetDateTime.now().toString());
                    LibraryUtils.startFormInstance(formForLaunch, this);
                    Intent openFormIntent = new Intent(this, FormActivity.class);
                    startActivity(openFormIntent);
                } else {
                    // Could not find form.
                    alertFormNotFound();
                }
            } catch (Exception e) {
                // A non-numeric token or a failed lookup also ends in the form-not-found alert.
                alertFormNotFound();
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("checkRemoteOpen - open form: %s", e.getMessage()));
            }
        } else if (GlobalState.getInstance().isOpenInBox()) {
            // Open-in-box selects the Inbox and fills the detail pane directly, or starts
            // LibraryDetailActivity in single-pane mode.
            GlobalState.getInstance().setMenuSelectedPosition(0);  // set to open to In Box list
            setDetailFragmentContainer(0);
        } else {
            // Continue the current form if requested and one is loaded
            if (getIntent().getBooleanExtra("continueCurrentForm",false) && (GlobalState.getInstance().currentForm != null)) {
                // The extra is removed so that a later checkRemoteOpen call does not return to the
                // form a second time.
                getIntent().removeExtra("continueCurrentForm");  // remove this, no more need for returning to form since we're doing so now.
                Intent continueFormIntent = new Intent(this, FormActivity.class);  // continue by returning to form from where you left off
                startActivity(continueFormIntent);
            }
        }
        // Finally, flag that the signal has been received and handled.  This is applied across all handles to ensure that the event is consumed no matter
        // which scenario has processed it.
        GlobalState.getInstance().setDispatchLaunch(false);
        GlobalState.getInstance().setDispatchRefLaunch(false);
        GlobalState.getInstance().setGroupTaskLaunch(false);
        // The open-form flag is cleared only inside its own branch, not here.
        if (!openInBox) {  // Keep the open-in-box flag when a group task is being opened from the In Box
            GlobalState.getInstance().setOpenInBox(false);
        }
        Log.i(TAG, String.format("startupPerformance - checkRemoteOpen: Complete; %s", System.currentTimeMillis()));
    }

    private void alertDispatchNotFound() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LibraryListActivity.this);
        builder.setTitle(R.string.dispatch_not_found);
        builder.setMessage(R.string.dispatch_not_found_msg);
        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            // message is dismissed since this is the only button
        });
        // The dialog is shown only while the activity is alive, because a dialog cannot attach its
        // window to a finishing or destroyed activity; task callbacks reach this method after
        // background work.
        if (!this.isFinishing() && !this.isDestroyed()) builder.show();
    }

    private void alertFormNotFound() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LibraryListActivity.this);
        builder.setTitle(R.string.form_not_found);
        builder.setMessage(R.string.form_requested_not_found_msg);
        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            // message is dismissed since this is the only button
        });
        if (!this.isFinishing() && !this.isDestroyed()) builder.show();
    }

    /**
     * Both modes pass the position under the same "menuCurrentSelection" key, as a fragment
     * argument or as an intent extra.
     */
    private void setDetailFragmentContainer(int menuPosition) {
        // In two-pane mode, show the detail view in this activity by
        // adding or replacing the detail fragment using a
        // fragment transaction.
        if (mTwoPane) {
            // A fresh detail fragment is created on every call, so mLibraryDetailFragment always
            // points at the one just committed.
            Bundle arguments = new Bundle();
            arguments.putInt("menuCurrentSelection", menuPosition);
            mLibraryDetailFragment = new LibraryDetailFragment();
            mLibraryDetailFragment.setArguments(arguments);
            // The refresh task below runs in two-pane mode after every replacement.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.library_detail_container, mLibraryDetailFragment)
                    .commit();
            if (!this.isFinishing()) {
                // Do not consume CPU cycles performing this task if the activity is in the process of finishing
                new LibraryListFragmentRefreshTask(this, progressDialog).execute();
            }
        } else {
            Intent detailIntent = new Intent(this, LibraryDetailActivity.class);
            detailIntent.putExtra("menuCurrentSelection", menuPosition);
            startActivity(detailIntent);
        }
    }

    /**
     * Positions 7 and 8 and unknown custom positions reach default and change nothing but the
     * offline icon; 9 opens the account switcher; 10 and above are custom menus.
     */
    @Override
    public void onItemSelected(int menuPosition) {
        // This method is called from LibraryListFragment on list item click
        // and from LibraryListActivity in two pane mode to load the details
        // into the container.
        switch (menuPosition) {
            // Inbox and In Progress share the inbox menu, which holds the map item handled in
            // setupNavMenu.
            case 0:  // In Box/Dispatches
            case 3:  // In Progress
                if (mTwoPane) {
                    // Clearing and re-inflating swaps the whole bottom menu, so settings and
                    // logout are made visible again after each inflation.
                    this.mBottomNavigationView.getMenu().clear();
                    this.mBottomNavigationView.inflateMenu(R.menu.menu_nav_inbox_list);
                    showSettingsNavButton();  // make nav button visible
                    showLogoutNavButton();  // make nav button visible
                }
                setDetailFragmentContainer(menuPosition);
                break;
            case 1:  // Forms group navigation
                if (mTwoPane) {
                    // Position 1 shows LibraryGroupFragment instead of a detail fragment. The
                    // existing detail fragment's tabs are hidden, and mLibraryDetailFragment keeps
                    // pointing at it.
                    if ((this.mLibraryDetailFragment != null) && (this.mLibraryDetailFragment.isAdded())) {
                        this.mLibraryDetailFragment.setTabVisibility(false);
                    }
                    this.mBottomNavigationView.getMenu().clear();
                    this.mBottomNavigationView.inflateMenu(R.menu.menu_nav_forms_list);
                    showSettingsNavButton();  // make nav button visible
                    showLogoutNavButton();  // make nav button visible
                    LibraryGroupFragment fragment = new LibraryGroupFragment();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.library_detail_container, fragment)
                            .commit();
                    if (!this.isFinishing()) {
                        // Do not consume CPU cycles performing this task if the activity is in the process of finishing
                        new LibraryListFragmentRefreshTask(this, progressDialog).execute();
                    }
                } else {
                    Intent detailIntent = new Intent(this, LibraryDetailActivity.class);
                    detailIntent.putExtra("menuCurrentSelection", menuPosition);
                    startActivity(detailIntent);
                }
                break;
            case 2:  // All Forms
            case 6:  // Kiosk
                if (mTwoPane) {
                    this.mBottomNavigationView.getMenu().clear();
                    this.mBottomNavigationView.inflateMenu(R.menu.menu_nav_forms_list);
                    showSettingsNavButton();  // make nav button visible
                    showLogoutNavButton();  // make nav button visible
                }
                setDetailFragmentContainer(menuPosition);
                break;
            case 4:  // Ready to Sync
                if (mTwoPane) {
                    this.mBottomNavigationView.getMenu().clear();
                    this.mBottomNavigationView.inflateMenu(R.menu.menu_nav_sync_list);
                    showSettingsNavButton();  // make nav button visible
                    showLogoutNavButton();  // make nav button visible
                }
                setDetailFragmentContainer(menuPosition);
                break;
            case 5:  // Submitted
                if (mTwoPane) {
                    this.mBottomNavigationView.getMenu().clear();
                    this.mBottomNavigationView.inflateMenu(R.menu.menu_nav_submitted_list);
                    // Delete All starts enabled only when at least one submitted instance exists.
                    this.mBottomNavigationView.getMenu().findItem(R.id.menu_nav_submitted_item_delete_all).setEnabled(LibraryUtils.retrieveFormInstanceCountByStatus(this, FormStatus.SUBMITTED) > 0);
                    showSettingsNavButton();  // make nav button visible
                    showLogoutNavButton();  // make nav button visible
                }
                setDetailFragmentContainer(menuPosition);
                break;
            case 9:
                showFloatingUserAccountSwitcherDialog();
                break;
            default:
                // The custom menu is looked up by its position. Only types "form" and "url",
                // compared case-insensitively, do anything. E.g. position 12 of type form asks for
                // confirmation and then loads its form id in the background.
                if (menuPosition >= 10) {
                    CustomMenu customMenu = GlobalState.getInstance().getCustomMenu(menuPosition);
                    if (customMenu != null) {
                        if (customMenu.getMenuType().equalsIgnoreCase("form")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(R.string.start_a_new_form);
                            builder.setMessage(R.string.start_a_new_form_confirm);
                            builder.setNegativeButton(R.string.cancel_uc, null);
                            builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                                // launch new form and return
                                Utilities.logInfo(TAG, "Starting new custom menu form");
                                // The form loads off the main thread, and the task opens
                                // FormActivity for a result so the review check can run.
                                LoadFormByIdentifierTask loadFormTask = new LoadFormByIdentifierTask(this);
                                loadFormTask.execute(customMenu.getFormId());
                            });
                            builder.show();
                        } else if (customMenu.getMenuType().equalsIgnoreCase("url")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("url", customMenu.getUrl());
                            Intent intent = new Intent(this, WebLinkActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                }
                break;
        }
        // After the menu change:
        // 1. Update the online/offline icon state.
        // 2. In two-pane mode with auto sync on, sync pending forms if online for the list modes below.
        refreshOnOfflineIconState();
        // Pending forms are synced only in two-pane mode with auto sync on, and only for positions
        // 0, 2, 3, 4 and 5; positions 1 and 6 are left out.
        if (mTwoPane && GlobalState.getInstance().isAutoSyncForms() && (menuPosition == 0 || menuPosition == 3 || menuPosition == 4 || menuPosition == 2 || menuPosition == 5)) {
            LibraryUtils.syncPendingFormQueueIfOnline(this, this.mLibraryDetailFragment);
        }
    }

    private void showSettingsNavButton() {
        this.mBottomNavigationView.getMenu().findItem(R.id.menu_nav_item_settings).setVisible(true);
    }

    private void showLogoutNavButton() {
        this.mBottomNavigationView.getMenu().findItem(R.id.menu_nav_item_logout).setVisible(true);
    }

    private void showFloatingUserAccountSwitcherDialog() {
        // Switching accounts needs the network; offline, only an explanatory alert is shown.
        if (!Utilities.isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(LibraryListActivity.this);
            builder.setTitle(R.string.account_switch_needs_connection);
            builder.setMessage(R.string.account_switch_needs_connection_msg);
            builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                // message is dismissed since this is the only button
            });
            builder.show();
        } else {
            // RetrieveFloatingAccountsTask hides this progress message and then shows the account
            // selector with whatever list it got.
            this.progressDialog.showProgress(getString(R.string.retrieving_account_list));
            RetrieveFloatingAccountsTask task = new RetrieveFloatingAccountsTask(this);
            task.execute();
        }
    }

    @Override
    public void onFloatingUserAccountSelect(AccountSelectorDialogFragment dialog) {
        // A null dialog or no selected account does nothing.
        if ((dialog != null) && (dialog.getSelectedFloatingUserAccount() != null)) {
            FloatingUserAccount userAccount = dialog.getSelectedFloatingUserAccount();
            this.progressDialog.showProgress(String.format("%s: %s…", getString(R.string.switching_to_account), userAccount.getAccountName()));
            // The lifecycle scope is passed on to the form-listing reload that runs after a
            // successful switch.
            LifecycleCoroutineScope lifecycleScope = LifecycleOwnerKt.getLifecycleScope(this);
            SwitchFloatingAccountTask task = new SwitchFloatingAccountTask(this, userAccount, lifecycleScope);
            task.execute(userAccount);
        }
    }

    @Override
    protected void onDestroy() {
        // Hiding progress here keeps a progress window from outliving the activity.
        if (this.progressDialog != null) {
            this.progressDialog.hideProgress();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This callback runs only for configuration changes the activity handles itself; the
        // content root is then redrawn and measured again.
        View content = findViewById(android.R.id.content);
        content.invalidate();
        content.requestLayout();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from LoadFormByIdentifierTask use this request code; other form launches
        // here use startActivity and return no result.
        if (requestCode == Constants.ACTIVITY_FORM_REQUEST_CODE) {
            if (data != null) {
                // FormActivity asks for the review check through this extra, which defaults to
                // false when absent.
                boolean doAppReviewCheck = data.getBooleanExtra("doAppReviewCheck", false);
                if (doAppReviewCheck) {
                    InAppReview inAppReview = new InAppReview();
                    inAppReview.checkOrLaunchReviewRequest(this);
                }
            }
        }
    }

    /**
     * Builds one user asset event from the latest location and the previous check-in/out event,
     * then hands it to AssetEventWorker. The card is updated only when the work succeeds, and the
     * spinner is hidden on every exit path.
     */
    private void doAssetTrackingUserEvent(AssetEventType eventType) {
        Log.i(TAG, "doUserAssetTrackingEvent - starting user check-in process.");
        // The shared Moshi instance serialises the event, because WorkManager Data carries only
        // primitive and string values.
        Moshi moshi = GlobalState.getInstance().getMoshi();
        JsonAdapter<AssetEvent> jsonAdapter = moshi.adapter(AssetEvent.class);
        showCheckInLoadingIndicator(true);

        // Without fine location no event is created. Request code 101 asks for the permission, the
        // spinner is dropped again, and the user has to tap the button once more after granting
        // it (onRequestPermissionsResult starts the location updates).
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 101 is the code that onRequestPermissionsResult checks.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
            showCheckInLoadingIndicator(false);
            return;
        }
        // Relies on locationLiveData having been created in onCreate. getValue() is null until a
        // first fix arrives, which leads to the GPS alert below.
        Location location = locationLiveData.getValue();
        if (location != null) {
            // createAssetEvent receives the previous check-in/out event; a null result means no
            // event could be built and nothing is enqueued.
            AssetEvent event = AssetTrackingUtils.createAssetEvent(eventType, AssetType.USER, AssetLocation.fromAndroidLocation(location),
                    null, this.mostRecentCheckInOutEvent, null);
            if (event != null) {
                // Enqueue work request to post the event using a work manager
                String assetEventJson = jsonAdapter.toJson(event);
                Data eventData = new Data.Builder()
                        .putString("assetEventJson", assetEventJson)
                        .build();
                // A one-time request with no constraints set here.
                OneTimeWorkRequest assetEventWorkRequest =
                        new OneTimeWorkRequest.Builder(AssetEventWorker.class)
                                .setInputData(eventData)
                                .build();
                WorkManager workManager = WorkManager.getInstance(this);
                workManager.enqueue(assetEventWorkRequest);
                // The observer is tied to this activity's lifecycle and runs on every state
                // change. ENQUEUED and RUNNING do nothing, while SUCCEEDED updates the card and,
                // being finished, hides the spinner.
                workManager.getWorkInfoByIdLiveData(assetEventWorkRequest.getId()).observe(this, workInfo -> {
                    try {
                        if (workInfo != null) {
                            // On success only the changed kind of event is replaced. A
                            // check-in/out keeps the stored break event, and a break event keeps
                            // the stored check-in/out event.
                            if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                                Log.i(TAG, String.format("doUserAssetTrackingEvent: workInfo success and populated in observe for event type: %s, eventGuid: %s", event.getEventType(), event.getEventGuid()));
                                switch (event.getEventType()) {
                                    case CHECK_IN:
                                    case CHECK_OUT:
                                        updateCheckInOutUIElements(event, this.mostRecentBreakEvent);
                                        break;
                                    case BREAK_START:
                                    case BREAK_END:
                                        updateCheckInOutUIElements(this.mostRecentCheckInOutEvent, event);
                                        break;
                                    default:
                                        Utilities.logInfo(TAG, String.format("doUserAssetTrackingEvent: Unhandled event type '%s' in workInfo observer.", event.getEventType()));
                                        break;
                                }
                            } else if (workInfo.getState() == WorkInfo.State.FAILED) {
                                // Throwing sends failures to the shared catch, which hides the
                                // spinner and shows the recording-error alert.
                                throw new Exception("Asset event work request failed.");
                            }
                            // Finished covers SUCCEEDED, FAILED and CANCELLED, so a cancelled
                            // request hides the spinner without updating the card or alerting.
                            if (workInfo.getState().isFinished()) {
                                Log.i(TAG, "Toggling spinner to false in workManager observer.");
                                showCheckInLoadingIndicator(false);
                            }
                        } else {
                            throw new Exception("WorkInfo is null.");
                        }
                    } catch (Exception e) {
                        Utilities.logError(TAG, String.format("doAssetTrackingUserEvent error: %s", e.getMessage()));
                        showCheckInLoadingIndicator(false);
                        if (!this.isFinishing() && !this.isDestroyed()) {
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.event_recording_error_title)
                                    .setMessage(R.string.event_recording_error_unknown)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    }
                });
                // No need to update UI here, this is done in the observer when the workmanager task has finished.
            } else {
                // Nothing was enqueued, so the spinner is hidden here because no observer will do
                // it.
                Utilities.logInfo(TAG, "doUserAssetTrackingEvent - event creation failed, user may not be logged in.");
                showCheckInLoadingIndicator(false);
            }
        } else {
            // With no location fix the event is not recorded; the user is told to check GPS and
            // can tap again later.
            Utilities.logInfo(TAG, "doUserAssetTrackingEvent - location is null, cannot complete event.");
            if (!this.isFinishing() && !this.isDestroyed()) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.event_recording_error_title)
                        .setMessage(R.string.location_not_available_check_gps)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
            showCheckInLoadingIndicator(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            // Updates are restarted whatever the user chose; the user then has to tap the event
            // button again.
            locationLiveData.startUpdatesIfPermitted();
        }
    }

    private void showCheckInLoadingIndicator(boolean showLoadingIndicator) {
        // Callbacks from lookups and work observers may arrive after the activity starts
        // finishing, so view changes stop here.
        if (this.isFinishing() || this.isDestroyed()) return;
        // Both views are null until setupCheckInOut runs, and the method does nothing without
        // them.
        if ((this.loadingIndicator != null) && (this.checkInOutButtonLayout != null)) {
            // If activity hasn't been destroyed or being destroyed, and these elements are initialized, we can touch their UI states.
            if (showLoadingIndicator) {
                // Show loading indicator if flag is true
                this.loadingIndicator.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps each view's space, so the card keeps its size
                // while the spinner and buttons swap.
                this.checkInOutButtonLayout.setVisibility(View.INVISIBLE);
            } else {
                // Hide loading indicator and show button layout in its place
                this.loadingIndicator.setVisibility(View.INVISIBLE);
                this.checkInOutButtonLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fetches the floating user accounts in the background and then opens
     * AccountSelectorDialogFragment with the result.
     */
    private static class RetrieveFloatingAccountsTask extends AsyncTask<Void, String, ArrayList<FloatingUserAccount>> {
        private static final String LOG_TAG = RetrieveFloatingAccountsTask.class.getSimpleName();
        /**
         * The field named fragment holds the activity; the weak reference lets the activity be
         * collected while the request runs.
         */
        private final WeakReference<LibraryListActivity> fragment;

        RetrieveFloatingAccountsTask(LibraryListActivity fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<FloatingUserAccount> doInBackground(Void... voids) {
            GatekeeperApiClient apiClient = GatekeeperApiClient.getInstance();
            ArrayList<FloatingUserAccount> accounts = null;

            try {
                // A Gatekeeper error is logged and leaves the list null, and that null list is
                // still passed to the selector dialog.
                accounts = apiClient.getFloatingUserAccounts();
            } catch (GatekeeperException e) {
                Utilities.logError(LOG_TAG, e.getMessage());
            }
            return accounts;
        }

        @Override
        protected void onPostExecute(ArrayList<FloatingUserAccount> floatingUserAccounts) {
            super.onPostExecute(floatingUserAccounts);
            // Progress is hidden only while the activity is not finishing.
            if ((this.fragment.get() != null) && !this.fragment.get().isFinishing()) {
                this.fragment.get().progressDialog.hideProgress();
            }
            // The selector is shown whenever the activity reference is still set.
            if (fragment.get() != null) {
                AccountSelectorDialogFragment.newInstance(floatingUserAccounts).show(this.fragment.get().getSupportFragmentManager(), "accountSwitcherDialog");
            }
        }
    }

    /**
     * Switches the session to the chosen floating account in the background, then stores the
     * account's identifiers and data-post settings and reloads the form listing.
     */
    private static class SwitchFloatingAccountTask extends AsyncTask<FloatingUserAccount, String, FloatingUserSwitchResult> {
        private final static String LOG_TAG = SwitchFloatingAccountTask.class.getSimpleName();
        private final WeakReference<LibraryListActivity> activity;
        private final FloatingUserAccount selectedAccount;
        /**
         * Kept only to hand to LoadFormSimpleListingStartTask after a successful switch.
         */
        private final CoroutineScope activityScope;

        SwitchFloatingAccountTask(LibraryListActivity activity, FloatingUserAccount selectedAccount, CoroutineScope activityScope) {
            this.activity = new WeakReference<>(activity);
            this.selectedAccount = selectedAccount;
            this.activityScope = activityScope;
        }

        @Override
        protected FloatingUserSwitchResult doInBackground(FloatingUserAccount... floatingUserAccounts) {
            FloatingUserSwitchResult result = new FloatingUserSwitchResult();
            LibraryUtils libraryUtils = new LibraryUtils();
            GlobalState globalState = GlobalState.getInstance();

            // Only the first account argument is used; the constructor keeps the same account as
            // selectedAccount for onPostExecute.
            if ((floatingUserAccounts != null) && (floatingUserAccounts[0] != null)) {
                GatekeeperApiClient apiClient = GatekeeperApiClient.getInstance();
                try {
                    // The data-post override is fetched only when the account has a data or media
                    // post URL override, so result.getDataPostOverride() is null otherwise.
                    if (floatingUserAccounts[0].isHasDataPostUrlOverride() || floatingUserAccounts[0].isHasMediaPostUrlOverride()) {
                        DataPostOverride dataPostOverride = apiClient.getDataPostOverride(floatingUserAccounts[0].getAccountId());
                        result.setDataPostOverride(dataPostOverride);
                    }
                    result.setSuccess(apiClient.setFloatingUserAccount(floatingUserAccounts[0]));
                    if (result.isSuccess()) {
                        // After a successful switch the stored user name and password are used to
                        // authenticate again.
                        libraryUtils.authenticate(globalState.getCurrentUserName(), globalState.getCurrentPassword(), null);
                    }
                } catch (GatekeeperException e) {
                    // Any Gatekeeper error, from the override fetch, the switch or
                    // re-authentication, marks the whole switch as failed.
                    result.setSuccess(false);
                    Utilities.logError(LOG_TAG, e.getMessage());
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(FloatingUserSwitchResult results) {
            super.onPostExecute(results);
            // Progress is hidden first, whether or not the switch succeeded.
            if ((this.activity.get() != null) && !this.activity.get().isFinishing()) {
                this.activity.get().progressDialog.hideProgress();
            }
            if (results.isSuccess() == true) {
                // Commit account ID and unique GUID, required for syncing libraries for new account.
                GlobalState globalState = GlobalState.getInstance();
                // The account id and unique id must be committed before the listing reload below,
                // which syncs libraries for the new account.
                globalState.setCurrentAccountId(this.selectedAccount.getAccountId());
                globalState.setCurrentAccountUniqueId(this.selectedAccount.getAccountUniqueId());
                // Custom menus are cleared so they are built again for the new account.
                globalState.setCustomMenus(null);  // null out array because this will be re-generated
                FirebaseCrashlytics.getInstance().setCustomKey("account_id", this.selectedAccount.getAccountId());  // update current account identifier
                // Save or clear, based on request
                if (this.selectedAccount.isHasDataPostUrlOverride() || this.selectedAccount.isHasMediaPostUrlOverride()) {
                    // The override URLs are saved from the fetched override. Basic Auth
                    // credentials are copied only when the security method equals "Basic Auth"
                    // ignoring case, while the API key is always copied, even when null.
                    DataPostOverride dataPostOverride = results.getDataPostOverride();
                    if (dataPostOverride != null) {
                        Utilities.saveDataPostOverrideUrl(this.activity.get(), dataPostOverride.getDataPostURLOverride());
                        Utilities.saveMediaPostOverrideUrl(this.activity.get(), dataPostOverride.getMediaPostURLOverride());
                        if ((dataPostOverride.getDataPostSecurityMethod() != null) && dataPostOverride.getDataPostSecurityMethod().equalsIgnoreCase("Basic Auth")) {
                            globalState.setDataPostSecurityMethod(dataPostOverride.getDataPostSecurityMethod());
                            globalState.setDataPostUserName(dataPostOverride.getDataPostUserName());
                            globalState.setDataPostPassword(dataPostOverride.getDataPostPassword());
                        }
                        globalState.setDataPostAPIKey(dataPostOverride.getDataPostAPIKey());
                    }
                } else {
                    // Clear existing properties, if fields have a value.
                    Utilities.saveDataPostOverrideUrl(this.activity.get(), null);
                    // For accounts without overrides, both URLs and every data-post credential and
                    // key are cleared so no values remain from the previous account.
                    Utilities.saveMediaPostOverrideUrl(this.activity.get(), null);
                    globalState.setDataPostSecurityMethod(null);
                    globalState.setDataPostUserName(null);
                    globalState.setDataPostPassword(null);
                    globalState.setDataPostAPIKey(null);
                }
                // A failure to build or start the listing reload is logged and shown as the switch
                // error.
                try {
                    // Reload the form listing for the new account
                    StartActivity.LoadFormSimpleListingStartTask retrieveTask = new StartActivity.LoadFormSimpleListingStartTask(this.activity.get(), this.activity.get().progressDialog, this.activityScope, null);
                    retrieveTask.execute();
                } catch (Exception exception) {
                    Utilities.logError(LOG_TAG, exception.getMessage());
                    if ((this.activity.get() != null) && !this.activity.get().isFinishing()) {
                        displayErrorDialog();
                    }
                }
            } else {
                if ((this.activity.get() != null) && !this.activity.get().isFinishing()) {
                    displayErrorDialog();
                }
            }
        }

        /**
         * Uses the activity from the weak reference; callers check that it is set and not
         * finishing first.
         */
        private void displayErrorDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity.get());
            builder.setTitle(R.string.error_switching_account);
            builder.setMessage(R.string.error_switching_account_msg);
            builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                // message is dismissed since this is the only button
            });
            builder.show();
        }
    }

    /**
     * Loads a library form for a custom "form" menu item and opens it in FormActivity for a
     * result.
     */
    private static class LoadFormByIdentifierTask extends AsyncTask<Object, String, Form> {
        private final WeakReference<LibraryListActivity> libraryListActivity;

        LoadFormByIdentifierTask(LibraryListActivity libraryListActivity) {
            this.libraryListActivity = new WeakReference<>(libraryListActivity);
        }

        @Override
        protected Form doInBackground(Object... params) {
            // params[0] must be a boxed Integer, because the cast unboxes it; onItemSelected
            // passes the custom menu's form id.
            int formIdentifierInt = (int) params[0];

            try {
                // Any exception, including one from a null form, is logged and turns into a null
                // result, and onPostExecute then opens nothing.
                Form formForLaunch = new LibraryUtils().retrieveLibraryForm(formIdentifierInt);
                formForLaunch.setCreationTimeStamp(OffsetDateTime.now().toString());
                return formForLaunch;
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("LoadFormByIdentifierTask - custom menu: %s", e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Form formResult) {
            // Once the activity is gone the loaded form is dropped without starting an instance.
            if (libraryListActivity.get() == null) return;
            if (formResult != null) {
                LibraryUtils.startFormInstance(formResult, libraryListActivity.get());
                Intent openFormIntent = new Intent(libraryListActivity.get(), FormActivity.class);
                // The request code lets onActivityResult run the in-app review check when the form
                // asks for it.
                libraryListActivity.get().startActivityForResult(openFormIntent, Constants.ACTIVITY_FORM_REQUEST_CODE);
            }
        }
    }

    /**
     * Opens a dispatch by numeric id. It tries the local database first, syncs and retries once
     * when online, and marks the dispatch Started.
     */
    private static class LoadFormDispatchByIdentifierTask extends AsyncTask<Object, String, Form> {
        /**
         * This task's own TAG hides the activity's TAG inside the class.
         */
        private final static String TAG = "LoadFormDispatchByIdent";
        private final WeakReference<LibraryListActivity> libraryListActivity;

        LoadFormDispatchByIdentifierTask(LibraryListActivity libraryListActivity) {
            this.libraryListActivity = new WeakReference<>(libraryListActivity);
        }

        /**
         * Progress is shown before the background work, while the activity is alive, and hidden in
         * onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if ((this.libraryListActivity.get() != null) && !this.libraryListActivity.get().isFinishing()) {
                this.libraryListActivity.get().progressDialog.showProgress(this.libraryListActivity.get().getString(R.string.getting_dispatch));
            }
        }

        @Override
        protected Form doInBackground(Object... params) {
            // params[0] is the parsed dispatch id as a boxed Integer, and params[1] is the
            // original token string.
            int dispatchIdentifier = (int) params[0];
            try {
                LibraryUtils libraryUtils = new LibraryUtils();
                // The first lookup is local, and a miss triggers one sync-and-retry below only
                // when the network is available.
                Form formForLaunch = libraryUtils.retrieveDispatchForm(dispatchIdentifier);
                if (Utilities.isNetworkAvailable()) {
                    try {
                        // The sync uses the activity's progress dialog, so it runs only while the
                        // activity is still alive. E.g. dispatch 57 missing locally gets synced,
                        // looked up again and then sent on if found.
                        if ((formForLaunch == null) && (this.libraryListActivity.get() != null) && !this.libraryListActivity.get().isFinishing()) {
                            LibraryUtils.syncAndReturnFormDispatchLibrary(this.libraryListActivity.get().progressDialog);
                            formForLaunch = libraryUtils.retrieveDispatchForm(dispatchIdentifier);
                        }
                        // Mark the dispatch as started on the server if it has no status yet
                        if ((formForLaunch != null) && Utilities.stringIsBlank(formForLaunch.getDispatchStatus())) {
                            // Only dispatches with a blank status are reported as Started.
                            // Anonymous launches identify the dispatch by the token string from
                            // params[1], others by the current user id and the dispatch id.
                            if (GlobalState.getInstance().isAnonDispatchLaunch()) {
                                GatekeeperApiClient.getInstance().updateFormAnonDispatchStatus((String) params[1], "Started");
                            } else {
                                GatekeeperApiClient.getInstance().updateFormDispatchStatus(GlobalState.getInstance().getCurrentUserId(),
                                        formForLaunch.getDispatchId(),
                                        "Started");
                            }
                        }
                    } catch (Exception e) {
                        Utilities.logException(e);
                        Utilities.logError(TAG, String.format("doInBackground: %s", e.getMessage()));
                    }
                }
                // The local copy is marked Started whether or not the server update ran or
                // succeeded; a server error was logged above and does not stop the launch.
                if (formForLaunch != null) {
                    // Set the status to Started on the local object before returning it
                    formForLaunch.setDispatchStatus("Started");
                }
                if (formForLaunch != null) {
                    formForLaunch.setCreationTimeStamp(OffsetDateTime.now().toString());
                }
                return formForLaunch;
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Form formResult) {
            // Results are shown only while the activity is alive. A null result, from a miss or an
            // exception, shows the not-found alert.
            if ((this.libraryListActivity.get() != null) && !this.libraryListActivity.get().isFinishing() && !this.libraryListActivity.get().isDestroyed()) {
                this.libraryListActivity.get().progressDialog.hideProgress();
                if (formResult != null) {
                    // The dispatch becomes GlobalState's current form before its instance is
                    // started and FormActivity is opened.
                    GlobalState.getInstance().currentForm = formResult;  // make the dispatch form the current form
                    new LibraryUtils().startFormDispatchInstance(formResult, this.libraryListActivity.get());
                    Intent openFormIntent = new Intent(this.libraryListActivity.get(), FormActivity.class);
                    this.libraryListActivity.get().startActivity(openFormIntent);
                } else {
                    // Display not found message on dispatch id.
                    this.libraryListActivity.get().alertDispatchNotFound();
                }
            }
        }
    }

    /**
     * Opens a dispatch by reference id from the local database only, with no sync or retry and no
     * progress dialog.
     */
    private static class LoadFormDispatchByReferenceIdTask extends AsyncTask<Object, String, Form> {
        private final static String LOG_TAG = LoadFormDispatchByReferenceIdTask.class.getSimpleName();
        private final WeakReference<LibraryListActivity> libraryListActivity;

        LoadFormDispatchByReferenceIdTask(LibraryListActivity libraryListActivity) {
            this.libraryListActivity = new WeakReference<>(libraryListActivity);
        }

        @Override
        protected Form doInBackground(Object... params) {
            String dispatchRefId = (String) params[0];
            try {
                LibraryUtils libraryUtils = new LibraryUtils();
                // The reference id from params[0] is used as a string throughout, including for
                // the anonymous status update.
                Form formForLaunch = libraryUtils.retrieveDispatchFormByReferenceId(dispatchRefId);
                if (Utilities.isNetworkAvailable()) {
                    // A failure in the server status update is swallowed without logging, and the
                    // local form is still launched.
                    try {
                        // Mark the dispatch as started on the server if it has no status yet
                        if (formForLaunch != null && Utilities.stringIsBlank(formForLaunch.getDispatchStatus())) {
                            if (GlobalState.getInstance().isAnonDispatchLaunch()) {
                                GatekeeperApiClient.getInstance().updateFormAnonDispatchStatus(dispatchRefId, "Started");
                            } else {
                                GatekeeperApiClient.getInstance().updateFormDispatchStatus(GlobalState.getInstance().getCurrentUserId(),
                                        formForLaunch.getDispatchId(),
                                        "Started");
                            }
                        }
                    } catch (Exception e) {
                        // Ignore status update failures
                    }
                }
                // As in the id-based task, the local copy is marked Started and stamped with the
                // current time.
                if (formForLaunch != null) {
                    // Set the status to Started on the local object before returning it
                    formForLaunch.setDispatchStatus("Started");
                }
                if (formForLaunch != null) {
                    formForLaunch.setCreationTimeStamp(OffsetDateTime.now().toString());
                }
                return formForLaunch;
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(LOG_TAG, String.format("LoadFormDispatchByIdentifierTask: %s", e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Form formResult) {
            // Nothing is done once the activity reference has been cleared.
            if (this.libraryListActivity.get() == null) return;
            // alertDispatchNotFound checks on its own that the activity is not finishing or
            // destroyed before showing the alert.
            if (formResult != null) {
                GlobalState.getInstance().currentForm = formResult;  // make the dispatch form the current form
                new LibraryUtils().startFormDispatchInstance(formResult, this.libraryListActivity.get());
                Intent openFormIntent = new Intent(this.libraryListActivity.get(), FormActivity.class);
                this.libraryListActivity.get().startActivity(openFormIntent);
            } else {
                // Display not found message on dispatch id.
                this.libraryListActivity.get().alertDispatchNotFound();
            }
        }
    }
}
