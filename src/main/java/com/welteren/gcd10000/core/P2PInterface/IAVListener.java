/*
 * Callback contract through which audio/video data for a device, keyed by its did and a channel
 * number, reaches a listener: stream summary info, encoded frame bytes with size and dimensions, a
 * recording date, and decoded frames as a Bitmap or raw YUV bytes.
 */
package com.welteren.gcd10000.core.P2PInterface;

import android.graphics.Bitmap;

public interface IAVListener {
    /**
     * 平台写死的两个频道号
     */
    public String DEFAULT_CHANNEL_LINK = "_";

    public int DEFAULT_CHANNEL_ONE = 10000;

    public int DEFAULT_CHANNEL_TWO = 10001;

    public void updateAVInfo(String did, int channel, int opentime,
                             int videosize, String resolution);

    public void updateMoreDataAVInfo(String did, int channel,
                                     byte[] videodata, int decodeType, int channelType, int length,
                                     int width, int height, int time);

    public void updateMoreDataAVInfoDate(String did, int channel,
                                         int year, byte month, int day);

    public void updateMoreVFrame(String did, int channel, Bitmap mDecodeVideoFrame);

    public void updateMoreYUVFrame(String did, int channel, byte[] yuvData, int width, int height);
}
