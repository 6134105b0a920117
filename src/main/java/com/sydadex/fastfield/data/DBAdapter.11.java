package com.sydadex.fastfield.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import com.sydadex.fastfield.enums.DataTableFieldType;
import com.sydadex.fastfield.model.DataTable;
import com.sydadex.fastfield.model.DataTableRecord;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DBAdapter is the glueware for the app's SQL.
 * This is where data storage and retrieval takes place.
 */
public class DBAdapter {
    /**
     * Shared by every DBAdapter instance and used without a null check, so it must be open before
     * any method here is called.
     */
    private static SQLiteDatabase sqlDB;

    /**
     * Writes only the record's data columns; Id, RemoteId, IsLocalOnly, IsEditing and NeedsInsert
     * keep their stored values. Keys with no type in the definition are dropped. A BOOL value that
     * is neither Boolean nor Integer, including null, leaves that column unchanged.
     */
    public boolean dataTablesUpdateRecordExcludingLocalStatus(DataTable dataTableDefinition, DataTableRecord dataTableRecord)
    {
        boolean success = false;
        if (dataTableDefinition != null && dataTableRecord != null)
        {
            try {
                Map<String, Object> values = dataTableRecord.getData();
                String whereClause = String.format("%s = ?", "Id");
                String[] whereParams = new String[]{ dataTableRecord.getId() };

                ContentValues cv = new ContentValues();

                //iterate through data table record fields and update
                for (HashMap.Entry<String, Object> entry: values.entrySet()) {
                    DataTableFieldType columnDataType = dataTableDefinition.dataTypeByColumnKey(entry.getKey());
                    if (columnDataType != null) {
                        switch (columnDataType) {
                            case BOOL:
                                if (entry.getValue() instanceof Boolean) {
                                    Boolean boolVal = (Boolean) entry.getValue();
                                    // Booleans are stored as 1 or 0, matching the reads, which
                                    // treat only 1 as true.
                                    Integer intVal = (boolVal ? 1 : 0);
                                    cv.put(dataTableDefinition.dbColumnNameFromColumnName(entry.getKey()), intVal);
                                }
                                else if (entry.getValue() instanceof Integer) {
                                    Integer intVal = (Integer) entry.getValue();

                                    cv.put(dataTableDefinition.dbColumnNameFromColumnName(entry.getKey()), intVal);
                                }
                                // Other unsupported or NA cases omitted
                                break;

                            // all other types are stored as text
                            default:
                                // Non-null values go through toString, so a Double 2.5 is stored
                                // as the text "2.5". A null value stays null and clears the
                                // column.
                                String strVal = entry.getValue() != null ? entry.getValue().toString() : null;
                                cv.put(dataTableDefinition.dbColumnNameFromColumnName(entry.getKey()), strVal);

                        }
                    }
                }


                //perform update
                String tableName = String.format("[%s]", dataTableDefinition.getId());

                // An empty ContentValues makes update throw, and the catch turns that into false.
                // This happens, for example, when no key in the record data matches a column in
                // the definition. Otherwise success only means a row with this Id existed. A
                // missing row gives 0 and false, never an insert.
                int successCount = sqlDB.update(tableName, cv, whereClause, whereParams);
                success = successCount > 0;
            }
            catch (Exception ex)
            {
                String errMsg = String.format("dataTablesUpdateRecordExcludingLocalStatus - Update error for table: %s, record: %s", dataTableDefinition.getId(), dataTableRecord.getId());
                Log.e("DBAdapter", errMsg);
                Utilities.logError("DBAdapter", errMsg);
                success = false;
            }
        }
        return success;
    }

    /**
     * Same as dataTablesUpdateRecordExcludingLocalStatus, but it also writes Id, RemoteId and the
     * three local status flags from the record.
     */
    public boolean dataTablesUpdateRecordIncludingLocalStatus(DataTable dataTableDefinition, DataTableRecord dataTableRecord) {
        boolean success = false;
        if (dataTableDefinition != null && dataTableRecord != null) {
            try {
                Map<String, Object> values = dataTableRecord.getData();
                String whereClause = String.format("%s = ?", "Id");
                String[] whereParams = new String[]{dataTableRecord.getId()};

                //record id, remote id and local status flags
                ContentValues cv = new ContentValues();
                // Id is set to the same value the row is matched on, so this never moves the row
                // to another Id.
                cv.put("Id", dataTableRecord.getId());
                cv.put("RemoteId", dataTableRecord.getRemoteId());
                cv.put("IsLocalOnly", dataTableRecord.isLocalOnly());
                cv.put("IsEditing", dataTableRecord.isEditing());
                cv.put("NeedsInsert", dataTableRecord.getNeedsInsert());

                //iterate through data table record fields and update
                for (HashMap.Entry<String, Object> entry : values.entrySet()) {
                    DataTableFieldType columnDataType = dataTableDefinition.dataTypeByColumnKey(entry.getKey());
                    if (columnDataType != null) {
                        switch (columnDataType) {
                            case BOOL:
                                if (entry.getValue() instanceof Boolean) {
                                    Boolean boolVal = (Boolean) entry.getValue();
                                    Integer intVal = (boolVal ? 1 : 0);
                                    cv.put(dataTableDefinition.dbColumnNameFromColumnName(entry.getKey()), intVal);
                                }
                                else if (entry.getValue() instanceof Integer) {
                                    Integer intVal = (Integer) entry.getValue();
                                    cv.put(dataTableDefinition.dbColumnNameFromColumnName(entry.getKey()), intVal);
                                }
                                //other cases unsupported or NA
                                break;

                            default:
                                String strVal = entry.getValue() != null ? entry.getValue().toString() : null;
                                cv.put(dataTableDefinition.dbColumnNameFromColumnName(entry.getKey()), strVal);
                        }
                    }
                }

                //perform update
                String tableName = String.format("[%s]", dataTableDefinition.getId());
                int successCount = sqlDB.update(tableName, cv, whereClause, whereParams);
                success = successCount > 0;
            } catch (Exception ex) {
                String errMsg = String.format("dataTablesUpdateRecordIncludingLocalStatus - Update error for table: %s, record: %s", dataTableDefinition.getId(), dataTableRecord.getId());
                Log.e("DBAdapter", errMsg);
                Utilities.logError("DBAdapter", errMsg);
                success = false;
            }
        }
        return success;
    }

    /**
     * Returns false for null input, an account mismatch or a failed write. Otherwise it inserts
     * the full row, or updates it when the insert is refused.
     */
    public boolean dataTablesInsertOrUpdateRecord(DataTable dataTableDefinition, DataTableRecord dataTableRecord)
    {
        boolean success = false;
        if (dataTableDefinition != null && dataTableRecord != null)
        {
            try {
                GlobalState globalState = GlobalState.getInstance();
                String currentAccountId = globalState.getCurrentAccountUniqueId();

                // A definition with no account id is usable under any account. Otherwise the ids
                // must match, ignoring case. A null current account id never matches a non-null
                // definition account.
                if (dataTableDefinition.getAccountUniqueId() == null || dataTableDefinition.getAccountUniqueId().equalsIgnoreCase(currentAccountId)) {

                    Map<String, Object> values = dataTableRecord.getData();

                    ContentValues cv = new ContentValues();
                    cv.put("Id", dataTableRecord.getId());
                    cv.put("RemoteId", dataTableRecord.getRemoteId());
                    cv.put("IsLocalOnly", dataTableRecord.isLocalOnly());
                    cv.put("IsEditing", dataTableRecord.isEditing());
                    cv.put("NeedsInsert", dataTableRecord.getNeedsInsert());

                    //iterate and add values to the database
                    for (HashMap.Entry<String, Object> entry : values.entrySet()) {
                        DataTableFieldType columnDataType = dataTableDefinition.dataTypeByColumnKey(entry.getKey());

                        if (columnDataType != null) {
                            switch (columnDataType) {
                                case BOOL:
                                    if (entry.getValue() instanceof Boolean) {
                                        Boolean boolVal = (Boolean) entry.getValue();
                                        Integer intVal = (boolVal ? 1 : 0);
                                        cv.put(dataTableDefinition.dbColumnNameFromColumnName(entry.getKey()), intVal);
                                    } else if (entry.getValue() instanceof Integer) {
                                        Integer intVal = (Integer) entry.getValue();
                                        cv.put(dataTableDefinition.dbColumnNameFromColumnName(entry.getKey()), intVal);
                                    }
                                    //other cases unsupported or NA
                                    break;

                                // all other types are expected to hold strings
                                default:
                                    // Non-BOOL values must already be strings or null here. Any
                                    // other type, such as a Double, throws ClassCastException, and
                                    // the whole insert returns false. The update methods call
                                    // toString instead.
                                    String strVal = (String) entry.getValue();
                                    cv.put(dataTableDefinition.dbColumnNameFromColumnName(entry.getKey()), strVal);

                            }
                        }
                    }

                    //insert first, fall back to update
                    String tableName = String.format("[%s]", dataTableDefinition.getId());

                    // insert returns -1 when the row cannot be written, for example when a row
                    // with this Id already exists. Only then is the update below tried.
                    long itemInserted = sqlDB.insert(tableName, null, cv);

                    success = itemInserted > 0;

                    if (!success) {
                        String errMsg = String.format("dataTablesInsertOrUpdateRecord - Insert error for table: %s, record: %s. Attempting update instead...",
                                dataTableDefinition.getId(), dataTableRecord.getId());
                        Log.e("DBAdapter", errMsg);
                        Utilities.logInfo("DBAdapter", errMsg);
                        // The fallback also rewrites Id, RemoteId and the local status flags. The
                        // stored row then matches the record for every column the record carries.
                        success = dataTablesUpdateRecordIncludingLocalStatus(dataTableDefinition, dataTableRecord);
                    }
                }
                else
                {
                    String errMsg = String.format("dataTablesInsertOrUpdateRecord - current accountGuid does not match dataTable accountGuid: tableId: %s", dataTableDefinition.getAccountUniqueId());
                    // Thrown only to reach the shared catch, so the caller gets false and the
                    // insert error message is logged.
                    throw new Exception(errMsg);
                }
            }
            catch (Exception ex)
            {
                String errMsg = String.format(
                        "dataTablesInsertOrUpdateRecord - Insert error for table: %s, record: %s", dataTableDefinition.getId(),
                        dataTableRecord.getId());
                Log.e("DBAdapter", errMsg);
                Utilities.logError("DBAdapter", errMsg);
                success = false;
            }

        }

        return success;

    }


    public boolean dataTablesDeleteRecords(DataTable dataTableDefinition, List<DataTableRecord> dataTableRecords)
    {
        boolean success = true;

        // A null definition, a null list or an empty list all return false and log an
        // IllegalArgumentException without touching the database.
        if (dataTableDefinition != null && dataTableRecords != null && !dataTableRecords.isEmpty())
        {
            // Parameterized delete statement
            String deleteSql = String.format("DELETE FROM [%s] WHERE %s = ?", dataTableDefinition.getId(), "Id");

            // Stays false if the statement cannot be compiled or the delete loop fails
            success = false;
            // The statement is compiled before the transaction starts. A compile failure therefore
            // leaves no transaction open, and the inTransaction check in finally skips
            // endTransaction.
            try (SQLiteStatement delete = sqlDB.compileStatement(deleteSql)) {
                // Wrapping deletes in a transaction
                sqlDB.beginTransaction();

                for(DataTableRecord record : dataTableRecords) {
                    // A failing record is logged and skipped, and the loop goes on. The deletes
                    // that did succeed are still committed, and success still ends up true.
                    try {
                        // Binds the record id to the placeholder, then runs the delete w/ executeUpdateDelete()
                        delete.bindString(1, record.getId());
                        delete.executeUpdateDelete();
                        // If executeUpdateDelete throws, this is skipped. That is harmless,
                        // because the next bindString replaces slot 1.
                        delete.clearBindings();
                    } catch (Exception recEx){

                        String recordErrMsg = String.format("dataTablesDeleteRecords for table Id '%s', record '%s' failed; error: %s.", dataTableDefinition.getId(), record.getId(), recEx.getMessage());
                        Log.e("DBAdapter", recordErrMsg);
                        Utilities.logException(recEx, recordErrMsg);
                        Utilities.logError("DBAdapter", recordErrMsg);
                    }
                }

                success = true;

                // Marks the transaction to be committed
                sqlDB.setTransactionSuccessful();

            } catch (Exception ex) {
                String errMsg = String.format("dataTablesDeleteRecords for table Id '%s' failed, will roll back. Error: %s.", dataTableDefinition.getId(), ex.getMessage());
                Log.e("DBAdapter", errMsg);
                Utilities.logException(ex, errMsg);
                Utilities.logError("DBAdapter", errMsg);
            } finally {
                // Commits if marked successful, otherwise rolls back
                if (sqlDB.inTransaction()){
                    sqlDB.endTransaction();
                }
            }
        } else {
            String warningMsg = String.format(
                    "dataTablesDeleteRecords error. Invalid input params. TableId: %s, records list is null? %s",
                    dataTableDefinition != null ? dataTableDefinition.getId() : "null",
                    dataTableRecords == null
                            );
            Utilities.logException(new IllegalArgumentException(warningMsg));
            Utilities.logError("DBAdapter", warningMsg);
            success = false;
        }

        return success;
    }

    /**
     * Returns null for blank ids, an unknown table, no matching row, an account mismatch or any
     * read error, and callers cannot tell these apart. The data map is keyed by column name.
     */
    public DataTableRecord dataTablesGetListRecord(String dataTableId, String dataTableRecordId)
    {
        DataTableRecord dataTableRecord = null;
        Cursor cursor = null;
        try
        {
            if (Utilities.stringIsBlank(dataTableId) || Utilities.stringIsBlank(dataTableRecordId))
            {
                Utilities.logError("DBAdapter", String.format("Invalid input params in dataTablesGetListRecord: tableId: %s; recordId: %s", dataTableId, dataTableRecordId));
                return null;
            }

            DataTable dataTableDefinition = dataTableGetDefinition(dataTableId);
            if(dataTableDefinition == null)
            {
                Utilities.logInfo("DBAdapter", String.format("dataTablesGetListRecord - DataTable definition query zero results: tableId: %s; recordId: %s", dataTableId, dataTableRecordId));
                return null;
            }

            GlobalState globalState = GlobalState.getInstance();

            String currentAccountId = globalState.getCurrentAccountUniqueId();
            // The account rule is the same as for inserts; a mismatch is thrown into the catch and
            // gives null.
            if (dataTableDefinition.getAccountUniqueId() == null || dataTableDefinition.getAccountUniqueId().equalsIgnoreCase(currentAccountId))
            {
                List<String> columnNames = dataTableDefinition.columnNamesAsList();

                //where criteria for data rows and field retrieval
                String whereClause = String.format("%s = ?", "Id");
                String[] whereParams = { dataTableRecordId };

                // The table id cannot be bound as a parameter, so it goes into the SQL quoted in
                // square brackets. SQLite accepts that quoting for identifiers such as ids
                // containing hyphens.
                String listTableName = String.format("[%s]", dataTableId);
                cursor = sqlDB.query(listTableName, null, whereClause, whereParams, null, null, null);
                if (cursor.getCount() > 0)
                {
                    // The count is above zero, so this lands on the first row. If more than one
                    // row matches, the rest are ignored.
                    cursor.moveToNext();
                    Map<String, Object> recordData = new HashMap<>();
                    for (String columnName : columnNames)
                    {
                        DataTableFieldType columnDataType = dataTableDefinition.dataTypeByColumnKey(columnName);
                        // getColumnIndex gives -1 for a column the table lacks. The cursor rejects
                        // that index, and the whole lookup returns null.
                        String dbColumnKey =  dataTableDefinition.dbColumnNameFromColumnName(columnName);
                        if (columnDataType != null)
                        {
                            switch (columnDataType) {
                                case BOOL:
                                    Object recordDataPartial;
                                    // A NULL or blank stored value reads back as null rather than
                                    // false. A BOOL column therefore has three states: null, true
                                    // (stored 1) and false (any other number).
                                    if (Utilities.stringIsBlank(cursor.getString(cursor.getColumnIndex(dbColumnKey)))) {
                                        recordDataPartial = null;
                                    } else {
                                        // Only exactly 1 counts as true. Booleans are written as 1
                                        // or 0, but an Integer value such as 2 is written as is
                                        // and reads back as false.
                                        recordDataPartial = cursor.getInt(cursor.getColumnIndex(dbColumnKey)) == 1;
                                    }
                                    recordData.put(columnName, recordDataPartial);
                                    break;

                                case NUMERIC:
                                    if (Utilities.stringIsBlank(cursor.getString(cursor.getColumnIndex(dbColumnKey)))) {
                                        recordDataPartial = null;
                                    } else {
                                        // NUMERIC values come back as Double whatever form they
                                        // were stored in; a stored "42" reads as 42.0.
                                        recordDataPartial = cursor.getDouble(cursor.getColumnIndex(dbColumnKey));
                                    }
                                    recordData.put(columnName, recordDataPartial);
                                    break;

                                // all other types are read as text
                                default:
                                    if (Utilities.stringIsBlank(cursor.getString(cursor.getColumnIndex(dbColumnKey)))) {
                                        recordDataPartial = null;
                                    } else {
                                        // Blank text is turned into null, so an empty string
                                        // written earlier reads back as null.
                                        recordDataPartial = cursor.getString(cursor.getColumnIndex(dbColumnKey));
                                    }
                                    recordData.put(columnName, recordDataPartial);

                            }
                        }
                    }

                    // Id, RemoteId and the three flags come from fixed columns outside the
                    // definition's column list. Each flag is true only when stored as 1.
                    dataTableRecord = new DataTableRecord(
                            cursor.getString(cursor.getColumnIndex("Id")),
                            cursor.getString(cursor.getColumnIndex("RemoteId")),
                            cursor.getInt(cursor.getColumnIndex("IsLocalOnly")) == 1, // IS_LOCAL_ONLY
                            cursor.getInt(cursor.getColumnIndex("IsEditing")) == 1, // IS_EDITING
                            cursor.getInt(cursor.getColumnIndex("NeedsInsert")) == 1, // NEEDS_INSERT
                            false,
                            null,
                            recordData
                            );
                }
                else
                {
                    Utilities.logInfo("DBAdapter", String.format("dataTablesGetListRecord - List item query zero results: tableId: %s; recordId: %s", dataTableId, dataTableRecordId));
                }
            }
            else
            {
                String errMsg = String.format("dataTablesGetListRecord - current accountGuid does not match dataTable accountGuid: tableId: %s; recordId: %s", dataTableId, dataTableRecordId);
                throw new Exception(errMsg);
            }
        }
        catch (Exception ex)
        {
            Utilities.logError("DBAdapter", String.format("Error in dataTablesGetListRecord: %s", ex.getMessage()));
            dataTableRecord = null;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return dataTableRecord;
    }

    //lookup one specific record from a datatable by the remote id
    public DataTableRecord dataTablesGetListRecordByRemoteId(String dataTableId, String dataTableRecordRemoteId)
    {
        // Same result rules as dataTablesGetListRecord, but rows are matched on RemoteId instead
        // of Id.
        DataTableRecord dataTableRecord = null;
        Cursor cursor = null;
        try
        {
            if (Utilities.stringIsBlank(dataTableId) || Utilities.stringIsBlank(dataTableRecordRemoteId))
            {
                Utilities.logError("DBAdapter", String.format("Invalid input params in dataTablesGetListRecordByRemoteId: tableId: %s; recordId: %s", dataTableId, dataTableRecordRemoteId));
                return null;
            }

            DataTable dataTableDefinition = dataTableGetDefinition(dataTableId);
            if(dataTableDefinition == null)
            {
                Utilities.logInfo("DBAdapter", String.format("dataTablesGetListRecordByRemoteId - DataTable definition query zero results: tableId: %s; recordId: %s", dataTableId, dataTableRecordRemoteId));
                return null;
            }

            GlobalState globalState = GlobalState.getInstance();

            String currentAccountId = globalState.getCurrentAccountUniqueId();
            if (dataTableDefinition.getAccountUniqueId() == null || dataTableDefinition.getAccountUniqueId().equalsIgnoreCase(currentAccountId))
            {
                List<String> columnNames = dataTableDefinition.columnNamesAsList();

                //where criteria for data rows and field retrieval
                String whereClause = String.format("%s = ?", "RemoteId");
                String[] whereParams = { dataTableRecordRemoteId };

                String listTableName = String.format("[%s]", dataTableId);


                cursor = sqlDB.query(listTableName, null, whereClause, whereParams, null, null, null);
                if (cursor.getCount() > 0)
                {
                    // Several rows can share a RemoteId; only the first row returned is used.
                    cursor.moveToNext();
                    Map<String, Object> recordData = new HashMap<>();
                    for (String columnName : columnNames)
                    {
                        DataTableFieldType columnDataType = dataTableDefinition.dataTypeByColumnKey(columnName);
                        String dbColumnKey =  dataTableDefinition.dbColumnNameFromColumnName(columnName);
                        if (columnDataType != null)
                        {
                            switch (columnDataType) {
                                case BOOL:
                                    Object recordDataPartial;
                                    if (Utilities.stringIsBlank(cursor.getString(cursor.getColumnIndex(dbColumnKey)))) {
                                        recordDataPartial = null;
                                    } else {
                                        recordDataPartial = cursor.getInt(cursor.getColumnIndex(dbColumnKey)) == 1;
                                    }
                                    recordData.put(dbColumnKey, recordDataPartial);
                                    break;

                                case NUMERIC:
                                    if (Utilities.stringIsBlank(cursor.getString(cursor.getColumnIndex(dbColumnKey)))) {
                                        recordDataPartial = null;
                                    } else {
                                        recordDataPartial = cursor.getDouble(cursor.getColumnIndex(dbColumnKey));
                                    }
                                    recordData.put(dbColumnKey, recordDataPartial);
                                    break;

                                // all other types are read as text
                                default:
                                    if (Utilities.stringIsBlank(cursor.getString(cursor.getColumnIndex(dbColumnKey)))) {
                                        recordDataPartial = null;
                                    } else {
                                        recordDataPartial = cursor.getString(cursor.getColumnIndex(dbColumnKey));
                                    }
                                    recordData.put(dbColumnKey, recordDataPartial);
                            }
                        }
                    }

                    dataTableRecord = new DataTableRecord(
                            cursor.getString(cursor.getColumnIndex("Id")),
                            cursor.getString(cursor.getColumnIndex("RemoteId")),
                            cursor.getInt(cursor.getColumnIndex("IsLocalOnly")) == 1, // IS_LOCAL_ONLY
                            cursor.getInt(cursor.getColumnIndex("IsEditing")) == 1, // IS_EDITING
                            cursor.getInt(cursor.getColumnIndex("NeedsInsert")) == 1, // NEEDS_INSERT
                            false,
                            null,
                            recordData
                    );
                }
                else
                {
                    Utilities.logInfo("DBAdapter", String.format("dataTablesGetListRecordByRemoteId - List item query zero results: tableId: %s; recordId: %s", dataTableId, dataTableRecordRemoteId));
                }
            }
            else
            {
                String errMsg = String.format("dataTablesGetListRecord - current accountGuid does not match dataTable accountGuid: tableId: %s; remoteRecordId: %s", dataTableId, dataTableRecordRemoteId);
                throw new Exception(errMsg);
            }
        }
        catch (Exception ex)
        {
            Utilities.logError("DBAdapter", String.format("Error in dataTablesGetListRecordByRemoteId: %s", ex.getMessage()));
            dataTableRecord = null;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return dataTableRecord;
    }

    /**
     * Selects rows whose IsLocalOnly column is stored as 1, through dataTablesGetListRecords.
     */
    public List<DataTableRecord> dataTablesGetLocallyChangedListRecords(DataTable tableDefinition)
    {
        String whereClause = String.format("%s = ?", "IsLocalOnly");
        String[] whereParams = {"1"};
        return dataTablesGetListRecords(tableDefinition, whereClause, whereParams);
    }
}
