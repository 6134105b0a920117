package com.sydadex.fastfield;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import com.sydadex.fastfield.adapters.WorkflowAdapter;
import com.sydadex.fastfield.adapters.WorkflowCommentsAdapter;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.LookupField;
import com.sydadex.fastfield.fieldmodels.LookupFieldData;
import com.sydadex.fastfield.fieldmodels.LookupRemoteFieldData;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fieldmodels.Stage;
import com.sydadex.fastfield.fieldmodels.Workflow;
import com.sydadex.fastfield.fieldmodels.WorkflowInfo;
import com.sydadex.fastfield.fieldmodels.WorkflowWrapper;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.utility.WorkflowUtility;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener{
	/**
	 * Keyed by field key. Views are cast to FieldRefreshListener when refreshed.
	 */
	private LinkedHashMap<String, View> mFormFieldViews;
	private LinkedHashMap<String, Field> mFields;
	private final SharedProgressDialog progressDialog;
	private boolean lookupsExecuted;
	/**
	 * Set to the workflow field that must be filled before the form can be forwarded.
	 */
	private Field missingField;
	/**
	 * -1 means no recipient is chosen; otherwise it is an index into the recipient list.
	 */
	private int mWorkflowPosition;


	/**
	 * Returns null when the workflow check throws.
	 */
	private static class WorkflowTask extends AsyncTask<Object, String, WorkflowWrapper> {

		@Override
		protected WorkflowWrapper doInBackground(Object... params) {

			WorkflowWrapper workflowWrapper;

			try {

				Form form = (Form)params[0];
				workflowWrapper = WorkflowUtility.checkForWorkflowInfo(form);

			}
			catch(Exception ex)
			{
				Utilities.logError("WorkflowTask", ex.getMessage());
				workflowWrapper = null;
			}

			return workflowWrapper;
		}
	}


		/**
		 * Builds and shows the forwarding dialog. It first checks whether the recipient comes from
		 * a form field, and warns without the dialog if that field is missing or empty.
		 */
		private void promptUserForWorkflowInfo(final Context context, final Form form,
                                           final ArrayList<WorkflowInfo> workflowinfo, final ArrayList<Stage> stages)
    {
        try {

			WorkflowTask task = new WorkflowTask();
			// get() blocks the calling thread until the background lookup finishes. A null wrapper
			// makes the reads below throw; the outer catch logs that and no dialog is shown.
			AsyncTask<Object, String, WorkflowWrapper> asyncTask = task.execute(GlobalState.getInstance().currentForm);
			WorkflowWrapper workflowWrapper = asyncTask.get();

			final boolean useFieldForWorkflow;

			final Field   workflowEmailField;

			useFieldForWorkflow = workflowWrapper.isUseFieldForUsername();
			workflowEmailField = mFields.get(workflowWrapper.getFieldKey());

            final AppCompatDialog dialog = new AppCompatDialog(context);

            dialog.setContentView(R.layout.dialog_workflow_picker);
            dialog.setTitle("Workflow - Additional Information Needed - " + form.getWorkflow().getStage());
            // Not cancelable, so the dialog closes only through its buttons.
            dialog.setCancelable(false);

            final TextView workflowEmails = (TextView) dialog.findViewById(R.id.workflowEmails);
            final EditText comments       = (EditText) dialog.findViewById(R.id.comments);
            final SearchView searchView   = (SearchView) dialog.findViewById(R.id.search_view);

            comments.setHint("Add Comments Here");

            final ListView emailList = (ListView) dialog.findViewById(R.id.emaillist);
            emailList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            final Button okButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
            final Button cancelButton = (Button) dialog.findViewById(R.id.dialogButtonCancel);
            final Button priorButton  = (Button) dialog.findViewById(R.id.dialogButtonPrior);

            // With no prior stages there are no comments to show, so the button is hidden.
            if (stages == null || stages.size() == 0)
            {
                priorButton.setVisibility(View.GONE);
            }

            priorButton.setOnClickListener(new View.OnClickListener() {

                /**
                 * Called when a view has been clicked.
                 *
                 * @param v The view that was clicked.
                 */
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                    dialogBuilder.setAdapter(new WorkflowCommentsAdapter(context, R.layout.dialog_workflow_prior_comments, stages), null);
                    dialogBuilder.setTitle("Prior Form Comments");


                    dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int which) {

                            arg0.dismiss();
                        }
                    });

                    // Skipped while the activity is finishing, since its window may already be
                    // gone.
                    if (!isFinishing()) {
                        dialogBuilder.show();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {

                /**
                 * Called when a view has been clicked.
                 *
                 * @param v The view that was clicked.
                 */
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                    dialogBuilder.setTitle("Cancelling Submit");
                    dialogBuilder.setMessage("Cancelling the Submission. To submit the form select the Submit menu item again.");

                    dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {

                            dialogInterface.dismiss();
                            // Closes both the notice and the picker; nothing is saved or
                            // submitted.
                            dialog.dismiss();
                        }
                    });

                    if (!isFinishing()) {
                        dialogBuilder.show();
                    }
                }
            });

            final Button forwardButton = okButton;

            forwardButton.setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            ArrayList<Stage> prioreStages = null;

                            WorkflowInfo workflowInfo    = null;
                            Workflow workflow = form.getWorkflow();
                            Stage stage       = null;


                            if (workflow != null) {

                                prioreStages = workflow.getStages();

                                if (prioreStages != null )
                                {
                                    Iterator<Stage> iterator = workflow.getStages().iterator();

                                    while(iterator.hasNext())
                                    {
                                        Stage test = iterator.next();

                                        // Names are compared after trimming, and the first match
                                        // wins. A matching stage is updated in place instead of a
                                        // second entry being added.
                                        if (test.getName().trim().equals(workflow.getStage().trim()))
                                        {
                                            stage = test;
                                            break;

                                        }
                                    }

                                }
                                else
                                {
                                    // The new list is attached to the workflow first, so the stage
                                    // added below is stored on the workflow.
                                    prioreStages = new ArrayList<Stage>();
                                    workflow.setStages(prioreStages);
                                }
                            }

                            // mWorkflowPosition is -1 when no recipient list is shown.
                            // workflowInfo then stays null, and the stage and workflow get user id
                            // 0 and an empty email.
                            if (mWorkflowPosition >=0 &&
                                    mWorkflowPosition <= workflowinfo.size()) {
                                workflowInfo = workflowinfo.get(mWorkflowPosition);
                            }

                            if (stage == null) {

                                // The timestamp is an ISO string in the device's default time
                                // zone.
                                stage = new Stage(workflow.getStage(), comments.getText().toString(),
                                        new DateTime().withZone(DateTimeZone.getDefault()).toString(),
                                        GlobalState.getInstance().getCurrentUserName(),
                                        GlobalState.getInstance().getCurrentUserId(),
                                        Utilities.stringIsBlank(GlobalState.getInstance().getFullName()) ? "Not Provided" : GlobalState.getInstance().getFullName(),
                                        workflowInfo == null ? 0 : workflowInfo.getUserId(),
                                        workflowInfo == null ? "" : workflowInfo.getEmail());

                                prioreStages.add(stage);

                            }
                            else
                            {

                                    stage.setComment(comments.getText().toString());
                                    stage.setCreationTimeStamp(new DateTime().withZone(DateTimeZone.getDefault()).toString());
                                    stage.setUserName(GlobalState.getInstance().getCurrentUserName());
                                    stage.setUserId(GlobalState.getInstance().getCurrentUserId());
                                    stage.setFullName("Not Available");
                                    stage.setForwardTo(workflowInfo == null ? 0 : workflowInfo.getUserId());
                                    stage.setForwardToEmail(workflowInfo == null ? "" : workflowInfo.getEmail());
                            }


                            // When a form field drives the workflow, only the email is replaced
                            // and forwardTo keeps its current value.
                            if (useFieldForWorkflow && workflowEmailField != null)
                            {
                                // send the email in the field
                                workflow.setForwardToEmail(workflowEmailField.getFilteredValue());
                            }
                            else {
                                workflow.setForwardTo(workflowInfo == null ? 0 : workflowInfo.getUserId());
                                workflow.setForwardToEmail(workflowInfo == null ? "" : workflowInfo.getEmail());
                            }

                            try {

                                // The instance save must finish before submission starts, so get()
                                // blocks. Any failure is only logged, and the dialog is still
                                // dismissed.
                                SaveFormInstanceTask saveFormInstanceTask = new SaveFormInstanceTask(getApplicationContext());
                                AsyncTask<Object, String, Boolean> asyncTask = saveFormInstanceTask.execute();
                                asyncTask.get();

                                SubmitFormResultTask task = new SubmitFormResultTask(FormActivity.this, progressDialog, false);
                                task.execute(form);

                            }
                            catch(Exception ex)
                            {
                                Utilities.logError("FormActivity", "forwardButton.setOnClickListener(), Submitting " + ex.getMessage());
                            }

                            dialog.dismiss();

                        }

                    });

            // now a test for a missing field that is needed to drive the workflow

            if (useFieldForWorkflow && workflowEmailField != null && Utilities.stringOrListIsEmpty(workflowEmailField.getValue())) {

                missingField = workflowEmailField;
                AlertDialog.Builder dialogBuilder = missingWorkflowFieldKey();
                dialogBuilder.setCancelable(false);

                if (!isFinishing()) {
                    dialogBuilder.show();
                    return;
                }
            }

            // The workflow names a field key that is not in this form's fields.
            if (useFieldForWorkflow && workflowEmailField == null)
            {
                AlertDialog.Builder dialogBuilder = failedWorkflowFieldKey();
                dialogBuilder.setCancelable(false);

                if (!isFinishing()) {
                    dialogBuilder.show();
                    return;
                }

            }

            // With no candidates, or with the recipient taken from a field, the picker is hidden
            // and OK is enabled at once.
            if (workflowinfo == null || workflowinfo.size() == 0 || useFieldForWorkflow) {

                workflowEmails.setVisibility(View.GONE);
                emailList.setVisibility(View.GONE);
                forwardButton.setEnabled(true);
                mWorkflowPosition = -1;
                searchView.setVisibility(View.GONE);

           }
            else
            {
                // A single recipient is chosen without user input, so OK stays enabled and
                // position 0 is used.
                if (workflowinfo.size() == 1) {

                    WorkflowInfo info = workflowinfo.get(0);
                    workflowEmails.setText(Html.fromHtml("<b>This form will be forwarded to :</b> <br>" +
                                    ((Utilities.stringIsBlank(info.getFullName()) ? "" : info.getFullName() + " - ") + info.getEmail()))
                    );
                    emailList.setVisibility(View.GONE);
                    searchView.setVisibility(View.GONE);
                    mWorkflowPosition = 0;

                } else {

                    workflowEmails.setTypeface(null, Typeface.BOLD);
                    // OK stays disabled until a row is clicked.
                    forwardButton.setEnabled(false);

                    ArrayList<String> list = new ArrayList<>();

                    for (WorkflowInfo workflowInfo : workflowinfo) {
                        list.add((Utilities.stringIsBlank(workflowInfo.getFullName()) ? "" : workflowInfo.getFullName() + " - ") + workflowInfo.getEmail());
                    }

                    final WorkflowAdapter adapter = new WorkflowAdapter(context, android.R.layout.simple_list_item_1, list);
                    emailList.setAdapter(adapter);

                    emailList.setOnItemClickListener(new ListView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                            forwardButton.setEnabled(true);

                            // getChildAt only returns rows currently laid out, so rows off screen
                            // come back null and are skipped.
                            int length = emailList.getAdapter().getCount();

                            for (int i = 0; i < length; i++) {
                                View item = emailList.getChildAt(i);
                                if (item != null) {
                                    item.setBackgroundColor(Color.WHITE);
                                }
                            }

                            WorkflowAdapter adapter = (WorkflowAdapter) emailList.getAdapter();
                            adapter.setSelectedPosition(position);
                            adapter.notifyDataSetChanged();

                            mWorkflowPosition = position;

                            Toast.makeText(context, "When submitted, this Form will be forwarded to : " +
                                    parent.getItemAtPosition(position).toString(), Toast.LENGTH_LONG).show();
                        }
                    });

                    // Prepare the search.

                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            // Returning false leaves submit to the SearchView; filtering already
                            // happens on every text change.
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String data) {
                            adapter.getFilter().filter(data);
                            return true;
                        }
                    });
                }
            }

            if (!isFinishing()) {
                dialog.show();
            }
        }
        catch(Exception ex)
        {
            Utilities.logException(ex);
			Utilities.logError("FormActivity","promptUserForWorkflowInfo() : Error prompting the user for workflow information");
        }
    }
	/*
	 * Gets search data either from the fields' values or, for list
	 * fields, from the value of their DataSource.
	 */
	private ArrayList<String> getSearchData(ArrayList<String> fields) {
		// Missing fields and caught errors add an empty string, so that key still has an entry. A
		// present field whose value is null, an empty list or an unhandled type adds nothing.
		ArrayList<String> data = new ArrayList<String>();
		for (String fieldKey : fields) {
			try
			{
			Field f = mFields.get(fieldKey);
			if (f != null)
			{
				String d = null;
				Object value = f.getValue();
				if (value != null) {
					if (value instanceof DataSource) // lookup list items,
														// auto-fills etc
					{
						// A DataSource is unwrapped to its value so it is handled like a plain
						// string.
						value = ((DataSource) value).getValue(); //set this so we can treat the same as a string value
					}
					if (value instanceof String) {
						d = (String) value;
						data.add(d.trim());
					}
					else if (value instanceof Integer) {
						d = value.toString();
						data.add(d.trim());
					}
					else if (value instanceof Double) {
						d = value.toString();
						data.add(d.trim());
					}
					else if (value instanceof ArrayList) {
						ArrayList<?> lst = (ArrayList<?>)value;
						if (lst != null && lst.size() > 0) {
							// Only the first selected item of a multi-value field is used as
							// search data.
							Object item = ((ArrayList<?>) value).get(0); // we
																			// will
																			// only
																			// match
																			// the
																			// first
																			// one
							if (item instanceof DataSource) {
								d = ((DataSource) item).getValue();
							}
							else {
								// A list item that is neither a DataSource nor a String throws
								// here; the catch below adds an empty string for that key.
								d = (String) item;
							}
							data.add(d.trim());
						}
					}
				}
			}
			else
			{
				Utilities.logError("FormActivity","getSearchData() : Search/Lookup data for " + fieldKey + " not found. Field does not exist");
				data.add("");
			}
			}
			catch (Exception e) {
				Utilities.logException(e);
				Utilities.logError("FormActivity","getSearchData() : Search/Lookup data error for " + fieldKey + " not found. " + e.getMessage());
				data.add("");
			}
			
		}

		return data;
	}
	

	/*
	 * Gets data based on key from remote table
	 */
	private static class RemoteLookupTask extends AsyncTask<Void, Void, HashMap<String, String>> {
		private final LookupField lookup;
		/**
		 * Held weakly so a pending task does not keep the activity alive; get() can return null
		 * once it is gone.
		 */
		private final WeakReference<Context> context;			


		RemoteLookupTask(LookupField lf, Context cx) {
			lookup = lf;
			context =  new WeakReference<Context>(cx);
		}

		@Override
		protected HashMap<String, String> doInBackground(Void... params) {
			//will return format formFieldKey : value
			HashMap<String, String> lookupData = null;
				try {
					if (lookup != null) {
						LibraryUtils lu =  new LibraryUtils(context.get());
						// The lookup is sent with the id of the form held in GlobalState.
						lookupData = lu.remoteLookup(lookup, GlobalState.getInstance().currentForm.getFormId());
					}
				} catch (Exception e) {
				}

			return lookupData;
		}

	}
	
	/*
	 * Performs lookup data query based on remote key
	 */
	private void executeRemoteLookup(LookupField lookup,boolean useCurrentDataIfFieldNotEmpty) {
		// The remote query runs only when a mapped field's filtered value differs, ignoring case,
		// from the value last sent. The new value is stored before the request, so a failed
		// request is not retried for the same input.
		boolean reload = false;
		if (lookup.getRemoteFieldMappings() != null) {
			for (LookupRemoteFieldData map : lookup.getRemoteFieldMappings()) {
				Field remoteField = mFields
						.get(map.getFieldKey());
				if (remoteField != null) {
					if (!remoteField.getFilteredValue().equalsIgnoreCase(
							remoteField.getLookupValue())) {
						reload = true;
						// update lookup field
						remoteField.setLookupValue(remoteField
								.getFilteredValue());
						map.setValue(remoteField.getFilteredValue()); 
					}
				}
			}
		}

		if (reload) {
			try {
				// get() blocks the calling thread until the remote lookup returns. A null or empty
				// result leaves every field unchanged.
				HashMap<String, String> result = new RemoteLookupTask(lookup,
						this).execute().get();
				if (result != null && result.size() > 0) {
					ArrayList<String> remoteLookupRtnKeys = new ArrayList<String>(
							result.keySet());
					for (String remoteLookupRtnKey : remoteLookupRtnKeys) {
						Field field = mFields.get(remoteLookupRtnKey);
						if (field != null) {
							processLookupResult(lookup, field,
									remoteLookupRtnKey,
									result.get(remoteLookupRtnKey),useCurrentDataIfFieldNotEmpty);
						}
					}
				}
			} catch (Exception e) {
				Utilities.logException(e);
				Utilities.logRemote("FormActivity","executeRemoteLookup() : " +  e.getMessage());
			}
		}
	}
	
	private void processLookupResult(LookupField lookup, Field f, String fieldKey,String value,boolean useCurrentDataIfFieldNotEmpty)
	{
		if (f != null) {
			// When set, a field that already holds a non-blank value keeps it.
			if (useCurrentDataIfFieldNotEmpty) //only set if no value
			{
				if (!Utilities.stringIsBlank(f.getFilteredValue()))
				{
					return;
				}
			}
			// List pickers store DataSource values, so the raw result is converted with the
			// field's current value.
			if (f.getFieldType().equals( FieldType.LIST_PICKER)
					|| f.getFieldType().equals( FieldType.GLOBAL_LIST_PICKER)
					|| f.getFieldType().equals( FieldType.LOOKUP_LIST_PICKER)) {
				f.setValue(Field.convertListValueToDataSource(
						f, value, f.getFilteredValue())); //This will set the value to the datasources
				setTimeStampGeoLocation(f);
			}
			else {
				f.setValue(value);
				setTimeStampGeoLocation(f);
			}

			// Fields without a rendered view get only their value. Non-lookup rules run only for
			// rendered fields.
			if (mFormFieldViews.get(fieldKey) != null) {
				((FieldRefreshListener) mFormFieldViews.get(fieldKey))
						.render(f); //make sure the view is updated
				performNonLookupRules(fieldKey, f); //check for other non-lookup rules in the case of a list 
			}

			// A filled field can drive further lookups, which can fill more fields and recurse
			// again. Lookups whose mappings form a cycle keep calling each other.
			if (resultInAnotherLookup(lookup, f.getFieldKey()) != null) {
				performLookups(f.getFieldKey()); //keep going down the rabbit 
										// hole (be careful of infinite loops)
			}
		}
	}
	/*
	 * Resets all values for repeating sections based on the keys
	 */
	private void resetLookupFieldsRepeatingSection(ArrayList<String> fieldKeys,
			Section s) { 
		for (String fieldKey : fieldKeys) {
			// The section's suffix picks the field copy that belongs to this repeating section
			// instance.
			String keyToUse = fieldKey + s.getAppended();
			Field field = mFields.get(keyToUse);
			if (field != null) {
				if (field.getFieldType().equals( FieldType.LIST_PICKER)
						|| field.getFieldType().equals( FieldType.GLOBAL_LIST_PICKER)
						|| field.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
					// List pickers are cleared to null, and all other fields to an empty string.
					field.setValue(null);
				} else {
					field.setValue("");
				}

				if (mFormFieldViews.get(keyToUse) != null) {
					((FieldRefreshListener) mFormFieldViews.get(keyToUse))
							.render(field);
					performNonLookupRules(keyToUse, field);
				}
			}

		}
	
	}
	
	
	/*
	 * Resets all values based on the keys
	 */
	private void resetLookupFields(ArrayList<String> fieldKeys) {
		for (String fieldKey : fieldKeys) {
			Field field = mFields.get(fieldKey);
			if (field != null) {
				if (field.getFieldType().equals( FieldType.LIST_PICKER)
						|| field.getFieldType().equals( FieldType.GLOBAL_LIST_PICKER)
						|| field.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
					field.setValue(null);
				} else {
					field.setValue("");
				}

				if (mFormFieldViews.get(fieldKey) != null) {
					((FieldRefreshListener) mFormFieldViews.get(fieldKey))
							.render(field);
					performNonLookupRules(fieldKey, field);
				}
			}

		}
	
	}

	/*
	 * Notify fields linked to this field
	 */
	private void resetLookupRepeatingSection(LookupField lookup, Section s) {
		if (lookup != null) {
			ArrayList<LookupFieldData> displayMappings = lookup
					.getDisplayMappings();
			if (displayMappings != null && displayMappings.size() > 0) {
				resetLookupFieldsRepeatingSection(getFields(displayMappings), s);

			}

		}
	}

	/*
	 * Notify fields linked to this field
	 */
	private void resetLookup(LookupField lookup) {
		if (lookup != null) {
			ArrayList<LookupFieldData> displayMappings = lookup
					.getDisplayMappings();
			if (displayMappings != null && displayMappings.size() > 0) {
				resetLookupFields(getFields(displayMappings));

			}

		}
	}

	/*
	 * Executes a lookup based on the search criteria gathered from the entered
	 * fields
	 */
	private void executeLookup(LookupField lookup,boolean useCurrentValueIfNotEmpty) {

		// Run key value pair of search/display 
		// if lookup fields empty; then values should be reset
		if (lookup.isRemote()) {
			// Offline, a remote lookup is skipped with a toast, and no fields are reset.
			if (Utilities.isNetworkAvailable()) {
				executeRemoteLookup(lookup,useCurrentValueIfNotEmpty);
			} else {
				Toast.makeText(
						this,
						"Cannot retrieve Remote Lookup "
								+ lookup.getMappingName()
								+ " when offline or have no connectivity.",
						Toast.LENGTH_LONG).show();
			}
		} else {
			executeNormalLookup(lookup,useCurrentValueIfNotEmpty);
		}

	}

	private void executeNormalLookup(LookupField lookup,boolean useCurrentValueIfNotEmpty) {
		if (lookup != null) {
			ArrayList<LookupFieldData> searchMappings = lookup
					.getSearchMappings();
			ArrayList<LookupFieldData> displayMappings = lookup
					.getDisplayMappings();
			// Both search and display mappings must be non-empty, or nothing happens.
			if (searchMappings != null && searchMappings.size() > 0
					&& displayMappings != null && displayMappings.size() > 0) {
				ArrayList<String> displayFields = getFields(displayMappings);
				ArrayList<String> searchFields = getFields(searchMappings);
				ArrayList<String> displayColumns = getColumns(displayMappings);
				ArrayList<String> searchColumns = getColumns(searchMappings);
				ArrayList<String> searchData = getSearchData(searchFields);
				if (searchData != null && searchData.size() > 0) {
					// Set as soon as a local query is attempted, even if it finds nothing.
					lookupsExecuted = true;
					DBAdapter db = new DBAdapter(this);
					HashMap<String, String> lookupData = db.getLookupData(
							lookup.getLookupListId(), searchColumns,
							displayColumns, searchData, displayFields);
					if (lookupData != null && lookupData.size() > 0) {
						for (String field : displayFields) {
							Field f = mFields.get(field);
							// A display field missing from the result is passed a null value.
							processLookupResult(lookup, f, field, lookupData.get(field), useCurrentValueIfNotEmpty);
						}
					} else {
						// An empty result clears the display fields unless current values are to
						// be kept.
						if (!useCurrentValueIfNotEmpty) {
							resetLookupFields(displayFields);
						}
					}
				}
				else
				{
					if (!useCurrentValueIfNotEmpty) {
						resetLookupFields(displayFields);
					}
				}
			}

		}
	}
}
