/*
 * Defines the closed set of user events on the OCR field selection screen, so a when expression
 * over it can be exhaustive without an else branch. Only a field click carries data, and every
 * other event is a singleton.
 */
package com.sydadex.fastfield.model.ocr

import com.sydadex.fastfield.enums.FieldType

/**
 * User actions for OCR field selection
 */
sealed interface OCRFieldSelectionAction {
    data class OnOCRFieldClick(
        val sectionUniqueId: String,
        val fieldKey: String,
        val fieldName: String,
        val fieldType: FieldType,
        val boundingBox: List<Float>,
        val editOptions: OCRFieldEditOptions?
    ) : OCRFieldSelectionAction

    data object OnClearSelectionClick : OCRFieldSelectionAction

    data object OnPreviousPageClick : OCRFieldSelectionAction

    data object OnNextPageClick : OCRFieldSelectionAction

    data object OnBackClick : OCRFieldSelectionAction

    data object OnFinish : OCRFieldSelectionAction
}
