package com.sydadex.fastfield.utility

import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.enums.DataTableFieldType
import com.sydadex.fastfield.fieldmodels.DataSource
import com.sydadex.fastfield.fieldmodels.Field
import com.sydadex.fastfield.fieldmodels.FieldMetaData
import com.sydadex.fastfield.fieldmodels.Section
import com.sydadex.fastfield.model.DataTable
import com.sydadex.fastfield.model.DataTableMeta
import com.sydadex.fastfield.model.DataTableRecord
import com.sydadex.fastfield.model.DataTableSelectedItemMeta
import com.sydadex.fastfield.model.DataTableSelectedItemsMeta

import kotlin.jvm.JvmStatic

/**
  This populates a bunch of metadata based on the selected data table fields and stores it on the section.
 */
object DataTableUtils {

        /**
         * Builds one DataTableMeta from the selected items and stores it under the field's key. It
         * also writes it under "dataTable", where the last field processed in a section wins.
         */
        @JvmStatic
        fun populateDataTableMetaData(selectedItemsAsDataSource : List<DataSource>, tableDefinition: DataTable?, field: Field, containingSection: Section) {
            val selectedItemsMetaList = mutableListOf<DataTableSelectedItemsMeta>()

            // grab the db column stuff and look up the field type and display name for it
            val filterKeyColumnName = tableDefinition?.columnNameFromDbColumnName(field.filterKeyColumn)

            // get the field type for the filter key column
            var dataType : DataTableFieldType? = null
            if (filterKeyColumnName != null) {
                dataType = tableDefinition?.dataTypeByColumnKey(filterKeyColumnName)
            }

            // Iterate the selected items
            for (item in selectedItemsAsDataSource) {
                // Items with neither a value nor a numberValue are dropped from the metadata.
                if (item.value == null && item.numberValue == null)
                    continue

                var itemName = item.name ?: ""
                // Falls back to the number itself, so this may not be a String.
                val itemStringValue: Any = item.value ?: item.numberValue as Any
                val itemNumberValue = item.numberValue

                // fix up some data fields
                var filterValueString : String?
                if (dataType == DataTableFieldType.BOOL) {
                    // For BOOL columns, "1" or "true" in any case becomes "true". Anything else,
                    // null included, becomes "false".
                    filterValueString = if ("1" == item.filterValue || item.filterValue?.lowercase() == "true")
                        "true"
                    else
                        "false"
                } else {
                    filterValueString = item.filterValue
                }

                val selectedItemMeta = DataTableSelectedItemMeta(itemName, itemStringValue, itemNumberValue, filterValueString)
                // recordId needs to be the device ID so look it up for the remote record ID.
                val deviceRecordId = item.id ?: getDeviceRecordIdByRemoteId(tableDefinition?.id, item.remoteId)

                val selectItem = DataTableSelectedItemsMeta(item.remoteId, selectedItemMeta, deviceRecordId)
                selectedItemsMetaList.add(selectItem)
            }

            //  use display name column name
            var nameColumnName = ""
            // field.nameColumn must be set; null throws here.
            val nameColumn: String = field.nameColumn!!
            // Only "col_" names are mapped. Otherwise, or if the lookup fails, the name stays "".
            if (nameColumn.startsWith("col_") && tableDefinition != null) {
                nameColumnName = tableDefinition.columnNameFromDbColumnName(nameColumn) ?: nameColumnName
            }

            // use value column if it exists
            var valueColumnName: String? = null
            if (!field.valueColumn.isNullOrEmpty()) {
                val valueColumn = field.valueColumn
                if (valueColumn != null && valueColumn.startsWith("col_") && tableDefinition != null) {
                    valueColumnName = tableDefinition.columnNameFromDbColumnName(valueColumn)
                }
            }

            // Without a table definition the meta is stored with the ID "missing".
            val tableId = tableDefinition?.id ?: "missing"
            val dataTableMetaData = DataTableMeta(tableId, nameColumnName, valueColumnName, selectedItemsMetaList)

            val fieldMetaData = FieldMetaData(field.fieldKey)
            fieldMetaData.dataTableMeta = dataTableMetaData

            // store on the section
            containingSection.addFieldMetadata(field.fieldKey, fieldMetaData)

            // additionally store field meta data in the `all fields meta` under the "dataTable" key
            val allFieldsMetaData = containingSection.fieldsMetaData
            allFieldsMetaData["dataTable"] = fieldMetaData
        }


        /**
         * Finds the device ID based on a remote ID
         */
        @JvmStatic
        fun getDeviceRecordIdByRemoteId(tableDefinitionId : String?, recordId : String?) : String? {

            val db = DBAdapter()
            val record : DataTableRecord? = db.dataTablesGetListRecordByRemoteId(tableDefinitionId, recordId)
            return record?.id

        }
}
