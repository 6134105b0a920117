/*
 * Loads one data table record and its table definition, using device copies first and the portal
 * otherwise, then shows non-location fields as label and value rows and location fields as lite
 * map cards. onCreate takes the table and record ids from the extras or from a link, then calls
 * loadRecord. loadRecord's coroutine stores dataTable and record before render or showEmpty runs,
 * and the location actions do nothing until a load has set both. Scans go to
 * AssetRapidScanActivity and location edits go to LocationCaptureViewActivity. A rapid scan result
 * and a successful location save each end with another loadRecord. A location write goes to the
 * device copy through AssetLocationLocalRecordSaver first, and to the portal only when that result
 * is not Saved.
 */
package com.sydadex.fastfield

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar
import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.data.PortalRepository
import com.sydadex.fastfield.databinding.ActivityAssetRecordBinding
import com.sydadex.fastfield.databinding.CardAssetRecordLocationBinding
import com.sydadex.fastfield.databinding.RowAssetLocationDetailBinding
import com.sydadex.fastfield.databinding.RowAssetRecordFieldBinding
import com.sydadex.fastfield.fieldmodels.FastFieldLocation
import com.sydadex.fastfield.model.DataTable
import com.sydadex.fastfield.model.DataTableField
import com.sydadex.fastfield.model.DataTableRecord
import com.sydadex.fastfield.network.portalNetworkService
import com.sydadex.fastfield.utility.AssetLocationFieldResolver
import com.sydadex.fastfield.utility.AssetRecordDisplayHelper
import com.sydadex.fastfield.utility.AssetRecordLaunchHelper
import com.sydadex.fastfield.utility.AssetRecordLocationCard
import com.sydadex.fastfield.utility.AssetRecordLocationCardResolver
import com.sydadex.fastfield.utility.AssetRecordValueFormatter
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LocationCoordinateFormatter
import com.sydadex.fastfield.utility.Utilities
import com.sydadex.fastfield.utility.displayLabel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows one data table record as an asset: its field values, a map card per location field, and
 * actions to scan another record, rapid scan the table or update this record's location. Started
 * with the extras dataTableId and dataTableRecordId, or with an asset record link as its data.
 */
class AssetRecordActivity : AppCompatActivity() {

    /**
     * Set in onCreate before setContentView. Every view access, including those in the launcher
     * callbacks and coroutines, goes through it.
     */
    private lateinit var binding: ActivityAssetRecordBinding

    /**
     * Set in onCreate from the extras or the link. If either id is null or blank, onCreate stops
     * before any action is wired.
     */
    private var dataTableId: String? = null
    private var recordId: String? = null
    /**
     * The last loaded definition and record. loadRecord writes both after every fetch that
     * completes, nulls included, while a fetch that throws leaves the earlier values in place.
     */
    private var dataTable: DataTable? = null
    private var record: DataTableRecord? = null

    /**
     * Built on first use, so a load served entirely from the device never creates it.
     */
    private val portalRepository by lazy { PortalRepository(portalNetworkService) }

    // A scanned record opens in its own asset record screen, which replaces this one.
    private val scanRecordLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            // When the result leaves out the table id, this screen's own table is used. If either
            // id is still null or blank, nothing opens and this screen stays.
            val scannedRecordId = result.data?.getStringExtra("dataTableRecordId")
            val scannedTableId = result.data?.getStringExtra("dataTableId") ?: dataTableId
            if (!scannedRecordId.isNullOrBlank() && !scannedTableId.isNullOrBlank()) {
                startActivity(AssetRecordLaunchHelper.buildAssetRecordIntent(this, scannedTableId, scannedRecordId))
                // finish() removes this screen, so going back from the new record does not return
                // to the old one.
                finish()
            }
        }
    }

    // Rapid scans may have moved this record, so it is reloaded afterwards.
    private val rapidScanLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // This runs for any result code, a cancelled scan included.
        loadRecord()
    }

    private val locationPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            // The picker returns a FastFieldLocation under "location", read through IntentCompat
            // with its class. A cancelled result or a missing extra leaves the record unchanged.
            val location = result.data?.let { IntentCompat.getParcelableExtra(it, "location", FastFieldLocation::class.java) }
            if (location != null) {
                updateRecordLocation(location)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAssetRecordBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.assetRecordToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.asset_record)
        // Up only finishes this screen and does not navigate to a parent.
        binding.assetRecordToolbar.setNavigationOnClickListener { finish() }

        dataTableId = intent.getStringExtra("dataTableId")
        recordId = intent.getStringExtra("dataTableRecordId")
        // Opened from a link: the ids come from the link itself.
        if ((dataTableId.isNullOrBlank() || recordId.isNullOrBlank()) && intent.dataString != null) {
            // parseAssetRecordUri can return null for a link it cannot read. The extra values then
            // stay, and the check below decides what happens.
            AssetRecordLaunchHelper.parseAssetRecordUri(intent.dataString)?.let {
                dataTableId = it.dataTableId
                recordId = it.recordId
            }
        }

        // Without both ids nothing can be loaded, so the empty state shows and the buttons are
        // never wired. dataTable is still null at this point, so showEmpty also hides the action
        // bar.
        if (dataTableId.isNullOrBlank() || recordId.isNullOrBlank()) {
            showEmpty()
            return
        }

        // Both scan buttons use startScan and differ only in mode and launcher. The launcher
        // decides what happens after the scan: a single scan replaces this screen, a rapid scan
        // reloads it.
        binding.btnAssetScanRecord.setOnClickListener { startScan("singleRecord", scanRecordLauncher) }
        binding.btnAssetRapidScan.setOnClickListener { startScan("rapid", rapidScanLauncher) }
        binding.btnAssetUpdateLocation.setOnClickListener { startLocationPicker() }

        loadRecord()
    }

    // MARK: Loading

    /**
     * The table definition and record stored on the device are used first; otherwise they are
     * fetched from the portal.
     */
    private fun loadRecord() {
        // Without both ids loadRecord returns at once, before the spinner is shown.
        val tableId = dataTableId ?: return
        val currentRecordId = recordId ?: return
        setLoading(true)

        lifecycleScope.launch {
            try {
                // The device definition is read on the IO dispatcher. The portal call runs only
                // when that read gives null.
                val table = withContext(Dispatchers.IO) { DBAdapter().dataTableGetDefinition(tableId) }
                    ?: portalRepository.getDataTableDefinition(tableId)
                // Lookup order is DataTableRecordStore, then the DBAdapter list record, both on
                // IO, then the portal. The first non-null result wins.
                val loadedRecord = withContext(Dispatchers.IO) {
                    DataTableRecordStore.getRecord(tableId, currentRecordId)
                        ?: DBAdapter().dataTablesGetListRecord(tableId, currentRecordId)
                } ?: portalRepository.getRecordForDataTable(tableId, currentRecordId)

                // Both values are stored before the null check. If only the record is missing,
                // showEmpty therefore sees a table and keeps the action bar, and with it the scan
                // buttons, visible.
                dataTable = table
                record = loadedRecord
                if (table == null || loadedRecord == null) {
                    showEmpty()
                } else {
                    render(table, loadedRecord)
                }
            } catch (exception: CancellationException) {
                // Cancellation, as when lifecycleScope ends with the activity, is rethrown so the
                // coroutine stops instead of showing the empty state.
                throw exception
            } catch (exception: Exception) {
                // Any other failure is logged and shows the empty state. dataTable and record keep
                // whatever the previous load set.
                Utilities.logException(exception)
                showEmpty()
            } finally {
                // This runs however the coroutine ends, so the spinner shown above is always
                // hidden again.
                setLoading(false)
            }
        }
    }

    private fun setLoading(isLoading: Boolean) {
        binding.assetRecordProgress.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * showEmpty clears both containers. The action bar stays visible only while a table definition
     * is known.
     */
    private fun showEmpty() {
        binding.textAssetRecordEmpty.visibility = View.VISIBLE
        binding.assetRecordDetailsContainer.removeAllViews()
        binding.assetRecordLocationCardsContainer.removeAllViews()
        binding.assetRecordActionBar.visibility = if (dataTable != null) View.VISIBLE else View.GONE
    }

    // MARK: Rendering

    private fun render(table: DataTable, record: DataTableRecord) {
        binding.textAssetRecordEmpty.visibility = View.GONE
        binding.assetRecordActionBar.visibility = View.VISIBLE

        // A table with no config renders no rows, no cards and no update-location button.
        val fields = table.config?.fields ?: emptyList()
        val locationFields = AssetLocationFieldResolver.candidateLocationFields(fields)
        // The same candidate list feeds the cards and, through targetLocationField, picks which
        // field an update writes.
        binding.btnAssetUpdateLocation.visibility = if (locationFields.isNotEmpty()) View.VISIBLE else View.GONE

        // Location cards
        binding.assetRecordLocationCardsContainer.removeAllViews()
        val locationCards = AssetRecordLocationCardResolver.resolve(table, record, locationFields)
        locationCards.forEach { addLocationCard(it) }
        if (AssetRecordLocationCardResolver.shouldShowUnavailableFallback(locationFields, locationCards)) {
            val row = RowAssetRecordFieldBinding.inflate(layoutInflater, binding.assetRecordLocationCardsContainer, false)
            // The fallback row takes the first candidate's label. shouldShowUnavailableFallback
            // decides whether the row appears at all.
            row.textAssetFieldLabel.text = locationFields.first().displayLabel()
            row.textAssetFieldValue.text = getString(R.string.location_not_set)
            binding.assetRecordLocationCardsContainer.addView(row.root)
        }

        // Field values; location fields are shown on their cards
        binding.assetRecordDetailsContainer.removeAllViews()
        // Fields whose type is "location", in any letter case, are skipped here. Every other field
        // becomes one row, in config order.
        fields.filterNot { it.type.equals("location", ignoreCase = true) }.forEach { field ->
            val rawValue = AssetRecordDisplayHelper.resolveRawFieldValue(table, record, field)
            val row = RowAssetRecordFieldBinding.inflate(layoutInflater, binding.assetRecordDetailsContainer, false)
            row.textAssetFieldLabel.text = field.displayLabel()
            // formatValue receives the field, the raw value and the localized yes and no strings,
            // and its return value is the row text.
            row.textAssetFieldValue.text = AssetRecordValueFormatter.formatValue(field, rawValue, getString(R.string.yes), getString(R.string.no))
            binding.assetRecordDetailsContainer.addView(row.root)
        }
    }

    private fun addLocationCard(card: AssetRecordLocationCard) {
        val cardBinding = CardAssetRecordLocationBinding.inflate(layoutInflater, binding.assetRecordLocationCardsContainer, false)
        cardBinding.textAssetLocationCardTitle.text = card.field.displayLabel()

        val location = card.location
        val latitude = location?.latitude
        val longitude = location?.longitude
        // The map appears only when both coordinates are non-null. Otherwise its container is
        // hidden and only detail rows remain.
        if (latitude != null && longitude != null) {
            val latLng = LatLng(latitude, longitude)
            // Lite mode draws a static map. The view is made in code and added to the card before
            // its lifecycle starts.
            val mapView = MapView(this, GoogleMapOptions().liteMode(true))
            cardBinding.assetLocationCardMapViewContainer.addView(mapView)
            // MapView needs its lifecycle forwarded by hand. Only onCreate is called here, with no
            // saved state.
            mapView.onCreate(null)
            // Once the map is ready, its toolbar is turned off, one marker is placed and the
            // camera jumps without animation to zoom 16.
            mapView.getMapAsync { map ->
                map.uiSettings.isMapToolbarEnabled = false
                map.addMarker(MarkerOptions().position(latLng))
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_MAP_ZOOM))
            }
            // Tapping the map opens the location in a maps app.
            cardBinding.assetLocationCardMapTapOverlay.setOnClickListener {
                // For example, latitude 40.5 and longitude -74.25 give
                // geo:40.5,-74.25?q=40.5,-74.25, and the q part asks the maps app for a pin at
                // that point.
                val uri = Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude")
                val mapIntent = Intent(Intent.ACTION_VIEW, uri)
                // On a device with no app for geo: URIs, the tap does nothing.
                if (mapIntent.resolveActivity(packageManager) != null) startActivity(mapIntent)
            }
            // The coordinates row always comes first on a card that has a map.
            addLocationDetail(cardBinding, R.drawable.map_search, LocationCoordinateFormatter.formatCoordinates(latitude, longitude))
        } else {
            cardBinding.assetLocationCardMapContainer.visibility = View.GONE
        }

        // A location with coordinates but no address gets only the coordinates row. A location
        // with neither coordinates nor an address gets no rows. A null location gets the "not set"
        // warning.
        val address = location?.address
        if (!address.isNullOrBlank()) {
            addLocationDetail(cardBinding, R.drawable.information_outline, address)
        } else if (location == null) {
            addLocationDetail(cardBinding, R.drawable.warning, getString(R.string.location_not_set))
        }

        binding.assetRecordLocationCardsContainer.addView(cardBinding.root)
    }

    /**
     * Each call appends one icon-and-text row to the card's detail list, in call order.
     */
    private fun addLocationDetail(cardBinding: CardAssetRecordLocationBinding, iconRes: Int, text: String) {
        val detail = RowAssetLocationDetailBinding.inflate(layoutInflater, cardBinding.assetLocationCardDetailsContainer, false)
        detail.imageAssetLocationDetailIcon.setImageResource(iconRes)
        detail.textAssetLocationDetailValue.text = text
        cardBinding.assetLocationCardDetailsContainer.addView(detail.root)
    }

    // MARK: Actions

    /**
     * Starts the scanner for this record's table; "singleRecord" scans one record, any other mode
     * is a rapid scan.
     */
    private fun startScan(scanMode: String, launcher: androidx.activity.result.ActivityResultLauncher<Intent>) {
        // Only the table id is required, so scanning works even before a load finishes.
        val tableId = dataTableId ?: return
        val intent = Intent(this, AssetRapidScanActivity::class.java).apply {
            putExtra("dataTableId", tableId)
            putExtra("assetScanMode", scanMode)
            // The definition is sent as Moshi JSON under assetScanTableJson only once a load has
            // set it. Before that, only the id and the mode go.
            dataTable?.let {
                putExtra("assetScanTableJson", GlobalState.getInstance().moshi.adapter(DataTable::class.java).toJson(it))
            }
        }
        launcher.launch(intent)
    }

    private fun startLocationPicker() {
        // A loaded table, a loaded record and at least one candidate location field are all
        // required. Otherwise the tap is ignored.
        val table = dataTable ?: return
        val currentRecord = record ?: return
        val field = targetLocationField(table) ?: return

        val intent = Intent(this, LocationCaptureViewActivity::class.java)
        // The current value, when it parses, is where the picker starts.
        val current = AssetRecordLocationCardResolver.resolve(table, currentRecord, listOf(field)).firstOrNull()?.location
        val latitude = current?.latitude
        val longitude = current?.longitude
        if (latitude != null && longitude != null) {
            // The coordinates are wrapped in a platform Location because FastFieldLocation is
            // built from one.
            val location = Location(LocationManager.GPS_PROVIDER)
            location.latitude = latitude
            location.longitude = longitude
            intent.putExtra("location", FastFieldLocation(location))
        }
        // LocationCaptureViewActivity uses this label as its toolbar title.
        intent.putExtra("assetLocationFieldDisplayName", field.displayLabel())
        locationPickerLauncher.launch(intent)
    }

    /**
     * Both the picker and the save use this, so only the first candidate field is ever edited from
     * this screen.
     */
    private fun targetLocationField(table: DataTable): DataTableField? =
        AssetLocationFieldResolver.candidateLocationFields(table.config?.fields ?: emptyList()).firstOrNull()

    /**
     * Writes the picked location into the record's location field: into the device copy when the
     * record is stored here, otherwise straight to the portal.
     */
    private fun updateRecordLocation(location: FastFieldLocation) {
        // These are read again when the result arrives, so a reload that ran in between decides
        // which table, record and field are used.
        val table = dataTable ?: return
        val currentRecord = record ?: return
        val field = targetLocationField(table) ?: return
        val locationValue = LocationCoordinateFormatter.formatCoordinatesForStorage(location.latitude, location.longitude)
        // This is a copy of the record's data with only that field's key replaced. The loaded
        // record object itself is not changed.
        val updatedData = currentRecord.data.toMutableMap().apply { put(field.key, locationValue) }
        setLoading(true)

        lifecycleScope.launch {
            try {
                // The device save runs on IO. Its own exceptions come back as
                // LocalStorageUnavailable rather than reaching the catch below.
                val saveResult = withContext(Dispatchers.IO) {
                    AssetLocationLocalRecordSaver.saveLocallyOnly(
                        table = table,
                        updatedRecord = currentRecord.copy(isLocalOnly = true, data = updatedData),
                        wasLocalOnly = currentRecord.isLocalOnly,
                        context = this@AssetRecordActivity
                    )
                }
                // Any result other than Saved, RecordNotFound included, falls back to the portal.
                if (saveResult !is AssetLocationLocalRecordSaver.Result.Saved) {
                    // The portal copy is addressed by remoteId when one exists, otherwise by id,
                    // and it is marked as not local-only.
                    val remoteRecord = currentRecord.copy(id = currentRecord.remoteId ?: currentRecord.id, isLocalOnly = false, data = updatedData)
                    // A null reply is turned into an exception, so it ends at the failure
                    // snackbar.
                    portalRepository.updateRemoteDataTableRecord(table.id, remoteRecord, null)
                        ?: throw IllegalStateException("Remote asset location update returned no record")
                }
                Snackbar.make(binding.root, R.string.location_updated, Snackbar.LENGTH_SHORT).show()
                // The reload's finally block hides the spinner that was shown above.
                loadRecord()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                Utilities.logException(exception)
                // No reload runs on failure, so the spinner is hidden here and the screen keeps
                // the old values.
                setLoading(false)
                Snackbar.make(binding.root, R.string.asset_location_update_failed, Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        /**
         * Zoom level for the lite map cards. The picker uses its own level, 17.
         */
        private const val DEFAULT_MAP_ZOOM = 16f
    }
}
