/*
 * Generic wrapper whose one non-null field holds a payload under the key "data".
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DataTablePortalData<T>(val data: T)
