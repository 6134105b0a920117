/*
 * Pairs a location field with its parsed value, which is null when the raw value was unparseable.
 */
package com.sydadex.fastfield.utility

import com.sydadex.fastfield.model.DataTableField

data class AssetRecordLocationCard(
    val field: DataTableField,
    val location: AssetLocationDisplay?,
)
