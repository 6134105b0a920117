/*
 * Drives a barcode scanner over one data table in two modes. In single-record mode, the first
 * valid scan returns that record's id to the caller and finishes. In rapid mode, each valid scan
 * writes the current location into a chosen location field of the scanned record, then scanning
 * resumes. A manual pin is used before the GPS fix. onCreate reads the table id, mode and cached
 * table JSON, restores saved state, asks for permissions and loads the table definition. The
 * camera starts only once permission, the table and (in rapid mode) the target field are all
 * present, and each of those paths calls startScannerIfReady. isHandlingScan, pendingScannerResume
 * and a delayed main-thread runnable keep at most one scan in flight.
 */
package com.sydadex.fastfield

import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.os.BundleCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.sydadex.fastfield.data.PortalRepository
import com.sydadex.fastfield.enums.DataTableFieldType
import com.sydadex.fastfield.fieldmodels.FastFieldLocation
import com.sydadex.fastfield.model.DataTable
import com.sydadex.fastfield.model.DataTableField
import com.sydadex.fastfield.model.DataTableRecord
import com.sydadex.fastfield.network.portalNetworkService
import com.sydadex.fastfield.utility.AssetLocationFieldResolver
import com.sydadex.fastfield.utility.AssetRecordDisplayHelper
import com.sydadex.fastfield.utility.AssetRecordLaunchHelper
import com.sydadex.fastfield.utility.FeaturePermission
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LocationCoordinateFormatter
import com.sydadex.fastfield.utility.LocationLiveData
import com.sydadex.fastfield.utility.PermissionRequester
import com.sydadex.fastfield.utility.Utilities
import com.sydadex.fastfield.utility.displayLabel
import com.squareup.moshi.JsonAdapter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AssetRapidScanActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Each mode carries its own title, instruction text and the barcode formats given to the
     * decoder: single-record accepts every ZXing format, rapid only QR codes.
     */
    private enum class ScanMode(
        val titleResId: Int,
        val instructionsResId: Int,
        val barcodeFormats: List<BarcodeFormat>
    ) {
        SINGLE_RECORD(
            titleResId = R.string.scan_record,
            instructionsResId = R.string.asset_scan_record_instruction,
            barcodeFormats = BarcodeFormat.values().toList()
        ),
        RAPID(
            titleResId = R.string.rapid_scan,
            instructionsResId = R.string.asset_rapid_scan_instruction,
            barcodeFormats = listOf(BarcodeFormat.QR_CODE)
        );

        companion object {
            /**
             * Only the exact string "singleRecord" selects SINGLE_RECORD; null, a missing extra or
             * any other value gives RAPID.
             */
            fun fromIntentValue(value: String?): ScanMode {
                return if (value == "singleRecord") SINGLE_RECORD else RAPID
            }
        }
    }

    private var dataTableId: String? = null
    /**
     * Comes from the cached intent JSON or, failing that, from the portal in
     * loadRapidScanConfiguration; while null, scan results are ignored and the scanner is not
     * started.
     */
    private var dataTable: DataTable? = null
    private var scanMode = ScanMode.RAPID

    private lateinit var barcodeView: BarcodeView
    private lateinit var locationSection: View
    private lateinit var progressBar: ProgressBar
    private lateinit var bannerCard: View
    private lateinit var bannerTitleText: TextView
    private lateinit var bannerSubtitleText: TextView
    private lateinit var bannerDismissButton: ImageButton
    private lateinit var instructionText: TextView
    private lateinit var captureView: View
    private lateinit var captureText: TextView
    private lateinit var countText: TextView
    private lateinit var statusChipIcon: ImageView
    private lateinit var statusChipText: TextView
    private lateinit var statusTitleText: TextView
    private lateinit var statusCoordinatesText: TextView
    private lateinit var targetFieldContainer: View
    private lateinit var targetFieldText: TextView
    private lateinit var adjustLocationButton: MaterialButton
    private lateinit var doneButton: MaterialButton

    /**
     * Lazy so the repository and adapter are only built when first needed, for example when no
     * cached table JSON was passed.
     */
    private val portalRepository by lazy { PortalRepository(portalNetworkService) }
    private val dataTableJsonAdapter: JsonAdapter<DataTable> by lazy {
        GlobalState.getInstance().moshi.adapter(DataTable::class.java)
    }
    /**
     * Holds this activity as its context; updates are only started after location permission is
     * granted.
     */
    private val locationLiveData by lazy { LocationLiveData(this) }
    /**
     * Posts resumeScannerRunnable on the main thread so camera restarts run in order with
     * lifecycle callbacks.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var cameraPermissionGranted = false
    /**
     * Set from a valid scan until resumeScannerRunnable or onResume clears it; while true, the
     * barcode callback drops results and startScannerIfReady refuses to start.
     */
    private var isHandlingScan = false
    /**
     * Mirrors the progress bar and makes the Done button do nothing while a rapid update is
     * running.
     */
    private var isScanUpdateInProgress = false
    /**
     * Lets the delayed runnable skip restarting the camera when the activity is not in the
     * foreground.
     */
    private var isActivityResumed = false
    /**
     * True while a delayed restart is posted; onPause removes the post, so onResume uses this flag
     * to clear the scan lock itself.
     */
    private var pendingScannerResume = false
    /**
     * The first camera move zooms to DEFAULT_MAP_ZOOM; after that the camera only pans, so the
     * user's zoom is kept.
     */
    private var hasPositionedMap = false
    /**
     * In rapid mode this counts successful updates and feeds the plural label; in single-record
     * mode any value above zero stops the scanner from restarting.
     */
    private var updatedCount = 0
    private var lastUpdatedRecordId: String? = null
    private var locationFields: List<DataTableField> = emptyList()

    private var latestGpsLocation: Location? = null
    /**
     * A user-picked pin; when present it wins over GPS in both getActiveLocation and
     * renderLocationState.
     */
    private var manualLocation: FastFieldLocation? = null
    private var targetLocationField: DataTableField? = null
    /**
     * Survives recreation through saved state, while targetLocationField is only set once the
     * table is loaded and the key is matched against candidate fields.
     */
    private var targetLocationFieldKey: String? = null
    private var titleField: DataTableField? = null
    private var locationFieldPickerDialog: AlertDialog? = null
    private var googleMap: GoogleMap? = null
    private var mapMarker: Marker? = null
    /**
     * The pending job that hides the capture overlay; it is replaced on each success so the
     * 2-second timer restarts.
     */
    private var captureHideJob: Job? = null

    /**
     * Registered as a property initializer so registration happens before the activity starts. A
     * returned "location" is flagged as user-defined and becomes manualLocation. A cancelled
     * result, no intent or a missing extra leaves the current location unchanged.
     */
    private val locationPickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            result.data?.let { intent ->
                val updatedLocation = IntentCompat.getParcelableExtra(
                    intent,
                    "location",
                    FastFieldLocation::class.java
                )
                if (updatedLocation != null) {
                    updatedLocation.userDefinedLocation = true
                    manualLocation = updatedLocation
                    renderLocationState()
                    showTransientMessage(getString(R.string.location_updated))
                }
            }
        }
    }

    /**
     * The text is trimmed first, so a whitespace-only code counts as empty and is ignored. The
     * camera is paused before handling so no further decodes arrive while this one is processed.
     */
    private val barcodeCallback = object : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult?) {
            val rawValue = result?.text?.trim().orEmpty()
            if (rawValue.isEmpty() || isHandlingScan || dataTable == null) {
                return
            }

            barcodeView.pause()
            handleScan(rawValue)
        }
    }

    /**
     * Both flags are cleared even when the activity is no longer resumed, so a later onResume is
     * not blocked by a stale isHandlingScan.
     */
    private val resumeScannerRunnable = Runnable {
        pendingScannerResume = false
        isHandlingScan = false

        if (isFinishing || isDestroyed || !isActivityResumed) {
            return@Runnable
        }

        startScannerIfReady()
    }

    /**
     * restoreSavedState runs before bindViews and renderRestoredScanProgress, so a restored count
     * is shown at once. A blank table id ends the activity before any view is bound or permission
     * requested. The map and GPS observer are only set up in rapid mode.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_asset_rapid_scan)

        dataTableId = intent.getStringExtra("dataTableId")
        scanMode = ScanMode.fromIntentValue(intent.getStringExtra("assetScanMode"))
        dataTable = parseCachedTable(intent.getStringExtra("assetScanTableJson"))
        restoreSavedState(savedInstanceState)

        if (dataTableId.isNullOrBlank()) {
            finish()
            return
        }

        bindViews()
        renderRestoredScanProgress()
        if (scanMode == ScanMode.RAPID) {
            setupMap()
            observeLocation()
            renderLocationState()
        }
        setupActions()
        requestCameraPermissionIfNeeded()
        loadRapidScanConfiguration()
    }

    /**
     * A restart that was pending at onPause was removed there, so the lock is released here and
     * the scanner is started directly instead of after the delay.
     */
    override fun onResume() {
        super.onResume()
        isActivityResumed = true

        if (pendingScannerResume) {
            pendingScannerResume = false
            isHandlingScan = false
            mainHandler.removeCallbacks(resumeScannerRunnable)
        }

        startScannerIfReady()
    }

    /**
     * Drops any queued restart and pauses the camera so the preview is not reopened while the
     * activity is in the background.
     */
    override fun onPause() {
        isActivityResumed = false
        mainHandler.removeCallbacks(resumeScannerRunnable)
        barcodeView.pause()
        super.onPause()
    }

    /**
     * Falls back to targetLocationFieldKey when the table has not loaded yet, so a key restored
     * from an earlier instance is carried forward. The table itself is not saved; it is read from
     * the intent again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        (targetLocationField?.key ?: targetLocationFieldKey)?.let {
            outState.putString(STATE_TARGET_LOCATION_FIELD_KEY, it)
        }
        manualLocation?.let { outState.putParcelable(STATE_MANUAL_LOCATION, it) }
        latestGpsLocation?.let { outState.putParcelable(STATE_LATEST_GPS_LOCATION, it) }
        outState.putInt(STATE_UPDATED_COUNT, updatedCount)
        lastUpdatedRecordId?.let { outState.putString(STATE_LAST_UPDATED_RECORD_ID, it) }
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        captureHideJob?.cancel()
        locationFieldPickerDialog?.dismiss()
        mainHandler.removeCallbacks(resumeScannerRunnable)
        super.onDestroy()
    }

    /**
     * Only the fields written in onSaveInstanceState come back. The target field object is rebuilt
     * later from the key in resolveLocationFieldSelection, and the count defaults to 0.
     */
    private fun restoreSavedState(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) return

        targetLocationFieldKey = savedInstanceState.getString(STATE_TARGET_LOCATION_FIELD_KEY)
        manualLocation = BundleCompat.getParcelable(
            savedInstanceState,
            STATE_MANUAL_LOCATION,
            FastFieldLocation::class.java
        )
        latestGpsLocation = BundleCompat.getParcelable(
            savedInstanceState,
            STATE_LATEST_GPS_LOCATION,
            Location::class.java
        )
        updatedCount = savedInstanceState.getInt(STATE_UPDATED_COUNT, 0)
        lastUpdatedRecordId = savedInstanceState.getString(STATE_LAST_UPDATED_RECORD_ID)
    }

    /**
     * For example, in rapid mode with camera permission granted but the field picker still open,
     * targetLocationField is null and this returns. The picker's choice calls it again.
     */
    private fun startScannerIfReady() {
        // A single-record scan is finished once one record has been captured
        if (scanMode == ScanMode.SINGLE_RECORD && updatedCount > 0) return

        // Single-record mode writes no field, so it needs no target.
        val targetResolved = scanMode == ScanMode.SINGLE_RECORD || targetLocationField != null
        if (!cameraPermissionGranted || dataTable == null || !targetResolved || isHandlingScan) {
            return
        }

        startScanner()
    }

    /**
     * decodeContinuous keeps delivering results to barcodeCallback, which pauses the camera itself
     * on each accepted value.
     */
    private fun startScanner() {
        barcodeView.decodeContinuous(barcodeCallback)
        barcodeView.resume()
    }

    /**
     * Removing before posting keeps at most one restart queued. The delays used are 400 ms by
     * default, 700 ms after a successful update and 250 ms after a failed one.
     */
    private fun pauseAndResumeScanner(delayMillis: Long = 400L) {
        pendingScannerResume = true
        mainHandler.removeCallbacks(resumeScannerRunnable)
        mainHandler.postDelayed(resumeScannerRunnable, delayMillis)
    }

    /**
     * An invalid or foreign code returns before the lock is taken; resolveScannedRecordId has
     * already shown a message and queued a restart.
     */
    private fun handleScan(rawValue: String) {
        val currentTableId = dataTableId ?: return
        val scannedRecordId = resolveScannedRecordId(rawValue, currentTableId) ?: return

        isHandlingScan = true
        if (scanMode == ScanMode.SINGLE_RECORD) {
            completeSingleRecordScan(scannedRecordId)
            return
        }

        val activeLocation = getActiveLocation()
        // Without a manual pin or a GPS fix, nothing is written. The lock is released and the
        // scanner retries after the default delay.
        if (activeLocation == null) {
            isHandlingScan = false
            showTransientMessage(getString(R.string.waiting_for_gps_location))
            pauseAndResumeScanner()
            return
        }

        setScanUpdateInProgress(true)
        lifecycleScope.launch {
            // Runs on the lifecycle scope, so leaving the activity cancels the update;
            // CancellationException is rethrown so cancellation is not reported as a failed
            // update.
            try {
                val table = dataTable ?: return@launch
                // A record that is neither stored locally nor returned by the portal counts as a
                // load error, and scanning resumes.
                val scannedRecord = loadRapidScanRecord(currentTableId, scannedRecordId)
                if (scannedRecord == null) {
                    showTransientMessage(getString(R.string.asset_record_load_error))
                    finishHandlingScan()
                    return@launch
                }

                val updatedRecord = persistRapidScanUpdate(table, scannedRecord, activeLocation)
                // The remote id is preferred; a locally saved copy keeps whatever remoteId the
                // scanned record had.
                lastUpdatedRecordId = updatedRecord.remoteId ?: scannedRecordId
                updatedCount += 1
                renderUpdateSuccess(table, updatedRecord, activeLocation)
                finishHandlingScan(resumeDelayMillis = 700L)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                Utilities.logException(exception)
                showTransientMessage(getString(R.string.asset_location_update_failed))
                finishHandlingScan()
            }
        }
    }

    /**
     * Table ids are compared without regard to case. Both rejection paths show a snackbar and
     * queue a restart, then return null so handleScan stops.
     */
    private fun resolveScannedRecordId(rawValue: String, currentTableId: String): String? {
        val parsedRecord = AssetRecordLaunchHelper.parseAssetRecordUri(rawValue, currentTableId)
        if (parsedRecord == null) {
            showTransientMessage(getString(R.string.asset_record_invalid_scan))
            pauseAndResumeScanner()
            return null
        }

        if (!parsedRecord.dataTableId.equals(currentTableId, ignoreCase = true)) {
            showTransientMessage(getString(R.string.asset_table_mismatch))
            pauseAndResumeScanner()
            return null
        }

        return parsedRecord.recordId
    }

    private fun finishHandlingScan(resumeDelayMillis: Long = 250L) {
        setScanUpdateInProgress(false)
        pauseAndResumeScanner(delayMillis = resumeDelayMillis)
    }

    /**
     * Setting the count to 1 makes startScannerIfReady refuse any later restart while the activity
     * is finishing. The record id is handed back without loading the record.
     */
    private fun completeSingleRecordScan(scannedRecordId: String) {
        updatedCount = 1
        lastUpdatedRecordId = scannedRecordId
        setScanUpdateInProgress(false)
        barcodeView.pause()
        performSuccessHapticFeedback()

        val resultIntent = Intent().apply {
            dataTableId?.let { putExtra("dataTableId", it) }
            putExtra("dataTableRecordId", scannedRecordId)
        }
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    /**
     * The remote update is keyed by remoteId when the record has one, otherwise by its own id.
     */
    private fun buildRemoteUpdatedRecord(
        scannedRecord: DataTableRecord,
        location: FastFieldLocation
    ): DataTableRecord {
        return buildUpdatedRecord(
            scannedRecord = scannedRecord,
            location = location,
            isLocalOnly = false,
            recordId = scannedRecord.remoteId ?: scannedRecord.id
        )
    }

    /**
     * Keeps the local id, marks the copy local-only and stringifies its values for local storage.
     */
    internal fun buildLocalPendingUpdatedRecord(
        table: DataTable,
        scannedRecord: DataTableRecord,
        location: FastFieldLocation
    ): DataTableRecord {
        val updatedRecord = buildUpdatedRecord(
            scannedRecord = scannedRecord,
            location = location,
            isLocalOnly = true,
            recordId = scannedRecord.id
        )
        return updatedRecord.copy(data = normalizeRecordDataForLocalPersistence(table, updatedRecord.data))
    }

    /**
     * toMutableMap works on a copy, so scannedRecord.data is not changed. Only the target field's
     * key is overwritten; every other column keeps its value. A missing target field makes
     * requireNotNull throw, which handleScan reports as a failed update.
     */
    private fun buildUpdatedRecord(
        scannedRecord: DataTableRecord,
        location: FastFieldLocation,
        isLocalOnly: Boolean,
        recordId: String
    ): DataTableRecord {
        val data = scannedRecord.data.toMutableMap()
        val locationValue = buildLocationFieldValue(location)
        val field = requireNotNull(targetLocationField) { "Rapid scan record update attempted before target location field was resolved" }
        data[field.key] = locationValue

        // The deleted flag is cleared on the copy; the local saver receives the previous
        // local-only state separately as wasLocalOnly.
        return scannedRecord.copy(
            id = recordId,
            isLocalOnly = isLocalOnly,
            deleted = false,
            data = data
        )
    }

    /**
     * Example: a number 5 becomes "5", a column typed BOOL keeps true as a Boolean, and null stays
     * null in every column.
     */
    private fun normalizeRecordDataForLocalPersistence(
        table: DataTable,
        data: Map<String, Any?>
    ): Map<String, Any?> {
        return data.mapValues { (columnKey, value) ->
            when (table.dataTypeByColumnKey(columnKey)) {
                DataTableFieldType.BOOL -> value
                else -> value?.toString()
            }
        }
    }

    /**
     * Uses the storage format from the formatter, which is separate from the display text built by
     * formatCoordinates.
     */
    private fun buildLocationFieldValue(location: FastFieldLocation): String {
        return LocationCoordinateFormatter.formatCoordinatesForStorage(location.latitude, location.longitude)
    }

    /**
     * The local store is read on the IO dispatcher first; the portal is only asked when no local
     * copy exists.
     */
    private suspend fun loadRapidScanRecord(
        currentTableId: String,
        scannedRecordId: String
    ): DataTableRecord? {
        val localRecord = withContext(Dispatchers.IO) {
            DataTableRecordStore.getRecord(currentTableId, scannedRecordId)
        }
        if (localRecord != null) return localRecord

        return portalRepository.getRecordForDataTable(currentTableId, scannedRecordId)
    }

    /**
     * Local save comes first. A null from it means the record must be updated on the portal. A
     * null from the portal throws, and handleScan catches that as a failed update.
     */
    private suspend fun persistRapidScanUpdate(
        table: DataTable,
        scannedRecord: DataTableRecord,
        location: FastFieldLocation
    ): DataTableRecord {
        val localRecord = persistRapidScanUpdateLocallyIfPossible(table, scannedRecord, location)
        if (localRecord != null) {
            return localRecord
        }

        val remoteUpdatedRecord = buildRemoteUpdatedRecord(scannedRecord, location)
        return portalRepository.updateRemoteDataTableRecord(table.id, remoteUpdatedRecord, null)
            ?: throw IllegalStateException("Remote asset location update returned no record")
    }

    /**
     * The whole build and save run on the IO dispatcher. wasLocalOnly passes the scanned record's
     * original flag, because the built copy is always local-only.
     */
    private suspend fun persistRapidScanUpdateLocallyIfPossible(
        table: DataTable,
        scannedRecord: DataTableRecord,
        location: FastFieldLocation
    ): DataTableRecord? {
        return withContext(Dispatchers.IO) {
            val updatedLocalRecord = buildLocalPendingUpdatedRecord(table, scannedRecord, location)
            val saveResult = AssetLocationLocalRecordSaver.saveLocallyOnly(
                table = table,
                updatedRecord = updatedLocalRecord,
                wasLocalOnly = scannedRecord.isLocalOnly,
                context = this@AssetRapidScanActivity
            )

            // Saved returns the locally built record. RecordNotFound and LocalStorageUnavailable
            // both return null, which falls back to the remote update.
            when (saveResult) {
                is AssetLocationLocalRecordSaver.Result.Saved -> updatedLocalRecord
                AssetLocationLocalRecordSaver.Result.RecordNotFound -> null
                AssetLocationLocalRecordSaver.Result.LocalStorageUnavailable -> null
            }
        }
    }

    /**
     * The banner stays until dismissed, while the capture overlay hides itself after 2 seconds.
     * The count label is only shown in rapid mode.
     */
    private fun renderUpdateSuccess(table: DataTable, record: DataTableRecord, location: FastFieldLocation) {
        bannerTitleText.text = getString(R.string.record_prefix, resolveRecordTitle(table, record))
        bannerSubtitleText.text = formatCoordinates(location.latitude, location.longitude)
        bannerCard.visibility = View.VISIBLE

        instructionText.visibility = View.GONE
        captureText.text = getString(R.string.location_captured)
        captureView.visibility = View.VISIBLE
        if (scanMode == ScanMode.RAPID) {
            countText.text = resources.getQuantityString(R.plurals.updated_count, updatedCount, updatedCount)
            countText.visibility = View.VISIBLE
        } else {
            countText.visibility = View.GONE
        }
        performSuccessHapticFeedback()

        // Cancelling the earlier job means two quick successes keep the overlay up for a full 2
        // seconds after the latest one.
        captureHideJob?.cancel()
        captureHideJob = lifecycleScope.launch {
            delay(2000)
            captureView.visibility = View.GONE
            // The instruction text only comes back in rapid mode, matching where it was hidden
            // above.
            if (scanMode == ScanMode.RAPID) {
                instructionText.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Shows the restored count after recreation; with a count of 0 the label stays hidden as set
     * in bindViews.
     */
    private fun renderRestoredScanProgress() {
        if (scanMode == ScanMode.RAPID && updatedCount > 0) {
            countText.text = resources.getQuantityString(R.plurals.updated_count, updatedCount, updatedCount)
            countText.visibility = View.VISIBLE
        }
    }

    private fun setScanUpdateInProgress(inProgress: Boolean) {
        isScanUpdateInProgress = inProgress
        progressBar.visibility = if (inProgress) View.VISIBLE else View.GONE
    }

    /**
     * Ignored while an update runs. With no successful update, no result is set, so the caller
     * gets the default cancelled result.
     */
    private fun handleDonePressed() {
        if (isScanUpdateInProgress) return

        if (updatedCount > 0) {
            val resultIntent = Intent().apply {
                dataTableId?.let { putExtra("dataTableId", it) }
                lastUpdatedRecordId?.let { putExtra("dataTableRecordId", it) }
            }
            setResult(RESULT_OK, resultIntent)
        }

        finish()
    }

    /**
     * Example: a title field value of "  " trims to empty, so the remote id is shown, or the
     * generic asset label when there is no remote id.
     */
    private fun resolveRecordTitle(table: DataTable, record: DataTableRecord): String {
        val titleValue = titleField?.let {
            AssetRecordDisplayHelper.resolveRawFieldValue(table, record, it)?.toString()?.trim()
        }.orEmpty()

        return titleValue.ifEmpty {
            record.remoteId ?: getString(R.string.asset_record)
        }
    }

    private fun performSuccessHapticFeedback() {
        // CONFIRM only exists from API 30, so older devices get the key-press pattern.
        val feedbackConstant = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            HapticFeedbackConstants.CONFIRM
        } else {
            HapticFeedbackConstants.VIRTUAL_KEY
        }

        findViewById<View>(android.R.id.content).performHapticFeedback(feedbackConstant)
    }

    /**
     * A manual pin wins. A GPS fix is wrapped as a non-user-defined location with the "street" map
     * type; with neither, the result is null.
     */
    private fun getActiveLocation(): FastFieldLocation? {
        manualLocation?.let { return it }

        val gpsLocation = latestGpsLocation ?: return null
        return FastFieldLocation(gpsLocation).apply {
            userDefinedLocation = false
            selectedMapType = "street"
        }
    }

    /**
     * The decoder factory limits decoding to the mode's formats. The location section, count and
     * target field label start hidden until they have something to show.
     */
    private fun bindViews() {
        barcodeView = findViewById(R.id.asset_rapid_scan_barcode_view)
        locationSection = findViewById(R.id.asset_rapid_scan_location_section)
        progressBar = findViewById(R.id.asset_rapid_scan_progress)
        bannerCard = findViewById(R.id.card_asset_rapid_scan_banner)
        bannerTitleText = findViewById(R.id.text_asset_rapid_scan_banner_title)
        bannerSubtitleText = findViewById(R.id.text_asset_rapid_scan_banner_subtitle)
        bannerDismissButton = findViewById(R.id.btn_asset_rapid_scan_dismiss_banner)
        instructionText = findViewById(R.id.text_asset_rapid_scan_instruction)
        captureView = findViewById(R.id.layout_asset_rapid_scan_capture)
        captureText = findViewById(R.id.text_asset_rapid_scan_capture)
        countText = findViewById(R.id.text_asset_rapid_scan_count)
        statusChipIcon = findViewById(R.id.image_asset_rapid_scan_status_icon)
        statusChipText = findViewById(R.id.text_asset_rapid_scan_status_chip)
        statusTitleText = findViewById(R.id.text_asset_rapid_scan_status_title)
        statusCoordinatesText = findViewById(R.id.text_asset_rapid_scan_status_coordinates)
        targetFieldContainer = findViewById(R.id.layout_asset_rapid_scan_target_field)
        targetFieldText = findViewById(R.id.text_asset_rapid_scan_target_field)
        adjustLocationButton = findViewById(R.id.btn_asset_rapid_scan_adjust_location)
        doneButton = findViewById(R.id.btn_asset_rapid_scan_done)

        instructionText.setText(scanMode.instructionsResId)
        countText.visibility = View.GONE
        targetFieldContainer.visibility = View.GONE
        locationSection.visibility = if (scanMode == ScanMode.RAPID) View.VISIBLE else View.GONE
        barcodeView.setDecoderFactory(DefaultDecoderFactory(scanMode.barcodeFormats))
    }

    /**
     * A missing map fragment just leaves the map unset; the status texts still update without it.
     */
    private fun setupMap() {
        val mapFragment = supportFragmentManager.findFragmentById(R.id.asset_rapid_scan_map) as? SupportMapFragment
        mapFragment?.getMapAsync(this)
    }

    private fun setupActions() {
        bannerDismissButton.setOnClickListener {
            bannerCard.visibility = View.GONE
        }

        adjustLocationButton.setOnClickListener {
            launchLocationPicker()
        }

        doneButton.setOnClickListener {
            handleDonePressed()
        }
    }

    /**
     * Every fix is stored, but the status UI is only refreshed when no manual pin is set, so a
     * pin's display is not overwritten.
     */
    private fun observeLocation() {
        locationLiveData.observe(this) { location ->
            latestGpsLocation = location
            if (manualLocation == null) {
                renderLocationState()
            }
        }
    }

    /**
     * Denial shows a blocking dialog that ends the activity. Location permission is only asked
     * after camera permission is granted, so the two prompts never overlap.
     */
    private fun requestCameraPermissionIfNeeded() {
        PermissionRequester.request(this@AssetRapidScanActivity, FeaturePermission.CAMERA_BARCODE) { isGranted ->
            cameraPermissionGranted = isGranted
            if (!isGranted) {
                showAndFinish(getString(R.string.camera_permission_required))
                return@request
            }

            startScannerIfReady()
            if (scanMode == ScanMode.RAPID) {
                requestLocationPermissionIfNeeded()
            }
        }
    }

    /**
     * The map's my-location layer is refreshed whatever the answer. Denial only warns; a manual
     * pin can still be used.
     */
    private fun requestLocationPermissionIfNeeded() {
        PermissionRequester.request(this@AssetRapidScanActivity, FeaturePermission.LOCATION) { isGranted ->
            updateMapLocationPermissions()
            if (isGranted) {
                locationLiveData.startUpdatesIfPermitted()
            } else {
                showTransientMessage(getString(R.string.gps_unavailable))
            }
        }
    }

    /**
     * A cached table skips the network. Location fields are matched on type "location" without
     * regard to case. In rapid mode, a table with no location fields or no usable candidate ends
     * the activity with a dialog. Any other exception is logged and also ends it.
     */
    private fun loadRapidScanConfiguration() {
        lifecycleScope.launch {
            try {
                val currentTable = dataTable ?: portalRepository.getDataTableDefinition(requireNotNull(dataTableId))
                if (currentTable == null) {
                    showAndFinish(getString(R.string.asset_record_load_error))
                    return@launch
                }

                val locationFields = currentTable.config.fields.filter { it.type.equals("location", ignoreCase = true) }
                dataTable = currentTable
                this@AssetRapidScanActivity.locationFields = locationFields
                // Prefer the lookup key as record title, otherwise the first non-location field
                titleField = currentTable.config.fields.firstOrNull { it.isLookupKey }
                    ?: currentTable.config.fields.firstOrNull { !it.type.equals("location", ignoreCase = true) }

                when (scanMode) {
                    ScanMode.SINGLE_RECORD -> {
                        startScannerIfReady()
                    }
                    ScanMode.RAPID -> {
                        if (locationFields.isEmpty()) {
                            showAndFinish(getString(R.string.rapid_scan_requires_location))
                            return@launch
                        }

                        val candidateFields = AssetLocationFieldResolver.candidateLocationFields(locationFields)
                        if (candidateFields.isEmpty()) {
                            Utilities.logError(
                                "AssetRapidScanActivity",
                                "Unable to resolve asset location field for table ${currentTable.id}. Candidates: ${AssetLocationFieldResolver.describeCandidateFields(locationFields)}"
                            )
                            showAndFinish(getString(R.string.asset_location_field_unresolved))
                            return@launch
                        }

                        resolveLocationFieldSelection(candidateFields)
                    }
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                Utilities.logException(exception)
                showAndFinish(getString(R.string.asset_record_load_error))
            }
        }
    }

    /**
     * The saved key is tried first, then a lone candidate; only with several candidates and no
     * match is the user asked.
     */
    private fun resolveLocationFieldSelection(candidateFields: List<DataTableField>) {
        val persistedField = targetLocationFieldKey?.let { persistedFieldKey ->
            candidateFields.firstOrNull { it.key == persistedFieldKey }
        }

        if (persistedField != null) {
            setTargetLocationField(persistedField)
            startScannerIfReady()
            return
        }

        if (candidateFields.size == 1) {
            setTargetLocationField(candidateFields.first())
            startScannerIfReady()
            return
        }

        promptForLocationFieldSelection(candidateFields)
    }

    /**
     * Choosing an item sets the field and starts the scanner. Cancel or back ends the activity,
     * since rapid mode cannot run without a target. The dismiss listener clears the reference in
     * every case.
     */
    private fun promptForLocationFieldSelection(candidateFields: List<DataTableField>) {
        if (isFinishing || isDestroyed) return

        locationFieldPickerDialog?.dismiss()
        val fieldNames = candidateFields.map { it.displayLabel() }.toTypedArray()
        locationFieldPickerDialog = AlertDialog.Builder(this)
            .setTitle(R.string.asset_location_field_picker_title)
            .setItems(fieldNames) { _, which ->
                setTargetLocationField(candidateFields[which])
                startScannerIfReady()
            }
            .setNegativeButton(R.string.cancel_uc) { _, _ ->
                finish()
            }
            .setOnCancelListener {
                finish()
            }
            .setOnDismissListener {
                locationFieldPickerDialog = null
            }
            .show()
    }

    private fun setTargetLocationField(field: DataTableField) {
        targetLocationField = field
        targetLocationFieldKey = field.key
        renderTargetLocationField(field)
    }

    /**
     * A null field hides the label instead of showing an empty one.
     */
    private fun renderTargetLocationField(field: DataTableField?) {
        if (field == null) {
            targetFieldContainer.visibility = View.GONE
            return
        }

        targetFieldText.text = getString(R.string.updating_field, field.displayLabel())
        targetFieldContainer.visibility = View.VISIBLE
    }

    /**
     * With a manual pin, the status shows the manual chip and an azure marker is added or moved to
     * it. With GPS, the status shows the good chip with the accuracy, and the marker is removed.
     * With no map yet, only the texts change; onMapReady calls this again.
     */
    private fun renderLocationState() {
        val map = googleMap
        if (manualLocation != null) {
            val customLocation = manualLocation ?: return
            statusChipIcon.setColorFilter(ContextCompat.getColor(this, R.color.login_button_default))
            statusChipText.text = getString(R.string.manual)
            statusChipText.setBackgroundResource(R.drawable.bg_asset_status_manual)
            statusTitleText.text = getString(R.string.custom_pin)
            statusTitleText.setTextColor(ContextCompat.getColor(this, R.color.login_button_default))
            statusCoordinatesText.text = formatCoordinates(customLocation.latitude, customLocation.longitude)

            if (map != null) {
                val position = LatLng(customLocation.latitude, customLocation.longitude)
                val marker = mapMarker
                if (marker == null) {
                    mapMarker = map.addMarker(
                        MarkerOptions()
                            .position(position)
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                    )
                } else {
                    marker.position = position
                }

                if (!hasPositionedMap) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, DEFAULT_MAP_ZOOM))
                    hasPositionedMap = true
                } else {
                    map.animateCamera(CameraUpdateFactory.newLatLng(position))
                }
            }
            return
        }

        val gpsLocation = latestGpsLocation
        statusChipIcon.setColorFilter(ContextCompat.getColor(this, R.color.status_in_fg))
        statusChipText.text = getString(R.string.good)
        statusChipText.setBackgroundResource(R.drawable.bg_asset_status_good)
        statusTitleText.setTextColor(ContextCompat.getColor(this, R.color.status_in_fg))

        if (gpsLocation == null) {
            statusTitleText.text = getString(R.string.waiting_for_gps_location)
            statusCoordinatesText.text = getString(R.string.gps_unavailable)
            return
        }

        // Example: an accuracy of 0.4 m truncates to 0 and is raised to 1, so the label reads
        // within 1 metre.
        val accuracy = gpsLocation.accuracy.toInt().coerceAtLeast(1)
        statusTitleText.text = getString(R.string.within_meters, accuracy)
        statusCoordinatesText.text = formatCoordinates(gpsLocation.latitude, gpsLocation.longitude)

        // The marker only stands for a manual pin, so it is removed whenever GPS is shown.
        mapMarker?.remove()
        mapMarker = null

        if (map != null && !hasPositionedMap) {
            map.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(gpsLocation.latitude, gpsLocation.longitude),
                    DEFAULT_MAP_ZOOM
                )
            )
            hasPositionedMap = true
        }
    }

    /**
     * Enabling the my-location layer without permission throws SecurityException; that is logged
     * rather than allowed to crash the activity.
     */
    private fun updateMapLocationPermissions() {
        val map = googleMap ?: return

        try {
            val hasPermission = Utilities.permissionLocation(this)
            map.isMyLocationEnabled = hasPermission
            map.uiSettings.isMyLocationButtonEnabled = hasPermission
        } catch (exception: SecurityException) {
            Utilities.logException(exception)
        }
    }

    /**
     * The picker is seeded with the manual pin, or else the latest GPS fix. The target field's
     * label is passed along when one is set.
     */
    private fun launchLocationPicker() {
        val seedLocation = manualLocation ?: latestGpsLocation?.let {
            FastFieldLocation(it).apply {
                userDefinedLocation = false
                selectedMapType = "street"
            }
        }

        val intent = Intent(this, LocationCaptureViewActivity::class.java).apply {
            seedLocation?.let { putExtra("location", it) }
            targetLocationField?.let { putExtra("assetLocationFieldDisplayName", it.displayLabel()) }
        }
        locationPickerLauncher.launch(intent)
    }

    /**
     * Blank or malformed JSON yields null, and loadRapidScanConfiguration then fetches the table
     * from the portal.
     */
    private fun parseCachedTable(tableJson: String?): DataTable? {
        if (tableJson.isNullOrBlank()) return null

        return try {
            dataTableJsonAdapter.fromJson(tableJson)
        } catch (exception: Exception) {
            Utilities.logException(exception)
            null
        }
    }

    private fun formatCoordinates(latitude: Double, longitude: Double): String {
        return LocationCoordinateFormatter.formatCoordinates(latitude, longitude)
    }

    private fun showTransientMessage(message: String) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * When the activity is already finishing, no dialog is shown. Otherwise the dialog cannot be
     * cancelled, so the user must press OK to leave.
     */
    private fun showAndFinish(message: String) {
        if (isFinishing || isDestroyed) {
            finish()
            return
        }

        AlertDialog.Builder(this)
            .setTitle(scanMode.titleResId)
            .setMessage(message)
            .setPositiveButton(R.string.ok) { _, _ ->
                finish()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Zoom controls are on and the map toolbar is off; the location layer and the marker then
     * catch up with the current state.
     */
    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        map.uiSettings.isZoomControlsEnabled = true
        map.uiSettings.isMapToolbarEnabled = false
        updateMapLocationPermissions()
        renderLocationState()
    }

    /**
     * Keys for saved instance state, plus the first zoom level used for the map camera.
     */
    companion object {
        private const val DEFAULT_MAP_ZOOM = 17f
        private const val STATE_TARGET_LOCATION_FIELD_KEY = "stateTargetLocationFieldKey"
        private const val STATE_MANUAL_LOCATION = "stateManualLocation"
        private const val STATE_LATEST_GPS_LOCATION = "stateLatestGpsLocation"
        private const val STATE_UPDATED_COUNT = "stateUpdatedCount"
        private const val STATE_LAST_UPDATED_RECORD_ID = "stateLastUpdatedRecordId"
    }
}
