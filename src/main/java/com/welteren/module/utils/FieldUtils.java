/*
 * Builds a bean of clazz from a map of field names to values. newInstance needs an accessible
 * no-argument constructor. Only the class's own declared fields are filled, not inherited ones.
 * Static fields, and keys that are missing or null in the map, keep their defaults. Each value
 * goes through toString and then convert.
 */
package com.welteren.module.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Beans from stored rows: each value (text) goes into the declared field of the same name,
 * turned into the field's type.
 */
public class FieldUtils {

	public static Object convertBeanByMap(Class<?> clazz, Map<String, Object> map) throws Exception {
		Object bean = clazz.newInstance();
		for (Field field : clazz.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) || !map.containsKey(field.getName())) {
				continue;
			}
			Object value = map.get(field.getName());
			if (value == null) {
				continue;
			}
			field.setAccessible(true);
			// For example, "gid" mapped to "3" becomes Integer 3, which field.set unboxes into an
			// int field. Text that does not parse throws NumberFormatException out of the method.
			field.set(bean, convert(field.getType(), value.toString()));
		}
		return bean;
	}

	private static Object convert(Class<?> type, String text) {
		if (type == Integer.class || type == int.class) {
			return Integer.valueOf(text);
		} else if (type == Long.class || type == long.class) {
			return Long.valueOf(text);
		} else if (type == Boolean.class || type == boolean.class) {
			// Boolean.valueOf gives true only for "true" in any case, so "1" becomes false.
			return Boolean.valueOf(text);
		} else if (type == Double.class || type == double.class) {
			return Double.valueOf(text);
		} else if (type == Float.class || type == float.class) {
			return Float.valueOf(text);
		} else if (type == Byte.class || type == byte.class) {
			return Byte.valueOf(text);
		}
		// Any other type gets the text as is; field.set throws IllegalArgumentException when the
		// field cannot hold a String.
		return text;
	}
}
