/*
 * Creates the single msgids table, version 1, with an autoincrement id plus non-null package-name
 * and message-id text columns; any upgrade drops the table and rebuilds it empty, losing the
 * stored ids.
 */
package com.wellevik.lib.mqtt;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.wellevik.lib.util.PLog;

class MsgIdDbHelper extends SQLiteOpenHelper
{
	
	public MsgIdDbHelper(Context context) 
	{
		super(context, MsgIdStore.DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		PLog.d("MsgIdDbHelper::onCreate()");		
		db.execSQL("CREATE TABLE " + MsgIdStore.TABLE_NAME + " ( " + 
				BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				MsgIdStore.COLUMN_NAME_PACKAGE + " TEXT NOT NULL, " +
				MsgIdStore.COLUMN_NAME_ID + " TEXT NOT NULL);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		PLog.d("MsgIdDbHelper::onUpgrade()");		
		// Dropping first lets the plain CREATE TABLE in onCreate run without clashing with the old
		// table.
		db.execSQL("DROP TABLE IF EXISTS " + MsgIdStore.TABLE_NAME);
		onCreate(db);
	}

}
