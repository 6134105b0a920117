/*
 * Hosts the list screen for one menu section, chosen by an integer selection from 0 to 6 that
 * comes from the intent extra or GlobalState. On first creation, onCreate places a
 * LibraryGroupFragment for selection 1; any other selection gets a LibraryDetailFragment carrying
 * the selection and toolbar title. It also pads the bars for edge-to-edge display. On every
 * resume, onPostResume rebuilds the bottom navigation menu for the selection, refreshes the
 * online/offline item and may start auto sync. Each menu variant wires its own item listener, and
 * offline toggles report back through onOfflineToggleComplete. The selection and the compact-view
 * flag survive recreation through the saved-state bundle.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sydadex.fastfield.dialog.LocationsMapDialog;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.model.MapDetail;
import com.sydadex.fastfield.model.MapDetailContainer;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.util.List;

public class LibraryDetailActivity extends AppCompatActivity implements OfflineToggleListener {
    private static final String TAG = "LibraryDetailActivity";
    /**
     * Section index as mapped in getToolbarTitle: 0 inbox, 1 libraries, 2 all forms, 3 in
     * progress, 4 ready to sync, 5 submitted, 6 kiosk. Selection 1 uses the group fragment instead
     * of the detail fragment.
     */
    private int mMenuCurrentSelection;
    private BottomNavigationView mBottomNavigationView;
    /**
     * Stays null for selection 1, and after recreation when the restored fragment is not a
     * LibraryDetailFragment; the sync, map and expand/collapse paths check for null.
     */
    private LibraryDetailFragment mLibraryDetailFragment;
    /**
     * Flipped by the expand/collapse item; it decides whether the inbox menu shows the expand or
     * the collapse icon.
     */
    private boolean mIsCompactView = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable edge-to-edge display
        WindowCompat.enableEdgeToEdge(getWindow());
        setContentView(R.layout.activity_library_detail);

        mBottomNavigationView = findViewById(R.id.library_detail_bottom_navigation);

        // After recreation the fragment manager restores the existing fragment, so a new one is
        // added only on first creation; after recreation the restored one is looked up.
        if (savedInstanceState != null) {
            mMenuCurrentSelection = savedInstanceState.getInt("menuCurrentSelection", 0);
            mIsCompactView = savedInstanceState.getBoolean("isCompactView", false);
            // The fragment manager has already re-attached the old fragment, so it is only looked
            // up here. If the restored fragment is a LibraryGroupFragment, the field stays null.
            Fragment restored = getSupportFragmentManager().findFragmentById(R.id.library_detail_container);
            if (restored instanceof LibraryDetailFragment) {
                mLibraryDetailFragment = (LibraryDetailFragment) restored;
            }
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                // The intent extra takes precedence, with GlobalState's remembered menu position
                // as the fallback.
                mMenuCurrentSelection = intent.getIntExtra("menuCurrentSelection", GlobalState.getInstance().getMenuSelectedPosition());
            } else {
                mMenuCurrentSelection = GlobalState.getInstance().getMenuSelectedPosition();
            }

            if (mMenuCurrentSelection != 1) {
                Bundle arguments = new Bundle();
                arguments.putInt("menuCurrentSelection", mMenuCurrentSelection);
                arguments.putString("toolbarTitle", getToolbarTitle(mMenuCurrentSelection));

                mLibraryDetailFragment = new LibraryDetailFragment();
                mLibraryDetailFragment.setArguments(arguments);

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.library_detail_container, mLibraryDetailFragment).commit();
            } else {
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment fragment = new LibraryGroupFragment();
                fragmentManager.beginTransaction().replace(R.id.library_detail_container, fragment).commit();
            }
        }

        // Handle insets for window edges (status bar, navigation bar)
        LinearLayout layout = findViewById(R.id.library_detail_activity_layout);
        // Each side of the toolbar and the fragment container gets the larger of the
        // navigation-bar and display-cutout insets. For example, a navigation-bar left inset of 0
        // and a cutout left inset of 80 give a left padding of 80. The top padding stays 0 because
        // the protection view takes the system-bar top height. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(layout, (v, windowInsets) -> {
            Insets systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets navBarInset = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
            Insets displayCutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());

            // Update status bar protection view height
            View statusBarView = findViewById(R.id.library_detail_status_bar_protection);
            ViewGroup.LayoutParams params = statusBarView.getLayoutParams();
            params.height = systemBarsInsets.top;
            statusBarView.setLayoutParams(params);

            // Apply padding to toolbar for landscape mode
            Toolbar toolbar = findViewById(R.id.library_detail_toolbar);
            if (toolbar != null) {
                toolbar.setPadding(
                    Math.max(navBarInset.left, displayCutout.left),
                    0, // Status bar is handled by our custom view
                    Math.max(navBarInset.right, displayCutout.right),
                    0
                );
            }

            // Apply padding to fragment container for landscape mode
            View container = findViewById(R.id.library_detail_container);
            container.setPadding(
                Math.max(navBarInset.left, displayCutout.left),
                0, // Status bar is handled by our custom view
                Math.max(navBarInset.right, displayCutout.right),
                0
            );

            return windowInsets;
        });

        // Transparent navigation bar with light navigation icons where supported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            // Below API 26 the light-navigation-bar flag does not exist, so an opaque black bar is
            // used instead.
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // Runs after setContentView so that findViewById can find the toolbar.
        setupToolbar();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate.
        outState.putInt("menuCurrentSelection", mMenuCurrentSelection);
        outState.putBoolean("isCompactView", mIsCompactView);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The menu must be inflated before onOfflineToggleComplete looks up the online/offline
        // item in it. Doing this on every resume also picks up offline-mode and submitted-count
        // changes made elsewhere.
        setupNavMenu();
        boolean isWorkOffline = GlobalState.getInstance().isWorkOffline();
        onOfflineToggleComplete(isWorkOffline);
        syncFormsIfAutoSyncActive();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.library_detail_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private String getToolbarTitle(int currentSelection) {
        // A selection outside 0 to 6 yields an empty title.
        String result = "";
        switch (currentSelection) {
            case 0:
                result = getString(R.string.inbox);
                break;
            case 1:
                result = getString(R.string.libraries);
                break;
            case 2:
                result = getString(R.string.all_forms);
                break;
            case 3:
                result = getString(R.string.in_progress);
                break;
            case 4:
                result = getString(R.string.ready_to_sync);
                break;
            case 5:
                result = getString(R.string.submitted);
                break;
            case 6:
                result = getString(R.string.kiosk_mode);
                break;
        }

        return result;
    }

    private void setupNavMenu() {
        mBottomNavigationView.setItemIconTintList(null);
        // Selections 1, 6 and 2 share the forms menu, 3 reuses the inbox menu, and any unknown
        // value falls back to the inbox menu.
        switch (mMenuCurrentSelection) {
            case 1:
            case 6:
            case 2:
                initializeNavMenuForForms();
                break;
            case 3:
                initializeNavMenuForInProgress();
                break;
            case 4:
                initializeNavMenuForSync();
                break;
            case 5:
                initializeNavMenuForSubmitted();
                break;
            case 0:
            default:
                initializeNavMenuForInbox();
                break;
        }
    }

    private void initializeNavMenuForSync() {
        // The menu is cleared first because inflating adds items to whatever the menu already
        // holds.
        mBottomNavigationView.getMenu().clear();
        mBottomNavigationView.inflateMenu(R.menu.menu_nav_sync_list);

        mBottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.menu_nav_item_online_offline) {
                // Requests the opposite of the current GlobalState mode. The activity is passed
                // both as the context and as the OfflineToggleListener that receives the result.
                LibraryUtils.toggleOfflineMode(this, mLibraryDetailFragment, !GlobalState.getInstance().isWorkOffline(), this);
            } else if (itemId == R.id.menu_nav_item_expand_collapse) {
                if (mLibraryDetailFragment != null) {
                    // The flag is flipped before the call so the helper receives the new state.
                    mIsCompactView = !mIsCompactView;
                    LibraryUtils.toggleListExpandContract(mLibraryDetailFragment, mLibraryDetailFragment.getListAdapter(), item, mIsCompactView);
                }
            }

            return true;
        });
    }

    private void initializeNavMenuForInbox() {
        mBottomNavigationView.getMenu().clear();
        mBottomNavigationView.inflateMenu(R.menu.menu_nav_inbox_list);
        // The icon shows the action available next: compact view offers expand, and full view
        // offers collapse.
        MenuItem menuItem = mBottomNavigationView.getMenu().findItem(R.id.menu_nav_item_expand_collapse);
        if (menuItem != null) {
            if (mIsCompactView) {
                menuItem.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_expand_vertical, null));
                menuItem.setTitle(R.string.expand);
            } else {
                menuItem.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_collapse_vertical, null));
                menuItem.setTitle(R.string.collapse);
            }
        }

        mBottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.menu_nav_inbox_item_map) {
                if (!isFinishing() && mLibraryDetailFragment != null && mLibraryDetailFragment.getListAdapter() != null) {
                    // The list adapter must implement MapDetailContainer, or this cast throws
                    // ClassCastException.
                    MapDetailContainer adapter  = (MapDetailContainer)mLibraryDetailFragment.getListAdapter();
                    List<MapDetail> mapDetails = adapter.getMapDetailList();
                    LocationsMapDialog dialogFragment = new LocationsMapDialog(mapDetails);
                    dialogFragment.show(getSupportFragmentManager(), "locationsMapDialog");
                }
            } else if (itemId == R.id.menu_nav_item_online_offline) {
                LibraryUtils.toggleOfflineMode(this, mLibraryDetailFragment, !GlobalState.getInstance().isWorkOffline(), this);
            } else if (itemId == R.id.menu_nav_item_expand_collapse) {
                if (mLibraryDetailFragment != null) {
                    mIsCompactView = !mIsCompactView;
                    LibraryUtils.toggleListExpandContract(mLibraryDetailFragment, mLibraryDetailFragment.getListAdapter(), item, mIsCompactView);
                }
            }
            return true;
        });
    }

    private void initializeNavMenuForForms() {
        // Only this variant checks for a null navigation view; the others assume onCreate has
        // found it.
        if (mBottomNavigationView != null) {
            mBottomNavigationView.getMenu().clear();
            mBottomNavigationView.inflateMenu(R.menu.menu_nav_forms_list);

            mBottomNavigationView.setOnNavigationItemSelectedListener(item -> {
                int itemId = item.getItemId();
                if (itemId == R.id.menu_nav_item_online_offline) {
                    LibraryUtils.toggleOfflineMode(this, mLibraryDetailFragment, !GlobalState.getInstance().isWorkOffline(), this);
                }
                return true;
            });
        }
    }

    private void initializeNavMenuForInProgress() {
        // The in-progress section has the same menu and handlers as the inbox.
        initializeNavMenuForInbox();
    }

    private void initializeNavMenuForSubmitted() {
        mBottomNavigationView.getMenu().clear();
        mBottomNavigationView.inflateMenu(R.menu.menu_nav_submitted_list);
        // Delete-all is enabled only when at least one submitted instance exists, and the count is
        // re-read on each resume. The menu must contain this item, or the chained setEnabled call
        // throws.
        long submittedCount = LibraryUtils.retrieveFormInstanceCountByStatus(this, FormStatus.SUBMITTED);
        mBottomNavigationView
                .getMenu()
                .findItem(R.id.menu_nav_submitted_item_delete_all)
                .setEnabled(submittedCount > 0);

        mBottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.menu_nav_item_settings) {
                GlobalState globals = GlobalState.getInstance();
                if (globals.isPasswordProtectSettings()) {
                    Utilities.authenticateAndStartSettingsActivity(LibraryDetailActivity.this);
                } else {
                    Intent settingsIntent = new Intent(LibraryDetailActivity.this, SettingsActivity.class);
                    startActivity(settingsIntent);
                }
            } else if (itemId == R.id.menu_nav_submitted_item_delete_all) {
                // The confirmation dialog cannot be dismissed by tapping outside it. The item is
                // disabled only when the fragment exists to perform the delete.
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(R.string.delete_all_submitted_forms_prompt)
                        .setMessage(R.string.delete_all_submitted_forms_confirm)
                        .setNegativeButton(R.string.cancel_uc, null)
                        .setPositiveButton(R.string.delete_uc, (subDialog, subWhich) -> {
                            if (mLibraryDetailFragment != null) {
                                mLibraryDetailFragment.deleteAllSubmittedForms();
                                item.setEnabled(false);
                            }
                        })
                        .show();
            } else if (itemId == R.id.menu_nav_item_online_offline) {
                LibraryUtils.toggleOfflineMode(this, mLibraryDetailFragment, !GlobalState.getInstance().isWorkOffline(), this);
            } else if (itemId == R.id.menu_nav_item_logout) {
                Utilities.logout(this);
            }

            return true;
        });
    }

    @Override
    public void onOfflineToggleComplete(boolean isOffline) {
        // The icon and title follow the mode that was passed in, not the current GlobalState.
        MenuItem onlineOfflineButton = mBottomNavigationView.getMenu().findItem(R.id.menu_nav_item_online_offline);
        if (isOffline) {
            onlineOfflineButton.setIcon(R.drawable.wifi_off_red);
            onlineOfflineButton.setTitle(R.string.offline);
        } else {
            onlineOfflineButton.setIcon(R.drawable.wifi_green);
            onlineOfflineButton.setTitle(R.string.online);

            GatekeeperApiClient client = GatekeeperApiClient.getInstance();
            // Each time the screen shows as online, including every resume, the Gatekeeper session
            // is checked. An invalid session goes to handleSessionTimeout.
            if (!client.isSessionValid()) {
                LibraryUtils.handleSessionTimeout(this);
            }
        }
    }

    private void syncFormsIfAutoSyncActive() {
        GlobalState globalState = GlobalState.getInstance();
        // Auto sync needs the detail fragment, so it never runs for the library group view of
        // selection 1.
        if (globalState.isAutoSyncForms()) {
            if (mLibraryDetailFragment != null) {
                LibraryUtils.syncPendingFormQueueIfOnline(this, mLibraryDetailFragment);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply finishes this activity and returns to the previous one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.ACTIVITY_FORM_REQUEST_CODE) {
            // A result without data counts as no review request.
            boolean doAppReviewCheck = (data != null) ? data.getBooleanExtra("doAppReviewCheck", false) : false;
            if (doAppReviewCheck) new InAppReview().checkOrLaunchReviewRequest(this);
        }
    }
}
