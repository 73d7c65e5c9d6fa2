/*
 * A serializable holder with one public type value that callers read and write directly.
 */
package com.welteren.c365.model;

import java.io.Serializable;

public class RemoteFileInfo implements Serializable {
    private static final String TAG = "RemoteFileInfo";
    public int type;
}
