/*
 * Debounces taps through one static timestamp shared by all callers.
 */
package com.welteren.c365.util;

/**
 * Describe:解决快速点击的问题
 */
public class DoubleClickAble {
    private static final int MIN_CLICK_DELAY_TIME = 500;
    private static long lastClickTime = 0;

    public static boolean isFastDoubleClick() {
        long currentTime = System.currentTimeMillis();
        long timeD = currentTime - lastClickTime;
        // Inside 500 ms the call returns true and keeps the old timestamp; e.g. accepted at 1000,
        // calls at 1300 and 1600 give true then false.
        if (0 < timeD && timeD < MIN_CLICK_DELAY_TIME) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }
}
