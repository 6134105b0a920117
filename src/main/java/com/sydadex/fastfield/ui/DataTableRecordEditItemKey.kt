package com.sydadex.fastfield.ui

import com.sydadex.fastfield.model.DataTableColumnEditItem

/**
 * Builds the lazy list key from the index and the item at that index.
 */
internal class DataTableRecordEditItemKey(
    private val key: (index: Int, record: DataTableColumnEditItem) -> Any,
    private val items: List<DataTableColumnEditItem>
) : (Int) -> Any {
    /**
     * The index must be in range for items, or the lookup throws.
     */
    override fun invoke(index: Int) = key(index, items[index])
}
