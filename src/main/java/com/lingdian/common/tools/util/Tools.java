package com.lingdian.common.tools.util;

/**
 * Common checks.
 */
public class Tools {

	/**
	 * True for null and for text that is empty or only white space; any other object is not empty.
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof CharSequence) {
			return obj.toString().trim().length() == 0;
		}
		return false;
	}
}
