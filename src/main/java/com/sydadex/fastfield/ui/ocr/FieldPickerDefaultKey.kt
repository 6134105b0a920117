/*
 * A key function that ignores its argument and always returns null.
 */
package com.sydadex.fastfield.ui.ocr

internal object FieldPickerDefaultKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? {
        return null
    }
}
