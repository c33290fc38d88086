/*
 * Persists one message id per package name in the msgids table through MsgIdDbHelper. setMessageId
 * upserts by calling exist and then update or insert; getMessageId reads through get. exist and
 * get fetch every row and compare package names in Java rather than filtering in the query.
 * getLastMessageId reads all ids, takes the trailing 18 characters of any id longer than 20 as a
 * time value, and returns the id with the largest one via the descending order of MsgOrders.
 */
package com.wellevik.lib.mqtt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wellevik.lib.util.PLog;
import com.wellevik.lib.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class MsgIdStore 
{
	private MsgIdDbHelper mMsgIdDbHelper;
	public static final String DATABASE_NAME = "msgid.db";
	protected static final String TABLE_NAME = "msgids";
	protected static final String COLUMN_NAME_PACKAGE = "PACKAGE_NAME";
	protected static final String COLUMN_NAME_ID = "ID_NAME";
	
	/**
	 * Positions follow the columns array passed to each query, package first, not the table order
	 * where _ID comes first.
	 */
	private static final int COLUMN_INDEX_PACKAGE = 0;
	private static final int COLUMN_INDEX_ID      = 1;
	
	public MsgIdStore(Context context)
	{
		PLog.d("MsgIdStore::MsgIdStore()");
		
		createDatabase(context);
	}

	public void createDatabase(Context context) 
	{
		PLog.d("MsgIdStore::" + "createDatabase()");
		
		mMsgIdDbHelper = new MsgIdDbHelper(context);
		// Opening the writable database here runs onCreate or onUpgrade at construction rather
		// than on the first read or write.
		mMsgIdDbHelper.getWritableDatabase();
	}
	
	public void setMessageId(String pkgName, String messageId)
	{
		PLog.d("MsgIdStore::" + "setMessageId(" + pkgName + ", " + messageId + ")");
		
		// Failures are printed and swallowed, so a failed store leaves the old id, or no row, with
		// no signal to the caller.
		try
		{
			boolean ret = exist(pkgName);
			if(ret)
				update(pkgName, messageId);
			else
				insert(pkgName, messageId);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public String getMessageId(String pkgName)
	{
		PLog.d("MsgIdStore::" + "getMessageId(" + pkgName + ")");
		
		// Empty string covers both a package with no row and a query failure.
		String messageId = "";
		
		try
		{
			messageId = get(pkgName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return messageId;
	}
	
	public String getLastMessageId() throws Exception
	{
		PLog.d("MsgIdStore::" + "getLastMessageId()");		
		
		SQLiteDatabase db = mMsgIdDbHelper.getWritableDatabase();
		String[] columns = { COLUMN_NAME_PACKAGE, COLUMN_NAME_ID };
		Cursor cursor = db.query(TABLE_NAME, columns, 
				null, null, null, null, null);
		
		if(cursor == null)
		{
			PLog.e("get: cursor is null");
			throw new Exception("getLastMessageId: db cursor is null");
		}
		
		String lastId = "";
		
		ArrayList <MsgOrders> msgOrders = new ArrayList<MsgOrders>();
		try
		{
			while(cursor.moveToNext())
			{
				String idName = cursor.getString(COLUMN_INDEX_ID);
				if(idName == null)
					continue;
				
				String timeStr;
				int len = idName.length();
				// Ids of 20 characters or fewer are skipped; in a longer id a tail that is not a
				// number makes parseLong throw, which aborts the whole scan with an exception
				// instead of skipping that row.
				if(len > 20)
				{
					timeStr = idName.substring(len - 18, len);
					PLog.d("getLatestMessageId: time > " + timeStr);
					MsgOrders msgOrd = new MsgOrders(idName, Long.parseLong(timeStr));
					msgOrders.add(msgOrd);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new Exception("getLastMessageId: db query exception");
		}
		finally
		{
			cursor.close();
		}
		
		if(msgOrders.size() > 0)
		{
			// MsgOrders compares in reverse, so index 0 holds the largest time; ties keep row
			// order because Collections.sort is stable.
			Collections.sort(msgOrders);
			lastId = msgOrders.get(0).mId;
		}
		
		return lastId;
	}

	private boolean insert(String pkgName, String messageId) throws Exception 
	{
		PLog.d("MsgIdStore::insert(" + pkgName + "," + messageId + ")");
		
		SQLiteDatabase db = mMsgIdDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Nulls are stored as empty strings because both columns are NOT NULL.
		String name = (pkgName == null)? "":pkgName; 
		String id = (messageId == null)? "":messageId; 
		values.put(COLUMN_NAME_PACKAGE, name);
		values.put(COLUMN_NAME_ID, id);
		
		long rowId = db.insert(TABLE_NAME, null, values);
		// SQLiteDatabase.insert returns -1 on failure, which becomes an exception here.
		if(rowId <= -1)
			throw new Exception("SQLiteDatabase::insert() fail.");
		else
			return true;
	}

	public void delete(String pkgName) throws Exception 
	{
		PLog.d("MsgIdStore::" + "delete(" + pkgName + ")");		
		
		SQLiteDatabase db = mMsgIdDbHelper.getWritableDatabase();
		
		String name = (pkgName == null)? "":pkgName; 
		String whereClause = COLUMN_NAME_PACKAGE + "=?";
		// Removes every row for the package; a package with no row is not an error, the count is
		// just 0.
		int count = db.delete(TABLE_NAME, whereClause, new String[] { name });
		if(count <= -1)
			throw new Exception("SQLiteDatabase::delete() fail.");
	}
	
	public void deleteAll() throws Exception 
	{
		PLog.d("MsgIdStore::" + "deleteAll()");		
		
		SQLiteDatabase db = mMsgIdDbHelper.getWritableDatabase();
		
		int count = db.delete(TABLE_NAME, null, null);
		if(count <= -1)
			throw new Exception("SQLiteDatabase::delete() fail.");
	}
	
	private boolean update(String pkgName, String messageId) throws Exception 
	{
		PLog.d("MsgIdStore::" + "update(" + pkgName + "," + messageId + ")");
		
		SQLiteDatabase db = mMsgIdDbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		String id = (messageId == null)? "":messageId; 
		values.put(COLUMN_NAME_ID, id);
		
		String values_where = COLUMN_NAME_PACKAGE + "=?";
		
		// A null package becomes the text "null" here, while insert and delete use an empty
		// string.
		int rowIdUp = db.update(TABLE_NAME, values, values_where, new String[] { String.valueOf(pkgName) });
		
		if(rowIdUp <= -1)
			throw new Exception("SQLiteDatabase::update() fail.");
		else
			return true;
	}
	
	private boolean exist(String pkgName) throws Exception 
	{
		SQLiteDatabase db = mMsgIdDbHelper.getWritableDatabase();
		String[] columns = { COLUMN_NAME_PACKAGE, COLUMN_NAME_ID };
		Cursor cursor = db.query(TABLE_NAME, columns, 
				null, null, null, null, null);
		
		if(cursor == null)
		{
			PLog.e("exist: cursor is null");
			throw new Exception("exist: db cursor is null");
		}
		
		boolean result = false;
		
		try
		{
			while(cursor.moveToNext())
			{
				String name = cursor.getString(COLUMN_INDEX_PACKAGE);
				if(name == null)
					continue;
				
				// equals never matches a null pkgName, so setMessageId with null inserts a new
				// empty-named row on each call.
				if(name.equals(pkgName))
				{
					result = true;
					break;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new Exception("exist: db query exception");
		}
		finally
		{
			cursor.close();
		}
		
		PLog.d("MsgIdStore::" + "exist(" + pkgName + ") return " + result);
		
		return result;
	}
	
	private String get(String pkgName) throws Exception
	{
		SQLiteDatabase db = mMsgIdDbHelper.getWritableDatabase();
		String[] columns = { COLUMN_NAME_PACKAGE, COLUMN_NAME_ID };
		Cursor cursor = db.query(TABLE_NAME, columns, 
				null, null, null, null, null);
		
		if(cursor == null)
		{
			PLog.e("get: cursor is null");
			throw new Exception("get: db cursor is null");
		}
		
		String result = "";
		
		try
		{
			// The first matching row wins and the loop stops there; no match leaves the empty
			// string.
			while(cursor.moveToNext())
			{
				String name = cursor.getString(COLUMN_INDEX_PACKAGE);
				if(name == null)
					continue;
				
				if(name.equals(pkgName))
				{
					result = cursor.getString(COLUMN_INDEX_ID);
					break;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new Exception("get: db query exception");
		}
		finally
		{
			cursor.close();
		}
		
		PLog.d("MsgIdStore::" + "get(" + pkgName + ") return " + result);
		
		return result;
	}
	
	public boolean deleteDatabaseFile()
	{
		boolean result = false;
		
		// Builds the path by hand from Util.THIS_APK_ID under /data/data instead of asking a
		// Context; returns false when the file is absent or cannot be deleted.
		String fileDirPath = "/data/data/" + Util.THIS_APK_ID + "/databases/";
		PLog.d("database file directory > " + fileDirPath);
		
		File databaseFile = new File(fileDirPath + DATABASE_NAME);
		if(databaseFile != null && databaseFile.exists())
			result = databaseFile.delete();
		
		PLog.d("MsgIdStore::" + "deleteDatabaseFile()" + " return " + result);
		
		return result;
	}
}
