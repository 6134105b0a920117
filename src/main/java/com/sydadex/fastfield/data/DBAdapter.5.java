package com.sydadex.fastfield.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import com.sydadex.fastfield.enums.DataTableFieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.GlobalListData;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.model.DataTable;
import com.sydadex.fastfield.model.DataTableDataSource;
import com.sydadex.fastfield.utility.BCrypt;
import com.sydadex.fastfield.utility.Utilities;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 * Reads and writes user, global list and lookup list data through the SQLite database.
 */
public class DBAdapter {

    /**
     * Static, so every DBAdapter instance uses the same database.
     */
    private static SQLiteDatabase sqlDB = null;

    /**
     * Look up the most recently logged in user with the given user name.
     * @param username
     * @return the stored user data, or null if none is found
     */
    public AuthenticateResult userLoginNoPassword(String username){
        // Stays null when no user matches or the query fails.
        AuthenticateResult authenticateResult = null;
        Cursor c = null;
        try {
            // The date is stored as "yyyy-MM-dd HH:mm:ss", where the fields are fixed width and
            // the largest unit comes first, so text order equals time order and the first row is
            // the latest login.
            String sql = "SELECT * FROM User WHERE UserName = ? ORDER BY LastLoginDate DESC";
            c = sqlDB.rawQuery(sql, new String[]{username});
            if (c.getCount() >= 1) {
                c.moveToFirst();
                int UserId = c.getInt(c.getColumnIndex("UserId"));
                authenticateResult = new AuthenticateResult();
                authenticateResult.setUserId(UserId);
                authenticateResult.setAccountId(c.getInt(c.getColumnIndex("AccountId")));
                authenticateResult.setFirstName(c.getString(c.getColumnIndex("FirstName")));
                authenticateResult.setLastName(c.getString(c.getColumnIndex("LastName")));
                authenticateResult.setAccountUniqueId(c.getString(c.getColumnIndex("AccountUniqueId")));
                authenticateResult.setUserUniqueId(c.getString(c.getColumnIndex("UserUniqueId")));
            }
            return authenticateResult;
        }
        catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("DBAdapter", "userLogin exception: " + ex.getMessage());

        } finally {
            if (c != null)
                c.close();
        }
        return authenticateResult;
    }


    /**
     * Persist user in database on successful login.
     * @param UserId
     * @param AccountId
     * @param username
     * @param passwordCleartext
     * @return
     */
    public Boolean userPersist(int UserId, int AccountId, String username, String passwordCleartext,
                               String FirstName, String LastName, String AccountUniqueId,String UserUniqueId) {

        boolean aReturn = false;
        try {
            // Deleting first keeps at most one row per UserId, so a later login replaces the
            // stored one.
            this.userDelete(UserId);
            ContentValues initialValues = new ContentValues();
            initialValues.put("UserId", UserId);
            initialValues.put("AccountId", AccountId);
            initialValues.put("UserName", username);
            initialValues.put("FirstName", FirstName);
            initialValues.put("LastName", LastName);
            initialValues.put("AccountUniqueId", AccountUniqueId);
            initialValues.put("UserUniqueId", UserUniqueId);
            //Create password hash
            String passwordHash =
                    BCrypt.hashpw(passwordCleartext.trim(), BCrypt.gensalt(10));
            initialValues.put("Password", passwordHash);
            // Both dates get the same instant, in the text format that userLoginNoPassword sorts
            // on.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date convertedDate = new Date();
            initialValues.put("LastServerLoginDate", formatter.format(convertedDate));
            initialValues.put("LastLoginDate", formatter.format(convertedDate));
            // insert returns the new row id, or -1 on failure.
            aReturn = sqlDB.insert("User", null, initialValues) > 0;
        }
        catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("DBAdapter", String.format("userPersist exception: %s", ex.getMessage()));
        }
        return aReturn;
    }

    public boolean deleteGlobalListLookupRecord(String globalListLookupRecordId) {
        // Delete From GlobalList
        int rows = this.sqlDB.delete("GlobalList", "Id=?", new String[]{String.valueOf(globalListLookupRecordId)});
        // True only when at least one row was removed.
        return rows > 0;
    }

    /**
     * Persist GlobalList record in database.
     * @param globalListData
     * @return
     */
    public boolean addGlobalListLookupRecord(GlobalListData globalListData) {

        ContentValues values = new ContentValues();
        values.put("AccountId", globalListData.getAccountId());
        values.put("Id", globalListData.getId());
        values.put("ListName", globalListData.getListName());
        values.put("Path", globalListData.getPath());
        values.put("Version", globalListData.getVersion());
        values.put("CreateDate", globalListData.getCreateDate());
        values.put("UpdateDate", globalListData.getUpdateDate());
        long aReturn = sqlDB.insert("GlobalList", null, values);
        return aReturn > 0;

    }

    /**
     * Return all GlobalList display names and paths from persisted database
     * @return List of GlobalList names and record object
     */
    public ArrayList<GlobalListData> getGlobalListDefinitions(int AccountId) {
        // Stays null, not empty, when the account has no lists or the query fails. CreateDate and
        // UpdateDate are not read back.
        ArrayList<GlobalListData> globalLists = null;
        Cursor c = null;
        try {
            String sql = "SELECT * FROM GlobalList WHERE AccountId = ?";
            c = sqlDB.rawQuery(sql, new String[]{String.valueOf(AccountId)});

            if (c.getCount() > 0) {
                GlobalListData globalListData = null;
                globalLists = new ArrayList<GlobalListData>();
                while (c.moveToNext()) {
                    globalListData = new GlobalListData();
                    globalListData.setAccountId(c.getInt(c.getColumnIndex("AccountId")));
                    globalListData.setId(c.getString(c.getColumnIndex("Id")));
                    globalListData.setListName(c.getString(c.getColumnIndex("ListName")));
                    globalListData.setPath(c.getString(c.getColumnIndex("Path")));
                    globalListData.setVersion(c.getInt(c.getColumnIndex("Version")));

                    globalLists.add(globalListData);
                }
            }
            return globalLists;
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("DBAdapter", String.format("getGlobalListDefinitions exception: %s", ex.getMessage()));
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return globalLists;
    }

    /**
     * Delete values for a GlobalList from the db
     * @param Id Id for GlobalList values to delete
     * @return
     */
    public boolean deleteGlobalListValues(String Id) {
        // Delete From GlobalListValues
        int rows = this.sqlDB.delete("GlobalListValues", "Id=?", new String[]{String.valueOf(Id)});
        return rows > 0;
    }

    /**
     * Persist values for a GlobalList to the db
     * @param Id
     * @param datalist
     * @return
     */
    public boolean addGlobalListValues(String Id, List<DataSource> datalist) {

        //got the list, cycle through each object and persist to the db
        boolean aReturn = true;
        SQLiteStatement stmt = null;
        try {
            sqlDB.beginTransaction();
            // One compiled statement is reused for every row, and its bindings are cleared after
            // each insert. The transaction makes the whole batch a single write.
            stmt = sqlDB.compileStatement("insert into GlobalListValues (Id, Name, Value, FilterValue, Score) values (?, ?, ?, ?, ?);");

            for (DataSource source : datalist) {
                stmt.bindString(1, Id);
                // Null text is stored as an empty string and a null number as 0, so no column gets
                // NULL. Text is trimmed.
                stmt.bindString(2, source.getName() == null ? "" : source.getName().trim());
                stmt.bindString(3, source.getValue() == null ? "" : source.getValue().trim());
                stmt.bindString(4, source.getFilterValue() == null ? "" : source.getFilterValue().trim());
                stmt.bindDouble(5, source.getNumberValue() == null ? 0 : source.getNumberValue());
                // A failed insert marks the result false, but the remaining rows are still
                // inserted. An empty list returns true.
                if (stmt.executeInsert() < 0) {
                    aReturn = false;
                }
                stmt.clearBindings();
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("DBAdapter", String.format("Error in addGlobalListValues %s", ex.getMessage()));
        } finally {
            if (stmt != null)
                stmt.close();
            sqlDB.setTransactionSuccessful();
            sqlDB.endTransaction();
        }
        return aReturn;
    }

    /**
     * Read the values of a lookup list table for the given columns.
     * @param globalListId
     * @return the values, or null if there are none
     */
    public List<DataSource> getLookupListValues(String globalListId, List<String> columns, String datasourceType) {
        // Stays null when the columns are missing, when the query returns no rows, or on any
        // exception.
        List<DataSource> globalListValuesList = null;
        Cursor cursor = null;

        String sql = null;
        try {
            if (columns == null || columns.isEmpty()) {
                Utilities.logError("DBAdapter", String.format("Error in getLookupListValues columns null or empty : %s", globalListId));
                return null;
            }

            // Create an index over the requested columns if it doesn't exist yet.
            sql = String.format("CREATE INDEX IF NOT EXISTS [index_%s_%s] on [%s] (%s);", globalListId, Utilities.separatedList(columns, "_"), globalListId, Utilities.commaSeparatedList(columns));
            sqlDB.execSQL(sql);

            // Id and RemoteId are appended to the caller's own list, after the index is built, so
            // the caller sees them afterwards and they are not indexed. With four requested
            // columns they land at positions 4 and 5, which the reads below map to setId and
            // setRemoteId.
            if (datasourceType.equals("DataTable")) {
                columns.add("Id");
                columns.add("RemoteId");
            }

            sql = String.format("SELECT %s FROM [%s] ORDER BY ROWID", Utilities.commaSeparatedList(columns), globalListId);
            cursor = this.sqlDB.rawQuery(sql, new String[]{});
            if (cursor.getCount() <= 0) {
                Utilities.logInfo("DBAdapter", String.format("getLookupListValues - Lookup List query zero results. SQL: %s", sql));
            } else {
                globalListValuesList = new ArrayList<DataSource>();

                DataSource globalListValueObj;
                // Columns are read by position: 0 name, 1 filter value, 2 number, 3 value (falling
                // back to the name), 4 id, 5 remote id. A null entry leaves that field unset.
                while (cursor.moveToNext()) {
                    globalListValueObj = new DataSource();

                    if (!columns.isEmpty() && columns.get(0) != null) {
                        globalListValueObj.setName(cursor.getString(cursor.getColumnIndex(columns.get(0))));
                    }

                    if (columns.size() >= 2 && columns.get(1) != null) {
                        globalListValueObj.setFilterValue(cursor.getString(cursor.getColumnIndex(columns.get(1))));
                    }

                    if (columns.size() >= 3 && columns.get(2) != null) {
                        globalListValueObj.setNumberValue(cursor.getDouble(cursor.getColumnIndex(columns.get(2))));
                    }

                    if (columns.size() >= 4 && columns.get(3) != null) {
                        globalListValueObj.setValue(cursor.getString(cursor.getColumnIndex(columns.get(3))));
                    }
                    else if (columns.get(0) != null){
                        globalListValueObj.setValue(cursor.getString(cursor.getColumnIndex(columns.get(0))));
                    }

                    if (columns.size() >= 5 && columns.get(4) != null) {
                        globalListValueObj.setId(cursor.getString(cursor.getColumnIndex(columns.get(4))));
                    }
                    if (columns.size() >= 6 && columns.get(5) != null) {
                        globalListValueObj.setRemoteId(cursor.getString(cursor.getColumnIndex(columns.get(5))));
                    }
                    globalListValuesList.add(globalListValueObj);
                }
            }
        } catch (Exception ex) {
            Utilities.logError("DBAdapter", String.format("Error in getLookupListValues %s", ex.getMessage()));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return globalListValuesList;
    }

    /**
     * Read the lookup values of a data table for the given columns.
     * @param table
     * @return the values, empty if there are none
     */
    public List<DataTableDataSource> dataTablesGetLookupListValues(DataTable table, List<String> columns, Integer limit, Integer offset) {
        // Always returns a list, never null. It is empty on missing columns, no rows, or an
        // exception.
        List<DataTableDataSource> dataSources = new ArrayList<>();
        Cursor cursor = null;
        String sql = null;
        try {
            if (columns == null || columns.isEmpty()) {
                Utilities.logError("DBAdapter", String.format("Error in getDataTableLookupListValues columns null or empty, tableId: %s", (table != null ? table.getId() : "null tableDefintion")));
                return dataSources;
            }

            // Missing grouping columns become the literal '' so the GROUP BY always has four
            // terms. Rows with the same value, additional, number and filter columns collapse into
            // one.
            String secondaryTarget = columns.get(3) != null ? columns.get(3) : "''";
            String additionalTarget = ( columns.size() >= 5 && columns.get(4) != null ) ? columns.get(4) : "''";
            String primaryValueColumn = ( columns.size() >= 6 && columns.get(5) != null ) ? columns.get(5) : "''";
            String secondaryValueColumn = ( columns.size() >= 7 && columns.get(6) != null ) ? columns.get(6) : "''";

            // Paging applies only when both limit and offset are given. For example, limit 50 with
            // offset 100 returns rows 101 to 150 in column 2 order.
            if (limit != null && offset != null) {
                sql = String.format("SELECT %s FROM [%s] GROUP BY %s,%s,%s,%s ORDER BY [%s] LIMIT %s OFFSET %s", Utilities.commaSeparatedList(columns), table.getId(), secondaryTarget, additionalTarget, primaryValueColumn, secondaryValueColumn, columns.get(2), limit, offset);
            } else {
                sql = String.format("SELECT %s FROM [%s] GROUP BY %s,%s,%s,%s ORDER BY [%s]", Utilities.commaSeparatedList(columns), table.getId(), secondaryTarget, additionalTarget, primaryValueColumn, secondaryValueColumn, columns.get(2));
            }
            cursor = this.sqlDB.rawQuery(sql, new String[]{});
            if (cursor.getCount() <= 0) {
                Utilities.logInfo("DBAdapter", String.format("getDataTableLookupListValues - Lookup List query zero results. SQL: %s", sql));
            } else {
                populateDataTableLookupListResult(dataSources, cursor, columns, table);
            }
        } catch (Exception ex) {
            Utilities.logError("DBAdapter", String.format("Error in getDataTableLookupListValues %s", ex.getMessage()));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return dataSources;
    }

    /**
     * Column positions: 0 name, 1 data source id, 2 hidden flag (also the sort column), 3 value, 4
     * additional data, 5 number, 6 filter text. BOOL and NUMERIC columns are converted to display
     * strings by the table's column type.
     */
    private void populateDataTableLookupListResult(List<DataTableDataSource> dataSources, Cursor cursor, List<String> columns, DataTable table) {
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex(columns.get(0)));
            String dataSourceId = cursor.getString(cursor.getColumnIndex(columns.get(1)));
            boolean hidden = (cursor.getInt(cursor.getColumnIndex(columns.get(2)))) == 1;

            String value = null;
            if (columns.get(3) != null) {
                value = cursor.getString(cursor.getColumnIndex(columns.get(3)));
                String columnName = table.columnNameFromDbColumnName(columns.get(3));
                DataTableFieldType dataTableFieldType = columnName != null ? table.dataTypeByColumnKey(columnName) : null;
                if (DataTableFieldType.BOOL.equals(dataTableFieldType)) {
                    value = dataTableBoolIntStringToTrueFalseString(value);
                } else if (DataTableFieldType.NUMERIC.equals(dataTableFieldType)) {
                    value = Utilities.formatNumericToString(value);
                }
            }

            String additionalDataValue = null;
            if (columns.size() >= 5 && columns.get(4) != null) {
                additionalDataValue = cursor.getString(cursor.getColumnIndex(columns.get(4)));
                String columnName = table.columnNameFromDbColumnName(columns.get(4));
                DataTableFieldType dataTableFieldType = columnName != null ? table.dataTypeByColumnKey(columnName) : null;
                if (DataTableFieldType.BOOL.equals(dataTableFieldType)) {
                    additionalDataValue = dataTableBoolIntStringToTrueFalseString(additionalDataValue);
                } else if (DataTableFieldType.NUMERIC.equals(dataTableFieldType)) {
                    additionalDataValue = Utilities.formatNumericToString(additionalDataValue);
                }
            }

            Double numberValue = null;
            if (columns.size() >= 6 && columns.get(5) != null) {
                numberValue = cursor.getDouble(cursor.getColumnIndex(columns.get(5)));
            }

            String valueFilterText = "";
            String valueFilterTextValue = null;
            if (columns.size() >= 7 && columns.get(6) != null) {
                valueFilterTextValue = cursor.getString(cursor.getColumnIndex(columns.get(6)));
                valueFilterText = columns.get(6);
                String columnName = table.columnNameFromDbColumnName(columns.get(6));
                DataTableFieldType dataTableFieldType = columnName != null ? table.dataTypeByColumnKey(columnName) : null;
                if (DataTableFieldType.BOOL.equals(dataTableFieldType)) {
                    valueFilterTextValue = dataTableBoolIntStringToTrueFalseString(valueFilterTextValue);
                } else if (DataTableFieldType.NUMERIC.equals(dataTableFieldType)) {
                    valueFilterTextValue = Utilities.formatNumericToString(valueFilterTextValue);
                }
            } else if (columns.get(3) != null) {
                valueFilterTextValue = value;
                valueFilterText = columns.get(3);
            }
            String columnName = table.columnNameFromDbColumnName(valueFilterText);
            // An unmapped or empty filter column is passed on as an empty name rather than null.
            if (columnName == null) columnName = "";

            dataSources.add(new DataTableDataSource(name, dataSourceId, columnName, hidden, false, value, valueFilterTextValue, additionalDataValue, numberValue));
        }
    }

    /**
     * Only the stored integers "0" and "1" map to "false" and "true". Any other text, including
     * null, gives null.
     */
    private String dataTableBoolIntStringToTrueFalseString(String boolIntString) {
        if ("0".equals(boolIntString)) return "false";
        else if ("1".equals(boolIntString)) return "true";
        else return null;
    }

}
