package com.sydadex.fastfield.model.ocr

/**
 * Represents a page in the OCR field selection UI
 */
data class OCRFieldSelectionPage(
    val currentPage: Int,
    val sections: List<OCRFieldSelectionSection>
)
