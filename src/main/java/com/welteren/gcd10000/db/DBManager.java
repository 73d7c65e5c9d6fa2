/*
 * Static entry points for device and file records. Each method opens its own database through
 * DBHelper with DataBaseName and DataBaseVersion, runs one DeviceDao or FileInfoDao call on the
 * writable connection and closes it before returning. All methods are synchronized static, so
 * calls from different threads take turns on the class lock. Failures inside the DAOs are logged
 * there, so callers get 0, an empty list or nothing instead of an exception.
 */
package com.welteren.gcd10000.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.FileVO;

import java.util.List;

public class DBManager {
	public static final String TAG = "P6SData";
	// 数据库版本号
	public static final int DataBaseVersion = 4;
	public static final String DataBaseName = "P6SDatabase.db";

	// 添加单个设备
	public synchronized static long addDevice(Context context,
			DeviceVO deviceVO) {
		DBHelper dbHelper = new DBHelper(context, DataBaseName, null,
				DataBaseVersion);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		DeviceDao deviceDao = new DeviceDao(db);
		long id = deviceDao.insert(deviceVO);
		db.close();
		return id;
	}

	// 更新单个设备
	public synchronized static long updateDevice(Context context,
			DeviceVO deviceVO) {
		DBHelper dbHelper = new DBHelper(context, DataBaseName, null,
				DataBaseVersion);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		DeviceDao deviceDao = new DeviceDao(db);
		// The filter is built from deviceVO's userId and did. Fields of deviceVO that are empty or
		// an Integer -1 are not written, so the stored values stay.
		DeviceVO deviceVOTerms = new DeviceVO(deviceVO.getUserId(),deviceVO.getDid());
		long id = deviceDao.update(deviceVO, deviceVOTerms);
		db.close();
		return id;
	}

	public synchronized static List<DeviceVO> findDevices(Context context, DeviceVO vo) {
		DBHelper dbHelper = new DBHelper(context, DataBaseName, null, DataBaseVersion);
		// The connection is opened writable even for this read; the method returns at most the
		// first 100 matches.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		DeviceDao deviceDao = new DeviceDao(db);
		List<DeviceVO> listDeviceVO = deviceDao.findBatch(vo, 0, 100);
		db.close();
		return listDeviceVO;
	}

	/**
	 * The parameter named userId is a whole DeviceVO filter, and any filled field narrows the
	 * match.
	 */
	public synchronized static List<DeviceVO> findBatchDevices(Context context, DeviceVO userId, Integer start, Integer limit) {
		DBHelper dbHelper = new DBHelper(context, DataBaseName, null, DataBaseVersion);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		DeviceDao deviceDao = new DeviceDao(db);
		List<DeviceVO> listDeviceVO = deviceDao.findBatch(userId, start, limit);
		db.close();
		return listDeviceVO;
	}

	// 删除设备
	public synchronized static void deleteDevices(Context context, DeviceVO voTerms) {

		DBHelper dbHelper = new DBHelper(context, DataBaseName, null, DataBaseVersion);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		DeviceDao deviceDao = new DeviceDao(db);
		// The count of removed rows is discarded; an empty filter deletes nothing.
		deviceDao.delete(voTerms);
		db.close();
	}
	
	public synchronized static void addFileInfo(Context context, FileVO fileVO) {

		DBHelper dbHelper = new DBHelper(context, DataBaseName, null,
				DataBaseVersion);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		FileInfoDao fileInfoDao = new FileInfoDao(db);
		fileInfoDao.insert(fileVO);
		db.close();
	}
	
	public synchronized static void deleteFileInfo(Context context, FileVO voTerms) {

		DBHelper dbHelper = new DBHelper(context, DataBaseName, null,
				DataBaseVersion);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		FileInfoDao fileInfoDao = new FileInfoDao(db);
		fileInfoDao.delete(voTerms);
		db.close();
	}

	public synchronized static List<FileVO> findBatchFileInfo(Context context, FileVO fileVO, Integer start, Integer limit) {
		DBHelper dbHelper = new DBHelper(context, DataBaseName, null, DataBaseVersion);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		FileInfoDao fileInfoDao = new FileInfoDao(db);
		List<FileVO> fileVOList = fileInfoDao.findBatch(fileVO, start, limit);
		db.close();
		return fileVOList;
	}
}
