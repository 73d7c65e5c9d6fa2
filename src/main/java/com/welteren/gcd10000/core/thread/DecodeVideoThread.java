package com.welteren.gcd10000.core.thread;

import com.welteren.gcd10000.core.device.P2PDev;

import java.util.LinkedList;

/**
 * One worker of DecodeVideoManage's pool. It takes the frames queued for its stream in arrival
 * order; no decoder is attached to this pool (live and playback video are decoded by
 * P2PNewDev/P2PNewDevProtocol), so taken frames are released.
 */
public class DecodeVideoThread extends Thread {

	public int iIndex;
	public VideoFifo videoFifo = new VideoFifo();
	public boolean bIsFirstFrame = true;
	public byte cPositionId = -1;
	public boolean bIsPlaybackLostFlag = false;
	public boolean bIsOnLiveLostFlag = false;
	public boolean bIsPlaybackFlag = false;
	public int iNoIFrame = 0;
	public String strDID;
	public P2PDev p2pDev;

	public void go() {
		setName("DecodeVideoThread" + iIndex);
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		while (true) {
			try {
				videoFifo.take();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Frames of one stream; addLast keeps a copy because callers reuse their buffers.
	 */
	public static class VideoFifo {

		private final LinkedList<byte[]> list = new LinkedList<byte[]>();

		public synchronized void addLast(byte[] data, int len, int channel) {
			if (data == null || len <= 0) {
				return;
			}
			byte[] copy = new byte[Math.min(len, data.length)];
			System.arraycopy(data, 0, copy, 0, copy.length);
			list.addLast(copy);
			notifyAll();
		}

		public synchronized void removeAll() {
			list.clear();
		}

		synchronized byte[] take() throws InterruptedException {
			while (list.isEmpty()) {
				wait();
			}
			return list.removeFirst();
		}
	}
}
