package com.sydadex.fastfield.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.enums.FieldType
import com.sydadex.fastfield.fieldmodels.Page
import com.sydadex.fastfield.model.ocr.OCRFieldEditOptions
import com.sydadex.fastfield.model.ocr.OCRFieldMapping
import com.sydadex.fastfield.model.ocr.OCRFieldSelectionAction
import com.sydadex.fastfield.model.ocr.OCRFieldSelectionField
import com.sydadex.fastfield.model.ocr.OCRFieldSelectionPage
import com.sydadex.fastfield.model.ocr.OCRFieldSelectionSection
import com.sydadex.fastfield.model.ocr.OCRFieldSelectionState
import com.sydadex.fastfield.model.ocr.OCRScanResultLine
import com.sydadex.fastfield.utility.GlobalState
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Field choices for one scanned OCR line. A null subformFieldKey means the main form; otherwise
 * fields come from the current subform entry.
 */
class OCRFieldSelectionViewModel(val currentScanResultLine: OCRScanResultLine, val ocrFieldMapping: OCRFieldMapping, val subformFieldKey: String? = null): ViewModel() {

    private val gs: GlobalState = GlobalState.getInstance()

    private val _state = MutableStateFlow(OCRFieldSelectionState(ocrFieldMapping = ocrFieldMapping))
    val state: StateFlow<OCRFieldSelectionState> = _state.asStateFlow()

    private val _activityEvents = MutableSharedFlow<OCRFieldSelectionAction>()
    val activityEvents = _activityEvents.asSharedFlow()

    /**
     * Built once at construction. Initializers run in declaration order, so this must follow gs,
     * which the builder reads, and come before init, which reads this list.
     */
    private val formPages : List<OCRFieldSelectionPage> = getFormPagesWithAvailableFields(currentScanResultLine)

    fun onAction(action: OCRFieldSelectionAction) {
        when(action) {
            is OCRFieldSelectionAction.OnBackClick -> {
                // no action
            }
            is OCRFieldSelectionAction.OnClearSelectionClick -> {
                clearSelection()
            }
            is OCRFieldSelectionAction.OnOCRFieldClick -> {
                selectField(action.sectionUniqueId,
                    action.fieldKey,
                    action.fieldName,
                    action.fieldType,
                    action.boundingBox,
                    action.editOptions)
            }
            is OCRFieldSelectionAction.OnPreviousPageClick -> {
               goToPreviousPage()
            }
            is OCRFieldSelectionAction.OnNextPageClick -> {
                goToNextPage()
            }
            is OCRFieldSelectionAction.OnFinish -> {
                // emit suspends, so it runs in viewModelScope. With no replay or buffer, an event
                // emitted while nothing collects is dropped.
                viewModelScope.launch {
                    _activityEvents.emit(OCRFieldSelectionAction.OnFinish)
                }
            }
        }
    }

    /**
     * Requires at least one form page, because formPages[0] throws on an empty list.
     */
    init {
        _state.update {
            it.copy(
                isClearSelectionButtonEnabled = false,
                isPagePreviousButtonEnabled = false,
                currentPage = 0,
                currentPageSections = formPages[0].sections,
                isPageNextButtonEnabled = formPages.size > 1,
                currentScanResultLine = currentScanResultLine)
        }
    }

    fun updateCurrentScanResultLine(currentScanResultLine: OCRScanResultLine) {
        _state.update {
            it.copy(currentScanResultLine = currentScanResultLine)
        }
    }

    fun updateSelectedFormField(selectedFormField: OCRFieldMapping) {
        _state.update {
            // A mapping with a null fieldKey counts as no selection.
            val isClearSelectionButtonEnabled = selectedFormField.fieldKey != null
            it.copy(ocrFieldMapping = selectedFormField, isClearSelectionButtonEnabled = isClearSelectionButtonEnabled)
        }
    }

    // Get pages, sections, and fields that match the parameters
    // and that are not already being displayed as popup fields (lookup displays)
    private fun getFormPagesWithAvailableFields(currentScanResultLine: OCRScanResultLine): List<OCRFieldSelectionPage> {

        val currentLineText = currentScanResultLine.text
        // Treat the line as a number if the text contains any digits
        val isNumber = currentLineText.any { it.isDigit() }

        val form = gs.currentForm
        // Get pages from our existing form
        val formPages: MutableList<OCRFieldSelectionPage> = mutableListOf()
        // Get all elements of lookups that are displayed as popup fields and add them to a not include set
        val allDisplayMappings = form.lookupMappings.flatMap {
            // display mappings may be null
            it.displayMappings ?: emptyList()
        }
        // Create a set with the keys of all the dynamic type lookup fields
        val dynamicLookupDisplayFieldKeys = allDisplayMappings.map { it.fieldKey }.toSet()

        // Fall back to no pages when the form has none
        val currentFormPages: List<Page> = form.page ?: emptyList()
        // Sections of the current subform entry, null if this field selection is on the main form
        val currentSubformIndex = gs.currentSubformIndex
        // Only read when subformFieldKey is set.
        val currentSubformFieldsSections =
            form.getField(subformFieldKey)?.getSubformPage(currentSubformIndex)?.section

        // If this field is on a subform then map subform page to form pages so that we filter
        // sections and fields based on what is here. Otherwise, main form page.
        val formPagesSections = if (subformFieldKey == null) {
            // Each page's section list must be non-null, because the loop below asserts it with
            // !!.
            currentFormPages.map { it.section }
        } else {
            // The page count still follows the main form. Every page shows the same sections of
            // the subform entry, or none when that entry has no sections.
            currentFormPages.map { currentSubformFieldsSections ?: arrayListOf() }
        }

        // Create our form page/section/field structure that we will display for the users to make selections against
        // * This does not include form fields unless they are a string/number type
        currentFormPages.forEachIndexed { index, page ->
            val ocrFieldSelectionSections: List<OCRFieldSelectionSection> = formPagesSections[index]!!.map { section ->

                val sectionFields: List<OCRFieldSelectionField> = section.field.filter { field ->
                    val requiredFieldsFilter = if (!isNumber) {
                        // A true result here excludes the field. For example, "Main St" has no
                        // digits, so only alpha fields stay. "12 Main St" also keeps numeric and
                        // formatted input fields.
                        field.fieldType != FieldType.SINGLE_LINE_ENTRY_ALPHA // string fields only for a string field
                    } else {
                        // Number fields and string fields can be good for numbers
                        field.fieldType != FieldType.SINGLE_LINE_ENTRY_ALPHA &&
                        field.fieldType != FieldType.SINGLE_LINE_ENTRY_NUMERIC &&
                        field.fieldType != FieldType.FORMATTED_INPUT
                    }

                    // keep fields of a matching type that are not dynamic lookup display fields
                    !requiredFieldsFilter && !dynamicLookupDisplayFieldKeys.contains(field.fieldKey)
                }
                    // Map the remaining fields to selection fields
                    .map {
                        OCRFieldSelectionField(it.fieldKey,
                                                section.guid,
                                                it.fieldName,
                                                it.fieldType) }

                OCRFieldSelectionSection(section.guid, section.sectionHeader, sectionFields)
            }
            formPages.add(OCRFieldSelectionPage(index, ocrFieldSelectionSections))
        }

        return formPages
    }

    private fun selectField(
        sectionUniqueId: String?,
        fieldKey: String?,
        fieldName: String?,
        fieldType: FieldType?,
        boundingBox: List<Float>?,
        editOptions: OCRFieldEditOptions?) {

        val dba = DBAdapter()
        // The mapping keeps the id of the one being edited, so the caller replaces it rather
        // than adding a second mapping for the same line.
        val fieldSelection = OCRFieldMapping(
            id = _state.value.ocrFieldMapping.id,
            fieldKey = fieldKey,
            fieldName = fieldName,
            fieldType = fieldType,
            sectionUniqueId = sectionUniqueId,
            boundingBox = boundingBox ?: listOf(),
            editOptions = editOptions
        )

        val ocrFieldMappingAdapter = gs.moshi.adapter(OCRFieldMapping::class.java)
        // The selection reaches the caller through this cache entry. clearSelection removes the
        // same key, so both strings must match.
        dba.dataCacheStoreItem(
            gs.currentUserId,
            gs.currentAccountId,
            "currentOcrFieldMapping",
            ocrFieldMappingAdapter.toJson(fieldSelection)
        )

        // finish; the field selection is passed back through the data cache
        onAction(OCRFieldSelectionAction.OnFinish)
    }

    private fun clearSelection() {
        val dba = DBAdapter()
        dba.dataCacheClearValue(
            gs.currentUserId,
            gs.currentAccountId,
            "currentOcrFieldMapping")

        // Only the key, name, type and section are cleared. The location and editOptions of the
        // previous mapping are kept.
        _state.update {
            it.copy(isClearSelectionButtonEnabled = false,
                ocrFieldMapping = it.ocrFieldMapping.copy(
                fieldKey = null,
                fieldName = null,
                fieldType = null,
                sectionUniqueId = null,
            )
            )
        }
    }

    private fun goToPreviousPage() {
        _state.update {
            // formPages is indexed directly, so this must only run when isPagePreviousButtonEnabled is true.
            // Moving from page 2 to 1 keeps isPagePreviousButtonEnabled true, and moving from 1 to 0 turns it
            // false.
            it.copy(isPageNextButtonEnabled = true,
                isPagePreviousButtonEnabled = it.currentPage - 1 > 0,
                currentPage = it.currentPage - 1,
                currentPageSections = formPages[it.currentPage - 1].sections)
        }
    }

    private fun goToNextPage() {
        _state.update {
            // This must only run when isPageNextButtonEnabled is true. With 3 pages, moving to page 1 checks 3
            // > 2, so a next page remains. Moving to page 2 checks 3 > 3, so none remains.
            it.copy(isPageNextButtonEnabled = formPages.size > it.currentPage + 2,
                isPagePreviousButtonEnabled = true,
                currentPage = it.currentPage + 1,
                currentPageSections = formPages[it.currentPage + 1].sections)
        }
    }
}
