// Stands in for the native MP4 recorder library: writes the H.264 access units handed in
// (Annex-B, key frames carrying SPS/PPS) into an MP4 file with jcodec's MP4Muxer. Frame times
// come from the wall clock between calls; the last frame lasts 1/fps.
package com.seuic.jni;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import com.p2p.h265_api.HWH265_GetWidth_APIs;

/**
 * Holds one recording in static state, and mp4init finishes any earlier one first. Each packet
 * waits in pending until the next call sets its duration from the pts gap, at least 1 (frames 40
 * ms apart at timescale 90000 give 3600). Calls before an H.264 key frame with a readable SPS are
 * refused with -1.
 */
public class AppCameraShooting {
	private static FileChannelWrapper out;
	private static MP4Muxer muxer;
	private static MuxerTrack track;
	private static int timescale;
	private static int fps;
	private static long startMillis;
	private static long frameNo;
	/** Held until the next frame tells its duration. */
	private static Packet pending;

	public static synchronized int mp4init(String path, int type, int width, int height, int timeScale, int frameRate) {
		mp4close();
		try {
			File file = new File(path);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			out = NIOUtils.writableChannel(file);
			muxer = MP4Muxer.createMP4MuxerToChannel(out);
			track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420J));
			timescale = timeScale > 0 ? timeScale : 90000;
			fps = frameRate > 0 ? frameRate : 25;
			frameNo = 0;
			pending = null;
			return 0;
		} catch (IOException e) {
			NIOUtils.closeQuietly(out);
			out = null;
			muxer = null;
			return -1;
		}
	}

	public static synchronized int mp4packVideo(byte[] data, int size, int isKeyFrame) {
		if (muxer == null || data == null || size <= 0)
			return -1;
		if (frameNo == 0 && (isKeyFrame != 1 || HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(data, null, new int[2], null) != 0))
			return -1; // the file starts with an H.264 key frame
		long now = System.currentTimeMillis();
		if (frameNo == 0)
			startMillis = now;
		long pts = (now - startMillis) * timescale / 1000;
		ByteBuffer buf = ByteBuffer.allocate(size);
		buf.put(data, 0, size).flip();
		Packet p = Packet.createPacket(buf, pts, timescale, 0, frameNo++,
				isKeyFrame == 1 ? Packet.FrameType.KEY : Packet.FrameType.INTER, null);
		try {
			flush(Math.max(1, pts - (pending == null ? 0 : pending.getPts())));
		} catch (IOException e) {
			return -1;
		}
		pending = p;
		return 0;
	}

	public static synchronized int mp4close() {
		if (muxer == null)
			return -1;
		int ret = 0;
		try {
			flush(timescale / fps);
			if (frameNo > 0)
				muxer.finish();
		} catch (IOException e) {
			ret = -1;
		}
		NIOUtils.closeQuietly(out);
		out = null;
		muxer = null;
		track = null;
		pending = null;
		return ret;
	}

	private static void flush(long duration) throws IOException {
		if (pending == null)
			return;
		pending.setDuration(duration);
		track.addFrame(pending);
		pending = null;
	}
}
