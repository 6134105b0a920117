/*
 * Gives a lazy list a content-type function that returns null for every index.
 */
package com.sydadex.fastfield.ui

import com.sydadex.fastfield.model.DataTableColumnEditItem

/**
 * Default content type: always null.
 */
internal class DataTableRecordEditItemContentType(
    private val items: List<DataTableColumnEditItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        // Every item therefore shares one content type.
        return null
    }
}
