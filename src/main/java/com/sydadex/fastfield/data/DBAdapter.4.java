package com.sydadex.fastfield.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.fieldmodels.LibraryGroup;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.utility.BCrypt;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import org.json.JSONException;
import org.json.JSONObject;

public class DBAdapter {
	/**
	 * Static, so every DBAdapter instance uses this one handle, and it has to be open before any
	 * method here is called.
	 */
	private static SQLiteDatabase sqlDB;

	
	// FormInstance Methods
	// ********************************
	public Boolean formInstanceUpdate(Form form, FormStatus formStatus, int accountId, int userId, String jsonStr)
	{
		try
		{
			ContentValues cvUpdate = new ContentValues();
			cvUpdate.put("FormName", form.getFormName());
			// A blank jsonStr leaves the stored FormDef as it is, and the rest of the row is still
			// updated.
			if(!Utilities.stringIsBlank(jsonStr))
			{
				cvUpdate.put("FormDef", jsonStr);
			}
			else
			{
				Utilities.logError("DBAdapter", "formInstanceUpdate Something bad happened during json serialization");
			}
			
			// On an anonymous dispatch launch the row is stored under UserId 0, and the launch
			// token goes into RefId.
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
			// Returns false when no row has both this InstanceId and this userId, as well as on
			// any exception.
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
		// Returns an empty list, not null, when nothing matches or the query fails.
		ArrayList<FormSimple> arSimpleForms = new ArrayList<FormSimple>();
		Cursor cursor = null;
		try{
			String sQuery = "SELECT FormId, FormName, DatePublished, Version, FormThumbnailFileName FROM FormLibrary WHERE UserID=? AND AccountId=? ORDER BY FormName ASC";
			cursor = sqlDB.rawQuery(sQuery, new String[]{ String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId()) });
		

			while (cursor.moveToNext())
			{	
				FormSimple form = new FormSimple();
				form.setAccountId(GlobalState.getInstance().getCurrentUserId());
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
			ArrayList<FormSimple> arSimpleForms = new ArrayList<FormSimple>();
			Cursor cursor = null;
			try{
				String sQuery = "SELECT F.FormId, F.FormName, F.DatePublished, F.Version, F.FormThumbnailFileName FROM FormLibrary F, FormLibraryForms L "
						+ " WHERE L.formLibraryId=? and L.FormId=F.FormId and UserId=? and AccountId=? ORDER BY FormName ASC";
				cursor = sqlDB.rawQuery(sQuery, new String[]{ String.valueOf(formLibraryId), String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId()) });
			

				while (cursor.moveToNext())
				{	
					FormSimple form = new FormSimple();
					form.setAccountId(GlobalState.getInstance().getCurrentUserId());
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
		ArrayList<LibraryGroup> libraryList = new ArrayList<LibraryGroup>();
		Cursor cursor = null;
		try{
			// Groups stored with AccountId 0 are listed for every account of the user.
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
	
	
	public ArrayList<FormSimple> formLibrarySimpleList(String filterString){
		ArrayList<FormSimple> arSimpleForms = new ArrayList<FormSimple>();
		Cursor cursor = null;
		try{
			// The filter is wrapped in % on both sides for a substring match on FormName or
			// RefName. SQLite LIKE ignores case only for ASCII letters, and any % or _ inside the
			// filter also acts as a wildcard.
			String sQuery = "SELECT FormId, FormName, DatePublished, Version, FormThumbnailFileName FROM FormLibrary WHERE UserID=? AND AccountId=? AND (FormName Like ? OR RefName Like ?) ORDER BY FormName ASC";
			cursor = sqlDB.rawQuery(sQuery, new String[]{ String.valueOf(GlobalState.getInstance().getCurrentUserId()), String.valueOf(GlobalState.getInstance().getCurrentAccountId()), "%" + filterString + "%", "%" + filterString + "%" });
		

			while (cursor.moveToNext())
			{	
				FormSimple form = new FormSimple();
				form.setAccountId(GlobalState.getInstance().getCurrentUserId());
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
	
	/**
	 * Returns null when no single row matches formId and userId, or when the stored definition is
	 * not valid JSON. Both kinds of error are logged, not thrown.
	 */
	public Form formLibraryGet(int formId, int userId){
		Form form = null;
		Cursor cursor=null;
		String jsonStr = "";
		try
		{
			
			try{
				long size = getFormSizeFromLibrary(formId, userId);
				
				// Above this size the definition is read in pieces rather than in one getString.
				// The threshold matches the 1,000,000-character limit in formLibraryAdd, above
				// which whitespace outside quotes is stripped before storing.
				if(size > 1000000L)
				{
					// Large definitions are read in chunks of 1000000 characters
					StringBuilder sb = new StringBuilder();
					
					long sqlSize = 1;
					String formGuid = null;
					// Text offsets in SQLite substr are 1-based, so reading starts at 1 and each
					// pass takes the next 1,000,000 characters. A size of 2,500,000 reads from 1,
					// 1,000,001 and 2,000,001, giving three chunks.
					while(size >= sqlSize)
					{
						
						String formQuery = "SELECT substr(FormDef"
								+ "," + sqlSize 
								+ ",1000000) as FormDef, FormGuid"
								+ " FROM FormLibrary"
								+ " WHERE FormId=? AND UserId = ?";
						
						// Each pass opens a new cursor, so the previous one is closed here and
						// only the last one is left for the finally block.
						if (cursor != null)
							cursor.close();
						cursor = sqlDB.rawQuery(formQuery, new String[]{ String.valueOf(formId), String.valueOf(userId), });	
						// When no single row matches, this chunk is skipped and the loop still
						// advances to the next offset.
						if(cursor.getCount() == 1)
						{
							cursor.moveToFirst();									
							sb.append(cursor.getString(cursor.getColumnIndex("FormDef")));
							// FormGuid is taken from the first row where it is not null and is
							// then kept for the rest of the chunks.
							if(formGuid == null && !cursor.isNull(cursor.getColumnIndex("FormGuid")))
								formGuid = cursor.getString(cursor.getColumnIndex("FormGuid"));
						}
						
						sqlSize = sqlSize + 1000000L;
					}
					
					JSONObject fObj = new JSONObject(sb.toString());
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

					if(cursor.getCount() == 1)
					{
						cursor.moveToFirst();
						jsonStr = cursor.getString(cursor.getColumnIndex("FormDef"));
						JSONObject fObj = new JSONObject(jsonStr);
						if(!cursor.isNull(cursor.getColumnIndex("FormGuid")))
							fObj.put("formGuid", cursor.getString(cursor.getColumnIndex("FormGuid")));
						
						form = new Form(fObj);
						form.setSize(jsonStr.length());
					}
				}
								
				
			}
			catch(JSONException ex)
			{
				Utilities.logException(ex);
				// In the chunked path jsonStr is never assigned, so this log shows an empty
				// definition.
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
			if(formdefString.length() > 1000000)
			{
				formdefString = Utilities.removeUnquotedWhiteSpaces(formdefString);
			}
			cvInsert.put("FormDef", formdefString);					
			cvInsert.put("Version", form.getVersion());
			cvInsert.put("AccountId", GlobalState.getInstance().getCurrentAccountId());
			cvInsert.put("FormThumbnailFileName", form.getFormThumbnail());						
			// A date that fails to parse is only logged. The insert still goes ahead, without
			// DatePublished.
			try
			{
				String updatedAt = form.getUpdatedAt();
				if(!Utilities.stringIsBlank(updatedAt))
				{
					// The ISO 8601 value is stored in the same "yyyy-MM-dd HH:mm:ss" form used for
					// DateUpdated. A blank value falls back to the current time.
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
	
			long insertId = sqlDB.insert("FormLibrary", null, cvInsert); 	
			
			// SQLiteDatabase.insert returns -1 on failure, which is reported here as false.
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
    

	/**
	 * Returns false when the current user had no library rows. This method and the other delete
	 * methods have no try, so database exceptions reach the caller.
	 */
	public Boolean formLibraryDeleteAll() 
	{		
		if(sqlDB.delete("FormLibrary", "UserId=?", new String[]{ String.valueOf(GlobalState.getInstance().getCurrentUserId())}) > 0)
			return true;
		else
			return false;
	}
	

	public Boolean formLibraryDelete(int formId) 
	{		
		if(sqlDB.delete("FormLibrary", "FormId=? AND UserId=?", new String[]{ String.valueOf(formId), String.valueOf(GlobalState.getInstance().getCurrentUserId())}) > 0)
			return true;
		else
			return false;
	}
	
	private Boolean userDelete(int userId)
	{
		if(sqlDB.delete("User", "UserId=?", new String[]{String.valueOf(userId)}) > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns null for an unknown user, a wrong password or a database error. The caller cannot
	 * tell these cases apart.
	 */
	public AuthenticateResult userLogin(String userName, String clearPwd) 
	{
		Cursor cursor=null;
		AuthenticateResult loginResult = null;
		try
		{
			//Check if user exists in local db
			cursor = sqlDB.rawQuery("SELECT * FROM User WHERE UserName = ? ORDER BY LastLoginDate DESC", new String[]{userName});
			
			if(cursor.getCount() >= 1)
			{
				cursor.moveToFirst();
				int userId = cursor.getInt(cursor.getColumnIndex("UserId"));
				String sqlPwd = cursor.getString(cursor.getColumnIndex("Password"));
				// Surrounding whitespace in the typed password is removed before it is compared
				// with the stored BCrypt hash.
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


}
