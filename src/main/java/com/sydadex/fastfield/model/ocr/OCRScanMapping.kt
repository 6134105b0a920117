package com.sydadex.fastfield.model.ocr

import com.squareup.moshi.JsonClass
import java.util.UUID

/**
 * Represents a mapping of OCR fields for a scan.
 *
 * @param id Unique identifier for the scan mapping.
 * @param name Name of the scan mapping.
 * @param fieldMappings List of field mappings for the scan mapping.
 */
@JsonClass(generateAdapter = true)
data class OCRScanMapping(
    val id: String = UUID.randomUUID().toString(),
    val name: String? = null,
    val fieldMappings: MutableList<OCRFieldMapping>? = mutableListOf()
)
