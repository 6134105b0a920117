package com.sydadex.fastfield.model.ocr

/**
 * A data class that represents the state of the OCRScanResultLine Field Settings.
 *
 * @param settingsConfig The current OCR field edit options. Default value is `OCRFieldEditOptions()`.
 * @param ocrScanLine The OCR scan result line that is being edited.
 * @param editedText The text that has been edited. Default value is the text from `ocrScanLine`.
 * @param selectedField The field that is currently selected. Default value is `null`.
 * @param showTrimOptions A boolean value indicating whether the trim options are displayed. Default value is `false`.
 * @param showReplacementTextOptions A boolean value indicating whether the replacement text options are displayed. Default value is `false`.
 */
data class OCRFieldSettingsConfigState(
    val settingsConfig: OCRFieldEditOptions? = OCRFieldEditOptions(),
    val ocrScanLine: OCRScanResultLine,
    val editedText: String = ocrScanLine.text,
    val selectedField: OCRFieldMapping? = null,
    val showTrimOptions: Boolean = false,
    val showReplacementTextOptions: Boolean = false
)
