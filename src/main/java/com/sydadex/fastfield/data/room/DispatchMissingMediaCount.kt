/*
 * Plain value pairing a dispatch id with its count of missing media.
 */
package com.sydadex.fastfield.data.room

data class DispatchMissingMediaCount(
    val dispatchId: Int,
    val missingCount: Int,
)
