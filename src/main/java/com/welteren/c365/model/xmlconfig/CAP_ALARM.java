/*
 * A plain holder of flags for one channel ID; every flag is false and the ID is empty until a
 * caller sets them.
 */
package com.welteren.c365.model.xmlconfig;

public class CAP_ALARM {
    public String ChannelID = "";
    public boolean ColorNight = false;
    public boolean IntelligentNight = false;
    public boolean Highest = false;
    public boolean High = false;
    public boolean Middle = false;
    public boolean Low = false;
    public boolean Lowest = false;

}
