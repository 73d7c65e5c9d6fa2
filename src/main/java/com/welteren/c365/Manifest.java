/*
 * Declares the app's C2D_MESSAGE permission name as a constant.
 */
package com.welteren.c365;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.welteren.c365.permission.C2D_MESSAGE";
    }
}
