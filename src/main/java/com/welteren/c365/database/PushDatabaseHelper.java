/*
 * Opens a local SQLite file with one push table that stores a device ID, nickname, channel number,
 * alarm type and time under an auto-increment ID. onCreate runs only when the file is first
 * created, so edits to CREATE_PUSH do not reach databases already created at version 1.
 */
package com.welteren.c365.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PushDatabaseHelper extends SQLiteOpenHelper {
    
    /**
     * Database file name.
     */
    final private static String DB_FILE = "IOTCamViewer_push.db";
    
	/**
	 * Version
	 */
	final private static int DB_VERSION = 1;
	
	public static final String CREATE_PUSH = 
			"create table push ("
			+ "ID integer primary key autoincrement, "
			+ "DID text, "
			+ "NICKNAME text, "
			+ "CHANNELNO integer, "
			+ "ALARMTYPE text, "
			+ "TIME text)";
	
	
	public PushDatabaseHelper(Context context) {
		super(context, DB_FILE, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try{
			db.execSQL(CREATE_PUSH);  
		}catch(Exception e) {
			
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
