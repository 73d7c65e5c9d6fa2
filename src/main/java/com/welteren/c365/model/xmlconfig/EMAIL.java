/*
 * Carries mail-sending settings as public fields whose defaults are false, 0 or empty strings, so
 * a newly built object holds no null fields.
 */
package com.welteren.c365.model.xmlconfig;

public class EMAIL {
    public boolean enable = false;
    public String smtpTLS = "";
    public String smtpPort = "";
    public String smtpServer = "";
    public String senderAdd = "";
    public String senderPwd = "";
    public String topic = "";
    public String message = "";
    public boolean img = false;
    public int interval = 0;
    public String receiver1 = "";
    public String receiver2 = "";
    public String receiver3 = "";

    /**
     * Seven block strings and an all-day flag; unlike the outer class, these strings start as
     * null.
     */
    public static class Schedule {
        public String block0;
        public String block1;
        public String block2;
        public String block3;
        public String block4;
        public String block5;
        public String block6;
        public boolean allDay;
    }

}
