/*
 * Generic table access in which a bean instance serves both as the row to write and as the filter
 * to match. SQLHelper.convertMapByBean turns a bean into field-name/value pairs and skips empty
 * values and Integer -1, so only filled fields become columns or equality conditions joined by
 * and. Values are stored and bound as strings, and rows read back are rebuilt into the filter
 * bean's class by FieldUtils.convertBeanByMap. Each method logs and swallows exceptions, returning
 * 0, null or the list built so far. An empty filter makes update, delete, find and findBatch
 * return without touching the database.
 */
package com.welteren.gcd10000.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welteren.module.utils.FieldUtils;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BasicDao<T> {
	
	private static final String TAG = BasicDao.class.getSimpleName();
	/**
	 * Every data method uses this; the one-argument constructor leaves it null, so such an
	 * instance is meant only for getCreateTableString and getDeleteTableString.
	 */
	protected SQLiteDatabase sqlite;
	protected String tableName;

	private static final int START = 0;
	private static final int LIMIT = 10;

	public BasicDao(String tableName) {
		this.tableName = tableName;
	}

	public BasicDao(SQLiteDatabase sqlite, String tableName) {
		this.sqlite = sqlite;
		this.tableName = tableName;
	}

	public String getCreateTableString(Class<T> clazz) {
		Map<String, ColumnType> columnMap = SQLHelper.convertColumnByBean(clazz);
		return SQLHelper.formCreateTableSqlString(this.tableName, columnMap);
	}

	public String getDeleteTableString() {
		return SQLHelper.formDeleteTableSqlString(this.tableName);
	}

	/**
	 * Returns the new row ID, or 0 if the insert throws.
	 */
	public long insert(T vo) {
		long result = 0;
		try {
			ContentValues values = new ContentValues();
			Map<String, Object> map = SQLHelper.convertMapByBean(vo);
			Set<Map.Entry<String, Object>> entrySet = map.entrySet();
			for (Map.Entry<String, Object> en : entrySet) {
				String field = en.getKey();
				Object value = en.getValue();
				values.put(field, String.valueOf(value));
			}
			result = this.sqlite.insertOrThrow(this.tableName, null, values);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return result;
	}

	/**
	 * Returns the number of changed rows. Returns 0 when vo or voTerms gives no fields or the
	 * update throws, so an empty filter never overwrites the table.
	 */
	public long update(T vo, T voTerms) {
		int result = 0;
		try {
			ContentValues values = new ContentValues();
			Map<String, Object> map = SQLHelper.convertMapByBean(vo);
			if (map.isEmpty()) {
				return result;
			}
			Set<Map.Entry<String, Object>> entrySet = map.entrySet();
			for (Map.Entry<String, Object> en : entrySet) {
				String field = en.getKey();
				Object value = en.getValue();
				values.put(field, String.valueOf(value));
			}

			StringBuffer whereSql = new StringBuffer();
			whereSql.append(" 1=1 ");
			Map<String, Object> mapTerms = SQLHelper.convertMapByBean(voTerms);
			if (mapTerms.isEmpty()) {
				return result;
			}
			Set<Map.Entry<String, Object>> entrySetTerms = mapTerms.entrySet();
			List<String> terms = new ArrayList<String>();
			for (Map.Entry<String, Object> en : entrySetTerms) {
				String field = en.getKey();
				Object value = en.getValue();
				// Each condition is appended in the same loop that adds its argument, which keeps
				// placeholders and values aligned. The filter {userId=5, did=X} yields " 1=1  and
				// userId=? and did=?" with args [5, X], in HashMap order.
				whereSql.append(" and ").append(field).append("=?");
				terms.add(String.valueOf(value));
			}
			result = this.sqlite.update(this.tableName, values, whereSql.toString(),
					terms.toArray(new String[0]));
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return result;
	}

	public long delete(T voTerms) {
		int result = 0;
		try {
			Map<String, Object> mapTerms = SQLHelper.convertMapByBean(voTerms);
			if (mapTerms.isEmpty()) {
				return result;
			}
			Set<Map.Entry<String, Object>> entrySetTerms = mapTerms.entrySet();
			StringBuffer whereSql = new StringBuffer();
			// The leading 1=1 only lets every condition start with and; the method returns the
			// number of rows removed.
			whereSql.append(" 1=1 ");
			List<String> terms = new ArrayList<String>();
			for (Map.Entry<String, Object> en : entrySetTerms) {
				String field = en.getKey();
				Object value = en.getValue();
				whereSql.append(" and ").append(field).append("=?");
				terms.add(String.valueOf(value));
			}
			result = this.sqlite.delete(this.tableName, whereSql.toString(), terms.toArray(new String[0]));
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return result;
	}

	public T find(T voTerms) {
		T vo = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("select * from ").append(this.tableName);
			sql.append(" where ").append(" 1=1 ");
			Map<String, Object> mapTerms = SQLHelper.convertMapByBean(voTerms);
			if (mapTerms.isEmpty()) {
				return vo;
			}
			Set<Map.Entry<String, Object>> entrySetTerms = mapTerms.entrySet();
			List<String> terms = new ArrayList<String>();
			for (Map.Entry<String, Object> en : entrySetTerms) {
				String field = en.getKey();
				Object value = en.getValue();
				sql.append(" and ").append(field).append("=?");
				terms.add(String.valueOf(value));
			}
			sql.append(" limit 1 offset 0 ");
			Cursor cursor = this.sqlite.rawQuery(sql.toString(), terms.toArray(new String[0]));
			Map<String, Object> map = new HashMap<String, Object>();
			// With limit 1 the loop runs at most once. When no row matches, the map stays empty
			// and is still converted, so the result is whatever FieldUtils builds from no values.
			while (cursor.moveToNext()) {
				int count = cursor.getColumnCount();
				for (int i = 0; i < count; i++) {
					String name = cursor.getColumnName(i);
					// Every column is read as a string, whatever its declared type.
					map.put(name, cursor.getString(i));
				}
			}
			cursor.close();
			vo = (T) FieldUtils.convertBeanByMap(voTerms.getClass(), map);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return vo;
	}

	public List<T> findBatch(T voTerms, Integer start, Integer limit) {
		List<T> result = new ArrayList<T>();
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("select * from ").append(this.tableName);
			sql.append(" where ").append(" 1=1 ");
			Map<String, Object> mapTerms = SQLHelper.convertMapByBean(voTerms);
			if (mapTerms.isEmpty()) {
				return result;
			}
			Set<Map.Entry<String, Object>> entrySetTerms = mapTerms.entrySet();
			List<String> terms = new ArrayList<String>();
			for (Map.Entry<String, Object> en : entrySetTerms) {
				String field = en.getKey();
				Object value = en.getValue();
				sql.append(" and ").append(field).append("=?");
				terms.add(String.valueOf(value));
			}
			// Limit and offset fall back to 10 and 0 when Tools.isEmpty reports them empty. With
			// start=20 and limit=5, the query skips 20 matches and returns at most 5.
			sql.append(" limit ").append(Tools.isEmpty(limit) ? LIMIT : limit);
			sql.append(" offset ").append(Tools.isEmpty(start) ? START : start);
			Cursor cursor = this.sqlite.rawQuery(sql.toString(), terms.toArray(new String[0]));
			// One map is reused across rows; every row has the same columns, so each key is
			// overwritten before the next bean is built.
			Map<String, Object> map = new HashMap<String, Object>();
			while (cursor.moveToNext()) {
				int count = cursor.getColumnCount();
				for (int i = 0; i < count; i++) {
					String name = cursor.getColumnName(i);
					map.put(name, cursor.getString(i));
				}
				T vo = (T) FieldUtils.convertBeanByMap(voTerms.getClass(), map);
				result.add(vo);
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return result;
	}
}
