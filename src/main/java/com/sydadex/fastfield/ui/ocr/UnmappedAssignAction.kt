/*
 * Holds a fixed item index, so choosing a field key assigns that value.
 */
package com.sydadex.fastfield.ui.ocr

internal class UnmappedAssignAction(
    private val onAssignValue: (String, Int) -> Unit,
    private val index: Int,
) : (String) -> Unit {
    override fun invoke(fk: String) = onAssignValue(fk, index)
}
