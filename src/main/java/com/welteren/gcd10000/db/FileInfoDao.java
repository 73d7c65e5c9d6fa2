/*
 * Binds BasicDao to the t_file_info table for FileVO beans. initInstance lazily creates one shared
 * instance with no database, which can still build the create and drop table strings.
 */
package com.welteren.gcd10000.db;

import android.database.sqlite.SQLiteDatabase;

import com.welteren.gcd10000.entity.FileVO;

public class FileInfoDao extends BasicDao<FileVO> {

	private static final String TAG = FileInfoDao.class.getSimpleName();

	private SQLiteDatabase sqlite;

	public static final String TABLE_NAME = "t_file_info";

	public FileInfoDao() {
		super(TABLE_NAME);
	}

	public FileInfoDao(SQLiteDatabase sqlite) {
		super(sqlite, TABLE_NAME);
		this.sqlite = sqlite;
	}

	public static FileInfoDao initInstance() {
		if (fileInfoDao==null) {
            fileInfoDao = new FileInfoDao();
        }
        return fileInfoDao;
	}
	private static FileInfoDao fileInfoDao;

}
