package com.sydadex.fastfield.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import com.google.gson.Gson;
import com.sydadex.fastfield.enums.Priority;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.model.Location;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class DBAdapter {

    // Holds reference to database
    private static SQLiteDatabase sqlDB;

    /**
     * Inserts one FormDispatch row for the current user and account. Any exception is logged and
     * returns false instead of propagating. insert returns -1 on failure, so only a positive row
     * id counts as success.
     */
    public Boolean formDispatchAdd(Form dispatch) {
        boolean result = true;

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            ContentValues updateValues = new ContentValues();
            updateValues.put("DispatchId", dispatch.getDispatchId());
            updateValues.put("DispatchMessage", dispatch.getDispatchMessage());
            updateValues.put("DispatchTitle", dispatch.getDispatchTitle());
            updateValues.put("FormId", dispatch.getFormId());
            updateValues.put("UserId", GlobalState.getInstance().getCurrentUserId());
            updateValues.put("FormName", dispatch.getFormName());
            updateValues.put("FormDef", dispatch.getFormDef());
            updateValues.put("Version", dispatch.getVersion());
            updateValues.put("RefName", dispatch.getReferenceId());
            updateValues.put("FormThumbnailFileName", dispatch.getFormThumbnail());
            updateValues.put("AccountId", GlobalState.getInstance().getCurrentAccountId());
            updateValues.put("DisplayMask", dispatch.getDisplayMaskValue());
            updateValues.put("SequenceNumber", dispatch.getSequenceNumber());

            // Dates are stored as "yyyy-MM-dd HH:mm:ss" text parsed from ISO 8601. A blank source
            // date leaves the column out of the insert, so it takes the column default.
            if (!Utilities.stringIsBlank(dispatch.getUpdatedAt())) {
                updateValues.put("DatePublished", dateFormat.format(Utilities.parse8601DateString(dispatch.getUpdatedAt()).getTime()));
            }

            if (!Utilities.stringIsBlank(dispatch.getDueDate())) {
                updateValues.put("DueDate", dateFormat.format(Utilities.parse8601DateString(dispatch.getDueDate()).getTime()));
            }

            updateValues.put("FormGuid", dispatch.getFormGuid());

            // Location columns are written only when a location exists; the list readers rebuild a
            // Location from them.
            if (dispatch.getLocation() != null) {
                updateValues.put("Latitude", dispatch.getLocation().getLatitude());
                updateValues.put("Longitude", dispatch.getLocation().getLongitude());
                updateValues.put("LocationAddress", dispatch.getLocation().getAddress());
            }

            // Stored by name; the readers turn it back into a Priority with Priority.get.
            if (!Utilities.stringIsBlank(dispatch.getPriority())) {
                updateValues.put("Priority", dispatch.getPriority().priorityName());
            }

            updateValues.put("Project", dispatch.getProjectName());

            // Attachments are stored as Gson JSON; a null or empty list leaves the column out.
            if (!Utilities.stringOrListIsEmpty(dispatch.getDispatchAttachments())) {
                Gson gson = new Gson();
                updateValues.put("DispatchAttachments", gson.toJson(dispatch.getDispatchAttachments()));
            }

            updateValues.put("WorkflowStatus", dispatch.getWorkflowStatus());

            // The boolean is stored as 1 or 0, which the count queries filter on.
            updateValues.put("IsGroupDispatch", dispatch.isGroupDispatch());
            updateValues.put("UserGroupUniqueId", dispatch.getUserGroupUniqueId());

            long insertResult = sqlDB.insert("FormDispatch", null, updateValues);
            result = insertResult > 0;
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("DBAdapter", String.format("formDispatchAdd exception: %s", e.getMessage()));
            result = false;
        }

        return result;
    }

    /**
     * Counts only non-group dispatches (IsGroupDispatch=0); formDispatchCountForGroup counts the
     * rest.
     */
    public long formDispatchCountForUser() {
        // Returns count of form dispatches for the current user
        return DatabaseUtils.queryNumEntries(sqlDB, "FormDispatch", "UserId=? and AccountId=? and IsGroupDispatch=0",
                new String[] {String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId())});
    }

    public long formDispatchCountForGroup() {
        // Returns count of group form dispatches for the current user
        return DatabaseUtils.queryNumEntries(sqlDB, "FormDispatch", "UserId=? and AccountId=? and IsGroupDispatch=1",
                new String[] {String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId())});
    }

    public long formDispatchTotalCountCurrentUser() {
        // Returns count of form dispatches for the current user
        return DatabaseUtils.queryNumEntries(sqlDB, "FormDispatch", "UserId=? and AccountId=?",
                new String[] {String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId())});
    }

    public long libraryGroupCount() {
        return DatabaseUtils.queryNumEntries(sqlDB, "FormLibraryGroup", "UserId=? and (AccountId=? || AccountId=0)",
                new String[] {String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId()) });
    }

    /**
     * Deletes both tables, but the result reflects only GlobalListValues: true only if at least
     * one value row was removed, whatever happened in GlobalList.
     */
    public Boolean deleleGlobalLists() {
        // Delete all global lists
        sqlDB.delete("GlobalList", null, null);

        // Delete all global list values
        return sqlDB.delete("GlobalListValues", null, null) > 0;
    }

    /**
     * Collects every ListId first and passes each one to deleteLookupListDataTable, then deletes
     * the LookupList rows. The ids are read from LookupList, so reversing the order would leave
     * nothing to look them up from. An error while reading or dropping is logged and the
     * LookupList rows are still deleted. Returns true only if at least one LookupList row was
     * removed.
     */
    public Boolean deleleLookupLists() {
        Cursor cursor = null;
        try {
            // Get lookup list ids
            cursor = sqlDB.rawQuery("SELECT ListId FROM LookupList", new String[]{});
            ArrayList<String> listNames = null;
            if (cursor.getCount() > 0) {
                listNames = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String dbListId = cursor.getString(cursor.getColumnIndex("ListId"));
                    listNames.add(dbListId);
                }
            }

            // Delete all lookup lists data tables
            if (listNames != null) {
                for (String listId : listNames) {
                    deleteLookupListDataTable(listId);
                }
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("Error deleleLookupLists", "Error deleting lookups " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Delete all lookup lists
        return sqlDB.delete("LookupList", null, null) > 0;
    }

    public Boolean formDispatchDeleteAll() {
        return sqlDB.delete("FormDispatch", "AccountId=? AND UserId=?",
                new String[] {String.valueOf(GlobalState.getInstance().getCurrentAccountId()), String.valueOf(GlobalState.getInstance().getCurrentUserId())}) > 0;
    }

    /**
     * A dispatchId of 0 is skipped and returns false; 0 marks an instance with no dispatch, as in
     * formDispatchInProgressIds. Every FormInstance row for the dispatch is deleted whatever its
     * FormStatus.
     */
    public Boolean formDispatchDeleteInProgress(int dispatchId) {
        int result = 0;
        if(dispatchId != 0) {
            result = sqlDB.delete("FormInstance", "DispatchId=? and UserId=? and AccountId=?",
            new String[] {String.valueOf(dispatchId), String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId())});
        }

        return result > 0;
    }

    /**
     * Removes only the FormDispatch row; related FormInstance rows stay (see
     * formDispatchDeleteInProgress).
     */
    public Boolean formDispatchDelete(int dispatchId) {
        return sqlDB.delete("FormDispatch", "DispatchId=? and UserId=? and AccountId=?",
                new String[] {String.valueOf(dispatchId), String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId())}) > 0;
    }

    public long formInstanceCountByStatus(FormStatus formStatus) {

        return DatabaseUtils.queryNumEntries(sqlDB, "FormInstance", "FormStatus=? AND UserId=? AND AccountId=?",
                new String[] {String.valueOf(formStatus.getStatusCode()), String.valueOf(GlobalState.getInstance().getCurrentUserId()),
                        String.valueOf(GlobalState.getInstance().getCurrentAccountId())});
    }

    public long formCountForAccountUser() {
        return DatabaseUtils.queryNumEntries(sqlDB, "FormLibrary", "UserId=? AND AccountId=?",
                new String[] {String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId())});
    }

    /**
     * Returns true only when exactly one row matches; zero rows or duplicates both give false.
     */
    public boolean formDispatchInProgress(String dispatchId) {

        long count = DatabaseUtils.queryNumEntries(sqlDB, "FormInstance", "DispatchId=? and UserId=? and AccountId=? and FormStatus=?",
                new String[] {dispatchId, String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId()),
        String.valueOf(FormStatus.IN_PROGRESS)});

        return count == 1;
    }

    /**
     * The user comes from the argument rather than the current user, while the account comes from
     * GlobalState. FormStatus is not filtered. Returns true only for exactly one match.
     */
    public boolean formDispatchRefInProgress(String refName, int userId) {
        long count = DatabaseUtils.queryNumEntries(sqlDB, "FormInstance", "RefName=? and UserID=? and AccountId=?",
                new String[] {refName, String.valueOf(userId), String.valueOf(GlobalState.getInstance().getCurrentAccountId())});

        return count == 1;
    }

    public boolean formInstanceExists(String submissionId) {
        // Checks for exactly one instance of the current user with status 4
        long result = DatabaseUtils.queryNumEntries(sqlDB, "FormInstance", "InstanceId=? and UserId=? and AccountId=? and FormStatus=4",
                new String[] {submissionId, String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId())});
        return result == 1;
    }

    /**
     * Unlike formInstanceExists, any FormStatus counts and more than one match still returns true.
     */
    public boolean formExists(String submissionId) {
        long count = DatabaseUtils.queryNumEntries(sqlDB, "FormInstance", "InstanceId=? and UserId=? and AccountId=?",
                new String[] {submissionId, String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId())});

        return count > 0;
    }

    /**
     * The statement is compiled on each call. Returns false when no row matches the submission for
     * the current user and account.
     */
    public boolean changeFormInstanceStatus(FormStatus newFormStatus, String submissionId) {
        String sql = "UPDATE FormInstance SET FormStatus=? " +
                "WHERE InstanceId=? AND UserId=? AND " +
                "AccountId=?";
        SQLiteStatement statement = sqlDB.compileStatement(sql);
        statement.bindLong(1, newFormStatus.getStatusCode());
        statement.bindString(2, submissionId);
        statement.bindLong(3, GlobalState.getInstance().getCurrentUserId());
        statement.bindLong(4, GlobalState.getInstance().getCurrentAccountId());

        return statement.executeUpdateDelete() > 0;
    }

    /**
     * Checks FormLibrary across all users and accounts. A query failure is treated as "does not
     * exist".
     */
    public boolean formExists(int formId) {
        boolean result = false;
        try {
            result = DatabaseUtils.queryNumEntries(sqlDB, "FormLibrary", "FormId=?",
                    new String[]{String.valueOf(formId)}) > 0;
        } catch (Exception e) {
            // Assume does not exist
        }

        return result;
    }

    /**
     * Not scoped to user or account. A query failure is treated as "does not exist".
     */
    public boolean formDispatchExists(int dispatchId) {
        boolean result = false;
        try {
            result = DatabaseUtils.queryNumEntries(sqlDB, "FormDispatch", "DispatchId=?",
                    new String[]{String.valueOf(dispatchId)}) > 0;
        } catch (Exception e) {
            // Assume does not exist
        }

        return result;
    }

    public ArrayList<Integer> formDispatchInProgressIds() {
        ArrayList<Integer> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            // IFNULL maps a NULL DispatchId to 0, so instances without a dispatch are excluded. An
            // id appears once per matching instance and can repeat. On error the rows read so far
            // are returned.
            String sql = "SELECT DispatchId FROM FormInstance" +
                    " WHERE IFNULL(DispatchId,0) != 0 AND UserId=? AND AccountId=?";
            cursor = sqlDB.rawQuery(sql,
                    new String[] {String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId())});
            while(cursor.moveToNext()) {
                int dispatchId = cursor.getInt(cursor.getColumnIndex("DispatchId"));
                result.add(dispatchId);
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("DBAdapter", String.format("formDispatchInProgressIds exception: %s", e.getMessage()));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Both query texts are identical except for the trailing FormDef column, so a column change
     * must be made in both. Rows come newest DateUpdated first. Returns an empty list when the
     * database is null; after an error it returns the rows read so far.
     */
    public ArrayList<FormSimple> formInstanceSimpleListByStatus(FormStatus formStatus, Boolean includeFormDef) {
        StringBuilder sql = new StringBuilder();
        ArrayList<FormSimple> result = new ArrayList<>();
        sql.append("SELECT " +
                "InstanceId, " +
                "FormId, " +
                "FormName, " +
                "DateCreated, " +
                "DateUpdated, " +
                "FormThumbnailFileName, " +
                "Version, " +
                "DisplayMask, " +
                "DueDate, " +
                "Latitude, " +
                "Longitude, " +
                "LocationAddress, " +
                "Priority, " +
                "Project, " +
                "DispatchId, " +
                "SequenceNumber " +
                "FROM FormInstance " +
                "WHERE FormStatus=? AND " +
                "UserId=? AND " +
                "AccountId=? " +
                "ORDER BY DateUpdated DESC");
        // FormDef is selected only on request, since the rows are otherwise read without it.
        if (includeFormDef) {
            sql = new StringBuilder();
            sql.append("SELECT " +
                    "InstanceId, " +
                    "FormId, " +
                    "FormName, " +
                    "DateCreated, " +
                    "DateUpdated, " +
                    "FormThumbnailFileName, " +
                    "Version, " +
                    "DisplayMask, " +
                    "DueDate, " +
                    "Latitude, " +
                    "Longitude, " +
                    "LocationAddress, " +
                    "Priority, " +
                    "Project, " +
                    "DispatchId, " +
                    "SequenceNumber, " +
                    "FormDef " +
                    "FROM FormInstance " +
                    "WHERE FormStatus=? AND " +
                    "UserId=? AND " +
                    "AccountId=? " +
                    "ORDER BY DateUpdated DESC");
        }

        // Checked before the query runs; the query text is built either way.
        if (sqlDB == null) {
            Utilities.logInfo("DBAdapter", "formInstanceSimpleListByStatus() - Unexpected Null sqlDB.");
            return result;
        }

        try (Cursor cursor = sqlDB.rawQuery(sql.toString(),
                new String[]{String.valueOf(formStatus.getStatusCode()),
                        String.valueOf(GlobalState.getInstance().getCurrentUserId()),
                        String.valueOf(GlobalState.getInstance().getCurrentAccountId())})) {
            while (cursor.moveToNext()) {
                FormSimple formSimple = new FormSimple();
                formSimple.setInstanceId(cursor.getString(cursor.getColumnIndex("InstanceId")));
                formSimple.setAccountId(GlobalState.getInstance().getCurrentUserId());

                formSimple.setFormId(cursor.getInt(cursor.getColumnIndex("FormId")));
                formSimple.setFormName(cursor.getString(cursor.getColumnIndex("FormName")));
                formSimple.setCreatedAt(cursor.getString(cursor.getColumnIndex("DateCreated")));
                formSimple.setUpdatedAt(cursor.getString(cursor.getColumnIndex("DateUpdated")));
                formSimple.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
                formSimple.setFormThumbnail(cursor.getString(cursor.getColumnIndex("FormThumbnailFileName")));
                formSimple.setDisplayMask(cursor.getString(cursor.getColumnIndex("DisplayMask")));
                formSimple.setDueDate(cursor.getString(cursor.getColumnIndex("DueDate")));

                // The isNull checks keep a NULL coordinate as null, so a stored 0.0 is not
                // confused with a missing value. A Location is built when both coordinates are
                // present or the address is not blank, so it may carry null coordinates with only
                // an address.
                Double latitude = null;
                if (!cursor.isNull(cursor.getColumnIndex("Latitude"))) {
                    latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                }
                Double longitude = null;
                if (!cursor.isNull(cursor.getColumnIndex("Longitude"))) {
                    longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                }
                String locationAddress = cursor.getString(cursor.getColumnIndex("LocationAddress"));
                if ((latitude != null && longitude != null) || !Utilities.stringIsBlank(locationAddress)) {
                    formSimple.setLocation(new Location(latitude, longitude, locationAddress));
                }

                if (!Utilities.stringIsBlank(cursor.getString(cursor.getColumnIndex("Priority")))) {
                    formSimple.setPriority(Priority.get(cursor.getString(cursor.getColumnIndex("Priority"))));
                }

                formSimple.setProject(cursor.getString(cursor.getColumnIndex("Project")));
                formSimple.setDispatchId(cursor.getInt(cursor.getColumnIndex("DispatchId")));
                // A NULL SequenceNumber leaves the field unset rather than "0".
                if (!cursor.isNull(cursor.getColumnIndex("SequenceNumber"))) {
                    formSimple.setSequenceNumber(Integer.toString(cursor.getInt(cursor.getColumnIndex("SequenceNumber"))));
                }
                // Invalid FormDef JSON is logged and the row is still added without a form
                // definition.
                if (includeFormDef) {
                    String json = null;
                    try {
                        json = cursor.getString(cursor.getColumnIndex("FormDef"));
                        JSONObject formDefJSON = new JSONObject(json);
                        formSimple.setFormDef(new Form(formDefJSON));
                    } catch (JSONException e) {
                        Utilities.logException(e);
                        Utilities.logError("DBAdapter", String.format("formInstanceSimpleListByStatus:invalidJson: %s", json));
                    }
                }
                result.add(formSimple);
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("DBAdapter", String.format("formInstanceSimpleListByStatus exception: %s", e.getMessage()));
        }

        return result;
    }

    /**
     * Filtered variant. The filter is wrapped as a LIKE pattern, e.g. "abc" becomes "%abc%", and
     * matched against FormName, RefName or DisplayMask. A % or _ inside the filter acts as a
     * wildcard, and a null filter becomes "%null%". Rows are scoped by FormStatus and user only;
     * AccountId is not part of the WHERE clause.
     */
    public ArrayList<FormSimple> formInstanceSimpleListByStatus(FormStatus formStatus, Boolean includeFormDef, String filter) {
        StringBuilder sql = new StringBuilder();
        ArrayList<FormSimple> result = new ArrayList<>();
        sql.append("SELECT " +
                "InstanceId, " +
                "FormId, " +
                "FormName, " +
                "DateCreated, " +
                "DateUpdated, " +
                "FormThumbnailFileName, " +
                "Version, " +
                "DisplayMask, " +
                "DueDate, " +
                "Latitude, " +
                "Longitude, " +
                "LocationAddress, " +
                "Priority, " +
                "Project, " +
                "DispatchId, " +
                "SequenceNumber " +
                "FROM FormInstance " +
                "WHERE FormStatus=? AND " +
                "UserId=? AND (FormName Like ? OR RefName Like ? OR DisplayMask Like ?) ORDER BY DateUpdated DESC");

        // Same column list as above plus FormDef; both texts must stay in step.
        if (includeFormDef) {
            sql = new StringBuilder();
            sql.append("SELECT " +
                    "InstanceId, " +
                    "FormId, " +
                    "FormName, " +
                    "DateCreated, " +
                    "DateUpdated, " +
                    "FormThumbnailFileName, " +
                    "Version, " +
                    "DisplayMask, " +
                    "DueDate, " +
                    "Latitude, " +
                    "Longitude, " +
                    "LocationAddress, " +
                    "Priority, " +
                    "Project, " +
                    "DispatchId, " +
                    "SequenceNumber, " +
                    "FormDef " +
                    "FROM FormInstance " +
                    "WHERE FormStatus=? AND " +
                    "UserId=? AND (FormName Like ? OR RefName Like ? OR DisplayMask Like ?) ORDER BY DateUpdated DESC");
        }

        try (Cursor cursor = sqlDB.rawQuery(sql.toString(),
                new String[]{String.valueOf(formStatus.getStatusCode()),
                        String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.format("%%%s%%", filter), String.format("%%%s%%", filter), String.format("%%%s%%", filter)})) {
            while (cursor.moveToNext()) {
                FormSimple formSimple = new FormSimple();
                formSimple.setInstanceId(cursor.getString(cursor.getColumnIndex("InstanceId")));
                formSimple.setAccountId(GlobalState.getInstance().getCurrentUserId());

                formSimple.setFormId(cursor.getInt(cursor.getColumnIndex("FormId")));
                formSimple.setFormName(cursor.getString(cursor.getColumnIndex("FormName")));
                formSimple.setCreatedAt(cursor.getString(cursor.getColumnIndex("DateCreated")));
                formSimple.setUpdatedAt(cursor.getString(cursor.getColumnIndex("DateUpdated")));
                formSimple.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
                formSimple.setFormThumbnail(cursor.getString(cursor.getColumnIndex("FormThumbnailFileName")));
                formSimple.setDisplayMask(cursor.getString(cursor.getColumnIndex("DisplayMask")));
                formSimple.setDueDate(cursor.getString(cursor.getColumnIndex("DueDate")));

                Double latitude = null;
                if (!cursor.isNull(cursor.getColumnIndex("Latitude"))) {
                    latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                }
                Double longitude = null;
                if (!cursor.isNull(cursor.getColumnIndex("Longitude"))) {
                    longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                }
                String locationAddress = cursor.getString(cursor.getColumnIndex("LocationAddress"));
                if ((latitude != null && longitude != null) || !Utilities.stringIsBlank(locationAddress)) {
                    formSimple.setLocation(new Location(latitude, longitude, locationAddress));
                }

                if (!Utilities.stringIsBlank(cursor.getString(cursor.getColumnIndex("Priority")))) {
                    formSimple.setPriority(Priority.get(cursor.getString(cursor.getColumnIndex("Priority"))));
                }

                formSimple.setProject(cursor.getString(cursor.getColumnIndex("Project")));
                formSimple.setDispatchId(cursor.getInt(cursor.getColumnIndex("DispatchId")));
                if (!cursor.isNull(cursor.getColumnIndex("SequenceNumber"))) {
                    formSimple.setSequenceNumber(Integer.toString(cursor.getInt(cursor.getColumnIndex("SequenceNumber"))));
                }
                if (includeFormDef) {
                    String json = null;
                    try {
                        json = cursor.getString(cursor.getColumnIndex("FormDef"));
                        JSONObject formDefJSON = new JSONObject(json);
                        formSimple.setFormDef(new Form(formDefJSON));
                    } catch (JSONException e) {
                        Utilities.logException(e);
                        Utilities.logError("DBAdapter", String.format("formInstanceSimpleListByStatus:invalidJson: %s", json));
                    }
                }

                result.add(formSimple);
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("DBAdapter", String.format("formInstanceSimpleListByStatus exception: %s", e.getMessage()));
        }

        return result;
    }

}
