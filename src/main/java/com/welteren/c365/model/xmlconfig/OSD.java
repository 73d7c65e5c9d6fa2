/*
 * Pairs a name overlay with a time overlay, each holding an enable string and an x/y position, and
 * toString writes both as one colon-separated string.
 */
package com.welteren.c365.model.xmlconfig;

public class OSD {
    public DisplayName displayName;
    public DisplayTime displayTime;


    /**
     * displayName and displayTime both start null and must be set before this call; a name overlay
     * of "1", "Cam", 10, 20 and a time overlay of "1", 5, 5 give "1:Cam:10:20:1:5:5".
     */
    public String toString() {
        StringBuilder stringBuffer = new StringBuilder();
        stringBuffer.append(this.displayName.enable);
        stringBuffer.append(":");
        stringBuffer.append(this.displayName.name);
        stringBuffer.append(":");
        stringBuffer.append(this.displayName.posX);
        stringBuffer.append(":");
        stringBuffer.append(this.displayName.posY);
        stringBuffer.append(":");
        stringBuffer.append(this.displayTime.enable);
        stringBuffer.append(":");
        stringBuffer.append(this.displayTime.posX);
        stringBuffer.append(":");
        stringBuffer.append(this.displayTime.posY);

        return stringBuffer.toString();
    }

    /**
     * Unlike DisplayName, it has no text, only an enable value and a position.
     */
    public static class DisplayTime {
        public String enable;
        public int posX;
        public int posY;

    }

    public static class DisplayName {
        public String enable;
        public String name;
        public int posX;
        public int posY;
    }
}
