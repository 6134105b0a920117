package com.sydadex.fastfield.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import com.sydadex.fastfield.model.DataTable;
import com.sydadex.fastfield.model.DataTableConfig;
import com.sydadex.fastfield.model.UserGroup;
import com.sydadex.fastfield.model.UserGroupUser;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;
import com.squareup.moshi.Moshi;

import java.util.Objects;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every method uses this one static connection, so it must already be open before any call; none
 * of the methods here open or close it.
 */
public class DBAdapter {

    private static SQLiteDatabase sqlDB;

    /**
     * Returns the current user's group memberships for the current account, sorted by group name
     * and then last name. Returns an empty list when there are no rows or the query fails.
     */
    public List<UserGroupUser> userGroupUsersList() {

        List<UserGroupUser> items = new ArrayList<>();

        GlobalState glblInstance = GlobalState.getInstance();
        int userId = glblInstance.getCurrentUserId();
        int accountId = glblInstance.getCurrentAccountId();
        String[] whereArgs = new String[] { String.valueOf(userId), String.valueOf(accountId) };
        String query = "SELECT FirstName, LastName, UserName, GroupName, GroupUniqueId FROM UserGroupUsers WHERE UserId=? and AccountId = ? ORDER BY GroupName, LastName ASC";

        try (Cursor resultSet = sqlDB.rawQuery(query, whereArgs)) {
            UserGroupUser item;

            while (resultSet.moveToNext()) {
                item = new UserGroupUser();
                item.setFirstName(resultSet.getString(resultSet.getColumnIndex("FirstName")));
                item.setLastName(resultSet.getString(resultSet.getColumnIndex("LastName")));
                item.setUserName(resultSet.getString(resultSet.getColumnIndex("UserName")));
                item.setGroupName(resultSet.getString(resultSet.getColumnIndex("GroupName")));
                item.setGroupUniqueId(resultSet.getString(resultSet.getColumnIndex("GroupUniqueId")));
                items.add(item);
            }

        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("DBAdapter", String.format("userGroupUserList: %s", ex.getMessage()));
        }

        return items;
    }

    /**
     * GROUP BY turns several rows for the same group into one entry. The argument order, account
     * then user, must match the placeholder order.
     */
    public List<UserGroup> userGroupCurrentList() {
        List<UserGroup> items = new ArrayList<>();

        GlobalState glblInstance = GlobalState.getInstance();
        int userId = glblInstance.getCurrentUserId();
        int accountId = glblInstance.getCurrentAccountId();
        String[] whereArgs = new String[] { String.valueOf(accountId), String.valueOf(userId)};
        String query = "select AccountId, GroupName, GroupUniqueId from UserGroupUsers where AccountId = ? and Userid = ? group by AccountId, GroupName, GroupUniqueId";

        try (Cursor resultSet = sqlDB.rawQuery(query, whereArgs)) {
            UserGroup item;

            while (resultSet.moveToNext()) {
                item = new UserGroup();
                item.setAccountId(resultSet.getInt(resultSet.getColumnIndex("AccountId")));
                item.setName(resultSet.getString(resultSet.getColumnIndex("GroupName")));
                item.setUniqueId(resultSet.getString(resultSet.getColumnIndex("GroupUniqueId")));
                items.add(item);
            }

        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("DBAdapter", String.format("userGroupCurrentList: %s", ex.getMessage()));
        }

        return items;
    }

    /**
     * COLLATE NOCASE applies only to the UserName comparison, so a name differing only in letter
     * case still matches. String.valueOf turns a null user name into the text "null".
     */
    public List<String> userGroupCurrentUserGroups() {

        List<String> items = new ArrayList<>();

        GlobalState glblInstance = GlobalState.getInstance();
        String userName = glblInstance.getCurrentUserName();
        int accountId = glblInstance.getCurrentAccountId();
        int userId = glblInstance.getCurrentUserId();
        String[] whereArgs = new String[]{String.valueOf(accountId), String.valueOf(userId), String.valueOf(userName)};

        String query = "SELECT GroupName FROM UserGroupUsers WHERE AccountId = ? AND UserId = ? AND UserName = ? COLLATE NOCASE";

        try (Cursor resultSet = sqlDB.rawQuery(query, whereArgs)) {

            String item;
            while (resultSet.moveToNext(
            )) {
                item = resultSet.getString(resultSet.getColumnIndex("GroupName"));
                items.add(item);
            }

        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("DBAdapter", String.format("userGroupCurrentUserGroups: %s", ex.getMessage()));
        }

        return items;
    }

    /**
     * Deleting and then inserting inside one transaction keeps at most one row per user, account
     * and key. If anything throws, the transaction is not marked successful, so the delete is
     * rolled back as well.
     */
    public boolean dataCacheStoreItem(int userId, int accountId, String key, String value) {

        boolean result = false;
        // An empty or null key is refused before the transaction starts, so nothing is written.
        if (key == null || key.isEmpty()) {
            return false;
        }

        sqlDB.beginTransaction();

        try {
            sqlDB.delete("DataCache", "UserId=? and AccountId=? and key=?",
                    new String[]{String.valueOf(userId), String.valueOf(accountId), key});
            ContentValues iv = new ContentValues();
            iv.put("AccountId",        accountId);
            iv.put("UserId",           userId);
            iv.put("Key",              key);
            iv.put("Value",            value);

            // Insert values and return true if success
            result = sqlDB.insert("DataCache", null, iv) > 0;

            // Marked successful even when insert returned -1, so the delete is still committed in
            // that case.
            sqlDB.setTransactionSuccessful();

        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("DBAdapter", String.format("dataCacheStoreItem error: %s", ex.getMessage()));
            result = false;

        } finally {
            // Guarded so a transaction that failed to begin is never ended.
            if (sqlDB.inTransaction()) {
                sqlDB.endTransaction();
            }
        }

        return result;

    }

    /**
     * Returns null both when the key is absent and when the query fails. Callers cannot tell these
     * two cases apart.
     */
    public  String dataCacheRetrieveValue(int userId, int accountId, String key) {
        String query = "SELECT [Value] FROM DataCache WHERE UserId=? and AccountId=? and `Key`=?";
        String whereArgs[] = new String[] { String.valueOf(userId), String.valueOf(accountId), key };
        String result = null;

        try (Cursor resultSet = sqlDB.rawQuery(query, whereArgs)) {
            // Only the first row is read. The delete-then-insert in dataCacheStoreItem normally
            // leaves no more than one.
            int count = resultSet.getCount();
            if (count > 0) {
                resultSet.moveToFirst();
                result = resultSet.getString(resultSet.getColumnIndex("Value"));
            }

        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("DBAdapter", String.format("dataCacheRetrieveValue: %s", ex.getMessage()));
        }

        return result;
    }

    /**
     * Returns true only when at least one row was deleted. A null userId or accountId throws on
     * toString inside the inner try, which leaves the result false.
     */
    public  boolean dataCacheClearValue(Integer userId, Integer accountId, String key) {
        String sql = "DELETE FROM DataCache WHERE UserId = ? and AccountId = ? and `Key` = ?";
        boolean result = false;

        try (SQLiteStatement statement = sqlDB.compileStatement(sql)) {

            // The transaction begins only after the statement compiles. A compile failure skips
            // straight to the outer catch, and no transaction is open at that point.
            sqlDB.beginTransaction();

            try {
                statement.bindString(1, userId.toString());
                statement.bindString(2, accountId.toString());
                statement.bindString(3, key);
                result = statement.executeUpdateDelete() > 0;
                statement.clearBindings();

            } catch (Exception ex) {
                String msg = String.format("dataCacheClearValue for userId '%s', accountId '%s', key '%s' failed; error: %s.", userId, accountId, key, ex.getMessage());
                Log.e("DBAdapter", msg); Utilities.logException(ex, msg); Utilities.logError("DBAdapter", msg);

            }

            // Reached even when the inner catch handled an error, so the transaction is always
            // committed at this point.
            sqlDB.setTransactionSuccessful();

        } catch (Exception ex) {
            String msg = String.format("dataCacheClearValue for userId '%s', accountId '%s', key '%s' failed, will roll back. Error: %s.", userId, accountId, key, ex.getMessage());
            Log.e("DBAdapter", msg); Utilities.logException(ex, msg); Utilities.logError("DBAdapter", msg);

        } finally {
            if (sqlDB.inTransaction()) {
                sqlDB.endTransaction();
            }
        }

        return result;

    }


    /**
     * Table names are joined in alphabetical order with commas and no spaces, for example "A,B,C".
     * Returns an empty string when there are no tables or the query fails.
     */
    public String getDbTablesCsv() {
        String query = "select tbl_name from sqlite_master where type = 'table' order by tbl_name";
        List<String> tables = new ArrayList<>();

        try (Cursor resultSet = sqlDB.rawQuery(query, null)) {

            String item;
            int count = resultSet.getCount();
            if (count > 0) {
                while (resultSet.moveToNext()) {
                    item = resultSet.getString(resultSet.getColumnIndex("tbl_name"));
                    tables.add(item);
                }
            }

        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("DBAdapter", String.format("getDbTablesCsv exception: %s", ex.getMessage()));
        }

        return String.join(",", tables);
    }


    /**
     * Limited to the current user's row, so another user's dispatch with the same id is never
     * changed. Exceptions are not caught and reach the caller.
     */
    public boolean formDispatchUpdateIsGroupDispatch(int dispatchId, boolean isGroupDispatch) {

        String sql = "UPDATE FormDispatch SET IsGroupDispatch=? WHERE DispatchId=? AND UserId=?";

        SQLiteStatement statement = sqlDB.compileStatement(sql);

        // Stored as 1 or 0, because SQLite has no boolean type.
        statement.bindLong(1, isGroupDispatch ? 1 : 0);
        statement.bindLong(2, dispatchId);
        statement.bindLong(3, GlobalState.getInstance().getCurrentUserId());

        return statement.executeUpdateDelete() > 0;
    }



    // *******************************************************************************************
    // *****************************       DataTable operations       ****************************
    // *******************************************************************************************

    public List<DataTable> dataTableGetAllDefinitions() {
        String table = "DataTable";
        String[] columns = { "DataTableId", "AccountUniqueId", "Name", "SchemaVersion", "LastConfigUpdate", "LastSyncWithRemote", "RemoteTableDate", "HasButtonAlias", "ButtonAlias",
                "ColumnNames", "DbColumnNames", "Config", "HasLocalUpdates", "PendingDataPage", "PendingDataType" };
        String selection = String.format("%s = ?", "AccountUniqueId");
        String[] whereParams = { GlobalState.getInstance().getCurrentAccountUniqueId() };

        // Stays an immutable empty list when no rows match or the query fails, so callers must not
        // add to the result.
        List<DataTable> list = Collections.emptyList();
        Moshi moshi = GlobalState.getInstance().getMoshi();

        // Only definitions for the current account are returned.
        try (Cursor cursor = sqlDB.query(table, columns, selection, whereParams, null, null, null)) {

            int recordsCount = cursor.getCount();
            if (recordsCount > 0) {
                list = new ArrayList<>();

                while (cursor.moveToNext()) {
                    DataTable record = new DataTable(
                            cursor.getString(cursor.getColumnIndex("DataTableId")),
                            cursor.getString(cursor.getColumnIndex("Name")),
                            cursor.getString(cursor.getColumnIndex("AccountUniqueId")),
                            cursor.getInt(cursor.getColumnIndex("SchemaVersion")),
                            cursor.getString(cursor.getColumnIndex("LastConfigUpdate")),
                            cursor.getString(cursor.getColumnIndex("RemoteTableDate")),
                            (cursor.getInt(cursor.getColumnIndex("HasButtonAlias")) == 1),
                            cursor.getString(cursor.getColumnIndex("ButtonAlias")),
                            cursor.getString(cursor.getColumnIndex("ColumnNames")),
                            cursor.getString(cursor.getColumnIndex("DbColumnNames")),
                            Objects.requireNonNull(moshi.adapter(DataTableConfig.class).fromJson(cursor.getString(cursor.getColumnIndex("Config")))),
                            cursor.getString(cursor.getColumnIndex("LastSyncWithRemote")),
                            cursor.getString(cursor.getColumnIndex("PendingDataPage")),
                            cursor.getString(cursor.getColumnIndex("PendingDataType")),
                            (cursor.getInt(cursor.getColumnIndex("HasLocalUpdates")) == 1)
                    );

                    list.add(record);
                }
            }

        } catch (Exception ex) {
            String msg = String.format("dataTableGetAllDefinitions exception: %s", ex.getMessage());
            Utilities.logException(ex, msg);
            Utilities.logError("DBAdapter", msg);
        }

        return list;

    }

    /**
     * Matches by id alone, with no account filter. Returns null when the id is not found or a row
     * cannot be built.
     */
    public DataTable dataTableGetDefinition(String dataTableId) {
        String table = "DataTable";
        String[] columns = { "DataTableId", "AccountUniqueId", "Name", "SchemaVersion", "LastConfigUpdate", "LastSyncWithRemote", "RemoteTableDate", "HasButtonAlias", "ButtonAlias",
                "ColumnNames", "DbColumnNames", "Config", "HasLocalUpdates", "PendingDataPage", "PendingDataType" };
        String selection = String.format("%s = ?", "DataTableId");
        String[] whereParams = { dataTableId };

        DataTable definitionRecord = null;
        Moshi moshi = GlobalState.getInstance().getMoshi();

        try (Cursor cursor = sqlDB.query(table, columns, selection, whereParams, null, null, null)) {

            int recordsCount = cursor.getCount();
            if (recordsCount > 0) {
                // With duplicate ids, only the first row returned is used.
                cursor.moveToNext();

                definitionRecord = new DataTable(
                        cursor.getString(cursor.getColumnIndex("DataTableId")),
                        cursor.getString(cursor.getColumnIndex("Name")),
                        cursor.getString(cursor.getColumnIndex("AccountUniqueId")),
                        cursor.getInt(cursor.getColumnIndex("SchemaVersion")),
                        cursor.getString(cursor.getColumnIndex("LastConfigUpdate")),
                        cursor.getString(cursor.getColumnIndex("RemoteTableDate")),
                        (cursor.getInt(cursor.getColumnIndex("HasButtonAlias")) == 1),
                        cursor.getString(cursor.getColumnIndex("ButtonAlias")),
                        cursor.getString(cursor.getColumnIndex("ColumnNames")),
                        cursor.getString(cursor.getColumnIndex("DbColumnNames")),
                        Objects.requireNonNull(moshi.adapter(DataTableConfig.class).fromJson(cursor.getString(cursor.getColumnIndex("Config")))),
                        cursor.getString(cursor.getColumnIndex("LastSyncWithRemote")),
                        cursor.getString(cursor.getColumnIndex("PendingDataPage")),
                        cursor.getString(cursor.getColumnIndex("PendingDataType")),
                        (cursor.getInt(cursor.getColumnIndex("HasLocalUpdates")) == 1)
                );
            }

        } catch (Exception ex) {
            String msg = String.format("dataTableGetDefinition exception: %s", ex.getMessage());
            Log.e("DBAdapter", msg); Utilities.logException(ex, msg); Utilities.logError("DBAdapter", msg);
        }

        return definitionRecord;
    }

    /**
     * The stored AccountUniqueId comes from accountGuid, not from the definition. HasLocalUpdates,
     * PendingDataPage, PendingDataType and LastSyncWithRemote are not written, so they take their
     * column defaults.
     */
    public boolean dataTablesInsertDefinition(DataTable dataTableDef, String accountGuid) {
        String tag = "DBAdapter";

        try {

            String currAccountGuid = GlobalState.getInstance().getCurrentAccountUniqueId();
            // The account comparison ignores letter case. A definition with no account id skips
            // this check. The null check on dataTableDef here lets the check run before the
            // argument validation below.
            if (dataTableDef != null && dataTableDef.getAccountUniqueId() != null && !dataTableDef.getAccountUniqueId().equalsIgnoreCase(currAccountGuid)) {
                String msg = String.format("dataTablesInsertDefinition - current accountGuid does not match dataTable accountGuid: tableId: %s", dataTableDef.getAccountUniqueId());
                throw new Exception(msg);
            }

            if (dataTableDef == null || Utilities.stringIsBlank(accountGuid)) {
                throw new IllegalArgumentException("Invalid input params.");
            }

            Moshi moshi = GlobalState.getInstance().getMoshi();

            ContentValues contentValues = new ContentValues();
            contentValues.put("DataTableId", dataTableDef.getId());
            contentValues.put("AccountUniqueId", accountGuid);
            contentValues.put("Name", dataTableDef.getName());
            contentValues.put("SchemaVersion", dataTableDef.getSchemaVersion());
            contentValues.put("LastConfigUpdate", dataTableDef.getLastConfigUpdate());
            contentValues.put("RemoteTableDate", dataTableDef.getRemoteTableDate());
            contentValues.put("HasButtonAlias", dataTableDef.getHasButtonAlias());
            contentValues.put("ButtonAlias", dataTableDef.getButtonAlias());
            contentValues.put("ColumnNames", dataTableDef.getColumnNames());
            contentValues.put("DbColumnNames", dataTableDef.getDbColumnNames());

            contentValues.put("Config", moshi.adapter(DataTableConfig.class).toJson(dataTableDef.getConfig()));

            // insert returns -1 on a conflict or failure, which becomes false here.
            return sqlDB.insert("DataTable", null, contentValues) > 0;

        } catch (Exception ex) {
            String msg = String.format("dataTablesInsertDefinition for table '%s'; account: %s failed; error: %s.",
                    (dataTableDef == null) ? "null" : dataTableDef.getId(), accountGuid, ex.getMessage());

            Utilities.logException(ex, msg);
            Utilities.logError(tag, msg);
        }

        return false;
    }

    /**
     * Returns true only when a row with this id exists and was updated. AccountUniqueId is never
     * changed by an update.
     */
    public boolean dataTablesUpdateDefinition(DataTable tableDef, boolean allowHasLocalUpdatesChanges) {
        String tag = "DBAdapter";

        try {
            if (tableDef == null) {
                throw new IllegalArgumentException("Null table definition");
            }

            String whereClause = String.format("%s = ?", "DataTableId");
            String[] whereArgs = new String[] { tableDef.getId() };

            ContentValues values = new ContentValues();
            Moshi moshi = GlobalState.getInstance().getMoshi();

            // DataTableId is the row key and is not updated
            values.put("Name", tableDef.getName());
            values.put("SchemaVersion", tableDef.getSchemaVersion());
            values.put("LastConfigUpdate", tableDef.getLastConfigUpdate());
            values.put("RemoteTableDate", tableDef.getRemoteTableDate());
            values.put("HasButtonAlias", tableDef.getHasButtonAlias());
            values.put("ButtonAlias", tableDef.getButtonAlias());
            values.put("ColumnNames", tableDef.getColumnNames());
            values.put("DbColumnNames", tableDef.getDbColumnNames());

            values.put("Config", moshi.adapter(DataTableConfig.class).toJson(tableDef.getConfig()));
            values.put("PendingDataPage", tableDef.getPendingDataPage());
            values.put("PendingDataType", tableDef.getPendingDataType());

            // 'HasLocalUpdates' is only written when requested; 'LastSyncWithRemote' is left as it was
            if (allowHasLocalUpdatesChanges) {
                values.put("HasLocalUpdates", tableDef.getHasLocalUpdates());
            }

            return sqlDB.update("DataTable", values, whereClause, whereArgs) > 0;

        } catch (Exception ex) {
            String msg = String.format("dataTablesUpdateDefinition for failed: table: %s, error: %s", (tableDef == null) ? "null" : tableDef.getId(), ex.getMessage());

            Utilities.logException(ex, msg);
            Utilities.logError(tag, msg);
        }

        return false;

    }

}
