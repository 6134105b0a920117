/*
 * Shows one of seven form lists, chosen by the integer "menuCurrentSelection" argument: 0 dispatch
 * inbox, 1 groups, 2 form library, 3 in progress, 4 synced, 5 submitted, 6 kiosk. loadFormsListing
 * starts a background task for the current selection. That task syncs or reads the data off the UI
 * thread, then on the UI thread stores it in mForms (or in mMyDispatches and mGroupDispatches for
 * the inbox), sets a new adapter and reapplies the saved sort choice through processListSort.
 * Click and long-click handlers look rows up by position in mForms or mCurrentInBoxList, so those
 * fields must hold the list the current adapter shows. Their confirm dialogs then delete, move,
 * resubmit, copy or open the chosen form, and most of them end by calling loadFormsListing again.
 * Every task shares the single TaskProgressDialog created in onCreateView, except the instance
 * loader, which uses SharedProgressDialog.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.sydadex.fastfield.adapters.LibraryFormAdapter;
import com.sydadex.fastfield.adapters.LibraryFormDispatchAdapter;
import com.sydadex.fastfield.adapters.LibraryFormInstanceAdapter;
import com.sydadex.fastfield.enums.FormDataSource;
import com.sydadex.fastfield.fieldmodels.ErrorType;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormDispatch;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.model.FormsListCreatedDateComparator;
import com.sydadex.fastfield.model.FormsListDispatchTitleComparator;
import com.sydadex.fastfield.model.FormsListDueDateComparator;
import com.sydadex.fastfield.model.FormsListFormNameComparator;
import com.sydadex.fastfield.model.FormsListLocationComparator;
import com.sydadex.fastfield.model.FormsListPriorityComparator;
import com.sydadex.fastfield.model.FormsListProjectComparator;
import com.sydadex.fastfield.model.FormsListStatusComparator;
import com.sydadex.fastfield.model.FormsListUpdatedDateComparator;
import com.sydadex.fastfield.model.MapDetail;
import com.sydadex.fastfield.model.MenuSortChoice;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.LoadLookupGlobalLists;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.TaskProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Shows the form list for the selected library menu action
 * (inbox, groups, form library, in progress, synced, submitted or kiosk).
 */
public class LibraryDetailFragment extends ListFragment {

    private static final String TAG = "LibraryDetailFragment";

    /**
     * Drives every switch in this class; it stays 0 (inbox) unless onCreate finds the
     * "menuCurrentSelection" argument.
     */
    private int mMenuCurrentSelection = 0;
    /**
     * Computed in onAttach. When true, tapping a submitted form does not download its PDF, and a
     * failed resubmit shows the server's error message in place of the built-in text.
     */
    private boolean isDirectPostAccount;
    /**
     * Null until the first form list task finishes; each library or status load replaces it.
     * Handlers for selections 2 to 6 index it by list position, and each one checks the size first
     * because a reload can shrink it while a dialog is open.
     */
    private ArrayList<FormSimple> mForms = null;
    /**
     * Starts as an empty list rather than null, so badge counts and isEmpty checks work before the
     * first inbox load; LoadFormDispatchListingTask replaces it with the dispatches whose
     * isGroupDispatch is false.
     */
    private List<FormDispatch> mMyDispatches = Collections.emptyList();
    /**
     * Same lifecycle as mMyDispatches, but holds the dispatches whose isGroupDispatch is true.
     */
    private List<FormDispatch> mGroupDispatches = Collections.emptyList();
    /**
     * Points at mMyDispatches or mGroupDispatches, depending on the tab loadDispatchTab last
     * selected; inbox clicks and long-clicks read rows from it by position.
     */
    private List<FormDispatch> mCurrentInBoxList = Collections.emptyList();
    /**
     * Built the first time the sort button is pressed and reused afterwards, so the item
     * visibility chosen for the current selection is fixed at that moment.
     */
    private PopupMenu mMenuSortPopup;
    /**
     * Null means no filter. Each load task copies the value when it is constructed, so a change
     * only takes effect on the next loadFormsListing call.
     */
    private String searchFilter = null;
    private SearchView searchView = null;
    /**
     * -1 means no row has been picked. The synced and submitted long-click handlers set it, and
     * their nested confirm dialogs read it later, after the options dialog has closed.
     */
    private int listPosition = -1;
    /**
     * Default sort field; after each load it is replaced by the choice LibraryUtils saved for this
     * selection, if one exists.
     */
    private int mLastListSortField = R.id.menu_item_sort_by_name;
    private boolean mIsListSortAscending = true;
    /**
     * Created in onCreateView and handed to each background task, so every task shows and hides
     * the same dialog.
     */
    private TaskProgressDialog progressDialog;
    /**
     * Kept because the TabLayout belongs to the activity and outlives this view; onDestroyView
     * needs this reference to unregister the listener.
     */
    private TabLayout.OnTabSelectedListener mTabSelectedListener;


    /**
     * Runs before onCreate and before any load. It sets isDirectPostAccount to true when either
     * the data post or the media post override URL is not blank.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Direct post accounts have an override url for data or media
        isDirectPostAccount = !Utilities.stringIsBlank(Utilities.retrieveDataPostOverrideUrl())
                || !Utilities.stringIsBlank(Utilities.retrieveMediaPostOverrideUrl());
    }

    /**
     * Registers for the options menu before the super call, then reads the list selection; with no
     * arguments the fragment shows the inbox.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // needed to show the options menu (i.e., sort or overflow menus)
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        // Checked with containsKey because getInt would return 0, the inbox, for a missing key
        // anyway. The check keeps an explicit value apart from an absent one.
        if (getArguments() != null && getArguments().containsKey("menuCurrentSelection")) {
            mMenuCurrentSelection = getArguments().getInt("menuCurrentSelection");
        }
    }


    /**
     * Creates the shared progress dialog first, so the load started here (two-pane only) and every
     * later task already has it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // progress dialog used by the background tasks
        Handler handler = new Handler(Looper.getMainLooper());
        // The dialog gets a Handler bound to the main looper; it is built here, before any task is
        // started by this fragment.
        progressDialog = new TaskProgressDialog(handler, getActivity());

        // in two-pane mode, load the listing right away
        if (GlobalState.getInstance().isTwoPane()) {
            // In two-pane mode the listing loads here, once per view creation. On a phone,
            // onResume does the loading instead, so each layout loads through exactly one path.
            loadFormsListing();
        }

        return super.onCreateView(inflater,container,savedInstanceState);
    }

    /**
     * Create views and listen for click events
     *
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Passing true shows the list area immediately instead of the ListFragment loading
        // indicator; the load task supplies the rows later.
        setListShown(true);
        // Tabs start hidden for every selection; only setupTabs, reached for the inbox when group
        // dispatch is enabled, makes them visible again.
        setTabVisibility(false);

        String toolbarTitle = null;
        if (getArguments() != null) {
            toolbarTitle = getArguments().getString("toolbarTitle");
        }

        // The title comes from the fragment arguments; without it, or without an action bar, the
        // existing title stays.
        if (toolbarTitle != null && getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(toolbarTitle);
            }
        }

        // Clears a progress dialog that may still be showing from a task that ran against an
        // earlier view.
        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed() && progressDialog != null) {
            progressDialog.hideProgress();
        }

        // Removes the default row separators; the row layouts used by the adapters are expected to
        // provide their own spacing.
        getListView().setDivider(null);
        getListView().setDividerHeight(0);

        // Location updates are started for inbox (0), in progress (3) and submitted (5), and
        // stopped for groups (1) and synced (4). onResume then stops them again for every
        // selection except 0 and 3.
        switch(mMenuCurrentSelection) {
            case 0:  // inbox

                if (GlobalState.getInstance().isGroupDispatchEnabled()) {
                    setupTabs();
                }

                // start the gps Location tracking service here
                GlobalState.getInstance().startLocationUpdates();

                // Long-click a task in the 'My Tasks' tab to recall (delete) the dispatch
                ListView.OnItemLongClickListener longClick = (container, v, pos, lv) -> {

                    // Recall is offered only on the My Tasks tab (position 0). On the group tab
                    // the long-click still returns true, so it is consumed without showing any
                    // dialog.
                    if (GlobalState.getInstance().getInboxCurrentTabPosition() == 0 && getActivity() != null) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setCancelable(false);
                        builder.setTitle(R.string.form_dispatch_delete);
                        builder.setMessage(R.string.form_dispatch_delete_confirm);
                        builder.setNegativeButton(R.string.cancel_uc, null);
                        builder.setPositiveButton(R.string.delete_uc, (dialog, whichButton) -> {

                            try {

                                // pos indexes mCurrentInBoxList, the same list given to the
                                // adapter of the current tab. An empty list skips the recall, but
                                // the listing is still reloaded below.
                                if (mCurrentInBoxList != null && !mCurrentInBoxList.isEmpty()) {
                                    FormDispatch fd = mCurrentInBoxList.get(pos);

                                    if (fd != null) {
                                        // get() blocks the UI thread until doInBackground returns,
                                        // so the server recall and the local delete are finished
                                        // before the refresh and reload that follow. The task's
                                        // onPostExecute error dialog is posted afterwards.
                                        new RecallDispatchTask(getActivity()).execute(fd.getDispatchId()).get();
                                        Utilities.logRemote(TAG, String.format("User Deleting dispatched form %s, dispatchId = %s, %s from FormInstance Table", fd.getFormName(), fd.getDispatchId(), fd.getFormName()));

                                        // refresh the map list
                                        if (GlobalState.getInstance().isTwoPane() && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                                            // In two-pane mode the library list next to this one
                                            // is refreshed as well, so its counts reflect the
                                            // removed dispatch.
                                            new LibraryListFragmentRefreshTask(getActivity(), progressDialog).execute();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Utilities.logException(e);
                                Utilities.logError(TAG, String.format("InBox LongClick error:: %s", e.getMessage()));
                            }

                            // Runs whether the recall succeeded, failed or threw, so the inbox
                            // always reflects the current local database after a confirmed delete.
                            loadFormsListing();
                        });

                        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                            builder.show();
                        }
                    }
                    // Returning true consumes the long press, so no regular item click follows it.
                    return true;
                };
                getListView().setOnItemLongClickListener(longClick);

                break;

            case 1:  // groups

                // stop the gps Location tracking service here
                GlobalState.getInstance().stopLocationUpdates();
                setTabVisibility(false);
                break;

            case 3:  // in progress

                // start the gps Location tracking service here
                GlobalState.getInstance().startLocationUpdates();

                // Long-click an in progress form to delete it
                ListView.OnItemLongClickListener deleteDialog = (container, v, pos, lv) -> {

                    if (getActivity() != null) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setCancelable(false);
                        builder.setTitle(Html.fromHtml(String.format("<font color=red>%s</font>", getString(R.string.delete_form_prompt))));
                        builder.setMessage(Html.fromHtml(String.format("%s<font color=red>%s: </font>%s", getString(R.string.delete_form_confirm), getString(R.string.warning_uc), getString(R.string.form_deleted_data_gone_warning))));
                        builder.setNegativeButton(R.string.cancel_uc, null);
                        builder.setPositiveButton(R.string.delete_uc, (dialog, whichButton) -> {

                            // Re-checks the position at confirm time, because a reload between the
                            // long-click and the button press may have shortened mForms.
                            if (mForms != null && mForms.size() > pos) {
                                FormSimple form = mForms.get(pos);
                                // delete the formInstance and associated form data
                                LibraryUtils.deleteFormInstance(form.getInstanceId());
                                Utilities.logRemote(TAG, String.format("User Deleting form %s, %s from FormInstance Table", form.getInstanceId(), form.getFormName()));
                            }

                            // refresh the map list and re-load the list for tablet
                            if (GlobalState.getInstance().isTwoPane() && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                                new LibraryListFragmentRefreshTask(getActivity(), progressDialog).execute();
                            }

                            // if on phone and no forms left, finish this activity
                            if (!GlobalState.getInstance().isTwoPane() && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing() && mForms.size() == 1) {
                                getActivity().finish();
                            }

                            else {
                                loadFormsListing();
                            }

                        });

                        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                            builder.show();
                        }
                    }
                    return true;
                };
                getListView().setOnItemLongClickListener(deleteDialog);

                break;

            case 4:  // synced

                // stop the gps Location tracking service here
                GlobalState.getInstance().stopLocationUpdates();

                // Long-click a synced form to move it back to in progress or delete it
                ListView.OnItemLongClickListener formMultiDeleteDialog = (container, v, pos, lv) -> {

                    AlertDialog.Builder builder = null;

                    if (getActivity() != null) {

                        // store position for lookup in onPositiveDialog OK
                        listPosition = pos;

                        List<String> optionsList = new ArrayList<>();
                        optionsList.add(getString(R.string.move_to_in_progress));
                        optionsList.add(getString(R.string.delete_form));
                        // The array order fixes the meaning of which in the click handler below: 0
                        // moves the form to in progress, 1 deletes it.
                        final CharSequence[] options = optionsList.toArray(new CharSequence[0]);

                        builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.move_or_delete_this_form);
                        builder.setItems(options, (dialog, which) -> {

                            if (getActivity() == null) return;


                            if (which == 0) { // move to in progress

                                if (listPosition != -1) {
                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                                    builder1.setTitle(R.string.move_form_prompt);
                                    builder1.setMessage(R.string.move_form_confirm);
                                    builder1.setNegativeButton(R.string.cancel_uc, null);
                                    builder1.setPositiveButton(R.string.move_uc, (d, w) -> {

                                        // Reads mForms again at confirm time, because the list may
                                        // have been reloaded while the confirm dialog was open.
                                        if (mForms != null && mForms.size() > listPosition) {

                                            FormSimple form = mForms.get(listPosition);

                                            // change formInstance status to IN_PROGRESS to move this form out of the completed 'sync' list
                                            LibraryUtils.changeFormInstanceStatus(FormStatus.IN_PROGRESS, form.getInstanceId());

                                            // refresh the map list
                                            if (GlobalState.getInstance().isTwoPane() && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                                                // In two-pane mode the library list next to this one
                                                // is refreshed too, so its counts match after the
                                                // move.
                                                new LibraryListFragmentRefreshTask(getActivity(), progressDialog).execute();
                                            }

                                            // refresh the forms list
                                            loadFormsListing();
                                        }
                                    });

                                    if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                                        builder1.show();
                                    }
                                }
                            }
                            else if (which == 1) { // delete

                                if (listPosition != -1) {
                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                                    builder1.setTitle(Html.fromHtml(String.format("<font color=red>%s</font>", getString(R.string.delete_form_prompt))));
                                    builder1.setMessage(R.string.delete_form_confirm_extended);
                                    builder1.setNegativeButton(R.string.cancel_uc, null);
                                    builder1.setPositiveButton(R.string.ok, (d, w) -> {

                                        // Returns early rather than indexing past the end if a
                                        // reload shrank mForms while the dialog was open.
                                        if (mForms == null || mForms.size() <= listPosition) return;
                                        FormSimple form = mForms.get(listPosition);

                                        LibraryUtils.deleteFormInstance(form.getInstanceId());
                                        Utilities.logRemote(TAG, String.format("User Deleting form %s, %s from FormInstance Table", form.getInstanceId(), form.getFormName()));

                                        // refresh the map list and re-load the list for tablet
                                        if (GlobalState.getInstance().isTwoPane() && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                                            new LibraryListFragmentRefreshTask(getActivity(), progressDialog).execute();
                                        }

                                        // refresh the forms list (even phone)
                                        loadFormsListing();
                                    });

                                    if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                                        builder1.show();
                                    }

                                }
                            }
                        });
                    }

                    assert builder != null;
                    // This positive button is labeled cancel and closes the options dialog without
                    // any action; backing out through the cancel listener does nothing either.
                    builder.setPositiveButton(R.string.cancel_uc, (dialog, id) -> { });

                    builder.setOnCancelListener(dialog -> { });

                    AlertDialog alert = builder.create();

                    if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                        alert.show();
                    }

                    return true;

                };
                getListView().setOnItemLongClickListener(formMultiDeleteDialog);

                break;

            case 5:  // submitted

                // start the gps Location tracking service here
                GlobalState.getInstance().startLocationUpdates();

                // Long-click a submitted form to resubmit, delete, copy & edit or edit it
                ListView.OnItemLongClickListener statusLongClickDialog = (container, v, pos, lv) -> {

                    // store position for lookup in onPositiveDialog OK
                    listPosition = pos;

                    // The first two options are always present. Copy & Edit (with and without
                    // media) and Edit are added depending on GlobalState flags, so option indexes
                    // shift; the click handler therefore matches options by label, not by
                    // position.
                    List<String> optionsList = new ArrayList<>();
                    optionsList.add(getString(R.string.resubmit_form));
                    optionsList.add(getString(R.string.delete_form));
                    if (!GlobalState.getInstance().isCopyEditMenuHidden()) {
                        optionsList.add(getString(R.string.copy_and_edit_form));
                        optionsList.add(getString(R.string.copy_and_edit_form_no_media));
                    }
                    if (GlobalState.getInstance().isAllowEditSubmittedForms()
                            && !GlobalState.getInstance().isEditFormMenuHidden()) {
                        optionsList.add(getString(R.string.edit_form));
                    }
                    final CharSequence[] options = optionsList.toArray(new CharSequence[0]);

                    if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.perform_one_of_the_following_on_form);
                        builder.setItems(options, (dialog, which) -> {

                            if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed())
                                return;

                            // Reads the clicked label back from the dialog's adapter, so the
                            // branch chosen does not depend on which optional entries were added.
                            String currentItem = String.valueOf(((AlertDialog) dialog).getListView().getAdapter().getItem(which));

                            if (currentItem.equalsIgnoreCase(getString(R.string.resubmit_form))) {    // resubmit this submitted form

                                if (listPosition != -1 && getActivity() != null) {
                                    AlertDialog.Builder builder12 = new AlertDialog.Builder(getActivity());
                                    builder12.setTitle(R.string.resubmit_form_prompt);
                                    builder12.setMessage(R.string.resubmit_form_confirm);
                                    builder12.setNegativeButton(R.string.cancel_uc, null);
                                    builder12.setPositiveButton(R.string.resubmit_uc, (d, w) -> {

                                        // Looks the form up again at confirm time; a reload in
                                        // between may have shortened the list, in which case
                                        // nothing is resubmitted.
                                        FormSimple form = mForms.size() > listPosition ? mForms.get(listPosition) : null;

                                        if (form != null) {
                                            Form formResubmit = LibraryUtils.retrieveFormInstanceForm(form.getInstanceId());
                                            if (formResubmit != null) {
                                                // Resubmission needs the full stored Form rather
                                                // than the list's FormSimple. When no stored form is
                                                // found, the tap does nothing.
                                                new ResubmitFormResultTask(this, this.progressDialog).execute(formResubmit);
                                            }
                                        }
                                    });

                                    if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                                        builder12.show();
                                    }
                                }
                            }

                            else if (currentItem.equalsIgnoreCase(getString(R.string.delete_form))) { // delete this submitted form

                                // Uses the position saved at long-click time. The row it points to
                                // is read only when the delete is confirmed.
                                if (!mForms.isEmpty() && listPosition != -1 && getActivity() != null) {
                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                                    builder1.setTitle(Html.fromHtml(String.format("<font color=red>%s</font>", getString(R.string.delete_form_prompt))));
                                    builder1.setMessage(R.string.delete_form_confirm_extended);
                                    builder1.setNegativeButton(R.string.cancel_uc, null);
                                    builder1.setPositiveButton(R.string.delete_uc, (d, w) -> {

                                        FormSimple form = mForms.get(listPosition);

                                        // delete the report pdf
                                        LibraryUtils.deleteFormReportPdf(LibraryUtils.retrieveFormInstanceForm(form.getInstanceId()));
                                        // delete form instance and associated form data
                                        LibraryUtils.deleteFormInstance(form.getInstanceId());
                                        Utilities.logRemote(TAG, String.format("User Deleting form %s, %s from FormInstance Table", form.getInstanceId(), form.getFormName()));

                                        // refresh the map list and re-load the list for tablet
                                        if (GlobalState.getInstance().isTwoPane() && getActivity() != null) {
                                            // Unlike the other handlers, this refresh checks only
                                            // for a non-null activity before refreshing the
                                            // two-pane library list.
                                            new LibraryListFragmentRefreshTask(getActivity(), progressDialog).execute();
                                        }

                                        // refresh the form list for phone
                                        loadFormsListing();
                                    });

                                    if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                                        builder1.show();
                                    }
                                }
                            }

                            else if (currentItem.equalsIgnoreCase(getString(R.string.copy_and_edit_form))
                                    || currentItem.equalsIgnoreCase((getString(R.string.copy_and_edit_form_no_media)))) {   // 'Copy & Edit' this submitted form

                                if (getActivity() != null && !getActivity().isFinishing() && mForms.size() > listPosition) {

                                    FormSimple form = mForms.get(listPosition);

                                    // split formName with ~ action to remove the dispatch title from formName (if applicable)
                                    String targetRange = (form.getFormName().contains("~")) ? form.getFormName().split("~")[0] : form.getFormName();
                                    String dispatch = (form.getFormName().contains("~")) ? form.getFormName().split("~")[1] : "";

                                    StringBuilder sb = new StringBuilder();
                                    sb.append("<br>").append(targetRange);
                                    sb.append((!Utilities.stringIsBlank(dispatch)) ? "<br>" + dispatch : "");
                                    // When the copy options are present they always sit at indexes
                                    // 2 (with media) and 3 (without media), after the two fixed
                                    // entries; index 2 therefore selects the wording that copies
                                    // media.
                                    if (which == 2) {
                                        sb.append("<p>").append(getString(R.string.form_copy_edit_confirm));
                                    } else {
                                        sb.append("<p>").append(getString(R.string.form_copy_edit_confirm_extended));
                                    }

                                    int currentFormVersion = 0;
                                    try {
                                        // Blocks the UI thread until the server version is
                                        // fetched. GetFormVersionTask returns 0 on error, and a
                                        // failed call leaves 0 here too, so in either case no
                                        // outdated warning is shown.
                                        currentFormVersion =  (int) new GetFormVersionTask(getActivity()).execute(form.getFormId()).get();
                                    }
                                    catch (Exception ex) {
                                        Utilities.logError(TAG, ex.getMessage());
                                    }

                                    // update message, if form is out of date, notify user of copy & edit out of date warning
                                    if (Utilities.isOnline(getActivity())) {
                                        if (currentFormVersion > form.getVersion()) {
                                            sb.append("<p><font color='#FF7F27'> <b>");   // orange
                                            sb.append(getString(R.string.form_outdated_copy_warning));
                                            sb.append("</b></font>");
                                        }
                                    }
                                    else {
                                        sb.append("<p><font color='#FF7F27'> <b>");   // orange
                                        sb.append(getString(R.string.form_offline_copy_warning));
                                        sb.append("</b></font>");
                                    }

                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                                    // Captured by the confirm lambda below; true copies the form's
                                    // media along with its data.
                                    Boolean copyMedia;
                                    if (which == 2) {
                                        builder1.setTitle(R.string.copy_and_edit_this_form);
                                        copyMedia = true;
                                    } else {
                                        builder1.setTitle(R.string.copy_and_edit_form_confirm);
                                        copyMedia = false;
                                    }
                                    builder1.setCancelable(false);
                                    builder1.setMessage(Html.fromHtml(sb.toString()));
                                    builder1.setNegativeButton(R.string.cancel_uc, null);
                                    builder1.setPositiveButton(R.string.ok, (d, w) -> {

                                        // Looked up again at confirm time, so a reload that
                                        // shortened mForms results in no copy instead of an index
                                        // error.
                                        FormSimple form1 = mForms.size() > listPosition ? mForms.get(listPosition) : null;

                                        if (form1 != null) {
                                            try {
                                                // The copy and the FormActivity launch both happen
                                                // inside the task; the exception caught here comes
                                                // only from starting it.
                                                new NewFormFromSubmittedTask(this, this.progressDialog).execute(form1, copyMedia);
                                            }
                                            catch (Exception ex) {
                                                Utilities.logException(ex);
                                                Utilities.logError(TAG + ":onActivityCreated", ex.getMessage());
                                            }
                                        }
                                    });

                                    if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                                        builder1.show();
                                    }
                                }
                            }

                            else if (currentItem.equalsIgnoreCase(getString(R.string.edit_form))) {   // 'Edit' this submitted form

                                if (getActivity() != null) {
                                    AlertDialog.Builder builder13 = new AlertDialog.Builder(getActivity());
                                    builder13.setCancelable(false);
                                    builder13.setTitle(R.string.edit_form);
                                    builder13.setMessage(R.string.edit_form_prompt);
                                    builder13.setNegativeButton(R.string.cancel_uc, null);
                                    // Editing moves the submitted instance back to in progress,
                                    // sets it as GlobalState's current form and deletes its local
                                    // report PDF, in that order, before FormActivity opens with
                                    // it.
                                    builder13.setPositiveButton(R.string.edit_uc, (d, w) -> {

                                        FormSimple form = mForms.size() > listPosition ? mForms.get(listPosition) : null;

                                        if (form != null) {

                                            if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {

                                                // change formInstanceStatus to Saved / In Progress
                                                LibraryUtils.changeFormInstanceStatus(FormStatus.IN_PROGRESS, form.getInstanceId());

                                                // retrieve the form
                                                Form formEdit = LibraryUtils.retrieveFormInstanceForm(form.getInstanceId());

                                                // set currentForm and start for result
                                                GlobalState.getInstance().currentForm = formEdit;

                                                // delete the report pdf from phone
                                                LibraryUtils.deleteFormReportPdf(formEdit);

                                                // Start FormActivity
                                                Intent newTaskIntent = new Intent(getActivity(), FormActivity.class);
                                                // Started on the activity rather than the fragment,
                                                // so the result for ACTIVITY_FORM_REQUEST_CODE is
                                                // delivered to the activity.
                                                getActivity().startActivityForResult(newTaskIntent, Constants.ACTIVITY_FORM_REQUEST_CODE);
                                            }
                                        }
                                    });

                                    if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                                        builder13.show();
                                    }
                                }
                            }

                        });

                        // This positive button is labeled cancel; it and the cancel listener below
                        // only close the dialog.
                        builder.setPositiveButton(R.string.cancel_uc, (dialog, id) -> {
                            // do nothing
                        });

                        builder.setOnCancelListener(dialog -> {
                            // do nothing
                        });

                        AlertDialog alert = builder.create();

                        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                            alert.show();
                        }
                    }

                    return true;
                };
                getListView().setOnItemLongClickListener(statusLongClickDialog);

                break;
        }

    }


    /**
     * Keeps location updates only for inbox and in progress. It sends an expired online session to
     * the session timeout handling; otherwise, on a phone, it reloads the list, so returning from
     * FormActivity shows current data.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            // stop the gps Location tracking service here during the other menu actions
            // (except for the inbox and in progress lists)
            if (mMenuCurrentSelection != 0 &&
                    3 != mMenuCurrentSelection) {
                GlobalState.getInstance().stopLocationUpdates();
            }

            // if session expired, go back to log in page
            if (!GatekeeperApiClient.getInstance().isSessionValid() && !GlobalState.getInstance().isWorkOffline()) {
                LibraryUtils.handleSessionTimeout(getActivity());
            }
            else {
                // Two-pane mode loads in onCreateView instead, so resuming there does not reload
                // the list.
                if (!GlobalState.getInstance().isTwoPane()) {
                    loadFormsListing();
                }
            }
        }
        catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG + ":onResume()", e.getMessage());
        }
    }

    @Override
    public void onDestroyView() {
        // Without removing the listener, a later tab change would call loadDispatchTab on this
        // fragment after its view is gone.
        if (mTabSelectedListener != null && getActivity() != null) {
            TabLayout tabLayout = getActivity().findViewById(R.id.activity_library_detail_tabs);
            if (tabLayout != null) {
                tabLayout.removeOnTabSelectedListener(mTabSelectedListener);
            }
            mTabSelectedListener = null;
        }
        super.onDestroyView();
    }

    /**
     * Stops location updates for every selection when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        // stop the gps Location tracking service here
        GlobalState.getInstance().stopLocationUpdates();

        super.onDestroy();
    }

    /**
     * Selects the saved inbox tab, listens for tab changes and shows the tabs.
     */
    private void setupTabs() {
        // The tab is selected before the listener is added, so restoring the saved position does
        // not trigger a load; the first inbox list comes from LoadFormDispatchListingTask, which
        // calls loadDispatchTab itself.
        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
            TabLayout tabLayout = getActivity().findViewById(R.id.activity_library_detail_tabs);
            if (tabLayout != null) {
                TabLayout.Tab startTab = tabLayout.getTabAt(GlobalState.getInstance().getInboxCurrentTabPosition());
                if (startTab != null) {
                    startTab.select();
                }
                mTabSelectedListener = new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        // The listener can fire after the fragment is detached, because the
                        // TabLayout belongs to the activity; isAdded skips the reload in that
                        // case.
                        if (isAdded()) {
                            loadDispatchTab(tab.getPosition());
                        }
                    }
                    @Override
                    public void onTabReselected(TabLayout.Tab tab) { }
                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) { }
                };
                tabLayout.addOnTabSelectedListener(mTabSelectedListener);
            }
            setTabVisibility(true);
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden tabs take up no layout space; the call does
     * nothing while the activity is finishing or destroyed.
     */
    public void setTabVisibility(boolean visible) {
        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
            TabLayout tabLayout = getActivity().findViewById(R.id.activity_library_detail_tabs);
            if (tabLayout != null) {
                tabLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Dispatches the tap by selection: the inbox opens the task overview, library and kiosk
     * confirm and start a new form, in progress reopens the saved instance, and submitted shows
     * the report PDF. Groups (1) and synced (4) do nothing on a tap.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        if (getActivity() != null && !getActivity().isFinishing()) {

            switch (mMenuCurrentSelection) {

                case 0: // inbox

                    // Guards against a tap that arrives after the list changed; position must be
                    // inside the current tab's list, and that row must not be null.
                    if (mCurrentInBoxList == null || mCurrentInBoxList.size() <= position || mCurrentInBoxList.get(position) == null || getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                        Utilities.logError(TAG, "onListItemClick - Unexpected: mCurrentInBoxList.size <= position");
                        return;
                    }

                    FormDispatch dispatch = mCurrentInBoxList.get(position);
                    if (dispatch != null) {
                        int dispatchId = dispatch.getDispatchId();
                        // TaskOverviewActivity receives the whole dispatch, its id and the
                        // DISPATCH data source.
                        Intent intent = new Intent(getActivity().getApplicationContext(), TaskOverviewActivity.class);
                        intent.putExtra("dispatch", dispatch);
                        intent.putExtra("dispatchId", dispatchId);
                        intent.putExtra("formDataSource", FormDataSource.DISPATCH);
                        startActivity(intent);
                    }
                    break;

                case 2: // library

                    if (mForms == null || mForms.size() <= position) {
                        Utilities.logError(TAG, "onListItemClick - Unexpected: mForms.size <= position");
                        return;
                    }

                    // A tap on a library form only asks for confirmation; the new instance is
                    // created after Start is pressed.
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                    builder1.setCancelable(false);
                    builder1.setTitle(R.string.form_start_new);
                    builder1.setMessage(R.string.form_start_new_confirm);
                    builder1.setNegativeButton(R.string.cancel_uc, null);
                    builder1.setPositiveButton(R.string.start_uc, (dialog, whichButton) -> {

                        if (mForms != null && mForms.size() > position) {
                            FormSimple form = mForms.get(position);

                            // Load the form
                            new LoadFormByIdentifierTask(this, progressDialog).execute(form.getFormId());
                        }
                    });

                    if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                        builder1.show();
                    }
                    break;

                // Opens the saved in-progress instance by its instance id; the task loads it from
                // the local database and then starts FormActivity.
                case 3: { // in progress

                    FormSimple form = mForms.get(position);
                    new LoadFormInstanceByInstanceIdTask(this).execute(form.getInstanceId());
                    break;
                }

                // Prefers a report PDF already stored on the device; otherwise it downloads the
                // PDF, but only when online work is allowed and the account is not a direct post
                // account.
                case 5: { // submitted

                    FormSimple form = mForms.get(position);

                    Form formReportView = null;
                    // The stored form is needed to find the report PDF path, and later as the
                    // argument for the download task.
                    if (form != null && getActivity() != null && !getActivity().isFinishing()) {
                        // lookup pdf filename if stored at local mobile storage
                        formReportView = LibraryUtils.retrieveFormInstanceForm(form.getInstanceId());
                    }

                    // Open the local report pdf if it exists
                    String filepath = LibraryUtils.getPdfReportFilePathIfExists(formReportView);
                    if (filepath != null && getActivity() != null && !getActivity().isFinishing()) {
                        Bundle bundle = new Bundle();
                        bundle.putString("fileDirectoryPath", filepath);
                        Intent intent = new Intent(getActivity().getApplicationContext(), FileViewActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        // Returns so the download below is not attempted when a local copy is
                        // shown.
                        return;
                    }

                    // Otherwise, download and display the pdf view
                    if (!GlobalState.getInstance().isWorkOffline() && getActivity() != null) {

                        // download and open a pdf file, unless direct post account
                        if (!isDirectPostAccount && formReportView != null) {
                            try {
                                new LibraryUtils.DownloadAndViewPDFTask(getActivity(), progressDialog).execute(formReportView);
                            } catch (Exception e) {
                                Utilities.logException(e);
                                Utilities.logError(TAG + ":onListItemClick()", e.getMessage());
                            }
                        }
                    }

                    break;
                }

                // Kiosk mode and the kiosk form id are set in GlobalState before the form loads,
                // so the anonymous kiosk state is in place when FormActivity starts.
                case 6: // kiosk

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setTitle(R.string.form_start_new_kiosk);
                    builder.setMessage(R.string.form_start_new_kiosk_confirm);
                    builder.setNegativeButton(R.string.cancel_uc, null);
                    builder.setPositiveButton(R.string.start_uc, (dialog, whichButton) -> {

                        if (mForms != null && mForms.size() > position) {
                            FormSimple form = mForms.get(position);

                            // Load the form and become anonymous kiosk
                            GlobalState.getInstance().setKioskMode(true);
                            GlobalState.getInstance().setKioskFormId(form.getFormId());

                            new LoadFormByIdentifierTask(this, progressDialog).execute(form.getFormId());
                        }
                    });

                    if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                        builder.show();
                    }

                    break;

            }
        }
    }


    /**
     * Sets the list selection, removes focus from the search view and toggles the soft keyboard.
     *
     * @param position selected form position
     */
    @Override
    public void setSelection(int position) {
        super.setSelection(position);

        searchView.setFocusable(false);
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }

    }


    /**
     * Rebuilds the whole menu each time: the action menu for the selection, then a search item
     * whose SearchView is styled by looking up framework view ids by name.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater){

        // Clears items already in the menu, so re-creating the menu does not add a second search
        // item or a second set of actions.
        menu.clear();

        // Inflate different menus depending on the menu selection
        switch (mMenuCurrentSelection) {
            case 0:
            case 3:
            case 5:
                inflater.inflate(R.menu.menu_library_dispatch, menu);
                break;

            case 1:
                inflater.inflate(R.menu.menu_library_groups, menu);
                break;
            case 4:
                inflater.inflate(R.menu.menu_library_sync, menu);

                // Pushing pending forms needs the network, so the sync refresh action is hidden
                // while working offline.
                if (GlobalState.getInstance().isWorkOffline()) {
                    menu.findItem(R.id.library_forms_sync_refresh).setVisible(false);
                }

                break;
            case 2:
            case 6:
                inflater.inflate(R.menu.menu_library_forms, menu);
                break;
        }

        // The search item is added in code for every selection, after the inflated actions.
        MenuItem searchMenuItem = menu.add(getString(R.string.search));
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        searchView = new SearchView(getActivity());
        // On a phone the search view starts as an icon; in two-pane mode it starts expanded.
        searchView.setIconifiedByDefault(!GlobalState.getInstance().isTwoPane());
        searchView.setFocusable(false);

        // Looks up the internal id of the SearchView text field by resource name, so its hint text
        // and hint color can be set.
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchPlate = searchView.findViewById(searchPlateId);
        searchPlate.setHint(R.string.search);
        if (getContext() != null)
            searchPlate.setHintTextColor(ContextCompat.getColor(getContext(), R.color.disabledGray));

        int searchIconId = searchView.getContext().getResources().getIdentifier("android:id/search_button", null, null);
        ImageView searchIcon = searchView.findViewById(searchIconId);
        Drawable searchDrawableIcon = searchIcon.getDrawable();
        if (searchDrawableIcon != null && getContext() != null) {
            // mutate gives this view its own drawable state, so the white tint does not change
            // other uses of the same icon.
            searchDrawableIcon = searchDrawableIcon.mutate();
            searchDrawableIcon.setTint(ContextCompat.getColor(getContext(), R.color.white));
            searchIcon.setImageDrawable(searchDrawableIcon);
        }

        int searchCloseIconId = searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView searchCloseIcon = searchView.findViewById(searchCloseIconId);
        if (searchCloseIcon != null && searchCloseIcon.getDrawable() != null && getContext() != null) {
            Drawable searchCloseDrawableIcon = searchCloseIcon.getDrawable().mutate();
            searchCloseDrawableIcon.setTint(ContextCompat.getColor(getContext(), R.color.white));
            searchCloseIcon.setImageDrawable(searchCloseDrawableIcon);
        }

        // The plate behind the text field gets a white color and then the rounded background
        // resource, which replaces that color.
        int searchSrcTextId2 = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchSrcText2 = searchView.findViewById(searchSrcTextId2);
        if (searchSrcText2 != null) {
            searchSrcText2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            searchSrcText2.setBackgroundResource(R.drawable.round_corners_background);
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Created on the thread that runs onCreateOptionsMenu, so delayed loads posted through
            // it run on that thread's looper.
            Handler handler = new Handler();

            @Override
            public boolean onQueryTextSubmit(String query) {

                // Debounce: every new query cancels the pending load. When typing "pump" letter by
                // letter, only the load posted after the final "p" runs, 800 ms later.
                handler.removeCallbacksAndMessages(null);

                if (query != null && query.trim().length() > 0) {
                    searchFilter = query;
                    handler.postDelayed(() -> LibraryDetailFragment.this.loadFormsListing(), 800);
                }

                Log.i(TAG, String.format("onQueryTextSubmit searchFilter: %s", query));

                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {

                // A cleared query resets the filter and reloads at once, without the 800 ms delay,
                // so the full list returns immediately.
                if (query == null || query.trim().length() == 0) {
                    searchFilter = null;

                    loadFormsListing();
                }
                else {
                    // Non-empty text is routed through submit, so typing gets the same debounced,
                    // filtered reload as pressing search.
                    onQueryTextSubmit(query);
                }

                return true;
            }

        });

        searchMenuItem.setActionView(searchView);

    }


    /**
     * Action taken depending on user's choice after the LibraryDetailFragment action bar was created
     *
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final GlobalState ins = GlobalState.getInstance();

        // The three refresh items all call loadFormsListing and differ only in the menu they
        // belong to.
        switch (item.getItemId()) {
            // Task Inbox
            case R.id.library_dispatch_refresh:
                // Refresh dispatch library
                loadFormsListing();

                break;

            // Library / Forms
            case R.id.library_forms_refresh:
                // Refresh form library
                loadFormsListing();

                break;

            // Library / Groups
            case R.id.library_groups_refresh:
                // Refresh form library
                loadFormsListing();

                break;

            // Library / Sync
            case R.id.library_forms_sync_refresh:    // upload any pending forms
                // Uploads pending forms through syncPendingFormQueue instead of reloading the
                // list.
                syncPendingFormQueue();
                break;

            // Sort options menu for all actions
            case R.id.menu_list_sort_item:

                // Sorting reorders the current adapter, so the popup is not opened before a list
                // has been loaded.
                if (getActivity() == null || getListAdapter() == null) {
                    break;
                }

                // The sort popup is created when the button is clicked for the first time
                if (mMenuSortPopup == null) {

                    // The popup is anchored to the action view found by the menu item's id.
                    mMenuSortPopup = new PopupMenu(getActivity(), getActivity().findViewById(item.getItemId()));
                    mMenuSortPopup.inflate(R.menu.menu_list_sort_popup);
                    // Making each group exclusive-checkable keeps one sort field and one direction
                    // checked at a time.
                    mMenuSortPopup.getMenu().setGroupCheckable(R.id.menu_list_sort_grp1, true, true);
                    mMenuSortPopup.getMenu().setGroupCheckable(R.id.menu_list_sort_grp2, true, true);
                    MenuCompat.setGroupDividerEnabled(mMenuSortPopup.getMenu(), true);

                    // set 'Sort List By' to be black
                    SpannableString spanString = new SpannableString(getResources().getString(R.string.sort_list_by));
                    spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanString.length(), 0);
                    mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_title).setTitle(spanString);
                    // Checks the field and direction that are in effect, which may come from a
                    // saved sort choice restored after the last load.
                    mMenuSortPopup.getMenu().findItem(mLastListSortField).setChecked(true); // check the last sort field
                    if (mIsListSortAscending) {
                        mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_asc).setChecked(true);
                    } else {
                        mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_desc).setChecked(true);
                    }

                    // Action-specific visibility
                    switch (mMenuCurrentSelection) {
                        case 0:

                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_due_date).setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_priority).setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_status).setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_project).setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_title).setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_location).setVisible(true);

                            // when online, display menu options to allow 'future' tasks display
                            if (Utilities.isOnline(getActivity()) && !ins.isWorkOffline()) {
                                SpannableString toggleSpanString = new SpannableString(getResources().getString(R.string.show));
                                toggleSpanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, toggleSpanString.length(), 0);
                                mMenuSortPopup.getMenu().findItem(R.id.menu_item_toggle_title).setVisible(true);
                                mMenuSortPopup.getMenu().findItem(R.id.menu_item_toggle_title).setTitle(toggleSpanString);

                                mMenuSortPopup.getMenu().findItem(R.id.menu_item_toggle_upcoming_task_display).setVisible(true).setChecked(ins.isInBoxShowFutureTasksWhenOnline());
                            }

                            break;

                        case 4:

                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_name).setVisible(true);
                            break;

                        case 3:
                        case 5:

                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_due_date).setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_priority).setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_status).setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_project).setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_name).setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_location).setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_modified_date).setVisible(true);
                            break;

                        default:

                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_name).setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_created_date).setTitle(R.string.created_date);
                            break;
                    }

                    // Clicks are handled in three ways: the upcoming tasks toggle saves a per-user
                    // preference and reloads; asc or desc re-sorts the last field in the new
                    // direction; any other item is taken as a sort field in the current direction.
                    mMenuSortPopup.setOnMenuItemClickListener(item1 -> {

                        int menuItemId = item1.getItemId();

                        if (menuItemId == R.id.menu_item_toggle_upcoming_task_display) { // display upcoming form dispatch tasks when online setting toggle

                            // toggle current mode
                            boolean toggleMode = !item1.isChecked();
                            item1.setChecked(toggleMode);

                            // The preference is saved for the current user;
                            // LoadFormDispatchListingTask reads it when it decides whether to
                            // fetch upcoming dispatches.
                            GlobalState.getInstance().setInBoxShowFutureTasksWhenOnline(GlobalState.getInstance().getCurrentUserId(), toggleMode);

                            // refresh the current list so upcoming tasks appear (when online) based on user preference
                            loadFormsListing();
                        }
                        else if (menuItemId == R.id.menu_item_sort_asc) {
                            mIsListSortAscending = true;
                            processListSort(mLastListSortField, mIsListSortAscending);
                            item1.setChecked(true);
                            return true;
                        }
                        else if (menuItemId == R.id.menu_item_sort_desc) {
                            mIsListSortAscending = false;
                            processListSort(mLastListSortField, mIsListSortAscending);
                            item1.setChecked(true);
                            return true;
                        }
                        else {
                            processListSort(menuItemId, mIsListSortAscending);
                            item1.setChecked(true);
                            return true;
                        }

                        return true;
                    });

                }

                // Shown on every press, whether the popup was just built or reused.
                mMenuSortPopup.show();

                break;
        }

        return true;
    }

    /**
     * Sort the list, including asc or desc order
     *
     * @param nItemId menu item selected
     * @param isAscending true = asc, otherwise, desc
     */
    @SuppressWarnings("unchecked")
    private void processListSort(int nItemId, boolean isAscending) {

        ArrayAdapter listAdapter = (ArrayAdapter) getListAdapter();

        // Recorded before the null check, so the field is remembered even when there is no adapter
        // yet to sort.
        mLastListSortField = nItemId;   // save for the next list refresh

        if (listAdapter == null) {
            return;
        }

        // For the library (2) and the inbox (0), the created date item sorts by updated date;
        // other selections sort by created date.
        if (nItemId == R.id.menu_item_sort_by_created_date) {
            // the inbox and the form library sort by updated date
            if (mMenuCurrentSelection == 2 || mMenuCurrentSelection == 0) {
                if (isAscending) listAdapter.sort(new FormsListUpdatedDateComparator<>());
                else listAdapter.sort(Collections.reverseOrder(new FormsListUpdatedDateComparator()));
            } else {
                if (isAscending) listAdapter.sort(new FormsListCreatedDateComparator<>());
                else listAdapter.sort(Collections.reverseOrder(new FormsListCreatedDateComparator()));
            }
            listAdapter.notifyDataSetChanged();
            // The choice is saved per menu selection; the load tasks read it back through
            // getMenuSortChoice after each reload.
            if (getContext() != null)
                LibraryUtils.setMenuSortChoice(mMenuCurrentSelection, R.id.menu_item_sort_by_created_date, isAscending);
        }

        else if (nItemId == R.id.menu_item_sort_by_due_date) {
            if (isAscending) listAdapter.sort(new FormsListDueDateComparator<>());
            else listAdapter.sort(Collections.reverseOrder(new FormsListDueDateComparator()));
            listAdapter.notifyDataSetChanged();
            if (getContext() != null)
                LibraryUtils.setMenuSortChoice(mMenuCurrentSelection, R.id.menu_item_sort_by_due_date, isAscending);
        }

        else if (nItemId == R.id.menu_item_sort_by_priority) {
            if (isAscending) listAdapter.sort(new FormsListPriorityComparator<>());
            else listAdapter.sort(Collections.reverseOrder(new FormsListPriorityComparator()));
            listAdapter.notifyDataSetChanged();
            if (getContext() != null)
                LibraryUtils.setMenuSortChoice(mMenuCurrentSelection, R.id.menu_item_sort_by_priority, isAscending);
        }

        else if (nItemId == R.id.menu_item_sort_by_status) {
            if (isAscending) listAdapter.sort(new FormsListStatusComparator<>());
            else listAdapter.sort(Collections.reverseOrder(new FormsListStatusComparator()));
            listAdapter.notifyDataSetChanged();
            if (getContext() != null)
                LibraryUtils.setMenuSortChoice(mMenuCurrentSelection, R.id.menu_item_sort_by_status, isAscending);
        }

        else if (nItemId == R.id.menu_item_sort_by_project) {
            if (isAscending) listAdapter.sort(new FormsListProjectComparator<>());
            else listAdapter.sort(Collections.reverseOrder(new FormsListProjectComparator()));
            listAdapter.notifyDataSetChanged();
            if (getContext() != null)
                LibraryUtils.setMenuSortChoice(mMenuCurrentSelection, R.id.menu_item_sort_by_project, isAscending);
        }

        else if (nItemId == R.id.menu_item_sort_by_location) {

            // Distance sorting needs the current location from GlobalState.
            Location location = GlobalState.getInstance().getLocation();

            // Without a location, the list keeps its current order and the choice is not saved.
            if (location == null)
                return;

            // The comparator gets the current latitude and longitude, and reverseOrder turns
            // nearest-first into farthest-first.
            if (isAscending) listAdapter.sort(new FormsListLocationComparator<>(location.getLatitude(), location.getLongitude()));
            else listAdapter.sort(Collections.reverseOrder(new FormsListLocationComparator(location.getLatitude(), location.getLongitude())));
            listAdapter.notifyDataSetChanged();
            if (getContext() != null)
                LibraryUtils.setMenuSortChoice(mMenuCurrentSelection, R.id.menu_item_sort_by_location, isAscending);
        }

        else if (nItemId == R.id.menu_item_sort_by_name) {
            if (isAscending) listAdapter.sort(new FormsListFormNameComparator<>());
            else listAdapter.sort(Collections.reverseOrder(new FormsListFormNameComparator()));
            listAdapter.notifyDataSetChanged();
            if (getContext() != null)
                LibraryUtils.setMenuSortChoice(mMenuCurrentSelection, R.id.menu_item_sort_by_name, isAscending);
        }

        else if (nItemId == R.id.menu_item_sort_by_title) {
            if (isAscending) listAdapter.sort(new FormsListDispatchTitleComparator<>());
            else listAdapter.sort(Collections.reverseOrder(new FormsListDispatchTitleComparator()));
            listAdapter.notifyDataSetChanged();
            if (getContext() != null)
                LibraryUtils.setMenuSortChoice(mMenuCurrentSelection, R.id.menu_item_sort_by_title, isAscending);
        }

        else if (nItemId == R.id.menu_item_sort_by_modified_date) {
            if (isAscending) listAdapter.sort(new FormsListUpdatedDateComparator<>());
            else listAdapter.sort(Collections.reverseOrder(new FormsListUpdatedDateComparator()));
            listAdapter.notifyDataSetChanged();
            if (getContext() != null)
                LibraryUtils.setMenuSortChoice(mMenuCurrentSelection, R.id.menu_item_sort_by_modified_date, isAscending);
        }
    }


    /**
     * Upload any pending 'ready to submit' forms in the background and display results to user.
     *
     */
    private void syncPendingFormQueue() {

        // Nothing is shown, and no upload starts, once the activity is finishing or destroyed.
        if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
            return;
        }

        // Return if working offline
        if (GlobalState.getInstance().isWorkOffline()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.working_offline);
            builder.setMessage(R.string.form_submit_offline_msg);
            builder.setPositiveButton(R.string.ok, (di, i) -> {
                // do nothing
            });
            builder.show();
            return;
        }

        // return if no internet connection
        if (!Utilities.isNetworkAvailable()) {
            AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
            d.setCancelable(false);
            d.setTitle(R.string.no_internet_connection);
            d.setMessage(R.string.no_internet_connection_msg);
            d.setPositiveButton(R.string.ok, (di, i) -> {
                // do nothing
            });
            d.show();
            return;
        }

        try {
            // Exceptions caught here come only from starting the task; the upload itself runs in
            // the task.
            new SyncPendingFormsResultTask(getActivity(), this).execute();
        }
        catch (Exception ex) {
            Utilities.logError(TAG, ex.getMessage());
        }

    }

    /**
     * Starts the load task that fits the current selection. Each task replaces the adapter when it
     * finishes, and the search filter is read now, at construction. Selection 1 (groups) starts no
     * task here.
     */
    public void loadFormsListing() {

        try {
            // Clear the current list adapter
            if (getListAdapter() != null) {
                getListView().setAdapter(null);
            }

            // Load the respective form list type
            switch (mMenuCurrentSelection) {
                case 0: // inbox
                    new LoadFormDispatchListingTask(this, searchFilter, progressDialog).execute();
                    break;

                // Load library
                case 2:
                case 6:
                    new LoadFormSimpleListingTask(this, searchFilter, progressDialog).execute();
                    break;

                case 3:

                    // Selections 3, 4 and 5 all use the status task with IN_PROGRESS, SYNC or
                    // SUBMITTED. The selection is also passed as the list source, which decides
                    // whether the maps item is updated.
                    new LoadFormInstancesByStatusTask(this, searchFilter, 3, progressDialog).execute(FormStatus.IN_PROGRESS);

                    break;

                case 4:

                    new LoadFormInstancesByStatusTask(this, searchFilter, 4, progressDialog).execute(FormStatus.SYNC);
                    break;

                case 5:

                    new LoadFormInstancesByStatusTask(this, searchFilter, 5, progressDialog).execute(FormStatus.SUBMITTED);

                    break;

            }
        }
        catch (Exception e) {
            Utilities.logError(TAG, e.getMessage());
        }

    }


    /**
     * Load list of forms for the selected dispatch tab (0 = My Dispatches, 1 = Group Dispatches)
     *
     * @param position tab position index
     */
    public void loadDispatchTab(int position) {

        // Badges are updated first, from the dispatch lists the last inbox load stored, even when
        // position is outside 0 and 1.
        refreshTabBadges();

        final GlobalState ins = GlobalState.getInstance();

        switch (position) {

            // My Dispatches tab
            case 0:

                if (mMyDispatches != null) {
                    mCurrentInBoxList = mMyDispatches;
                    // The tab position is stored in GlobalState, so later loads and setupTabs
                    // reopen the same tab.
                    ins.setInboxCurrentTabPosition(0);
                }

                break;

            // Group Dispatches tab
            case 1:

                if (mGroupDispatches != null) {
                    mCurrentInBoxList = mGroupDispatches;
                    ins.setInboxCurrentTabPosition(1);
                }

                break;

            default:
                return;
        }


        if (getActivity() != null
                && !getActivity().isFinishing()
                && !getActivity().isDestroyed()) {

            // Set the list adapter for the tab being selected
            LibraryFormDispatchAdapter adapter = new LibraryFormDispatchAdapter(getActivity(), R.layout.row_library_form_lifecycle, mCurrentInBoxList);

            // Carries the compact or full row mode over from the adapter being replaced, so
            // switching tabs keeps the user's view mode.
            if (getListAdapter() != null) {
                adapter.setCompactView(((LibraryFormDispatchAdapter)getListAdapter()).isCompactView());
            }

            setListAdapter(adapter);


            // maintain last sort for this tab
            MenuSortChoice menuSortChoice = LibraryUtils.getMenuSortChoice(mMenuCurrentSelection);

            // A saved sort item greater than 0 means a choice was stored; it is applied, and the
            // popup's defaults are updated to match.
            if (menuSortChoice.getSortItem() > 0) {
                processListSort(menuSortChoice.getSortItem(), menuSortChoice.isAscending());
                mLastListSortField = menuSortChoice.getSortItem();
                mIsListSortAscending = menuSortChoice.isAscending();
            }

            // In two-pane mode the library list beside this one is refreshed after each tab load.
            if (GlobalState.getInstance().isTwoPane()) {
                new LibraryListFragmentRefreshTask(getActivity(), progressDialog).execute();
            }

            // update maps menu item
            List<MapDetail> mapDetailsList = adapter.getMapDetailList();

            BottomNavigationView bottomNavigationView;

            // The phone and two-pane layouts use different bottom navigation view ids, so the
            // matching one is looked up.
            if (!GlobalState.getInstance().isTwoPane()) {
                bottomNavigationView = getActivity().findViewById(R.id.library_detail_bottom_navigation);
            }
            else {
                bottomNavigationView = getActivity().findViewById(R.id.library_bottom_navigation);
            }

            if (bottomNavigationView != null) {

                MenuItem mapsTabItem = bottomNavigationView.getMenu().findItem(R.id.menu_nav_inbox_item_map);

                if (mapsTabItem != null) {

                    // With no map details in the current list, the maps item is disabled, so the
                    // map is never opened empty.
                    if (mapDetailsList.isEmpty()) {
                        mapsTabItem.setEnabled(false);
                    }
                    else {
                        mapsTabItem.setEnabled(true);
                    }
                }
            }

        }

    }

    /** Task Inbox: Refresh the tab badges with the list count and display the values */
    private void refreshTabBadges() {

        if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
            return;
        }

        TabLayout tabLayout = getActivity().findViewById(R.id.activity_library_detail_tabs);
        if (tabLayout != null) {
            TabLayout.Tab myDispatchTab = tabLayout.getTabAt(0);
            TabLayout.Tab groupDispatchTab = tabLayout.getTabAt(1);

            if (myDispatchTab != null) {

                // getOrCreateBadge returns the badge already attached to the tab, if there is one,
                // so repeated refreshes update it in place.
                BadgeDrawable badgeMine = myDispatchTab.getOrCreateBadge();

                if (mMyDispatches != null && !mMyDispatches.isEmpty()) {

                    // Configure the badge
                    badgeMine.setBackgroundColor(getResources().getColor(R.color.buttonRed));
                    badgeMine.setNumber(mMyDispatches.size());
                    badgeMine.setVisible(true);
                }
                else {
                    badgeMine.setVisible(false);
                }
            }

            if (groupDispatchTab != null) {

                BadgeDrawable badgeGroup = groupDispatchTab.getOrCreateBadge();

                if (mGroupDispatches != null && !mGroupDispatches.isEmpty()) {

                    // Configure the badge
                    BadgeDrawable byGroup = groupDispatchTab.getOrCreateBadge();
                    byGroup.setBackgroundColor(getResources().getColor(R.color.buttonRed));
                    byGroup.setNumber(mGroupDispatches.size());
                    byGroup.setVisible(true);
                }
                else {
                    badgeGroup.setVisible(false);
                }
            }
        }
    }

    /**
     * Delete all submitted forms of the current list
     *
     */
    public void deleteAllSubmittedForms() {

        if (mForms != null) {

            ListIterator<FormSimple> formsIterator = mForms.listIterator();

            // One remote log line for the bulk action, followed by one line per deleted form.
            Utilities.logRemote(TAG, "User Deleting ALL SUBMITTED FORMS from FormInstance Table");

            while(formsIterator.hasNext()) {

                FormSimple form = formsIterator.next();

                // delete the report pdf
                Form formReportView = LibraryUtils.retrieveFormInstanceForm(form.getInstanceId());
                LibraryUtils.deleteFormReportPdf(formReportView);

                // delete form instance and associated form data
                LibraryUtils.deleteFormInstance(form.getInstanceId());

                Utilities.logRemote(TAG, String.format("User Deleting form %s, %s from FormInstance Table", form.getInstanceId(), form.getFormName()));

            }
        }

        // refresh the library list
        if (GlobalState.getInstance().isTwoPane() && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
            // In two-pane mode the library list is refreshed, and the list itself is reloaded
            // either way.
            new LibraryListFragmentRefreshTask(getActivity(), progressDialog).execute();
        }

        // refresh the form list
        loadFormsListing();
    }

    /**
     * Exposes the selection to callers such as the hosting activity.
     */
    public int getMenuCurrentSelection() {
        return mMenuCurrentSelection;
    }


    /**
     * Uploads the media files of a submitted form again and then resubmits its form data.
     */
    private static class ResubmitFormResultTask extends AsyncTask<Object, String, Boolean> {

        private static final String TAG = "ResubmitFormResultTask";
        /**
         * Set only when a media upload fails and the file is missing on the device; the MEDIA
         * dialog then uses it to move that submission back to in progress.
         */
        private Form currentForm;
        /**
         * Starts as OTHER, so a data-submit failure that sets no other type falls through to the
         * generic error dialog.
         */
        private ErrorType errorType = ErrorType.OTHER;
        private final LibraryDetailFragment listFragment;
        private final TaskProgressDialog progressDialog;
        /**
         * Filled from a failed data submit; onPostExecute shows it only for direct post accounts.
         */
        private String exceptionMessage;

        ResubmitFormResultTask(LibraryDetailFragment listFragment, TaskProgressDialog progressDialog) {
            this.listFragment = listFragment;
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onProgressUpdate(String... message) {

            // Progress arrives on the UI thread and is ignored once the fragment is detached.
            if (listFragment.isAdded()) {
                progressDialog.updateProgressMessage(message[0]);
            }
        }

        @Override
        protected void onCancelled() {

            if (listFragment.isAdded() && listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                progressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {

            if (listFragment.isAdded()) {
                progressDialog.showProgress(listFragment.getString(R.string.resubmitting_form));
            }
        }

        /**
         * Upload the media files stored on the device to the server, then resubmit the form data.
         *
         * @param forms the form to resubmit
         * @return true if success, otherwise false if failure
         */
        @Override
        protected Boolean doInBackground(Object... forms) {

            try {

                // Expects exactly one Form argument, the one loaded in the resubmit confirm
                // handler.
                Form formObject = (Form)forms[0];

                // Get the current accountId and userId from the GlobalState
                int accountId = GlobalState.getInstance().getCurrentAccountId();
                int userId = GlobalState.getInstance().getCurrentUserId();

                // If accountId or userId is missing, notify user
                if (accountId == 0 || (userId == 0 && !GlobalState.getInstance().isAnonDispatchLaunch())) {
                    Utilities.logError(TAG, String.format("Resubmit FAILED - accountId and/or userId was 0. accountId: %s, userId: %s", accountId, userId));
                    errorType = ErrorType.SESSION_BAD;
                    return false;
                }

                int mediaFileNumber = 1;
                LibraryUtils libraryUtils = new LibraryUtils();

                // Get the Amazon auth params from Gatekeeper API (all of them regardless of account type)
                JSONObject o = GatekeeperApiClient.getInstance().mediaAmazonUploadAuthParamsAll();

                // Order the media files and iterate through them
                List<String>mediaFiles = formObject.formMediaFiles();
                // Files are uploaded in sorted name order, so progress counts and server numbering
                // follow one fixed sequence.
                Collections.sort(mediaFiles);

                if (!mediaFiles.isEmpty()) {

                    int fileCount = mediaFiles.size();
                    Utilities.logRemote(TAG, String.format("ResubmitFormResultTask : uploading %s media files", fileCount));
                    publishProgress(listFragment.getString(R.string.uploading_media));
                    for (String file : mediaFiles) {

                        String uploadingMediaStringTask = listFragment.getString(R.string.uploading_media);
                        String uploadingMediaStartCount = String.valueOf(mediaFileNumber);
                        String ofString = listFragment.getString(R.string.of);
                        String taskCount = String.valueOf(fileCount);
                        String mediaFilesTask = listFragment.getString(R.string.media_files);
                        String forForm = listFragment.getString(R.string.for_form);
                        String formName = formObject.getFormName();

                        // Builds a message such as "Uploading media, 1 of 3 media files" followed
                        // by the form name on a second line, using localized pieces.
                        publishProgress(String.format("%s, %s %s %s %s\n%s\"%s\"", uploadingMediaStringTask, uploadingMediaStartCount, ofString, taskCount, mediaFilesTask, forForm, formName));

                        // Upload the media file
                        try {
                            // Save the mobile media to cloud
                            mediaFileNumber++;
                            libraryUtils.saveFormMedia(accountId, o, formObject, file, mediaFileNumber, fileCount);

                        }
                        catch (GatekeeperException ex) {
                            // The HTTP status picks the error type: 301, 401, 403 and 429 map to
                            // auth, authentication, session and quota. Any other status is
                            // FORM_DATA when the file is still on disk, or MEDIA when it is
                            // missing.
                            int errorCode = ex.getStatusCode();
                            Utilities.logError(TAG, String.format("ResubmitFormResultTask : Submitting form FAILED, Error: %s", errorType));

                            if (errorCode == 301) {
                                errorType = ErrorType.CLIENT_PROTOCOL_AUTH;
                            }
                            else if (errorCode == 401) {
                                errorType = ErrorType.AUTHENTICATION;
                            }
                            else if (errorCode == 403) {
                                errorType = ErrorType.SESSION_BAD;
                            }
                            else if (errorCode == 429) {
                                errorType = ErrorType.OVER_QUOTA;
                            }
                            else {
                                File mediaItemFile = new File(formObject.mediaDirectory(), file);
                                if (mediaItemFile.exists()) {
                                    errorType = ErrorType.FORM_DATA;
                                }
                                else {
                                    errorType = ErrorType.MEDIA;
                                    currentForm = formObject;
                                }
                            }
                            // The first failed upload stops the loop; the remaining files and the
                            // data submit are skipped.
                            return false;
                        }

                    }

                    Utilities.logRemote(TAG, "ResubmitFormResultTask : uploading media files SUCCESSFUL");

                }

                // Submit the new form data
                publishProgress(String.format("%s: \n\"%s\"", listFragment.getString(R.string.resubmitting_data_for_form), formObject.getFormName()));

                try {
                    // The form is flagged as a resubmit before its data is sent.
                    formObject.setResubmit(true);
                    Utilities.logRemote(TAG, String.format("ResubmitFormResultTask : re-Submitting form, has workflow : %s", formObject.getWorkflow() != null));
                    boolean success = LibraryUtils.saveFormDataResult(o, formObject, false, accountId, userId);
                    Utilities.logRemote(TAG, "Form ReSubmit SUCCESS");

                    // The boolean from saveFormDataResult is returned as is, so a false result is
                    // treated as a failure without any specific ErrorType.
                    return success;

                }
                catch (GatekeeperException ex) {

                    // errorType is not changed here, so a data-submit exception shows the default
                    // OTHER dialog, or the server message for direct post accounts.
                    exceptionMessage = ex.getErrorMessage();
                    Utilities.logError(TAG, String.format("ResubmitFormResultTask : Submitting form FAILED, Error: %s", errorType));
                }

            }
            catch (GatekeeperException e) {

                // Catches a failure of the auth parameter request or of an upload call, using the
                // same status mapping as the media loop, with OTHER for any other status.
                int errorCode = e.getStatusCode();
                if (errorCode == 301) {
                    errorType = ErrorType.CLIENT_PROTOCOL_AUTH;
                }
                else if (errorCode == 401) {
                    errorType = ErrorType.AUTHENTICATION;
                }
                else if (errorCode == 403) {
                    errorType = ErrorType.SESSION_BAD;
                }
                else if (errorCode == 429) {
                    errorType = ErrorType.OVER_QUOTA;
                }
                else {
                    errorType = ErrorType.OTHER;
                }

                Utilities.logException(e);
                Utilities.logError(TAG, String.format("ReSubmitting form FAILED; Error Code: %s, Error: %s", errorCode, errorType));

            }
            catch (Exception ex) {
                Utilities.logException(ex);
            }


            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // Hide the progress dialog, if applicable
            if (listFragment.isAdded() && listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                progressDialog.hideProgress();
            }

            if (listFragment.isAdded()) {
                if (success) {

                    // refresh the forms list
                    listFragment.loadFormsListing();

                }
                else {

                    String mExceptionMessage = "";
                    // The raw server message replaces the built-in text only for direct post
                    // accounts, and only when it is not blank.
                    if (!Utilities.stringIsBlank(exceptionMessage) && listFragment.isDirectPostAccount) {
                        mExceptionMessage = exceptionMessage;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(listFragment.getActivity());
                    // AUTHENTICATION, CLIENT_PROTOCOL_AUTH and SESSION_BAD share a single auth
                    // dialog; each other type has its own title and text.
                    switch (errorType) {
                        case AUTHENTICATION:
                        case CLIENT_PROTOCOL_AUTH:
                        case SESSION_BAD:
                            String bodyText1 = (Utilities.stringIsBlank(mExceptionMessage)) ? listFragment.getString(R.string.form_submit_error_auth_msg2) : mExceptionMessage;
                            Utilities.logError(TAG, "Form ReSubmit Error - Authentication");
                            builder.setTitle(R.string.form_resubmit_error_auth);
                            builder.setMessage(bodyText1);
                            builder.setPositiveButton(R.string.ok, (di, i) -> {

                                // do nothing
                            });
                            if (listFragment.getActivity() != null && !listFragment.getActivity().isFinishing() && !listFragment.getActivity().isDestroyed()) {
                                builder.show();
                            }
                            break;

                        case FORM_DATA:
                            String bodyText2 = (Utilities.stringIsBlank(mExceptionMessage)) ? listFragment.getString(R.string.form_resubmit_error_data_msg) : mExceptionMessage;
                            Utilities.logError(TAG, "Form ReSubmit Error - Form Data");
                            builder.setTitle(R.string.form_resubmit_error_data);
                            builder.setMessage(bodyText2);
                            builder.setPositiveButton(R.string.ok, (di, i) -> {

                                // do nothing
                            });
                            if (listFragment.getActivity() != null && !listFragment.getActivity().isFinishing() && !listFragment.getActivity().isDestroyed()) {
                                builder.show();
                            }
                            break;

                        case MEDIA:
                            String bodyText3 = listFragment.getString(R.string.form_submit_error_media_msg);
                            Utilities.logError(TAG, "Form ReSubmit Error - MEDIA");
                            builder.setTitle(R.string.form_resubmit_error_media);
                            builder.setMessage(bodyText3);
                            // Yes moves the failed submission back to in progress by its
                            // submission id, so the user can add the missing media and submit
                            // again; No leaves it where it is. Both refresh the lists.
                            builder.setPositiveButton(R.string.yes_uc, (dialog, which) -> {

                                // change the formInstance status back to "IN PROGRESS" for re-submission
                                LibraryUtils.changeFormInstanceStatus(FormStatus.IN_PROGRESS, currentForm.getSubmissionId());
                                currentForm = null;

                                // refresh the library list (tablet) and the forms list
                                if (GlobalState.getInstance().isTwoPane() && listFragment.getActivity() != null
                                        && !listFragment.getActivity().isDestroyed() && !listFragment.getActivity().isFinishing()) {
                                    new LibraryListFragmentRefreshTask(listFragment.getActivity(), progressDialog).execute();
                                }

                                listFragment.loadFormsListing();

                            });
                            builder.setNegativeButton(R.string.no_uc, (dialog, which) -> {

                                // refresh the library list (tablet) and the forms list
                                if (GlobalState.getInstance().isTwoPane() && listFragment.getActivity() != null
                                        && !listFragment.getActivity().isDestroyed() && !listFragment.getActivity().isFinishing()) {
                                    new LibraryListFragmentRefreshTask(listFragment.getActivity(), progressDialog).execute();
                                }

                                listFragment.loadFormsListing();

                            });
                            if (listFragment.getActivity() != null && !listFragment.getActivity().isFinishing() && !listFragment.getActivity().isDestroyed()) {
                                builder.show();
                            }
                            break;

                        case OVER_QUOTA:

                            Utilities.logError(TAG, "Form ReSubmit Error: Over Quota");
                            builder.setTitle(R.string.form_submit_error);
                            builder.setMessage(R.string.form_submit_error_quota_exceeded);
                            builder.setPositiveButton(R.string.ok, (di, i) -> {

                                // do nothing
                            });
                            if (listFragment.getActivity() != null && !listFragment.getActivity().isFinishing() && !listFragment.getActivity().isDestroyed()) {
                                builder.show();
                            }
                            break;

                        case DIRECT_POST:
                            String bodyText5 = (Utilities.stringIsBlank(mExceptionMessage)) ? listFragment.getString(R.string.form_resubmit_error_direct_post_msg) : mExceptionMessage;
                            Utilities.logError(TAG, "Form ReSubmit Error - Direct Post");
                            builder.setTitle(R.string.form_resubmit_error_direct_post);
                            builder.setMessage(bodyText5);
                            builder.setPositiveButton(R.string.ok, (di, i) -> {

                                // do nothing
                            });
                            if (listFragment.getActivity() != null && !listFragment.getActivity().isFinishing() && !listFragment.getActivity().isDestroyed()) {
                                builder.show();
                            }
                            break;

                        default:
                            String bodyText6 = (Utilities.stringIsBlank(mExceptionMessage)) ? listFragment.getString(R.string.form_resubmit_error_other_msg) : mExceptionMessage;
                            Utilities.logError(TAG, "Form ReSubmit Error - Other");
                            builder.setTitle(R.string.form_resubmit_error_other);
                            builder.setMessage(bodyText6);
                            builder.setPositiveButton(R.string.ok, (di, i) -> {

                                // do nothing
                            });
                            if (listFragment.getActivity() != null && !listFragment.getActivity().isFinishing() && !listFragment.getActivity().isDestroyed()) {
                                builder.show();
                            }
                            break;
                    }

                }

            }

        }

    }


    /**
     * Recalls a dispatched form on the server and deletes its local form instance; notifies the user on failure.
     */
    private static class RecallDispatchTask extends AsyncTask<Object, String, Boolean> {
        /**
         * A weak reference, so this task does not keep the activity alive while the server call
         * runs.
         */
        private final WeakReference<Activity> activity;

        private RecallDispatchTask(Activity activity) {
            this.activity = new WeakReference<>(activity);
        }

        /**
         * Recall the dispatch and delete the local form instance.
         *
         * @param params dispatchId
         * @return true = success, false = error
         */
        @Override
        protected Boolean doInBackground(Object... params) {

            Boolean result = false;
            int dispatchId = (int)params[0];

            try {
                boolean successDispatchCall = false;
                try {
                    // A GatekeeperException is logged and leaves successDispatchCall false, so the
                    // local instance is kept.
                    successDispatchCall = GatekeeperApiClient.getInstance().formDispatchRecall(dispatchId);
                }
                catch (GatekeeperException e) {
                    Utilities.logError("LibraryDetailFragment:RecallDispatchTask() - formDispatchRecall", e.getMessage());
                }

                if (successDispatchCall) {
                    LibraryUtils.deleteFormInstance(Integer.toString(dispatchId));
                    result = true;
                }

            }
            catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError("LibraryDetailFragment:RecallDispatchTask", e.getMessage());
            }

            return result;
        }


        /**
         * Notify the user of an error
         *
         * @param success true = success, false = error
         */
        @Override
        protected void onPostExecute(Boolean success) {

            // An error dialog is shown only on failure, and only if the activity is still alive
            // and not finishing.
            if (!success) {
                if (activity.get() != null && !activity.get().isFinishing()) {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(activity.get());
                    dlg.setTitle(R.string.error_deleting_dispatch_form);
                    dlg.setMessage(R.string.error_deleting_dispatch_form_msg);
                    dlg.setPositiveButton(R.string.ok, (di, i) -> {
                        // do nothing
                    });
                    dlg.show();
                }

            }
        }

    }


    /**
     * Copies a submitted form into a new form instance, with or without its media, then opens
     * FormActivity on the UI thread. The shared progress dialog is shown for the whole copy.
     */
    private static class NewFormFromSubmittedTask extends AsyncTask<Object, String, Boolean> {

        private final LibraryDetailFragment listFragment;
        private final TaskProgressDialog progressDialog;

        NewFormFromSubmittedTask(LibraryDetailFragment listFragment, TaskProgressDialog progressDialog) {
            this.listFragment = listFragment;
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onProgressUpdate(String... message) {

            if (listFragment.isAdded()) {
                progressDialog.updateProgressMessage(message[0]);
            }
        }

        @Override
        protected void onCancelled() {

            if (listFragment.isAdded() && listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                progressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {

            if (listFragment.isAdded()) {
                progressDialog.showProgress(listFragment.getString(R.string.creating_new_form_from_submitted_form));
            }
        }

        /**
         * Copy and create a new form-instance from the simple list
         *
         * @return true, or false if the copy threw
         * @param params FormSimple and copy media flag
         */
        @Override
        protected Boolean doInBackground(Object... params) {

            FormSimple form = (FormSimple) params[0];
            // Passed from the confirm dialog: true for Copy & Edit with media, false for the
            // variant without media.
            Boolean copyMedia = (Boolean) params[1];

            try {
                // copy & edit only while this fragment is still attached
                if (listFragment.isAdded() && listFragment.getActivity() != null && !listFragment.getActivity().isFinishing() && !listFragment.getActivity().isDestroyed()) {

                    // Create new formInstance from formSimple and media (if applicable)
                    LibraryUtils.copySubmittedForm(form, copyMedia, progressDialog, listFragment.getActivity());

                }
            }
            catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("NewFormFromSubmittedTask error: %s", ex.getMessage()));
                return false;
            }

            // Reached when the copy did not throw.
            return true;
        }

        /**
         * Hide progress dialog and launch the form activity
         */
        @Override
        protected void onPostExecute(Boolean success) {

            if (listFragment.isAdded() && listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                progressDialog.hideProgress();
            }

            // launch form activity
            if (success && listFragment.getActivity() != null) {
                Intent newFormIntent = new Intent(listFragment.getActivity(), FormActivity.class);
                listFragment.getActivity().startActivityForResult(newFormIntent, Constants.ACTIVITY_FORM_REQUEST_CODE);
            }
        }

    }


    /**
     * Loads the form library for selections 2 and 6. When online it first refreshes lookup lists,
     * syncs with the server when the sync backoff has expired, then reads the local library
     * through the search filter. On the UI thread it sets a LibraryFormAdapter and reapplies the
     * saved sort.
     */
    private static class LoadFormSimpleListingTask extends AsyncTask<Object, String, ArrayList<FormSimple>> {
        private static final String TAG = "LoadFormSimpleListingTa";

        private final String searchFilter;
        private final LibraryDetailFragment libraryDetailFragment;
        private final TaskProgressDialog progressDialog;
        /**
         * Holds the status returned by the library sync; it stays 0 when no sync ran, and 401 or
         * 403 trigger the logout dialog.
         */
        private int errorCode;

        LoadFormSimpleListingTask(LibraryDetailFragment libraryDetailFragment, String searchFilter, TaskProgressDialog progressDialog) {
            this.libraryDetailFragment = libraryDetailFragment;
            this.searchFilter = searchFilter;
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onPreExecute() {

            if (libraryDetailFragment.isAdded()) {
                progressDialog.showProgress(libraryDetailFragment.getString(R.string.loading_form_library));
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {

            if (libraryDetailFragment.isAdded()) {
                progressDialog.updateProgressMessage(values[0]);
            }
        }

        @Override
        protected ArrayList<FormSimple> doInBackground(Object... params) {

            ArrayList<FormSimple> result = null;
            LibraryUtils libUtils = new LibraryUtils();

            errorCode = 0;

            try {
                // Make sure the fragment is attached
                if (libraryDetailFragment.isAdded() && libraryDetailFragment.getActivity() != null && !libraryDetailFragment.getActivity().isFinishing() && !libraryDetailFragment.getActivity().isDestroyed()) {

                    // Lookup lists are loaded only when the device is online and the user has not
                    // chosen offline mode.
                    if (Utilities.isOnline(libraryDetailFragment.getActivity()) && !GlobalState.getInstance().isWorkOffline()) {

                        publishProgress(GlobalState.getInstance().getRes().getString(R.string.loading_lookup_lists));
                        LifecycleCoroutineScope lifecycleCoroutineScope = LifecycleOwnerKt.getLifecycleScope(libraryDetailFragment);
                        LoadLookupGlobalLists loadLookupGlobalLists = new LoadLookupGlobalLists(libraryDetailFragment.getActivity(), lifecycleCoroutineScope);
                        loadLookupGlobalLists.loadLists(progressDialog);
                    }

                    // Make sure the fragment is attached, otherwise do nothing
                    if (!libraryDetailFragment.isAdded() || libraryDetailFragment.isDetached()) {
                        return null;
                    }

                    // If the sync backoff has expired, synchronize local database with cloud
                    if (GlobalState.getInstance().isFormSyncBackoffExpired()) {
                        publishProgress(GlobalState.getInstance().getRes().getString(R.string.syncing_form_library));
                        errorCode = libUtils.syncAndReturnFormLibrary(progressDialog);
                    }

                    // Make sure the fragment is attached
                    if (libraryDetailFragment.isAdded() && libraryDetailFragment.getActivity() != null && !libraryDetailFragment.getActivity().isFinishing() && !libraryDetailFragment.getActivity().isDestroyed()) {
                        publishProgress(GlobalState.getInstance().getRes().getString(R.string.loading_local_form_library));
                    }
                }

                // Reached even when the attachment check above fails, so the local library is
                // still read and returned.
                result = libUtils.loadLocalFormLibrary(searchFilter);
            }
            catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("LibraryDetailFragment LoadFormSimpleListingTask() : %s", ex.getMessage()));
            }

            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<FormSimple> result) {

            // Make sure the fragment is attached, otherwise do nothing
            if (libraryDetailFragment.isAdded() && libraryDetailFragment.getActivity() != null && !libraryDetailFragment.getActivity().isFinishing() && !libraryDetailFragment.getActivity().isDestroyed()) {

                progressDialog.hideProgress();

                // An auth failure during sync shows a dialog whose OK sends the user to
                // StartActivity with a logout extra. The local list below is still shown until
                // then.
                if (errorCode == 401 || errorCode == 403) {

                    AlertDialog.Builder dlg = new AlertDialog.Builder(libraryDetailFragment.getActivity());
                    dlg.setTitle(R.string.form_retrieval_error_auth);
                    dlg.setCancelable(false);
                    dlg.setMessage(R.string.form_retrieval_error_auth_msg);
                    dlg.setPositiveButton(R.string.ok, (di, i) -> {

                        if (libraryDetailFragment.isAdded() && libraryDetailFragment.getActivity() != null && !libraryDetailFragment.getActivity().isFinishing()) {
                            // This user's session has expired send back to start activity page
                            Intent intent = new Intent();
                            intent.putExtra("type", "logout");
                            intent.setClass(libraryDetailFragment.getActivity(), StartActivity.class);
                            libraryDetailFragment.getActivity().startActivity(intent);
                            libraryDetailFragment.getActivity().finish();
                        }
                    });
                    dlg.show();
                }

                // update the form adapter
                if (result != null && libraryDetailFragment.getActivity() != null) {

                    // mForms must be replaced together with the adapter, because click handlers
                    // index mForms by the adapter's row position.
                    libraryDetailFragment.mForms = result;
                    LibraryFormAdapter adapter = new LibraryFormAdapter(libraryDetailFragment.getActivity(), R.layout.row_library_form, result);
                    libraryDetailFragment.setListAdapter(adapter);

                    // maintain last sort for this tab
                    MenuSortChoice menuSortChoice = LibraryUtils.getMenuSortChoice(libraryDetailFragment.mMenuCurrentSelection);

                    // Reapplies the sort the user last chose for this selection, so a reload keeps
                    // the same order.
                    if (menuSortChoice.getSortItem() > 0) {
                        libraryDetailFragment.processListSort(menuSortChoice.getSortItem(), menuSortChoice.isAscending());
                        libraryDetailFragment.mLastListSortField = menuSortChoice.getSortItem();
                        libraryDetailFragment.mIsListSortAscending = menuSortChoice.isAscending();
                    }

                    // In two-pane mode, refresh the library list
                    if (GlobalState.getInstance().isTwoPane() && libraryDetailFragment.getActivity() != null
                            && !libraryDetailFragment.getActivity().isDestroyed() && !libraryDetailFragment.getActivity().isFinishing()) {

                        new LibraryListFragmentRefreshTask(libraryDetailFragment.getActivity(), progressDialog).execute();
                    }
                }
                else {
                    Utilities.logError(TAG, "LibraryDetailFragment LoadFormSimpleListingTask() onPostExecute: Result or Activity null");
                }
            }

        }
    }


    /**
     * Loads local form instances with one status (in progress, synced or submitted), filtered by
     * the search text when it is not blank. It shows them with a LibraryFormInstanceAdapter and
     * reapplies the saved sort.
     */
    private static class LoadFormInstancesByStatusTask extends AsyncTask<FormStatus, String, ArrayList<FormSimple>> {

        /**
         * The selection that started this task; it decides whether the maps item is updated after
         * the load.
         */
        private final int mListSource;
        private final String searchFilter;
        private final LibraryDetailFragment listFragment;
        private final TaskProgressDialog progressDialog;

        LoadFormInstancesByStatusTask(LibraryDetailFragment listFragment, String searchFilter, int listSource, TaskProgressDialog progressDialog) {
            this.listFragment = listFragment;
            this.searchFilter = searchFilter;
            this.progressDialog = progressDialog;
            mListSource = listSource;
        }

        @Override
        protected void onCancelled() {

            if (listFragment.isAdded() && listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                progressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {

            if (listFragment.isAdded()) {
                progressDialog.showProgress(listFragment.getString(R.string.loading_forms));
            }
        }

        /**
         * These require a different list view than the form library, therefore manually loaded here
         *
         * @param status form status (i.e., FormStatus.IN_PROGRESS or FormStatus.SYNC)
         * @return form instances with the given status, filtered by the search filter if set
         */
        @Override
        protected ArrayList<FormSimple> doInBackground(FormStatus... status) {

            try {
                FormStatus formStatus = status[0];

                // A blank filter such as "   " is treated as no filter.
                if (searchFilter != null && searchFilter.trim().length() > 0) {
                    return LibraryUtils.retrieveFormInstancesByStatus(formStatus, false, searchFilter);
                }
                else {
                    return LibraryUtils.retrieveFormInstancesByStatus(formStatus, false);
                }

            }
            catch (Exception e) {

                Utilities.logException(e);
                Utilities.logError(TAG, String.format("loadFormInstancesByStatus: %s", e.getMessage()));

                // On error the task returns null, and onPostExecute keeps the existing list state.
                return null;
            }
        }


        @Override
        protected void onPostExecute(ArrayList<FormSimple> result) {

            // Connect to the list view in fragment
            if (listFragment.isAdded()) {
                if (result != null && listFragment.getActivity() != null) {

                    // Updated with the adapter, so handlers that look up rows by position match
                    // what is displayed.
                    listFragment.mForms = result;

                    LibraryFormInstanceAdapter adapter = new LibraryFormInstanceAdapter(listFragment.getActivity(), R.layout.row_library_form_lifecycle, result);

                    listFragment.setListAdapter(adapter);

                    // maintain last sort for this tab
                    MenuSortChoice menuSortChoice = LibraryUtils.getMenuSortChoice(listFragment.mMenuCurrentSelection);

                    if (menuSortChoice.getSortItem() > 0) {
                        listFragment.processListSort(menuSortChoice.getSortItem(), menuSortChoice.isAscending());
                        listFragment.mLastListSortField = menuSortChoice.getSortItem();
                        listFragment.mIsListSortAscending = menuSortChoice.isAscending();
                    }

                    // loadFormsListing passes 3, 4 or 5, so among those only the in-progress list
                    // updates the maps item.
                    if (mListSource == 0 || mListSource == 3) {

                        // update maps menu item
                        List<MapDetail> mapDetailsList = adapter.getMapDetailList();

                        BottomNavigationView bottomNavigationView;

                        if (!GlobalState.getInstance().isTwoPane()) {
                            bottomNavigationView = listFragment.getActivity().findViewById(R.id.library_detail_bottom_navigation);
                        }
                        else {
                            bottomNavigationView = listFragment.getActivity().findViewById(R.id.library_bottom_navigation);
                        }

                        if (bottomNavigationView != null) {

                            MenuItem mapsTabItem = bottomNavigationView.getMenu().findItem(R.id.menu_nav_inbox_item_map);

                            if (mapsTabItem != null) {

                                if (mapDetailsList.isEmpty()) {
                                    mapsTabItem.setEnabled(false);
                                }
                                else {
                                    mapsTabItem.setEnabled(true);
                                }
                            }
                        }
                    }
                }
                else {
                    Log.e(TAG, "onPostExecute - Result or Activity null");
                }

                // The progress dialog is hidden whether or not a list was produced.
                if (listFragment.isAdded() && listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                    progressDialog.hideProgress();
                }
            }
        }
    }


    /**
     * Retrieve the form data object from the local device database and notify user of results on task completion.
     */
    private static class LoadFormInstanceByInstanceIdTask extends AsyncTask<Object, String, Form> {

        /**
         * Uses the app-wide SharedProgressDialog instead of the fragment's TaskProgressDialog.
         */
        private final SharedProgressDialog sharedProgressDialog = SharedProgressDialog.getInstance();
        private final LibraryDetailFragment listFragment;

        LoadFormInstanceByInstanceIdTask(LibraryDetailFragment listFragment) {
            this.listFragment = listFragment;
        }


        @Override
        protected void onProgressUpdate(String... message) {

            if (listFragment.isAdded() && listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                sharedProgressDialog.updateProgressMessage(message[0]);
            }
        }

        @Override
        protected void onCancelled() {

            if (listFragment.isAdded() && listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                sharedProgressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {

            if (listFragment.isAdded() && listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                sharedProgressDialog.showProgress(listFragment.getActivity(), listFragment.getString(R.string.loading_form));
            }
        }

        /**
         * Retrieve the form instance form from the local device database.
         *
         * @param params instanceId
         * @return the form, or null on error
         */
        @Override
        protected Form doInBackground(Object... params) {

            Form result;
            String instanceId = (String) params[0];

            try {
                // Any exception leaves the result null, which onPostExecute reports as form not
                // found.
                result = LibraryUtils.retrieveFormInstanceForm(instanceId);
            }
            catch (Exception e) {
                result = null;
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("LoadFormInstanceByInstanceIdTask error: %s", e.getMessage()));
            }

            return result;
        }


        /**
         * If successful, launch the FormActivity; otherwise, notify the user of the error.
         *
         * @param result the loaded form
         */
        @Override
        protected void onPostExecute(Form result) {

            // Hide the progress dialog, if applicable
            if (listFragment.isAdded() && listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                sharedProgressDialog.hideProgress();
            }

            if (listFragment.isAdded()) {
                if (result != null) {

                    // FormActivity reads the form from GlobalState, so currentForm must be set
                    // before the activity starts.
                    GlobalState.getInstance().currentForm = result;

                    Intent intentForm = new Intent(listFragment.getActivity(), FormActivity.class);
                    listFragment.getActivity().startActivityForResult(intentForm, Constants.ACTIVITY_FORM_REQUEST_CODE);
                }
                else {

                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(listFragment.getActivity());
                    dlgAlert.setTitle(R.string.form_not_found);
                    dlgAlert.setMessage(R.string.form_not_found_msg);
                    dlgAlert.setPositiveButton(R.string.ok, (di, i) -> {
                        // do nothing
                    });
                    if (listFragment.getActivity() != null && !listFragment.getActivity().isFinishing() && !listFragment.getActivity().isDestroyed()) {
                        dlgAlert.show();
                    }
                }
            }

        }
    }


    /**
     * Sync and load the dispatch list, then split it into my dispatches and group dispatches.
     *
     */
    static class LoadFormDispatchListingTask extends AsyncTask<Object, String, List<FormDispatch>> {
        private static final String TAG = "LoadFormDispatchListing";

        private final LibraryDetailFragment mListFragment;
        private final String mSearchFilter;
        private final TaskProgressDialog mProgressDialog;
        /**
         * Status code from the dispatch sync, reset to 0 at the start of each run; only 401 shows
         * a dialog.
         */
        private int errorCode;

        LoadFormDispatchListingTask(LibraryDetailFragment listFragment, String searchFilter, TaskProgressDialog progressDialog) {
            mListFragment = listFragment;
            mSearchFilter = searchFilter;
            mProgressDialog = progressDialog;
        }

        @Override
        protected void onProgressUpdate(String... values) {

            if (mListFragment.isAdded()) {
                mProgressDialog.updateProgressMessage(values[0]);
            }
        }

        @Override
        protected void onCancelled() {

            if (mListFragment.isAdded() && mListFragment.getActivity() != null
                    && !mListFragment.getActivity().isFinishing() && !mListFragment.getActivity().isDestroyed()) {
                mProgressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {

            if (mListFragment.isAdded() && mListFragment.getActivity() != null
                    && !mListFragment.getActivity().isFinishing() && !mListFragment.getActivity().isDestroyed()) {
                mProgressDialog.showProgress(GlobalState.getInstance().getRes().getString(R.string.loading_forms_from_dispatch));
            }
        }


        @Override
        protected List<FormDispatch> doInBackground(Object... params) {

            errorCode = 0;

            final GlobalState ins = GlobalState.getInstance();
            boolean offline = ins.isWorkOffline();

            List<FormDispatch> listDispatches = new ArrayList<>();

            // return if the fragment is no longer attached
            if (!mListFragment.isAdded() || mListFragment.isDetached() || mListFragment.getContext() == null
                    || mListFragment.getActivity() == null || mListFragment.getActivity().isFinishing()
                    || mListFragment.getActivity().isDestroyed()) {
                return null;
            }

            try {

                 // Load lookup lists if online
                 if (Utilities.isOnline(mListFragment.getActivity()) && !offline) {
                     publishProgress(ins.getRes().getString(R.string.loading_lookup_lists));
                     LifecycleCoroutineScope lifecycleCoroutineScope = LifecycleOwnerKt.getLifecycleScope(mListFragment);
                     LoadLookupGlobalLists loadLookupGlobalLists = new LoadLookupGlobalLists(mListFragment.getActivity(), lifecycleCoroutineScope);
                     loadLookupGlobalLists.loadLists(mProgressDialog);
                 }

                 // Sync Dispatches
                 publishProgress(ins.getRes().getString(R.string.syncing_form_dispatch_library));
                 // A sync failure is logged, and the local dispatches are still loaded below.
                 errorCode = LibraryUtils.syncAndReturnFormDispatchLibrary(mProgressDialog);
            }
            catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("LoadFormDispatchListingTask error: %s", ex.getMessage()));
            }

            if (mListFragment.isAdded() && !mListFragment.isDetached() && mListFragment.getContext() != null) {
                publishProgress(ins.getRes().getString(R.string.loading_local_dispatch_library));
            }

            // Get upcoming / future dispatches (if online and separate user setting option enabled)
            if (ins.isInBoxShowFutureTasksWhenOnline() && Utilities.isOnline(mListFragment.getActivity()) && !offline) {
                listDispatches = LibraryUtils.getUpcomingDispatches(mProgressDialog);
            }

            // Add the local dispatches
            listDispatches.addAll(LibraryUtils.getLocalFormDispatchLibrary(mSearchFilter));

            return listDispatches;
        }

        @Override
        protected void onPostExecute(List<FormDispatch> listDispatches) {

            if (!mListFragment.isAdded() || mListFragment.isDetached()
                    || mListFragment.getActivity() == null || mListFragment.getActivity().isFinishing()
                    || mListFragment.getActivity().isDestroyed()) {
                return;
            }

            mProgressDialog.hideProgress();

            // Only a 401 from the sync shows the auth error dialog; the local list is still
            // displayed after it.
            if (errorCode == 401) {

                AlertDialog.Builder dlg = new AlertDialog.Builder(mListFragment.getActivity());
                dlg.setTitle(R.string.form_dispatch_retrieve_error_auth);
                dlg.setMessage(R.string.form_dispatch_retrieve_error_auth_msg);
                dlg.setPositiveButton(R.string.ok, (di, i) -> {
                    // do nothing
                });
                dlg.show();
            }

            if (listDispatches != null) {

                // Splits on isGroupDispatch. For example, 5 dispatches of which 2 are group
                // dispatches give 3 for My Tasks and 2 for the group tab.
                mListFragment.mMyDispatches = listDispatches.stream().filter(s -> !s.isGroupDispatch()).collect(Collectors.toList());
                mListFragment.mGroupDispatches = listDispatches.stream().filter(FormDispatch::isGroupDispatch).collect(Collectors.toList());

                // Reopens the tab stored in GlobalState, which also refreshes badges, the adapter,
                // the sort and the maps item.
                mListFragment.loadDispatchTab(GlobalState.getInstance().getInboxCurrentTabPosition());

            }
            else {

                // Hide the progress dialog, if applicable
                if (mListFragment.isAdded() && mListFragment.getActivity() != null
                        && !mListFragment.getActivity().isFinishing() && !mListFragment.getActivity().isDestroyed()) {
                    mProgressDialog.hideProgress();
                }
            }

        }

    }


    /**
     * Load a library form by its id, start a new form instance and launch the form activity
     */
    private static class LoadFormByIdentifierTask extends AsyncTask<Object, String, Form> {
        private static final String TAG = "LoadFormByIdentifierTas";

        private final LibraryDetailFragment listFragment;
        private final TaskProgressDialog progressDialog;

        LoadFormByIdentifierTask(LibraryDetailFragment listFragment, TaskProgressDialog progressDialog) {
            this.listFragment = listFragment;
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onProgressUpdate(String... message) {

            if (listFragment.isAdded()) {
                progressDialog.updateProgressMessage(message[0]);
            }
        }

        @Override
        protected void onCancelled() {

            if (listFragment.isAdded() && listFragment.getActivity() != null
                    && !listFragment.getActivity().isFinishing()) {
                progressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {

            if (listFragment.isAdded() && listFragment.getActivity() != null
                    && !listFragment.getActivity().isFinishing()) {
                progressDialog.showProgress(listFragment.getString(R.string.loading_forms));
            }
        }

        @Override
        protected Form doInBackground(Object... params) {

            Form result = null;
            // Expects one Integer, the form id of the tapped library or kiosk row.
            int formId = (Integer) params[0];

            try {

                LibraryUtils utils = new LibraryUtils();

                result = utils.retrieveLibraryForm(formId);

                if (result != null) {
                    // The new instance's creation time is the device's current offset time, in
                    // ISO-8601 text form.
                    result.setCreationTimeStamp(OffsetDateTime.now().toString());
                }

            }
            catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("doInBackground error, formId: %s: %s", formId, e.getMessage()));
            }

            return result;
        }

        @Override
        protected void onPostExecute(Form result) {

            if (listFragment.isAdded()) {

                if (result != null) {

                    // Create the new form instance
                    LibraryUtils.startFormInstance(result, listFragment.getActivity());

                    Intent intent = new Intent(listFragment.getActivity(), FormActivity.class);

                    // Hide the progress dialog, if applicable
                    if (listFragment.isAdded() && listFragment.getActivity() != null
                            && !listFragment.getActivity().isFinishing()) {
                        // The form activity starts only when the fragment is attached and the
                        // activity is not finishing; otherwise the instance exists but is not
                        // opened.
                        progressDialog.hideProgress();
                        listFragment.getActivity().startActivityForResult(intent, Constants.ACTIVITY_FORM_REQUEST_CODE);
                    }
                }
                else {

                    // Hide the progress dialog, if applicable
                    if (listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                        progressDialog.hideProgress();
                    }

                }
            }

        }
    }


    /**
     * Fetches a form's current version from the server for the Copy & Edit warning; the caller
     * waits on it with get().
     */
    private static class GetFormVersionTask extends AsyncTask<Object, Integer, Integer> {

        private final WeakReference<Context> context;

        GetFormVersionTask(Context context) {

            this.context = new WeakReference<>(context);
        }

        @Override
        protected Integer doInBackground(Object... params) {

            // Returns 0 on any error, which the Copy & Edit check reads as "not newer", so no
            // outdated warning appears.
            int result = 0;
            int formId = (Integer)params[0];

            try {

                LibraryUtils libUtils = new LibraryUtils();
                result = libUtils.getFormVersionFromServer(formId);
            }
            catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError("LibraryDetailFragment", String.format("GetFormVersionTask error: %s", ex.getMessage()));
            }

            return result;
        }

    }

}
