package com.welteren.gcd10000.core.device;

import java.util.LinkedList;

/**
 * Queue of audio packets (32-byte media header + G.711 payload) from the PPCS media reader to the
 * audio player thread. The producer reuses its buffer, so addLast keeps a copy.
 */
public class FIFO {

	private final LinkedList<byte[]> list = new LinkedList<byte[]>();

	public synchronized void addLast(byte[] buf, int len) {
		if (buf == null || len <= 0) {
			return;
		}
		byte[] data = new byte[Math.min(len, buf.length)];
		System.arraycopy(buf, 0, data, 0, data.length);
		list.addLast(data);
	}

	/**
	 * The oldest packet, or null when empty.
	 */
	public synchronized byte[] removeHead() {
		return list.isEmpty() ? null : list.removeFirst();
	}

	public synchronized boolean isEmpty() {
		return list.isEmpty();
	}

	public synchronized void removeAll() {
		list.clear();
	}
}
