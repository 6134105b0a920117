package com.sydadex.fastfield.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import com.sydadex.fastfield.enums.DataTableFieldType;
import com.sydadex.fastfield.model.DataTable;
import com.sydadex.fastfield.model.DataTableRecord;
import com.sydadex.fastfield.model.DataTableRecordSubmission;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBAdapter {

    /**
     * This is shared by every DBAdapter instance and stays null until it is assigned. Each query
     * here dereferences it without a null check.
     */
    private static SQLiteDatabase sqlDB = null;

    private List<DataTableRecord> dataTablesGetListRecords(DataTable tableDefinition, String whereClause, String[] whereClauseArgs) {

        List<DataTableRecord> listRecords = new ArrayList<>();
        Cursor cursor = null;
        // The arguments go through only when there is a where clause, because arguments with no
        // clause would have no placeholders to bind.
        String[] whereClauseParams = (!Utilities.stringIsBlank(whereClause) ? whereClauseArgs : null);

        try {

            if (tableDefinition == null) {
                Utilities.logError("DBAdapter", String.format("Error in dataTablesGetListRecords: TableDefinition is null. whereClause: %s", whereClause));
                return listRecords;
            }

            String currentAccountUniqueId = GlobalState.getInstance().getCurrentAccountUniqueId();
            // A table with no account id skips this check. Otherwise the ids must match, ignoring
            // case. The throw is caught below, so the caller gets an empty list instead of another
            // account's rows.
            if (tableDefinition.getAccountUniqueId() != null && !tableDefinition.getAccountUniqueId().equalsIgnoreCase(currentAccountUniqueId)) {
                throw new Exception(String.format("dataTablesGetListRecords - current accountGuid does not match dataTable accountGuid: tableId: %s", tableDefinition.getId()));
            }

            List<String> dataTableColumnNames = tableDefinition.columnNamesAsList();

            // The id is wrapped in brackets so SQLite reads it as one quoted identifier, even if
            // it does not form a plain name.
            cursor = sqlDB.query(String.format("[%s]", tableDefinition.getId()), null, whereClause, whereClauseParams, null, null, null);
            if (cursor.getCount() > 0) {

                while (cursor.moveToNext()) {

                    Map<String, Object> recordData = new HashMap<>();
                    // Keys are the table's column names. Each one is mapped to its database
                    // column. Keys with no data type are skipped, so they never appear in
                    // recordData.
                    for (String key : dataTableColumnNames) {

                        DataTableFieldType type = tableDefinition.dataTypeByColumnKey(key);
                        String columnName = tableDefinition.dbColumnNameFromColumnName(key);
                        if (type != null) {
                            Object val;
                            switch (type) {
                                case NUMERIC:
                                    // The string form is checked first so a blank or missing value
                                    // becomes null instead of reading as 0.0.
                                    val = (Utilities.stringIsBlank(cursor.getString(cursor.getColumnIndex(columnName))) ? null : cursor.getDouble(cursor.getColumnIndex(columnName)));
                                    break;
                                case BOOL:
                                    // Booleans are stored as integers and only 1 reads as true.
                                    // Any other non-blank value reads as false, and a blank value
                                    // is null.
                                    val = (Utilities.stringIsBlank(cursor.getString(cursor.getColumnIndex(columnName))) ? null : (cursor.getInt(cursor.getColumnIndex(columnName)) == 1));
                                    break;
                                default:
                                    val = (Utilities.stringIsBlank(cursor.getString(cursor.getColumnIndex(columnName))) ? null : cursor.getString(cursor.getColumnIndex(columnName)));
                                    break;
                            }
                            recordData.put(key, val);
                        }
                    }

                    // These bookkeeping columns are read by fixed name and must exist in every
                    // data table, whatever its configured columns are.
                    DataTableRecord listRecord = new DataTableRecord(cursor.getString(cursor.getColumnIndex(DataTableUserListSchema.COL_ID)),
                            cursor.getString(cursor.getColumnIndex(DataTableUserListSchema.COL_REMOTE_ID)),
                            cursor.getInt(cursor.getColumnIndex(DataTableUserListSchema.COL_IS_LOCAL_ONLY)) == 1,
                            cursor.getInt(cursor.getColumnIndex(DataTableUserListSchema.COL_IS_EDITING)) == 1,
                            cursor.getInt(cursor.getColumnIndex(DataTableUserListSchema.COL_NEEDS_INSERT)) == 1,
                            false, null, recordData);
                    listRecords.add(listRecord);
                }
            } else {
                Utilities.logInfo("DBAdapter", String.format("dataTablesGetListRecords - List item query zero results: tableId: %s; whereClause: %s", tableDefinition.getId(), whereClause));
            }

        }
        catch (Exception e) {
            // Every failure is swallowed here. The caller gets whatever rows were collected before
            // the error, which may be none or only part of the table.
            Utilities.logError("DBAdapter", String.format("Error in dataTablesGetListRecords: %s", e.getMessage()));
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return listRecords;
    }

    // region DataTableRecordSubmission

    public boolean dataTableRecordSubmissionInsert(DataTableRecordSubmission insertModel) {

        long result = 0;

        // All three ids are required. A row missing any of them is never written.
        if (insertModel == null
                || Utilities.stringIsBlank(insertModel.getDataTableId())
                || Utilities.stringIsBlank(insertModel.getRecordId())
                || Utilities.stringIsBlank(insertModel.getOriginSubmissionId())) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(DataTableRecordSubmissionSchema.COL_DATA_TABLE_ID, insertModel.getDataTableId());
        values.put(DataTableRecordSubmissionSchema.COL_RECORD_ID, insertModel.getRecordId());
        values.put(DataTableRecordSubmissionSchema.COL_ORIGIN_SUBMISSION_ID, insertModel.getOriginSubmissionId());

        result = sqlDB.insert(DataTableRecordSubmissionSchema.TABLE_NAME, null, values);
        if (result == -1) {
            String msg = String.format("dataTableRecordSubmissionInsert - insert not successful. table: %s, record: %s, submission: %s",
                    insertModel.getDataTableId(), insertModel.getRecordId(), insertModel.getOriginSubmissionId());
            Log.e("DBAdapter", msg);
            Utilities.logError("DBAdapter", msg);
        }

        // insert returns the new row id, or -1 on failure, so only a positive id counts as
        // success.
        return result > 0;
    }

    public List<DataTableRecordSubmission> dataTableRecordSubmissionRetrieveBySubmissionId(String originSubmissionId) {

        List<DataTableRecordSubmission> listResults = new ArrayList<>();

        if (Utilities.stringIsBlank(originSubmissionId)) {
            Log.e("DBAdapter", "dataTableRecordSubmissionRetrieveBySubmissionId - no submissionId passed in. Nothing to query.");
            Utilities.logError("DBAdapter", "dataTableRecordSubmissionRetrieveBySubmissionId - no submissionId passed in. Nothing to query.");
            return listResults;
        }

        String selQuery = String.format("%s = ?", DataTableRecordSubmissionSchema.COL_ORIGIN_SUBMISSION_ID);
        String[] selValues = new String[] { originSubmissionId };

        // try-with-resources closes the cursor even if building a model throws.
        try (Cursor cursor = sqlDB.query(DataTableRecordSubmissionSchema.TABLE_NAME, null, selQuery, selValues, null, null, null)) {
            while (cursor.moveToNext()) {
                DataTableRecordSubmission model = new DataTableRecordSubmission(
                        cursor.getString(cursor.getColumnIndex(DataTableRecordSubmissionSchema.COL_DATA_TABLE_ID)),
                        cursor.getString(cursor.getColumnIndex(DataTableRecordSubmissionSchema.COL_RECORD_ID)),
                        cursor.getString(cursor.getColumnIndex(DataTableRecordSubmissionSchema.COL_ORIGIN_SUBMISSION_ID)));
                listResults.add(model);
            }
        }

        return listResults;
    }

    public DataTableRecordSubmission dataTableRecordSubmissionRetrieveByRecordId(String recordId) {

        DataTableRecordSubmission result = null;

        if (Utilities.stringIsBlank(recordId)) {
            Log.e("DBAdapter", "dataTableRecordSubmissionRetrieveByRecordId - no recordId passed in. Nothing to query.");
            Utilities.logError("DBAdapter", "dataTableRecordSubmissionRetrieveByRecordId - no recordId passed in. Nothing to query.");
            return result;
        }

        String selQuery = String.format("%s = ?", DataTableRecordSubmissionSchema.COL_RECORD_ID);
        String[] selValues = new String[] { recordId };

        try (Cursor cursor = sqlDB.query(DataTableRecordSubmissionSchema.TABLE_NAME, null, selQuery, selValues, null, null, null)) {
            // Only the first matching row is returned when several rows share this record id.
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                result = new DataTableRecordSubmission(
                        cursor.getString(cursor.getColumnIndex(DataTableRecordSubmissionSchema.COL_DATA_TABLE_ID)),
                        cursor.getString(cursor.getColumnIndex(DataTableRecordSubmissionSchema.COL_RECORD_ID)),
                        cursor.getString(cursor.getColumnIndex(DataTableRecordSubmissionSchema.COL_ORIGIN_SUBMISSION_ID)));
            }
        }

        return result;
    }

    public int dataTableRecordSubmissionDeleteBySubmissionId(String submissionId) {

        int deletedRows = 0;

        if (Utilities.stringIsBlank(submissionId)) {
            Log.e("DBAdapter", "dataTableRecordSubmissionDeleteBySubmissionId - no submissionId passed in. Nothing to delete.");
            Utilities.logError("DBAdapter", "dataTableRecordSubmissionDeleteBySubmissionId - no submissionId passed in. Nothing to delete.");
            return deletedRows;
        }

        String selQuery = String.format("%s = ?", DataTableRecordSubmissionSchema.COL_ORIGIN_SUBMISSION_ID);
        String[] selValues = new String[] { submissionId };

        // This removes every link for the submission and returns how many rows went, which is 0
        // when none matched.
        deletedRows = sqlDB.delete(DataTableRecordSubmissionSchema.TABLE_NAME, selQuery, selValues);

        return deletedRows;
    }

    public int dataTableRecordSubmissionDeleteByTableAndRecordId(String dataTableId, String recordId) {

        int deletedRows = 0;

        if (Utilities.stringIsBlank(dataTableId) || Utilities.stringIsBlank(recordId)) {
            String msg = String.format("dataTableRecordSubmissionDeleteByTableAndRecordId - Invalid arguments, dataTableId: %s, recordId: %s. Nothing to delete.",
                    dataTableId, recordId);
            Log.e("DBAdapter", msg);
            Utilities.logError("DBAdapter", msg);
            return deletedRows;
        }

        String selQuery = String.format("%s = ? AND %s = ?", DataTableRecordSubmissionSchema.COL_DATA_TABLE_ID, DataTableRecordSubmissionSchema.COL_RECORD_ID);
        String[] selValues = new String[] { dataTableId, recordId };

        deletedRows = sqlDB.delete(DataTableRecordSubmissionSchema.TABLE_NAME, selQuery, selValues);

        return deletedRows;
    }

    // endregion

    public long getCountFromTable(String tableName) {

        try {
            String sql = String.format("SELECT COUNT(*) FROM %s", tableName);
            SQLiteStatement statement = sqlDB.compileStatement(sql);
            long count = statement.simpleQueryForLong();
            return count;
        }
        catch (SQLiteDoneException e) {
            // 0 rows returned
            Log.i("DBAdapter", String.format("getCountFromTable - zero rows returned for table %s", tableName));
        }
        catch (Exception e) {
            // A missing table is expected and returns 0 without logging. Exceptions with no
            // message are not logged either.
            if(e.getMessage() != null && !e.getMessage().contains("no such table")) {
                Utilities.logException(e);
                Utilities.logError("DBAdapter", String.format("Error checking table for row count - table: %s. Exception: %s", tableName, e.getMessage()));
            }
        }

        return 0;
    }

    public static class DataTableSchema {

        public static final String TABLE_NAME = "DataTable";
        public static final String COL_DATA_TABLE_ID = "DataTableId";
        public static final String COL_NAME = "Name";
        public static final String COL_CONFIG = "Config";
        public static final String COL_SCHEMA_VERSION = "SchemaVersion";
        public static final String COL_LAST_CONFIG_UPDATE = "LastConfigUpdate";
        public static final String COL_LAST_SYNC_WITH_REMOTE = "LastSyncWithRemote";
        public static final String COL_BUTTON_ALIAS = "ButtonAlias";
        public static final String COL_HAS_BUTTON_ALIAS = "HasButtonAlias";
        public static final String COL_COLUMN_NAMES = "ColumnNames";
        public static final String COL_DB_COLUMN_NAMES = "DbColumnNames";
        public static final String COL_PENDING_DATA_TYPE = "PendingDataType";
        public static final String COL_PENDING_DATA_PAGE = "PendingDataPage";
        /**
         * These two are values stored in the pending data type column, not column names.
         */
        public static final String PENDING_TYPE_DATA = "data";
        public static final String PENDING_TYPE_DELTA = "delta";
        public static final String COL_REMOTE_TABLE_DATE = "RemoteTableDate";
        public static final String COL_ACCOUNT_UNIQUE_ID = "AccountUniqueId";
        public static final String COL_HAS_LOCAL_UPDATES = "HasLocalUpdates";
    }

    public static class DataTableRecordSubmissionSchema {
        public static final String TABLE_NAME = "DataTableRecordSubmission";
        public static final String COL_DATA_TABLE_ID = "DataTableId";
        public static final String COL_RECORD_ID = "RecordId";
        public static final String COL_ORIGIN_SUBMISSION_ID = "OriginSubmissionId";
    }

    public static class DataTableUserListSchema {
        public static final String COL_ID = "Id";
        public static final String COL_REMOTE_ID = "RemoteId";
        public static final String COL_IS_LOCAL_ONLY = "IsLocalOnly";
        public static final String COL_IS_EDITING = "IsEditing";
        public static final String COL_NEEDS_INSERT = "NeedsInsert";
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        // region Fields
        private static final String TAG = "DataBaseHelper";
        private static String DB_PATH = "";
        private static final String DB_NAME = "FastField.sqlite";
        private static DatabaseHelper mInstance = null;

        /**
         * onUpgrade does nothing, so raising this number changes no schema by itself. The tables
         * come from the starter file copied out of assets.
         */
        private static final int CURRENT_DB_VERSION = 11;

        // endregion

        // region Construction/Instantiation

        static synchronized DatabaseHelper getInstance() {
            // This is a lazy, synchronized singleton. The constructor's folder and file setup runs
            // once per instance creation.
            if (mInstance == null) {
                mInstance = new DatabaseHelper();
            }
            return mInstance;
        }

        private DatabaseHelper() {

            // An absolute path is passed as the name, so the file lives under the app's internal
            // storage directory. The 1-based version number 11 is what SQLiteOpenHelper compares
            // against the file.
            super(GlobalState.getInstance().applicationContext, String.format("%s/databases/%s", Utilities.getInternalStorageDirectory(), DB_NAME), null, CURRENT_DB_VERSION);

            // Write-ahead logging lets reads go on while a write is in progress on another
            // connection.
            setWriteAheadLoggingEnabled(true);

            // DB_PATH stays empty until this line runs. checkDataBase and copyDataBase depend on
            // it, so they must only run after it.
            DB_PATH = String.format("%s/databases/", Utilities.getInternalStorageDirectory());

            // if db path does not exist - create full path including databases folder
            File dbFileObj = new File(DB_PATH);
            // On a first run the databases folder is missing. It is created, then the starter file
            // is copied into it.
            if (!dbFileObj.exists()) {
                try {
                    if (dbFileObj.mkdirs()) {
                        // Directory creation was successful - create local db file as well
                        createDataBase();
                        if (mInstance != null) {
                            mInstance.close();
                            mInstance = null;
                        }
                    } else {
                        String errorString = String.format("Could not create local db directory structure for: %s", DB_PATH);
                        Utilities.logError(TAG, errorString);
                    }
                } catch (Exception e) {
                    Utilities.logException(e);
                    Utilities.logError(TAG, String.format("Unable to create database directory/database: %s", e.getMessage()));
                }
            }

            // creates the file by copying from assets folder if file not found
            if (!checkDataBase()) {
                String infoString = "Unexpected missing database file. Creating...";
                Utilities.logInfo(TAG, infoString);
                Log.i(TAG, infoString);
                try {
                    createDataBase();
                    if (mInstance != null) {
                        mInstance.close();
                        mInstance = null;
                    }
                } catch (Exception e) {
                    Utilities.logException(e);
                    Utilities.logError(TAG, String.format("Unable to copy/create database file: %s", e.getMessage()));
                }
            }
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {

            super.onConfigure(db);

            // SQLite turns foreign key enforcement off per connection by default. Setting it in
            // onConfigure applies it to every connection this helper opens.
            db.setForeignKeyConstraintsEnabled(true);
        }

        // endregion

        private void createDataBase() {
            // The starter file is copied only when no file exists, so an existing database is
            // never overwritten.
            if (!checkDataBase()) {

                String infoString = "Database file does not exist. Copying starter db to active.";
                Utilities.logInfo(TAG, infoString);
                Log.i(TAG, infoString);

                try {
                    copyDataBase();
                } catch (IOException e) {
                    Utilities.logException(e);
                    Utilities.logError(TAG, String.format("Error copying new Database: %s", e.getMessage()));
                }

            }
        }

        private boolean checkDataBase() {
            // This only checks that the file exists, not whether its contents are a valid
            // database.
            File dbFile = new File(String.format("%s%s", DB_PATH, DB_NAME));
            return dbFile.exists();
        }

        private void copyDataBase() throws IOException {

            // The asset has the same name as the target file. Both streams are closed by the try
            // block even if the copy fails partway.
            try (InputStream mIn = GlobalState.getInstance().getAssets().open(DB_NAME); OutputStream mOut = new FileOutputStream(String.format("%s%s", DB_PATH, DB_NAME))) {

                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream, which ends the loop. It can return fewer than
                // 1024 bytes, so only length bytes are written each time.
                while ((length = mIn.read(buffer)) > 0) {
                    mOut.write(buffer, 0, length);
                }

                mOut.flush();
            }
        }

        /**
         * This returns null when the database cannot be opened. The error is logged and not
         * thrown, so callers must check for null.
         */
        private SQLiteDatabase open() throws SQLException {
            String dbPathName = String.format("%s%s", DB_PATH, DB_NAME);
            SQLiteDatabase databaseReference = null;
            try {
                databaseReference = getWritableDatabase();
            }
            catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("SQLiteDatabase open() from path: %s, Error : %s", dbPathName, e.getMessage()));
            }

            return databaseReference;
        }

        @Override
        public synchronized void close() {
            super.close();
        }

        // region onVersionUpdates

        @Override
        public void onCreate(SQLiteDatabase db) {}

        @Override
        public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        // endregion
    }
}
