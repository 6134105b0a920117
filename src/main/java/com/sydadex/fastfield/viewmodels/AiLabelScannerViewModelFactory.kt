/*
 * ViewModelProvider factory that builds AiLabelScannerViewModel from three optional subform
 * values, each null by default; it ignores modelClass and casts the result to T.
 */
package com.sydadex.fastfield.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AiLabelScannerViewModelFactory(
    private val subformFieldKey: String? = null,
    private val subformId: Int? = null,
    private val subformIndex: Int? = null
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return AiLabelScannerViewModel(subformFieldKey, subformId, subformIndex) as T
    }
}
