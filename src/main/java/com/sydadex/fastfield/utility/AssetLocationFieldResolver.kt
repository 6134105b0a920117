/*
 * Selects the fields whose type is "location", ignoring case, and whose allowsUpdate is exactly
 * true, so null counts as not updatable. It also lists them as "label [key]", using "(no label)"
 * when a field has no display name.
 */
package com.sydadex.fastfield.utility

import com.sydadex.fastfield.model.DataTableField

object AssetLocationFieldResolver {

    fun candidateLocationFields(fields: List<DataTableField>): List<DataTableField> =
        fields.filter { field ->
            field.type.equals("location", ignoreCase = true) && field.allowsUpdate == true
        }

    fun describeCandidateFields(fields: List<DataTableField>): String =
        candidateLocationFields(fields).joinToString { field ->
            "${field.displayName?.takeIf { it.isNotBlank() } ?: "(no label)"} [${field.key}]"
        }
}
