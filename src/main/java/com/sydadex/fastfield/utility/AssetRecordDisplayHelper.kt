/*
 * Finds a field's value in a record by trying several spellings of the field key.
 */
package com.sydadex.fastfield.utility

import com.sydadex.fastfield.model.DataTable
import com.sydadex.fastfield.model.DataTableField
import com.sydadex.fastfield.model.DataTableRecord

object AssetRecordDisplayHelper {

    fun resolveRawFieldValue(table: DataTable, record: DataTableRecord, field: DataTableField): Any? {
        // An insertion-ordered set keeps the order of attempts and drops repeats. For key "a-b" it
        // tries "a-b", "ab", "col_ab", then the table's column name.
        val candidates = LinkedHashSet<String>()

        val key = field.key.trim()
        if (key.isNotEmpty()) {
            candidates.add(key)
            candidates.add(key.replace("-", ""))
            candidates.add("col_" + key.replace("-", ""))
        }

        table.dbColumnNameFromColumnName(key)?.let(candidates::add)

        for (candidate in candidates) {
            // Each candidate tries an exact key match, then a case-insensitive one, before the
            // next candidate is tried.
            if (record.data.containsKey(candidate)) return record.data[candidate]
            record.data.entries.firstOrNull { it.key.equals(candidate, ignoreCase = true) }?.let {
                return it.value
            }
        }

        return null
    }
}
