/*
 * Holds the state of one video monitor position: the device did and channel it shows, its
 * position, play and record state, the last frame, quality, code rate and the Monitor bound to it.
 * clear returns the position to empty and also resets the bound Monitor, so setMonitor must be
 * called before clear. getDeviceInfo looks the device up by did in the FList singleton on each
 * call. Two instances are equal when they have the same did and channel.
 */
package com.welteren.c365.model;

import android.graphics.Bitmap;

import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.global.FList;

import java.io.Serializable;

public class MonitorInfo implements Serializable {
    private String did = "";
    private int channel = 0;
    /**
     * The no-argument constructor does not set it, so it stays 0 there.
     */
    private int position;
    private String name = "";
    private boolean playing = false;
    private boolean recording = false;
    /**
     * The class only stores this value, and clear sets it to null.
     */
    private Bitmap lastFrame;
    /**
     * Starts at 5, and clear restores 5.
     */
    private int quality = 5;
    public int codeRate = 0;
    private String nickName = "";
    private DeviceInfo deviceInfo;
    private Monitor monitor;
    private int channelSize;
    /**
     * The class only stores this value, and clear sets it back to 0.
     */
    public double NotDataTime = 0;
    private boolean isOffLine = false;


    /**
     * Leaves did and name as empty strings, so equals and isTUTKDevice already work before any
     * setter is called.
     */
    public MonitorInfo(){

    }

    /**
     * nickName stays empty and channelSize stays 0.
     */
    public MonitorInfo(String did, int channel, String name, int position) {
        this.did = did;
        this.channel = channel;
        this.name = name;
        this.position = position;
    }

    public MonitorInfo(String did, int channel, String name, int position, String nickName, int channelSize) {
        this.did = did;
        this.channel = channel;
        this.name = name;
        this.position = position;
        this.nickName = nickName;
        this.channelSize = channelSize;
    }

    public MonitorInfo(String did, int channel, String name, int position, String nickName, int channelSize, boolean isPlay) {
        this.did = did;
        this.channel = channel;
        this.name = name;
        this.position = position;
        this.nickName = nickName;
        this.channelSize = channelSize;
        this.playing = isPlay;
    }


    /**
     * Resets the fields to their defaults and points the Monitor at channel 0 with an empty DID;
     * position, nickName, channelSize and codeRate are kept. A Monitor must already be set,
     * because clear calls it directly.
     */
    public void clear() {
        did = "";
        channel = 0;
        name = "";
        playing = false;
        recording = false;
        lastFrame = null;
        quality = 5;
        monitor.setMchannel(0);
        monitor.setDID("");
        setDeviceInfo(null);
        isOffLine = false;
        NotDataTime = 0;

    }

    /**
     * True only for a non-null did of exactly 20 characters, so the default "" and the value left
     * by clear both give false.
     */
    public boolean isTUTKDevice() {
        return this.getDid() != null && this.getDid().length() == 20;
    }

    public DeviceInfo getDeviceInfo() {
        // Looks the device up with the current did on every call, so a did changed through setDid
        // takes effect at once.
        return FList.getInstance().getDeviceInfoById(did);
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public Bitmap getLastFrame() {
        return lastFrame;
    }

    public void setLastFrame(Bitmap lastFrame) {
        this.lastFrame = lastFrame;
    }

    public Monitor getMonitor() {
        return monitor;
    }

    public void setMonitor(Monitor monitor) {
        this.monitor = monitor;

    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getChannelSize() {
        return channelSize;
    }

    public void setChannelSize(int channelSize) {
        this.channelSize = channelSize;
    }

    public int getCodeRate() {
        return codeRate;
    }

    public void setCodeRate(int codeRate) {
        this.codeRate = codeRate;
    }

    @Override
    public boolean equals(Object o) {
        // True for the same object, or for another MonitorInfo with an equal did and channel; did
        // "X" with channel 1 against did "X" with channel 2 gives false.
        return this == o || o instanceof MonitorInfo && (this.did.equals(((MonitorInfo) o).getDid()) && this.channel == ((MonitorInfo) o).getChannel());
    }

    public double getNotDataTime() {
        return NotDataTime;
    }

    public void setNotDataTime(double notDataTime) {
        NotDataTime = notDataTime;
    }

    public boolean isOffLine() {
        return isOffLine;
    }

    public void setOffLine(boolean offLine) {
        isOffLine = offLine;
    }
}
