package com.sydadex.fastfield.model.ocr

import androidx.compose.ui.text.input.TextFieldValue

// Helper data type that we use to handle maintaining all the state for an OCR Scan
data class OCRScanState (
    // The OCRScanResult we're managing state for
    val ocrScanResult: OCRScanResult? = null,

    // OCRScanResultLine for the currently selected bounding box (if there is one)
    val selectedScanLine: OCRScanResultLine? = null,

    // Subfield in the currently selected bounding box (if there is one)
    val currentFieldMapping: OCRFieldMapping? = null,

    // Set of all the field mappings that have been mapped in this scan
    val matchedFieldMappings: Set<OCRFieldMapping>? = mutableSetOf(),

    // Map of bounding boxes on this scan to field mappings that have been matched to text inside that bounding box
    val fieldMappingsMapByBoundingBox: Map<List<Float>, OCRFieldMapping> = mapOf(),

    // The "scan mapping" for the current scan, as it is being built or edited.
    val currentScanMapping: OCRScanMapping = OCRScanMapping(),

    // The entire template for the form we're currently scanning
    val scanTemplateForCurrentForm: OCRScanMappings = OCRScanMappings(mutableListOf()),

    // Should we show the clear mapping alert?
    val showClearMappingAlert: Boolean = false,

    // Should we show the bottom sheet?
    val showBottomSheet: Boolean = false,

    // Name of the bottom sheet template (if the bottom sheet is showing)
    val bottomSheetMappingNameValue: TextFieldValue? = null,

    // Is the text content of the bottom mapping name field selected?
    val isBottomSheetMappingNameSelected: Boolean = false,

    // Should we show the template selection menu?
    val showTemplateMenu: Boolean = false,

    // Message to be shown in a snackbar (if there is one)
    val snackBarMessage: String? = null,

    // Whether we should show the template delete confirmation
    val showTemplateDeleteConfirmation: Boolean = false,

    // Whether we should show the confirmation that the selected template
    // should be overwritten?
    val showMappingNameExistsOverwriteConfirmation: Boolean = false,

    // The bottom sheet can be used to either save a new scan mapping template
    // or rename an existing scan mapping template. Which of those is it being
    // used for?
    val isTemplateRename: Boolean = false,

    // Whether we have an existing mapping that needs to be saved yet
    val existingMappingNeedsSave: Boolean = false,

    // Whether we should show the confirmation for importing an OCR Scan Result
    // without saving a mapping template
    val showConfirmImportWithoutMappingSave: Boolean = false
)
