/*
 * Shows the data-table records behind a list-picker field in a Compose screen, lets the user
 * select one or several of them, and returns to the caller with the choice saved to the field.
 * onCreate reads the field and section keys from the intent extras and looks the field up in the
 * global current form. It then builds the viewmodel, checks that the target table exists, and sets
 * the content. Screen callbacks and results from DataTableRecordEditActivity update selection
 * through the shared listViewModel. Every exit goes through cleanupAndFinish, which saves the
 * selection only once the viewmodel has been assigned.
 */
package com.sydadex.fastfield

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.fieldmodels.Field
import com.sydadex.fastfield.fields.ListPicker
import com.sydadex.fastfield.model.DataTableDataSource
import com.sydadex.fastfield.ui.DataTableListPickerScreen
import com.sydadex.fastfield.ui.theme.FastFieldTheme
import com.sydadex.fastfield.utility.Constants
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LibraryUtils
import com.sydadex.fastfield.utility.Utilities
import com.sydadex.fastfield.utility.getTAG
import com.sydadex.fastfield.viewmodels.DataTableListViewModelFactory
import com.sydadex.fastfield.viewmodels.DataTablesListViewModel

/**
 * Displays a list of database Data Table records with a composable listview.
 */
class DataTableListPickerActivity : ComponentActivity() {

    // -------------------------------------------------------------------------
    // VIEWMODEL AND DATA PROPERTIES
    // -------------------------------------------------------------------------

    private lateinit var listViewModel: DataTablesListViewModel  // manages the list data and selected state


    // -------------------------------------------------------------------------
    // LIFECYCLE
    // -------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Edge-to-edge setup
        WindowCompat.enableEdgeToEdge(window)

        // On API 26 and above the navigation bar is made transparent over the edge-to-edge
        // content, with dark icons so they stay visible on a light background; older versions get
        // a plain black bar instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0+ - Transparent navigation bar
            window.navigationBarColor = android.graphics.Color.TRANSPARENT
            WindowInsetsControllerCompat(window, window.decorView)
                .isAppearanceLightNavigationBars = true // Use dark navigation bar icons
        } else {
            // Older versions - Use black background
            window.navigationBarColor = android.graphics.Color.BLACK
        }

        try {
            val globalState = GlobalState.getInstance()

            // When the intent has no extras, every key below is null, so no field is found and the
            // screen is never built.
            val extras = intent.extras
            val fieldKey = extras?.getString("fieldKey")
            val parentFieldKey = extras?.getString("parentFieldKey")
            val subFilterValue = extras?.getString("filterValue")
            val currentSectionKey = extras?.getString("currentSectionKey")
            var field: Field? = null


            // handle null global state
            if (globalState.currentForm == null) {
                // This helper may finish the activity itself; when it has, onCreate stops here
                // instead of reading from the missing form.
                LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true)
                if (isFinishing) {
                    return
                }
            }

            // get field from currentForm using field key and parent field key
            if (fieldKey != null) {
                // A field inside a sub-form can only be found through its parent field key;
                // without one, the key is looked up among the form's top-level fields.
                if (parentFieldKey != null) {
                    field = globalState.currentForm.getSubFormField(parentFieldKey, fieldKey)
                } else {
                    field = globalState.currentForm.getField(fieldKey)
                }
            }

            // The viewmodel and the content are set up only when a field was found and a non-empty
            // section key was passed.
            if (field != null && !currentSectionKey.isNullOrEmpty()) {
                // initialize viewmodel, which gets everything set up
                field?.let {
                    // The viewModels delegate is lazy, so reading it on the next line creates the
                    // viewmodel through the factory with this field, section key and filter value.
                    // A viewmodel already held for this activity is returned instead.
                    val viewModel: DataTablesListViewModel by viewModels {
                        DataTableListViewModelFactory(it, currentSectionKey, subFilterValue)
                    }
                    // Kept in the lateinit property so the Compose callbacks,
                    // addOrEditRecordClicked and cleanupAndFinish can all reach the same instance.
                    listViewModel = viewModel
                }

                // When the table is missing, the error is logged twice (to Logcat and through
                // Utilities) and the activity finishes with result code 7500 before any content is
                // set.
                if (!listViewModel.targetTableExists()) {
                    // exit if the target table is missing from the local db
                    val tableDef = listViewModel.tableDefinition
                    // If the table definition itself is null, the id in this message reads as
                    // "null".
                    val errorString = "Target table '${tableDef?.id} does not exist in local db. Exiting list view.'"
                    Log.e(getTAG(this), errorString)
                    Utilities.logError(getTAG(this), errorString)
                    cleanupAndFinish(7500)
                    return
                }


                setContent {
                    FastFieldTheme {

                        // Registered inside composition; the callback runs when
                        // DataTableRecordEditActivity returns, whether a record was added or
                        // edited.
                        val startDataTableRecordEditForResult = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

                            // if result ok
                            if (result?.resultCode == Activity.RESULT_OK) {

                                // get the data table record id
                                result.data?.extras?.getString("dataTableRecordId")?.takeIf { it.isNotEmpty() }?.let { recordId ->
                                    // Get the updated record from local db
                                    val dbAdapter = DBAdapter()
                                    // Re-reads the saved record from the local database using the
                                    // table id and the record id the editor sent back.
                                    val record = dbAdapter.dataTablesGetListRecord(listViewModel.tableDefinition?.id, recordId)


                                    // Get data
                                    val field = listViewModel.field
                                    // Falls back to the name column when the field has no value
                                    // column. For example, with valueColumn null and nameColumn
                                    // "c1", both the name and the value are read from the column
                                    // for "c1".
                                    var valueColumnName = field.valueColumn ?: field.nameColumn
                                    // Field settings hold database column names, but record.data
                                    // is keyed by the table definition's column names, so each one
                                    // is converted first.
                                    val nameColumnName = listViewModel.tableDefinition?.columnNameFromDbColumnName(field.nameColumn)
                                    val valueColumnSafeName = listViewModel.tableDefinition?.columnNameFromDbColumnName(valueColumnName)
                                    // A score column is looked up only when the field defines a
                                    // non-empty one; otherwise the score stays null.
                                    val scoreColumnSafeName = if (!field.scoreColumn.isNullOrEmpty()) {
                                        listViewModel.tableDefinition?.columnNameFromDbColumnName(field.scoreColumn)
                                    } else null

                                    if (record != null) {
                                        val nameValAny = record.data[nameColumnName]
                                        val valueValAny = record.data[valueColumnSafeName]
                                        val remoteId = record.remoteId

                                        // Numeric values are turned into strings, and a missing
                                        // value becomes an empty string.
                                        val nameVal = Utilities.formatNumericToString(nameValAny) ?: ""
                                        val valueVal = Utilities.formatNumericToString(valueValAny) ?: ""
                                        // The score is kept only when the stored value is a
                                        // Double; any other type gives null.
                                        val scoreVal = if (!scoreColumnSafeName.isNullOrEmpty()) record.data[scoreColumnSafeName] as? Double else null

                                        // Built the same way for new and edited records, so it can
                                        // be selected exactly like an item from the list.
                                        val dataSource = DataTableDataSource(
                                            recordId,
                                            remoteId,
                                            valueColumnName!!,
                                            true,
                                            true,
                                            nameVal,
                                            valueVal,
                                            null,
                                            scoreVal
                                        )

                                        // set the new or edited record selected, even if the current search filter hides it
                                        listViewModel.changeItemSelected(dataSource, true)

                                        // If not multi-select, navigate back to previous activity if the item was successfully added and selected
                                        if (!field.allowMultiSelect) {
                                            // In single-select mode, saving a record also picks
                                            // it, so the picker closes straight away.
                                            cleanupAndFinish(Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE)
                                        }
                                    }
                                }

                                // reload the list of data
                                listViewModel.reloadList()
                            }
                        }

                        // Surface fills the screen with the theme background color
                        Surface(
                            modifier = Modifier.fillMaxSize(),
                            color = MaterialTheme.colorScheme.background
                        ) {
                            // Field here is the one resolved in onCreate, so its allowMultiSelect
                            // decides whether a tap toggles an item or finishes the picker.
                            DataTableListPickerScreen(
                                viewModel = listViewModel,
                                onCheckedItem = { dataSource, isSelected ->

                                    if (field?.allowMultiSelect == true) {
                                        // update the item's selected state
                                        listViewModel.changeItemSelected(dataSource, isSelected)

                                        // pass the selected values back through the result intent
                                        intent.putStringArrayListExtra("fieldValueStringArray", ListPicker.getValuesFromList(listViewModel.getSelectedItemsAsDataSource()) as java.util.ArrayList<String>)
                                    } else {
                                        // If single-select and not already selected, mark as selected
                                        if (!dataSource.isSelected) {
                                            // A tap on an item that is already selected skips the
                                            // change and still finishes, keeping that item as the
                                            // choice.
                                            listViewModel.changeItemSelected(dataSource, isSelected)
                                        }

                                        // finish and return the selection
                                        cleanupAndFinish(Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE)
                                    }
                                },
                                onBackClicked = { 
                                    cleanupAndFinish(Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE)
                                },
                                onClearSelection = {
                                    listViewModel.clearAllListSelections()
                                    cleanupAndFinish(Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE)
                                },
                                onEditRecordClicked = { recordId ->
                                    addOrEditRecordClicked(fieldKey, parentFieldKey, recordId, startDataTableRecordEditForResult)
                                },
                                onAddRecordClicked = {
                                    addOrEditRecordClicked(fieldKey, parentFieldKey, null, startDataTableRecordEditForResult)
                                }
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception during setup is logged and the activity finishes with result code
            // 7501. The viewmodel may still be unassigned at this point.
            Utilities.logException(e)
            Utilities.logError(getTAG(this), "onCreate: ${e}.message")
            cleanupAndFinish(7501)
        }
    }


    // -------------------------------------------------------------------------
    // BUTTON LISTENERS ETC.
    // -------------------------------------------------------------------------

    private fun addOrEditRecordClicked(fieldKey: String?, parentFieldKey: String?, dataTableRecordId: String?, startDataTableRecordEditForResult: ManagedActivityResultLauncher<Intent, ActivityResult>) {

        // Without a field key, the editor is not launched and the tap does nothing.
        if (!fieldKey.isNullOrEmpty()) {
            val extras = Bundle()
            extras.putString("fieldKey", fieldKey)
            extras.putString("parentFieldKey", parentFieldKey)
            // A null record id asks the editor to create a new record; a non-null one opens that
            // record for editing.
            extras.putString("dataTableRecordId", dataTableRecordId)
            // An empty alias is sent when the table definition is missing.
            extras.putString("buttonAlias", listViewModel.tableDefinition?.buttonAlias ?: "")

            val nextScreen = Intent(this, DataTableRecordEditActivity::class.java)
            nextScreen.putExtras(extras)

            // The outcome comes back to the launcher registered in onCreate, which selects the
            // saved record and reloads the list.
            startDataTableRecordEditForResult.launch(nextScreen)
        }
    }


    // -------------------------------------------------------------------------
    // UTILITY / HELPER METHODS
    // -------------------------------------------------------------------------

    private fun cleanupAndFinish(requestCode: Int) {
        // Returns the given code as the result code and this activity's own intent as result data,
        // so extras put on it earlier, such as fieldValueStringArray, reach the caller.
        setResult(requestCode, intent)

        // save the selected items to the field before returning to the host activity
        if (this::listViewModel.isInitialized) {
            listViewModel.saveSelectedItemsToField()
        }

        // Finishing comes after saving, so the field already holds the selection when the calling
        // activity resumes.
        finish()
    }
}
