/*
 * Holds one channel of a device as a serializable value: the device did, the channel number, a
 * display name and a checked flag, plus an optional nickname, channel count and play flag. The
 * three constructors fill more of these fields in turn, and any field they leave out keeps its
 * Java default (null, 0 or false). Equality and hashing use only did, channel and name, so two
 * entries that differ only in check, play or nickname state compare equal.
 */
package com.welteren.c365.model;

import java.io.Serializable;

public class ChannelInfo implements Serializable {
    /**
     * Starts false unless the seven-argument constructor sets it.
     */
    private boolean isPlay = false;
    private String did;
    private int channel;
    private boolean isCheck;
    private String name;

    /**
     * Leaves nickName null, channelSize 0 and isPlay false.
     */
    public ChannelInfo(String did, int channel, boolean isCheck, String name) {
        this.did = did;
        this.channel = channel;
        this.isCheck = isCheck;
        this.name = name;
    }

    private String nickName;
    private int channelSize;

    public ChannelInfo(String did, int channel, boolean isCheck, String name, String nickName, int channelSize) {
        this.did = did;
        this.channel = channel;
        this.isCheck = isCheck;
        this.name = name;
        this.nickName = nickName;
        this.channelSize = channelSize;
    }

    public ChannelInfo(String did, int channel, boolean isCheck, String name, String nickName, int channelSize, boolean isPlay) {
        this.did = did;
        this.channel = channel;
        this.isCheck = isCheck;
        this.name = name;
        this.nickName = nickName;
        this.channelSize = channelSize;
        this.isPlay = isPlay;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public boolean isCheck() {
        return isCheck;
    }

    /**
     * Writes the same field as setCheck, so either setter gives the same result.
     */
    public void setIsCheck(boolean check) {
        isCheck = check;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object others) {
        boolean isEqual;
        // Another ChannelInfo is compared by did, channel and name; any other object falls back to
        // Object.equals, which compares references.
        if (others instanceof ChannelInfo) {
            ChannelInfo channelInfo = (ChannelInfo) others;
            isEqual = this.did.equals(channelInfo.did)
                    && this.channel == channelInfo.channel
                    && this.name.equals(channelInfo.name);

        } else {
            isEqual = super.equals(others);
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields that equals compares, so equal objects hash alike; for did
        // "A", channel 2 and name null the steps give 65, then 31*65+2 = 2017, then 31*2017+0 =
        // 62527.
        int result = did != null ? did.hashCode() : 0;
        result = 31 * result + channel;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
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

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public boolean isPlay() {
        return isPlay;
    }

    public void setPlay(boolean play) {
        isPlay = play;
    }
}
