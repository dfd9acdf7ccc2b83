/*
 * Wraps a writable SQLite database that holds meeting reminders in the table confreminds,
 * converting between its rows and MeetingMessageBean objects. The constructor opens the database
 * once, and every later query, insert, update and delete reuses that handle until Close releases
 * it, so Close must be called last. Lookups, updates and deletes match on conferenceId rather than
 * id, so they act on every row that shares a conference.
 */
package com.syvovio.camp.product.meeting.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syvovio.camp.product.meeting.bean.MeetingMessageBean;

import java.util.ArrayList;
import java.util.List;

public class DataHelper {
	
	private static String DB_NAME = "meetingremind.db"; 
	private static int DB_VERSION = 1; 
	
	private SqliteHelper dbHelper; 
	private SQLiteDatabase db; 
	
	public DataHelper(Context context) {  

		dbHelper = new SqliteHelper(context, DB_NAME, null, DB_VERSION);   
		    
		// Opened once here; every other method reuses this handle.
		db = dbHelper.getWritableDatabase();  
    }  

	public void Close()
	{
		   db.close();    
		   dbHelper.close();
	}
	
	
	public List<MeetingMessageBean> GetMessageList()   
	{         
		List<MeetingMessageBean> lRet = new ArrayList<MeetingMessageBean>(); 
		Cursor cursor = db.query("confreminds", null, null, null, null, null, null);   
		cursor.moveToFirst();             
		while (!cursor.isAfterLast()) 
		{     
			// Columns are read by position 0 to 5 (id, conferenceId, conferenceName, messageTime,
			// timeDistance, userId). A null in column 1 ends the scan, so rows after it are not
			// returned either.
			String bean1 = cursor.getString(1);
			if(bean1 == null)
				break;
			MeetingMessageBean bean = new MeetingMessageBean();
			bean.setId(cursor.getString(0));
			bean.setConferenceId(cursor.getString(1));
			bean.setConferenceName(cursor.getString(2));
			bean.setMessageTime(cursor.getLong(3));
			bean.setTimeDistance(cursor.getString(4));
			bean.setUserId(cursor.getString(5));
			lRet.add(bean);
			cursor.moveToNext();
		}
		cursor.close();     
		return lRet;  
	}
	
	public Boolean HaveMeetingMessageBean(String id)
	{
		Boolean ret = false;

		Cursor cursor = db.query("confreminds", null, "conferenceId=?", new String[]{id}, null, null, null); 
		// True when at least one row has this conferenceId; the argument is compared with
		// conferenceId, not id.
		Boolean iret = cursor.moveToFirst();
		Log.e("HaveMeetingMessageBean", iret.toString());
		cursor.close();     
		return iret;  	
	}
	
	public int UpdateMeetingMessageBean(MeetingMessageBean bean)
	{

		ContentValues value = new ContentValues(); 
		value.put("conferenceId", bean.getConferenceId());  
		value.put("conferenceName", bean.getConferenceName());
		value.put("messageTime", bean.getMessageTime());
		value.put("timeDistance", bean.getTimeDistance());
		value.put("userId", bean.getUserId());

		// Returns the number of rows changed, which is 0 when no row has this conferenceId; the id
		// column is never written.
		int iret = db.update("confreminds", value, "conferenceId=?", new String[]{String.valueOf(bean.getConferenceId())});
		
		Log.e("UpdateMeetingMessageBean", "" + iret);
		return iret;
	}
	
	public Long SaveMeetingMessageBean(MeetingMessageBean bean)
	{

		ContentValues value = new ContentValues(); 
		value.put("conferenceId", bean.getConferenceId());  
		value.put("conferenceName", bean.getConferenceName());
		value.put("messageTime", bean.getMessageTime());
		value.put("timeDistance", bean.getTimeDistance());
		value.put("userId", bean.getUserId());

		// Returns the new row id, or -1 if the insert fails.
		Long iret = db.insert("confreminds", "id", value);
		
		Log.e("SaveMeetingMessageBean", "" + iret);
		
		return iret;
	}
	
	public int DelMeetingMessageBean(String id)
	{

		// Returns how many rows with this conferenceId were removed.
		int iret = db.delete("confreminds", "conferenceId=?", new String[]{id});
		
		Log.e("DelMeetingMessageBean", "" + iret);
		return iret;
	}
}
