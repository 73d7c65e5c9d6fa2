/*
 * Each constant carries the SQL text for a column definition; the text of auto_increment also
 * makes that column the table's primary key.
 */
package com.welteren.gcd10000.db;

/**
 * SQLite column types of the bean fields.
 */
public enum ColumnType {
	integer("integer"), varchar("varchar"), double_point("double"), float_point("float"), timestamp("timestamp"),
	auto_increment("integer primary key autoincrement");

	private final String value;

	ColumnType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
