/*
 * The quality text sits one level down, in VideoVO; video starts as an empty VideoVO, so
 * getVideo().getQuality() gives null until a value is set, unless setVideo(null) replaced it.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * Stream quality of a channel: video.quality is "5" (SD) or "6" (HD).
 */
public class ImageQualityVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private VideoVO video = new VideoVO();

	public VideoVO getVideo() {
		return video;
	}

	public void setVideo(VideoVO video) {
		this.video = video;
	}

	public static class VideoVO implements Serializable {

		private static final long serialVersionUID = 1L;

		private String quality;

		public String getQuality() {
			return quality;
		}

		public void setQuality(String quality) {
			this.quality = quality;
		}
	}
}
