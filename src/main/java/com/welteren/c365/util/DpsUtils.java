/*
 * Declares a class with no fields or methods.
 */
package com.welteren.c365.util;

public class DpsUtils {
}
