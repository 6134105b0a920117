package com.sydadex.fastfield.data;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.sydadex.fastfield.data.room.AppDatabase;
import com.sydadex.fastfield.data.room.InsufficientStorageException;
import com.sydadex.fastfield.data.room.MigrationSpaceChecker;
import com.sydadex.fastfield.enums.Priority;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormDispatch;
import com.sydadex.fastfield.model.DispatchAttachment;
import com.sydadex.fastfield.model.Location;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBAdapter
{
    private static final int MAX_SIZE = 1000000;
    private final DatabaseHelper dbHelper = DatabaseHelper.getInstance();
    /**
     * Static so all adapters share one connection; open() refills it after a close.
     */
    private static SQLiteDatabase sqlDB = null;

    private static final String TAG = "DBAdapter";
    private static final String UNDER_SCORE = "_";
    private static AppDatabase roomDb = null;

    /**
     * Construction opens the databases, so creating an adapter can throw
     * InsufficientStorageException or SQLException.
     */
    public DBAdapter() { super(); open(); }

    public DBAdapter open() throws SQLException
    {
        if (roomDb == null)
        {
            // The free-space check runs only before the first Room open in this process, so a
            // device short of space fails here with InsufficientStorageException instead of
            // part-way through a migration.
            MigrationSpaceChecker.SpaceCheckResult spaceCheck = MigrationSpaceChecker.INSTANCE.checkMigrationSpace(GlobalState.getInstance().applicationContext);
            if (!spaceCheck.getHasSufficientSpace())
            {
                throw new InsufficientStorageException(
                        spaceCheck.getAvailableSpaceMB(),
                        spaceCheck.getRequiredSpaceMB()
                );
            }

            roomDb = AppDatabase.Companion.getDatabase(GlobalState.getInstance().applicationContext);
            // Asking for the writable database makes Room open the file and run any pending
            // migration now rather than on first query.
            roomDb.getOpenHelper().getWritableDatabase();
        }

        // The SQLite handle is static and shared by every DBAdapter, so it is only reopened when
        // it is missing or has been closed.
        if (sqlDB == null || !sqlDB.isOpen()) sqlDB = dbHelper.open();

        return this;
    }

    public boolean isDbOpen() { return sqlDB != null && sqlDB.isOpen(); }

    public ArrayList<FormDispatch> formDispatchList()
    {
        ArrayList<FormDispatch> dispatches = new ArrayList<>();
        // Rows are limited to the current user and account, in that placeholder order.
        String[] args = {String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId())};

        // On an error the rows read so far are still returned, so a partial list is possible.
        try
        {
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

    public List<FormDispatch> formDispatchList(String filter)
    {
        ArrayList<FormDispatch> dispatches = new ArrayList<>();
        // The same wrapped filter fills all four LIKE placeholders, matching it anywhere in the
        // name, reference, message or title; % and _ inside the filter act as LIKE wildcards.
        String[] args = {String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId()),
                String.format("%%%s%%", filter), String.format("%%%s%%", filter), String.format("%%%s%%", filter), String.format("%%%s%%", filter) };

        // Columns are listed in a different order than the unfiltered query, which is harmless
        // because populateFormDispatchList looks each one up by name.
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

    private void populateFormDispatchList(List<FormDispatch> list, Cursor cursor)
    {
        //Build the dispatch object with available data
        FormDispatch dispatch = new FormDispatch();
        dispatch.setDispatchId(cursor.getInt(cursor.getColumnIndex("DispatchId")));
        dispatch.setFormId(cursor.getInt(cursor.getColumnIndex("FormId")));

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

        Double latitude = cursor.isNull(cursor.getColumnIndex("Latitude")) ? null : cursor.getDouble(cursor.getColumnIndex("Latitude"));
        Double longitude = cursor.isNull(cursor.getColumnIndex("Longitude")) ? null : cursor.getDouble(cursor.getColumnIndex("Longitude"));
        String address = cursor.getString(cursor.getColumnIndex("LocationAddress"));

        // A location is attached when both coordinates exist or there is a non-blank address, so
        // either coordinate may still be null inside it.
        if ((latitude != null && longitude != null) || !Utilities.stringIsBlank(address))
        {
            dispatch.setLocation(new Location(latitude, longitude, address));
        }

        // A blank priority leaves the dispatch at its default priority.
        if (!Utilities.stringIsBlank(cursor.getString(cursor.getColumnIndex("Priority"))))
        {
            dispatch.setPriority(Priority.get(cursor.getString(cursor.getColumnIndex("Priority"))));
        }

        dispatch.setProjectName(cursor.getString(cursor.getColumnIndex("Project")));
        dispatch.setGroupDispatch((cursor.getInt(cursor.getColumnIndex("IsGroupDispatch"))) > 0);
        dispatch.setUserGroupUniqueId(cursor.getString(cursor.getColumnIndex("UserGroupUniqueId")));

        // SequenceNumber may be null
        if (!cursor.isNull(cursor.getColumnIndex("SequenceNumber")))
        {
            dispatch.setSequenceNumber(Integer.toString(cursor.getInt(cursor.getColumnIndex("SequenceNumber"))));
        }

        if (!Utilities.stringIsBlank(cursor.getString(cursor.getColumnIndex("DispatchAttachments"))))
        {
            // add any dispatch attachments.
            String dispatchAttachments = cursor.getString(cursor.getColumnIndex("DispatchAttachments"));
            try
            {
                JSONArray attachmentsArray = new JSONArray(dispatchAttachments);
                for (int i = 0; i < attachmentsArray.length(); i++)
                {
                    // Array entries that are not JSON objects are skipped.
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

        list.add(dispatch);
    }

    public String getFormDispatchInProgressInstanceId(String dispatchId, int userId)
    {
        Cursor c = null;
        try
        {
            c = sqlDB.rawQuery("SELECT InstanceId FROM FormInstance WHERE dispatchId=? and UserId=?", new String[]{dispatchId, String.valueOf(userId)});
            // Only the first matching instance is used; null means none was found or the query
            // failed.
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

    public String getFormDispatchRefInProgressInstanceId(String refId, int userId)
    {
        Cursor c = null;
        try
        {
            c = sqlDB.rawQuery("SELECT InstanceId FROM FormInstance WHERE RefName=? and UserId=?", new String[]{refId, String.valueOf(userId)});
            // Only the first match by reference name is used; null on no match or error.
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
        // Zero stands for no matching dispatch or a failed query.
        return 0;
    }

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
            // Example: a 2,500,000 size reads at positions 1, 1000001 and 2000001, three queries,
            // the last returning the remaining 500,000 characters.
            int bufferSize = 1000000;   // chunk size in characters
            String sql = "";
            boolean formDefExceedsBufferSize = false;

            long formDispatchSize = getFormDispatchSize(Integer.toString(dispatchId));

            // Definitions at or below one chunk take the single-query path below.
            if (formDispatchSize > bufferSize)
            {
                formDefExceedsBufferSize = true;
                // SQLite substr positions start at 1
                for (long position = 1; position <= formDispatchSize; position += bufferSize )
                {
                    sql = new StringBuilder().append("SELECT substr(FormDef,")
                            .append(position)
                            .append(",")
                            .append(bufferSize)
                            .append(") as FormDef FROM FormDispatch WHERE DispatchId=? and UserId=?")
                            .toString();

                    // The one cursor variable is reused for every chunk, so the previous cursor
                    // must be closed before it is replaced.
                    if (c != null)
                    {
                        c.close();
                    }
                    c = sqlDB.rawQuery(sql, new String[]{ Integer.toString(dispatchId), Integer.toString(userId) } );
                    // A chunk is appended only when exactly one row matches; otherwise that piece
                    // is skipped and the joined text will not parse.
                    if (c.getCount() == 1)
                    {
                        c.moveToFirst();
                        sb.append(c.getString(c.getColumnIndex("FormDef")));
                    }
                }
                if (sb.length() > 0)
                {
                    JSONObject json = new JSONObject(sb.toString());
                    form = new Form(json);
                }
            }
            else
            {
                // Exactly one matching row is required; none or several leave the result null.
                c = sqlDB.rawQuery("SELECT * FROM FormDispatch WHERE DispatchId=? and UserId=?", new String[]{ Integer.toString(dispatchId), Integer.toString(userId) } );
                if (c.getCount() == 1)
                {
                    c.moveToFirst();
                    formdef = c.getString(c.getColumnIndex("FormDef"));
                    boolean isGroupDispatch = c.getInt(c.getColumnIndex("IsGroupDispatch")) > 0;
                    String userGroupUniqueId = c.getString(c.getColumnIndex("UserGroupUniqueId"));
                    String workflowStatus = c.getString(c.getColumnIndex("WorkflowStatus"));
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

            // The chunked query selects only FormDef, so the group, group id and workflow fields
            // are fetched in a second query once the form has parsed.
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
        // Null when the dispatch is not found for the current user, the definition is null, or
        // parsing fails; errors are logged, not thrown.
        return form;
    }

    public FormStatus getFormStatusByRefId(String refId)
    {
        Cursor c = null;
        try
        {
            c = sqlDB.rawQuery("SELECT FormStatus FROM FormInstance WHERE RefId=?", new String[]{refId});
            // Zero or more than one instance with this reference id returns null, as does any
            // error, which is swallowed.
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

}
