/*
 * Defines the closed set of events the OCR scan result screen can emit, so a handler can match
 * them exhaustively with a when expression. Most variants are data objects without data. The data
 * classes carry the payload their event needs: a mapping name, a template index, edited text, a
 * matched mapping, or a scanned line with optional mapping and settings.
 */
package com.sydadex.fastfield.model.ocr

import androidx.compose.ui.text.input.TextFieldValue

/**
 * Because the interface is sealed, adding a variant makes every exhaustive when over this type
 * fail to compile until it handles the new case.
 */
sealed interface OCRScanResultAction {
    data object OnCancelClick: OCRScanResultAction
    data object OnFinish: OCRScanResultAction
    data object OnImportClick: OCRScanResultAction
    data object OnTemplateButtonClick: OCRScanResultAction
    data object OnScanResultSaveTemplateClick: OCRScanResultAction
    data object OnDismissMappingOverwriteConfirmation: OCRScanResultAction
    data class OnConfirmSaveMappingOverExisting(val mappingName: String): OCRScanResultAction
    data object OnDismissTemplateMenu: OCRScanResultAction
    data class OnTemplateMenuRowClick(val mappingIndex: Int): OCRScanResultAction
    data object OnTemplateUnselectClick: OCRScanResultAction
    data object OnTemplateSaveAsClick: OCRScanResultAction
    data object OnTemplateRenameClick: OCRScanResultAction
    data object OnTemplateDeleteClick: OCRScanResultAction
    data object OnClearMappingsClick: OCRScanResultAction
    data object OnDismissClearMappingAlert: OCRScanResultAction
    data object OnClearMappingsConfirmationClick: OCRScanResultAction
    data object OnTemplateDeleteConfirmationClick: OCRScanResultAction
    data object OnDismissTemplateDeleteConfirmation: OCRScanResultAction
    data object OnDismissBottomSheet: OCRScanResultAction
    data object OnBottomSheetTemplateSaveClick: OCRScanResultAction
    data object OnClearBottomSheetTemplateName: OCRScanResultAction
    /**
     * TextFieldValue holds the selection and composition range as well as the text, so the full
     * editor state travels with the event.
     */
    data class OnBottomSheetTemplateNameChange(val templateName: TextFieldValue): OCRScanResultAction
    data object OnImportWithoutMappingSaveConfirmation: OCRScanResultAction
    data object OnDismissImportWithoutMappingSaveConfirmation: OCRScanResultAction

    data class OnFieldMappingMatched(val ocrFieldMapping: OCRFieldMapping) : OCRScanResultAction

    /**
     * The mapping and subform key default to null, so callers can pass only the scanned line.
     */
    data class OnFieldSelectionClick(val ocrScanLine: OCRScanResultLine, val ocrFieldMapping: OCRFieldMapping?=null, val subformFieldKey: String?=null) : OCRScanResultAction

    /**
     * settingsConfig comes first but defaults to null, so a caller that leaves it out must pass
     * ocrScanLine by name.
     */
    data class OnSettingsClick(val settingsConfig: OCRFieldEditOptions?=null, val ocrScanLine: OCRScanResultLine, val ocrFieldMapping: OCRFieldMapping?=null) : OCRScanResultAction


}
