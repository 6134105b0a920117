/*
 * Fixes a result index, so picking a field key calls onAssignValue with that key and index.
 */
package com.sydadex.fastfield.ui.ocr

internal class ResultsAssignAction(
    private val onAssignValue: (String, Int) -> Unit,
    private val index: Int
) : (String) -> Unit {
    override fun invoke(newFieldKey: String) {
        onAssignValue(newFieldKey, this@ResultsAssignAction.index)
    }
}
