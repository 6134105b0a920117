/*
 * Turns a per-field key function into an index-based one by reading items[index]; an out-of-range
 * index throws.
 */
package com.sydadex.fastfield.ui.ocr

import com.sydadex.fastfield.viewmodels.UnmappedFormField

internal class FieldPickerItemKey(
    private val key: (UnmappedFormField) -> Any,
    private val items: List<UnmappedFormField>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(this@FieldPickerItemKey.items[index])
    }
}
