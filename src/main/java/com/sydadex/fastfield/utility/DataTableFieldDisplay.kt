/*
 * Labels a field with its display name, or with its key when that name is blank.
 */
package com.sydadex.fastfield.utility

import com.sydadex.fastfield.model.DataTableField

fun DataTableField.displayLabel(): String = displayName?.takeIf { it.isNotBlank() } ?: key
