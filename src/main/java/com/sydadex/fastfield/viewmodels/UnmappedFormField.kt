/*
 * Pairs a form field's key with its display name.
 */
package com.sydadex.fastfield.viewmodels

data class UnmappedFormField(
    val fieldKey: String,
    val fieldName: String
)
