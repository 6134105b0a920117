package com.sydadex.fastfield.model.ocr

/**
 * Only ocrFieldMapping has no default, so it must always be passed; everything else starts
 * disabled, empty, on page 0.
 */
data class OCRFieldSelectionState(
    // Next page button's enabling
    val isPageNextButtonEnabled: Boolean = false,
    // Previous page button's enabling
    val isPagePreviousButtonEnabled: Boolean = false,
    // Clear selection button's enabling
    val isClearSelectionButtonEnabled: Boolean = false,
    // Current page number
    val currentPage: Int = 0,
    // List of sections of a page
    val currentPageSections: List<OCRFieldSelectionSection> = listOf(),
    val scanMapping: OCRScanMapping = OCRScanMapping(),

    // Final Field Mapping
    val ocrFieldMapping: OCRFieldMapping,

    val currentScanResultLine: OCRScanResultLine? = null
)
