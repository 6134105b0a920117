package com.sydadex.fastfield.model

import com.squareup.moshi.JsonClass

/**
 * One value a LIST column may take; read by DataTableAllowedValueJsonAdapter.
 */
@JsonClass(generateAdapter = true)
data class DataTableAllowedValue(val value: String)
