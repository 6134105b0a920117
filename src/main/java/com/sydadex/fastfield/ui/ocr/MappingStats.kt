package com.sydadex.fastfield.ui.ocr

/**
 * Immutable mapped and unmapped counts plus a flag, with data-class value equality.
 */
data class MappingStats(
    val mappedCount: Int,
    val unmappedCount: Int,
    val hasAnyMappings: Boolean
)
