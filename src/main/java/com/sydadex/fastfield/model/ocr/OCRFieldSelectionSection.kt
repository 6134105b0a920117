package com.sydadex.fastfield.model.ocr

/**
 * Represents a section in the OCR field selection UI
 */
data class OCRFieldSelectionSection(
    val sectionUniqueId: String,
    val sectionName: String,
    val fields: List<OCRFieldSelectionField>
)
