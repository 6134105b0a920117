/*
 * Binds one field to a selection callback, so calling it with no arguments reports that field's
 * fieldKey.
 */
package com.sydadex.fastfield.ui.ocr

import com.sydadex.fastfield.viewmodels.UnmappedFormField

internal class FieldPickerFieldSelectedAction(
    private val onFieldSelected: (String) -> Unit,
    private val field: UnmappedFormField
) : () -> Unit {
    override fun invoke() {
        onFieldSelected(this@FieldPickerFieldSelectedAction.field.fieldKey)
    }
}
