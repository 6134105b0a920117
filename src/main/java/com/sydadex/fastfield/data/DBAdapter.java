/*
 * Keeps the app's local data in one SQLite file, reached through a static handle that every
 * DBAdapter instance shares. It stores form dispatches, form instances, the form library and its
 * groups, cached logins, global and lookup lists, user groups, a key-value cache and per-table
 * data for data tables. open() must run before any other method; the constructors call it, and it
 * also opens a Room database once after checking free storage. Most queries scope rows to the
 * current user and account from GlobalState, catch and log exceptions, and return null, empty or
 * false. Form definitions over 1,000,000 characters are read back in substr chunks, and the nested
 * DatabaseHelper copies a starter database from the assets when the file is missing.
 */
package com.sydadex.fastfield.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.squareup.moshi.Moshi;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.data.room.AppDatabase;
import com.sydadex.fastfield.data.room.InsufficientStorageException;
import com.sydadex.fastfield.data.room.MigrationSpaceChecker;
import com.sydadex.fastfield.enums.DataTableFieldType;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.enums.Priority;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormDispatch;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.fieldmodels.GlobalListData;
import com.sydadex.fastfield.fieldmodels.LibraryGroup;
import com.sydadex.fastfield.fieldmodels.LookupData;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.model.DataTable;
import com.sydadex.fastfield.model.DataTableConfig;
import com.sydadex.fastfield.model.DataTableDataSource;
import com.sydadex.fastfield.model.DataTableRecord;
import com.sydadex.fastfield.model.DataTableRecordSubmission;
import com.sydadex.fastfield.model.DataTableSeedFile;
import com.sydadex.fastfield.model.DataTableSeedRecord;
import com.sydadex.fastfield.model.DispatchAttachment;
import com.sydadex.fastfield.model.Location;
import com.sydadex.fastfield.model.UserGroup;
import com.sydadex.fastfield.model.UserGroupUser;
import com.sydadex.fastfield.utility.BCrypt;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.TaskProgressDialog;
import com.sydadex.fastfield.utility.Utilities;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * DBAdapter is the glueware for the app's SQL.
 * This is where data storage and retrieval takes place.
 */
@SuppressWarnings({"deprecation", "UnusedReturnValue"})
@SuppressLint("DefaultLocale")
public class DBAdapter
{
    private static final int MAX_SIZE = 1000000;
    // Shared helper singleton; getInstance is synchronized, so every adapter works against the
    // same helper and therefore the same database file.
    private final DatabaseHelper dbHelper = DatabaseHelper.getInstance();
    // Static, so one connection handle serves all DBAdapter instances; open() reuses it while it
    // is open and asks the helper for a new one only when it is null or closed.
    private static SQLiteDatabase sqlDB = null;

    private static final String TAG = "DBAdapter";
    private static final String UNDER_SCORE = "_";
    // Static Room database, opened once per process; while it is non-null, open() skips both the
    // storage check and the Room open.
    private static AppDatabase roomDb = null;

    // Opens both databases at construction, so any query method can be called on a new instance at
    // once; open() may throw InsufficientStorageException here.
    public DBAdapter() { super(); open(); }

    /**
     * Same as DBAdapter(); the databases are found through GlobalState, so the context is not needed.
     */
    public DBAdapter(Context context) { this(); }

    // Opens Room first and the SQLite file second and returns this so calls can be chained. Both
    // handles are static, so later calls on any instance only reopen SQLite if its handle was
    // closed.
    public DBAdapter open() throws SQLException
    {
        if (roomDb == null)
        {
            // The space check runs before Room is opened so that a shortfall surfaces as
            // InsufficientStorageException carrying the available and required megabytes, rather
            // than as an error from inside the open.
            MigrationSpaceChecker.SpaceCheckResult spaceCheck = MigrationSpaceChecker.INSTANCE.checkMigrationSpace(GlobalState.getInstance().applicationContext);
            if (!spaceCheck.getHasSufficientSpace())
            {
                throw new InsufficientStorageException(
                        spaceCheck.getAvailableSpaceMB(),
                        spaceCheck.getRequiredSpaceMB()
                );
            }

            // getDatabase builds the Room instance from the application context held by
            // GlobalState; the adapter keeps it only in the static field.
            roomDb = AppDatabase.Companion.getDatabase(GlobalState.getInstance().applicationContext);
            // Room opens its file lazily, so asking for the writable database here forces the
            // open, and any schema work, to happen now instead of at the first Room query
            // elsewhere.
            roomDb.getOpenHelper().getWritableDatabase();
        }

        // dbHelper.open() returns null when getWritableDatabase fails, so after a failed open
        // sqlDB can stay null; isDbOpen reports that state.
        if (sqlDB == null || !sqlDB.isOpen()) sqlDB = dbHelper.open();

        return this;
    }

    // True only when the shared handle exists and SQLite still reports it open.
    public boolean isDbOpen() { return sqlDB != null && sqlDB.isOpen(); }

    // Lists every dispatch stored for the current user and account, sorted by form name. Each row
    // goes through populateFormDispatchList; on an error the rows mapped so far are returned.
    public ArrayList<FormDispatch> formDispatchList()
    {
        ArrayList<FormDispatch> dispatches = new ArrayList<>();
        // Argument order matches the placeholders: user id first, then account id.
        String[] args = {String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId())};

        try
        {
            // The column list must contain every column populateFormDispatchList reads by name,
            // because getColumnIndex returns -1 for a column that was not selected.
            try (Cursor cursor = sqlDB.rawQuery("SELECT DispatchId, FormId, FormName, FormThumbnailFileName, RefName, DispatchMessage, DispatchTitle, DatePublished, AccountId, DisplayMask, DueDate, Latitude, Longitude, LocationAddress, Version, Priority, Project, DispatchAttachments, WorkflowStatus, IsGroupDispatch, UserGroupUniqueId, SequenceNumber FROM FormDispatch WHERE UserID=? and AccountId=? ORDER BY FormName ASC", args))
            {
                while (cursor.moveToNext())
                {
                    populateFormDispatchList(dispatches, cursor);
                }
            }
        }
        catch (Exception ex)
        {
            Utilities.logException(ex);
            Utilities.logError(TAG, String.format("formDispatchList: %s", ex.getMessage()));
        }

        return dispatches;
    }

    // Same as the unfiltered list, plus a text search. The filter is wrapped as %filter% and bound
    // to four LIKE placeholders, so "pump" matches rows whose FormName, RefName, DispatchMessage
    // or DispatchTitle contains "pump". A % or _ inside the filter acts as a LIKE wildcard.
    public List<FormDispatch> formDispatchList(String filter)
    {
        ArrayList<FormDispatch> dispatches = new ArrayList<>();
        // In String.format, "%%" yields a literal percent sign, so "%%%s%%" with "abc" produces
        // "%abc%".
        String[] args = {String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId()),
                String.format("%%%s%%", filter), String.format("%%%s%%", filter), String.format("%%%s%%", filter), String.format("%%%s%%", filter) };

        // Version sits at a different position in this SELECT than in the unfiltered one; this
        // works because populateFormDispatchList finds every column by name.
        try (Cursor cursor = sqlDB.rawQuery("SELECT DispatchId, FormId, FormName, FormThumbnailFileName, RefName, DispatchMessage, DispatchTitle, Version, DatePublished, AccountId, DisplayMask, DueDate, Latitude, Longitude, LocationAddress, Priority, Project, DispatchAttachments, WorkflowStatus, IsGroupDispatch, UserGroupUniqueId, SequenceNumber FROM FormDispatch WHERE UserID=? AND AccountId=? AND (FormName " +
                "Like ? OR RefName Like ? OR DispatchMessage Like ? OR DispatchTitle Like ?) ORDER BY FormName ASC ", args))
        {
            while (cursor.moveToNext())
            {
                populateFormDispatchList(dispatches, cursor);
            }
        }
        catch (Exception ex)
        {
            Utilities.logException(ex);
            Utilities.logError(TAG, String.format("formDispatchList(filter): %s", ex.getMessage()));
        }

        return dispatches;
    }

    // Maps the cursor's current row into a FormDispatch and appends it to the list. The caller
    // moves the cursor; this method never advances it.
    private void populateFormDispatchList(List<FormDispatch> list, Cursor cursor)
    {
        //Build the dispatch object with available data
        FormDispatch dispatch = new FormDispatch();
        dispatch.setDispatchId(cursor.getInt(cursor.getColumnIndex("DispatchId")));
        dispatch.setFormId(cursor.getInt(cursor.getColumnIndex("FormId")));

        // A stored AccountId of 0 counts as "not recorded", so the dispatch takes the current
        // account instead.
        if (cursor.getInt(cursor.getColumnIndex("AccountId")) != 0)
        {
            // use the account id stored with the dispatch
            dispatch.setAccountId(cursor.getInt(cursor.getColumnIndex("AccountId")));
        }
        else
        {
            // no stored account id, fall back to the current account
            dispatch.setAccountId(GlobalState.getInstance().getCurrentAccountId());
        }
        // RefName feeds the reference id, and DatePublished feeds updatedAt; formDispatchAdd
        // writes these columns from the matching getters.
        dispatch.setReferenceId(cursor.getString(cursor.getColumnIndex("RefName")));
        dispatch.setFormName(cursor.getString(cursor.getColumnIndex("FormName")));
        dispatch.setFormThumbnailFileName(cursor.getString(cursor.getColumnIndex("FormThumbnailFileName")));
        dispatch.setDispatchMessage(cursor.getString(cursor.getColumnIndex("DispatchMessage")));
        dispatch.setDispatchTitle(cursor.getString(cursor.getColumnIndex("DispatchTitle")));
        dispatch.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
        dispatch.setUpdatedAt(cursor.getString(cursor.getColumnIndex("DatePublished")));
        dispatch.setDisplayMask(cursor.getString(cursor.getColumnIndex("DisplayMask")));
        dispatch.setDueDate(cursor.getString(cursor.getColumnIndex("DueDate")));
        dispatch.setWorkflowStatus(cursor.getString(cursor.getColumnIndex("WorkflowStatus")));

        // Null is checked first because getDouble returns 0.0 for SQL NULL, and 0.0 would look
        // like a real coordinate.
        Double latitude = cursor.isNull(cursor.getColumnIndex("Latitude")) ? null : cursor.getDouble(cursor.getColumnIndex("Latitude"));
        Double longitude = cursor.isNull(cursor.getColumnIndex("Longitude")) ? null : cursor.getDouble(cursor.getColumnIndex("Longitude"));
        String address = cursor.getString(cursor.getColumnIndex("LocationAddress"));

        // A Location is built when both coordinates exist or the address is non-blank. A row with
        // only a latitude and a blank address gets no location.
        if ((latitude != null && longitude != null) || !Utilities.stringIsBlank(address))
        {
            dispatch.setLocation(new Location(latitude, longitude, address));
        }

        // Priority text is parsed only when non-blank; formDispatchAdd stores it with
        // priorityName(), and Priority.get reads that name back.
        if (!Utilities.stringIsBlank(cursor.getString(cursor.getColumnIndex("Priority"))))
        {
            dispatch.setPriority(Priority.get(cursor.getString(cursor.getColumnIndex("Priority"))));
        }

        dispatch.setProjectName(cursor.getString(cursor.getColumnIndex("Project")));
        // IsGroupDispatch is stored as an integer, and any positive value counts as a group
        // dispatch.
        dispatch.setGroupDispatch((cursor.getInt(cursor.getColumnIndex("IsGroupDispatch"))) > 0);
        dispatch.setUserGroupUniqueId(cursor.getString(cursor.getColumnIndex("UserGroupUniqueId")));

        // SequenceNumber may be null
        if (!cursor.isNull(cursor.getColumnIndex("SequenceNumber")))
        {
            // The sequence number is an integer in the table but a string on the model, hence
            // Integer.toString.
            dispatch.setSequenceNumber(Integer.toString(cursor.getInt(cursor.getColumnIndex("SequenceNumber"))));
        }

        // DispatchAttachments holds the JSON array that formDispatchAdd wrote with Gson. Entries
        // that are not objects are skipped by optJSONObject, and a parse error is logged while the
        // dispatch is still added with any attachments read before the error.
        if (!Utilities.stringIsBlank(cursor.getString(cursor.getColumnIndex("DispatchAttachments"))))
        {
            // add any dispatch attachments.
            String dispatchAttachments = cursor.getString(cursor.getColumnIndex("DispatchAttachments"));
            try
            {
                JSONArray attachmentsArray = new JSONArray(dispatchAttachments);
                for (int i = 0; i < attachmentsArray.length(); i++)
                {
                    JSONObject da = attachmentsArray.optJSONObject(i);
                    if (da != null)
                    {
                        DispatchAttachment attachment = new DispatchAttachment(da);
                        dispatch.addDispatchAttachment(attachment);
                    }
                }
            }
            catch (Exception ex)
            {
                Log.e(TAG, String.format("populateFormDispatchList - extract dispatch attachments: %s", ex.getMessage()));
            }
        }

        // The dispatch is appended even when attachment parsing failed above.
        list.add(dispatch);
    }

    // Returns the InstanceId of the first FormInstance row with this dispatch id and user id; the
    // account is not checked. Returns null when there is no row or the query throws.
    public String getFormDispatchInProgressInstanceId(String dispatchId, int userId)
    {
        Cursor c = null;
        try
        {
            c = sqlDB.rawQuery("SELECT InstanceId FROM FormInstance WHERE dispatchId=? and UserId=?", new String[]{dispatchId, String.valueOf(userId)});
            if (c.moveToNext())
            {
                return c.getString(c.getColumnIndex("InstanceId"));
            }
        }
        catch (Exception e)
        {
            Utilities.logException(e);
            return null;
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        return null;
    }

    // Same lookup as getFormDispatchInProgressInstanceId, but matched on RefName instead of the
    // dispatch id.
    public String getFormDispatchRefInProgressInstanceId(String refId, int userId)
    {
        Cursor c = null;
        try
        {
            c = sqlDB.rawQuery("SELECT InstanceId FROM FormInstance WHERE RefName=? and UserId=?", new String[]{refId, String.valueOf(userId)});
            if (c.moveToNext())
            {
                return c.getString(c.getColumnIndex("InstanceId"));
            }
        }
        catch (Exception e)
        {
            Utilities.logException(e);
            return null;
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        return null;
    }

    // Finds the dispatch id by reference name and user. Returns 0 both when no row matches and
    // when the query fails.
    public int getDispatchIdByReferenceId(String refId, int userId)
    {
        Cursor c = null;
        try
        {
            c = sqlDB.rawQuery("SELECT DispatchId FROM FormDispatch WHERE RefName=? and UserId=?", new String[]{refId, String.valueOf(userId)});
            if (c.moveToNext())
            {
                return c.getInt(c.getColumnIndex("DispatchId"));
            }
        }
        catch (Exception ex)
        {
            Utilities.logException(ex);
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        return 0;
    }

    // Loads a dispatch's form definition and builds a Form from it. Definitions over 1,000,000
    // characters are fetched in substr chunks and joined; smaller ones come from one SELECT *.
    // Example: a FormDef of 2,500,000 characters is read at positions 1, 1,000,001 and 2,000,001,
    // and the last chunk holds 500,000 characters. Group-dispatch and workflow fields are then
    // copied onto the Form. Returns null when no row matches or parsing fails.
    public Form formDispatchGet(int dispatchId)
    {
        String formdef = "";
        int userId = GlobalState.getInstance().getCurrentUserId();
        Cursor c = null;
        Form form = null;
        try
        {
            // large form definitions are read in chunks with substr and joined together
            StringBuilder sb = new StringBuilder();
            // Chunk length in characters; SQLite substr counts characters for text values, like
            // length(), which getFormDispatchSize uses.
            int bufferSize = 1000000;   // chunk size in characters
            String sql = "";
            boolean formDefExceedsBufferSize = false;

            // The size is length(FormDef) for this dispatch, user and account; 0 when no row
            // matches or the query fails, which leads to the single-query path.
            long formDispatchSize = getFormDispatchSize(Integer.toString(dispatchId));

            // Strictly greater, so a definition of exactly 1,000,000 characters is still read in
            // one query.
            if (formDispatchSize > bufferSize)
            {
                formDefExceedsBufferSize = true;
                // SQLite substr positions start at 1
                for (long position = 1; position <= formDispatchSize; position += bufferSize )
                {
                    // Builds "SELECT substr(FormDef,<position>,1000000) ..." for each step; the
                    // position goes into the SQL text while the ids stay bound parameters.
                    sql = new StringBuilder().append("SELECT substr(FormDef,")
                            .append(position)
                            .append(",")
                            .append(bufferSize)
                            .append(") as FormDef FROM FormDispatch WHERE DispatchId=? and UserId=?")
                            .toString();

                    // The previous chunk's cursor is closed before the variable is reused;
                    // otherwise every chunk but the last would stay open.
                    if (c != null)
                    {
                        c.close();
                    }
                    c = sqlDB.rawQuery(sql, new String[]{ Integer.toString(dispatchId), Integer.toString(userId) } );
                    // A chunk is appended only when exactly one row matched; with duplicate rows
                    // no text is collected.
                    if (c.getCount() == 1)
                    {
                        c.moveToFirst();
                        sb.append(c.getString(c.getColumnIndex("FormDef")));
                    }
                }
                // An empty builder means no chunk matched, so form stays null.
                if (sb.length() > 0)
                {
                    JSONObject json = new JSONObject(sb.toString());
                    form = new Form(json);
                }
            }
            else
            {
                // The small path uses SELECT * because it also reads the group and workflow
                // columns from this same row.
                c = sqlDB.rawQuery("SELECT * FROM FormDispatch WHERE DispatchId=? and UserId=?", new String[]{ Integer.toString(dispatchId), Integer.toString(userId) } );
                if (c.getCount() == 1)
                {
                    c.moveToFirst();
                    formdef = c.getString(c.getColumnIndex("FormDef"));
                    boolean isGroupDispatch = c.getInt(c.getColumnIndex("IsGroupDispatch")) > 0;
                    String userGroupUniqueId = c.getString(c.getColumnIndex("UserGroupUniqueId"));
                    String workflowStatus = c.getString(c.getColumnIndex("WorkflowStatus"));
                    // A NULL FormDef leaves form null rather than passing null to the JSON parser.
                    if (formdef != null)
                    {
                        JSONObject json = new JSONObject(formdef);
                        form = new Form(json);
                        form.setGroupDispatch(isGroupDispatch);
                        form.setUserGroupUniqueId(userGroupUniqueId);
                        form.setWorkflowStatus(workflowStatus);
                    }
                }
            }

            // The chunk queries selected only FormDef, so the group-dispatch and workflow columns
            // are fetched here in one extra query.
            if (formDefExceedsBufferSize && form != null)
            {
                sql = "SELECT IsGroupDispatch, UserGroupUniqueId, WorkflowStatus FROM FormDispatch WHERE DispatchId=? and UserId=?";
                if (c != null)
                {
                    c.close();
                }
                c = sqlDB.rawQuery(sql, new String[]{ Integer.toString(dispatchId), Integer.toString(userId) } );
                if (c.getCount() == 1)
                {
                    c.moveToFirst();
                    boolean isGroupDispatch = c.getInt(c.getColumnIndex("IsGroupDispatch")) > 0;
                    String userGroupUniqueId = c.getString(c.getColumnIndex("UserGroupUniqueId"));
                    String workflowStatus = c.getString(c.getColumnIndex("WorkflowStatus"));
                    form.setGroupDispatch(isGroupDispatch);
                    form.setUserGroupUniqueId(userGroupUniqueId);
                    form.setWorkflowStatus(workflowStatus);
                }
            }

        }
        catch (JSONException ex)
        {
            Utilities.logException(ex);
            // In the chunked path formdef is still the empty string, so this log line carries the
            // message and id but no definition text.
            Utilities.logError(TAG, String.format("formDispatchGet:invalidJson: %s : dispatch id = %s Form: %s", ex.getMessage(), dispatchId, formdef));
        }
        catch (Exception ex)
        {
            Utilities.logException(ex);
            Utilities.logError(TAG, String.format("formDispatchGet exception: %s", ex.getMessage()));
        }

        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        return form;
    }

    // Maps the FormStatus code of the instance with this RefId. Returns null when zero or several
    // rows match, or when the query throws; exceptions are ignored without logging.
    public FormStatus getFormStatusByRefId(String refId)
    {
        Cursor c = null;
        try
        {
            c = sqlDB.rawQuery("SELECT FormStatus FROM FormInstance WHERE RefId=?", new String[]{refId});
            if (c.getCount() == 1)
            {
                c.moveToFirst();
                int statusCode = c.getInt(c.getColumnIndex("FormStatus"));
                return FormStatus.getByStatusCode(statusCode);
            }
        }
        catch (Exception ignored) {
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        return null;
    }

    // Inserts one FormDispatch row built from a Form. UserId and AccountId come from GlobalState,
    // not from the form. Dates are reformatted and optional columns are left unset when blank.
    // Returns false when the insert yields no row id or anything throws.
    public Boolean formDispatchAdd(Form dispatch) {
        boolean result = true;

        try {
            // Dates go in as "yyyy-MM-dd HH:mm:ss" text in the device's default time zone, the
            // format used for the date columns throughout this class.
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

            // The ISO 8601 updatedAt text is parsed to a Calendar and reformatted; a blank value
            // leaves DatePublished unset.
            if (!Utilities.stringIsBlank(dispatch.getUpdatedAt())) {
                updateValues.put("DatePublished", dateFormat.format(Utilities.parse8601DateString(dispatch.getUpdatedAt()).getTime()));
            }

            if (!Utilities.stringIsBlank(dispatch.getDueDate())) {
                updateValues.put("DueDate", dateFormat.format(Utilities.parse8601DateString(dispatch.getDueDate()).getTime()));
            }

            updateValues.put("FormGuid", dispatch.getFormGuid());

            // All three location columns are written only when the form has a location;
            // populateFormDispatchList rebuilds it from them.
            if (dispatch.getLocation() != null) {
                updateValues.put("Latitude", dispatch.getLocation().getLatitude());
                updateValues.put("Longitude", dispatch.getLocation().getLongitude());
                updateValues.put("LocationAddress", dispatch.getLocation().getAddress());
            }

            // Stored by priorityName() so that Priority.get can resolve it when the row is read
            // back.
            if (!Utilities.stringIsBlank(dispatch.getPriority())) {
                updateValues.put("Priority", dispatch.getPriority().priorityName());
            }

            updateValues.put("Project", dispatch.getProjectName());

            // The attachments list is serialized to a JSON array with Gson;
            // populateFormDispatchList parses the same text with JSONArray.
            if (!Utilities.stringOrListIsEmpty(dispatch.getDispatchAttachments())) {
                Gson gson = new Gson();
                updateValues.put("DispatchAttachments", gson.toJson(dispatch.getDispatchAttachments()));
            }

            updateValues.put("WorkflowStatus", dispatch.getWorkflowStatus());

            // A Boolean in ContentValues is stored as 1 or 0, which populateFormDispatchList reads
            // back with getInt(...) > 0.
            updateValues.put("IsGroupDispatch", dispatch.isGroupDispatch());
            updateValues.put("UserGroupUniqueId", dispatch.getUserGroupUniqueId());

            // SQLiteDatabase.insert returns -1 on failure instead of throwing, so the outcome is
            // judged from the returned row id.
            long insertResult = sqlDB.insert("FormDispatch", null, updateValues);
            result = insertResult > 0;
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("DBAdapter", String.format("formDispatchAdd exception: %s", e.getMessage()));
            result = false;
        }

        return result;
    }

    // Counts only rows with IsGroupDispatch = 0.
    public long formDispatchCountForUser() {
        // Returns count of form dispatches for the current user
        return DatabaseUtils.queryNumEntries(sqlDB, "FormDispatch", "UserId=? and AccountId=? and IsGroupDispatch=0",
                new String[] {String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId())});
    }

    // Counts only rows with IsGroupDispatch = 1.
    public long formDispatchCountForGroup() {
        // Returns count of group form dispatches for the current user
        return DatabaseUtils.queryNumEntries(sqlDB, "FormDispatch", "UserId=? and AccountId=? and IsGroupDispatch=1",
                new String[] {String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId())});
    }

    // No IsGroupDispatch condition, so this is the sum of the two counts above.
    public long formDispatchTotalCountCurrentUser() {
        // Returns count of form dispatches for the current user
        return DatabaseUtils.queryNumEntries(sqlDB, "FormDispatch", "UserId=? and AccountId=?",
                new String[] {String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId())});
    }

    // Counts library groups for the current user in the current account, plus groups stored with
    // AccountId 0, which libraryGroupList also shows for every account.
    public long libraryGroupCount() {
        return DatabaseUtils.queryNumEntries(sqlDB, "FormLibraryGroup", "UserId=? and (AccountId=? OR AccountId=0)",
                new String[] {String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId()) });
    }

    // Empties both global list tables for every account. The result reflects only the
    // GlobalListValues delete, so it is true only when at least one value row was removed.
    public Boolean deleleGlobalLists() {
        // Delete all global lists
        sqlDB.delete("GlobalList", null, null);

        // Delete all global list values
        return sqlDB.delete("GlobalListValues", null, null) > 0;
    }

    // Drops every lookup list data table named in LookupList, then empties LookupList itself. The
    // ids are collected first, and the cursor is closed in finally before the final delete.
    // Returns true when at least one LookupList row was deleted.
    public Boolean deleleLookupLists() {
        Cursor cursor = null;
        try {
            // Get lookup list ids
            cursor = sqlDB.rawQuery("SELECT ListId FROM LookupList", new String[]{});
            // listNames stays null when LookupList is empty, and the drop loop is then skipped.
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
                    // deleteLookupListDataTable strips unusual characters from the id and uses
                    // DROP TABLE IF EXISTS, so a list whose table is already gone does not stop
                    // the loop.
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

    // Deletes only the current user's dispatches in the current account; true when at least one
    // row went.
    public Boolean formDispatchDeleteAll() {
        return sqlDB.delete("FormDispatch", "AccountId=? AND UserId=?",
                new String[] {String.valueOf(GlobalState.getInstance().getCurrentAccountId()), String.valueOf(GlobalState.getInstance().getCurrentUserId())}) > 0;
    }

    // Deletes the form instances tied to a dispatch for the current user and account. A dispatch
    // id of 0 is treated as "no dispatch", the same rule formDispatchInProgressIds uses, so it
    // deletes nothing and returns false.
    public Boolean formDispatchDeleteInProgress(int dispatchId) {
        int result = 0;
        if(dispatchId != 0) {
            result = sqlDB.delete("FormInstance", "DispatchId=? and UserId=? and AccountId=?",
            new String[] {String.valueOf(dispatchId), String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId())});
        }

        return result > 0;
    }

    // Deletes the dispatch row itself; its instances are removed separately by
    // formDispatchDeleteInProgress.
    public Boolean formDispatchDelete(int dispatchId) {
        return sqlDB.delete("FormDispatch", "DispatchId=? and UserId=? and AccountId=?",
                new String[] {String.valueOf(dispatchId), String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId())}) > 0;
    }

    // Counts the current user's instances in the current account that have the given status code.
    public long formInstanceCountByStatus(FormStatus formStatus) {

        return DatabaseUtils.queryNumEntries(sqlDB, "FormInstance", "FormStatus=? AND UserId=? AND AccountId=?",
                new String[] {String.valueOf(formStatus.getStatusCode()), String.valueOf(GlobalState.getInstance().getCurrentUserId()),
                        String.valueOf(GlobalState.getInstance().getCurrentAccountId())});
    }

    // Counts library forms for the current user in the current account.
    public long formCountForAccountUser() {
        return DatabaseUtils.queryNumEntries(sqlDB, "FormLibrary", "UserId=? AND AccountId=?",
                new String[] {String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId())});
    }

    // True only when exactly one in-progress instance exists for the dispatch; zero or two or more
    // matching rows give false.
    public boolean formDispatchInProgress(String dispatchId) {

        long count = DatabaseUtils.queryNumEntries(sqlDB, "FormInstance", "DispatchId=? and UserId=? and AccountId=? and FormStatus=?",
                new String[] {dispatchId, String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId()),
        String.valueOf(FormStatus.IN_PROGRESS.getStatusCode())});

        return count == 1;
    }

    // Unlike the method above, this takes the user id as an argument and does not filter on
    // status.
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

    // Matches on instance id, user and account with any status; any count above zero returns true.
    public boolean formExists(String submissionId) {
        long count = DatabaseUtils.queryNumEntries(sqlDB, "FormInstance", "InstanceId=? and UserId=? and AccountId=?",
                new String[] {submissionId, String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId())});

        return count > 0;
    }

    // Sets the status code of one instance of the current user in the current account. Bind
    // indexes are 1-based and follow the placeholder order. Returns true when at least one row
    // changed.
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

    // Checks the library for the form id across all users and accounts; a query error counts as
    // "does not exist".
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

    // Checks for the dispatch id across all users and accounts; a query error counts as "does not
    // exist".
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

    // Collects the DispatchId of every current-user, current-account instance that came from a
    // dispatch. The same id appears once per matching instance.
    public ArrayList<Integer> formDispatchInProgressIds() {
        ArrayList<Integer> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            // IFNULL turns NULL into 0, so both missing and zero dispatch ids are excluded by one
            // condition.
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

    // Lists instances with the given status for the current user and account, newest DateUpdated
    // first. The two SQL strings differ only in the trailing FormDef column, so the potentially
    // large definition is read only when includeFormDef is true.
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

        // A missing handle is logged and gives an empty list rather than an exception.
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
                // The account id comes from GlobalState because the query has already restricted
                // rows to the current account.
                formSimple.setAccountId(GlobalState.getInstance().getCurrentAccountId());

                formSimple.setFormId(cursor.getInt(cursor.getColumnIndex("FormId")));
                formSimple.setFormName(cursor.getString(cursor.getColumnIndex("FormName")));
                formSimple.setCreatedAt(cursor.getString(cursor.getColumnIndex("DateCreated")));
                formSimple.setUpdatedAt(cursor.getString(cursor.getColumnIndex("DateUpdated")));
                formSimple.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
                formSimple.setFormThumbnail(cursor.getString(cursor.getColumnIndex("FormThumbnailFileName")));
                formSimple.setDisplayMask(cursor.getString(cursor.getColumnIndex("DisplayMask")));
                formSimple.setDueDate(cursor.getString(cursor.getColumnIndex("DueDate")));

                // Nulls are checked before getDouble, for the same reason as in
                // populateFormDispatchList: NULL would otherwise read as 0.0.
                Double latitude = null;
                if (!cursor.isNull(cursor.getColumnIndex("Latitude"))) {
                    latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                }
                Double longitude = null;
                if (!cursor.isNull(cursor.getColumnIndex("Longitude"))) {
                    longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                }
                String locationAddress = cursor.getString(cursor.getColumnIndex("LocationAddress"));
                // Same location rule as for dispatches: both coordinates, or a non-blank address.
                if ((latitude != null && longitude != null) || !Utilities.stringIsBlank(locationAddress)) {
                    formSimple.setLocation(new Location(latitude, longitude, locationAddress));
                }

                if (!Utilities.stringIsBlank(cursor.getString(cursor.getColumnIndex("Priority")))) {
                    formSimple.setPriority(Priority.get(cursor.getString(cursor.getColumnIndex("Priority"))));
                }

                formSimple.setProject(cursor.getString(cursor.getColumnIndex("Project")));
                // getInt returns 0 for a NULL DispatchId, so free-standing instances report
                // dispatch id 0.
                formSimple.setDispatchId(cursor.getInt(cursor.getColumnIndex("DispatchId")));
                if (!cursor.isNull(cursor.getColumnIndex("SequenceNumber"))) {
                    formSimple.setSequenceNumber(Integer.toString(cursor.getInt(cursor.getColumnIndex("SequenceNumber"))));
                }
                // The definition is parsed per row. Invalid JSON is logged, and the item is still
                // added without a formDef.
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

    // Filtered variant of the listing. The same search text fills three LIKE placeholders, matched
    // against FormName, RefName and DisplayMask. The WHERE clause conditions on status, user and
    // text only; no account condition is applied, and items are still labeled with the current
    // account id.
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

        // Five arguments in placeholder order: status code, user id, then the %filter% pattern
        // three times.
        try (Cursor cursor = sqlDB.rawQuery(sql.toString(),
                new String[]{String.valueOf(formStatus.getStatusCode()),
                        String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.format("%%%s%%", filter), String.format("%%%s%%", filter), String.format("%%%s%%", filter)})) {
            while (cursor.moveToNext()) {
                FormSimple formSimple = new FormSimple();
                formSimple.setInstanceId(cursor.getString(cursor.getColumnIndex("InstanceId")));
                formSimple.setAccountId(GlobalState.getInstance().getCurrentAccountId());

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

    // Returns length(FormDef) for a dispatch of the current user and account, or 0 when there is
    // no row or the query fails. Callers compare it with their 1,000,000-character chunk size.
    private int getFormDispatchSize(String key){
        int size = 0;
        Cursor cursor = null;
        try {
            String sql = "SELECT length(FormDef) FROM FormDispatch WHERE DispatchId=? AND UserId=? AND AccountId=?";
            cursor = sqlDB.rawQuery(sql, new String[]{key, String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId())});
            if(cursor.getCount() > 0) { //should only be 1
                cursor.moveToFirst();
                size = cursor.getInt(0);
            }
        } catch (Exception e){
            Utilities.logException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return size;
    }

    // Definition length of an instance by InstanceId alone; 0 when missing. formInstanceGet and
    // formInstanceGetString use it to choose between one query and chunked reads.
    private int getFormSize(String key){
        int size = 0;
        Cursor cursor = null;
        try {
            String sql = "SELECT length(FormDef) FROM FormInstance WHERE InstanceId=?";
            cursor = sqlDB.rawQuery(sql, new String[]{key});
            if(cursor.getCount() > 0) { //should only be 1
                cursor.moveToFirst();
                size = cursor.getInt(0);
            }
        } catch (Exception e){
            Utilities.logException(e);
        } finally {

            if(cursor !=null){
                cursor.close();
            }
        }
        return size;
    }

    // Definition length of the instance stored under a launch token in RefId; getAnonDispatchForm
    // uses it to choose its read path.
    private int getFormSizeAnon(String key){
        int size = 0;
        Cursor cursor = null;
        try {
            String sql = "SELECT length(FormDef) FROM FormInstance WHERE RefId=?";
            cursor = sqlDB.rawQuery(sql, new String[]{key});
            if(cursor.getCount() > 0) { //should only be 1
                cursor.moveToFirst();
                size = cursor.getInt(0);
            }
        } catch (Exception e){
            Utilities.logException(e);
        } finally {
            if(cursor !=null){
                cursor.close();
            }
        }
        return size;
    }

    // Definition length of a library form for one user; 0 when missing. formLibraryGet compares it
    // with 1,000,000.
    private int getFormSizeFromLibrary(int formId, int currentUserId){
        int size = 0;
        Cursor cursor = null;
        try {
            String sql = "SELECT length(FormDef) FROM FormLibrary WHERE formId=? and UserId=?";
            cursor = sqlDB.rawQuery(sql,new String[]{String.valueOf(formId), String.valueOf(currentUserId)});
            if(cursor.getCount() > 0) { //should only be 1
                cursor.moveToFirst();
                size = cursor.getInt(0);
            }
        } catch (Exception e){
            Utilities.logException(e);
        } finally {
            if(cursor !=null){
                cursor.close();
            }
        }
        return size;
    }

    // Returns the stored Version of a library form for the user, or 0 when there is none or the
    // query fails.
    public int getFormVersionFromLibrary(int formId, int currentUserId){
        int version = 0;
        Cursor cursor = null;
        try {
            String sql = "SELECT Version FROM FormLibrary WHERE formId=? and UserId=?";
            cursor = sqlDB.rawQuery(sql,new String[]{String.valueOf(formId), String.valueOf(currentUserId)});
            if(cursor.moveToNext()) { //should only be 1
                version = cursor.getInt(cursor.getColumnIndex("Version"));
            }
        } catch (Exception e){
            Utilities.logException(e);
        } finally {
            if(cursor !=null){
                cursor.close();
            }
        }
        return version;
    }

    // Loads a saved instance for the current user and parses it into a Form. Over 1,000,000
    // characters it reads chunks, as formDispatchGet does; otherwise one row must match exactly.
    // Returns null when no row matches, the chunked text is seven characters or fewer, or parsing
    // fails.
    public Form formInstanceGet(String formInstanceId){
        Form result = null;
        Cursor cursor = null;
        String formJSonString = "";
        try {
            long formSize = getFormSize(formInstanceId);
            int maxQuerySize = 1000000;
            long offset = 1;
            if(formSize > maxQuerySize){
                // Large form definitions are read in chunks of maxQuerySize characters
                StringBuilder sb = new StringBuilder();
                String sql;


                // Offsets step by maxQuerySize starting at 1. For 1,500,000 characters the reads
                // start at 1 and 1,000,001; the next offset, 2,000,001, exceeds the size and ends
                // the loop.
                while(formSize >= offset){
                    sql = "SELECT substr(FormDef," + offset + "," + maxQuerySize + ") as FormDef FROM FormInstance WHERE InstanceId=? AND UserId=?";
                    if (cursor != null)
                        cursor.close();
                    cursor = sqlDB.rawQuery(sql,
                            new String[]{formInstanceId, String.valueOf(GlobalState.getInstance().getCurrentUserId())});
                    if (cursor.getCount() == 1) {
                        cursor.moveToFirst();
                        formJSonString = cursor.getString(cursor.getColumnIndex("FormDef"));
                        sb.append(formJSonString);
                    }
                    offset = offset + maxQuerySize;
                }

                // Joined text of seven characters or fewer is treated as no definition, and the
                // method returns null at once.
                if(sb.length() > 7) {
                    formJSonString = sb.toString();
                } else
                    return null;
            } else {
                cursor = sqlDB.rawQuery("SELECT * FROM FormInstance WHERE InstanceId=? AND UserId=?",
                        new String[]{formInstanceId, String.valueOf(GlobalState.getInstance().getCurrentUserId())});
                // Zero or several matching rows return null immediately; the finally block still
                // closes the cursor.
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    formJSonString = cursor.getString(cursor.getColumnIndex("FormDef"));
                } else
                    return null;
            }

            if(formJSonString != null) {
                // Unquoted Infinity values become 0.0 before parsing, so "w":Infinity, is read as
                // "w":0.0,. Only occurrences followed by a comma are rewritten; one followed by }
                // is left as it is.
                if(formJSonString.contains(":Infinity,"))
                    formJSonString = formJSonString.replaceAll(":Infinity,", ":0.0,");

                JSONObject jsonObject = new JSONObject(formJSonString);
                result = new Form(jsonObject);
            }
        } catch (JSONException e) {
            Utilities.logException(e);
            Utilities.logError("DBAdapter", String.format("formInstanceGet:invalidJson: %s : %s", e.getMessage(), formJSonString));
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("DBAdapter", String.format("formInstanceGet exception: %s", e.getMessage()));
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return result;
    }

    // Loads the instance saved for an anonymous launch. formInstanceAdd stores those rows with
    // UserId 0 and the launch token in RefId, so the lookup here is by RefId alone, with the same
    // chunking, seven-character threshold and Infinity rewrite as formInstanceGet.
    public Form getAnonDispatchForm(String launchToken) {
        Form result = null;
        Cursor cursor = null;
        String formJSonString = "";

        try {
            long formSize = getFormSizeAnon(launchToken);
            int maxQuerySize = 1000000;
            long offset = 1;
            if(formSize > maxQuerySize){
                // Large form definitions are read in chunks of maxQuerySize characters
                StringBuilder sb = new StringBuilder();

                while(formSize >= offset) {
                    String sql = "SELECT substr(FormDef," + offset + "," + maxQuerySize + ") as FormDef FROM FormInstance WHERE RefId=?";
                    if (cursor != null)
                        cursor.close();
                    // No user condition here; the launch token alone identifies the row.
                    cursor = sqlDB.rawQuery(sql, new String[]{launchToken});
                    if (cursor.getCount() == 1) {
                        cursor.moveToFirst();
                        formJSonString = cursor.getString(cursor.getColumnIndex("FormDef"));
                        sb.append(formJSonString);
                    }
                    offset = offset + maxQuerySize;
                }

                if(sb.length() > 7)
                    formJSonString = sb.toString();
                else
                    return null;
            } else {
                cursor = sqlDB.rawQuery("SELECT * FROM FormInstance WHERE RefId=?",
                        new String[]{launchToken});
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    formJSonString = cursor.getString(cursor.getColumnIndex("FormDef"));
                } else
                    return null;
            }
            if(formJSonString != null) {
                if(formJSonString.contains(":Infinity,"))
                    formJSonString = formJSonString.replaceAll(":Infinity,", ":0.0,");

                JSONObject jsonObject = new JSONObject(formJSonString);
                result = new Form(jsonObject);
            }
        } catch (JSONException e) {
            Utilities.logException(e);
            Utilities.logError("DBAdapter", String.format("getAnonDispatchForm:invalidJson: %s : %s", e.getMessage(), formJSonString));
        }
        catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("DBAdapter", String.format("getAnonDispatchForm exception: %s", e.getMessage()));
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return result;
    }

    // Returns the raw JSON of a current-user instance without parsing it. The chunked path joins
    // whatever chunks matched, and the single path leaves "" when the row count is not exactly 1.
    // Any exception also yields "".
    public String formInstanceGetString(String formInstanceId){
        String formJSonString = "";
        Cursor cursor = null;
        try {
            long formSize = getFormSize(formInstanceId);
            int maxQuerySize = 1000000;
            long offset = 1;
            if(formSize > maxQuerySize){
                // Large form definitions are read in chunks of maxQuerySize characters
                StringBuilder sb = new StringBuilder();
                String sql;


                while(formSize >= offset){
                    sql = "SELECT substr(FormDef," + offset + "," + maxQuerySize + ") as FormDef FROM FormInstance WHERE InstanceId=? AND UserId=?";
                    if (cursor != null)
                        cursor.close();
                    cursor = sqlDB.rawQuery(sql,
                            new String[]{formInstanceId, String.valueOf(GlobalState.getInstance().getCurrentUserId())});
                    if (cursor.getCount() == 1) {
                        cursor.moveToFirst();
                        formJSonString = cursor.getString(cursor.getColumnIndex("FormDef"));
                        sb.append(formJSonString);
                    }
                    offset = offset + maxQuerySize;
                }

                formJSonString = sb.toString();
            } else {
                cursor = sqlDB.rawQuery("SELECT * FROM FormInstance WHERE InstanceId=? AND UserId=?",
                        new String[]{formInstanceId, String.valueOf(GlobalState.getInstance().getCurrentUserId())});
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    formJSonString = cursor.getString(cursor.getColumnIndex("FormDef"));
                }
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("DBAdapter", String.format("formInstanceGetString exception: %s", e.getMessage()));
            formJSonString = "";
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return formJSonString;
    }

    // Convenience overload: saves with status IN_PROGRESS and lets the main overload serialize the
    // form.
    public Boolean formInstanceAdd(Form form, int accountId, int userId){
        return formInstanceAdd(form, FormStatus.IN_PROGRESS, accountId, userId, null);
    }

    // Same, but with a definition string that is stored as given.
    public Boolean formInstanceAdd(Form form, int accountId, int userId, String formDef){
        return formInstanceAdd(form, FormStatus.IN_PROGRESS, accountId, userId, formDef);
    }

    // Chosen status with no supplied definition, so the form is serialized if it is small enough.
    public Boolean formInstanceAdd(Form form, FormStatus formStatus, int accountId, int userId)  {
        return formInstanceAdd(form, formStatus, accountId, userId, null);
    }

    // Inserts a new FormInstance row. For an anonymous launch the row gets UserId 0 and the launch
    // token in RefId, which getAnonDispatchForm later matches. A supplied formDef is stored as
    // given; otherwise the form is serialized only when getSize() is under 1,000,000, and a larger
    // form with no formDef is inserted without a FormDef. Returns false when the insert gives no
    // row id or anything throws.
    public Boolean formInstanceAdd(Form form, FormStatus formStatus, int accountId, int userId, String formDef)  {
        Boolean result = false;
        try {
            ContentValues cv = new ContentValues();
            cv.put("InstanceId", form.getSubmissionId());
            if (GlobalState.getInstance().isAnonDispatchLaunch()) {
                cv.put("UserId", 0);
                cv.put("RefId", GlobalState.getInstance().getLaunchToken());
            } else {
                cv.put("UserId", userId);
            }
            cv.put("AccountId", accountId);
            cv.put("FormId", form.getFormId());
            cv.put("FormName", form.getFormName());
            cv.put("RefName", form.getReferenceId());

            if(formDef != null){
                //a form def was supplied we just save it
                if (!Utilities.stringIsBlank(formDef)) {
                    cv.put("FormDef", formDef);
                } else {
                    Utilities.logError("DBAdapter", "formInstanceAdd Something bad happened during json serialization");
                }
            }else if(form.getSize() < 1000000) {
                // only forms below 1M are serialized here
                String json = form.formToJSonString();
                if (!Utilities.stringIsBlank(json)) {
                    cv.put("FormDef", json);
                } else {
                    Utilities.logError("DBAdapter", "formInstanceAdd Something bad happened during json serialization");
                }
            }
            // Creation and update times use the same "yyyy-MM-dd HH:mm:ss" text that
            // formInstanceSimpleListByStatus reads back and sorts on.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            cv.put("Version", form.getVersion());
            cv.put("FormStatus", formStatus.getStatusCode());
            cv.put("DateCreated", sdf.format(new Date()));
            cv.put("DateUpdated", sdf.format(new Date()));
            cv.put("FormThumbnailFileName", form.getFormThumbnail());
            cv.put("DispatchId", form.getDispatchId());
            cv.put("AccountId", accountId);

            cv.put("DisplayMask", form.getDisplayMaskValue());

            // The ISO 8601 due date is reformatted like the dispatch dates; a blank one leaves
            // DueDate unset.
            if(!Utilities.stringIsBlank(form.getDueDate()))
                cv.put("DueDate", sdf.format(Utilities.parse8601DateString(form.getDueDate()).getTime()));

            cv.put("FormGuid", form.getFormGuid());
            if(form.getLocation() != null) {
                cv.put("Latitude", form.getLocation().getLatitude());
                cv.put("Longitude", form.getLocation().getLongitude());
                cv.put("LocationAddress", form.getLocation().getAddress());
            }

            if(!Utilities.stringIsBlank(form.getPriority())) {
                cv.put("Priority", form.getPriority().priorityName());
            }

            cv.put("Project", form.getProjectName());
            cv.put("SequenceNumber", form.getSequenceNumber());

            // Plain insert: a second row with the same InstanceId is added or rejected according
            // to the table's constraints, and rejection shows up as false.
            result = sqlDB.insert("FormInstance", null, cv) > 0;
        } catch (Exception e){
            Utilities.logException(e);
            Utilities.logError("DBAdapter", String.format("formInstanceAdd exception: %s", e.getMessage()));
            result = false;
        }
        return result;
    }

    // Deletes the instance only if it belongs to the current user; true when a row was removed.
    public Boolean formInstanceDelete(String id){
        return sqlDB.delete("FormInstance", "InstanceId=? AND UserId=?", new String[]{id, String.valueOf(GlobalState.getInstance().getCurrentUserId())}) > 0;
    }

    // Serializes the whole form and passes the JSON to the main update overload.
    public Boolean formInstanceUpdate(Form form, FormStatus formStatus, int accountId, int userId) {
        return formInstanceUpdate(form, formStatus, accountId, userId, form.formToJSonString());
    }

	
	// FormInstance Methods
	// ********************************
	public Boolean formInstanceUpdate(Form form, FormStatus formStatus, int accountId, int userId, String jsonStr)
	{
		try
		{
			// Rewrites name, definition, owner, account, status, update time and display mask.
			// Other columns, such as FormId, Version, DateCreated and location, keep their stored
			// values.
			ContentValues cvUpdate = new ContentValues();
			cvUpdate.put("FormName", form.getFormName());
			// A blank JSON string leaves FormDef out of the update, so the stored definition is
			// kept rather than erased.
			if(!Utilities.stringIsBlank(jsonStr))
			{
				cvUpdate.put("FormDef", jsonStr);
			}
			else
			{
				Utilities.logError("DBAdapter", "formInstanceUpdate Something bad happened during json serialization");
			}
			
			// For an anonymous launch UserId is set to 0 and RefId to the launch token. The WHERE
			// clause below still matches on the userId argument, so the update touches only rows
			// already stored under that id.
			if(GlobalState.getInstance().isAnonDispatchLaunch())
			{
				cvUpdate.put("UserId", 0);
				cvUpdate.put("RefId", GlobalState.getInstance().getLaunchToken());
			}
			else
				cvUpdate.put("UserId", userId);
			
			cvUpdate.put("AccountId", accountId);
			cvUpdate.put("FormStatus", formStatus.getStatusCode());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String currentTimeStamp = sdf.format(new Date());
			cvUpdate.put("DateUpdated", currentTimeStamp);	
			cvUpdate.put("DisplayMask", form.getDisplayMaskValue());		
			// Returns true when at least one row matched InstanceId and UserId; no matching row
			// gives false, without an insert.
			int numRows = sqlDB.update("FormInstance", cvUpdate, "InstanceId=? AND UserId=?", new String[]{String.valueOf(form.getSubmissionId()), String.valueOf(userId)});		
			if(numRows <= 0)
				return false;
			else
				return true;
		}
		catch(Exception ex)
		{
			Utilities.logException(ex);
			Utilities.logError("DBAdapter", String.format("formInstanceUpdate exception: %s",ex.getMessage()));
			return false;
		}
	}
	//This method selects all library forms of the current user and account
	
	public ArrayList<FormSimple> formLibrarySimpleList(){
		// DatePublished is mapped to updatedAt; createdAt is not set on library items.
		ArrayList<FormSimple> arSimpleForms = new ArrayList<FormSimple>();
		Cursor cursor = null;
		try{
			// Scoped to the current user and account and sorted by form name; the columns selected
			// here are exactly the ones mapped below.
			String sQuery = "SELECT FormId, FormName, DatePublished, Version, FormThumbnailFileName FROM FormLibrary WHERE UserID=? AND AccountId=? ORDER BY FormName ASC";
			cursor = sqlDB.rawQuery(sQuery, new String[]{ String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId()) });
		

			while (cursor.moveToNext())
			{	
				FormSimple form = new FormSimple();
				form.setAccountId(GlobalState.getInstance().getCurrentAccountId());
				form.setFormId(cursor.getInt(cursor.getColumnIndex("FormId")));
				form.setFormName(cursor.getString(cursor.getColumnIndex("FormName")));
				form.setUpdatedAt(cursor.getString(cursor.getColumnIndex("DatePublished")));
				form.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
				form.setFormThumbnail(cursor.getString(cursor.getColumnIndex("FormThumbnailFileName")));
				arSimpleForms.add(form);
			}
		}
		catch(Exception ex)
		{
			Utilities.logException(ex);
			Utilities.logError("DBAdapter", String.format("formLibrarySimpleList exception: %s",ex.getMessage()));
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		
		return arSimpleForms;	
	}
	//This method selects the library forms for formLibraryId
	
		public ArrayList<FormSimple> formLibrarySimpleList(int formLibraryId){
			// Forms belonging to one library group. UserId and AccountId are unqualified, but they
			// resolve to FormLibrary because FormLibraryForms has only FormLibraryId and FormId
			// (see createLibraryGroupTables).
			ArrayList<FormSimple> arSimpleForms = new ArrayList<FormSimple>();
			Cursor cursor = null;
			try{
				// A comma join with L.FormId=F.FormId; a form listed in the group but missing from
				// FormLibrary is not returned.
				String sQuery = "SELECT F.FormId, F.FormName, F.DatePublished, F.Version, F.FormThumbnailFileName FROM FormLibrary F, FormLibraryForms L "
						+ " WHERE L.formLibraryId=? and L.FormId=F.FormId and UserId=? and AccountId=? ORDER BY FormName ASC";
				cursor = sqlDB.rawQuery(sQuery, new String[]{ String.valueOf(formLibraryId), String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId()) });
			

				while (cursor.moveToNext())
				{	
					FormSimple form = new FormSimple();
					form.setAccountId(GlobalState.getInstance().getCurrentAccountId());
					form.setFormId(cursor.getInt(cursor.getColumnIndex("FormId")));
					form.setFormName(cursor.getString(cursor.getColumnIndex("FormName")));
					form.setUpdatedAt(cursor.getString(cursor.getColumnIndex("DatePublished")));
					form.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
					form.setFormThumbnail(cursor.getString(cursor.getColumnIndex("FormThumbnailFileName")));
					arSimpleForms.add(form);
				}
			}
			catch(Exception ex)
			{
				Utilities.logException(ex);
				Utilities.logError("DBAdapter", String.format("formLibrarySimpleList exception: %s",ex.getMessage()));
			}
			finally {
				if (cursor != null)
					cursor.close();
			}
			
			return arSimpleForms;	
		}
	
	//This method selects the library groups of the current user
	
	public ArrayList<LibraryGroup> libraryGroupList(){
		// Groups for the current user in the current account, plus groups stored with AccountId 0,
		// sorted by library name.
		ArrayList<LibraryGroup> libraryList = new ArrayList<LibraryGroup>();
		Cursor cursor = null;
		try{
			String sQuery = "SELECT LibraryName, FormLibraryId, FormCount FROM FormLibraryGroup WHERE UserID=? and (AccountId=? OR AccountId=0) ORDER BY LibraryName ASC";
			cursor = sqlDB.rawQuery(sQuery, new String[]{ String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId()) });
		

			while (cursor.moveToNext())
			{	
				LibraryGroup group = new LibraryGroup();
				group.setLibraryId(cursor.getInt(cursor.getColumnIndex("FormLibraryId")));
				group.setLibraryName(cursor.getString(cursor.getColumnIndex("LibraryName")));
				group.setCount(cursor.getInt(cursor.getColumnIndex("FormCount")));
				libraryList.add(group);
			}
		}
		catch(Exception ex)
		{
			Utilities.logException(ex);
			Utilities.logError("DBAdapter", String.format("libraryGroupList exception: %s",ex.getMessage()));
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		
		return libraryList;	
	}
	
	
	// Searches library forms whose FormName or RefName contains the filter, wrapped here by
	// concatenation as %filter%, for the current user and account.
	public ArrayList<FormSimple> formLibrarySimpleList(String filterString){
		ArrayList<FormSimple> arSimpleForms = new ArrayList<FormSimple>();
		Cursor cursor = null;
		try{
			String sQuery = "SELECT FormId, FormName, DatePublished, Version, FormThumbnailFileName FROM FormLibrary WHERE UserID=? AND AccountId=? AND (FormName Like ? OR RefName Like ?) ORDER BY FormName ASC";
			cursor = sqlDB.rawQuery(sQuery, new String[]{ String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId()), "%" + filterString + "%", "%" + filterString + "%" });
		

			while (cursor.moveToNext())
			{	
				FormSimple form = new FormSimple();
				form.setAccountId(GlobalState.getInstance().getCurrentAccountId());
				form.setFormId(cursor.getInt(cursor.getColumnIndex("FormId")));
				form.setFormName(cursor.getString(cursor.getColumnIndex("FormName")));
				form.setUpdatedAt(cursor.getString(cursor.getColumnIndex("DatePublished")));
				form.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
				form.setFormThumbnail(cursor.getString(cursor.getColumnIndex("FormThumbnailFileName")));
				arSimpleForms.add(form);
			}
		}
		catch(Exception ex)
		{
			Utilities.logException(ex);
			Utilities.logError("DBAdapter", String.format("formLibrarySimpleList exception: %s",ex.getMessage()));
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		
		return arSimpleForms;	
	}
	
	// Loads a library form for the given user and builds a Form, copying the stored FormGuid into
	// the JSON as "formGuid" before construction. Definitions over 1,000,000 characters are read
	// in substr chunks; smaller ones in one query that also records the size on the form. Returns
	// null when no row matches or the JSON is invalid.
	public Form formLibraryGet(int formId, int userId){
		Form form = null;
		Cursor cursor=null;
		String jsonStr = "";
		try
		{
			
			try{
				long size = getFormSizeFromLibrary(formId, userId);
				
				if(size > 1000000L)
				{
					// Large definitions are read in chunks of 1000000 characters
					StringBuilder sb = new StringBuilder();
					
					long sqlSize = 1;
					String formGuid = null;
					// Each step reads 1,000,000 characters from position sqlSize; 2,200,000
					// characters take reads at 1, 1,000,001 and 2,000,001.
					while(size >= sqlSize)
					{
						
						String formQuery = "SELECT substr(FormDef"
								+ "," + sqlSize 
								+ ",1000000) as FormDef, FormGuid"
								+ " FROM FormLibrary"
								+ " WHERE FormId=? AND UserId = ?";
						
						if (cursor != null)
							cursor.close();
						cursor = sqlDB.rawQuery(formQuery, new String[]{ String.valueOf(formId), String.valueOf(userId), });	
						if(cursor.getCount() == 1)
						{
							cursor.moveToFirst();									
							sb.append(cursor.getString(cursor.getColumnIndex("FormDef")));
							// FormGuid is taken from the first chunk where it is not NULL; every
							// chunk query returns the same row, so one read is enough.
							if(formGuid == null && !cursor.isNull(cursor.getColumnIndex("FormGuid")))
								formGuid = cursor.getString(cursor.getColumnIndex("FormGuid"));
						}
						
						sqlSize = sqlSize + 1000000L;
					}
					
					// When no chunk matched, the builder is empty and JSONObject("") throws
					// JSONException, which the inner catch logs; form stays null.
					JSONObject fObj = new JSONObject(sb.toString());
					// The stored FormGuid is written into the JSON so the Form constructor picks
					// it up; without a stored GUID, whatever the JSON already holds is kept.
					if(formGuid != null)
					{
						fObj.put("formGuid", formGuid);
					}					
					form = new Form(fObj);
				}
				else
				{
					String sQuery = "SELECT * FROM FormLibrary WHERE FormId = ? AND UserId = ?";
					cursor = sqlDB.rawQuery(sQuery, new String[]{ String.valueOf(formId), String.valueOf(userId), });	

					// Exactly one row must match; otherwise form stays null.
					if(cursor.getCount() == 1)
					{
						cursor.moveToFirst();
						jsonStr = cursor.getString(cursor.getColumnIndex("FormDef"));
						JSONObject fObj = new JSONObject(jsonStr);
						if(!cursor.isNull(cursor.getColumnIndex("FormGuid")))
							fObj.put("formGuid", cursor.getString(cursor.getColumnIndex("FormGuid")));
						
						form = new Form(fObj);
						// Only this path records the size; formInstanceAdd compares getSize() with
						// 1,000,000 when deciding whether to serialize the form itself.
						form.setSize(jsonStr.length());
					}
				}
								
				
			}
			catch(JSONException ex)
			{
				Utilities.logException(ex);
				Utilities.logError("DBAdapter", String.format("formInstancGet:invalidJson: %s : %s", ex.getMessage(), jsonStr));
			}
		}
		catch(Exception ex)
		{
			Utilities.logException(ex);
			Utilities.logError("DBAdapter", String.format("formInstanceGet exception: %s",ex.getMessage()));							
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		

		return form;
	}
	// Inserts a library form for the current user and account. Definitions over 1,000,000
	// characters first have whitespace outside quoted strings removed by Utilities. DatePublished
	// comes from updatedAt, or from the current time when that is blank. Returns false when the
	// insert fails or anything throws.
	public Boolean formLibraryAdd(Form form)
	{
		try
		{	
			ContentValues cvInsert = new ContentValues();				
			cvInsert.put("FormId", form.getFormId());
			cvInsert.put("FormGuid", form.getFormGuid());
			cvInsert.put("UserId", GlobalState.getInstance().getCurrentUserId());
			cvInsert.put("FormName", form.getFormName());
			String formdefString = form.getFormDef();
			// Only definitions over the threshold are compacted; smaller ones are stored exactly
			// as given.
			if(formdefString.length() > 1000000)
			{
				formdefString = Utilities.removeUnquotedWhiteSpaces(formdefString);
			}
			cvInsert.put("FormDef", formdefString);					
			cvInsert.put("Version", form.getVersion());
			cvInsert.put("AccountId", GlobalState.getInstance().getCurrentAccountId());
			cvInsert.put("FormThumbnailFileName", form.getFormThumbnail());						
			// A date conversion error is logged and the row is still inserted, without
			// DatePublished.
			try
			{
				String updatedAt = form.getUpdatedAt();
				if(!Utilities.stringIsBlank(updatedAt))
				{
					Calendar cal= Utilities.parse8601DateString(updatedAt);															
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String currentTimeStamp = sdf.format(cal.getTime());				
					cvInsert.put("DatePublished", currentTimeStamp);				
				}
				else
				{
					Calendar c = new GregorianCalendar();				
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String currentTimeStamp = sdf.format(c.getTime());	
					cvInsert.put("DatePublished", currentTimeStamp);
				}
			}
			catch(Exception ex)
			{
				Utilities.logException(ex);
				Utilities.logError("DBAdapter", "formLibraryAdd : Error converting updatedAt Form field value");
			}
	
			// insert returns -1 on a failed insert, so a non-positive id means failure.
			long insertId = sqlDB.insert("FormLibrary", null, cvInsert); 	
			
			if(insertId <= 0)
				return false;
			else
				return true;
		}
		catch(Exception ex)
		{
			Utilities.logException(ex);
			Utilities.logError("DBAdapter", String.format("formLibraryAdd exception: %s",ex.getMessage()));
			return false;
		}
	}
    

	// Deletes the current user's library forms in every account, since the only condition is
	// UserId.
	public Boolean formLibraryDeleteAll() 
	{		
		if(sqlDB.delete("FormLibrary", "UserId=?", new String[]{ String.valueOf(GlobalState.getInstance().getCurrentUserId())}) > 0)
			return true;
		else
			return false;
	}
	

	// Deletes one library form of the current user, in any account.
	public Boolean formLibraryDelete(int formId) 
	{		
		if(sqlDB.delete("FormLibrary", "FormId=? AND UserId=?", new String[]{ String.valueOf(formId), String.valueOf(GlobalState.getInstance().getCurrentUserId())}) > 0)
			return true;
		else
			return false;
	}
	
	// Removes the cached login row of one user id; userPersist calls it before inserting a fresh
	// row.
	private Boolean userDelete(int userId)
	{
		if(sqlDB.delete("User", "UserId=?", new String[]{String.valueOf(userId)}) > 0)
			return true;
		else
			return false;
	}
	
	// Offline login. It takes the most recently logged-in cached row with this user name and
	// checks the password against its BCrypt hash; only that newest row is checked. Returns the
	// cached identity when the password matches, and null when there is no row, the password does
	// not match, or an error occurs.
	public AuthenticateResult userLogin(String userName, String clearPwd) 
	{
		Cursor cursor=null;
		AuthenticateResult loginResult = null;
		try
		{
			//Check if user exists in local db
			cursor = sqlDB.rawQuery("SELECT * FROM User WHERE UserName = ? ORDER BY LastLoginDate DESC", new String[]{userName});
			
			// Several rows can share a user name (one per user id, see userPersist); ordering by
			// LastLoginDate DESC puts the newest first.
			if(cursor.getCount() >= 1)
			{
				cursor.moveToFirst();
				int userId = cursor.getInt(cursor.getColumnIndex("UserId"));
				String sqlPwd = cursor.getString(cursor.getColumnIndex("Password"));
				// The password is trimmed here just as userPersist trims it before hashing, so
				// leading or trailing spaces typed at either time do not change the result.
				if(BCrypt.checkpw(clearPwd.trim(), sqlPwd))
				{
					loginResult = new AuthenticateResult();
					loginResult.setUserId(userId);
					loginResult.setAccountId(cursor.getInt(cursor.getColumnIndex("AccountId")));
					loginResult.setFirstName(cursor.getString(cursor.getColumnIndex("FirstName")));
					loginResult.setLastName(cursor.getString(cursor.getColumnIndex("LastName")));
					loginResult.setAccountUniqueId(cursor.getString(cursor.getColumnIndex("AccountUniqueId")));
					loginResult.setUserUniqueId(cursor.getString(cursor.getColumnIndex("UserUniqueId")));
				}
			}
		}
		catch(Exception ex)
		{
			Utilities.logException(ex);
			Utilities.logError("DBAdapter", String.format("userLogin exception: %s",ex.getMessage()));
		}
		finally
		{
			if(cursor !=null)
			{
				cursor.close();
			}
		}
			return loginResult;
	}

    /**
     * Look up the most recently logged in user with the given user name.
     * @param username
     * @return the stored user data, or null if none is found
     */
    public AuthenticateResult userLoginNoPassword(String username){
        // Same row choice as userLogin, without any password check.
        AuthenticateResult authenticateResult = null;
        Cursor c = null;
        try {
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
     * Same as userLoginNoPassword, limited to the stored user whose account was recorded for
     * orgId at login (LibraryUtils multi-account org records). Stays null when there is none.
     */
    public AuthenticateResult userLoginNoPasswordByOrgId(String username, String orgId){
        AuthenticateResult authenticateResult = null;
        Cursor c = null;
        try {
            // Maps each account unique id saved for this user name to its org id; rows whose
            // account is not in the map cannot match.
            Map<String, String> accountOrgIds = LibraryUtils.getMultiAccountGuidToOrgIdMap(username);
            String sql = "SELECT * FROM User WHERE UserName = ? ORDER BY LastLoginDate DESC";
            c = sqlDB.rawQuery(sql, new String[]{username});
            while (c.moveToNext()) {
                String accountUniqueId = c.getString(c.getColumnIndex("AccountUniqueId"));
                // The org id comparison ignores case. A null orgId throws, is logged, and leaves
                // the result null.
                if (accountUniqueId != null && orgId.equalsIgnoreCase(accountOrgIds.get(accountUniqueId))) {
                    authenticateResult = new AuthenticateResult();
                    authenticateResult.setUserId(c.getInt(c.getColumnIndex("UserId")));
                    authenticateResult.setAccountId(c.getInt(c.getColumnIndex("AccountId")));
                    authenticateResult.setFirstName(c.getString(c.getColumnIndex("FirstName")));
                    authenticateResult.setLastName(c.getString(c.getColumnIndex("LastName")));
                    authenticateResult.setAccountUniqueId(accountUniqueId);
                    authenticateResult.setUserUniqueId(c.getString(c.getColumnIndex("UserUniqueId")));
                    break;
                }
            }
        }
        catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("DBAdapter", "userLoginNoPasswordByOrgId exception: " + ex.getMessage());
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

        // Replaces the cached login for a user id: the old row is deleted, then a new one is
        // inserted with a BCrypt hash of the trimmed password and both login dates set to now.
        // Returns true when the insert produced a row id.
        boolean aReturn = false;
        try {
            // Only this user id's row is removed, so rows for other ids with the same user name
            // remain; that is why the login lookups order by LastLoginDate.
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
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date convertedDate = new Date();
            initialValues.put("LastServerLoginDate", formatter.format(convertedDate));
            initialValues.put("LastLoginDate", formatter.format(convertedDate));
            aReturn = sqlDB.insert("User", null, initialValues) > 0;
        }
        catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("DBAdapter", String.format("userPersist exception: %s", ex.getMessage()));
        }
        return aReturn;
    }

    // Removes only the list definition row; its values are deleted separately through
    // deleteGlobalListValues.
    public boolean deleteGlobalListLookupRecord(String globalListLookupRecordId) {
        // Delete From GlobalList
        int rows = this.sqlDB.delete("GlobalList", "Id=?", new String[]{String.valueOf(globalListLookupRecordId)});
        return rows > 0;
    }

    /**
     * Persist GlobalList record in database.
     * @param globalListData
     * @return
     */
    public boolean addGlobalListLookupRecord(GlobalListData globalListData) {

        // Writes one GlobalList definition row; the table's NOT NULL columns (AccountId, Id,
        // ListName, Path, Version) must be non-null for the insert to succeed.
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
        // Returns null, not an empty list, when the account has no global lists. CreateDate and
        // UpdateDate are not read.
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
        // True when at least one value row of the list was deleted.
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
        // All rows go in inside one transaction with one compiled INSERT reused per row, which is
        // far faster than separate inserts.
        SQLiteStatement stmt = null;
        try {
            sqlDB.beginTransaction();
            stmt = sqlDB.compileStatement("insert into GlobalListValues (Id, Name, Value, FilterValue, Score) values (?, ?, ?, ?, ?);");

            for (DataSource source : datalist) {
                stmt.bindString(1, Id);
                // Nulls are bound as "", because bindString does not accept null and Name and
                // Value are NOT NULL columns (see createGlobalListTables); a null number becomes
                // Score 0.
                stmt.bindString(2, source.getName() == null ? "" : source.getName().trim());
                stmt.bindString(3, source.getValue() == null ? "" : source.getValue().trim());
                stmt.bindString(4, source.getFilterValue() == null ? "" : source.getFilterValue().trim());
                stmt.bindDouble(5, source.getNumberValue() == null ? 0 : source.getNumberValue());
                // A -1 row id marks the result false but does not stop the loop, and the
                // transaction is still committed.
                if (stmt.executeInsert() < 0) {
                    aReturn = false;
                }
                stmt.clearBindings();
            }
            // Reached only when no exception occurred; otherwise endTransaction in finally rolls
            // back every row inserted so far.
            sqlDB.setTransactionSuccessful();
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("DBAdapter", String.format("Error in addGlobalListValues %s", ex.getMessage()));
            aReturn = false;
        } finally {
            if (stmt != null)
                stmt.close();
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
        // Reads rows of a lookup list table in stored order and maps columns by position: 0 name,
        // 1 filter value, 2 number, 3 value (falling back to column 0), 4 id, 5 remote id. Returns
        // null on empty input, zero rows or an error.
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

            // For a DataTable source, "Id" and "RemoteId" are appended to the caller's own list,
            // so the list passed in is modified. With four requested columns they land at
            // positions 4 and 5, which map to id and remote id.
            if (datasourceType.equals("DataTable")) {
                columns.add("Id");
                columns.add("RemoteId");
            }

            // ORDER BY ROWID returns rows in insertion order, which for loaded lookup lists is the
            // line order of the downloaded file.
            sql = String.format("SELECT %s FROM [%s] ORDER BY ROWID", Utilities.commaSeparatedList(columns), globalListId);
            cursor = this.sqlDB.rawQuery(sql, new String[]{});
            if (cursor.getCount() <= 0) {
                Utilities.logInfo("DBAdapter", String.format("getLookupListValues - Lookup List query zero results. SQL: %s", sql));
            } else {
                globalListValuesList = new ArrayList<DataSource>();

                DataSource globalListValueObj;
                while (cursor.moveToNext()) {
                    globalListValueObj = new DataSource();

                    if (!columns.isEmpty() && columns.get(0) != null) {
                        globalListValueObj.setName(cursor.getString(cursor.getColumnIndex(columns.get(0))));
                    }

                    if (columns.size() >= 2 && columns.get(1) != null) {
                        globalListValueObj.setFilterValue(cursor.getString(cursor.getColumnIndex(columns.get(1))));
                    }

                    if (columns.size() >= 3 && columns.get(2) != null) {
                        // getDouble on a NULL or non-numeric text value yields 0.0 rather than
                        // null.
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
        // Reads distinct lookup entries from a data table's rows. Column positions: 0 name, 1 data
        // source id, 2 hidden flag (also the ORDER BY column), 3 value, 4 additional data, 5
        // number, 6 filter text. Failures return the empty list, never null.
        List<DataTableDataSource> dataSources = new ArrayList<>();
        Cursor cursor = null;
        String sql = null;
        try {
            if (columns == null || columns.isEmpty()) {
                Utilities.logError("DBAdapter", String.format("Error in getDataTableLookupListValues columns null or empty, tableId: %s", (table != null ? table.getId() : "null tableDefintion")));
                return dataSources;
            }

            // Absent optional columns become the literal '' so the GROUP BY keeps four terms. With
            // exactly four columns it is GROUP BY col3,'','',''. Position 3 must exist in the list
            // even when its value is null.
            String secondaryTarget = columns.get(3) != null ? columns.get(3) : "''";
            String additionalTarget = ( columns.size() >= 5 && columns.get(4) != null ) ? columns.get(4) : "''";
            String primaryValueColumn = ( columns.size() >= 6 && columns.get(5) != null ) ? columns.get(5) : "''";
            String secondaryValueColumn = ( columns.size() >= 7 && columns.get(6) != null ) ? columns.get(6) : "''";

            // Paging applies only when both limit and offset are given; limit 50 with offset 100
            // returns rows 101 to 150 of the ordered result.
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

    // Turns each result row into a DataTableDataSource. Value, additional-data and filter-text
    // columns are converted by their data table type: BOOL integers become "true"/"false", NUMERIC
    // values are formatted by Utilities.
    private void populateDataTableLookupListResult(List<DataTableDataSource> dataSources, Cursor cursor, List<String> columns, DataTable table) {
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex(columns.get(0)));
            String dataSourceId = cursor.getString(cursor.getColumnIndex(columns.get(1)));
            // Hidden only when column 2 reads exactly 1; NULL reads as 0 and is visible.
            boolean hidden = (cursor.getInt(cursor.getColumnIndex(columns.get(2)))) == 1;

            String value = null;
            if (columns.get(3) != null) {
                value = cursor.getString(cursor.getColumnIndex(columns.get(3)));
                // The SQL column name is mapped back to the table's logical column key, and from
                // that to its type; unknown columns get no conversion.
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
            // The filter text comes from column 6 when present, otherwise from the value column,
            // reusing the already converted value.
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
            // Reports the logical name of the column the filter text came from, or "" when it
            // cannot be resolved.
            String columnName = table.columnNameFromDbColumnName(valueFilterText);
            if (columnName == null) columnName = "";

            dataSources.add(new DataTableDataSource(name, dataSourceId, columnName, hidden, false, value, valueFilterTextValue, additionalDataValue, numberValue));
        }
    }

    // "0" gives "false", "1" gives "true"; null and any other text give null.
    private String dataTableBoolIntStringToTrueFalseString(String boolIntString) {
        if ("0".equals(boolIntString)) return "false";
        else if ("1".equals(boolIntString)) return "true";
        else return null;
    }

	// Like dataTablesGetLookupListValues, but keeps only rows whose column 4 equals the search
	// value, always with LIMIT and OFFSET. Text values are bound as a parameter. For a BOOL filter
	// column the value goes into the SQL as a literal: "true" becomes 1 and "false" becomes 0,
	// ignoring case; any other text goes through Boolean.parseBoolean and its string form is
	// written in.
	public List<DataTableDataSource> dataTablesGetLookupListValuesByFilter(DataTable dataTable, List<String> columns, String filterColumnSearchValue, Integer limit, Integer offset) {
		List<DataTableDataSource> responseList = new ArrayList<DataTableDataSource>();
		Cursor c = null;
		try {
			// we need to check if there are null results and bail with a message if so
			if (columns == null || columns.isEmpty() || columns.size() < 4 || columns.get(4) == null){
				Utilities.logError("DBAdapter", String.format("Error in dataTablesGetLookupListValuesByFilter columns null or empty, tableId: %s", (dataTable != null) ? dataTable.getId() : "null tableDefinition"));
				// we can't do anything if there is nothing to query for a value we need
				return responseList; // empty response since we can't do anything
			}
						
			// '' literals stand in for absent grouping columns so the four-term GROUP BY stays
			// valid SQL.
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
				
			String filterColumnName = columns.get(4);			
			// The SQL column name is mapped back to its logical key so the column's declared type
			// can be looked up.
			String filterColumnKey = dataTable.columnNameFromDbColumnName(filterColumnName);
			//do we have filter column?
			DataTableFieldType dataType = dataTable.dataTypeByColumnKey(filterColumnKey);
			boolean isFilterColumnBool = false;
			if (dataType != null && dataType.equals(DataTableFieldType.BOOL))
				isFilterColumnBool = true;
			
			String parsedFilterValue = filterColumnSearchValue;
			
			String sql = "";
			String[] selectionArgs = new String[0];
			if (!isFilterColumnBool){
				sql = "SELECT %s FROM [%s] WHERE [%s] = ? GROUP BY %s,%s,%s,%s ORDER BY [%s] LIMIT %s OFFSET %s";
				sql = String.format(sql, Utilities.commaSeparatedList(columns), dataTable.getId(), filterColumnName, nameCol, filterValue, valueCol, orderByCol, columns.get(2), limit, offset);
				selectionArgs = new String[] { String.valueOf(filterColumnSearchValue) };
			} else {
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
			// selectionArgs is empty in the BOOL case because the value was inlined into the SQL
			// text.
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
	
	// Finds rows whose column 3 contains the search text, with LIKE %text% on the trimmed value,
	// grouped and paged like the other lookups. When column 3 is BOOL, a search that is a
	// substring of "true", such as "tr", becomes 1, and a substring of "false", such as "fa",
	// becomes 0, matching the stored integers.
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
			
			if (DataTableFieldType.BOOL.equals(dataType)){
				if ("true".contains(nameColumnSearchValue))
					parsedNameValue = "1";
				else if ("false".contains(nameColumnSearchValue))
					parsedNameValue = "0";
			}
			
			String sql = "SELECT %s FROM [%s] WHERE [%s] like ? GROUP BY %s,%s,%s,%s ORDER BY [%s] LIMIT %s OFFSET %s";
			sql = String.format(sql, Utilities.commaSeparatedList(columns), dataTable.getId(), nameCol, nameCol, filterValue, valueCol, orderByCol, columns.get(2), limit, offset);
			// The trimmed value is wrapped in % on both sides; the pattern is bound, not written
			// into the SQL.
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
	
	// Combines the two lookups: column 4 must equal the filter value, and column 3 must contain
	// the name text. When the filter column is BOOL its value is inlined as 1 or 0 as in
	// dataTablesGetLookupListValuesByFilter, the name text gets the same true/false substring
	// mapping as in dataTablesGetLookupListValuesByName, and only the name pattern is bound.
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
				// Two bound values in placeholder order: the exact filter value, then the %name%
				// pattern.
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

	// Returns every value of a global list in stored order, or null when the list has no values. A
	// NULL Score reads as 0.0.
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

	// Counts stored values for one global list id.
	public long globalListValuesCount(String listid) {
		return DatabaseUtils.queryNumEntries(sqlDB, "GlobalListValues", "Id=?", new String[] { String.valueOf(listid) });
	}

	// Creates the two global list tables and their indexes when missing and leaves existing tables
	// untouched. Returns false only when the handle is null or a statement throws.
	public boolean createGlobalListTables() {
		try {
			if (sqlDB != null) {
				if (!tableExists("GlobalList")) {
					sqlDB.execSQL("CREATE TABLE [GlobalList] ([AccountId]\t    INTEGER NOT NULL, [Id]\t\t    VARCHAR\tNOT NULL, [ListName] \t    VARCHAR NOT NULL, [Path] \t\t    VARCHAR NOT NULL, [Version] \t    INTEGER NOT NULL, [CreateDate]    VARCHAR NULL, [UpdateDate]    VARCHAR NULL);");
					sqlDB.execSQL("CREATE INDEX [accountid_index] on GlobalList ([AccountId]);");
					sqlDB.execSQL("CREATE INDEX [list_id_index] on GlobalList ([Id]);");
				}
				if (!tableExists("GlobalListValues")) {
					// Name and Value are NOT NULL, which is why addGlobalListValues binds "" for
					// missing names and values.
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
		// Looks the name up in sqlite_master; = compares exactly, so a name differing only in
		// letter case is not found. Query errors count as "does not exist".
		Cursor c = null;
		boolean tableExists = false;
		try {
			c = sqlDB.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { tableName });
			
			tableExists = (c.getCount() > 0) ? (true) : (false);
		} catch (Exception e) {
			tableExists = false;
		}finally {
			if (c != null)
				c.close();
		}
		return tableExists;
	}
	
	// Creates the LookupList definitions table and its two indexes if missing; an existing table
	// is kept.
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
	
	// Builds or rebuilds the data table for one lookup list from its column names. open() is
	// called first so the shared handle is usable even after a close. Returns false on any
	// exception.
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

    // Quotes each name of a comma-separated column list as an identifier after removing all
    // spaces. "Name, Code" becomes "Name","Code" with double quotes. split with -1 keeps empty
    // names, so a trailing comma yields an empty quoted name.
    private static String quoteColumnList(String dbColumnNames) {
        String[] names = dbColumnNames.replaceAll(" ", "").split(",", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(quoteIdentifier(names[i]));
        }
        return sb.toString();
    }

    // Downloads each lookup list's CSV and inserts its lines into the table named by the list id,
    // then records the list in LookupList when it loaded. The per-list tables are not created
    // here; the INSERT needs the table to exist already, as createLookupListDataTable or
    // createAndLoadLookupDataTable make it. All lists share one transaction, which finally commits
    // even after errors. Progress advances by one per list. Returns the outcome of the last list
    // processed.
    public boolean loadLookupListDataToDb(ArrayList<LookupData> lookupDataList, final TaskProgressDialog progressDialog) {

        SQLiteStatement sqlt = null;
        boolean result = true;
        String currentLineData = "";
        String listId = null;

        long startMillis = System.currentTimeMillis();

        try {
            open();
            // One transaction around all lists keeps the bulk inserts fast; since finally marks it
            // successful, rows inserted before any failure are kept.
            sqlDB.beginTransaction();

            Log.i("DBAdapter", "=== loadLookupListDataToDb progress start ===");
            progressDialog.showProgress("");
            progressDialog.startCounting(lookupDataList.size(),
                GlobalState.getInstance().getRes().getString(R.string.loading_lookup_lists_with_count, lookupDataList.size()));

            // the result is not reset per list; it carries over from the previous list
            for (LookupData lookupData : lookupDataList) {
                // Reset per list so an error message shows the line from this list, not the
                // previous one.
                currentLineData = "";
                listId = lookupData.getListId();

                // read file from Amazon and put into a new list
                try {

                    // open file using save url
                    String path = lookupData.getPath();
                    // The stored path is turned into a download URL by the API client; the CSV is
                    // then read directly from that URL.
                    String url = GatekeeperApiClient.getInstance().mediaAmazonDownloadUrlJSON(path);

                    URL urlObj = new URL(url);
                    // The connection is wrapped for Firebase Performance network monitoring; the
                    // data itself is read through openStream below.
                    URLConnection conn = (URLConnection) FirebasePerfUrlConnection.instrument(urlObj.openConnection());
                    conn.connect();

                    // read csv file into an array
                    String[] values = new String[0];

                    try (BufferedReader input = new BufferedReader(new InputStreamReader(new BufferedInputStream(FirebasePerfUrlConnection.openStream(urlObj)), StandardCharsets.UTF_8))) {

                        // Dynamically creates insert statement...
                        StringBuilder insertSql = new StringBuilder();
                        insertSql.append("INSERT INTO ");
                        // The list id is quoted as an identifier, so ids containing characters
                        // such as "-" still name the table correctly.
                        insertSql.append(quoteIdentifier(listId)); // Quote value as an identifier in the SQL query.
                        insertSql.append(" (");
                        insertSql.append(quoteColumnList(lookupData.getDbColumnNames()));

                        // One ? placeholder is added per comma-separated column name, so each CSV
                        // line is expected to carry at most that many fields.
                        String[] columns = lookupData.getDbColumnNames().split(",");

                        insertSql.append(") VALUES (");

                        String delim = "";
                        for (int i = 0; i < columns.length; i++) {
                            insertSql.append(delim.trim()).append("?");
                            delim = ",";
                        }

                        insertSql.append(");");

                        sqlt = sqlDB.compileStatement(insertSql.toString());
                        while ((currentLineData = input.readLine()) != null) {
                            // Each line is split on raw commas. Literal commas inside values
                            // arrive as "&#44;" and are restored below, so they do not split a
                            // value. split drops trailing empty fields: "a,b,," gives ["a","b"],
                            // and the missing columns stay unbound, storing NULL.
                            values = currentLineData.split(",");
                            int i = 1;

                            for (String v : values) {
                                // add back line breaks, commas, etc.
                                sqlt.bindString(i, v.replace("&#44;", ",").replace("&#148;", "\"").replace("&#146;", "'")
                                        .replace("&#39;", "'").replace("&#9;", "\t")
                                        .replace("&#92;", "\\").replace("&#10;", "\n")
                                        .replace("&#13;", "\r").replace("&amp;", "&").trim());
                                i++;
                            }


                            // Overwritten on every line, so after the loop it reflects only the
                            // last line's insert.
                            result = sqlt.executeInsert() >= 0;
                            sqlt.clearBindings();

                        }

                    } catch (Exception e) {
                        result = false;
                        Utilities.logException(e);
                        Utilities.logError("DBAdapter", String.format("Exception loading/parsing/saving lookup list file %s; currentLineData: '%s'; tokenCount: %s; error: %s", listId, currentLineData, values.length, e.getMessage()));
                    }

                } catch (Exception e) {
                    result = false;
                    Utilities.logException(e);
                    Utilities.logError("DBAdapter", String.format("Error Downloading Lookup Data File %s %s", listId, e.getMessage()));
                }
                // The definition row is written only when the list loaded, so failed lists do not
                // appear in LookupList.
                if (result) {
                    try {
                        ContentValues values = new ContentValues();
                        values.put("AccountId", lookupData.getAccountId());
                        values.put("ListId", lookupData.getListId());
                        values.put("Name", lookupData.getName());
                        values.put("Path", lookupData.getPath());
                        values.put("Version", lookupData.getVersion());
                        Calendar c = new GregorianCalendar();
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        values.put("CreateDate", df.format(c.getTime()));
                        values.put("UpdateDate", df.format(c.getTime()));

                        if (sqlDB.insert("LookupList", null, values) == -1)
                            Utilities.logError("DBAdapter", String.format("createAndLoadLookupDataTable error adding entry into LookupList for %s", lookupData.getListId()));
                    } catch (Exception e) {
                        Utilities.logException(e);
                        Utilities.logError("DBAdapter", String.format("createAndLoadLookupDataTable exception: %s", e.getMessage()));
                        result = false;
                    }
                } else {
                    Utilities.logError("DBAdapter", String.format("createAndLoadLookupDataTable, load failed exception: %s : %s, AccountId = %s", lookupData.getName(), lookupData.getListId(), lookupData.getAccountId()));
                }
                // Counted for failed lists too, so the progress bar always reaches the number of
                // lists.
                progressDialog.incrementProgressBy(1);
            }

        } catch (Exception e) {
            result = false;
            Utilities.logException(e);
            Utilities.logError("DBAdapter", String.format("Exception loading Lookup Data file %s %s", listId, e.getMessage()));
        } finally {
            String logMessage = String.format("loadLookupListDataToDb: Done. LoadMillis: %s", System.currentTimeMillis() - startMillis);
            Utilities.logInfo("DBAdapter", logMessage);
            Log.i("DBAdapter", logMessage);
            progressDialog.stopCounting(progressDialog.getLastNonCountingMessage());
            try {
                if (sqlt != null)
                    sqlt.close();
                // Marked successful even when an exception reached the outer catch, so everything
                // inserted so far is committed.
                sqlDB.setTransactionSuccessful();
                sqlDB.endTransaction();
            } catch (Exception e) {
                Utilities.logException(e);
            }
        }
        return result;
    }

    // Loads a single lookup list: rebuilds its table, downloads the CSV, inserts every line in its
    // own transaction, and on success records the list in LookupList. A failed line insert makes
    // the result false, but the other rows stay committed, because finally marks the transaction
    // successful.
    public boolean createAndLoadLookupDataTable(LookupData lookupData) {

        boolean result = true;

        SQLiteStatement sqlt = null;
        String bulkImportSql;
        String listId = lookupData.getListId();
        InputStream inputStream = null;

        // read file from Amazon and put into a new list
        try {
            open();
            // The table is dropped and created again before downloading, so the new data never
            // mixes with earlier rows.
            createLookupTable(lookupData.getDbColumnNames(), listId);

            // open file using save url
            String path = lookupData.getPath();
            String url = GatekeeperApiClient.getInstance().mediaAmazonDownloadUrlJSON(path);

            URL urlObj = new URL(url);
            URLConnection conn = (URLConnection) FirebasePerfUrlConnection.instrument(urlObj.openConnection());
            conn.connect();

            inputStream = new BufferedInputStream(FirebasePerfUrlConnection.openStream(urlObj));

            // read csv file into an array
            String line;
            String[] values;

            try (BufferedReader input = new BufferedReader(
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                // Dynamically creates insert statement...
                StringBuilder insertSql = new StringBuilder();
                insertSql.append("INSERT INTO ");
                insertSql.append(quoteIdentifier(listId));
                insertSql.append(" (");
                insertSql.append(quoteColumnList(lookupData.getDbColumnNames()));

                // The column name array is used only to count placeholders; the loop variable is
                // not needed for anything else.
                values = lookupData.getDbColumnNames().split(",");

                insertSql.append(") VALUES (");

                String delim = "";
                for (String v : values) {
                    insertSql.append(delim.trim()).append("?");
                    delim = ",";
                }
                insertSql.append(");");

                bulkImportSql = insertSql.toString();

                sqlt = null;
                open();
                sqlDB.beginTransaction();
                sqlt = sqlDB.compileStatement(bulkImportSql);

                // Lines are split, unescaped and trimmed exactly as in loadLookupListDataToDb;
                // extra fields beyond the placeholder count make bindString throw and end the
                // load.
                while ((line = input.readLine()) != null) {
                    values = line.split(",");
                    int i = 1;

                    for (String v : values) {
                        // add back line breaks, commas, etc.
                        sqlt.bindString(i, v.replace("&#44;", ",").replace("&#148;", "\"").replace("&#146;", "'")
                                .replace("&#39;", "'").replace("&#9;", "\t")
                                .replace("&#92;", "\\").replace("&#10;", "\n")
                                .replace("&#13;", "\r").replace("&amp;", "&").trim());
                        i++;
                    }


                    // Unlike loadLookupListDataToDb, one failed line keeps the result false for
                    // the rest of the file.
                    if (sqlt.executeInsert() < 0) {
                        result = false;
                    }
                    sqlt.clearBindings();

                }
            } catch (Exception e) {
                result = false;
                Utilities.logException(e);
                Utilities.logError("DBAdapter", String.format("Exception loading Lookup Data file %s %s", listId, e.getMessage()));
            } finally {
                try {
                    if (sqlt != null) {
                        sqlt.close();
                    }
                    sqlDB.setTransactionSuccessful();
                    sqlDB.endTransaction();
                    inputStream.close();
                } catch (Exception e) {
                    Utilities.logException(e);
                }
            }

        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("DBAdapter", String.format("Error Downloading Lookup Data File %s %s", listId, e.getMessage()));
            result = false;
        }
        // Write the LookupList definition only after a complete successful load.
        if (result) {
            try {
                ContentValues values = new ContentValues();
                values.put("AccountId", lookupData.getAccountId());
                values.put("ListId", lookupData.getListId());
                values.put("Name", lookupData.getName());
                values.put("Path", lookupData.getPath());
                values.put("Version", lookupData.getVersion());
                Calendar c = new GregorianCalendar();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                values.put("CreateDate", df.format(c.getTime()));
                values.put("UpdateDate", df.format(c.getTime()));

                if (sqlDB.insert("LookupList", null, values) == -1)
                    Utilities.logError("DBAdapter", "createAndLoadLookupDataTable error adding entry into LookupList ");
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError("DBAdapter", String.format("createAndLoadLookupDataTable exception: %s", e.getMessage()));
                result = false;
            }
        } else {
            Utilities.logError("DBAdapter", String.format("createAndLoadLookupDataTable, load failed exception: %s : %s, AccountId = %s", lookupData.getName(), lookupData.getListId(), lookupData.getAccountId()));
        }

        return result;
    }

	// Finds the first row of a lookup table whose search fields equal the given values and returns
	// its destination fields, keyed by fieldNames in the same order. Column types come from the
	// data table definition with the same id, when one exists. Values for text columns are bound
	// as given; BOOL values become "1"/"0"; number-looking values are normalized. Returns an empty
	// map when nothing matches or on error.
	public HashMap<String, String> getLookupData(String lookupFileName,
			List<String> searchFields, List<String> destinationFields,
			List<String> searchValues, List<String> fieldNames) {
		HashMap<String, String> dict = new HashMap<>();
		Cursor c = null;
		try {
			// Null when lookupFileName is not a data table id; every field is then handled as a
			// non-text field.
			DataTable dt = dataTableGetDefinition(lookupFileName);
			List<String> values = new ArrayList<>();
			List<Boolean> it = new ArrayList<>();
			if (searchValues != null) {
				for (int i = 0; i < searchValues.size(); i++) {
					String searchValue = searchValues.get(i);
					String searchField = searchFields.get(i);
					DataTableFieldType type = dt == null ? null : dt.dataTypeByColumnKey(dt.columnNameFromDbColumnName(searchField));
					// Text only when the type is known and is neither NUMERIC nor BOOL, so a field
					// with an unknown type takes the numeric normalization path.
					boolean isText = type != null && !DataTableFieldType.NUMERIC.equals(type) && !DataTableFieldType.BOOL.equals(type);
					it.add(isText);
					if (DataTableFieldType.BOOL.equals(type)) {
						// "true" or "1" give "1", any other non-null value gives "0", and null
						// stays null.
						values.add(searchValue == null ? null : "true".equals(searchValue) || "1".equals(searchValue) ? "1" : "0");
					} else if (isText) {
						values.add(searchValue);
					} else if (Utilities.isPureNumber(searchValue)) {
						if (searchValue.contains(".")) {
							double dbl = Double.parseDouble(searchValue);
							// Whole numbers lose their decimals: "12.00" becomes "12", while
							// "3.25" stays "3.25".
							if (dbl % 1 == 0) {
								values.add(String.format("%.0f", dbl));
							} else {
								values.add(String.format("%s", dbl));
							}
						} else {
							// Strips leading zeros but keeps the last digit: "0042" becomes "42",
							// and "000" becomes "0".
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
					// Fields with no entry in it, for example when searchValues was null, are also
					// treated as non-text.
					if (i >= it.size() || !it.get(i)) {
						// Non-text fields are compared through a CAST(CASE ...) expression that
						// yields the integer's text when the stored value equals its integer cast,
						// and the stored text otherwise.
						altSearchFields.add(String.format("CAST(CASE WHEN CAST(%s as INTEGER) = %s THEN CAST(%s as INTEGER) ELSE %s END AS TEXT)", searchField, searchField, searchField, searchField));
					} else {
						altSearchFields.add(searchField);
					}
				}
			}
			// The index covers the destination fields, not the search fields; IF NOT EXISTS means
			// only the first call pays for building it.
			String index = String.format("CREATE INDEX IF NOT EXISTS [index_%s_%s] on [%s] (%s);",
					lookupFileName,
					Utilities.separatedList(
							destinationFields, "_"),
					lookupFileName,
					Utilities.commaSeparatedList(
							destinationFields));
			sqlDB.execSQL(index);
			// The WHERE clause is built by Utilities.separatedList from the search expressions,
			// with " = ? " after each and " and " between them; COLLATE NOCASE follows the last
			// comparison.
			String sql = String.format("SELECT %s FROM [%s] WHERE %s COLLATE NOCASE",
					Utilities.commaSeparatedList(destinationFields),
					lookupFileName,
					Utilities.separatedList(altSearchFields, " = ? ", " and "));
			c = sqlDB.rawQuery(sql, values.toArray(new String[values.size()]));
			if (c.getCount() > 0) {
				// Only the first matching row is used, even if several match.
				if (c.moveToNext()) {
					int i = 0;
					for(String destField : destinationFields) {
						String val = c.getString(c.getColumnIndex(destField));
						String name = fieldNames.get(i++);
						DataTableFieldType destType = dt == null ? null : dt.dataTypeByColumnKey(dt.columnNameFromDbColumnName(destField));
						// BOOL destinations become "true"/"false" unless the target field in
						// GlobalState's current form is a numeric single-line entry, which keeps
						// "1" or "0". This needs currentForm to be set; otherwise the exception is
						// logged and the values gathered so far are returned.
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
		// First LookupList row with this list id, or null when none exists or the query fails.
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

	// First GlobalList row with this id, or null; the create and update dates are not read.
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

	// Returns null, not an empty list, when the account has no lookup lists; the account id on
	// each entry is the argument itself.
	public ArrayList<LookupData> getLookupListDefinitions(int accountId) {
		ArrayList<LookupData> data = null;
		try (Cursor c = sqlDB.rawQuery("SELECT * FROM LookupList WHERE AccountId = ?", new String[] { String.valueOf(accountId) })) {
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

	// Deletes only the LookupList definition row; the list's data table is dropped separately by
	// deleteLookupListDataTable.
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

	// True when the list's table has at least one row. A missing table makes the compile throw,
	// which is logged and gives false.
	public boolean lookupListTableHasData(String listId) {
		try {
			String sql = String.format("SELECT COUNT(*) FROM [%s]", cleanTableName(listId));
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

	// Drops the list's data table after cleaning its name; IF EXISTS makes this return true even
	// when there was no table.
	public boolean deleteLookupListDataTable(String listId) {
		try {
			Utilities.logInfo("DBAdapter", String.format("Deleting lookup list entry table : listId = %s", listId));
			String sql = String.format("DROP TABLE IF EXISTS [%s]", cleanTableName(listId));
			SQLiteStatement s = sqlDB.compileStatement(sql);
			s.execute();
			return true;
		} catch (Exception ex) {
			Utilities.logException(ex);
			Utilities.logError("DBAdapter", String.format("Error deleting lookup list entry table : listId = %s. Exception : %s", listId, ex.getMessage()));
		}
		return false;
	}

	// Drops any existing table with this name and creates it again with one VARCHAR column per
	// distinct name. Duplicate names are removed through a HashSet, so the order of the columns is
	// not kept. Names not already starting with col_ get that prefix, and all spaces are removed.
	// For "Name,Code,Name" the table has columns col_Name and col_Code, in either order; inserts
	// name their columns, so order does not matter.
	@SuppressWarnings({ "HardCodedStringLiteral", "HardCodedStringLiteral" })
	private void createLookupTable(String columnslist, String filename) {
		if (tableExists(filename)) {
			// Drop the table if it exists already
			deleteLookupListDataTable(filename);
		}
		StringBuilder sql = new StringBuilder();
		// The table name is bracketed as it is; it is not cleaned here.
		sql.append("CREATE TABLE [").append(filename).append("] ( ");

		String delimiter = "";
		// This list can have duplicates so we need to filter them out
		String[] columnarray = columnslist.split(",");
		Set<String> columnSet = new HashSet<>(Arrays.asList(columnarray));
		ArrayList<String> updatedset = new ArrayList<>(columnSet);

		String columnName;
		for (String col : updatedset) {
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

	// Creates the library group tables if missing. FormLibraryForms has a composite primary key,
	// so adding the same group-form pair twice makes that insert fail and return -1.
	public boolean createLibraryGroupTables() {
		try{
			if (sqlDB != null) {
				if(!tableExists("FormLibraryGroup")) {
					sqlDB.execSQL("CREATE TABLE [FormLibraryGroup] ([FormLibraryId] \tINTEGER NOT NULL, [LibraryName]    \tVARCHAR\tNOT NULL, [FormCount] \t\tINTEGER NOT NULL, [UserId] \t\t\tINTEGER NOT NULL, [AccountId] \t\tINTEGER NOT NULL)");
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

	// Replaces the stored library groups of a user. The delete runs only when the list is
	// non-empty and userId is not 0, and it removes the user's groups in every account. A null or
	// empty list leaves everything unchanged and returns true. Inserts are not in a transaction.
	public boolean insertLibraryGroups(ArrayList<LibraryGroup> list, int userId, int accountId){
		try
		{
			if(list != null && !list.isEmpty()){
				if(userId != 0) {
					sqlDB.delete("FormLibraryGroup",
							"userId=?",
							new String[]{String.valueOf(userId)});
				}

				// The result reflects the last insert
				boolean inserted = true;
				// inserted is overwritten each pass, so only the last group's insert decides the
				// return value.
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

	// Removes all form links of one library group; group id 0 deletes nothing and returns false.
	public Boolean deleteLibraryGroupForms(int groupId) {
		if (groupId != 0){
			int i = sqlDB.delete("FormLibraryForms",
					"FormLibraryId=?",
					new String[]{String.valueOf(groupId)});
			return i > 0;
		}
		return false;
	}

	// Replaces the forms linked to a group. With a group id of 0 the old links are not deleted,
	// but the new rows are still inserted under FormLibraryId 0. Only the last insert decides the
	// return value.
	public boolean insertLibraryGroupForms(ArrayList<FormSimple> list, int groupId){
		try
		{
			if(list != null && !list.isEmpty()){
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

	// Keeps only ASCII letters, digits, underscore and hyphen: "list id;x" becomes "listidx".
	// Hyphens survive, which is why callers still wrap the name in brackets.
	private String cleanTableName(String input) {
		return input.replaceAll("[^a-zA-Z0-9_-]", "");
	}

	// Instance ids of every saved form for the user, in every status and account.
	public List<String> getFormInstanceListForUser(int userId) {
		List<String> res = new ArrayList<>();
		String query = "SELECT InstanceId FROM FormInstance WHERE UserId = ?";
		try(Cursor cursor = sqlDB.rawQuery(query, new String[]{String.valueOf(userId)})) {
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

	// Replaces the stored group memberships for a user and account. The delete always runs first,
	// so passing an empty list clears them. A user id of 0 or less returns true right after that
	// delete. Only the last insert decides the return value.
	public boolean userGroupUsersAddAll(List<UserGroupUser> userGroupUsers, int userId, int accountId) {
		try {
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

    // Members of all groups visible to the current user and account, sorted by group name and then
    // last name.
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

    // Distinct groups of the current user and account: GROUP BY collapses the one-row-per-member
    // layout into one row per group.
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

    // Names of the groups whose membership rows list the current user's own user name, compared
    // ignoring case. A null user name is bound as the text "null".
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

    // Stores one cache value per user, account and key by deleting any existing row and inserting
    // the new one inside one transaction. An exception rolls both back and keeps the old value. A
    // null or empty key returns false without touching the table.
    public boolean dataCacheStoreItem(int userId, int accountId, String key, String value) {

        boolean result = false;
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

            // Marks the delete and insert to be committed together when endTransaction runs in
            // finally.
            sqlDB.setTransactionSuccessful();

        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("DBAdapter", String.format("dataCacheStoreItem error: %s", ex.getMessage()));
            result = false;

        } finally {
            if (sqlDB.inTransaction()) {
                sqlDB.endTransaction();
            }
        }

        return result;

    }

    // Returns the first cached value for user, account and key, or null when absent or on error.
    // The column names are quoted in the query; the cursor still exposes the result as "Value".
    public  String dataCacheRetrieveValue(int userId, int accountId, String key) {
        String query = "SELECT [Value] FROM DataCache WHERE UserId=? and AccountId=? and `Key`=?";
        String whereArgs[] = new String[] { String.valueOf(userId), String.valueOf(accountId), key };
        String result = null;

        try (Cursor resultSet = sqlDB.rawQuery(query, whereArgs)) {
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

    // Deletes the cached value for user, account and key. Binding or execution errors are logged
    // inside, and the transaction is still marked successful; a failure to compile the statement
    // is handled by the outer catch. True when a row was deleted.
    public  boolean dataCacheClearValue(Integer userId, Integer accountId, String key) {
        String sql = "DELETE FROM DataCache WHERE UserId = ? and AccountId = ? and `Key` = ?";
        boolean result = false;

        try (SQLiteStatement statement = sqlDB.compileStatement(sql)) {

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


    // Names of all tables in the file, sorted and joined by commas; "" when there are none or the
    // query fails.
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


    // Sets the group flag of a dispatch of the current user as 1 or 0, with no account condition;
    // true when a row changed.
    public boolean formDispatchUpdateIsGroupDispatch(int dispatchId, boolean isGroupDispatch) {

        String sql = "UPDATE FormDispatch SET IsGroupDispatch=? WHERE DispatchId=? AND UserId=?";

        SQLiteStatement statement = sqlDB.compileStatement(sql);

        statement.bindLong(1, isGroupDispatch ? 1 : 0);
        statement.bindLong(2, dispatchId);
        statement.bindLong(3, GlobalState.getInstance().getCurrentUserId());

        return statement.executeUpdateDelete() > 0;
    }



    // *******************************************************************************************
    // *****************************       DataTable operations       ****************************
    // *******************************************************************************************

    public List<DataTable> dataTableGetAllDefinitions() {
        // Loads every data table definition of the current account, identified by account unique
        // id. Config is stored as JSON and parsed with the app's Moshi instance. If a Config fails
        // to parse or parses to null, the exception ends the loop, and the definitions read before
        // it are returned.
        String table = "DataTable";
        String[] columns = { "DataTableId", "AccountUniqueId", "Name", "SchemaVersion", "LastConfigUpdate", "LastSyncWithRemote", "RemoteTableDate", "HasButtonAlias", "ButtonAlias",
                "ColumnNames", "DbColumnNames", "Config", "HasLocalUpdates", "PendingDataPage", "PendingDataType" };
        String selection = String.format("%s = ?", "AccountUniqueId");
        String[] whereParams = { GlobalState.getInstance().getCurrentAccountUniqueId() };

        // Collections.emptyList is immutable, so when no definitions exist the returned list
        // cannot be added to.
        List<DataTable> list = Collections.emptyList();
        Moshi moshi = GlobalState.getInstance().getMoshi();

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

    // Loads one definition by table id, from the first matching row, with no account condition;
    // callers such as dataTablesGetListRecord compare the account themselves. Returns null when
    // missing or unparsable.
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

    // Inserts a data table definition under the given account GUID. A definition whose own account
    // id differs from the current account, ignoring case, is rejected first; then a null
    // definition or blank GUID is rejected. HasLocalUpdates, LastSyncWithRemote and the pending
    // markers are not written here. Returns false on any error.
    public boolean dataTablesInsertDefinition(DataTable dataTableDef, String accountGuid) {
        String tag = "DBAdapter";

        try {

            String currAccountGuid = GlobalState.getInstance().getCurrentAccountUniqueId();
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

            // Config is serialized with the same Moshi adapter that dataTableGetAllDefinitions and
            // dataTableGetDefinition use to read it back.
            contentValues.put("Config", moshi.adapter(DataTableConfig.class).toJson(dataTableDef.getConfig()));

            return sqlDB.insert("DataTable", null, contentValues) > 0;

        } catch (Exception ex) {
            String msg = String.format("dataTablesInsertDefinition for table '%s'; account: %s failed; error: %s.",
                    (dataTableDef == null) ? "null" : dataTableDef.getId(), accountGuid, ex.getMessage());

            Utilities.logException(ex, msg);
            Utilities.logError(tag, msg);
        }

        return false;
    }

    // Rewrites a definition's descriptive columns, config and pending markers by table id. Returns
    // true when a row was updated; a null definition or any exception gives false.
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

    // Wraps a name in double quotes and doubles embedded quotes, so a"b becomes "a""b". A null
    // name becomes "null" in quotes through String.valueOf.
    private static String quoteIdentifier(String name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    // Quotes each comma-separated name without trimming: "A, B" gives "A"," B", with the space
    // kept inside the second name.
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
        // Records when a data table last synced with the server. Blank arguments throw and are
        // logged, and the method returns false; otherwise true when the definition row was
        // updated.
        boolean result = false;
        try {
            if (Utilities.stringIsBlank(dataTableId)  || Utilities.stringIsBlank(lastSyncWithRemoteUtc)) {
                throw new IllegalArgumentException(String.format("Missing input params. dataTableId: %s; lastSyncWithRemoteUtc: %s", dataTableId, lastSyncWithRemoteUtc));
            }
            String where = String.format("%s = ?", "DataTableId");
            String[] whereArgs = { dataTableId };

            ContentValues row = new ContentValues();
            row.put("LastSyncWithRemote", lastSyncWithRemoteUtc);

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

    // Deletes the definition row only; the table holding the records is dropped separately, for
    // example with dropTableIfExists.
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

    // Deletes every row of a table and returns how many were removed, or 0 on error. One leading [
    // and one trailing ] are removed before quoting, so "[T1]" and "T1" name the same table. The
    // where clause "1" makes delete return the row count, as documented for SQLiteDatabase.delete.
    public int truncateTable(String dbTableName) {
        int rowsDeleted = 0;
        try {
            if (Utilities.stringIsBlank(dbTableName)) {
                throw new IllegalArgumentException("Missing tableName");
            }
            String bareName = dbTableName;
            if (bareName.startsWith("[")) {
                bareName = bareName.substring(1);
            }
            if (bareName.endsWith("]")) {
                bareName = bareName.substring(0, bareName.length() - 1);
            }
            dbTableName = quoteIdentifier(bareName);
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

    // Drops a table by its quoted name; true when the statement ran, including when the table did
    // not exist.
    public boolean dropTableIfExists(String tableName) {
        boolean result = false;
        try {
            if (Utilities.stringIsBlank(tableName)) {
                throw new IllegalArgumentException("Missing tableName");
            }
            Utilities.logInfo(DBAdapter.class.getSimpleName(), String.format("dropTableIfExists: dropping table [%s]", tableName));
            String commandText = String.format("DROP TABLE IF EXISTS %s", quoteIdentifier(tableName));
            SQLiteStatement statement = sqlDB.compileStatement(commandText);
            statement.execute();
            result = true;
        } catch (Exception ex) {
            String msg = String.format("dropTableIfExists for table '%s' failed; error: %s.", tableName, ex.getMessage());
            Utilities.logException(ex, msg);
            Utilities.logError(DBAdapter.class.getSimpleName(), msg);
        }
        return result;
    }

    // Builds the CREATE TABLE text for a data table's records: fixed Id (primary key), RemoteId
    // (UNIQUE) and three flag columns defaulting to 0, then one TEXT column per database column
    // name. Returns "" for a null definition.
    private String dataTablesGetCreateTableString(DataTable dataTable, String tableName) {

        if (dataTable != null) {
            String dbColumnNamesStr = dataTable.getDbColumnNames();
            String[] dbColumnNamesArr = dbColumnNamesStr.split(",");
            if (dbColumnNamesArr.length > 0) {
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
        return "";
    }

    // Creates a data table's record table from its definition. IF NOT EXISTS leaves an existing
    // table and its structure as they are; structural changes go through
    // dataTablesAlterTableStructure.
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

    // Changes a data table's columns by rebuilding its table: create new_<id> from the updated
    // definition, copy Id, RemoteId and the common columns, drop the old table, then rename. For
    // table T1 the temporary table is new_T1. All four steps run in one transaction, so a failure
    // at any step leaves the old table in place. The local flag columns are not copied and start
    // at their default 0.
    public boolean dataTablesAlterTableStructure(String sourceTableId, DataTable updatedDataTable, String commonDbColumnNames) {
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
            // The same quoted column list appears on both sides, so each common column is copied
            // into the column with the same name.
            String insertCmd = String.format("INSERT INTO %s (%s, %s, %s) " +
                    "SELECT %s, %s, %s FROM %s",
                    quoteIdentifier(newTableId), "Id", "RemoteId", quotedCommonColumns,
                    "Id", "RemoteId", quotedCommonColumns, quoteIdentifier(sourceTableId));

            // 2. compile the command to drop the old table
            String deleteCmd = String.format("DROP TABLE IF EXISTS %s", quoteIdentifier(sourceTableId));

            // 3. compile the command to rename "new_<oldname>" to "<oldname>"
            String renameCmd = String.format("ALTER TABLE %s RENAME TO %s", quoteIdentifier(newTableId), quoteIdentifier(sourceTableId));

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
            // Committed only when all four statements succeeded; otherwise endTransaction in
            // finally rolls back.
            sqlDB.setTransactionSuccessful();
        } catch (Exception ex) {
            String msg = String.format("dataTablesAlterTableStructure error - sourceTableName: %s. Skipping. Exception: %s",sourceTableId, ex.getMessage());
            Log.e(DBAdapter.class.getSimpleName(), msg);
            Utilities.logError(DBAdapter.class.getSimpleName(),msg);
            Utilities.logException(ex, msg);
        } finally {
            if (sqlDB.inTransaction()) {
                sqlDB.endTransaction();
            }
        }
        return result;
    }

    // Bulk-loads seed records into a data table inside one transaction. Each row gets a new random
    // UUID as Id and the seed id as RemoteId, then the seed values in the remaining columns. A
    // failed record is logged and skipped, and the rest continue.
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
        // Column order comes from iterating fieldMap; each value is a seed column letter, mapped
        // to the table's database column name.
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

        // The statement is compiled once and reused for every record; try-with-resources closes
        // it.
        try (SQLiteStatement statement = sqlDB.compileStatement(commandText)) {

            long ts = System.currentTimeMillis();
            sqlDB.beginTransaction();
            for (DataTableSeedRecord seedRecord : seedFile.getItems()) {
                try {
                    statement.bindString(1, UUID.randomUUID().toString()); // Id
                    statement.bindString(2, seedRecord.getId()); // RemoteId

                    int col = 3;
                    // Values are bound by the iteration order of seedRecord.getData(), so they
                    // land in the right columns only when that order matches the fieldMap order
                    // used to build the INSERT.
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
                    // A -1 row id is turned into an exception so the failed record goes through
                    // the same logging as other per-record errors.
                    if (rowId < 0) {
                        throw new Exception("insert not successful");
                    }
                    statement.clearBindings();
                } catch (Exception seedInsertException) {
                    String msg = String.format("dataTablesInsertSeedRecords for table Id '%s', record '%s' failed; error: %s.", dataTable.getId(), seedRecord.getId(), seedInsertException.getMessage());
                    Utilities.logException(seedInsertException, msg);
                    Utilities.logError(DBAdapter.class.getSimpleName(), msg);
                }
            }

            // log timing stats
            long duration = System.currentTimeMillis() - ts;
            // A rough rate for the log: 5,000 page items in 2.5 seconds gives 2,000.0 inserts per
            // second.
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
                // Always committed when a transaction is open, so the seed rows inserted so far
                // are kept even if a later step threw.
                sqlDB.setTransactionSuccessful();
                sqlDB.endTransaction();
            }
        }
        return result;
    }

    // Stores or clears a data table's paging continuation token and pending data type
    // (DataTableSchema defines "data" and "delta"). A blank table id returns false; otherwise true
    // when the definition row was updated.
    public boolean dataTablesUpdatePendingMarkers(String dataTableId, String continuationToken, String dataType) {
        boolean result = false;
        try {
            if (Utilities.stringIsBlank(dataTableId)) {
                throw new IllegalArgumentException("Missing dataTableName");
            }
            String where = String.format("%s = ?", "DataTableId");
            String[] whereArgs = { dataTableId };

            ContentValues row = new ContentValues();
            row.put("PendingDataPage", continuationToken);
            row.put("PendingDataType", dataType);

            result = sqlDB.update("DataTable", row, where, whereArgs) > 0;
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
        // Applies records from the server to a data table: each is inserted, and if the insert
        // throws, typically because Id or RemoteId already exists, the existing row is updated
        // without touching its local status flags. Everything runs in one transaction, so a record
        // that can be neither inserted nor updated rolls back the whole batch and returns false.
        // The table's account must match the current account.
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
        // Placeholders are counted from columnNamesAsList, and the column list comes from
        // getDbColumnNames, so the two must have the same length: three columns give 5 + 3 = 8
        // placeholders.
        List<String> dbColumnNamesList = dataTableDef.columnNamesAsList();

        StringBuilder fieldBlock = new StringBuilder();
        for (String ignored : dbColumnNamesList) {
            fieldBlock.append(", ?");
        }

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
            if (dataTableDef.getAccountUniqueId() != null && !dataTableDef.getAccountUniqueId().equalsIgnoreCase(currentAccountUniqueId)) {
                String msg = String.format("dataTablesInsertOrUpdateExternalUpdateRecords - current accountGuid does not match dataTable accountGuid: tableId: %s", dataTableDef.getAccountUniqueId());
                throw new Exception(msg);
            }

            sqlDB.beginTransaction();
            for (DataTableRecord record : records) {
                statement.clearBindings();
                statement.bindString(1, record.getId());
                statement.bindString(2, record.getRemoteId());
                statement.bindLong(3, record.isLocalOnly() ? 1 : 0);
                statement.bindLong(4, record.isEditing() ? 1 : 0);
                statement.bindLong(5, record.getNeedsInsert() ? 1 : 0);

                int idx = 6;
                // Each value is looked up by its logical column name in the record's data; a
                // missing key binds NULL.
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
                    // SQLiteStatement.executeInsert throws on a constraint violation, which is
                    // what sends a duplicate record to the update branch.
                    statement.executeInsert();
                } catch (Exception e) {
                    // ... or if we didn't insert, update the existing:
                    String msg = String.format("dataTablesInsertExternalUpdateRecords - Didn't insert, attempting update - table %s; row: %s", dataTableDef.getId(), record.getId());
                    Log.i(DBAdapter.class.getSimpleName(), msg);
                    Utilities.logInfo(DBAdapter.class.getSimpleName(), msg);
                    if (dataTablesUpdateRecordExcludingLocalStatus(dataTableDef, record) == false) {
                        msg = String.format("Update not successful, record: %s", record.getId());
                        // The exception reaches the outer catch, which skips
                        // setTransactionSuccessful, so endTransaction rolls back the whole batch.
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
            if (sqlDB.inTransaction()) {
                sqlDB.endTransaction();
            }
        }
        return result;
    }

    // Updates the data columns of one record by Id, leaving RemoteId and the local status flags
    // unchanged. Keys without a known column type are skipped. BOOL accepts Boolean or Integer and
    // stores 1/0 or the integer; every other type is stored with toString, so 12.5 becomes "12.5".
    // Returns true when a row changed.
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
                                String strVal = entry.getValue() != null ? entry.getValue().toString() : null;
                                cv.put(dataTableDefinition.dbColumnNameFromColumnName(entry.getKey()), strVal);

                        }
                    }
                }


                //perform update
                String tableName = String.format("[%s]", dataTableDefinition.getId());

                // The table name is bracketed because data table ids are used directly as SQL
                // table names.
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

    // Like the update excluding local status, but also writes Id, RemoteId and the IsLocalOnly,
    // IsEditing and NeedsInsert flags from the record.
    public boolean dataTablesUpdateRecordIncludingLocalStatus(DataTable dataTableDefinition, DataTableRecord dataTableRecord) {
        boolean success = false;
        if (dataTableDefinition != null && dataTableRecord != null) {
            try {
                Map<String, Object> values = dataTableRecord.getData();
                String whereClause = String.format("%s = ?", "Id");
                String[] whereParams = new String[]{dataTableRecord.getId()};

                //record id, remote id and local status flags
                ContentValues cv = new ContentValues();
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

    // Saves one record: it tries an insert and, when the insert returns -1 (for example an
    // existing Id or RemoteId), updates the row including its local status. The table's account
    // must be null or match the current account, otherwise false. Unlike the update methods,
    // non-BOOL values are cast to String, so any other value type throws and the method returns
    // false.
    public boolean dataTablesInsertOrUpdateRecord(DataTable dataTableDefinition, DataTableRecord dataTableRecord)
    {
        boolean success = false;
        if (dataTableDefinition != null && dataTableRecord != null)
        {
            try {
                GlobalState globalState = GlobalState.getInstance();
                String currentAccountId = globalState.getCurrentAccountUniqueId();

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
                                    String strVal = (String) entry.getValue();
                                    cv.put(dataTableDefinition.dbColumnNameFromColumnName(entry.getKey()), strVal);

                            }
                        }
                    }

                    //insert first, fall back to update
                    String tableName = String.format("[%s]", dataTableDefinition.getId());

                    // SQLiteDatabase.insert reports a constraint conflict by returning -1 rather
                    // than throwing, which is why the fallback is chosen from the return value.
                    long itemInserted = sqlDB.insert(tableName, null, cv);

                    success = itemInserted > 0;

                    if (!success) {
                        String errMsg = String.format("dataTablesInsertOrUpdateRecord - Insert error for table: %s, record: %s. Attempting update instead...",
                                dataTableDefinition.getId(), dataTableRecord.getId());
                        Log.e("DBAdapter", errMsg);
                        Utilities.logInfo("DBAdapter", errMsg);
                        success = dataTablesUpdateRecordIncludingLocalStatus(dataTableDefinition, dataTableRecord);
                    }
                }
                else
                {
                    String errMsg = String.format("dataTablesInsertOrUpdateRecord - current accountGuid does not match dataTable accountGuid: tableId: %s", dataTableDefinition.getAccountUniqueId());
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


    // Deletes the given records by Id inside one transaction. A record whose delete throws is
    // logged and skipped, and the batch still commits and returns true. A null definition or a
    // null or empty list logs a warning and returns false.
    public boolean dataTablesDeleteRecords(DataTable dataTableDefinition, List<DataTableRecord> dataTableRecords)
    {
        boolean success = true;

        if (dataTableDefinition != null && dataTableRecords != null && !dataTableRecords.isEmpty())
        {
            // Parameterized delete statement
            String deleteSql = String.format("DELETE FROM [%s] WHERE %s = ?", dataTableDefinition.getId(), "Id");

            // Stays false if the statement cannot be compiled or the delete loop fails
            success = false;
            // The statement is compiled once and bound per record; if compiling or beginning the
            // transaction fails, success stays false.
            try (SQLiteStatement delete = sqlDB.compileStatement(deleteSql)) {
                // Wrapping deletes in a transaction
                sqlDB.beginTransaction();

                for(DataTableRecord record : dataTableRecords) {
                    try {
                        // Binds the record id to the placeholder, then runs the delete w/ executeUpdateDelete()
                        delete.bindString(1, record.getId());
                        delete.executeUpdateDelete();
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

    // Loads one record by its local Id. The definition is read first to learn each column's type
    // and database column name; the table's account must be null or match the current account.
    // Blank cells become null, BOOL cells become true only for 1, NUMERIC cells become Double, and
    // others stay strings: "1" gives true, "3.5" gives 3.5, "" gives null. Returns null when not
    // found or on error.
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
            if (dataTableDefinition.getAccountUniqueId() == null || dataTableDefinition.getAccountUniqueId().equalsIgnoreCase(currentAccountId))
            {
                List<String> columnNames = dataTableDefinition.columnNamesAsList();

                //where criteria for data rows and field retrieval
                String whereClause = String.format("%s = ?", "Id");
                String[] whereParams = { dataTableRecordId };

                String listTableName = String.format("[%s]", dataTableId);
                // Passing null for the columns selects all of them, including the fixed Id,
                // RemoteId and flag columns read below.
                cursor = sqlDB.query(listTableName, null, whereClause, whereParams, null, null, null);
                if (cursor.getCount() > 0)
                {
                    cursor.moveToNext();
                    Map<String, Object> recordData = new HashMap<>();
                    // Only the definition's columns with a known type go into the record data;
                    // others are left out.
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
                                    recordData.put(columnName, recordDataPartial);
                                    break;

                                case NUMERIC:
                                    if (Utilities.stringIsBlank(cursor.getString(cursor.getColumnIndex(dbColumnKey)))) {
                                        recordDataPartial = null;
                                    } else {
                                        recordDataPartial = cursor.getDouble(cursor.getColumnIndex(dbColumnKey));
                                    }
                                    recordData.put(columnName, recordDataPartial);
                                    break;

                                // all other types are read as text
                                default:
                                    if (Utilities.stringIsBlank(cursor.getString(cursor.getColumnIndex(dbColumnKey)))) {
                                        recordDataPartial = null;
                                    } else {
                                        recordDataPartial = cursor.getString(cursor.getColumnIndex(dbColumnKey));
                                    }
                                    recordData.put(columnName, recordDataPartial);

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
        // Same as dataTablesGetListRecord, but the row is found by RemoteId, the server-side id,
        // which the table declares UNIQUE, so at most one row can match.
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
                                    recordData.put(columnName, recordDataPartial);
                                    break;

                                case NUMERIC:
                                    if (Utilities.stringIsBlank(cursor.getString(cursor.getColumnIndex(dbColumnKey)))) {
                                        recordDataPartial = null;
                                    } else {
                                        recordDataPartial = cursor.getDouble(cursor.getColumnIndex(dbColumnKey));
                                    }
                                    recordData.put(columnName, recordDataPartial);
                                    break;

                                // all other types are read as text
                                default:
                                    if (Utilities.stringIsBlank(cursor.getString(cursor.getColumnIndex(dbColumnKey)))) {
                                        recordDataPartial = null;
                                    } else {
                                        recordDataPartial = cursor.getString(cursor.getColumnIndex(dbColumnKey));
                                    }
                                    recordData.put(columnName, recordDataPartial);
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

    // Returns the records whose IsLocalOnly flag is 1, through the shared record reader.
    public List<DataTableRecord> dataTablesGetLocallyChangedListRecords(DataTable tableDefinition)
    {
        String whereClause = String.format("%s = ?", "IsLocalOnly");
        String[] whereParams = {"1"};
        return dataTablesGetListRecords(tableDefinition, whereClause, whereParams);
    }

    // Reads all rows matching an optional where clause and converts them with the same type rules
    // as dataTablesGetListRecord. Parameters are dropped when the clause is blank, so every row is
    // returned. A null definition, an account mismatch or a query error gives an empty list.
    private List<DataTableRecord> dataTablesGetListRecords(DataTable tableDefinition, String whereClause, String[] whereClauseArgs) {

        List<DataTableRecord> listRecords = new ArrayList<>();
        Cursor cursor = null;
        String[] whereClauseParams = (!Utilities.stringIsBlank(whereClause) ? whereClauseArgs : null);

        try {

            if (tableDefinition == null) {
                Utilities.logError("DBAdapter", String.format("Error in dataTablesGetListRecords: TableDefinition is null. whereClause: %s", whereClause));
                return listRecords;
            }

            String currentAccountUniqueId = GlobalState.getInstance().getCurrentAccountUniqueId();
            if (tableDefinition.getAccountUniqueId() != null && !tableDefinition.getAccountUniqueId().equalsIgnoreCase(currentAccountUniqueId)) {
                throw new Exception(String.format("dataTablesGetListRecords - current accountGuid does not match dataTable accountGuid: tableId: %s", tableDefinition.getId()));
            }

            List<String> dataTableColumnNames = tableDefinition.columnNamesAsList();

            cursor = sqlDB.query(String.format("[%s]", tableDefinition.getId()), null, whereClause, whereClauseParams, null, null, null);
            if (cursor.getCount() > 0) {

                while (cursor.moveToNext()) {

                    Map<String, Object> recordData = new HashMap<>();
                    for (String key : dataTableColumnNames) {

                        DataTableFieldType type = tableDefinition.dataTypeByColumnKey(key);
                        String columnName = tableDefinition.dbColumnNameFromColumnName(key);
                        if (type != null) {
                            Object val;
                            switch (type) {
                                case NUMERIC:
                                    // A blank cell becomes null; otherwise NUMERIC is read as a
                                    // Double and BOOL is true only for 1.
                                    val = (Utilities.stringIsBlank(cursor.getString(cursor.getColumnIndex(columnName))) ? null : cursor.getDouble(cursor.getColumnIndex(columnName)));
                                    break;
                                case BOOL:
                                    val = (Utilities.stringIsBlank(cursor.getString(cursor.getColumnIndex(columnName))) ? null : (cursor.getInt(cursor.getColumnIndex(columnName)) == 1));
                                    break;
                                default:
                                    val = (Utilities.stringIsBlank(cursor.getString(cursor.getColumnIndex(columnName))) ? null : cursor.getString(cursor.getColumnIndex(columnName)));
                                    break;
                            }
                            recordData.put(key, val);
                        }
                    }

                    // The fixed columns are read by the names in DataTableUserListSchema, which
                    // match the columns created in dataTablesGetCreateTableString.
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

        // Links a data table record to the form submission it came from. All three ids must be
        // non-blank, otherwise false without touching the table. A failed insert is logged and
        // returns false.
        long result = 0;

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

        return result > 0;
    }

    // Returns every record link created by one submission; a blank id gives an empty list. Query
    // errors are not caught here and reach the caller.
    public List<DataTableRecordSubmission> dataTableRecordSubmissionRetrieveBySubmissionId(String originSubmissionId) {

        List<DataTableRecordSubmission> listResults = new ArrayList<>();

        if (Utilities.stringIsBlank(originSubmissionId)) {
            Log.e("DBAdapter", "dataTableRecordSubmissionRetrieveBySubmissionId - no submissionId passed in. Nothing to query.");
            Utilities.logError("DBAdapter", "dataTableRecordSubmissionRetrieveBySubmissionId - no submissionId passed in. Nothing to query.");
            return listResults;
        }

        String selQuery = String.format("%s = ?", DataTableRecordSubmissionSchema.COL_ORIGIN_SUBMISSION_ID);
        String[] selValues = new String[] { originSubmissionId };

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

    // Returns the first submission link for a record id, or null when there is none or the id is
    // blank; query errors reach the caller.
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

    // Deletes every link of one submission and returns the number removed; a blank id deletes
    // nothing.
    public int dataTableRecordSubmissionDeleteBySubmissionId(String submissionId) {

        int deletedRows = 0;

        if (Utilities.stringIsBlank(submissionId)) {
            Log.e("DBAdapter", "dataTableRecordSubmissionDeleteBySubmissionId - no submissionId passed in. Nothing to delete.");
            Utilities.logError("DBAdapter", "dataTableRecordSubmissionDeleteBySubmissionId - no submissionId passed in. Nothing to delete.");
            return deletedRows;
        }

        String selQuery = String.format("%s = ?", DataTableRecordSubmissionSchema.COL_ORIGIN_SUBMISSION_ID);
        String[] selValues = new String[] { submissionId };

        deletedRows = sqlDB.delete(DataTableRecordSubmissionSchema.TABLE_NAME, selQuery, selValues);

        return deletedRows;
    }

    // Deletes the links of one record in one table and returns the number removed; both ids must
    // be non-blank.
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

        // Counts rows of any table. The name is inserted unquoted, so callers pass a name that is
        // valid as written or already bracketed. A "no such table" error is not logged; every
        // failure returns 0.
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
            if(e.getMessage() != null && !e.getMessage().contains("no such table")) {
                Utilities.logException(e);
                Utilities.logError("DBAdapter", String.format("Error checking table for row count - table: %s. Exception: %s", tableName, e.getMessage()));
            }
        }

        return 0;
    }

    // Names of the DataTable definitions table and its columns, matching the literals used by the
    // definition methods above, plus the two PendingDataType values.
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
         * Values for PendingDataType, stored through dataTablesUpdatePendingMarkers.
         */
        public static final String PENDING_TYPE_DATA = "data";
        public static final String PENDING_TYPE_DELTA = "delta";
        public static final String COL_REMOTE_TABLE_DATE = "RemoteTableDate";
        public static final String COL_ACCOUNT_UNIQUE_ID = "AccountUniqueId";
        public static final String COL_HAS_LOCAL_UPDATES = "HasLocalUpdates";
    }

    // Table and column names of the record-to-submission link table used in the
    // DataTableRecordSubmission region.
    public static class DataTableRecordSubmissionSchema {
        public static final String TABLE_NAME = "DataTableRecordSubmission";
        public static final String COL_DATA_TABLE_ID = "DataTableId";
        public static final String COL_RECORD_ID = "RecordId";
        public static final String COL_ORIGIN_SUBMISSION_ID = "OriginSubmissionId";
    }

    // Fixed column names present in every data table's record table, as created by
    // dataTablesGetCreateTableString.
    public static class DataTableUserListSchema {
        public static final String COL_ID = "Id";
        public static final String COL_REMOTE_ID = "RemoteId";
        public static final String COL_IS_LOCAL_ONLY = "IsLocalOnly";
        public static final String COL_IS_EDITING = "IsEditing";
        public static final String COL_NEEDS_INSERT = "NeedsInsert";
    }

    // SQLiteOpenHelper for the FastField.sqlite file under the app's internal storage directory.
    // Construction creates the databases folder if needed and copies a starter database from the
    // assets when the file is missing. Write-ahead logging and foreign keys are enabled. onCreate
    // and onUpgrade are empty, so the schema comes from the copied file, and a version change runs
    // no migration code here.
    private static class DatabaseHelper extends SQLiteOpenHelper {

        // region Fields
        private static final String TAG = "DataBaseHelper";
        /**
         * Set in the constructor; checkDataBase and copyDataBase build the file path from it, so
         * they work only once it has been assigned.
         */
        private static String DB_PATH = "";
        private static final String DB_NAME = "FastField.sqlite";
        private static DatabaseHelper mInstance = null;

        /**
         * Passed to the base class as the schema version; with onUpgrade empty, raising it changes
         * only the stored version number.
         */
        private static final int CURRENT_DB_VERSION = 11;

        // endregion

        // region Construction/Instantiation

        static synchronized DatabaseHelper getInstance() {
            // Created on first use; later calls return the same helper, and synchronization keeps
            // two threads from creating two helpers.
            if (mInstance == null) {
                mInstance = new DatabaseHelper();
            }
            return mInstance;
        }

        private DatabaseHelper() {

            // An absolute path is given as the name, so the base class opens the file at that
            // location instead of in the default database folder.
            super(GlobalState.getInstance().applicationContext, String.format("%s/databases/%s", Utilities.getInternalStorageDirectory(), DB_NAME), null, CURRENT_DB_VERSION);

            // Write-ahead logging lets reads continue while a write transaction is open on the
            // same file.
            setWriteAheadLoggingEnabled(true);

            DB_PATH = String.format("%s/databases/", Utilities.getInternalStorageDirectory());

            // if db path does not exist - create full path including databases folder
            File dbFileObj = new File(DB_PATH);
            // On a fresh install the folder may not exist; it is created and then the starter
            // database is copied into it.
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
                // Covers the case where the folder exists but the file does not; the starter file
                // is copied again.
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

        /**
         * onConfigure runs on every connection before onCreate, onUpgrade or onOpen, so foreign
         * key enforcement is on for each one.
         */
        @Override
        public void onConfigure(SQLiteDatabase db) {

            super.onConfigure(db);

            db.setForeignKeyConstraintsEnabled(true);
        }

        // endregion

        private void createDataBase() {
            // Copies only when the file is missing, so an existing database is never overwritten.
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

        /**
         * Checks whether the database file exists at DB_PATH plus the file name.
         */
        private boolean checkDataBase() {
            File dbFile = new File(String.format("%s%s", DB_PATH, DB_NAME));
            return dbFile.exists();
        }

        /**
         * Copies the starter database from the assets in 1 KB blocks until read returns no more
         * bytes; try-with-resources closes both streams even on error.
         */
        private void copyDataBase() throws IOException {

            try (InputStream mIn = GlobalState.getInstance().getAssets().open(DB_NAME); OutputStream mOut = new FileOutputStream(String.format("%s%s", DB_PATH, DB_NAME))) {

                byte[] buffer = new byte[1024];
                int length;
                while ((length = mIn.read(buffer)) > 0) {
                    mOut.write(buffer, 0, length);
                }

                mOut.flush();
            }
        }

        /**
         * Returns a writable handle, or null after logging when opening fails; DBAdapter.open
         * stores that result in its static field as is.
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

        /**
         * Closes every connection held by this helper; synchronized, as in the base class.
         */
        @Override
        public synchronized void close() {
            super.close();
        }

        // region onVersionUpdates

        @Override
        public void onCreate(SQLiteDatabase db) {}

        /**
         * Empty: a version change leaves the schema as it is.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        // endregion
    }
}
