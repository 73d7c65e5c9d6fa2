/*
 * Declares an empty class with no fields or methods.
 */
package com.welteren.c365.activity;

public class SystemSettingActivity {
}
