/*
 * Serializable parameter holders grouped as nested classes: Playback for record lookup and
 * playback control, Player for stream quality and PTZ commands, and Record for one captured
 * audio/video buffer. Each setter-style method fills only the fields its command uses, so one
 * object reused across commands keeps leftover values in the other fields.
 */
package com.welteren.gcd10000.core.device.custom;

import java.io.Serializable;

public class ECEntity implements Serializable {
    /**
     * ECEntity itself has no instance fields; each nested class declares its own serialVersionUID,
     * and serializing one of them does not involve the outer class.
     */
    private static final long serialVersionUID = -6186907361631638213L;

    public static class Playback implements Serializable
    {
        private static final long serialVersionUID = -3359337453006379982L;

        private String channel;
        private String recordType;
        private String year;
        private String month;
        private String day;
        private String startTime;
        private String endTime;
        private String time;
        /**
         * The boxed pause and ichannel fields stay null until pause, start or close sets them, so
         * unboxing a getter result before then throws NullPointerException.
         */
        private Boolean pause;
        private String speed;
        private Integer ichannel;

        /**
         * Sets channel, record type, year and month; day keeps whatever an earlier setDay stored.
         */
        public void setMonth(String channel,String recordType,String year,String month)
        {
            this.channel = channel;
            this.recordType = recordType;
            this.year = year;
            this.month = month;
        }

        public void setDay(String channel,String recordType,String year,String month,String day)
        {
            this.channel = channel;
            this.recordType = recordType;
            this.year = year;
            this.month = month;
            this.day = day;
        }

        /**
         * Stores the channel twice, as the String channel and the Integer ichannel; the start and
         * end strings go to startTime and endTime.
         */
        public void start(String channel,Integer ichannel,String recordType,String start,String end)
        {
            this.channel = channel;
            this.ichannel = ichannel;
            this.recordType = recordType;
            this.startTime = start;
            this.endTime = end;
        }

        /**
         * Touches only ichannel; the String channel set by start or setMonth is left as it was.
         */
        public void close(Integer channel)
        {
            this.ichannel = channel;
        }

        /**
         * Each of seek, pause and speed sets a single field and leaves the rest untouched.
         */
        public void seek(String time)
        {
            this.time = time;
        }

        public void pause(Boolean pause)
        {
            this.pause = pause;
        }

        public void speed(String speed)
        {
            this.speed = speed;
        }

        public String getChannel() {
            return channel;
        }

        public Integer getIchannel() {
            return ichannel;
        }

        public String getRecordType() {
            return recordType;
        }

        public String getYear() {
            return year;
        }

        public String getMonth() {
            return month;
        }

        public String getDay() {
            return day;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public String getTime() {
            return time;
        }

        public Boolean getPause() {
            return pause;
        }

        public String getSpeed() {
            return speed;
        }
    }

    public static class Player implements Serializable
    {
        private static final long serialVersionUID = 6209469069571771467L;

        /**
         * Which fields hold meaning depends on the last command method called; getters return null
         * for fields no call has set.
         */
        private String channel;
        private String id;
        private String cmd;
        private String quality;

        private String speed;
        private String lasttime;
        private String action;
        private String cruiseId;
        private String presetId;

        public void setChannel(String channel)
        {
            this.channel = channel;
        }

        public void setData(String channel,String quality)
        {
            this.channel = channel;
            this.quality = quality;
        }

        /**
         * Sets only channel, the same effect as setChannel.
         */
        public void ptzCap(String channel)
        {
            this.channel = channel;
        }

        public void ptzCruise(String channel,String cmd,String cruiseId,String presetId,String speed,String lasttime)
        {
            this.channel = channel;
            this.cmd = cmd;
            this.cruiseId = cruiseId;
            this.presetId = presetId;
            this.speed = speed;
            this.lasttime = lasttime;
        }

        /**
         * ptzPreset and ptzTrack share the id field, so calling one overwrites the id the other
         * stored.
         */
        public void ptzPreset(String channel,String cmd,String id)
        {
            this.channel = channel;
            this.cmd = cmd;
            this.id = id;
        }

        public void ptzTrack(String channel,String cmd,String id)
        {
            this.channel = channel;
            this.cmd = cmd;
            this.id = id;
        }

        public void ptzNormal(String channel,String cmd,String speed,String lasttime)
        {
            this.channel = channel;
            this.cmd = cmd;
            this.speed = speed;
            this.lasttime = lasttime;
        }

        /**
         * Identical to ptzNormal except that it also stores action.
         */
        public void ptzControl(String channel,String cmd,String speed,String lasttime,String action)
        {
            this.channel = channel;
            this.cmd = cmd;
            this.speed = speed;
            this.lasttime = lasttime;
            this.action = action;
        }

        public String getChannel() {
            return channel;
        }

        public String getQuality() {
            return quality;
        }

        public String getId() {
            return id;
        }

        public String getCmd() {
            return cmd;
        }

        public String getCruiseId() {
            return cruiseId;
        }

        public String getPresetId() {
            return presetId;
        }

        public String getSpeed() {
            return speed;
        }

        public String getLasttime() {
            return lasttime;
        }

        public String getAction() {
            return action;
        }
    }

    public static class Record implements Serializable
    {
        private static final long serialVersionUID = 6704417130654984796L;

        /**
         * Set only by the constructor; path is the one field with a setter.
         */
        private int iAVflag;
        private int width;
        private int height;
        private byte[] data;
        private int dataSize;
        private String path;

        /**
         * Keeps a reference to the caller's data array without copying, so later writes to that
         * array show through getData; size is stored apart from data.length.
         */
        public Record(int iAVflag,int width,int height,byte[] data,int size)
        {
            this.iAVflag = iAVflag;
            this.width = width;
            this.height = height;
            this.data = data;
            this.dataSize = size;
        }

        public int getiAVflag() {
            return iAVflag;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public byte[] getData() {
            return data;
        }

        public int getDataSize() {
            return dataSize;
        }

        /**
         * Null until setPath is called, since the constructor does not set it.
         */
        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }
}
