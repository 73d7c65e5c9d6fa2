package com.welteren.gcd10000.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.FileVO;

/**
 * Opens the local database; its tables are t_device (DeviceVO) and t_file_info (FileVO), made
 * again from the beans on a new version.
 */
public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DeviceDao.initInstance().getCreateTableString(DeviceVO.class));
		db.execSQL(FileInfoDao.initInstance().getCreateTableString(FileVO.class));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(DeviceDao.initInstance().getDeleteTableString());
		db.execSQL(FileInfoDao.initInstance().getDeleteTableString());
		onCreate(db);
	}
}
