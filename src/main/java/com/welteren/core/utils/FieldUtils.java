package com.welteren.core.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

/**
 * Beans to JSON: each declared field with a value becomes a key of the same name; beans inside
 * become objects, lists arrays.
 */
public class FieldUtils {

	public static String convertObject(Object bean) {
		return String.valueOf(convertJsonByBean(bean));
	}

	public static Object convertJsonByBean(Object bean) {
		if (bean == null || bean instanceof String || bean instanceof Number || bean instanceof Boolean) {
			return bean;
		}
		if (bean instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object o : (Collection<?>) bean) {
				array.put(convertJsonByBean(o));
			}
			return array;
		}
		JSONObject json = new JSONObject();
		try {
			for (Field field : bean.getClass().getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
					continue;
				}
				field.setAccessible(true);
				Object value = field.get(bean);
				if (value != null) {
					json.put(field.getName(), convertJsonByBean(value));
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return json;
	}

	/** The same JSON object, for a bean that came from the device. */
	public static Object convertBeanKey(Object bean) {
		return convertJsonByBean(bean);
	}
}
