/*
 * Carries FTP settings as public string fields plus an enable flag, each starting empty or false.
 */
package com.welteren.c365.model.xmlconfig;

public class FTP {
    public boolean enable = false;
    public String userName = "";
    public String pwd = "";
    public String server = "";
    public String port = "";
    public String contentMask = "";
    public String mode = "";
    public String file = "";
    public String status = "";

}
