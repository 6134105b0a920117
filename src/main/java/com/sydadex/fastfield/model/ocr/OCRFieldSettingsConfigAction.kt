/*
 * Lists the user actions from a field settings screen, namely the trim and replace switches, their
 * text edits, and save or cancel, with each change carrying its new value.
 */
package com.sydadex.fastfield.model.ocr

sealed interface OCRFieldSettingsConfigAction {
    data class OnTrimSwitchClick(val checked: Boolean) : OCRFieldSettingsConfigAction

    data class OnTrimFirstTextChange(val text: String) : OCRFieldSettingsConfigAction

    data class OnTrimLastTextChange(val text: String) : OCRFieldSettingsConfigAction

    data class OnReplaceTextSwitchClick(val checked: Boolean) : OCRFieldSettingsConfigAction

    data class OnReplacementTextFindChange(val text: String) : OCRFieldSettingsConfigAction

    data class OnReplacementTextReplaceChange(val text: String) : OCRFieldSettingsConfigAction

    /**
     * Save and cancel carry no data, so each is a single object.
     */
    data object OnSaveClick : OCRFieldSettingsConfigAction

    data object OnCancelClick : OCRFieldSettingsConfigAction
}
