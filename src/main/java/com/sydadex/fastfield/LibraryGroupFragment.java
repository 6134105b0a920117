/*
 * Shows the app's library groups in an expandable list and opens a new form when one of a group's
 * forms is picked. A listing task builds the groups, after first refreshing the lookup lists and
 * the group listing from the server when the device is online and not set to work offline.
 * Expanding a group runs a forms task that syncs that group's forms, stores them on the group, and
 * re-applies the saved sort. Confirming a tapped form runs a third task that loads the form,
 * stamps its creation time and opens FormActivity. The three tasks share the fragment's group
 * list, its list view adapter and one progress dialog.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwnerKt;

import com.sydadex.fastfield.adapters.LibraryGroupAdapter;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.fieldmodels.LibraryGroup;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.model.FormsListFormNameComparator;
import com.sydadex.fastfield.model.FormsListUpdatedDateComparator;
import com.sydadex.fastfield.model.MenuSortChoice;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.LoadLookupGlobalLists;
import com.sydadex.fastfield.utility.TaskProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.time.OffsetDateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LibraryGroupFragment extends Fragment {

    private static final String TAG = "LibraryGroupFragment";

    // List menu variables
    private PopupMenu mMenuSortPopup;
    /**
     * Sort direction, ascending by default. It is changed by the popup and restored from the saved
     * choice when a group's forms load.
     */
    private boolean mIsListSortAscending = true;
    /**
     * Menu id of the field the forms are sorted by. Every doListSort call overwrites it, even for
     * an empty list.
     */
    private int mLastListSortField = R.id.menu_item_sort_by_name;

    private ExpandableListView expListView;
    /**
     * Stays null until the first listing task finishes. The child click handler and the forms task
     * both check for null before indexing into it.
     */
    private ArrayList<LibraryGroup> mLibraries = null;

    /**
     * Written by the listing task in the background and read in its onPostExecute.
     */
    private int errorCode = 0;

    /**
     * Created with the fragment and passed to the TaskProgressDialog built in onCreate.
     */
    Handler progressHandler = new Handler();
    /**
     * Built in onCreate, once the fragment is attached to its activity. This one instance is
     * shared by every task the fragment starts, so any task's hideProgress closes whatever message
     * is currently shown.
     */
    TaskProgressDialog progressDialog;


    /**
     * Set only in the forms task's onPostExecute, from the list view's current adapter. Until a
     * group has been expanded it stays null, so the sort popup does not open.
     */
    private LibraryGroupAdapter mLibraryGroupAdapter;

    public LibraryGroupFragment() {
        // empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        progressDialog = new TaskProgressDialog(progressHandler, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated layout holds the expandable list; the tasks later read and replace that
        // list's adapter through expListView.
        View rootView = inflater.inflate(R.layout.row_library_list_group, container, false);

        expListView = rootView.findViewById(R.id.lvExp); // expandable list view


        // Every expansion starts a new forms task, including re-expanding a group that was opened
        // before, so that group's forms are synced again each time.
        expListView.setOnGroupExpandListener(groupPosition -> {
            try{
                LoadLibraryGroupFormsTask formsSimpleLoadTask = new LoadLibraryGroupFormsTask(this, progressDialog);
                formsSimpleLoadTask.execute(groupPosition);
            } catch (Exception e) {
                Utilities.logError(TAG, e.getMessage());
            }
        });

        // A null divider with zero height removes the separators between rows.
        expListView.setDivider(null);
        expListView.setDividerHeight(0);

        expListView.setOnGroupCollapseListener(groupPosition -> {
            // nothing needed here for now
        });

        // Listview on child click listener
        expListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            // The dialog needs a live activity, so a click while the fragment is detached does
            // nothing.
            if (getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.start_a_new_form);
                builder.setMessage(R.string.start_a_new_form_confirm);
                builder.setNegativeButton(R.string.cancel_uc, null);

                // mLibraries and the group's forms are read when OK is pressed, not when the row
                // was tapped. A refresh that finishes in between therefore decides which form is
                // loaded.
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (mLibraries != null) {
                        if (mLibraries.get(groupPosition) != null) {
                            if (mLibraries.get(groupPosition).getForms() != null) {
                                FormSimple formSimple = mLibraries.get(groupPosition).getForms().get(childPosition);
                                if (formSimple != null) {
                                    LibraryGroupFragment.LoadFormByIdentifierTask loadTask = new LibraryGroupFragment.LoadFormByIdentifierTask(LibraryGroupFragment.this, progressDialog);
                                    loadTask.execute(formSimple.getFormId());
                                }
                            }
                        }
                    }
                });

                builder.show();
            }
            // Returning false tells the list view the click was not consumed.
            return false;
        });

        // Tablet specific
        if (GlobalState.getInstance().isTwoPane()) {
            // On tablets the listing loads once per view creation; on phones it is left to
            // onResume, so it reloads on every resume.
            LibraryGroupFragment.LoadLibraryGroupListingTask loadTask = new LibraryGroupFragment.LoadLibraryGroupListingTask(this, progressDialog);
            loadTask.execute();
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            // With an expired session and online mode, the timeout handler runs and no listing is
            // loaded. Offline work skips the session check entirely.
            if (!GatekeeperApiClient.getInstance().isSessionValid() && !GlobalState.getInstance().isWorkOffline()) {
                LibraryUtils.handleSessionTimeout(getActivity());
            } else {
                // Phone specific
                if (!GlobalState.getInstance().isTwoPane()) {
                    LibraryGroupFragment.LoadLibraryGroupListingTask loadTask = new LibraryGroupFragment.LoadLibraryGroupListingTask(this, progressDialog);
                    loadTask.execute();
                }
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, String.format("onResume(): %s", ex.getMessage()));
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clearing first removes any items already in the menu, so only this fragment's items
        // show.
        menu.clear();
        inflater.inflate(R.menu.menu_library_groups, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.library_groups_refresh) {
            // Refresh reloads the listing in both phone and tablet layouts.
            LibraryGroupFragment.LoadLibraryGroupListingTask loadTask = new LibraryGroupFragment.LoadLibraryGroupListingTask(this, progressDialog);
            loadTask.execute();
        } else if (itemId == R.id.menu_list_sort_item) {
            // If activity is still present
            if (getActivity() != null && !getActivity().isFinishing()) {
                // The popup needs a loaded adapter, which exists only after a group's forms have
                // loaded.
                if (mLibraryGroupAdapter != null && mLibraryGroupAdapter.getLibraryGroupList() != null) {
                    // Lazy Initialize the popup
                    if (mMenuSortPopup == null) {
                        // Built once and reused afterwards. It is anchored to the activity view
                        // whose id matches the tapped menu item.
                        mMenuSortPopup = new PopupMenu(getActivity(), getActivity().findViewById(item.getItemId()));
                        mMenuSortPopup.inflate(R.menu.menu_list_sort_popup);

                        // Passing exclusive=true makes each group act like a radio group: the
                        // field group and the direction group each keep one checked item.
                        mMenuSortPopup.getMenu().setGroupCheckable(R.id.menu_list_sort_grp1, true, true);
                        mMenuSortPopup.getMenu().setGroupCheckable(R.id.menu_list_sort_grp2, true, true);
                        MenuCompat.setGroupDividerEnabled(mMenuSortPopup.getMenu(), true);

                        // A black span is applied to the popup's title item text.
                        SpannableString s = new SpannableString(getResources().getString(R.string.sort_list_by));
                        // change color
                        s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(), 0);
                        mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_title).setTitle(s);
                        mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_name).setVisible(true);
                        mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_created_date).setTitle(R.string.created_date);
                        // Set the menu item check box
                        mMenuSortPopup.getMenu().findItem(mLastListSortField).setChecked(true);

                        // The checks are set only when the popup is first built; later changes
                        // come from the click handler calling setChecked.
                        if (mIsListSortAscending) {
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_asc).setChecked(true);
                        } else {
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_desc).setChecked(true);
                        }

                        // Choosing a direction re-sorts by the last field. Choosing anything else
                        // treats the item id as the new field and keeps the current direction.
                        mMenuSortPopup.setOnMenuItemClickListener(menuItem -> {
                            int jtemId = menuItem.getItemId();
                            if (jtemId == R.id.menu_item_sort_asc) {
                                mIsListSortAscending = true;
                                processListSort(mLastListSortField, true);
                                menuItem.setChecked(true);
                            } else if (jtemId == R.id.menu_item_sort_desc) {
                                mIsListSortAscending = false;
                                processListSort(mLastListSortField, false);
                                menuItem.setChecked(true);
                            } else {
                                // An id other than the two sort fields sorts nothing but is still
                                // recorded as the last field and saved.
                                processListSort(jtemId, mIsListSortAscending);
                                menuItem.setChecked(true);
                            }
                            return true;
                        });
                    }
                    mMenuSortPopup.show();
                }
            }
        }

        // True is returned for every item, so any options item selection is consumed here.
        return true;
    }

    /**
     * Sorts the forms of every group, not only the one just expanded, then saves the choice under
     * key 1. The forms task reads the same key when it restores the sort.
     */
    private void processListSort(int itemId, boolean isAscending) {
        // Each list is sorted in place. The adapter holds these same group objects, so notifying
        // it is enough to redraw.
        for (LibraryGroup d : mLibraryGroupAdapter.getLibraryGroupList()) {
            doListSort(d.getForms(), itemId, isAscending);
        }

        // Save the selection to application settings
        if (getContext() != null) {
            LibraryUtils.setMenuSortChoice(1, itemId, isAscending);
        }
    }

    private void doListSort(List<FormSimple> formsList, int itemId, boolean isAscending) {
        // Updated before the empty check, so the last group processed decides the stored field.
        mLastListSortField = itemId;

        // Groups that have never been expanded have null or empty forms and are skipped without
        // notifying the adapter.
        if (formsList == null || formsList.isEmpty()) {
            return;
        }

        // Collections.sort is stable, and reverseOrder flips the comparator. For example, names B,
        // A, C become A, B, C ascending and C, B, A descending.
        if (itemId == R.id.menu_item_sort_by_created_date) {
            if (isAscending) {
                Collections.sort(formsList, new FormsListUpdatedDateComparator());
            } else {
                Collections.sort(formsList, Collections.reverseOrder(new FormsListUpdatedDateComparator()));
            }

            mLibraryGroupAdapter.notifyDataSetChanged();
        } else if (itemId == R.id.menu_item_sort_by_name) {
            if (isAscending) {
                Collections.sort(formsList, new FormsListFormNameComparator());
            } else {
                Collections.sort(formsList, Collections.reverseOrder(new FormsListFormNameComparator()));
            }

            mLibraryGroupAdapter.notifyDataSetChanged();
        }
    }

    /*
        ================================================================
            ASYNC TASKS
        ================================================================
    */

    private static class LoadLibraryGroupListingTask extends AsyncTask<Object, String, ArrayList<LibraryGroup>> {
        private static final String TAG = "LoadLibraryGroupListing";
        /**
         * The task is a static class and holds the fragment explicitly. Every callback checks
         * isAdded before touching the fragment's views or dialog.
         */
        private final LibraryGroupFragment libraryGroupFragment;
        private final TaskProgressDialog progressDialog;

        LoadLibraryGroupListingTask(LibraryGroupFragment libraryGroupFragment, TaskProgressDialog progressDialog) {
            this.libraryGroupFragment = libraryGroupFragment;
            this.progressDialog = progressDialog;
        }


        @Override
        protected void onProgressUpdate(String... values) {
            // Only if this activity instances is still running
            if (libraryGroupFragment.isAdded()) {
                // Each publishProgress call sends one message, shown in place of the current one.
                progressDialog.updateProgressMessage(values[0]);
            }
        }

        @Override
        protected void onCancelled() {
            if (libraryGroupFragment.isAdded() && libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()) {
                progressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            if (libraryGroupFragment.isAdded() && libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()) {
                progressDialog.showProgress(GlobalState.getInstance().getRes().getString(R.string.loading_libraries));
            }
        }

        @Override
        protected ArrayList<LibraryGroup> doInBackground(Object... args) {
            // The local database is read at the end whether or not the server refresh ran or
            // failed.
            LibraryUtils iDataController = new LibraryUtils();
            // Cleared first so a 401 from an earlier run does not raise the auth dialog again.
            // Only the listing task writes this field.
            libraryGroupFragment.errorCode = 0;
            try {
                // Network work happens only while the fragment is attached and its activity is
                // alive; otherwise the local listing is returned unchanged.
                if (libraryGroupFragment.isAdded() && libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()) {
                    // Refresh library if online and not set to offline
                    if (Utilities.isOnline(libraryGroupFragment.getActivity()) && !GlobalState.getInstance().isWorkOffline()) {
                        publishProgress(GlobalState.getInstance().getRes().getString(R.string.loading_lookup_lists));
                        // The lookup-list loader is tied to the fragment's lifecycle scope.
                        LifecycleCoroutineScope utilityScope = LifecycleOwnerKt.getLifecycleScope(libraryGroupFragment);
                        LoadLookupGlobalLists libLoader = new LoadLookupGlobalLists(libraryGroupFragment.getActivity(), utilityScope);
                        libLoader.loadLists(progressDialog);
                    }

                    // Only if this activity instances is still running and not been detached.
                    if (!libraryGroupFragment.isAdded() || libraryGroupFragment.isDetached()) {
                        return null;
                    }
                    // Attachment is checked again because loading the lookup lists can take long
                    // enough for the fragment to be detached.
                    publishProgress(GlobalState.getInstance().getRes().getString(R.string.loading_library_group));
                    // The returned code is kept for onPostExecute, which shows an auth dialog when
                    // it is 401.
                    libraryGroupFragment.errorCode = LibraryUtils.returnLibraryGroup();
                }
            } catch (Exception ex) {
                // A failed refresh is only logged, so the list still falls back to whatever the
                // local database holds.
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("doInBackground : %s", ex.getMessage()));
            }
            //Loads the data from the DB.
            return iDataController.loadLocalLibraryGroup();
        }

        @Override
        protected void onPostExecute(ArrayList<LibraryGroup> data) {
            // The progress dialog is hidden only when the activity is still usable.
            if (libraryGroupFragment.isAdded() && libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()) {
                progressDialog.hideProgress();
            }

            if (libraryGroupFragment.isAdded()) {
                // Notify user of auth error
                if (libraryGroupFragment.errorCode == 401) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(libraryGroupFragment.getActivity());
                    builder.setTitle(R.string.library_group_retrieve_error_auth);
                    builder.setMessage(R.string.library_group_retrieve_error_auth_msg);
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    });
                    builder.show();
                }
                // A null result from the early detached return leaves the current list and adapter
                // in place.
                if (data != null && libraryGroupFragment.getActivity() != null) {
                    libraryGroupFragment.mLibraries = data;
                    // A fresh adapter replaces the old one. mLibraryGroupAdapter is not updated
                    // here; the next forms load picks it up from the list view.
                    LibraryGroupAdapter listAdapter = new LibraryGroupAdapter(libraryGroupFragment.getActivity(), data);
                    libraryGroupFragment.expListView.setAdapter(listAdapter);
                }
            }
        }
    }

    private static class LoadLibraryGroupFormsTask extends AsyncTask<Object, String, ArrayList<FormSimple>> {
        private final LibraryGroupFragment libraryGroupFragment;
        private final TaskProgressDialog progressDialog;
        /**
         * The group position passed to execute. onPostExecute uses it again to find the group.
         */
        private int mLibIndex = 0;
        /**
         * The group object the forms were fetched for. onPostExecute compares it against the list
         * to detect that a refresh has replaced the groups.
         */
        private LibraryGroup mLibrary = null;
        private int mErrorCode = 0;

        LoadLibraryGroupFormsTask(LibraryGroupFragment libraryGroupFragment, TaskProgressDialog progressDialog) {
            this.libraryGroupFragment = libraryGroupFragment;
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onPreExecute() {
            if (libraryGroupFragment.isAdded() && libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()) {
                progressDialog.showProgress(GlobalState.getInstance().getRes().getString(R.string.loading_library_forms));
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (libraryGroupFragment.isAdded() && libraryGroupFragment.getContext() != null) {
                progressDialog.updateProgressMessage(values[0]);
            }
        }

        @Override
        protected void onCancelled() {
            if (libraryGroupFragment.isAdded() && libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing() && libraryGroupFragment.getContext() != null) {
                progressDialog.hideProgress();
            }
        }

        @Override
        protected ArrayList<FormSimple> doInBackground(Object... libIndexParams) {
            ArrayList<FormSimple> forms = new ArrayList<>();
            // The index arrives boxed as the first execute argument; a non-Integer argument would
            // fail this cast.
            mLibIndex = (int) libIndexParams[0]; // get the passed in parameter - the library index

            // A position outside the current list gives an empty forms list; onPostExecute still
            // reattaches the adapter.
            if (libraryGroupFragment.mLibraries == null || libraryGroupFragment.mLibraries.size() <= mLibIndex)
                return forms;
            else {
                LibraryGroup library = libraryGroupFragment.mLibraries.get(mLibIndex);
                mLibrary = library;
                LibraryUtils utils = new LibraryUtils();

                mErrorCode = 0;
                // Only if this fragment instances is still running and not been detached.
                if (libraryGroupFragment.isAdded() && !libraryGroupFragment.isDetached() && libraryGroupFragment.getContext() != null) {
                    // Returning early with an empty list skips both the sync and the local read
                    // when the activity is gone or finishing.
                    if (libraryGroupFragment.getActivity() == null || libraryGroupFragment.getActivity().isFinishing()) {
                        return forms;
                    }
                    try {
                        // Calls the service to sync local & remote data
                        publishProgress(GlobalState.getInstance().getRes().getString(R.string.retrieving_library_group_data));
                        // The sync status code is kept for the 401 check. An exception leaves it
                        // at 0, so only a returned 401 raises the auth dialog.
                        mErrorCode = utils.syncAndReturnLibraryGroup(library.getLibraryId(), progressDialog);
                    } catch (Exception ex) {
                        Utilities.logException(ex);
                        Utilities.logError(TAG, String.format("loadFormSimpleListingTask() : %s", ex.getMessage()));
                    }
                    // The local forms are read even after a failed sync, so previously stored
                    // forms still appear.
                    publishProgress(GlobalState.getInstance().getRes().getString(R.string.loading_library_group_forms));
                    // Return local forms
                    return utils.loadLocalLibraryGroupForms(library.getLibraryId());
                }
            }
            // Reached when the fragment is detached. The empty list means onPostExecute, if it
            // runs while attached, gives that group no forms.
            return forms;
        }


        @Override
        protected void onPostExecute(ArrayList<FormSimple> forms) {
            if (libraryGroupFragment.isAdded() && libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing() && libraryGroupFragment.getContext() != null) {
                // One shared progress dialog is closed here, including any message a task started
                // later put up.
                progressDialog.hideProgress();
                // Notify user of auth error
                if (mErrorCode == 401) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(libraryGroupFragment.getActivity());
                    builder.setTitle(R.string.library_group_forms_retrieve_error_auth);
                    builder.setMessage(R.string.library_group_forms_retrieve_error_auth_msg);
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    });
                    builder.show();
                }
                if (forms != null && libraryGroupFragment.mLibraries != null) {
                    // Forms are stored only if the same group object still sits at that index. For
                    // example, if a refresh swapped in new groups after group 2 was expanded, the
                    // forms are dropped and group 2 stays empty until it is expanded again.
                    LibraryGroup library = mLibIndex < libraryGroupFragment.mLibraries.size() ? libraryGroupFragment.mLibraries.get(mLibIndex) : null;
                    if (library != null && library == mLibrary) {
                        library.setForms(forms);
                    }
                    // The cast assumes the list view's adapter was set by the listing task.
                    libraryGroupFragment.mLibraryGroupAdapter = (LibraryGroupAdapter) libraryGroupFragment.expListView.getExpandableListAdapter();
                    libraryGroupFragment.mLibraryGroupAdapter.setLibraryGroupList(libraryGroupFragment.mLibraries);

                    // Sort the list?
                    MenuSortChoice sortChoice = LibraryUtils.getMenuSortChoice(1);
                    // A saved field id above 0 means a sort was chosen before. Re-applying it
                    // sorts every group and notifies the adapter; otherwise the adapter is simply
                    // notified.
                    if (sortChoice.getSortItem() > 0) {
                        libraryGroupFragment.processListSort(sortChoice.getSortItem(), sortChoice.isAscending());
                        // Restored after processListSort so the popup, if built later, starts with
                        // the saved field and direction checked.
                        libraryGroupFragment.mLastListSortField = sortChoice.getSortItem();
                        libraryGroupFragment.mIsListSortAscending = sortChoice.isAscending();
                    } else {
                        libraryGroupFragment.mLibraryGroupAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Calls the LibraryUtils() method to retrieve a library form by the form identifier.
     */
    private static class LoadFormByIdentifierTask extends AsyncTask<Object, String, Form> {
        private TaskProgressDialog progressDialog;
        private final LibraryGroupFragment libraryGroupFragment;

        LoadFormByIdentifierTask(LibraryGroupFragment libraryGroupFragment, TaskProgressDialog progressDialog) {
            this.libraryGroupFragment = libraryGroupFragment;
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onCancelled() {
            if (libraryGroupFragment.isAdded() && libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()) {
                progressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            if (libraryGroupFragment.isAdded() && libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()) {
                progressDialog.showProgress(GlobalState.getInstance().getRes().getString(R.string.loading_forms));
            }
        }

        @Override
        protected Form doInBackground(Object... identifier) {
            // The form id arrives boxed from execute and is unboxed here.
            int formId = (int) identifier[0];
            try {
                // A null form from retrieval makes the timestamp call throw. The catch handles
                // that like any other failure and returns null.
                Form form = new LibraryUtils().retrieveLibraryForm(formId);
                // Set the new Form creation date/time just before its returned
                form.setCreationTimeStamp(OffsetDateTime.now().toString());
                return form;
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("LoadFormByIdentifierTask: %s", e.getMessage()));
                return null;
            }
        }

        @Override
        protected void onPostExecute(Form form) {
            if (libraryGroupFragment.isAdded()) {
                if (form != null) {
                    // The form instance is started before FormActivity is launched. This runs even
                    // when the activity check below then fails and nothing is launched.
                    LibraryUtils.startFormInstance(form, libraryGroupFragment.getActivity());
                    // Create an intent to go to FormActivity
                    Intent i = new Intent(libraryGroupFragment.getActivity(), FormActivity.class);
                    // The progress dialog is hidden only here, right before the launch, so it
                    // stays up while the form instance starts.
                    if (libraryGroupFragment.isAdded() && libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()) {
                        progressDialog.hideProgress();
                        libraryGroupFragment.getActivity().startActivityForResult(i, Constants.ACTIVITY_FORM_REQUEST_CODE);
                    }
                } else {
                    // With no form, the dialog is closed and the list stays as it was.
                    if (libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()) {
                        progressDialog.hideProgress();
                    }
                }
            }
        }
    }
}
