// Stands in for the P2P (PPCS) SDK's native client: a small TCP client of the camera stand-in
// (address from system property camera.p2p, default 127.0.0.1:32100). Frames both ways:
// [1 byte channel][4 bytes length LE][payload]; hello on channel 0xFF carries the DID and is answered
// with a 4-byte LE status (0 connected, <0 error). Channels 0..3 carry the app's byte streams.
package com.p2p.pppp_api;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps each connection as a Session under an increasing int handle. connect gives the TCP connect
 * 5 s and the hello reply 10 s; a socket closed by PPCS_Connect_Break in that time yields -14, and
 * any other I/O failure yields -3. Each session's daemon thread queues the payloads of channels
 * 0..3, dropping other channels and empty frames, and wakes PPCS_Read, which masks the channel
 * with & 3 and copies across queued chunks until it has the wanted count or time runs out. A
 * failed write or read marks the session closed and wakes every waiting reader.
 */
public class PPCS_APIs {
	private static final int ERROR_TIME_OUT = -3;
	private static final int ERROR_INVALID_SESSION = -11;
	private static final int ERROR_SESSION_CLOSED = -12;
	private static final int ERROR_USER_CONNECT_BREAK = -14;

	private static final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();
	private static final Set<Socket> connecting = new HashSet<Socket>();
	private static final AtomicInteger nextHandle = new AtomicInteger(0);

	public static int PPCS_Initialize(byte[] initString) {
		return 0;
	}

	public static int PPCS_DeInitialize() {
		for (Integer h : sessions.keySet())
			PPCS_Close(h);
		return 0;
	}

	/** Aborts connects in progress. */
	public static int PPCS_Connect_Break() {
		synchronized (connecting) {
			for (Socket s : connecting)
				close(s);
		}
		return 0;
	}

	public static int PPCS_Connect(String did, byte bEnableLanSearch, int udpPort) {
		return connect(did);
	}

	public static int PPCS_ConnectByServer(String did, byte bEnableLanSearch, int udpPort, String serverString) {
		return connect(did);
	}

	public static int PPCS_Check(int session, st_PPCS_Session info) {
		Session s = sessions.get(session);
		if (s == null)
			return ERROR_INVALID_SESSION;
		if (s.closed)
			return ERROR_SESSION_CLOSED;
		if (info != null)
			info.DID = s.did;
		return 0;
	}

	/** Returns the bytes written or a negative error. */
	public static int PPCS_Write(int session, byte channel, byte[] buf, int size) {
		Session s = sessions.get(session);
		if (s == null)
			return ERROR_INVALID_SESSION;
		try {
			s.send(channel & 0xFF, buf, size);
			return size;
		} catch (IOException e) {
			s.shut();
			return ERROR_SESSION_CLOSED;
		}
	}

	/** Reads up to size[0] bytes of the channel: 0 when all read, -3 on timeout (size[0] = what was read). */
	public static int PPCS_Read(int session, byte channel, byte[] buf, int[] size, int timeoutMs) {
		Session s = sessions.get(session);
		int want = size[0];
		size[0] = 0;
		if (s == null)
			return ERROR_INVALID_SESSION;
		Chan c = s.chans[channel & 3];
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (c) {
			int got = 0;
			while (got < want) {
				byte[] head = c.chunks.peekFirst();
				if (head == null) {
					long left = end - System.currentTimeMillis();
					if (s.closed || left <= 0)
						break;
					try {
						c.wait(left);
					} catch (InterruptedException e) {
						break;
					}
					continue;
				}
				int n = Math.min(want - got, head.length - c.off);
				System.arraycopy(head, c.off, buf, got, n);
				got += n;
				c.off += n;
				if (c.off == head.length) {
					c.chunks.removeFirst();
					c.off = 0;
				}
			}
			size[0] = got;
			if (got == want)
				return 0;
			return s.closed && got == 0 ? ERROR_SESSION_CLOSED : ERROR_TIME_OUT;
		}
	}

	public static int PPCS_Close(int session) {
		Session s = sessions.remove(session);
		if (s == null)
			return ERROR_INVALID_SESSION;
		s.shut();
		return 0;
	}

	private static int connect(String did) {
		String addr = System.getProperty("camera.p2p", "127.0.0.1:32100");
		int colon = addr.lastIndexOf(':');
		Socket sock = new Socket();
		synchronized (connecting) {
			connecting.add(sock);
		}
		try {
			sock.connect(new InetSocketAddress(addr.substring(0, colon), Integer.parseInt(addr.substring(colon + 1))), 5000);
			sock.setTcpNoDelay(true);
			Session s = new Session(did, sock);
			s.send(0xFF, did.getBytes("US-ASCII"), did.length());
			DataInputStream in = new DataInputStream(sock.getInputStream());
			sock.setSoTimeout(10000);
			int ch = in.readUnsignedByte();
			int len = readIntLE(in);
			byte[] answer = new byte[len];
			in.readFully(answer);
			int status = ch == 0xFF && len == 4 ? (answer[0] & 0xFF) | (answer[1] & 0xFF) << 8 | (answer[2] & 0xFF) << 16 | answer[3] << 24 : -1;
			if (status < 0) {
				close(sock);
				return status;
			}
			sock.setSoTimeout(0);
			int h = nextHandle.getAndIncrement();
			sessions.put(h, s);
			s.start(in);
			return h;
		} catch (IOException e) {
			boolean broken = sock.isClosed();
			close(sock);
			return broken ? ERROR_USER_CONNECT_BREAK : ERROR_TIME_OUT;
		} finally {
			synchronized (connecting) {
				connecting.remove(sock);
			}
		}
	}

	static int readIntLE(InputStream in) throws IOException {
		int v = 0;
		for (int i = 0; i < 4; i++) {
			int b = in.read();
			if (b < 0)
				throw new IOException("closed");
			v |= b << (8 * i);
		}
		return v;
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	static class Chan {
		final ArrayDeque<byte[]> chunks = new ArrayDeque<byte[]>();
		int off;
	}

	static class Session {
		final String did;
		final Socket sock;
		final OutputStream out;
		final Chan[] chans = { new Chan(), new Chan(), new Chan(), new Chan() };
		volatile boolean closed;

		Session(String did, Socket sock) throws IOException {
			this.did = did;
			this.sock = sock;
			this.out = sock.getOutputStream();
		}

		synchronized void send(int channel, byte[] buf, int size) throws IOException {
			if (closed)
				throw new IOException("closed");
			byte[] f = new byte[5 + size];
			f[0] = (byte) channel;
			f[1] = (byte) size;
			f[2] = (byte) (size >> 8);
			f[3] = (byte) (size >> 16);
			f[4] = (byte) (size >> 24);
			System.arraycopy(buf, 0, f, 5, size);
			out.write(f);
			out.flush();
		}

		/** Reader thread: demultiplexes the server's frames into the per-channel streams. */
		void start(final DataInputStream in) {
			Thread t = new Thread("PPCS-" + did) {
				@Override
				public void run() {
					try {
						while (true) {
							int ch = in.readUnsignedByte();
							byte[] data = new byte[readIntLE(in)];
							in.readFully(data);
							if (ch > 3 || data.length == 0)
								continue;
							Chan c = chans[ch];
							synchronized (c) {
								c.chunks.addLast(data);
								c.notifyAll();
							}
						}
					} catch (IOException e) {
						shut();
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}

		void shut() {
			closed = true;
			close(sock);
			for (Chan c : chans) {
				synchronized (c) {
					c.notifyAll();
				}
			}
		}
	}
}
