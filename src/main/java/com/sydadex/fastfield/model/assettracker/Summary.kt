/*
 * Holds four required integer counts with no defaults.
 */
package com.sydadex.fastfield.model.assettracker

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Summary
(
    val total: Int,
    val succeeded: Int,
    val failed: Int,
    val retryable: Int)
