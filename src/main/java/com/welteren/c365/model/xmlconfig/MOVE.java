/*
 * Holds MOVE settings as public fields: an enable flag, a sensitivity string, action flags and
 * seven time-block strings.
 */
package com.welteren.c365.model.xmlconfig;

public class MOVE {
    public boolean enable = false;
    public String senstive = "";
    public boolean mail = false;
    public boolean ftp = false;
    public boolean snapshot = false;
    public boolean record = false;
    public boolean allday = false;
    public boolean isRegion = false;
    public String push = "";
    public String timeBlock_0 = "";
    public String timeBlock_1 = "";
    public String timeBlock_2 = "";
    public String timeBlock_3 = "";
    public String timeBlock_4 = "";
    public String timeBlock_5 = "";
    public String timeBlock_6 = "";


    @Override
    public String toString() {
        // Joins the values with no separators and leaves out isRegion and push; with enable true,
        // senstive "3" and all other fields at their defaults, the result is
        // "true3falsefalsefalsefalsefalse".
        return (this.enable + this.senstive + this.mail + this.ftp + this.snapshot + this.record + this.allday + this.timeBlock_0 + this.timeBlock_1 + this.timeBlock_2 + this.timeBlock_3 + this.timeBlock_4 + this.timeBlock_5 + this.timeBlock_6);
    }
}
