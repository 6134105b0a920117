/*
 * JSON model whose single token defaults to null when its key is absent.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DataTableContinuationToken(val continuationToken: String? = null)
