/*
 * Describes one stored media file by its path, a time string, a video flag and a last-modified
 * value. The constructor sets all four, and setters change them later. Because the class is
 * Serializable, Java serialization can write it whole.
 */
package com.welteren.c365.model;

import java.io.Serializable;

public class ImageBean implements Serializable {
    private String imagePath;
    /**
     * Kept as a string, so no date parsing happens here.
     */
    private String imageTimes;
    private boolean isVideo;
    /**
     * A long value supplied by the caller, which the class neither converts nor checks.
     */
    private long lastModified;

    public ImageBean(String imagePath, String imageTimes, boolean isVideo, long lastModified) {
        this.imagePath = imagePath;
        this.imageTimes = imageTimes;
        this.isVideo = isVideo;
        this.lastModified = lastModified;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImageTimes() {
        return imageTimes;
    }

    public void setImageTimes(String imageTimes) {
        this.imageTimes = imageTimes;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean video) {
        isVideo = video;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
