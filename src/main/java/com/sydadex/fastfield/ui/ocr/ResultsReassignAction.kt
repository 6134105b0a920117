/*
 * Moves a result to a new field: it first dismisses the mapping under the old fieldKey, then
 * assigns the index to newFieldKey.
 */
package com.sydadex.fastfield.ui.ocr

internal class ResultsReassignAction(
    private val onDismissMapping: (String) -> Unit,
    private val fieldKey: String,
    private val onAssignValue: (String, Int) -> Unit,
    private val index: Int
) : (String) -> Unit {
    override fun invoke(newFieldKey: String) {
        onDismissMapping(this@ResultsReassignAction.fieldKey)
        onAssignValue(newFieldKey, this@ResultsReassignAction.index)
    }
}
