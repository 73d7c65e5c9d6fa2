package com.welteren.core.utils;

import java.util.regex.Pattern;

/**
 * Checks a value against a regular expression.
 */
public class ValidateUtil {

	/** True when the whole value matches the expression; false for null. */
	public static boolean check(String regex, String value) {
		return value != null && Pattern.compile(regex).matcher(value).matches();
	}
}
