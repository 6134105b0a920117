package com.sydadex.fastfield.model.ocr

import com.squareup.moshi.JsonClass

/**
 * Represents a data class holding multiple OCR scan mappings.
 *
 * @property scanMappings The list of OCR scan mappings. Default value is an empty list.
 */
@JsonClass(generateAdapter = true)
data class OCRScanMappings(
    val scanMappings: MutableList<OCRScanMapping>? = mutableListOf()
)
