/*
 * Holds the state for a screen that maps text lines from a scanned label onto fields of the
 * current form, or of one subform page, and then imports their text as field values. The UI sends
 * every user action through onAction. Each action either updates the single OCRScanState flow or
 * emits an event on activityEvents for the host screen to act on. Named sets of field mappings,
 * called templates, are kept per form as JSON in the data cache. They are loaded at construction
 * and rewritten on each save or delete. The id of the template last used for import is cached
 * separately and applied again when a new scan result arrives.
 */
package com.sydadex.fastfield.viewmodels

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sydadex.fastfield.R
import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.enums.FieldType
import com.sydadex.fastfield.fieldmodels.CommonForm
import com.sydadex.fastfield.model.ocr.OCRFieldMapping
import com.sydadex.fastfield.model.ocr.OCRScanMapping
import com.sydadex.fastfield.model.ocr.OCRScanMappings
import com.sydadex.fastfield.model.ocr.OCRScanResult
import com.sydadex.fastfield.model.ocr.OCRScanResultAction
import com.sydadex.fastfield.model.ocr.OCRScanResultLine
import com.sydadex.fastfield.model.ocr.OCRScanState
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.OcrUtils
import com.sydadex.fastfield.utility.Utilities
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * To work on a subform page, the caller must pass all three subform arguments together. Passing
 * only subformFieldKey makes construction throw, and passing no key uses the global current form.
 */
class OCRLabelScannerViewModel(
    val subformFieldKey: String? = null,
    val subformId: Int? = null,
    val subformIndex: Int? = null,
) : ViewModel() {

    private val tag = "OCRLabelScannerViewModel"
    /**
     * The current form, user, account, JSON adapter factory and string resources all come from
     * this shared instance.
     */
    private val gs = GlobalState.getInstance()
    /**
     * This is declared before currentForm so that its initializer runs first, and getCurrentForm
     * then overwrites it with the form or subform id. If it were declared later, the 0 would
     * replace that id.
     */
    private var currentFormId: Int = 0
    private val _state = MutableStateFlow(
        OCRScanState()
    )
    /**
     * All UI state lives in this one immutable snapshot, and every change goes through update with
     * copy().
     */
    val state: StateFlow<OCRScanState> = _state.asStateFlow()

    /**
     * With no replay or buffer, an event emitted while nothing collects is dropped. While a
     * collector is present, emit suspends until that collector takes the event.
     */
    private val _activityEvents = MutableSharedFlow<OCRScanResultAction>()
    val activityEvents: SharedFlow<OCRScanResultAction> = _activityEvents.asSharedFlow()

    /**
     * The user and account ids are read once at construction, and every cache read and write in
     * this class uses these ids.
     */
    private val currentUserId = gs.currentUserId
    private val currentAccountId = gs.currentAccountId
    private val jsonScanMappingsAdapter = gs.moshi.adapter(OCRScanMappings::class.java)
    private val dbAdapter = DBAdapter()
    /**
     * Evaluating this sets currentFormId, so it must stay above templateKey. For example, form id
     * 42 gives the key "ocrScanMapping_42".
     */
    private val currentForm = getCurrentForm(subformFieldKey)
    private val templateKey = "ocrScanMapping_${currentFormId}"
    private var scanMappingsTemplate: OCRScanMappings? = null

    /**
     * The init block is placed after all property initializers, so templateKey and the adapters
     * are ready when the cache is read.
     */
    init {
        initTemplateConfig()
    }

    /**
     * The form comes from the subform page at subformIndex when all subform arguments exist, and
     * from the global current form otherwise. The chosen id is recorded in currentFormId as a side
     * effect, and that id scopes both cache keys.
     */
    private fun getCurrentForm(subformFieldKey: String?): CommonForm {
        if (subformFieldKey != null && subformIndex != null && subformId != null) {
            currentFormId = subformId
            return gs.currentForm.getField(subformFieldKey)?.getSubformPage(subformIndex) as CommonForm
        } else {
            // A key without an index or id cannot locate a page, so the error is logged and
            // rethrown. The exception reaches whoever constructs the ViewModel.
            if (subformFieldKey != null) {
                val errorMessage =
                    "Subform index or Id is null. index: $subformIndex, Id: $subformId." +
                            " Cannot retrieve subform for field key: $subformFieldKey"
                val error = IllegalArgumentException(errorMessage)
                Utilities.logError(tag, "Error: ${error.message}")
                throw error
            }

            currentFormId = gs.currentForm.formId
            val currentForm = gs.currentForm

            return currentForm as CommonForm
        }
    }

    /**
     * This reads the cached template collection for this form and parses it.
     */
    private fun initTemplateConfig() {
        val record = dbAdapter.dataCacheRetrieveValue(currentUserId, currentAccountId, templateKey)
        val scanMappings = record?.let { jsonScanMappingsAdapter.fromJson(it) }
        scanMappingsTemplate = scanMappings

        // When nothing is cached, or parsing yields null, the state keeps the template collection
        // that OCRScanState starts with.
        if (scanMappings != null) {
            _state.update { it.copy(scanTemplateForCurrentForm = scanMappings) }
        }
    }


    /**
     * The new OCR lines replace the previous result. The mapping whose id was stored under
     * LastScanTemplateId by the last import is then made current, so the same template is
     * preselected for the next label.
     */
    fun setScanResultList(scanResult: List<OCRScanResultLine>) {
        _state.update {
            it.copy(ocrScanResult = OCRScanResult(scanResult))
        }

        // importFieldMappings writes this key. It is scoped by form id, the same as templateKey.
        val record = dbAdapter.dataCacheRetrieveValue(
            currentUserId,
            currentAccountId,
            "LastScanTemplateId_${currentFormId}"
        )

        if (record != null) {
            applyLastUsedMapping(record)
        }
    }

    /**
     * This is the single entry point from the UI. Dialog and sheet visibility flags are toggled
     * here directly, and anything that needs logic or storage goes to a private handler.
     */
    fun onAction(action: OCRScanResultAction) {
        when (action) {
            OCRScanResultAction.OnImportClick -> checkAndConfirmUnsavedMappingOnImport()
            OCRScanResultAction.OnImportWithoutMappingSaveConfirmation -> importFieldMappings()
            OCRScanResultAction.OnDismissImportWithoutMappingSaveConfirmation -> toggleConfirmImportWithoutMappingSave(
                false
            )
            OCRScanResultAction.OnTemplateButtonClick -> templateButtonClicked()
            is OCRScanResultAction.OnTemplateMenuRowClick -> templateSelectionMenuRowClicked(
                action.mappingIndex
            )
            OCRScanResultAction.OnTemplateUnselectClick -> unselectCurrentMapping()
            OCRScanResultAction.OnDismissTemplateMenu -> onDismissTemplateMenu()
            OCRScanResultAction.OnTemplateDeleteClick -> onDeleteCurrentTemplateClicked()
            OCRScanResultAction.OnTemplateDeleteConfirmationClick -> onConfirmCurrentTemplateDeleteClicked()
            OCRScanResultAction.OnDismissTemplateDeleteConfirmation -> _state.update {
                it.copy(showTemplateDeleteConfirmation = false)
            }
            OCRScanResultAction.OnTemplateSaveAsClick -> templateSaveAsClicked()
            OCRScanResultAction.OnTemplateRenameClick -> templateRenameClicked()
            // Cancel changes no state in this ViewModel.
            OCRScanResultAction.OnCancelClick -> {}
            is OCRScanResultAction.OnFieldMappingMatched -> onFieldMappingMatched(action.ocrFieldMapping)

            is OCRScanResultAction.OnFieldSelectionClick ->
                startFieldSelectionActivity(action.ocrScanLine, action.ocrFieldMapping, subformFieldKey)

            // Clearing takes two steps: this shows the alert, and only
            // OnClearMappingsConfirmationClick empties the mappings.
            OCRScanResultAction.OnClearMappingsClick -> _state.update { it.copy(showClearMappingAlert = true) }
            OCRScanResultAction.OnClearMappingsConfirmationClick -> clearMappings()
            OCRScanResultAction.OnDismissClearMappingAlert -> _state.update { it.copy(showClearMappingAlert = false) }
            OCRScanResultAction.OnClearBottomSheetTemplateName -> _state.update { it.copy(bottomSheetMappingNameValue = null) }
            OCRScanResultAction.OnDismissBottomSheet -> _state.update {
                it.copy(
                    showBottomSheet = false
                )
            }

            OCRScanResultAction.OnScanResultSaveTemplateClick -> checkExistingOrNewMappingSave()
            is OCRScanResultAction.OnBottomSheetTemplateNameChange -> _state.update {
                it.copy(
                    bottomSheetMappingNameValue = action.templateName,
                    isBottomSheetMappingNameSelected = false
                )
            }
            OCRScanResultAction.OnBottomSheetTemplateSaveClick -> startSaveTemplate()
            is OCRScanResultAction.OnConfirmSaveMappingOverExisting -> saveTemplate(action.mappingName)
            OCRScanResultAction.OnDismissMappingOverwriteConfirmation -> toggleMappingNameExistsSaveConfirmation(
                false
            )
            // Finish is passed on as an event because the host screen, not the ViewModel, closes
            // itself. The launch is needed because emit suspends.
            OCRScanResultAction.OnFinish -> {
                viewModelScope.launch {
                    _activityEvents.emit(OCRScanResultAction.OnFinish)
                }
            }

            is OCRScanResultAction.OnSettingsClick -> {
                viewModelScope.launch {
                    _activityEvents.emit(
                        OCRScanResultAction.OnSettingsClick(
                            ocrScanLine = action.ocrScanLine,
                            ocrFieldMapping = action.ocrFieldMapping
                        ))
                }
            }
        }
    }

    /**
     * Each click flips the menu between shown and hidden.
     */
    private fun templateButtonClicked() {
        _state.update { it.copy(showTemplateMenu = !it.showTemplateMenu) }
    }

    /**
     * An index outside the list yields an empty OCRScanMapping. The UI then shows no template and
     * no mapped boxes.
     */
    private fun templateSelectionMenuRowClicked(templateIndex: Int) {
        _state.update {
            val mapping = it.scanTemplateForCurrentForm.scanMappings?.getOrNull(templateIndex)
                ?: OCRScanMapping()

            // The map is keyed by bounding box so the UI can look up each scan line's mapping by
            // its box. If two mappings share a box, associateBy keeps the later one.
            var boundingBoxMap =
                mapping.fieldMappings?.associateBy { it.boundingBox } ?: emptyMap()

            it.copy(
                fieldMappingsMapByBoundingBox = boundingBoxMap,
                currentScanMapping = mapping,
                showTemplateMenu = false,
            )
        }
    }

    /**
     * The mapping is found by id rather than by index, so it survives reordering and deletions in
     * the stored list. An id with no match falls back to an empty mapping.
     */
    private fun applyLastUsedMapping(mappingId: String) {
        _state.update {
            val mapping =
                it.scanTemplateForCurrentForm.scanMappings?.firstOrNull { mapping ->
                    mapping.id == mappingId
                } ?: OCRScanMapping()
            val boundingBoxMap =
                mapping.fieldMappings?.associateBy { it.boundingBox } ?: emptyMap()

            it.copy(
                fieldMappingsMapByBoundingBox = boundingBoxMap,
                currentScanMapping = mapping,
            )
        }
    }

    /**
     * The sheet is prefilled with the current name plus a localized copy suffix, with the whole
     * text selected so typing replaces it. Rename mode is cleared, so saveTemplate looks up the
     * typed name and adds a new entry unless that name already exists.
     */
    private fun templateSaveAsClicked() {
        _state.update {
            it.copy(
                bottomSheetMappingNameValue = TextFieldValue(
                    text = "${it.currentScanMapping.name} - ${gs.res.getString(R.string.copy)}",
                    selection = TextRange(0, "${it.currentScanMapping.name} - ${gs.res.getString(R.string.copy)}".length)
                ),
                showBottomSheet = true,
                isBottomSheetMappingNameSelected = true,
                showTemplateMenu = false,
                isTemplateRename = false
            )
        }
    }

    /**
     * The current name is prefilled and fully selected, and rename mode is set. saveTemplate then
     * finds the entry by its old name and overwrites it under the new one.
     */
    private fun templateRenameClicked() {
        _state.update {
            it.copy(
                bottomSheetMappingNameValue = TextFieldValue(
                    text = it.currentScanMapping.name ?: "",
                    selection = TextRange(0, it.currentScanMapping.name?.length ?: 0)
                ),
                showBottomSheet = true,
                isBottomSheetMappingNameSelected = true,
                isTemplateRename = true
            )
        }
    }

    /**
     * The template, the selected line and the box lookup are all reset together so that none of
     * them still points at the old mapping.
     */
    private fun unselectCurrentMapping() {
        _state.update {
            it.copy(
                selectedScanLine = null,
                currentFieldMapping = null,
                fieldMappingsMapByBoundingBox = mapOf(),
                currentScanMapping = OCRScanMapping(),
                showTemplateMenu = false,
            )
        }
    }

    private fun onDeleteCurrentTemplateClicked() {
        _state.update { it.copy(showTemplateDeleteConfirmation = true) }
    }

    /**
     * The template is located by id and removed from the collection held in state, and the whole
     * collection is written back to the cache. When no id matches, the method changes nothing, and
     * the confirmation flag is left as it is.
     */
    private fun onConfirmCurrentTemplateDeleteClicked() {
        val scanMapping = _state.value.currentScanMapping
        val scanMappingsTemplate = _state.value.scanTemplateForCurrentForm.scanMappings
        val mappingIndex = scanMappingsTemplate?.indexOfFirst {
            it.id == scanMapping.id
        } ?: -1

        val scanMappingsForCurrentForm = _state.value.scanTemplateForCurrentForm

        if (mappingIndex != -1) {
            // removeAt acts on the list object already held in state, which is why the state
            // update below can reuse scanMappingsForCurrentForm.
            if (scanMappingsForCurrentForm.scanMappings?.removeAt(mappingIndex) == null) {
                setSnackBarMessage(gs.res.getString(R.string.template_not_found))
                return
            }

            dbAdapter.dataCacheStoreItem(
                currentUserId,
                currentAccountId,
                templateKey,
                jsonScanMappingsAdapter.toJson(scanMappingsForCurrentForm)
            )

            // The deleted template can no longer be current, so the mapping and box lookup are
            // emptied along with the dialog and menu.
            _state.update {
                it.copy(
                    showTemplateDeleteConfirmation = false,
                    fieldMappingsMapByBoundingBox = emptyMap(),
                    currentScanMapping = OCRScanMapping(),
                    scanTemplateForCurrentForm = scanMappingsForCurrentForm,
                    showTemplateMenu = false
                )
            }

            setSnackBarMessage(gs.res.getString(R.string.template_deleted))
        }
    }

    private fun onDismissTemplateMenu() {
        _state.update { it.copy(showTemplateMenu = false) }
    }

    /**
     * This removes the mapping that matches currentFieldMapping by id from a copy of the list,
     * then rebuilds the box lookup from what remains. The selection is cleared afterwards.
     */
    fun removeMappingSelectionField() {
        _state.update { state ->
            val fieldMappings = state.currentScanMapping.fieldMappings?.toMutableList()
            fieldMappings?.removeIf { it.id == state.currentFieldMapping?.id }

            val updatedScanMapping = state.currentScanMapping.copy(
                fieldMappings = fieldMappings,
            )

            val boundingBoxMap = fieldMappings?.associateBy { it.boundingBox } ?: emptyMap()

            // The change counts as unsaved only for a named template that still has fields.
            // Removing its last field leaves the flag false, so importing will not ask for
            // confirmation.
            val hasNameAndFields = !state.currentScanMapping.name.isNullOrBlank()
                    && !fieldMappings.isNullOrEmpty()

            state.copy(
                selectedScanLine = null,
                currentFieldMapping = null,
                fieldMappingsMapByBoundingBox = boundingBoxMap,
                currentScanMapping = updatedScanMapping,
                existingMappingNeedsSave = hasNameAndFields
            )
        }
    }

    /**
     * This adds or replaces the mapping by id in the current template. It also becomes the current
     * field mapping and is stored under its box in the lookup.
     */
    fun updateOcrFieldMapping(ocrFieldMapping: OCRFieldMapping) {
        _state.update { state ->
            val mappingIsFieldSelectionUpdate =
                !state.currentScanMapping.name.isNullOrBlank() &&
                        ocrFieldMapping != _state.value.currentFieldMapping

            val fieldMappings = state.currentScanMapping.fieldMappings?.toMutableList() ?: mutableListOf()

            val mappingIndex = fieldMappings.indexOfFirst { it.id == ocrFieldMapping.id }

            if (mappingIndex != -1) {
                fieldMappings[mappingIndex] = ocrFieldMapping
            } else {
                fieldMappings.add(ocrFieldMapping)
            }

            // Only the entry for this mapping's box is set here. Every other key in the lookup
            // keeps its value.
            val boundingBoxMap = state.fieldMappingsMapByBoundingBox.toMutableMap()
            boundingBoxMap[ocrFieldMapping.boundingBox] = ocrFieldMapping

            state.copy(
                currentFieldMapping = ocrFieldMapping,
                fieldMappingsMapByBoundingBox = boundingBoxMap,
                currentScanMapping = state.currentScanMapping.copy(fieldMappings = fieldMappings),
                existingMappingNeedsSave = mappingIsFieldSelectionUpdate
            )
        }
    }

    fun setSnackBarMessage(message: String) {
        _state.update {
            it.copy(snackBarMessage = message)
        }
    }

    fun clearSnackBarMessage() {
        _state.update {
            it.copy(snackBarMessage = null)
        }
    }


    /**
     * Matched mappings are gathered in a set, so a mapping reported again adds nothing.
     * saveTemplate keeps only the mappings found in this set.
     */
    private fun onFieldMappingMatched(ocrFieldMapping: OCRFieldMapping) {
        val matchedFieldMappings = _state.value.matchedFieldMappings
        val matchedFields = matchedFieldMappings?.toMutableSet() ?: mutableSetOf()

        matchedFields.add(ocrFieldMapping)

        _state.update {
            it.copy(
                matchedFieldMappings = matchedFields
            )
        }
    }

    /**
     * With no existing mapping, a new one bound to the line's box becomes current, and the event
     * carries that current mapping.
     */
    private fun startFieldSelectionActivity(
        scanResultLine: OCRScanResultLine,
        selectedField: OCRFieldMapping? = null,
        subformFieldKey: String? = null,
    ) {
        // When no mapping is passed, a fresh one is bound to the tapped line's box.
        _state.update {
            it.copy(
                selectedScanLine = scanResultLine,
                currentFieldMapping = selectedField ?: OCRFieldMapping(
                    boundingBox = scanResultLine.boundingBox),
            )
        }

        // The event reads currentFieldMapping from state after the update above, so it carries the
        // mapping that was just made current.
        viewModelScope.launch {
            _activityEvents.emit(OCRScanResultAction.OnFieldSelectionClick(
                ocrScanLine = scanResultLine,
                ocrFieldMapping = _state.value.currentFieldMapping,
                subformFieldKey = subformFieldKey)
            )
        }
    }

    /**
     * The name and id are kept and only the field list is emptied, so the template can be saved
     * again with new fields.
     */
    private fun clearMappings() {
        // Unlike removeMappingSelectionField, this marks a named template as unsaved even though
        // its field list is now empty.
        val hasNameAndFields = !_state.value.currentScanMapping.name.isNullOrBlank()

        _state.update {
            it.copy(
                selectedScanLine = null,
                currentFieldMapping = null,
                fieldMappingsMapByBoundingBox = emptyMap(),
                currentScanMapping = it.currentScanMapping.copy(
                    fieldMappings = arrayListOf(),
                ),
                showClearMappingAlert = false,
                existingMappingNeedsSave = hasNameAndFields
            )
        }
    }


    /**
     * A named template is saved at once under its trimmed name; for example, "  Box  " is saved as
     * "Box". An unnamed one opens the sheet so the user can enter a name.
     */
    private fun checkExistingOrNewMappingSave() {
        val templateName = _state.value.currentScanMapping.name?.trim() ?: ""

        if (templateName.isNotBlank()) {
            saveTemplate(templateName)
        } else {
            showTemplateSaveSheet()
        }
    }

    private fun showTemplateSaveSheet() {
        _state.update {
            it.copy(showBottomSheet = true)
        }
    }

    private fun toggleMappingNameExistsSaveConfirmation(show: Boolean) {
        _state.update {
            it.copy(showMappingNameExistsOverwriteConfirmation = show)
        }
    }

    /**
     * A name that already exists in the collection shows the overwrite confirmation instead of
     * saving. Confirming that dialog calls saveTemplate with the name from the action.
     */
    private fun startSaveTemplate() {
        val mappingName = _state.value.bottomSheetMappingNameValue?.text?.trim()

        // A null value means the sheet has never been filled, so nothing happens.
        if (mappingName != null) {
            if (checkMappingNameExists(mappingName)) {
                toggleMappingNameExistsSaveConfirmation(true)
            } else {
                saveTemplate(mappingName)
            }
        }
    }

    /**
     * Names are compared exactly, so "Box" and "box" count as different templates.
     */
    private fun checkMappingNameExists(mappingName: String): Boolean {
        val templateMappings = _state.value.scanTemplateForCurrentForm.scanMappings
        templateMappings?.forEach {
            if (it.name == mappingName) {
                return true
            }
        }

        return false
    }

    /**
     * In rename mode the entry is found by its old name, otherwise by the typed name. Saving under
     * an existing name therefore replaces that entry and keeps that entry's id through
     * copy().
     */
    private fun saveTemplate(mappingName: String) {
        // The stored list is copied, so the state's collection changes only through the update
        // below.
        val templateMappings = _state.value.scanTemplateForCurrentForm.scanMappings
            ?.toMutableList() ?: mutableListOf()

        val mappingIndex = if (_state.value.isTemplateRename) {
            templateMappings.indexOfFirst { it.name == _state.value.currentScanMapping.name }
        } else {
            templateMappings.indexOfFirst { it.name == mappingName }
        }

        // Only field mappings that were matched against the current scan are kept in the template
        val fieldsToSave = _state.value.currentScanMapping.fieldMappings?.filter { mapping ->
            _state.value.matchedFieldMappings?.any { it.id == mapping.id } == true
        }?.toMutableList() ?: mutableListOf()

        // For example, if the current mapping has fields A, B and C and only A and C were matched,
        // the saved and now-current mapping holds A and C. With no matches recorded, it holds no
        // fields.
        val mapping: OCRScanMapping

        if (mappingIndex != -1) {
            templateMappings[mappingIndex] = _state.value.currentScanMapping.copy(
                id = templateMappings[mappingIndex].id,
                name = mappingName,
                fieldMappings = fieldsToSave
            )
            mapping = templateMappings[mappingIndex]
        } else {
            mapping = OCRScanMapping(
                name = mappingName,
                fieldMappings = fieldsToSave)
            templateMappings.add(mapping)
        }

        // State is updated before the cache write because the JSON is built from the collection in
        // state.
        _state.update { state ->
            state.copy(
                currentScanMapping = mapping,
                scanTemplateForCurrentForm = state.scanTemplateForCurrentForm.copy(templateMappings),
            )
        }

        // The whole collection for this form is rewritten under one key, not just the changed
        // template.
        dbAdapter.dataCacheStoreItem(
            currentUserId,
            currentAccountId,
            templateKey,
            jsonScanMappingsAdapter.toJson(_state.value.scanTemplateForCurrentForm)
        )

        // After a save, every save-related dialog is closed and the unsaved flag is reset.
        _state.update {
            it.copy(
                showBottomSheet = false,
                showTemplateMenu = false,
                snackBarMessage = gs.res.getString(R.string.template_saved),
                showMappingNameExistsOverwriteConfirmation = false,
                isTemplateRename = false,
                existingMappingNeedsSave = false
            )
        }
    }

    /**
     * The user is asked to confirm only when a named template has fields and unsaved changes. In
     * every other case, import goes ahead directly.
     */
    private fun checkAndConfirmUnsavedMappingOnImport() {
        val fieldMappings = state.value.currentScanMapping.fieldMappings
        val existingMappingNeedsSave = _state.value.existingMappingNeedsSave

        if (!fieldMappings.isNullOrEmpty()
            && !_state.value.currentScanMapping.name.isNullOrBlank()
            && existingMappingNeedsSave
        ) {
            toggleConfirmImportWithoutMappingSave(true)

            return
        }

        importFieldMappings()
    }

    private fun toggleConfirmImportWithoutMappingSave(show: Boolean) {
        _state.update {
            it.copy(showConfirmImportWithoutMappingSave = show)
        }
    }

    /**
     * This writes each mapped field's text into the form, records this template as last used for
     * the form, and then finishes. If the mapping has no field list, it returns before any of
     * these steps, so the screen stays open.
     */
    private fun importFieldMappings() {
        val fieldMappings = _state.value.currentScanMapping.fieldMappings ?: return

        // Mappings are grouped by field key, so several boxes can feed one field. groupBy keeps
        // the order in which keys and mappings first appear.
        val groupedMappings = fieldMappings.groupBy { it.fieldKey }

        groupedMappings.forEach { (fieldKey, mappings) ->
            val field = currentForm.getField(fieldKey) ?: return@forEach
            val fieldType = field.fieldType

            // Each mapping is matched back to a scanned line by bounding box, and mappings with no
            // matching line are dropped. Any edit options are then applied to the line's text.
            val orderedScanResults = mappings.mapNotNull { fieldMapping ->
                val ocrScanResult = _state.value.ocrScanResult?.textLines ?: listOf()
                val scanResult = OcrUtils.findByBoundingBox(
                    ocrScanResult,
                    fieldMapping.boundingBox
                ) { it.boundingBox }

                if (scanResult != null && fieldMapping.editOptions != null) {
                    scanResult.copy(
                        text = OcrUtils.getOcrSettingsReplacementText(
                            scanResult.text,
                            fieldMapping.editOptions,
                            fieldMapping.editOptions.trimOptions != null,
                            fieldMapping.editOptions.findAndReplaceOptions != null,
                        ))
                } else {
                    scanResult
                }
            }

            // For numeric and formatted fields, every character except digits and dots is removed;
            // for example, "Qty: 12 pcs" becomes "12".
            val orderedScanResultsText = when (fieldType) {
                FieldType.SINGLE_LINE_ENTRY_NUMERIC,
                FieldType.FORMATTED_INPUT -> orderedScanResults.map { it.text.replace("[^\\d.]".toRegex(), "") }
                else -> orderedScanResults.map { it.text }
            }

            // When no text was found for the field, it keeps its current value.
            if (orderedScanResultsText.isEmpty()) return@forEach

            // The check is true only when every piece is digits with at most one decimal part; for
            // example, "12" and "3.5" pass, while "" and "1a" do not.
            val isNumericOnly = orderedScanResultsText.all { it.matches("^\\d+(\\.\\d+)?$".toRegex()) }

            // Pieces are joined with a space only for alpha fields. For instance, "12" and "34"
            // become "12 34" in an alpha field and "1234" in a numeric field.
            val separator = if (fieldType == FieldType.SINGLE_LINE_ENTRY_ALPHA) " " else ""
            val value = orderedScanResultsText.joinToString(separator)
            // Numeric-only text is stored as a Double for every field type except alpha; for
            // example, "1234" is stored as 1234.0.
            field.value = if (isNumericOnly && fieldType != FieldType.SINGLE_LINE_ENTRY_ALPHA) value.toDoubleOrNull() else value
        }

        // The confirmation dialog is hidden because this method also runs after the user confirms
        // importing without saving.
        toggleConfirmImportWithoutMappingSave(false)

        // setScanResultList reads this id to preselect the same template the next time this form
        // is scanned.
        dbAdapter.dataCacheStoreItem(
            currentUserId,
            currentAccountId,
            "LastScanTemplateId_${currentFormId}",
            _state.value.currentScanMapping.id)
        // This goes through onAction so that finishing uses the same event path as a direct
        // OnFinish.
        onAction(OCRScanResultAction.OnFinish)
    }

}
