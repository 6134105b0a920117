/*
 * Unassigns the bound field key when called, and does nothing when no field key was assigned
 * (null).
 */
package com.sydadex.fastfield.ui.ocr

internal class ResultsUnassignAction(
    private val assignedFieldKey: String?,
    private val onUnassignValue: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (assignedFieldKey != null) {
            onUnassignValue(assignedFieldKey)
        }
    }
}
