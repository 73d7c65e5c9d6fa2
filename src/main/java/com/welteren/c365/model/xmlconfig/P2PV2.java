/*
 * Holds an id string and a uuid string, both empty until set.
 */
package com.welteren.c365.model.xmlconfig;

public class P2PV2 {
    public String id = "";
    public String uuid = "";


}
