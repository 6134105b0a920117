/*
 * Lists the repeated subform items stored on one field of the form held in GlobalState, and opens
 * SubFormActivity to edit an item or add a new one. onCreate reads the field key from the intent,
 * resolves the field and binds SubFormMultiAdapter to the field's own subform list, so any change
 * to that list shows after notifyDataSetChanged. A long press offers copy or delete: each edits
 * the list in place, refreshes it and saves the whole form instance to the local database on a
 * background task. When the list is empty at creation, a blank subform opens at once. Returning
 * from SubFormActivity refreshes the list, or finishes with RESULT_GLOBAL_STATE_INVALID if the
 * form or field is gone.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sydadex.fastfield.adapters.SubFormMultiAdapter;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.utility.Boast;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.TasksUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("ALL")
public class SubFormMultiListActivity extends AppCompatActivity
{
	private final static String TAG = "SubFormMultiActivity";

	/**
	 * Key of the field whose items are listed, read from the "fieldKey" extra; it is also handed
	 * to every save task and used to look up mField.
	 */
	private String mFieldKey;
	/**
	 * Resolved from the current form in onCreate; when the lookup gives null, onCreate returns
	 * early, which is why the later handlers check it.
	 */
	private Field mField;
	/**
	 * Stays null when onCreate returns early, hence the null checks before each refresh.
	 */
	private SubFormMultiAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		WindowCompat.enableEdgeToEdge(this.getWindow());
		setContentView(R.layout.activity_sub_form_multi_list);
		Utilities.hideKeyBoard(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			mFieldKey = extras.getString("fieldKey");
		}

		// Recover when the current form is missing from the application singleton.
		final GlobalState g = GlobalState.getInstance();
		if (g.currentForm == null)
		{
			// The helper may finish the activity, and returning then keeps the getField call below
			// from running against a missing form.
			LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
			if (this.isFinishing()) return;
		}

		// Shortcut handle to the field for which we are picking from an array of subform items.
		mField = GlobalState.getInstance().currentForm.getField(mFieldKey);

		// Runs before the null-field check, so the add button is wired even without a field;
		// tapping it then reaches subFormItemSelected, which finishes with
		// RESULT_GLOBAL_STATE_INVALID.
		setupNavMenu();

		if (mField == null)
		{
			final String errMsg = "mField NULL in onCreate.";
			Utilities.logError(TAG, errMsg);
			// Leaves the list without adapter or listeners, so nothing else on this screen touches
			// the missing field.
			return;
		}

		// Bind the listview to the array adapter to manage/display items.
		ListView listView = (ListView) findViewById(R.id.listSubFormMultiItems);
		listView.setOnItemClickListener((parent, clicked, position, id) ->
			subFormItemSelected(position));

		// Add the subform title to the toolbar.
		final Toolbar toolbar = findViewById(R.id.sub_form_multi_list_activity_toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			toolbar.setTitle(String.format("%s %s", mField.getFieldName(), getString(R.string.items)));
			toolbar.setTitleTextColor(Color.WHITE);
		}

		final View startLayout = findViewById(R.id.layout_subform_start);
		final View bottomNavigation = findViewById(R.id.activity_sub_form_multi_list_bottom_navigation);

		// Each side gets the larger of the system-bar and cutout inset; for example a left bar
		// inset of 0 with a left cutout of 80 gives the toolbar 80 px of left padding.
		ViewCompat.setOnApplyWindowInsetsListener(startLayout, (view, windowInsets) ->
		{
			final Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			final Insets cutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());

			if (toolbar != null)
			{
				toolbar.setPadding(Math.max(systemBars.left, cutout.left),  // Left padding
					systemBars.top,  // Top padding (so content doesn't go under status bar)
					Math.max(systemBars.right, cutout.right),  // Right padding
					toolbar.getPaddingBottom());
			}

			// Posted so the bottom navigation has been laid out and getHeight returns its real
			// size; the list's bottom padding is then bar inset plus bar height, e.g. 48 + 168 =
			// 216, keeping the last row clear of the navigation view.
			view.post(() ->
			{
				if (bottomNavigation != null)
				{
					listView.setPadding(Math.max(systemBars.left, cutout.left),  // Left padding
						0,                                    // No top padding
						Math.max(systemBars.right, cutout.right),      // Right padding
						systemBars.bottom + bottomNavigation.getHeight() // Bottom padding (nav bar height)
					);
				}
				else
				{
					listView.setPadding(Math.max(systemBars.left, cutout.left), 0, Math.max(systemBars.right, cutout.right),
						systemBars.bottom);
				}
			});

			if (bottomNavigation != null)
			{
				bottomNavigation.setPadding(Math.max(systemBars.left, cutout.left), bottomNavigation.getPaddingTop(),
					Math.max(systemBars.right, cutout.right), systemBars.bottom);
			}

			// Consuming the insets stops child views from applying the same padding a second time.
			return WindowInsetsCompat.CONSUMED;
		});

		// From API 26 the navigation bar is transparent and the light-bar flag requests dark icons
		// on it; older versions get a solid black bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			getWindow().setNavigationBarColor(Color.TRANSPARENT);

			View decorView = getWindow().getDecorView();
			int flags = decorView.getSystemUiVisibility();
			flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
			decorView.setSystemUiVisibility(flags);
		}
		else
		{
			getWindow().setNavigationBarColor(Color.BLACK);
		}

		// Guarantees a non-null list, because the adapter and the copy and delete handlers all
		// work on this same list object.
		if (mField.getSubformPages() == null || mField.getSubformPages().isEmpty())
		{
			// Initialize the subform page list
			ArrayList<SubForm> subFormList = new ArrayList<>();
			mField.setSubformPages(subFormList);
		}

		mAdapter = new SubFormMultiAdapter(this, R.layout.row_subform_multi, mField.getSubformPages(), mField);
		listView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();

		// *********************************************************
		// * LONG CLICK ON SUBFORM DISPLAYS COPY/DELETE MENU.
		// *********************************************************
		listView.setLongClickable(true);
		// The tapped position pos is captured by the nested dialogs, so copy and delete act on the
		// row that was long-pressed.
		listView.setOnItemLongClickListener((arg0, arg1, pos, id) ->
		{
			// BUILD POPUP DIALOG FOR ACTIVITY CHOICES.
			final List<String> itemList = new ArrayList<>();
			itemList.add(getString(R.string.copy_subform));
			itemList.add(getString(R.string.delete_subform));

			final CharSequence[] items = itemList.toArray(new CharSequence[0]);

			// OPEN DIALOG THEN RUN THE TASK BASED ON INTENT CHOICE.
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(SubFormMultiListActivity.this);
			builder.setTitle(R.string.copy_or_delete_this_subform);

			builder.setItems(items, (dialog, which) ->
			{
				// Choice 0 is copy and 1 is delete, matching the order the two strings were added
				// to itemList.
				if (which == 0)
				{
					// COPY DIALOG
					AlertDialog.Builder copyBuilder = new AlertDialog.Builder(SubFormMultiListActivity.this);
					copyBuilder.setCancelable(false);
					copyBuilder.setTitle(R.string.copy_subform);
					copyBuilder.setMessage(R.string.copy_subform_confirm);

					copyBuilder.setNegativeButton(R.string.cancel_uc, null);

					copyBuilder.setPositiveButton(R.string.copy_uc, (dialog1, which1) ->
					{
						final List<SubForm> subFormList = mField.getSubformPages();
						if (!subFormList.isEmpty())
						{
							// Copying goes through a Gson JSON string and the SubForm(JSONObject)
							// constructor, so the appended item is a separate object rather than a
							// second reference to the original.
							SubForm itemBeingCopied = subFormList.get(pos);
							// Convert the subform to String form to convert it back to a new SubForm,
							// which will be appended as a new subform item.
							String json = subformToJSonString(itemBeingCopied);
							try
							{
								JSONObject subFormJson = new JSONObject(json);
								SubForm copiedSubForm = new SubForm(subFormJson);
								SubForm.initSubFormCopy(copiedSubForm);
								subFormList.add(copiedSubForm);
							}
							catch (Exception e)
							{
								// On failure nothing is appended, but the refresh, save and open
								// below still run, so the open goes to the existing last item.
								Utilities.logException(e);
								String message = String.format(
									"onItemLongClick() : error copying subform for %s, %s",
									mFieldKey, e.getMessage());
								Utilities.logError("SubFormMultiActivity", message);
							}
						}

						// Refresh the list.
						if (mAdapter != null) mAdapter.notifyDataSetChanged();

						// SAVE CHANGES TO FORM INSTANCE
						saveFormInstanceTask t = new saveFormInstanceTask(SubFormMultiListActivity.this, mFieldKey);
						// The save uses the form captured from GlobalState at construction, which
						// already holds the in-memory change made above.
						t.execute();

						// Open the subform detail activity/view on the last subform item
						subFormItemSelected(subFormList.size() - 1);
					});

					copyBuilder.show();
				}
				else if (which == 1)
				{
					// DELETE DIALOG
					AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(SubFormMultiListActivity.this);
					deleteBuilder.setCancelable(false);
					deleteBuilder.setTitle(R.string.delete_subform_row);
					deleteBuilder.setMessage(R.string.delete_subform_row_confirm);

					deleteBuilder.setNegativeButton(R.string.cancel_uc, null);

					deleteBuilder.setPositiveButton(R.string.delete_uc, (dialog12, which12) ->
					{
						String message = String.format("click - Delete SubForm Row %s", pos);
						Utilities.logInfo("SubFormMultiActivity", message);

						final List<SubForm> subFormList = mField.getSubformPages();
						if (!subFormList.isEmpty())
						{
							// Tasks tied to this subform are found by the GUID of its first
							// section; the step is skipped when the item has no sections.
							List<Section> section = subFormList.get(pos).getSection();
							if (!Utilities.stringOrListIsEmpty(section))
							{
								final String guid = section.get(0).getGuid();

								TasksUtils.deleteTasksBySubFormGuid(
									GlobalState.getInstance().currentForm, guid);
							}

							// Remove the subform item value from field.value list.
							if (mField.getValue() instanceof List<?>)
							{
								final List<String> oldFieldValue = (List<String>) mField.getValue();
								// The value entry is removed only when both lists have the same
								// length, so their indexes line up; with 3 values and 3 items,
								// deleting pos 1 removes the second of each, while 2 values
								// against 3 items leaves the values untouched.
								if (oldFieldValue.size() == subFormList.size()) oldFieldValue.remove(pos);
							}

							// Remove the subform item from the field's list of subform items.
							subFormList.remove(pos);
						}

						// Refresh the list.
						if (mAdapter != null) mAdapter.notifyDataSetChanged();

						// SAVE CHANGES TO FORM INSTANCE
						saveFormInstanceTask t = new saveFormInstanceTask(SubFormMultiListActivity.this, mFieldKey);
						t.execute();
					});

					deleteBuilder.show();
				}
			});

			// This button only closes the dialog, like a cancel.
			builder.setPositiveButton(R.string.cancel_uc, (dialog, which) ->
			{
			});

			builder.setOnCancelListener(dialog -> { });

			AlertDialog alert = builder.create();
			alert.show();

			return true;
		});

		// The list was made non-null above, so only an empty list gets here; the user is sent
		// straight to a blank subform instead of an empty screen.
		if (mField.getSubformPages() == null || mField.getSubformPages().size() == 0)
		{
			// This makes sure the SubFormActivity is opened with a blank SubForm view.
			// (i.e. not a view of a previously selected item from the listview).
			GlobalState.getInstance().setCurrentSubformIndex(-1);

			Bundle bundle = new Bundle();
			bundle.putString("fieldKey", mField.getFieldKey());
			bundle.putInt("itemIndex", -1);
			Intent intent = new Intent(this, SubFormActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, Constants.FIELD_SUBFORMPICKER_REQUEST_CODE);
		}
	}

	/**
	 * Wires the bottom navigation view and the floating add button; onCreate calls this before
	 * checking mField.
	 */
	private void setupNavMenu()
	{
		final BottomNavigationView navView = findViewById(R.id.activity_sub_form_multi_list_bottom_navigation);

		// Keep the icons' own colors
		navView.setItemIconTintList(null);

		// Accept every selection without further action
		navView.setOnNavigationItemSelectedListener(item ->
		{
			return true;
		});

		final FloatingActionButton fabAddSubformInstance = findViewById(R.id.fab_sub_form_multi_list_add_instance);

		fabAddSubformInstance.setOnClickListener(v ->
		{
			// Index -1 asks SubFormActivity for a new item; the toast is shown as soon as the
			// screen is requested.
			subFormItemSelected(-1);
			Boast.makeText(
				SubFormMultiListActivity.this, getString(R.string.new_item_created), Toast.LENGTH_SHORT).show();
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Refresh the list in case the subform items changed.
		if (mAdapter != null) mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		final GlobalState g = GlobalState.getInstance();
		// Stores the submission id in the saved state, which a recreated onCreate passes on to
		// handleActivityNullFormState.
		if (g.currentForm != null) outState.putString("currentFormInstanceId", g.currentForm.getSubmissionId());

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy()
	{
		Utilities.hideKeyBoard(this);

		super.onDestroy();
	}

	// Returning from a subform lands here; refresh the list or leave if the form state is gone.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		final GlobalState g = GlobalState.getInstance();
		if (g.currentForm == null || mField == null)
		{
			// Lets the calling screen see that the shared form state was lost.
			setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
			finish();
		}
		else
		{
			if (mAdapter != null) mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Publishes the index in GlobalState and also passes it as the "itemIndex" extra; -1 means add
	 * a new item, any other value opens that row.
	 */
	private void subFormItemSelected(int itemIndex)
	{
		final GlobalState g = GlobalState.getInstance();

		// Pass which sub-form item index from main view.  -1 means add a new item.
		g.setCurrentSubformIndex(itemIndex);

		if (mField == null)
		{
			setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
			finish();
		}
		else
		{
			Bundle bundle = new Bundle();
			bundle.putString("fieldKey", mField.getFieldKey());
			bundle.putInt("itemIndex", itemIndex);
			Intent intent = new Intent(this, SubFormActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, Constants.FIELD_SUBFORMPICKER_REQUEST_CODE);
		}
	}

	private String subformToJSonString(SubForm subForm)
	{
		// Convert the subform to a JSON String
		GsonBuilder builder = new GsonBuilder();
		// serializeSpecialFloatingPointValues lets NaN or infinite numbers in the subform
		// serialize instead of making Gson throw.
		Gson gson = builder.serializeSpecialFloatingPointValues().create();

		return gson.toJson(subForm);
	}

	/**
	 * Snapshots the current form, account id and user id from GlobalState when constructed on the
	 * UI thread, then writes the form to the local database in doInBackground.
	 */
	private static class saveFormInstanceTask extends AsyncTask<Object, String, Boolean> {

		private final static String TAG = "saveFormInstanceTask";

		private final Form currentForm;
		private final int accountId;
		private final int userId;
		private final String fieldKey;
		private final WeakReference<Context> context;

		saveFormInstanceTask(Context context, String fieldKey) {

			this.context = new WeakReference<>(context);
			this.fieldKey = fieldKey;

			// Read form data from the application singleton.
			final GlobalState g = GlobalState.getInstance();
			// Holds the form reference taken at construction, so a later change of
			// GlobalState.currentForm does not alter which form this task saves.
			currentForm = g.currentForm;
			accountId = g.getCurrentAccountId();
			userId = g.getCurrentUserId();
		}

		@Override protected void onPreExecute() {

			// Logs -1 and "null form" in place of the ids when no form was captured.
			final int formId = currentForm != null ? currentForm.getFormId() : -1;
			final String submissionId = currentForm != null ? currentForm.getSubmissionId() : "null form";
			final String msg = String.format("formId: %s; submissionId: %s; userId: %s; accountId: %s",
					formId, submissionId, userId, accountId);
			Utilities.logInfo(TAG, msg);
		}

		@Override protected Boolean doInBackground(Object... params) {

			final FormStatus status = FormStatus.IN_PROGRESS;
			// The instance is always saved with IN_PROGRESS status, and the method returns true
			// once the call returns.
			LibraryUtils.saveFormInstanceToLocalDb(currentForm, status, accountId, userId);

			return true;
		}

		@Override protected void onPostExecute(final Boolean success) {

			if (success) Utilities.logInfo(TAG, "Form Instance Saved");
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// The toolbar's up arrow closes this screen and returns to the caller.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
