/*
 * Builds the main menu's item list off the UI thread and installs it as the adapter of the library
 * list fragment. onPreExecute shows a progress message while the hosting activity is alive.
 * doInBackground gathers counts through LibraryUtils, then lists the custom menu entries followed
 * by the built-in entries whose GlobalState hidden flags are not set. onPostExecute wraps the list
 * in a LibraryMenuAdapter, sets it on the fragment found by R.id.library_list and hides the
 * progress dialog. The activity is held only weakly, so each phase checks it before use.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.sydadex.fastfield.adapters.LibraryMenuAdapter;
import com.sydadex.fastfield.data.CustomMenu;
import com.sydadex.fastfield.data.LibraryMenuItem;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.TaskProgressDialog;

import java.time.Instant;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LibraryListFragmentRefreshTask extends AsyncTask<Void, String, ArrayList<LibraryMenuItem>>
{
	private static final String TAG = "LibraryListRefreshTask";

	/**
	 * A weak reference keeps this task from holding a finished activity in memory; get() may
	 * return null in any phase.
	 */
	private final WeakReference<FragmentActivity> mActivity;
	private final TaskProgressDialog progressDialog;


	public LibraryListFragmentRefreshTask(Activity activity, TaskProgressDialog progressDialog)
	{
		// The cast needs the activity to be a FragmentActivity, otherwise construction fails with
		// a ClassCastException.
		this.mActivity = new WeakReference<>((FragmentActivity)activity);
		this.progressDialog = progressDialog;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		Log.i(TAG, String.format("startupPerformance - onPreExecute: LibraryListRefreshTask; %s", Instant.now() ) );
		// Progress is shown only while the activity exists and is neither finishing nor destroyed.
		if (mActivity.get() != null && !mActivity.get().isFinishing()  && ! mActivity.get().isDestroyed() ) {
			Log.i(TAG, "=== Progress Refreshing List Detail... ===");
			progressDialog.showProgress(GlobalState.getInstance().getRes().getString(R.string.refreshing_list_detail));
		}
	}

	@Override
	protected ArrayList<LibraryMenuItem> doInBackground(Void... voids) {

		String name;
		String description;

		Log.i(TAG, String.format("startupPerformance - doInBackground: Starting; %s", Instant.now() ) );
		// Every count is fetched up front, including counts for entries that are hidden later. The
		// status counts receive mActivity.get(), which is null if the activity has already been
		// collected.
		long countFormDispatchForUser = LibraryUtils.retrieveFormDispatchCountForUser();
		long countFormDispatchForGroup = LibraryUtils.retrieveFormDispatchCountForGroup();
		long countFormForAccountUser = LibraryUtils.retrieveFormCountForAccountUser();
		long countFormInstanceForInProgress = LibraryUtils.retrieveFormInstanceCountByStatus(this.mActivity.get(), FormStatus.IN_PROGRESS);
		long countLibraryGroupForSourceTypeLibrary = LibraryUtils.retriveLibraryGroupCountByStatus();
		long countFormInstanceForSync = LibraryUtils.retrieveFormInstanceCountByStatus(this.mActivity.get(), FormStatus.SYNC);
		long countFormInstanceForSubmitted = LibraryUtils.retrieveFormInstanceCountByStatus(this.mActivity.get(), FormStatus.SUBMITTED);
		int menuCount = 0;

		ArrayList<LibraryMenuItem> result = new ArrayList<>();

		GlobalState state = GlobalState.getInstance();

		ArrayList<CustomMenu> customMenus = state.getCustomMenus();

		if (customMenus != null &&  customMenus.size() > 0)
		{
			for (CustomMenu menu : customMenus)
			{
				// custom menu ids start at 10
				int menuIndex;

				// Only the types "form" and "url" (compared ignoring case) produce entries. Their
				// ids are menuCount + 10, and menuCount rises only when an entry is added. For
				// example, a form missing from the local database, then a url, then a present form
				// get -1, 10 and 11.
				if (menu.getMenuType().equalsIgnoreCase( "form" ) )
				{
					if (LibraryUtils.formExistsInLocalDb(menu.getFormId()))
					{
						int version = LibraryUtils.getFormVersionFromLibrary(menu.getFormId());

						menuIndex = menuCount + 10;

						// The form's library version is appended to its name, for example
						// "Name(v:3)".
						name = String.format("%s(v:%s)", menu.getMenuName(), version);
						description = "";

						result.add(new LibraryMenuItem(
								menuIndex,
								name, description, 0, 0));

						// The id is written back onto the CustomMenu so the menu can be matched to
						// its list entry. Skipped menus get -1 instead, which matches no entry.
						menu.setMenuIndex(menuIndex);
					}
					else
					{
						menu.setMenuIndex(-1);
						// The continue skips menuCount++, so a skipped menu leaves no gap in the
						// ids.
						continue;
					}
				}

				else if  (menu.getMenuType().equalsIgnoreCase( "url" ) )
				{
					menuIndex = menuCount + 10;

					name = menu.getMenuName();
					description = "";

					result.add(new LibraryMenuItem(menuIndex, name, description, 0, 0));

					menu.setMenuIndex(menuIndex);
				}

				else
				{
					menu.setMenuIndex(-1);
					continue;
				}

				menuCount++;
			}
		}

		// Built-in entries use fixed ids 0 to 6 and 9, which LibraryListFragment.setMenuTitle and
		// onListItemClick interpret. The list order (libraries, forms, inbox, and so on) differs
		// from the id order.
		if ( ! state.isLibraryMenuHidden() )
		{
			name = state.getRes().getString(R.string.libraries);
			description = state.getRes().getString(R.string.main_menu_library_description);
			result.add( new LibraryMenuItem(   1,

					name, description, countLibraryGroupForSourceTypeLibrary, 0));
		}

		if ( ! state.isFormsMenuHidden() )
		{
			name = state.getRes().getString(R.string.all_forms);
			description = state.getRes().getString(R.string.main_menu_forms_description);

			result.add( new LibraryMenuItem(   2,
					name, description, countFormForAccountUser, 0));
		}

		if ( ! state.isInBoxMenuHidden() )
		{
			name = state.getRes().getString(R.string.inbox);
			description = state.getRes().getString(R.string.main_menu_inbox_description);

			result.add( new LibraryMenuItem(   0,
					name, description, countFormDispatchForUser, countFormDispatchForGroup));
		}

		// In Progress has no hidden flag, so it is always listed.
		name = state.getRes().getString(R.string.in_progress);
		description = state.getRes().getString(R.string.main_menu_in_progress_description);

		result.add( new LibraryMenuItem(   3,

				name, description, countFormInstanceForInProgress, 0));

		if ( ! state.isSyncMenuHidden() )
		{
			name = state.getRes().getString(R.string.sync);
			description = state.getRes().getString(R.string.main_menu_sync_description);

			result.add( new LibraryMenuItem(   4,

					name, description, countFormInstanceForSync, 0));
		}

		if ( ! state.isSubmittedMenuHidden() )
		{
			name = state.getRes().getString(R.string.submitted);
			description = state.getRes().getString(R.string.main_menu_submitted_description);

			result.add( new LibraryMenuItem(   5,

					name, description, countFormInstanceForSubmitted, 0));
		}

		if ( ! state.isKioskMenuHidden() )
		{
			name = state.getRes().getString(R.string.kiosk_mode);
			description = "";

			result.add( new LibraryMenuItem(   6,

					name, description, 0, 0));
		}

		if ( ! state.isSwitchAccountsMenuHidden() )
		{
			name = state.getRes().getString(R.string.switch_accounts);
			description = "";

			// Id 9 is the only id that LibraryListFragment.onListItemClick passes on even when it
			// equals the current selection in two-pane mode.
			result.add(new LibraryMenuItem(9, name, description, 0, 0));
		}

		Log.i(TAG, String.format("startupPerformance - doInBackground: Ending; %s", Instant.now() ) );

		return result;
	}

	/**
	 * once done, will be returned in the UIThread
	 */
	@Override
	protected void onPostExecute(ArrayList<LibraryMenuItem> result) {
		// No adapter is built if the activity has been collected.
		if (result != null && this.mActivity.get() != null) {
			LibraryMenuAdapter menuAdapter = new LibraryMenuAdapter(this.mActivity.get(),
					R.layout.row_library_menu,
					result);


			// The fragment is looked up by its layout id rather than kept in a field, so the
			// fragment currently in the activity receives the adapter. If none is found, the
			// result is dropped.
			LibraryListFragment fragment = (LibraryListFragment) this.mActivity.get().getSupportFragmentManager().findFragmentById(R.id.library_list);
            if ( fragment != null ) {
                fragment.setListAdapter(menuAdapter);
            }
		}

		// This is the same liveness check as in onPreExecute, applied before the dialog is hidden.
		if ( mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed() ) {
            Log.i(TAG, "=== Progress Hide - LibraryListFragmentRefreshTask. ===");
            progressDialog.hideProgress();
        }
		Log.i(TAG, String.format("startupPerformance - onPostExecute: LibraryListRefreshTask finished. Setting menuAdapter; %s", Instant.now() ) );
	}
}
