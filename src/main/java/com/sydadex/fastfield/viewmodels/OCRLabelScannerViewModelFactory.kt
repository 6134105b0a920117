/*
 * Lets the ViewModel framework build a label scanner view model with three nullable subform
 * values.
 */
package com.sydadex.fastfield.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class OCRLabelScannerViewModelFactory(
    val subformFieldKey: String?,
    val subformId: Int?,
    val subformIndex: Int?,
) : ViewModelProvider.NewInstanceFactory() {

    /**
     * Returns an OCRLabelScannerViewModel whatever modelClass asks for, via an unchecked cast.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {

        return OCRLabelScannerViewModel(
            subformFieldKey = subformFieldKey,
            subformId = subformId,
            subformIndex = subformIndex,
        ) as T
    }
}
