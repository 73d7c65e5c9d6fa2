package com.welteren.c365.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welteren.c365.model.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices kept on the phone (table "device"). Rows are read back as DeviceInfo in the order
 * they were added, with status 0 until the device list checks them.
 */
public class DatabaseManager {

	private static final String DB_FILE = "c365_device.db";
	private static final int DB_VERSION = 1;

	public static final String TABLE_DEVICE = "device";

	private static final String CREATE_DEVICE =
			"create table if not exists " + TABLE_DEVICE + " ("
			+ "_id integer primary key autoincrement, "
			+ "dev_nickname text, "
			+ "dev_uid text, "
			+ "dev_name text, "
			+ "dev_pwd text, "
			+ "view_acc text, "
			+ "view_pwd text, "
			+ "event_notification integer, "
			+ "camera_channel integer)";

	private DatabaseHelper mHelper;

	/**
	 * Every call opens the database and closes it again; the class lock runs calls one at a time.
	 */
	public DatabaseManager(Context context) {
		mHelper = new DatabaseHelper(context.getApplicationContext());
	}

	/**
	 * Returns the new row id, or -1 when the insert failed.
	 */
	public long addDevice(String devNickname, String devUid, String devName, String devPwd,
			String viewAcc, String viewPwd, int eventNotification, int cameraChannel) {
		ContentValues values = new ContentValues();
		values.put("dev_nickname", devNickname);
		values.put("dev_uid", devUid);
		values.put("dev_name", devName);
		values.put("dev_pwd", devPwd);
		values.put("view_acc", viewAcc);
		values.put("view_pwd", viewPwd);
		values.put("event_notification", eventNotification);
		values.put("camera_channel", cameraChannel);
		synchronized (DatabaseManager.class) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			try {
				return db.insert(TABLE_DEVICE, null, values);
			} finally {
				db.close();
			}
		}
	}

	public List<DeviceInfo> getDevices() {
		List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
		synchronized (DatabaseManager.class) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			Cursor cursor = db.query(TABLE_DEVICE, new String[]{"_id", "dev_nickname", "dev_uid",
					"view_acc", "view_pwd", "event_notification", "camera_channel"},
					null, null, null, null, "_id");
			try {
				while (cursor.moveToNext()) {
					devices.add(new DeviceInfo(cursor.getLong(0), cursor.getString(1),
							cursor.getString(2), cursor.getString(3), cursor.getString(4), 0,
							cursor.getInt(5), cursor.getInt(6)));
				}
			} finally {
				cursor.close();
				db.close();
			}
		}
		return devices;
	}

	/**
	 * Updates the row with that id; returns the number of rows changed.
	 */
	public int updateDevice(long dbId, String devNickname, String devUid, String viewAcc,
			String viewPwd, int eventNotification, int cameraChannel) {
		ContentValues values = new ContentValues();
		values.put("dev_nickname", devNickname);
		values.put("dev_uid", devUid);
		values.put("view_acc", viewAcc);
		values.put("view_pwd", viewPwd);
		values.put("event_notification", eventNotification);
		values.put("camera_channel", cameraChannel);
		synchronized (DatabaseManager.class) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			try {
				return db.update(TABLE_DEVICE, values, "_id = ?", new String[]{String.valueOf(dbId)});
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Deletes every row with that DID; returns the number of rows deleted.
	 */
	public int removeDevice(String devUid) {
		synchronized (DatabaseManager.class) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			try {
				return db.delete(TABLE_DEVICE, "dev_uid = ?", new String[]{devUid});
			} finally {
				db.close();
			}
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DB_FILE, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_DEVICE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
