/*
 * Describes stream capabilities: capList groups Capability lists under string keys within a list
 * of maps, codecList lists codec entries, and StreamConfig carries the settings of one stream.
 * Every value is kept as a string, so callers parse numbers themselves. Both lists start null, so
 * callers must check for null before iterating.
 */
package com.welteren.c365.model.xmlconfig;

import java.util.List;
import java.util.Map;

public class STREAMS {
    public static final String STREAM_MAIN = "main";
    public static final String STREAM_SUB = "sub";
    public static final String STREAM_SEC = "sec";
    /**
     * Each map in the list maps strings to Capability lists; the field is null until assigned.
     */
    public List<Map<String,List<Capability>>> capList = null;
    /**
     * Entries that pair an ID with a codec string; the field is null until assigned.
     */
    public List<CodecCapability> codecList = null;


    public static class Capability {
        public String ID;
        public String MaxFrameRate;
        public String ResolutionHeigth;
        public String ResolutionWidth;


        /**
         * Adds each label and value with no separators, and there is no colon after Height; ID
         * "1", width "1920", height "1080" and rate "25" give
         * "ID:1Width:1920Height1080MaxRate:25".
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("ID:");
            sb.append(this.ID);
            sb.append("Width:");
            sb.append(this.ResolutionWidth);
            sb.append("Height");
            sb.append(this.ResolutionHeigth);
            sb.append("MaxRate:");
            sb.append(this.MaxFrameRate);

            return sb.toString();
        }
    }

    public static class CodecCapability {
        public String ID;
        public String Codec;


        /**
         * For ID "0" and codec "H264" it gives "ID:0Codec:H264".
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("ID:");
            sb.append(this.ID);
            sb.append("Codec:");
            sb.append(this.Codec);

            return sb.toString();
        }
    }

    /**
     * Settings of one stream, each value a string: bitrate and its type, fixed quality, frame
     * rate, resolution, stream and codec type, key-frame interval, and transport with its RTSP
     * URI.
     */
    public static class StreamConfig {
        public String ID;
        public String Bitrate;
        public String BitrateType;
        public String FixedQuality;
        public String FrameRate;
        public String ResolutionHeigth;
        public String ResolutionWidth;
        public String StreamType;
        public String Transport;
        public String Transport_RTSPURI;
        public String VideoCodecType;
        public String keyFrameInterval;


        /**
         * Writes each label and value with no separators, in the order ID, stream type, codec,
         * size, frame rate, bitrate, quality, key-frame interval and transport; a null field
         * appears as "null".
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("ID:");
            sb.append(this.ID);
            sb.append("StreamType:");
            sb.append(this.StreamType);
            sb.append("VideoCodecType:");
            sb.append(this.VideoCodecType);

            sb.append("ResolutionWidth:");
            sb.append(this.ResolutionWidth);
            sb.append("ResolutionHeigth:");
            sb.append(this.ResolutionHeigth);

            sb.append("FrameRate:");
            sb.append(this.FrameRate);


            sb.append("BitrateType:");
            sb.append(this.BitrateType);
            sb.append("Bitrate:");
            sb.append(this.Bitrate);

            sb.append("FixedQuality:");
            sb.append(this.FixedQuality);

            sb.append("keyFrameInterval:");
            sb.append(this.keyFrameInterval);

            sb.append("Transport:");
            sb.append(this.Transport);
            sb.append("Transport_RTSPURI:");
            sb.append(this.Transport_RTSPURI);

            return sb.toString();
        }
    }
}
