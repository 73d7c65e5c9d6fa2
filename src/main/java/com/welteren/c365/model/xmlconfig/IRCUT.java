/*
 * Holds every setting as a string that starts empty, so callers parse any times or numbers
 * themselves.
 */
package com.welteren.c365.model.xmlconfig;

public class IRCUT {
    public String Mode = "";
    public String DayStartTime = "";
    public String DayEndTime = "";
    public String Sensitivity = "";
    public String SwitchTime = "";
    public String IrCutReverse = "";
    public String ColorLastTime = "";
}
