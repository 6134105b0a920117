/*
 * Gives the ViewModel framework a settings view model built from a scan line and an optional
 * existing mapping.
 */
package com.sydadex.fastfield.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.sydadex.fastfield.model.ocr.OCRFieldMapping
import com.sydadex.fastfield.model.ocr.OCRScanResultLine

class OCRFieldSettingsConfigViewModelFactory(
    val ocrScanLine: OCRScanResultLine,
    val selectedField: OCRFieldMapping? = null
) : ViewModelProvider.NewInstanceFactory() {
    /**
     * Ignores modelClass and returns the settings view model through an unchecked cast.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {

        return OCRFieldSettingsConfigViewModel(
            ocrScanLine = ocrScanLine,
            selectedOcrField = selectedField
        ) as T
    }
}
