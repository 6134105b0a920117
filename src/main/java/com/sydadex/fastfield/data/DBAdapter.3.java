package com.sydadex.fastfield.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All queries run on the one static sqlDB, shared by every DBAdapter instance. The size helpers
 * return 0 when no row matches or the query throws, so callers cannot tell a missing row from an
 * empty FormDef.
 */
public class DBAdapter {
    private static SQLiteDatabase sqlDB;

    private int getFormDispatchSize(String key){
        int size = 0;
        Cursor cursor = null;
        try {
            // The size is scoped to the current user and account, unlike the InstanceId and RefId
            // lookups below.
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

    public int getFormVersionFromLibrary(int formId, int currentUserId){
        int version = 0;
        Cursor cursor = null;
        try {
            String sql = "SELECT Version FROM FormLibrary WHERE formId=? and UserId=?";
            cursor = sqlDB.rawQuery(sql,new String[]{String.valueOf(formId), String.valueOf(currentUserId)});
            // Returns 0 when no library row exists for this form and user, or when the query
            // fails.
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

    public Form formInstanceGet(String formInstanceId){
        Form result = null;
        Cursor cursor = null;
        String formJSonString = "";
        try {
            long formSize = getFormSize(formInstanceId);
            // Forms up to this many characters are read in one query. Larger ones are read in
            // slices of this size, which matches the 1000000 limit in formInstanceAdd.
            int maxQuerySize = 1000000;
            // SQLite substr is 1-based, so the first slice starts at 1, not 0.
            long offset = 1;
            if(formSize > maxQuerySize){
                // Large form definitions are read in chunks of maxQuerySize characters
                StringBuilder sb = new StringBuilder();
                String sql;


                // For formSize 2500000, the slices start at 1, 1000001 and 2000001. That is three
                // queries, and the loop stops once offset reaches 3000001.
                while(formSize >= offset){
                    sql = "SELECT substr(FormDef," + offset + "," + maxQuerySize + ") as FormDef FROM FormInstance WHERE InstanceId=? AND UserId=?";
                    cursor = sqlDB.rawQuery(sql,
                            new String[]{formInstanceId, String.valueOf(GlobalState.getInstance().getCurrentUserId())});
                    // A slice whose query returns no row, or more than one, is skipped. The join
                    // then comes out short rather than failing.
                    if (cursor.getCount() == 1) {
                        cursor.moveToFirst();
                        formJSonString = cursor.getString(cursor.getColumnIndex("FormDef"));
                        sb.append(formJSonString);
                    }
                    offset = offset + maxQuerySize;
                }

                // An assembled string of 7 characters or fewer is treated as no form, and null is
                // returned.
                if(sb.length() > 7) {
                    formJSonString = sb.toString();
                } else
                    return null;
            } else {
                // Zero matching rows or several matching rows both make this method return null.
                // The same is true when formSize is 0 because the size lookup found nothing.
                cursor = sqlDB.rawQuery("SELECT * FROM FormInstance WHERE InstanceId=? AND UserId=?",
                        new String[]{formInstanceId, String.valueOf(GlobalState.getInstance().getCurrentUserId())});
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    formJSonString = cursor.getString(cursor.getColumnIndex("FormDef"));
                } else
                    return null;
            }

            if(formJSonString != null) {
                // Bare Infinity values are rewritten to 0.0 before parsing. Only the ":Infinity,"
                // form is matched, so an Infinity right before a closing brace is left as it is.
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

    public Form getAnonDispatchForm(String launchToken) {
        Form result = null;
        Cursor cursor = null;
        String formJSonString = "";

        try {
            // Anonymous dispatch rows are found by RefId, the launch token that formInstanceAdd
            // stores. They are not scoped by user.
            long formSize = getFormSizeAnon(launchToken);
            int maxQuerySize = 1000000;
            long offset = 1;
            // The chunked read follows the same rules as formInstanceGet: 1-based offsets, slices
            // with a row count other than 1 skipped, and 7 characters or fewer returning null.
            if(formSize > maxQuerySize){
                // Large form definitions are read in chunks of maxQuerySize characters
                StringBuilder sb = new StringBuilder();

                while(formSize >= offset) {
                    String sql = "SELECT substr(FormDef," + offset + "," + maxQuerySize + ") as FormDef FROM FormInstance WHERE RefId=?";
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

    /**
     * This returns the raw FormDef text without the Infinity rewrite or the length check. It gives
     * "" when no row matches or on any error.
     */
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

    public Boolean formInstanceAdd(Form form, int accountId, int userId){
        return formInstanceAdd(form, FormStatus.IN_PROGRESS, accountId, userId, null);
    }

    public Boolean formInstanceAdd(Form form, int accountId, int userId, String formDef){
        return formInstanceAdd(form, FormStatus.IN_PROGRESS, accountId, userId, formDef);
    }

    public Boolean formInstanceAdd(Form form, FormStatus formStatus, int accountId, int userId)  {
        return formInstanceAdd(form, formStatus, accountId, userId, null);
    }

    /**
     * The overloads without a status default to IN_PROGRESS, and the ones without formDef pass
     * null, so the form serializes itself.
     */
    public Boolean formInstanceAdd(Form form, FormStatus formStatus, int accountId, int userId, String formDef)  {
        Boolean result = false;
        try {
            ContentValues cv = new ContentValues();
            cv.put("InstanceId", form.getSubmissionId());
            // During an anonymous dispatch launch, the row gets UserId 0 and the launch token as
            // RefId, which is what getAnonDispatchForm searches on.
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

            // A supplied formDef takes precedence over serializing the form. If it is blank,
            // FormDef is left out of the row and only an error is logged.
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
            // Dates are stored in this local-time text format. DueDate arrives as ISO 8601 and is
            // reformatted into the same pattern.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            cv.put("Version", form.getVersion());
            cv.put("FormStatus", formStatus.getStatusCode());
            cv.put("DateCreated", sdf.format(new Date()));
            cv.put("DateUpdated", sdf.format(new Date()));
            cv.put("FormThumbnailFileName", form.getFormThumbnail());
            cv.put("DispatchId", form.getDispatchId());
            cv.put("AccountId", accountId);

            cv.put("DisplayMask", form.getDisplayMaskValue());

            if(!Utilities.stringIsBlank(form.getDueDate()))
                cv.put("DueDate", sdf.format(Utilities.parse8601DateString(form.getDueDate()).getTime()));

            cv.put("FormGuid", form.getFormGuid());
            // Latitude, Longitude and LocationAddress are written only when the form has a
            // location. Otherwise those columns stay unset.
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

            // insert returns -1 on failure, so only a positive row id counts as success.
            result = sqlDB.insert("FormInstance", null, cv) > 0;
        } catch (Exception e){
            Utilities.logException(e);
            Utilities.logError("DBAdapter", String.format("formInstanceAdd exception: %s", e.getMessage()));
            result = false;
        }
        return result;
    }

    public Boolean formInstanceDelete(String id){
        // This deletes only rows owned by the current user. Anonymous rows stored with UserId 0
        // match only when the current user id is 0. Unlike the other methods, exceptions are not
        // caught here.
        return sqlDB.delete("FormInstance", "InstanceId=? AND UserId=?", new String[]{id, String.valueOf(GlobalState.getInstance().getCurrentUserId())}) > 0;
    }

    public Boolean formInstanceUpdate(Form form, FormStatus formStatus, int accountId, int userId) {
        // The form is serialized here and passed on as the FormDef text to store.
        return formInstanceUpdate(form, formStatus, accountId, userId, form.formToJSonString());
    }

}
