/*
 * Holds one page of seed records for a data table, and builds a lookup from destination field to
 * source field out of the mappings.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonClass

/**
 * Server response when requesting seed file.
 */
@JsonClass(generateAdapter = true)
data class DataTableSeedFile(
    val dataTableGuid: String,
    val accountGuid: String,
    val items: List<DataTableSeedRecord>? = null,
    val pageItemCount: Int? = 0,
    val page:  Int? = 0,
    val fieldMapping: List<DataTableSeedMapping>
){
    /**
     * Keyed by destinationField; if two mappings share a destination, associate keeps the later
     * one's sourceField.
     */
    val fieldMap: Map<String, String> =  fieldMapping.associate { mapping ->
            mapping.destinationField to mapping.sourceField
    }
}
