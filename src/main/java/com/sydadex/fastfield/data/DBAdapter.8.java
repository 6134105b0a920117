package com.sydadex.fastfield.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import com.sydadex.fastfield.enums.DataTableFieldType;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.fieldmodels.GlobalListData;
import com.sydadex.fastfield.fieldmodels.LibraryGroup;
import com.sydadex.fastfield.fieldmodels.LookupData;
import com.sydadex.fastfield.model.DataTable;
import com.sydadex.fastfield.model.UserGroupUser;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("UnusedReturnValue")
public class DBAdapter {
	/**
	 * Static, so every DBAdapter instance shares one database handle. Only
	 * createLibraryGroupTables checks it for null. Elsewhere a null handle throws and, where a
	 * catch exists, is logged like any other failure.
	 */
	private static SQLiteDatabase sqlDB;

	/**
	 * Runs a lookup and returns a map from each name in fieldNames to the value of the matching
	 * destination column, taken from the first matching row only. searchFields pairs by index with
	 * searchValues, and fieldNames pairs by index with destinationFields. Any error, including a
	 * missing table, is logged and gives an empty map.
	 */
	public HashMap<String, String> getLookupData(String lookupFileName,
			List<String> searchFields, List<String> destinationFields,
			List<String> searchValues, List<String> fieldNames) {
		HashMap<String, String> dict = new HashMap<>();
		Cursor c = null;
		try {
			DataTable dt = dataTableGetDefinition(lookupFileName);
			List<String> values = new ArrayList<>();
			List<Boolean> it = new ArrayList<>();
			if (searchValues != null) {
				for (int i = 0; i < searchValues.size(); i++) {
					String searchValue = searchValues.get(i);
					String searchField = searchFields.get(i);
					// With no table definition the type is null, so the value is not treated as
					// text and goes through the numeric normalization.
					DataTableFieldType type = dt == null ? null : dt.dataTypeByColumnKey(dt.columnNameFromDbColumnName(searchField));
					boolean isText = type != null && !DataTableFieldType.NUMERIC.equals(type) && !DataTableFieldType.BOOL.equals(type);
					it.add(isText);
					if (DataTableFieldType.BOOL.equals(type)) {
						// Boolean columns store "1" or "0", so only "true" or "1" map to "1". Any
						// other non-null value maps to "0".
						values.add(searchValue == null ? null : "true".equals(searchValue) || "1".equals(searchValue) ? "1" : "0");
					} else if (isText) {
						values.add(searchValue);
					} else if (Utilities.isPureNumber(searchValue)) {
						// Decimal input is normalized to match the cast column text: "5.0" becomes
						// "5" and "5.50" becomes "5.5".
						if (searchValue.contains(".")) {
							double dbl = Double.parseDouble(searchValue);
							if (dbl % 1 == 0) {
								values.add(String.format("%.0f", dbl));
							} else {
								values.add(String.format("%s", dbl));
							}
						} else {
							// Leading zeros are stripped, but the lookahead keeps the last digit:
							// "007" becomes "7" and "000" becomes "0".
							values.add(searchValue.replaceFirst("^0+(?!$)", ""));
						}
					} else {
						values.add(searchValue);
					}
				}
			}
			List<String> altSearchFields = new ArrayList<>();
			if (searchFields != null) {
				for(int i = 0; i < searchFields.size(); i++) {
					String searchField = searchFields.get(i);
					if (i >= it.size() || !it.get(i)) {
						// Non-text columns are compared through a cast so that a stored integral
						// value such as "5.0" reads as "5" and matches the normalized parameter.
						// Fields with no recorded text flag take this path too.
						altSearchFields.add(String.format("CAST(CASE WHEN CAST(%s as INTEGER) = %s THEN CAST(%s as INTEGER) ELSE %s END AS TEXT)", searchField, searchField, searchField, searchField));
					} else {
						altSearchFields.add(searchField);
					}
				}
			}
			// Table and column names cannot be bound as parameters, so they are spliced into the
			// SQL text.
			String index = String.format("CREATE INDEX IF NOT EXISTS [index_%s_%s] on [%s] (%s);",
					lookupFileName,
					Utilities.separatedList(
							destinationFields, "_"),
					lookupFileName,
					Utilities.commaSeparatedList(
							destinationFields));
			sqlDB.execSQL(index);
			String sql = String.format("SELECT %s FROM [%s] WHERE %s COLLATE NOCASE",
					Utilities.commaSeparatedList(destinationFields),
					lookupFileName,
					Utilities.separatedList(altSearchFields, " = ? ", " and "));
			c = sqlDB.rawQuery(sql, values.toArray(new String[values.size()]));
			if (c.getCount() > 0) {
				if (c.moveToNext()) {
					int i = 0;
					for(String destField : destinationFields) {
						String val = c.getString(c.getColumnIndex(destField));
						String name = fieldNames.get(i++);
						DataTableFieldType destType = dt == null ? null : dt.dataTypeByColumnKey(dt.columnNameFromDbColumnName(destField));
						// Stored "1"/"0" is turned back into "true"/"false", except when the
						// target field on the current form is a numeric single-line entry, which
						// keeps the raw digits.
						if (DataTableFieldType.BOOL.equals(destType)) {
							Field field = GlobalState.getInstance().currentForm.getField(name);
							FieldType ft = field != null ? field.getFieldType() : null;
							if (!FieldType.SINGLE_LINE_ENTRY_NUMERIC.equals(ft)) {
								val = val == null ? null : "1".equals(val) ? "true" : "false";
							}
						}
						dict.put(name, val);
					}
				}
			}
		} catch (Exception ex) {
			Utilities.logException(ex);
			Utilities.logError("DBAdapter", String.format("Error in Lookup data for table '%s': %s",
					lookupFileName, ex.getMessage()));
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return dict;
	}

	// LookupList Table
	// =============================

	public LookupData getLookupListDefinitionById(String lookupListId) {
		LookupData lookupListData = null;
		try (Cursor c = sqlDB.rawQuery("SELECT * FROM LookupList WHERE ListId=?", new String[] { lookupListId })) {
			if (c.moveToNext()) {
				lookupListData = new LookupData();
				lookupListData.setAccountId(c.getInt(c.getColumnIndex("AccountId")));
				lookupListData.setVersion(c.getInt(c.getColumnIndex("Version")));
				lookupListData.setName(c.getString(c.getColumnIndex("Name")));
				lookupListData.setListId(c.getString(c.getColumnIndex("ListId")));
				lookupListData.setPath(c.getString(c.getColumnIndex("Path")));
			}
		} catch (Exception ex) {
			Utilities.logException(ex);
		}

		return lookupListData;
	}

	public GlobalListData getGlobalListDataById(String globalListId) {
		GlobalListData globalListData = null;

		try (Cursor c = sqlDB.rawQuery("SELECT * FROM GlobalList WHERE Id=?", new String[] { globalListId })) {
			if (c.moveToNext()) {
				globalListData = new GlobalListData();
				globalListData.setAccountId(c.getInt(c.getColumnIndex("AccountId")));
				globalListData.setVersion(c.getInt(c.getColumnIndex("Version")));
				globalListData.setListName(c.getString(c.getColumnIndex("ListName")));
				globalListData.setId(c.getString(c.getColumnIndex("Id")));
				globalListData.setPath(c.getString(c.getColumnIndex("Path")));
			}
		} catch (Exception ex) {
			Utilities.logException(ex);
		}
		return globalListData;
	}

	public ArrayList<LookupData> getLookupListDefinitions(int accountId) {
		ArrayList<LookupData> data = null;
		try (Cursor c = sqlDB.rawQuery("SELECT * FROM LookupList WHERE AccountId = ?", new String[] { String.valueOf(accountId) })) {
			// Returns null rather than an empty list when the account has no lookup lists or the
			// query fails.
			if (c.getCount() > 0) {
				data = new ArrayList<>();
				while (c.moveToNext()) {
					LookupData ldata = new LookupData();
					ldata.setAccountId(accountId);
					ldata.setListId(c.getString(c.getColumnIndex("ListId")));
					ldata.setName(c.getString(c.getColumnIndex("Name")));
					ldata.setPath(c.getString(c.getColumnIndex("Path")));
					ldata.setVersion(c.getInt(c.getColumnIndex("Version")));
					data.add(ldata);
				}
			}
		} catch (Exception ex) {
			Utilities.logException(ex);
			Utilities.logError("DBAdapter", String.format("Error in getLookupListDefinitions, accountId = %s, error = %s", accountId, ex.getMessage()));
			return data;
		}
		return data;
	}

	public boolean deleteLookupListDefinition(String listId) {
		try {
			Utilities.logInfo("DBAdapter", String.format("Deleting lookup list definition : listId = %s", listId));
			int cnt = sqlDB.delete("LookupList",
					"ListId=?",
					new String[] { String.valueOf(listId) });
			return cnt > 0;
		} catch (Exception ex) {
			Utilities.logException(ex);
			Utilities.logError("DBAdapter", String.format("Error deleting lookup list definition : listId = %s. Exception : %s", listId, ex.getMessage()));
		}
		return false;
	}

	public boolean lookupListTableHasData(String listId) {
		try {
			// A missing table throws here and ends up returning false.
			String sql = String.format("SELECT COUNT(*) FROM %s", cleanTableName(listId));
			SQLiteStatement s = sqlDB.compileStatement(sql);
			long count = s.simpleQueryForLong();
			return count > 0;
		} catch (Exception ex) {
			Utilities.logException(ex);
			// A missing table is not treated as an error
			Utilities.logError("DBAdapter", String.format("Error checking lookup list table for row count : table = %s. A table not existing condition is not considered an error. Exception : %s", listId, ex.getMessage()));
		}
		return false;
	}

	public boolean deleteLookupListDataTable(String listId) {
		try {
			Utilities.logInfo("DBAdapter", String.format("Deleting lookup list entry table : listId = %s", listId));
			String sql = String.format("DROP TABLE IF EXISTS %s", cleanTableName(listId));
			SQLiteStatement s = sqlDB.compileStatement(sql);
			s.execute();
			return true;
		} catch (Exception ex) {
			Utilities.logException(ex);
			Utilities.logError("DBAdapter", String.format("Error deleting lookup list entry table : listId = %s. Exception : %s", listId, ex.getMessage()));
		}
		return false;
	}

	@SuppressWarnings({ "HardCodedStringLiteral", "HardCodedStringLiteral" })
	private void createLookupTable(String columnslist, String filename) {
		// Any existing table with this name is dropped and rebuilt, so its rows are lost.
		if (tableExists(filename)) {
			// Drop the table if it exists already
			deleteLookupListDataTable(filename);
		}
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE [").append(filename).append("] ( ");

		String delimiter = "";
		// This list can have duplicates so we need to filter them out
		String[] columnarray = columnslist.split(",");
		// Going through a HashSet drops duplicates, but the column order of the created table no
		// longer follows columnslist.
		Set<String> columnSet = new HashSet<>(Arrays.asList(columnarray));
		ArrayList<String> updatedset = new ArrayList<>(columnSet);

		String columnName;
		for (String col : updatedset) {
			// Every column gets the "col_" prefix once, then spaces are removed: "Part No" becomes
			// "col_PartNo".
			if (!col.startsWith("col_")) {
				columnName = String.format("col_%s", col);
			} else {
				columnName = col;
			}
			// Remove spaces from the fields before storing in the table
			sql.append(delimiter);
			sql.append("[");
			sql.append(columnName.replaceAll(" ", ""));
			sql.append("] VARCHAR");
			delimiter = ",";
		}
		sql.append(");");
		sqlDB.execSQL(sql.toString());
	}

	public boolean createLibraryGroupTables() {
		try{
			if (sqlDB != null) {
				if(!tableExists("FormLibraryGroup")) {
					sqlDB.execSQL("CREATE TABLE [FormLibraryGroup] ([FormLibraryId] \tINTEGER NOT NULL, [LibraryName]    \tVARCHAR\tNOT NULL, [FormCount] \t\tINTEGER NOT NULL, [UserId] \t\t\tINTEGER NOT NULL, [AccountId] \t\tINTEGER NOT NULL)");
					// The index is created only together with a newly created table.
					sqlDB.execSQL("CREATE INDEX IF NOT EXISTS [formLibraryGroup_id_index] on FormLibraryGroup ([FormLibraryId]);");
				}
				if (!tableExists("FormLibraryForms")) {
					sqlDB.execSQL("CREATE TABLE [FormLibraryForms] ([FormLibraryId] \tINTEGER NOT NULL, [FormId] \t\t\tINTEGER NOT NULL, PRIMARY KEY ([FormLibraryId], [FormId]));");
				}
			} else {
				String message = "Error createLibraryGroupTables - sqlDB is null.";
				Utilities.logError("DBAdapter", message);
				return false;
			}
		} catch (Exception ex) {
			Utilities.logException(ex);
			Utilities.logError("Error createLibraryGroupTables", String.format("Error creating Library Group tables %s", ex.getMessage()));
			return false;
		}
		return true;
	}

	public boolean insertLibraryGroups(ArrayList<LibraryGroup> list, int userId, int accountId){
		try
		{
			// A null or empty list returns true without clearing the user's existing groups. A
			// userId of 0 skips the delete, so the new rows are added on top of the existing ones.
			if(list != null && !list.isEmpty()){
				if(userId != 0) {
					sqlDB.delete("FormLibraryGroup",
							"userId=?",
							new String[]{String.valueOf(userId)});
				}

				// The result reflects the last insert
				boolean inserted = true;
				for(LibraryGroup group : list){
					ContentValues cv = new ContentValues();
					cv.put("LibraryName", group.getLibraryName());
					cv.put("FormLibraryId", group.getLibraryId());
					cv.put("FormCount", group.getCount());
					cv.put("UserId", userId);
					cv.put("AccountId", accountId);
					long cnttask = sqlDB.insert("FormLibraryGroup", null, cv);
					inserted = cnttask > 0;
				}
				return inserted;
			}
		}
		catch(Exception ex){
			Utilities.logException(ex);
			Utilities.logError("DBAdapter", String.format("Error inserting into Library Group tables %s", ex.getMessage()));
			return false;
		}
		return true;
	}

	public Boolean deleteLibraryGroupForms(int groupId) {
		// groupId 0 deletes nothing and reports false.
		if (groupId != 0){
			int i = sqlDB.delete("FormLibraryForms",
					"FormLibraryId=?",
					new String[]{String.valueOf(groupId)});
			return i > 0;
		}
		return false;
	}

	public boolean insertLibraryGroupForms(ArrayList<FormSimple> list, int groupId){
		try
		{
			if(list != null && !list.isEmpty()){
				// Existing forms of the group are replaced only when groupId is non-zero.
				if(groupId != 0) {deleteLibraryGroupForms(groupId);}
				// The result reflects the last insert
				boolean inserted = true;
				for(FormSimple form : list){
					ContentValues cv = new ContentValues();
					cv.put("FormLibraryId", groupId);
					cv.put("FormId", form.getFormId());
					long cnttask = sqlDB.insert("FormLibraryForms", null, cv);
					inserted = cnttask > 0;
				}
				return inserted;
			}
		}
		catch(Exception ex){
			Utilities.logException(ex);
			Utilities.logError("DBAdapter", String.format("Error inserting into Library Group Forms tables %s", ex.getMessage()));
			return false;
		}
		return true;
	}

	/**
	 * Keeps only letters, digits, underscore and hyphen, because the result is spliced into SQL
	 * text: "my list!" becomes "mylist".
	 */
	private String cleanTableName(String input) {
		return input.replaceAll("[^a-zA-Z0-9_-]", "");
	}

	public List<String> getFormInstanceListForUser(int userId) {
		List<String> res = new ArrayList<>();
		String query = "SELECT InstanceId FROM FormInstance WHERE UserId = ?";
		try(Cursor cursor = sqlDB.rawQuery(query, new String[]{String.valueOf(userId)})) {
			// Gives an empty list when there are no instances or on error, never null.
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					res.add(cursor.getString(cursor.getColumnIndex("InstanceId")));
				}
			}
		} catch (Exception ex) {
			Utilities.logException(ex);
			Utilities.logError("DBAdapter", String.format("getFormInstanceListForUser exception: %s", ex.getMessage()));
		}
		return res;
	}

	public boolean userGroupUsersAddAll(List<UserGroupUser> userGroupUsers, int userId, int accountId) {
		try {
			// The delete runs before the checks, so a null or empty list clears this user's rows
			// in this account and returns true. A userId of 0 or less also only clears.
			sqlDB.delete("UserGroupUsers", "UserId=? and AccountId=?",
					new String[]{String.valueOf(userId), String.valueOf(accountId)});
			if (userGroupUsers == null || userGroupUsers.isEmpty() || userId <= 0) {
				return true;
			}
			// The result reflects the last insert
			boolean inserted = true;
			for (UserGroupUser userGroupUser : userGroupUsers) {
				ContentValues cv = new ContentValues();
				cv.put("AccountId", accountId);
				cv.put("UserId", userId);
				cv.put("GroupName", userGroupUser.getGroupName());
				cv.put("GroupUniqueId", userGroupUser.getGroupUniqueId());
				cv.put("FirstName", userGroupUser.getFirstName());
				cv.put("LastName", userGroupUser.getLastName());
				cv.put("UserName", userGroupUser.getUserName());
				long cnttask = sqlDB.insert("UserGroupUsers", null, cv);
				inserted = cnttask > 0;
			}
			return inserted;
		} catch (Exception ex) {
			Utilities.logException(ex);
			Utilities.logError("DBAdapter", String.format("userGroupUsersAddAll error: %s", ex.getMessage()));
			return false;
		}
	}
}
