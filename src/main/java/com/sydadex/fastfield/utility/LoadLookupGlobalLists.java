package com.sydadex.fastfield.utility;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.GlobalListData;
import com.sydadex.fastfield.fieldmodels.LookupData;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import kotlinx.coroutines.CoroutineScope;

/**
 * Syncs the current account's global lists and lookup lists from the server into the local
 * database. A list is rebuilt only when its version differs or its local data is empty.
 */
public class LoadLookupGlobalLists {

    private static final String TAG = "LoadLookupGlobalLists";

    private final Context mContext;
    private final CoroutineScope scope;

    public LoadLookupGlobalLists(Context context, CoroutineScope scope) {
        mContext = context;
        this.scope = scope;
    }

    /**
     * Runs three steps in order: global lists, then lookup lists, then data tables. Only a global
     * list failure shows an alert. Lookup list errors are only logged.
     */
    public void loadLists(TaskProgressDialog progressDialog)
    {
        // When the account id is -1, the whole sync is skipped, including data tables.
        if(GlobalState.getInstance().getCurrentAccountId() != -1)
        {
            LibraryUtils util = new LibraryUtils();
            // Show progress while checking for list updates
            progressDialog.updateProgressMessage(mContext.getString(R.string.global_lists_checking_for_update));
            AuthenticateResult result = util.retrieveLookupGlobalListDefinitions(GlobalState.getInstance().getCurrentAccountId());

            if(result != null) {
                if(result.getGlobalLists() != null && result.getGlobalLists().size() > 0) {
                    // load global list assets into database
                    try {
                        String loadGlobalListsResult = loadGlobalListsToDb(result.getGlobalLists(), progressDialog);
                        // loadGlobalListsToDb returns either "Success" or a localized error
                        // message. Any other value counts as a failure.
                        if (!("Success").equalsIgnoreCase(loadGlobalListsResult)) {
                            // there was an error inserting global list values to db, so show an alert
                            loadListsFailure();
                        }
                    } catch (Exception ex) {
                        Utilities.logException(ex);
                        loadListsFailure();
                    }
                }

                // load lookup list assets into database, if there are any available for this account
                if (result.getLookupLists() != null && result.getLookupLists().size() > 0) {
                    ArrayList<LookupData> lookupListDefinitionArrayList = result.getLookupLists();
                    try {
                        // The returned status is ignored here, so lookup list problems never reach
                        // the user.
                        loadLookupListsToDb(lookupListDefinitionArrayList, progressDialog);
                    } catch (Exception ex) {
                        Utilities.logException(ex);
                    }
                }
            }

            // Initialize data tables and sync data, if enabled
            if(GlobalState.getInstance().isDataTablesEnabled()) {
                // This still runs when the list definitions could not be retrieved.
                new DataTableSync().initializeDataTables(progressDialog, scope);
            }
        }
    }

    /**
     * Returns "Success", also for null or empty input, or a localized error message. All
     * definitions are treated as belonging to the account of the first entry.
     */
    private String loadLookupListsToDb(ArrayList<LookupData> remoteLookupListDefinitions, TaskProgressDialog progressDialog)
    {
        String result = "Success";

        if(remoteLookupListDefinitions != null && remoteLookupListDefinitions.size() > 0) {
            try {
                DBAdapter adapter = new DBAdapter();

                if(adapter.createLookupListTable()) {

                    ArrayList<LookupData> localLookupListDefinitions =
                            adapter.getLookupListDefinitions(remoteLookupListDefinitions.get(0).getAccountId());

                    // Keyed by lower-cased id, so ids that differ only in case match the same
                    // local list.
                    HashMap<String, LookupData> lookupListMap = new HashMap<>();
                    if(localLookupListDefinitions != null && localLookupListDefinitions.size() > 0) {
                        for (LookupData lookupList : localLookupListDefinitions) {
                            lookupListMap.put(lookupList.getListId().toLowerCase(), lookupList);
                        }
                    }

                    ArrayList<LookupData> lookupListsAdded = new ArrayList<>(); // need to keep track of which tables were added, for later data load
                    boolean datatableWasAdded = false; // need to track this, to know whether to do the data insert or not
                    // For each remote list: if it is not stored locally, create it. If it is
                    // stored but the version differs or the table is empty, delete it and then
                    // create it. Otherwise leave it alone.
                    for (Object o : remoteLookupListDefinitions) {
                        LookupData lookupList = (LookupData) o;

                        boolean createDb = false;
                        boolean deleteDb = false;

                        // check if this lookup exists in our db
                        if(localLookupListDefinitions != null && localLookupListDefinitions.size() > 0
                                && lookupListMap.containsKey(lookupList.getListId().toLowerCase())) {
                            LookupData match = lookupListMap.get(lookupList.getListId().toLowerCase());
                            if(match != null) {

                                // we found the database entry -- check to see whether db table needs upgrade
                                if (match.getVersion() != lookupList.getVersion() ||
                                        !adapter.lookupListTableHasData(match.getListId())) {
                                    // on-disk tables need upgrade to latest
                                    createDb = true;
                                    deleteDb = true;
                                }
                            }
                            else {
                                // did not find existing lookup data db -- need to create it
                                createDb = true;
                            }
                        }
                        else {
                            // did not find existing lookup data db -- need to create it
                            createDb = true;
                        }

                        // delete the old definitions and tables, if necessary, then create them all
                        if(deleteDb) {
                            // The old definition and table are deleted before the create below, so
                            // the create starts from nothing.
                            adapter.deleteLookupListDefinition(lookupList.getListId());
                            adapter.deleteLookupListDataTable(lookupList.getListId());
                        }

                        if(createDb) {
                            // Only tables that were created successfully get data. A failed create
                            // is skipped without changing the result.
                            if(adapter.createLookupListDataTable(lookupList)) {

                                // keep track of lookup items to load later
                                lookupListsAdded.add(lookupList);

                                // we'll need to load some data
                                datatableWasAdded = true;
                            }
                        }
                    }

                    // load data into whatever tables we created
                    if(datatableWasAdded) {
                        // Data loads in one batch after every table exists. A load failure is
                        // logged, but the result stays "Success".
                        try {
                            adapter.loadLookupListDataToDb(lookupListsAdded, progressDialog);
                        } catch (Exception ex) {
                            Utilities.logException(ex);
                            Utilities.logError(TAG, String.format("loadLookupListsToDb () - Error in loadLookupData. Exception : %s", ex.getMessage()));
                        }
                    }
                }
                else { // there was a problem creating the data table
                    result = mContext.getString(R.string.global_list_tables_failed_find_or_create);
                }
            }
            catch (Exception ex) {
                Utilities.logError(TAG, String.format("Error in loadLookupListsToDb: %s", ex.getMessage()));
                result = mContext.getString(R.string.global_list_tables_failed_to_load);
            }
        }

        return result;
    }

    /**
     * Returns "Success" unless the tables cannot be created or an exception stops the loop
     * part-way. The progress bar counts one step per remote list. With 12 lists, the message is
     * the "syncing" text, 12, then the "global lists" text.
     */
    private String loadGlobalListsToDb(ArrayList<GlobalListData> remoteGlobalListDefinitions, TaskProgressDialog progressDialog)
    {
        if(remoteGlobalListDefinitions != null && remoteGlobalListDefinitions.size() > 0) {

            try {
                DBAdapter adapter = new DBAdapter();

                // get existing list data, if the above table creation was successful
                if (adapter.createGlobalListTables()) {

                    ArrayList<GlobalListData> localGlobalListDefinitions = adapter.getGlobalListDefinitions(remoteGlobalListDefinitions.get(0).getAccountId());

                    // create the tables, if any are missing
                    Log.i(TAG,"=== loadGlobalListsToDb progress start ===");
                    progressDialog.showProgress("");
                    progressDialog.startCounting(remoteGlobalListDefinitions.size(), String.format("%s %s %s…",
                        mContext.getString(R.string.syncing), remoteGlobalListDefinitions.size(), mContext.getString(R.string.global_lists)));

                    for (GlobalListData remoteGlobalListData : remoteGlobalListDefinitions) {

                        boolean createDb = false;
                        boolean deleteDb = false;

                        // With no local definitions, every remote list is created without a
                        // delete.
                        if (localGlobalListDefinitions != null && localGlobalListDefinitions.size() > 0) {
                            // lists not found locally need to be created
                            createDb = true;

                            for (GlobalListData localGlobalListData : localGlobalListDefinitions) {
                                // Ids are compared case-insensitively. createDb stays true only
                                // when no local id matches.
                                if(localGlobalListData.getId().equalsIgnoreCase(remoteGlobalListData.getId())) {
                                    // we found the database entry -- check to see whether db table needs upgrade

                                    if (localGlobalListData.getVersion() != remoteGlobalListData.getVersion()
                                            || adapter.globalListValuesCount(remoteGlobalListData.getId()) == 0) {

                                        // on-disk tables need upgrade to latest
                                        createDb = true;
                                        deleteDb = true;
                                        break;
                                    }

                                    // we found the database entry and it's up-to-date, so no action required
                                    createDb = false;
                                    break;
                                }
                            }
                        }
                        else {
                            // did not find existing lookup data db -- need to create it
                            createDb = true;
                        }

                        if(createDb) {
                            if(deleteDb) {
                                // delete the old global list definition, then recreate it
                                adapter.deleteGlobalListLookupRecord(remoteGlobalListData.getId());

                                // delete existing global list json source text
                                adapter.deleteGlobalListValues(remoteGlobalListData.getId());
                            }

                            // load the json source file
                            LibraryUtils util = new LibraryUtils();
                            // When the file yields no values, the definition record is still added
                            // with zero values. A later sync that finds zero values rebuilds the
                            // list.
                            ArrayList<DataSource> dataSources = util.loadFile(remoteGlobalListData.getPath());
                            if (dataSources != null) {
                                // store json source list values in database
                                adapter.addGlobalListValues(remoteGlobalListData.getId(), dataSources);
                            }

                            // store json source list info in database
                            adapter.addGlobalListLookupRecord(remoteGlobalListData);
                        }
                        // Counts every list, unchanged ones included, so the counter reaches the
                        // total.
                        progressDialog.incrementProgressBy(1);
                    }
                } else { // there was a problem creating the data table
                    return mContext.getString(R.string.global_list_tables_failed_find_or_create);
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("Error in loadGlobalListsToDb %s", ex.getMessage()));
                return mContext.getString(R.string.global_list_tables_failed_to_load);
            } finally {
                // Runs after exceptions and after the early return as well.
                progressDialog.stopCounting(progressDialog.getLastNonCountingMessage());
            }
        }

        return "Success";
    }

    /**
     * mContext must be able to host a dialog. Any failure to show it is only logged.
     */
    private void loadListsFailure() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.global_list_error_loading);
            builder.setMessage(R.string.global_list_error_loading);

            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            });
            builder.show();
        } catch (Exception ex) {
            Utilities.logException(ex);
        }
    }

    /**
     * Returns "Success" when the local copy is already current. Returns null after a rebuild
     * attempt, including one whose tables could not be created, and a localized message when the
     * data load failed. Returns
     * a localized message when the server has no definition, and the exception message on other
     * errors.
     */
    public String loadLookupListById(String listId) {

        String loadLookupListResult = null;

        try {
            DBAdapter adapter = new DBAdapter();

            // Attempt to get the lookup list definition
            GatekeeperApiClient apiClient = GatekeeperApiClient.getInstance();
            LookupData remoteLookupListDefinition = apiClient.retrieveLookupListDefinitionById(listId);

            if(remoteLookupListDefinition != null) {

                // check whether the local copy is already up-to-date
                if (adapter.lookupListTableHasData(listId)){

                    // The version check only happens when the table has data. An empty table is
                    // always rebuilt.
                    LookupData localListDefinitions = adapter.getLookupListDefinitionById(listId);

                    if(localListDefinitions != null && localListDefinitions.getVersion() == remoteLookupListDefinition.getVersion()){
                        // we found the database entry and it's up-to-date, so no action required
                        return "Success";
                    }
                }

                // create the Lookup List Tables if they don't exist
                if (adapter.createLookupListTable()) {

                    // remove the old lookup definition and data table, then re-create it
                    adapter.deleteLookupListDefinition(listId);
                    // Deleting first means createAndLoadLookupDataTable always starts from an
                    // empty table.
                    adapter.deleteLookupListDataTable(listId);

                    try {
                        adapter.createAndLoadLookupDataTable(remoteLookupListDefinition);
                    } catch (Exception ex) {
                        Utilities.logException(ex);
                        Utilities.logError(TAG, String.format("loadLookupListById - Error in loadLookupData. listId = %s, listName = %s. Exception : %s", remoteLookupListDefinition.getListId(), remoteLookupListDefinition.getName(), ex.getMessage()));
                        loadLookupListResult = mContext.getString(R.string.global_list_tables_failed_to_load);
                    }

                }
            }
            else {
                loadLookupListResult = mContext.getString(R.string.global_list_file_missing_msg);
            }
        }
        catch(Exception ex) {
            loadLookupListResult = ex.getMessage();
        }

        return loadLookupListResult;
    }

    /**
     * Never throws, and every failure is only logged. Anonymous dispatch launches fetch the list
     * through the anonymous endpoint.
     */
    public static void loadGlobalListById(String globalListId)
    {
        try {

            GlobalListData remoteGlobalListData;

            if(GlobalState.getInstance().isAnonDispatchLaunch()){
                remoteGlobalListData = GatekeeperApiClient.getInstance().retrieveAnonymousGlobalListById(globalListId);
            }else{
                remoteGlobalListData = GatekeeperApiClient.getInstance().retrieveGlobalListById(globalListId);
            }

            if (remoteGlobalListData != null) {
                try {
                    DBAdapter adapter = new DBAdapter();

                    // The list is rebuilt unless the local id matches, the version is the same and
                    // there are stored values.
                    boolean createDb = true;

                    GlobalListData localGlobalListDefinition = adapter.getGlobalListDataById(globalListId);
                    if (localGlobalListDefinition != null && localGlobalListDefinition.getId().equalsIgnoreCase(remoteGlobalListData.getId())) {
                        // we found the database entry -- check to see whether db table needs upgrade

                        if (localGlobalListDefinition.getVersion() == remoteGlobalListData.getVersion()
                                && adapter.globalListValuesCount(remoteGlobalListData.getId()) != 0) {

                            // we found the database entry and it's up-to-date, so no action required
                            createDb = false;
                        }
                    }

                    if (createDb) {
                        // create the tables, if any are missing
                        if (adapter.createGlobalListTables()) {
                            // delete the old global list definition, then re-create it
                            adapter.deleteGlobalListLookupRecord(globalListId);

                            // delete existing global list json source text
                            adapter.deleteGlobalListValues(globalListId);

                            // load the json source file
                            LibraryUtils util = new LibraryUtils();
                            ArrayList<DataSource> dataSources = util.loadFile(remoteGlobalListData.getPath());
                            if (dataSources != null) {
                                // store json source list values in database
                                adapter.addGlobalListValues(globalListId, dataSources);
                            }

                            // store json source list info in database
                            adapter.addGlobalListLookupRecord(remoteGlobalListData);
                        } else {
                            // was unable to create global list table
                            Utilities.logError(TAG, String.format("Error in loadGlobalListById() - unable to create table, globalListId = %s", globalListId));
                        }
                    }
                } catch (Exception ex) {
                    Utilities.logException(ex);
                    Utilities.logError(TAG, String.format("Error in loadGlobalListById(), globalListId = %s, exception : %s", globalListId, ex.getMessage()));
                }
            } else {
                Utilities.logError(TAG, String.format("Error in loadGlobalListById() - Global list was not found. " +
                        "Please verify that it has not been deleted. globalListId = %s", globalListId));
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, String.format("Error in loadGlobalListById(), main globalListId = %s, exception : %s", globalListId, ex.getMessage()));
        }
    }
}
