/*
 * Represents one saved camera device by extending the IOTC Camera class with a database id, a
 * random UUID, login values, status flags and a 36-slot table of channels in use. The constructor
 * stores the DID, and when the DID starts with "p6s---" it sets the protocol type to 1 and keeps
 * the rest of the DID in didByProtocol. Equality compares DIDs, and toString writes most fields
 * into one string.
 */
package com.welteren.c365.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Arrays;

//设备模型用于存储设备信息
public class DeviceInfo extends com.tutk.IOTC.Camera implements Serializable {
    public long DBID;
    /**
     * A new random value is made for each instance, so two objects built from the same record get
     * different UUIDs.
     */
    public String UUID = java.util.UUID.randomUUID().toString();
    /**
     * One flag per channel index, so setChannelUsed and isChannelUsed accept only indexes 0 to 35
     * and throw ArrayIndexOutOfBoundsException outside that range.
     */
    private boolean[] channels = new boolean[36];
    private String nickName;
    private String devType = "";
    private String userName;
    private String passWord;
    private int status;
    public int Mode;
    public int EventNotification;
    private int channelIndex = 0;
    public boolean ShowTipsForFormatSDCard;
    public boolean bIsValid = true;
    private boolean validPwd = false;
    private boolean openMask = false;
    private boolean isAPDevice = false;
    /**
     * Starts as an empty string rather than null, and isTUTKDevice gives false for it.
     */
    private String DID = "";
    private String devPwd = "";
    /**
     * Is 0 by default and becomes 1 only in the constructor, for prefixed DIDs.
     */
    public int protocolType = 0;
    public String didByProtocol = "";
    private boolean tooManyClient = false;
    private int channelSize;

    public boolean isOpenMask() {
        return openMask;
    }

    public void setOpenMask(boolean openMask) {
        this.openMask = openMask;
    }


    /**
     * Sets ShowTipsForFormatSDCard to true, while devType, devPwd and channelSize keep their field
     * defaults.
     */
    public DeviceInfo(long DBID, String nickName, String DID, String userName, String passWord,
                      int status, int Event_notification, int camera_channel) {
        this.DBID = DBID;
        this.nickName = nickName;
        this.DID = DID;
        this.userName = userName;
        this.passWord = passWord;
        this.status = status;
        EventNotification = Event_notification;
        // The camera_channel argument becomes the starting channel index.
        channelIndex = camera_channel;
        ShowTipsForFormatSDCard = true;

        // The DID must not be null here; for example "p6s---ABC" gives protocolType 1 and
        // didByProtocol "ABC", and any other DID leaves 0 and "".
        if (DID.startsWith("p6s---")) {
            protocolType = 1;
            didByProtocol = DID.substring(("p6s---").length());
        }
    }

    /**
     * True only for a non-empty DID of exactly 20 characters; the prefix handling in the
     * constructor plays no part, so a prefixed DID counts only if its full length is 20.
     */
    public boolean isTUTKDevice() {
        return !TextUtils.isEmpty(DID) && DID.length() == 20;
    }

    public boolean isTooManyClient() {
        return tooManyClient;
    }

    public void setTooManyClient(boolean tooManyClient) {
        this.tooManyClient = tooManyClient;
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public void setChannelIndex(int channelIndex) {
        this.channelIndex = channelIndex;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public int getChannelSize() {
        return channelSize;
    }

    public void setChannelSize(int channelSize) {
        this.channelSize = channelSize;
    }

    public void setChannelUsed(int nChannel, boolean bUsed) {
        channels[nChannel] = bUsed;
    }

    public boolean isChannelUsed(int nChannel) {
        return channels[nChannel];
    }

    public boolean isValidPwd() {
        return validPwd;
    }

    public void setValidPwd(boolean validPwd) {
        this.validPwd = validPwd;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isAPDevice() {
        return isAPDevice;
    }

    public void setAPDevice(boolean APDevice) {
        isAPDevice = APDevice;
    }

    public String getDevPwd() {
        return devPwd;
    }

    public void setDevPwd(String devPwd) {
        this.devPwd = devPwd;
    }

    public String getDid() {
        return DID;
    }

    /**
     * Changing the DID here does not recompute protocolType or didByProtocol, which only the
     * constructor sets.
     */
    public void setDid(String DID) {
        this.DID = DID;
    }

    @Override
    public boolean equals(Object o) {
        // Expects a DeviceInfo argument, and two devices are equal when their DIDs match as
        // strings.
        DeviceInfo vo = (DeviceInfo) o;
        return this.DID.equals(vo.getDid()) || getDid().equals(vo.getDid());
    }

    @Override
    public String toString() {
        // Omits DID, devPwd, protocolType, didByProtocol, openMask, isAPDevice and tooManyClient.
        // The channel flags appear through Arrays.toString.
        return "DeviceInfo{" +
                "DBID=" + DBID +
                ", UUID='" + UUID + '\'' +
                ", channels=" + Arrays.toString(channels) +
                ", nickName='" + nickName + '\'' +
                ", devType='" + devType + '\'' +
                ", userName='" + userName + '\'' +
                ", passWord='" + passWord + '\'' +
                ", status=" + status +
                ", Mode=" + Mode +
                ", EventNotification=" + EventNotification +
                ", channelIndex=" + channelIndex +
                ", ShowTipsForFormatSDCard=" + ShowTipsForFormatSDCard +
                ", bIsValid=" + bIsValid +
                ", validPwd=" + validPwd +
                ", channelSize=" + channelSize +
                '}';
    }
}
