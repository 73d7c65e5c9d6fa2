// Stands in for the native file player library behind com.h264.FilePlay.FilePlayer: plays a
// local MP4 with H.264 video (as AppCameraShooting writes) with jcodec on a background thread.
// For each frame it fills FilePlayer.mPixels with RGB565 (little-endian, width*height*2 bytes)
// and calls FileDisplayOneFrame with the frame type (1 key, 2 other) and a value type: 1 total
// seconds (with the first frame), 2 position in seconds, 3 end of file (last frame, type 0).
package standin.shadows;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.jcodec.common.SeekableDemuxerTrack;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.h264.FilePlay.FilePlayer;

@Implements(value = FilePlayer.class, isInAndroidSdk = false)
public class ShadowFilePlayer {
	private static final int TYPE_TOTAL = 1, TYPE_POSITION = 2, TYPE_END = 3;
	private static final Map<Integer, Playback> playbacks = new ConcurrentHashMap<Integer, Playback>();
	private static final AtomicInteger nextHandle = new AtomicInteger(1);

	@RealObject
	private FilePlayer player;

	/** One open file and the thread that plays it. */
	static class Playback implements Runnable {
		final FilePlayer player;
		final FileChannelWrapper channel;
		final AbstractMP4DemuxerTrack track;
		final ShadowFfmpegIF.Slot decoder = new ShadowFfmpegIF.Slot();
		final int totalSeconds;
		Thread thread;
		volatile boolean stopped, paused, rebase, mute;
		volatile float speed = 1;
		volatile int seekPercent = -1;
		byte[] yuv;
		int width, height;

		Playback(FilePlayer player, File file) throws IOException {
			this.player = player;
			channel = NIOUtils.readableChannel(file);
			try {
				track = (AbstractMP4DemuxerTrack) MP4Demuxer.createMP4Demuxer(channel).getVideoTrack();
			} catch (IOException | RuntimeException e) {
				channel.close();
				throw e;
			}
			if (track == null) {
				channel.close();
				throw new IOException("no video track");
			}
			totalSeconds = (int) Math.round(track.getMeta().getTotalDuration());
		}

		public void run() {
			boolean first = true;
			double basePts = 0;
			long baseMillis = 0;
			rebase = true;
			try {
				while (!stopped) {
					if (paused) {
						Thread.sleep(20);
						rebase = true;
						continue;
					}
					int seek = seekPercent;
					if (seek >= 0) {
						seekPercent = -1;
						((SeekableDemuxerTrack) track).gotoSyncFrame(track.getFrameCount() * Math.min(seek, 99) / 100);
						rebase = true;
					}
					Packet p = track.nextFrame();
					if (p == null) {
						show(0, TYPE_END, totalSeconds);
						break;
					}
					byte[] au = NIOUtils.toArray(p.getData());
					Picture pic = decoder.decode(au, au.length);
					if (pic == null)
						continue;
					double pts = p.getPtsD();
					long now = System.currentTimeMillis();
					if (rebase) {
						rebase = false;
						basePts = pts;
						baseMillis = now;
					} else {
						long due = baseMillis + (long) ((pts - basePts) * 1000 / speed);
						if (due > now)
							Thread.sleep(due - now);
					}
					synchronized (this) {
						width = pic.getCroppedWidth();
						height = pic.getCroppedHeight();
						if (yuv == null || yuv.length != width * height * 3 / 2)
							yuv = new byte[width * height * 3 / 2];
						ShadowFfmpegIF.toI420(pic, yuv);
						if (player.mPixels == null || player.mPixels.length != width * height * 2)
							player.mPixels = new byte[width * height * 2];
						ShadowFfmpegIF.changeYUV2RGB565(yuv, player.mPixels, width, height);
					}
					int frameType = p.isKeyFrame() ? 1 : 2;
					if (first) {
						first = false;
						show(frameType, TYPE_TOTAL, totalSeconds);
					}
					show(frameType, TYPE_POSITION, (int) pts);
				}
			} catch (InterruptedException e) {
				// stopped
			} catch (IOException e) {
				show(0, TYPE_END, totalSeconds);
			}
		}

		private void show(int frameType, int type, int value) {
			if (!stopped)
				player.FileDisplayOneFrame(0, frameType, 0, width * height * 2, width, height, type, value);
		}

		void stop() {
			stopped = true;
			Thread t = thread;
			if (t != null && t != Thread.currentThread()) {
				t.interrupt();
				try {
					t.join(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

		/** Saves the current frame as JPEG (PNG if the name ends in .png). */
		synchronized int capture(String path) {
			if (yuv == null)
				return -1;
			byte[] rgb = new byte[width * height * 2];
			ShadowFfmpegIF.changeYUV2RGB565(yuv, rgb, width, height);
			BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			for (int i = 0; i < width * height; i++) {
				int px = (rgb[i * 2] & 0xff) | ((rgb[i * 2 + 1] & 0xff) << 8);
				int r = (px >> 11) << 3, g = ((px >> 5) & 0x3f) << 2, b = (px & 0x1f) << 3;
				img.setRGB(i % width, i / width, (r << 16) | (g << 8) | b);
			}
			File file = new File(path);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			try {
				return ImageIO.write(img, path.toLowerCase().endsWith(".png") ? "png" : "jpg", file) ? 0 : -1;
			} catch (IOException e) {
				return -1;
			}
		}
	}

	@Implementation
	protected static void __staticInitializer__() {
	}

	/** Handle (> 0) of the opened file, 0 if it cannot be played. */
	@Implementation
	public int AVOpenFileDecoder(byte[] szFileName) {
		try {
			Playback pb = new Playback(player, new File(new String(szFileName)));
			int handle = nextHandle.getAndIncrement();
			playbacks.put(handle, pb);
			return handle;
		} catch (IOException | RuntimeException e) {
			return 0;
		}
	}

	@Implementation
	public int AVCloseFileDecoder(int hFileDecoder) {
		Playback pb = playbacks.remove(hFileDecoder);
		if (pb == null)
			return -1;
		pb.stop();
		pb.decoder.close();
		NIOUtils.closeQuietly(pb.channel);
		return 0;
	}

	@Implementation
	public int AVStartFilePlay(int hFileDecoder) {
		Playback pb = playbacks.get(hFileDecoder);
		if (pb == null)
			return -1;
		synchronized (pb) {
			if (pb.thread == null) {
				pb.thread = new Thread(pb, "FilePlayer-" + hFileDecoder);
				pb.thread.setDaemon(true);
				pb.thread.start();
			}
		}
		return 0;
	}

	@Implementation
	public int AVStopFilePlay(int hFileDecoder) {
		Playback pb = playbacks.get(hFileDecoder);
		if (pb == null)
			return -1;
		pb.stop();
		return 0;
	}

	@Implementation
	public int AVFilePause(int hFileDecoder, int bPause) {
		Playback pb = playbacks.get(hFileDecoder);
		if (pb == null)
			return -1;
		pb.paused = bPause != 0;
		return 0;
	}

	/** index > 0 plays index times faster, index < 0 -index times slower. */
	@Implementation
	public int AVFileSetSpeed(int hFileDecoder, int index) {
		Playback pb = playbacks.get(hFileDecoder);
		if (pb == null)
			return -1;
		pb.speed = index > 0 ? index : (index < 0 ? 1f / -index : 1);
		pb.rebase = true;
		return 0;
	}

	/** The recordings carry no audio; the setting is only kept. */
	@Implementation
	public int AVFileSetMute(int hFileDecoder, int index) {
		Playback pb = playbacks.get(hFileDecoder);
		if (pb == null)
			return -1;
		pb.mute = index != 0;
		return 0;
	}

	/** nTime: position in percent of the file; playback goes on from the key frame before it. */
	@Implementation
	public int AVFileSeekPos(int hFileDecoder, int nTime) {
		Playback pb = playbacks.get(hFileDecoder);
		if (pb == null)
			return -1;
		pb.seekPercent = Math.max(0, Math.min(nTime, 100));
		return 0;
	}

	@Implementation
	public int AVFileCapture(int hFileDecoder, String strPath) {
		Playback pb = playbacks.get(hFileDecoder);
		return pb == null ? -1 : pb.capture(strPath);
	}
}
