package com.sydadex.fastfield.data;
import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import com.sydadex.fastfield.enums.DataTableFieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.LookupData;
import com.sydadex.fastfield.model.DataTable;
import com.sydadex.fastfield.model.DataTableDataSource;
import com.sydadex.fastfield.utility.Utilities;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
@SuppressLint("DefaultLocale")
public class DBAdapter {
	/**
	 * Static, so one open database is shared by every adapter instance.
	 */
	private static SQLiteDatabase sqlDB;

	/**
	 * Returns rows whose filter column (index 4) equals the search value, paged by limit and
	 * offset. Index 2 drives ORDER BY and indexes 3 to 6 drive GROUP BY. Never returns null; on
	 * any exception the error is logged and the list is returned as built so far.
	 */
	public List<DataTableDataSource> dataTablesGetLookupListValuesByFilter(DataTable dataTable, List<String> columns, String filterColumnSearchValue, Integer limit, Integer offset) {
		List<DataTableDataSource> responseList = new ArrayList<DataTableDataSource>();
		Cursor c = null;
		try {
			// we need to check if there are null results and bail with a message if so
			if (columns == null || columns.isEmpty() || columns.size() < 4 || columns.get(4) == null){
				// dataTable may be null here, so the log avoids calling getId on it.
				Utilities.logError("DBAdapter", String.format("Error in dataTablesGetLookupListValuesByFilter columns null or empty, tableId: %s", (dataTable != null) ? dataTable.getId() : "null tableDefinition"));
				// we can't do anything if there is nothing to query for a value we need
				return responseList; // empty response since we can't do anything
			}
						
			// Each GROUP BY slot defaults to the literal '' so the list stays well formed when a
			// column is absent. Grouping by a constant does not split rows.
			String nameCol = "''";
			String filterValue = "''";
			String valueCol = "''";
			String orderByCol = "''";

			if (columns.get(3) != null)
				nameCol = columns.get(3);
			if (columns.size() >= 4 && columns.get(4) != null)
				filterValue = columns.get(4);
			if (columns.size() >= 5 && columns.get(5) != null)
				valueCol = columns.get(5);
			if (columns.size() >= 6 && columns.get(6) != null)
				orderByCol = columns.get(6);
				
			// The db column name is mapped back to the table's column key to read its declared
			// type. Only BOOL changes how the value is matched.
			String filterColumnName = columns.get(4);			
			String filterColumnKey = dataTable.columnNameFromDbColumnName(filterColumnName);
			//do we have filter column?
			DataTableFieldType dataType = dataTable.dataTypeByColumnKey(filterColumnKey);
			boolean isFilterColumnBool = false;
			if (dataType != null && dataType.equals(DataTableFieldType.BOOL))
				isFilterColumnBool = true;
			
			String parsedFilterValue = filterColumnSearchValue;
			
			String sql = "";
			String[] selectionArgs = new String[0];
			// The value is bound as an argument. String.valueOf turns a null search value into the
			// text "null".
			if (!isFilterColumnBool){
				sql = "SELECT %s FROM [%s] WHERE [%s] = ? GROUP BY %s,%s,%s,%s ORDER BY [%s] LIMIT %s OFFSET %s";
				// The placeholders are filled in this order: the select list, the table id, the
				// filter column, the four group-by columns, ORDER BY from index 2, then limit and
				// offset. A null limit or offset is formatted as the text "null".
				sql = String.format(sql, Utilities.commaSeparatedList(columns), dataTable.getId(), filterColumnName, nameCol, filterValue, valueCol, orderByCol, columns.get(2), limit, offset);
				selectionArgs = new String[] { String.valueOf(filterColumnSearchValue) };
			} else {
				// A bool filter is written into the SQL text as a number, not bound. "true" and
				// "false" in any case become 1 and 0. Any other value becomes the text from
				// parseBoolean, so "yes" gives "false".
				sql = "SELECT %s FROM [%s] WHERE [%s] = %s GROUP BY %s,%s,%s,%s ORDER BY [%s] LIMIT %s OFFSET %s";
				if ("true".equalsIgnoreCase(filterColumnSearchValue))
					parsedFilterValue = "1";
				else if ("false".equalsIgnoreCase(filterColumnSearchValue))
					parsedFilterValue = "0";
				else
					//truefalse with valid value?
					parsedFilterValue = Boolean.valueOf(Boolean.parseBoolean(filterColumnSearchValue)).toString();
				sql = String.format(sql, Utilities.commaSeparatedList(columns), dataTable.getId(), filterColumnName, parsedFilterValue, nameCol, filterValue, valueCol, orderByCol, columns.get(2), limit, offset);
			}
			// getCount runs the query. With zero rows only the SQL is logged and the list stays
			// empty.
			c = sqlDB.rawQuery(sql, selectionArgs);
			if (c.getCount() > 0) {
				populateDataTableLookupListResult(responseList, c, columns, dataTable);
			}else
				Utilities.logInfo("DBAdapter", String.format("dataTablesGetLookupListValuesByFilter - Data Table List query zero results. SQL: %s", sql));
		} catch (Exception e) {
			Utilities.logError("DBAdapter", String.format("Error in dataTablesGetLookupListValuesByFilter %s", e.getMessage()));
		}finally {
			if (c != null)
				c.close();
		}
		return responseList;
	}
	
	/**
	 * Same as the filter lookup, but matches the name column (index 3) with LIKE. Only index 3
	 * must be non-null.
	 */
	public List<DataTableDataSource> dataTablesGetLookupListValuesByName(DataTable dataTable, List<String> columns, String nameColumnSearchValue, Integer limit, Integer offset) {
		List<DataTableDataSource> responseList = new ArrayList<DataTableDataSource>();
		Cursor c = null;
		try {
			String parsedNameValue = nameColumnSearchValue;
			
			// we need to check if there are null results and bail with a message if so
			if (columns == null || columns.isEmpty() || columns.size() < 3 || columns.get(3) == null){
				Utilities.logError("DBAdapter", String.format("Error in dataTablesGetLookupListValuesByName columns null or empty, tableId: %s", (dataTable != null) ? dataTable.getId() : "null tableDefinition"));
				// we can't do anything if there is nothing to query for a value we need
				return responseList; // empty response since we can't do anything
			}
						
			String nameCol = "''";
			String filterValue = "''";
			String valueCol = "''";
			String orderByCol = "''";

			if (columns.get(3) != null)
				nameCol = columns.get(3);
			if (columns.size() >= 4 && columns.get(4) != null)
				filterValue = columns.get(4);
			if (columns.size() >= 5 && columns.get(5) != null)
				valueCol = columns.get(5);
			if (columns.size() >= 6 && columns.get(6) != null)
				orderByCol = columns.get(6);
				
			DataTableFieldType dataType = null;
			if (nameCol != null){
				dataType = dataTable.dataTypeByColumnKey(dataTable.columnNameFromDbColumnName(nameCol));
			}
			
			// For a BOOL name column the search text is tested as a substring of "true" or
			// "false", so "tr" becomes 1 and "fa" becomes 0. An empty value is contained in "true"
			// and becomes 1. Any other text is kept as typed.
			if (DataTableFieldType.BOOL.equals(dataType)){
				if ("true".contains(nameColumnSearchValue))
					parsedNameValue = "1";
				else if ("false".contains(nameColumnSearchValue))
					parsedNameValue = "0";
			}
			
			String sql = "SELECT %s FROM [%s] WHERE [%s] like ? GROUP BY %s,%s,%s,%s ORDER BY [%s] LIMIT %s OFFSET %s";
			sql = String.format(sql, Utilities.commaSeparatedList(columns), dataTable.getId(), nameCol, nameCol, filterValue, valueCol, orderByCol, columns.get(2), limit, offset);
			// The trimmed value wrapped in % matches it anywhere in the column. A null search
			// value throws, is logged by the catch below, and yields an empty list.
			c = sqlDB.rawQuery(sql, new String[] { "%" + parsedNameValue.trim() + "%" });
			if (c.getCount() > 0) {
				populateDataTableLookupListResult(responseList, c, columns, dataTable);
			}else
				Utilities.logInfo("DBAdapter", String.format("dataTablesGetLookupListValuesByName - Data Table List query zero results. SQL: %s", sql));
		} catch (Exception e) {
			Utilities.logError("DBAdapter", String.format("Error in dataTablesGetLookupListValuesByName %s", e.getMessage()));
		}finally {
			if (c != null)
				c.close();
		}
		return responseList;
	}
	
	/**
	 * Requires both the name column (index 3) and the filter column (index 4). It combines filter
	 * equality with a LIKE match on the name.
	 */
	public List<DataTableDataSource> dataTablesGetLookupListValuesByFilterAndName(DataTable dataTable, List<String> columns, String filterColumnSearchValue, String nameColumnSearchValue, Integer limit, Integer offset) {
		List<DataTableDataSource> responseList = new ArrayList<DataTableDataSource>();
		Cursor c = null;
		try {
			// we need to check if there are null results and bail with a message if so
			if (columns == null || columns.isEmpty() || columns.size() < 4 || columns.get(3) == null || columns.get(4) == null ){
				Utilities.logError("DBAdapter", String.format("Error in dataTablesGetLookupListValuesByFilterAndName columns null or empty, tableId: %s", (dataTable != null) ? dataTable.getId() : "null tableDefinition"));
				// we can't do anything if there is nothing to query for a value we need
				return responseList; // empty response since we can't do anything
			}
						
			String nameCol = "''";
			String filterValue = "''";
			String valueCol = "''";
			String orderByCol = "''";

			if (columns.get(3) != null)
				nameCol = columns.get(3);
			if (columns.size() >= 4 && columns.get(4) != null)
				filterValue = columns.get(4);
			if (columns.size() >= 5 && columns.get(5) != null)
				valueCol = columns.get(5);
			if (columns.size() >= 6 && columns.get(6) != null)
				orderByCol = columns.get(6);
			
			String nameColumnName = columns.get(3);
			String filterColumnName = columns.get(4);	
			String filterColumnKey = dataTable.columnNameFromDbColumnName(filterColumnName);
			//do we have filter column?
			DataTableFieldType dataType = dataTable.dataTypeByColumnKey(filterColumnKey);
			boolean isFilterColumnBool = false;
			if (dataType != null && dataType.equals(DataTableFieldType.BOOL))
				isFilterColumnBool = true;
			
						
			String parsedFilterValue = filterColumnSearchValue;
			String parsedNameValue = nameColumnSearchValue;
						
			String sql = "";
			String[] selectionArgs;
			if (!isFilterColumnBool){
				sql = "SELECT %s FROM [%s] WHERE [%s] = ? AND [%s] like ? GROUP BY %s,%s,%s,%s ORDER BY [%s] LIMIT %s OFFSET %s";
				sql = String.format(sql, Utilities.commaSeparatedList(columns), dataTable.getId(), 
										filterColumnName, 
										nameColumnName, 
										nameCol, filterValue, valueCol, orderByCol, columns.get(2), limit, offset);
				selectionArgs = new String[] { String.valueOf(filterColumnSearchValue), "%" + parsedNameValue.trim() + "%" };
			} else {
				sql = "SELECT %s FROM [%s] WHERE [%s] = %s AND [%s] like ? GROUP BY %s,%s,%s,%s ORDER BY [%s] LIMIT %s OFFSET %s";
				if ("true".equalsIgnoreCase(filterColumnSearchValue))
					parsedFilterValue = "1";
				else if ("false".equalsIgnoreCase(filterColumnSearchValue))
					parsedFilterValue = "0";
				else
					//truefalse with valid value?
					parsedFilterValue = Boolean.valueOf(Boolean.parseBoolean(filterColumnSearchValue)).toString();
				
				// The name value gets the same substring mapping to 1 or 0 whenever the filter
				// column is BOOL, whatever the name column's own type.
				if ("true".contains(nameColumnSearchValue))
					parsedNameValue = "1";
				else if ("false".contains(nameColumnSearchValue))
					parsedNameValue = "0";
					
				sql = String.format(sql, Utilities.commaSeparatedList(columns), dataTable.getId(),
									filterColumnName, parsedFilterValue,
									nameColumnName,
									nameCol, filterValue, valueCol, orderByCol, columns.get(2), limit, offset);
				selectionArgs = new String[] { "%" + parsedNameValue.trim() + "%" };
			}
			c = sqlDB.rawQuery(sql, selectionArgs);
			if (c.getCount() > 0) {
				populateDataTableLookupListResult(responseList, c, columns, dataTable);
			}else
				Utilities.logInfo("DBAdapter", String.format("dataTablesGetLookupListValuesByFilterAndName - Data Table List query zero results. SQL: %s", sql));
		} catch (Exception e) {
			Utilities.logError("DBAdapter", String.format("Error in dataTablesGetLookupListValuesByFilterAndName %s", e.getMessage()));
		}finally {
			if (c != null)
				c.close();
		}
		return responseList;
	}

	/**
	 * Returns null, not an empty list, when the id has no rows or the query fails, so callers must
	 * check for null.
	 */
	public ArrayList<DataSource> getGlobalListValues(String listId) {
		ArrayList<DataSource> values = null;

		Cursor c = null;

		try {
			String sql = "SELECT * FROM GlobalListValues WHERE Id = ?";
			c = sqlDB.rawQuery(sql, new String[] { String.valueOf(listId) });

			if (c.getCount() > 0) {
				values = new ArrayList<DataSource>();
				while (c.moveToNext()) {
					DataSource source = new DataSource();
					source.setName(c.getString(c.getColumnIndex("Name")));
					source.setFilterValue(c.getString(c.getColumnIndex("FilterValue")));
					source.setNumberValue(c.getDouble(c.getColumnIndex("Score")));
					source.setValue(c.getString(c.getColumnIndex("Value")));
					values.add(source);
				}
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("DBAdapter", String.format("Error in getGlobalListValues %s", e.getMessage()));
		} finally {
			if (c != null)
				c.close();
		}

		return values;
	}

	/**
	 * Counts the rows for one list id without loading them.
	 */
	public long globalListValuesCount(String listid) {
		return DatabaseUtils.queryNumEntries(sqlDB, "GlobalListValues", "Id=?", new String[] { String.valueOf(listid) });
	}

	/**
	 * Each table and its indexes are created only when the table is missing, so repeated calls do
	 * no harm. Returns false when no database is set or a statement throws.
	 */
	public boolean createGlobalListTables() {
		try {
			if (sqlDB != null) {
				if (!tableExists("GlobalList")) {
					sqlDB.execSQL("CREATE TABLE [GlobalList] ([AccountId]\t    INTEGER NOT NULL, [Id]\t\t    VARCHAR\tNOT NULL, [ListName] \t    VARCHAR NOT NULL, [Path] \t\t    VARCHAR NOT NULL, [Version] \t    INTEGER NOT NULL, [CreateDate]    VARCHAR NULL, [UpdateDate]    VARCHAR NULL);");
					sqlDB.execSQL("CREATE INDEX [accountid_index] on GlobalList ([AccountId]);");
					sqlDB.execSQL("CREATE INDEX [list_id_index] on GlobalList ([Id]);");
				}
				if (!tableExists("GlobalListValues")) {
					sqlDB.execSQL("CREATE TABLE [GlobalListValues] ([Id]\t\t VARCHAR NOT NULL, [Name] \t\t VARCHAR NOT NULL, [Value] \t VARCHAR NOT NULL, [FilterValue]  VARCHAR NULL, [Score]\t\t REAL NULL);");
					sqlDB.execSQL("CREATE INDEX [id_index] on GlobalListValues ([Id]);");
				}
			} else {
				Utilities.logError("DBAdapter", "createGlobalListTables - Error creating GlobalList tables, sqlDB is null.");
				return false;
			}
		} catch (Exception ex) {
			Utilities.logException(ex);
			Utilities.logError("DBAdapter", String.format("Error creating GlobalList tables %s", ex.getMessage()));
			return false;
		}
		return true;
	}

	// common methods
	public boolean tableExists(String tableName) {
		Cursor c = null;
		boolean tableExists = false;
		try {
			c = sqlDB.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { tableName });
			
			// Any query error counts as a missing table, so the create methods will then try
			// CREATE TABLE.
			tableExists = (c.getCount() > 0) ? (true) : (false);
		} catch (Exception e) {
			tableExists = false;
		}finally {
			if (c != null)
				c.close();
		}
		return tableExists;
	}
	
	public boolean createLookupListTable(){
		try {
			if (sqlDB != null) {
				if (!tableExists("LookupList")) {
					sqlDB.execSQL("CREATE TABLE [LookupList] ([AccountId]\tINTEGER NOT NULL, [ListId]\tVARCHAR\tNOT NULL, [Name]\t\tVARCHAR NOT NULL, [Path] \t\tVARCHAR NOT NULL, [Version] \tINTEGER NOT NULL, [CreateDate]\tVARCHAR NULL, [UpdateDate] \tVARCHAR NULL);");
					sqlDB.execSQL("CREATE INDEX [accntid_index] on LookupList ([AccountId]);");
					sqlDB.execSQL("CREATE INDEX [lookup_id_index] on LookupList ([ListId]);");
				}
			} else {
				Utilities.logError("DBAdapter", "Error createLookupListTable, sqlDB is null.");
				return false;
			}
		} catch (Exception ex) {
			Utilities.logException(ex);
			Utilities.logError("DBAdapter", String.format("Error creating Lookup List tables %s", ex.getMessage()));
			return false;
		}
		return true;
	}
	
	/**
	 * data must be non-null, because its list id is read before the try. Failures while opening or
	 * creating are logged and return false.
	 */
	public boolean createLookupListDataTable(LookupData data){
		String lookupListId = data.getListId();
		try {	
			open(); //open DB in case not already open
			createLookupTable(data.getDbColumnNames(), lookupListId);	
		}catch (Exception ex) {
			Utilities.logException(ex);
			Utilities.logError("DBAdapter", String.format("createLookupListDataTable(), Exception creating Lookup List Data table %s %s", lookupListId, ex.getMessage()));
			return false;
		}
		return true;
	}
}
