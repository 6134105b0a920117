/*
 * Builds an OCRFieldSelectionViewModel from the scan line, the mapping being edited and an
 * optional subform key, which a no-argument factory cannot supply.
 */
package com.sydadex.fastfield.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.sydadex.fastfield.model.ocr.OCRFieldMapping
import com.sydadex.fastfield.model.ocr.OCRScanResultLine

class OCRFieldSelectionViewModelFactory(val currentScanResultLine: OCRScanResultLine, val ocrFieldMapping: OCRFieldMapping, val subformFieldKey: String? = null) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored, so callers must request OCRFieldSelectionViewModel for this cast
        // to hold.
        return OCRFieldSelectionViewModel(currentScanResultLine, ocrFieldMapping, subformFieldKey) as T
    }
}
