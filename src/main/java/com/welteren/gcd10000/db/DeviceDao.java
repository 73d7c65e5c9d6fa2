/*
 * Binds BasicDao to the t_device table for DeviceVO beans. initInstance lazily creates one shared
 * instance without a database, which can still build the create and drop table strings.
 */
package com.welteren.gcd10000.db;

import android.database.sqlite.SQLiteDatabase;

import com.welteren.gcd10000.entity.DeviceVO;

public class DeviceDao extends BasicDao<DeviceVO> {

	private static final String TAG = DeviceDao.class.getSimpleName();

	private SQLiteDatabase sqlite;

	public static final String TABLE_NAME = "t_device";

	public DeviceDao() {
		super(TABLE_NAME);
	}

	public DeviceDao(SQLiteDatabase sqlite) {
		super(sqlite, TABLE_NAME);
		this.sqlite = sqlite;
	}
	public static  DeviceDao initInstance() {
		if (deviceDao==null) {
            deviceDao = new DeviceDao();
        }
        return deviceDao;
	}
	private static DeviceDao deviceDao;

}
