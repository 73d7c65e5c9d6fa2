/*
 * Reflection helpers that turn a bean class into column definitions for CREATE TABLE and a bean
 * instance into a field-name/value map. BasicDao uses the map for inserts, updates and filters.
 * Both read only the class's own declared fields, skip serialVersionUID and make private fields
 * readable while reading them. Iteration follows HashMap order, so column order in the generated
 * SQL is not fixed.
 */
package com.welteren.gcd10000.db;

import android.util.Log;

import com.lingdian.common.tools.util.Tools;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SQLHelper {
	
	private static final String TAG = SQLHelper.class.getSimpleName();
	

	// 拼接建表sql
	public static String formCreateTableSqlString(String tableName, Map<String, ColumnType> columns) {
		StringBuffer sqlCreateTable = new StringBuffer("CREATE TABLE IF NOT EXISTS " + tableName + " (");
		Set<Map.Entry<String, ColumnType>> entrySet = columns.entrySet();
		for (Map.Entry<String, ColumnType> entry : entrySet) {
			
			sqlCreateTable.append(" "); // 添加空格
			sqlCreateTable.append(entry.getKey()); // 字段名称
			sqlCreateTable.append(" "); // 添加空格
			sqlCreateTable.append(entry.getValue().getValue()); // 字段类型
			sqlCreateTable.append(","); // 添加逗号
		}
		// For columns {did: varchar} on t_device the text becomes "CREATE TABLE IF NOT EXISTS
		// t_device ( did <type>);", with <type> taken from ColumnType.getValue. An empty map
		// leaves no comma, so deleteCharAt(-1) throws StringIndexOutOfBoundsException.
		sqlCreateTable.deleteCharAt(sqlCreateTable.lastIndexOf(",")); // 删除最后一个逗号
		sqlCreateTable.append(");"); // 添加结尾分号
		return sqlCreateTable.toString();
	}

	// 拼接删表sql
	public static String formDeleteTableSqlString(String tableName) {
		return "DROP TABLE IF EXISTS " + tableName;
	}
	
	@SuppressWarnings("rawtypes")
	private static ColumnType isColumnType(Object object) {
		// Integer and Byte map to integer, Double to double_point, Float to float_point and Date
		// to timestamp. String, Boolean and every other class map to varchar.
		return object.equals(Integer.class) ? ColumnType.integer : object.equals(String.class) ? ColumnType.varchar
				: object.equals(Double.class) ? ColumnType.double_point : object.equals(Float.class) ? ColumnType.float_point
						: object.equals(Byte.class) ? ColumnType.integer : object.equals(Boolean.class) ? ColumnType.varchar
								: object.equals(Date.class) ? ColumnType.timestamp : ColumnType.varchar;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map<String, ColumnType> convertColumnByBean(Class clazz) {
		Map<String, ColumnType> result = new HashMap<String, ColumnType>();
		if (clazz != null) {
			try {
				Field[] fields = clazz.getDeclaredFields();
				for (Field field : fields) {
					String varName = field.getName();
					if ("serialVersionUID".equalsIgnoreCase(varName)) {
						continue;
					}
					boolean accessFlag = field.isAccessible();
					field.setAccessible(true);
					Class value = field.getType();
					if (value != null) {
						if (value.equals(-1)) {
							continue;
						}
						if (value.equals("id")) {
							result.put(field.getName(), ColumnType.auto_increment);
						} else {
							result.put(field.getName(), isColumnType(value));

						}
					}
					field.setAccessible(accessFlag);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> convertMapByBean(Object object) {
		Map<String, Object> result = new HashMap<String, Object>();
		if (!Tools.isEmpty(object)) {
			try {
				Field[] fields = object.getClass().getDeclaredFields();
				for (Field field : fields) {
					String varName = field.getName();
					if ("serialVersionUID".equalsIgnoreCase(varName)) {
						continue;
					}
					boolean accessFlag = field.isAccessible();
					field.setAccessible(true);
					Object value = field.get(object);
					// Values that Tools.isEmpty treats as empty are left out, and so is an Integer
					// -1, because the literal boxes to Integer; a Long -1 would still be kept.
					if (!Tools.isEmpty(value)) {
						if (value.equals(-1)) {
							continue;
						}
						result.put(field.getName(), value);
					}
					field.setAccessible(accessFlag);
				}
			} catch (Exception e) {
				Log.e(TAG, "object field convert Map failure" + e.toString(), e);
			}
		}
		return result;
	}
}
