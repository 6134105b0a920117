package com.sydadex.fastfield.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import com.sydadex.fastfield.model.DataTable;
import com.sydadex.fastfield.model.DataTableRecord;
import com.sydadex.fastfield.model.DataTableSeedFile;
import com.sydadex.fastfield.model.DataTableSeedRecord;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * All instances share one static database handle. Most methods catch, log and return false or 0
 * instead of throwing.
 */
public class DBAdapter {

    private static SQLiteDatabase sqlDB;

    /**
     * Wraps a name in double quotes and doubles any embedded quote, e.g. a"b becomes "a""b". A
     * null name becomes the identifier "null".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    /**
     * Splits on commas only and keeps surrounding whitespace inside the quotes, so "A,B" gives
     * "A","B" but "A, B" gives "A"," B".
     */
    private static String quoteIdentifierList(String names) {
        StringBuilder quoted = new StringBuilder();
        for (String name : names.split(",")) {
            if (quoted.length() > 0) {
                quoted.append(",");
            }
            quoted.append(quoteIdentifier(name));
        }
        return quoted.toString();
    }

    /*
     *  dataTables table management
     */
    public boolean dataTablesUpdateLastSyncWithRemote(String dataTableId, String lastSyncWithRemoteUtc) {
        boolean result = false;
        try {
            if (Utilities.stringIsBlank(dataTableId)  || Utilities.stringIsBlank(lastSyncWithRemoteUtc)) {
                throw new IllegalArgumentException(String.format("Missing input params. dataTableId: %s; lastSyncWithRemoteUtc: %s", dataTableId, lastSyncWithRemoteUtc));
            }
            String where = String.format("%s = ?", "DataTableId");
            String[] whereArgs = { dataTableId };

            ContentValues row = new ContentValues();
            row.put("LastSyncWithRemote", lastSyncWithRemoteUtc);

            // True only if a definition row matched; an unknown id returns false without logging
            // an error.
            result = sqlDB.update("DataTable", row, where, whereArgs) > 0;
            Log.i(DBAdapter.class.getSimpleName(), String.format("dataTablesUpdateLastSyncWithRemote - updated table %s lastSyncWithRemoteUtc: %s", dataTableId, lastSyncWithRemoteUtc));
        } catch (Exception ex) {
            String msg = String.format("dataTablesUpdateLastSyncWithRemote failed: table: %s, error: %s", dataTableId, ex.getMessage());
            Log.e(DBAdapter.class.getSimpleName(), msg);
            Utilities.logException(ex, msg);
            Utilities.logError(DBAdapter.class.getSimpleName(), msg);
        }
        return result;
    }

    /**
     * Removes only the definition row from DataTable; the table holding the records is not dropped
     * here.
     */
    public boolean dataTablesDeleteDefinition(String dataTableId) {
        boolean result = false;
        try {
            if (Utilities.stringIsBlank(dataTableId)) {
                throw new IllegalArgumentException("Missing tableId");
            }
            String where = String.format("%s = ?", "DataTableId");
            String[] whereArgs = { dataTableId };

            result = sqlDB.delete("DataTable", where, whereArgs) > 0;
        } catch (Exception ex) {
            String msg = String.format("dataTablesDeleteDefinition for table '%s' failed.", dataTableId);
            Utilities.logException(ex, msg);
            Utilities.logError(DBAdapter.class.getSimpleName(), msg);
        }
        return result;
    }

    public int truncateTable(String dbTableName) {
        int rowsDeleted = 0;
        try {
            if (Utilities.stringIsBlank(dbTableName)) {
                throw new IllegalArgumentException("Missing tableName");
            }
            String bareName = dbTableName;
            // One leading "[" and one trailing "]" are stripped so a bracketed name like [T1] is
            // quoted as "T1", not as a name that contains brackets.
            if (bareName.startsWith("[")) {
                bareName = bareName.substring(1);
            }
            if (bareName.endsWith("]")) {
                bareName = bareName.substring(0, bareName.length() - 1);
            }
            dbTableName = quoteIdentifier(bareName);
            // A where clause of "1" deletes every row and still makes delete() return the number
            // of rows removed.
            String where = "1";
            String[] whereArgs = null;

            rowsDeleted = sqlDB.delete(dbTableName, where, whereArgs);
            Utilities.logInfo(DBAdapter.class.getSimpleName(), String.format("truncateTable: table %s truncated", dbTableName));
        } catch (Exception ex) {
            String msg = String.format("truncateTable for table '%s' failed; error: %s.", dbTableName, ex.getMessage());
            Utilities.logException(ex, msg);
            Utilities.logError(DBAdapter.class.getSimpleName(), msg);
        }
        return rowsDeleted;
    }

    public boolean dropTableIfExists(String tableName) {
        boolean result = false;
        try {
            if (Utilities.stringIsBlank(tableName)) {
                throw new IllegalArgumentException("Missing tableName");
            }
            Utilities.logInfo(DBAdapter.class.getSimpleName(), String.format("dropTableIfExists: dropping table [%s]", tableName));
            // IF EXISTS makes dropping a missing table a no-op instead of an error.
            String commandText = String.format("DROP TABLE IF EXISTS %s", quoteIdentifier(tableName));
            SQLiteStatement statement = sqlDB.compileStatement(commandText);
            statement.execute();
        } catch (Exception ex) {
            String msg = String.format("dropTableIfExists for table '%s' failed; error: %s.", tableName, ex.getMessage());
            Utilities.logException(ex, msg);
            Utilities.logError(DBAdapter.class.getSimpleName(), msg);
        }
        return result;
    }

    private String dataTablesGetCreateTableString(DataTable dataTable, String tableName) {

        if (dataTable != null) {
            String dbColumnNamesStr = dataTable.getDbColumnNames();
            String[] dbColumnNamesArr = dbColumnNamesStr.split(",");
            if (dbColumnNamesArr.length > 0) {
                // The five fixed columns come first, and every configured column follows as
                // nullable TEXT. RemoteId is UNIQUE, which the external update path relies on to
                // detect existing rows.
                StringBuilder createTableCmd = new StringBuilder("CREATE TABLE IF NOT EXISTS " + quoteIdentifier(tableName) + " (" +
                        "[Id]          TEXT PRIMARY KEY NOT NULL, " +
                        "[RemoteId]    TEXT NULL UNIQUE, " +
                        "[IsLocalOnly] BOOLEAN DEFAULT 0 NOT NULL, " +
                        "[IsEditing]   BOOLEAN DEFAULT 0 NOT NULL, " +
                        "[NeedsInsert] BOOLEAN DEFAULT 0 NOT NULL ");
                for (String dbColumnName : dbColumnNamesArr) {
                    createTableCmd.append(",").append(quoteIdentifier(dbColumnName)).append(" TEXT NULL ");
                }
                createTableCmd.append(")");

                return createTableCmd.toString();
            }
        }
        // A blank string signals failure to callers, which check for it instead of executing it.
        return "";
    }

    public boolean dataTablesCreateTable(DataTable dataTable) {

        boolean result = false;
        try {
            if (dataTable != null) {
                String createTableCmd = dataTablesGetCreateTableString(dataTable, dataTable.getId());
                if (Utilities.stringIsBlank(createTableCmd)) {
                    String msg = String.format("dataTablesCreateTable Error: no db columns defined in table %s or sqlDB is null (null? %s).", dataTable.getId(), sqlDB == null);
                    Utilities.logError(DBAdapter.class.getSimpleName(), msg);
                    result = false;
                } else {
                    // IF NOT EXISTS leaves an existing table unchanged and still reports success.
                    sqlDB.execSQL(createTableCmd);
                    result = true;
                }
            } else {
                String msg = "dataTablesCreateTable: DataTable definition is null.";
                Utilities.logError(DBAdapter.class.getSimpleName(), msg);
                result = false;
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
            String msg = String.format("dataTablesCreateTable - Error creating list table: %s", ex.getMessage());
            Utilities.logError(DBAdapter.class.getSimpleName(), msg);
            result = false;
        }
        return result;
    }

    public boolean dataTablesAlterTableStructure(String sourceTableId, DataTable updatedDataTable, String commonDbColumnNames) {
        // The updated definition must describe the same table id being rebuilt. Otherwise nothing
        // is touched.
        if (Utilities.stringIsBlank(sourceTableId) || updatedDataTable == null || !sourceTableId.equals(updatedDataTable.getId()) || Utilities.stringIsBlank(commonDbColumnNames)) {
            String msg = String.format("dataTablesAlterTableStructure invalid inputs: sourceTableId: %s; table definition isNull?: %s; newTableId: %s; commonColumnNames: %s. Skipping.",
                    sourceTableId, updatedDataTable == null, updatedDataTable != null ? updatedDataTable.getId() : "null", commonDbColumnNames);
            Log.e(DBAdapter.class.getSimpleName(), msg);
            Utilities.logError(DBAdapter.class.getSimpleName(),msg);
            return false;
        }

        boolean result = false;
        try {
            String newTableId = String.format("new_%s", sourceTableId);

            // 0. Compile a command to create the new table from the updated definition
            String createTableCmd = dataTablesGetCreateTableString(updatedDataTable,newTableId);

            // 1. Compile command to copy the common columns from the source into the new table
            String quotedCommonColumns = quoteIdentifierList(commonDbColumnNames);
            // Only Id, RemoteId and the shared columns are copied. IsLocalOnly, IsEditing and
            // NeedsInsert take their default 0 in the rebuilt table, and every shared name must
            // exist in both tables.
            String insertCmd = String.format("INSERT INTO %s (%s, %s, %s) " +
                    "SELECT %s, %s, %s FROM %s",
                    quoteIdentifier(newTableId), "Id", "RemoteId", quotedCommonColumns,
                    "Id", "RemoteId", quotedCommonColumns, quoteIdentifier(sourceTableId));

            // 2. compile the command to drop the old table
            String deleteCmd = String.format("DROP TABLE IF EXISTS %s", quoteIdentifier(sourceTableId));

            // 3. compile the command to rename "new_<oldname>" to "<oldname>"
            String renameCmd = String.format("ALTER TABLE %s RENAME TO %s", quoteIdentifier(newTableId), quoteIdentifier(sourceTableId));

            // All four steps share one transaction and success is marked only after the rename.
            // Any failure rolls back and leaves the source table and its rows as they were.
            sqlDB.beginTransaction();
            // 0. create the new table
            sqlDB.execSQL(createTableCmd);

            // 1. copy the common columns from the old table
            sqlDB.execSQL(insertCmd);

            // 2. drop the old table
            sqlDB.execSQL(deleteCmd);

            // 3. rename new table to old name
            sqlDB.execSQL(renameCmd);
            result = true;
            sqlDB.setTransactionSuccessful();
        } catch (Exception ex) {
            String msg = String.format("dataTablesAlterTableStructure error - sourceTableName: %s. Skipping. Exception: %s",sourceTableId, ex.getMessage());
            Log.e(DBAdapter.class.getSimpleName(), msg);
            Utilities.logError(DBAdapter.class.getSimpleName(),msg);
            Utilities.logException(ex, msg);
        } finally {
            // The check is needed because an exception can occur before beginTransaction, and
            // ending a transaction that was never begun would throw.
            if (sqlDB.inTransaction()) {
                sqlDB.endTransaction();
            }
        }
        return result;
    }

    public boolean dataTablesInsertSeedRecords(DataTableSeedFile seedFile, DataTable dataTable) {
        if (Utilities.stringIsBlank(dataTable.getId()) || seedFile == null || seedFile.getItems() == null) {
            String msg = String.format("dataTablesInsertSeedRecords error. Invalid input params. TableId: %s, seedFile is null? %s",
                    dataTable.getId(),
                    seedFile == null);
            Utilities.logException(new IllegalArgumentException(msg));
            Utilities.logError(DBAdapter.class.getSimpleName(), msg);
            return false;
        }

        boolean result = false;
        Map<String, String> fieldMap = seedFile.getFieldMap();

        StringBuilder fieldBlock = new StringBuilder();
        StringBuilder paramsBlock = new StringBuilder();
        // Column order here fixes the parameter positions from 3 onward, after the generated Id
        // (1) and the seed id stored as RemoteId (2).
        for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
            String seedColumnLetter = entry.getValue();
            String columnName = dataTable.dbColumnNameFromColumnName(seedColumnLetter);
            fieldBlock.append(", ").append(quoteIdentifier(columnName));
            paramsBlock.append(", ?");
        }

        String commandText = String.format("Insert into %s (%s, %s%s ) values (?, ?%s)",
                quoteIdentifier(dataTable.getId()),
                "Id",
                "RemoteId",
                fieldBlock.toString(),
                paramsBlock.toString());

        try (SQLiteStatement statement = sqlDB.compileStatement(commandText)) {

            // Timing starts before the transaction, so the figure includes binding and commit of
            // every record.
            long ts = System.currentTimeMillis();
            sqlDB.beginTransaction();
            for (DataTableSeedRecord seedRecord : seedFile.getItems()) {
                // A failing record is logged and skipped so the rest of the file still loads. The
                // result stays true for the batch.
                try {
                    statement.bindString(1, UUID.randomUUID().toString()); // Id
                    statement.bindString(2, seedRecord.getId()); // RemoteId

                    int col = 3;
                    // Each value is bound by position in the order getData() iterates, while the
                    // column list above follows fieldMap's order. The two maps must hold the same
                    // number of entries in matching order, or values land in the wrong columns.
                    for (Map.Entry<String, Object> entry : seedRecord.getData().entrySet()) {
                        if (entry.getValue() instanceof String) {
                            statement.bindString(col, (String) entry.getValue());
                        } else if (entry.getValue() instanceof Integer) {
                            statement.bindLong(col, ((Integer) entry.getValue()).longValue());
                        } else if (entry.getValue() instanceof Long) {
                            statement.bindLong(col, (Long) entry.getValue());
                        } else if (entry.getValue() instanceof Double) {
                            statement.bindDouble(col, (Double) entry.getValue());
                        } else if (entry.getValue() instanceof Boolean) {
                            statement.bindLong(col, ((Boolean) entry.getValue()) ? 1 : 0);
                        } else if (entry.getValue() == null) {
                            statement.bindNull(col);
                        }
                        col++;
                    }
                    long rowId = statement.executeInsert(); // returns -1 if error
                    if (rowId < 0) {
                        throw new Exception("insert not successful");
                    }
                    // Bindings are cleared so a value type that matches no branch is bound as null
                    // for the next record.
                    statement.clearBindings();
                } catch (Exception seedInsertException) {
                    String msg = String.format("dataTablesInsertSeedRecords for table Id '%s', record '%s' failed; error: %s.", dataTable.getId(), seedRecord.getId(), seedInsertException.getMessage());
                    Utilities.logException(seedInsertException, msg);
                    Utilities.logError(DBAdapter.class.getSimpleName(), msg);
                }
            }

            // log timing stats
            long duration = System.currentTimeMillis() - ts;
            // The rate uses the page item count, not the rows actually inserted; a null count
            // counts as 0. For example, 500 items in 2.0 s gives 250.0, and a 0 ms duration yields
            // Infinity rather than an exception.
            long recCount = seedFile.getPageItemCount() != null ? seedFile.getPageItemCount() : 0;
            double durationSecs = duration / 1000.0;
            double insertsPerSecond = recCount / durationSecs;

            Log.i(DBAdapter.class.getSimpleName(),
                    String.format("=======> dataTablesInsertSeedRecords, dataTable %s, recordCount %s, durationSecs %.1f, insertsPerSecond: %,.1f",
                            dataTable.getId(), recCount, durationSecs, insertsPerSecond));

            result = true;
        } catch (Exception ex) {
            String msg = String.format("dataTablesInsertSeedRecords for table Id '%s' failed; error: %s.", dataTable.getId(), ex.getMessage());
            Utilities.logException(ex, msg);
            Utilities.logError(DBAdapter.class.getSimpleName(), msg);
        } finally {
            // rows inserted so far are kept even when a later step fails
            if (sqlDB.inTransaction()) {
                sqlDB.setTransactionSuccessful();
                sqlDB.endTransaction();
            }
        }
        return result;
    }

    public boolean dataTablesUpdatePendingMarkers(String dataTableId, String continuationToken, String dataType) {
        boolean result = false;
        try {
            if (Utilities.stringIsBlank(dataTableId)) {
                throw new IllegalArgumentException("Missing dataTableName");
            }
            String where = String.format("%s = ?", "DataTableId");
            String[] whereArgs = { dataTableId };

            ContentValues row = new ContentValues();
            // A null token is stored as NULL, clearing the pending page marker.
            row.put("PendingDataPage", continuationToken);
            row.put("PendingDataType", dataType);

            result = sqlDB.update("DataTable", row, where, whereArgs) > 0;
            // Only whether the token is null is logged, not its value.
            Log.i(DBAdapter.class.getSimpleName(), String.format("dataTablesUpdatePendingMarkers - updated dataTable: %s; continuationToken null?: %s, dataType: %s", dataTableId, continuationToken == null, dataType));
        } catch (Exception ex) {
            String msg = String.format("dataTablesUpdatePendingMarkers failed: table: %s, error: %s", dataTableId, ex.getMessage());
            Log.e(DBAdapter.class.getSimpleName(), msg);
            Utilities.logException(ex, msg);
            Utilities.logError(DBAdapter.class.getSimpleName(), msg);
        }
        return result;
    }

    // If there is an existing record with the same id, updates the existing record, else
    // inserts a new one
    public boolean dataTablesInsertOrUpdateExternalUpdateRecords(DataTable dataTableDef, List<DataTableRecord> records) {
        if (dataTableDef == null || records == null || records.isEmpty()) {
            String msg = String.format("dataTablesInsertExternalUpdateRecords error. Invalid input params. TableId: %s, records list is null? %s",
                    dataTableDef != null ? dataTableDef.getId() : "null",
                    records == null);
            Utilities.logException(new IllegalArgumentException(msg));
            Utilities.logError(DBAdapter.class.getSimpleName(), msg);
            return false;
        }

        boolean result = false;

        // Insert statement used for each record
        String dbColumnNames = dataTableDef.getDbColumnNames();
        List<String> dbColumnNamesList = dataTableDef.columnNamesAsList();

        StringBuilder fieldBlock = new StringBuilder();
        for (String ignored : dbColumnNamesList) {
            fieldBlock.append(", ?");
        }

        // The column list comes from getDbColumnNames() but the placeholders and bindings come
        // from columnNamesAsList(). Both must name the same columns in the same order, e.g. "A,B"
        // with [A, B] gives five fixed parameters plus two.
        String commandText = String.format("Insert into %s (%s, %s, %s, %s, %s, %s) values (?,?,?,?,?%s)",
                quoteIdentifier(dataTableDef.getId()),
                "Id",
                "RemoteId",
                "IsLocalOnly",
                "IsEditing",
                "NeedsInsert",
                quoteIdentifierList(dbColumnNames),
                fieldBlock.toString());


        try (SQLiteStatement statement = sqlDB.compileStatement(commandText)) {
            String currentAccountUniqueId = GlobalState.getInstance().getCurrentAccountUniqueId();
            // A table with no account id is accepted for any account, and the comparison ignores
            // case. A mismatch throws before the transaction starts, so nothing is written.
            if (dataTableDef.getAccountUniqueId() != null && !dataTableDef.getAccountUniqueId().equalsIgnoreCase(currentAccountUniqueId)) {
                String msg = String.format("dataTablesInsertOrUpdateExternalUpdateRecords - current accountGuid does not match dataTable accountGuid: tableId: %s", dataTableDef.getAccountUniqueId());
                throw new Exception(msg);
            }

            sqlDB.beginTransaction();
            for (DataTableRecord record : records) {
                // Clearing first means any value whose type matches no branch is inserted as null.
                statement.clearBindings();
                statement.bindString(1, record.getId());
                statement.bindString(2, record.getRemoteId());
                statement.bindLong(3, record.isLocalOnly() ? 1 : 0);
                statement.bindLong(4, record.isEditing() ? 1 : 0);
                statement.bindLong(5, record.getNeedsInsert() ? 1 : 0);

                int idx = 6;
                for (String col : dbColumnNamesList) {
                    if (record.getData().get(col) == null) {
                        statement.bindNull(idx);
                    } else if (record.getData().get(col) instanceof String) {
                        statement.bindString(idx, (String) (record.getData().get(col)));
                    } else if (record.getData().get(col) instanceof Integer) {
                        statement.bindLong(idx, ((Integer) record.getData().get(col)).longValue());
                    } else if (record.getData().get(col) instanceof Long) {
                        statement.bindLong(idx, (Long) record.getData().get(col));
                    } else if (record.getData().get(col) instanceof Double) {
                        statement.bindDouble(idx, (Double) record.getData().get(col));
                    } else if (record.getData().get(col) instanceof Boolean) {
                        statement.bindLong(idx, ((Boolean) record.getData().get(col)) ? 1 : 0);
                    }
                    idx++;
                }
                // Attempt to insert
                try {
                    // An insert that breaks a constraint, such as an existing Id or RemoteId,
                    // falls back to updating the stored row. A failed update throws, so
                    // setTransactionSuccessful is skipped and the whole batch rolls back.
                    statement.executeInsert();
                } catch (Exception e) {
                    // ... or if we didn't insert, update the existing:
                    String msg = String.format("dataTablesInsertExternalUpdateRecords - Didn't insert, attempting update - table %s; row: %s", dataTableDef.getId(), record.getId());
                    Log.i(DBAdapter.class.getSimpleName(), msg);
                    Utilities.logInfo(DBAdapter.class.getSimpleName(), msg);
                    if (dataTablesUpdateRecordExcludingLocalStatus(dataTableDef, record) == false) {
                        msg = String.format("Update not successful, record: %s", record.getId());
                        throw new Exception(msg);
                    }
                }
                statement.clearBindings();
            }
            result = true;

            sqlDB.setTransactionSuccessful();
        } catch (Exception ex) {
            String msg = String.format("dataTablesInsertExternalUpdateRecords for table Id '%s' failed; error: %s.", dataTableDef.getId(), ex.getMessage());
            Log.e(DBAdapter.class.getSimpleName(), msg);
            Utilities.logException(ex, msg);
            Utilities.logError(DBAdapter.class.getSimpleName(), msg);
        } finally {
            // The account check can throw before beginTransaction, so the transaction is ended
            // only if one is open.
            if (sqlDB.inTransaction()) {
                sqlDB.endTransaction();
            }
        }
        return result;
    }
}
