package com.sydadex.fastfield.model.ocr

import com.sydadex.fastfield.enums.FieldType

/**
 * Represents a field in the OCR field selection UI
 */
data class OCRFieldSelectionField(
    val fieldKey: String,
    val sectionUniqueId: String,
    val fieldName: String,
    val fieldType: FieldType
) {
    /**
     * Human-readable display of field type
     */
    val displayFieldType: String
        get() = when (fieldType) {
            FieldType.SINGLE_LINE_ENTRY_ALPHA -> "Text"
            FieldType.SINGLE_LINE_ENTRY_NUMERIC -> "Numeric"
            FieldType.FORMATTED_INPUT -> "Formatted Numeric"
            else -> "Unknown"
        }
}
