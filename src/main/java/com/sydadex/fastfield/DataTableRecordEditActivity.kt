/*
 * Edits one data table record that belongs to a form field and returns the saved record's id to
 * the caller. onCreate reads keys from the intent extras, finds the field in the current form held
 * by GlobalState, builds the view model, and renders a Compose screen whose callbacks all go to
 * that view model. Location columns are filled by launching LocationCaptureViewActivity with the
 * column key and the working column list; its result replaces the columns and applies the
 * location. Location updates are started only if none were running when this activity was
 * constructed, and onDestroy stops them under the same condition.
 */
package com.sydadex.fastfield

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.os.BundleCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.sydadex.fastfield.fieldmodels.FastFieldLocation
import com.sydadex.fastfield.model.DataTableColumnEditItem
import com.sydadex.fastfield.model.DataTablePersistResult
import com.sydadex.fastfield.ui.DataTableRecordEditScreen
import com.sydadex.fastfield.ui.theme.FastFieldTheme
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LibraryUtils
import com.sydadex.fastfield.utility.MappingUtils
import com.sydadex.fastfield.utility.Utilities
import com.sydadex.fastfield.utility.getTAG
import com.sydadex.fastfield.viewmodels.DataTablesRecordEditViewModel
import com.sydadex.fastfield.viewmodels.DataTablesRecordEditViewModelFactory
import kotlinx.coroutines.Dispatchers

class DataTableRecordEditActivity : ComponentActivity() {

    private val ioDispatcher = Dispatchers.IO

    private val globalState = GlobalState.getInstance()
    /**
     * Captured once when the activity is constructed. If updates were already running for another
     * screen, this activity neither starts nor stops them.
     */
    private val previousLocationUpdateRequestActive = globalState.isLocationUpdatesActive

    /**
     * Evaluated once at construction with GlobalState as the context, so a permission granted
     * later while this screen is open does not start location updates here.
     */
    private val locationPermissionsAlreadyGranted =
        ContextCompat.checkSelfPermission(
            globalState,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Stays uninitialized whenever onCreate returns or throws before the field is resolved.
     */
    private lateinit var viewModel: DataTablesRecordEditViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.enableEdgeToEdge(this.window)

        // API 26 and up gets a transparent bar with dark icons. Older versions get a black bar,
        // where dark icons would not be readable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.window.navigationBarColor = Color.TRANSPARENT // make navigation bar transparent
            val wic = WindowInsetsControllerCompat(this.window, window.decorView)
            wic.isAppearanceLightNavigationBars = true // dark icons on a light navigation bar
        } else {
            this.window.navigationBarColor = Color.BLACK
        }

        try {

            // The same singleton as the property, read again here as a local.
            val globalState = GlobalState.getInstance()
            val submissionId = globalState.currentForm?.submissionId

            // Missing extras make every key null. A null dataTableRecordId later means a new
            // record.
            val bundle = intent.extras
            val fieldKey = bundle?.getString("fieldKey")
            val parentFieldKey = bundle?.getString("parentFieldKey")
            val dataTableRecordId = bundle?.getString("dataTableRecordId")
            val buttonAlias = bundle?.getString("buttonAlias")

            // if we got here with no current form, just kick back
            if (globalState.currentForm == null) {
                LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true)
                // Returns only if the handler has started finishing the activity.
                if (isFinishing) {
                    return
                }
            }

            // get the field from the current form
            val field = when {
                fieldKey == null -> null
                parentFieldKey != null -> globalState.currentForm.getSubFormField(parentFieldKey, fieldKey)
                else -> globalState.currentForm.getField(fieldKey)
            }

            if (field == null) {
                // Returns without content, leaving viewModel uninitialized; onDestroy checks for
                // that.
                return
            }

            val factory = DataTablesRecordEditViewModelFactory(ioDispatcher, field, dataTableRecordId, submissionId)
            // The viewModels delegate keeps the instance across configuration changes. The factory
            // is used only when no instance exists yet.
            viewModel = viewModels<DataTablesRecordEditViewModel> { factory }.value

            // Only SUCCESS closes the screen. On CONFLICT or ERROR the activity stays open and the
            // view model raises an alert the user must confirm.
            viewModel.notifyPersistResult.observe(this) { result ->
                when (result.status) {
                    DataTablePersistResult.Status.SUCCESS -> {
                        val intent = Intent()
                        val bundle = Bundle()
                        // Returned under the same key the caller passes in, so the caller can read
                        // the new or updated record's id.
                        bundle.putString("dataTableRecordId", result.internalRecordId)
                        intent.putExtras(bundle)
                        cleanupAndFinish(intent)
                    }
                    DataTablePersistResult.Status.CONFLICT -> {
                        viewModel.displayRecordSaveDuplicateRecordAlert()
                    }
                    DataTablePersistResult.Status.ERROR -> {
                        viewModel.displayRecordSaveAlert()
                    }
                }
            }

            setContent {

                // These StateFlows drive the three alert dialogs, and a change in any of them
                // recomposes this block.
                val showRecordSaveDuplicateRecordAlert by viewModel.showRecordSaveDuplicateRecordAlert.collectAsState()
                val showRecordSaveAlert by viewModel.showRecordSaveAlert.collectAsState()
                val showLocationCaptureAlert by viewModel.showLocationCaptureAlert.collectAsState()

                // kick off location updates if we need them
                if (viewModel.hasLocationField && !previousLocationUpdateRequestActive && locationPermissionsAlreadyGranted) {
                    globalState.startLocationUpdates()
                }

                FastFieldTheme {

                    // Outcomes: RESULT_OK with data applies the capture, RESULT_CANCELED does
                    // nothing, and any other code logs an error and shows the location alert.
                    val launcher = rememberLauncherForActivityResult(contract = ActivityResultContracts.StartActivityForResult()) {
                        when {
                            it.resultCode == Activity.RESULT_OK && it.data != null -> {
                                val intent = it.data!!
                                // The extra keys "location", "referenceKey" and "columnsForEdit"
                                // match the ones doMapSearchClicked puts on the launch intent.
                                val location = IntentCompat.getParcelableExtra(intent, "location", FastFieldLocation::class.java)
                                val columnKey = it.data?.getStringExtra("referenceKey")
                                val bundle = it.data?.extras
                                val columnsForEdit = bundle?.let { extras -> BundleCompat.getParcelableArrayList(extras, "columnsForEdit", DataTableColumnEditItem::class.java) }

                                // rebuild the returned columns as a SnapshotStateList so item changes trigger recompositions
                                val tmpDataTableItems = SnapshotStateList<DataTableColumnEditItem>()
                                tmpDataTableItems.addAll(columnsForEdit as Collection<DataTableColumnEditItem>)

                                Log.i(getTAG(this), "=== Location for columnKey ${columnKey} Captured: ${location?.latitude}, ${location?.longitude}")
                                // Nothing changes unless both a location and a column key came
                                // back. The column list is replaced first, and then the location
                                // is set on the column named by columnKey.
                                if (location != null && !columnKey.isNullOrEmpty()) {
                                    viewModel.updateColumnsForEdit(tmpDataTableItems) // update the field's value
                                    viewModel.setSelectedLocation(location, columnKey)
                                }
                            }
                            // A cancelled capture matches neither branch, so backing out of the
                            // map is silent.
                            it.resultCode != Activity.RESULT_CANCELED -> {
                                Utilities.logError(getTAG(this), "Capture location failed")
                                viewModel.displayLocationCaptureAlert()
                            }
                        }
                    }

                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background
                    ) {

                        val showDuplicateAlert = showRecordSaveDuplicateRecordAlert
                        val showSaveAlert = showRecordSaveAlert
                        val showLocationAlert = showLocationCaptureAlert

                        // With no buttonAlias extra, the screen gets an empty string.
                        val parentInfo = buttonAlias ?: ""
                        // For example, a null or "" record id puts the screen in create mode
                        // rather than edit mode.
                        val isNewRecord = dataTableRecordId.isNullOrEmpty()
                        val validationState = viewModel.validationState
                        val columnsForEdit = viewModel.columnsForEdit
                        // Reading .value here subscribes this composition to loading changes.
                        val isLoading = viewModel.isLoading.value

                        DataTableRecordEditScreen(isNewRecord = isNewRecord,
                            columnsForEdit = columnsForEdit,
                            validationState = validationState,
                            parentInfo = parentInfo,
                            doCancel = { cleanupAndFinish() },
                            doSave = { columnsForEdit -> if (viewModel.isRecordValid()) {
                                viewModel.persistRecord(columnsForEdit) } else { viewModel.toggleIsValidating(true) }
                            },
                            setBooleanValue = { dataTableColumnEditItem -> viewModel.updateItemBoolValue(dataTableColumnEditItem, true)},
                            unsetBooleanValue = { dataTableColumnEditItem -> viewModel.updateItemBoolValue(dataTableColumnEditItem, false)},
                            setTextValue = { dataTableColumnEditItem, text -> viewModel.updateItemFieldText(dataTableColumnEditItem, text)},
                            setNumericValue = { dataTableColumnEditItem, numeric -> viewModel.updateItemFieldNumeric(dataTableColumnEditItem, numeric)},
                            clearValue = { dataTableColumnEditItem -> viewModel.clearItemValue(dataTableColumnEditItem)},
                            doMapSearch = { dataTableColumnEditItem -> doMapSearchClicked(dataTableColumnEditItem, launcher) },
                            showRecordSaveDuplicateRecordAlert = showDuplicateAlert,
                            confirmRecordSaveDuplicateRecordAlert = { viewModel.confirmRecordSaveDuplicateRecordAlert() },
                            showRecordSaveAlert = showSaveAlert,
                            confirmRecordSaveAlert = { viewModel.confirmRecordSaveAlert() },
                            showLocationCaptureAlert = showLocationAlert,
                            confirmLocationCaptureAlert = { viewModel.confirmLocationCaptureAlert() },
                            isLoading = isLoading
                            )
                    }
                }
            }

        } catch (e: Throwable) {
            Utilities.logException(e)
            Utilities.logError(getTAG(this), "onCreate: ${e.message}")
            cleanupAndFinish()
        }
    }

    /**
     * Always reports RESULT_OK, including for cancel and errors. The caller can tell a save apart
     * only by the dataTableRecordId extra, which is added just on SUCCESS.
     */
    private fun cleanupAndFinish(resultIntent: Intent? = null) {
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    override fun onDestroy() {

        // viewModel is only set once onCreate has found the field
        if (this::viewModel.isInitialized) {
            // Mirrors the start condition without the permission check, so updates that were
            // running before this screen opened keep running.
            if (viewModel.hasLocationField && !previousLocationUpdateRequestActive) {
                globalState.stopLocationUpdates()
            }
        }
        super.onDestroy()
     }

    private fun doMapSearchClicked(dataTableItem: DataTableColumnEditItem,
                                   launcher: ManagedActivityResultLauncher<Intent, ActivityResult>) {

        val intent = Intent(this, LocationCaptureViewActivity::class.java)

        //--- add current location value if it has one, and add it to intent
        val fieldText = dataTableItem.fieldTextValue
        if (!fieldText.isNullOrEmpty()) {
            // If the column has no text or the text does not parse, no location extra is sent and
            // the capture screen opens without a starting point.
            val coord = MappingUtils.getGoogleMapsLatLngFromString(dataTableItem.fieldTextValue)
            if (coord != null) {
                // For example, text parsed to 40.1, -75.2 becomes a Location with those
                // coordinates, labelled with the GPS provider name and wrapped in
                // FastFieldLocation so it can travel as a parcelable extra.
                val location = Location(LocationManager.GPS_PROVIDER)
                location.latitude = coord.latitude
                location.longitude = coord.longitude
                intent.putExtra("location", FastFieldLocation(location))
            }
        }

        //--- add reference key and working list of values
        intent.putExtra("referenceKey", dataTableItem.columnKey)
        // A copy of the current columns travels with the intent so the capture activity can send
        // the whole working list back. It is wrapped in an ArrayList because
        // putParcelableArrayListExtra needs that type.
        val columnsForEdit= viewModel.columnsForEdit.value.toList()
        intent.putParcelableArrayListExtra("columnsForEdit", ArrayList(columnsForEdit))

        launcher.launch(intent)

    }

}
