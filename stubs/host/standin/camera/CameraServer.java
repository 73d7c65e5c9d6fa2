// Stands in for the IP cameras and NVRs the app talks to (a device program, loopback only). Serves the
// cameras of standin/camera/cameras.properties: the P2P server that the PPCS stand-in connects to
// (system property camera.p2p, default 127.0.0.1:32100; frames [1 byte channel][4 bytes length LE]
// [payload], DID hello on channel 0xFF), each "p6s---host:port" camera on its own host:port with the
// same framing, the LAN search (UDP 5555) and Wi-Fi provisioning (UDP 7777) on the lan.broadcast address.
// Channel 0 carries the command protocol (16-byte LE header 0xFF0001A3 + JSON), channel 1 the media.
package standin.camera;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraServer {
	private static CameraServer running;

	final Properties cfg = new Properties();
	final Map<String, Camera> cameras = new LinkedHashMap<String, Camera>();
	final List<Closeable> sockets = new CopyOnWriteArrayList<Closeable>();
	final List<Conn> conns = new CopyOnWriteArrayList<Conn>();
	volatile boolean stopped;
	/** DID of the camera whose hotspot the phone is on (only it answers the LAN search), or null. */
	public volatile String hotspot;
	/** DIDs (upper case) of cameras taken off the network. */
	final Set<String> offline = new java.util.concurrent.CopyOnWriteArraySet<String>();

	public static synchronized CameraServer start() {
		if (running == null) {
			try {
				running = new CameraServer(CameraServer.class.getResourceAsStream("cameras.properties"));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			running.listen();
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			running = new CameraServer(new java.io.FileInputStream(args[0]));
			running.listen();
		} else
			start();
		Thread.currentThread().join();
	}

	CameraServer(InputStream config) throws IOException {
		try {
			cfg.load(config);
		} finally {
			config.close();
		}
		int i = 0;
		for (String id : cfg.getProperty("cameras", "").split(","))
			if (id.trim().length() > 0) {
				Camera c = new Camera(cfg, id.trim(), i++);
				cameras.put(c.did.toUpperCase(Locale.US), c);
			}
	}

	/** Takes a camera off the network (its sessions drop, new ones are refused) or brings it back. */
	public void offline(String did, boolean off) {
		if (off)
			offline.add(did.toUpperCase(Locale.US));
		else
			offline.remove(did.toUpperCase(Locale.US));
		for (Conn c : conns)
			if (off && c.cam != null && c.cam.did.equalsIgnoreCase(did))
				close(c.sock);
	}

	/** The channels a camera streams live, over all its sessions. */
	public Set<Integer> live(String did) {
		Set<Integer> out = new TreeSet<Integer>();
		for (Conn c : conns)
			if (c.cam != null && c.cam.did.equalsIgnoreCase(did))
				synchronized (c) {
					out.addAll(c.live.keySet());
				}
		return out;
	}

	/** A camera's playback: {"channels":[..],"pos":ms,"speed":x,"paused":b}, or null when none plays. */
	public org.json.JSONObject playback(String did) {
		for (Conn c : conns)
			if (c.cam != null && c.cam.did.equalsIgnoreCase(did))
				synchronized (c) {
					if (!c.pbChannels.isEmpty())
						try {
							return new org.json.JSONObject().put("channels", new org.json.JSONArray(c.pbChannels)).put("pos", c.pbPos)
									.put("speed", c.pbSpeed).put("paused", c.pbPaused);
						} catch (org.json.JSONException e) {
							throw new RuntimeException(e);
						}
				}
		return null;
	}

	/** The served camera with this DID (any case), or null. */
	public Camera camera(String did) {
		return cameras.get(did.toUpperCase(Locale.US));
	}

	public void stop() {
		stopped = true;
		for (Closeable c : sockets)
			close(c);
		for (Conn c : conns)
			close(c.sock);
		synchronized (CameraServer.class) {
			if (running == this)
				running = null;
		}
	}

	void listen() {
		String p2p = System.getProperty("camera.p2p", "127.0.0.1:32100");
		serve(p2p, null);
		for (Camera c : cameras.values())
			if (c.did.startsWith("p6s---"))
				serve(c.did.substring(6), c);
		String lan = System.getProperty("lan.broadcast", "127.0.0.1");
		udp(lan, 5555);
		udp(lan, 7777);
		thread("encode", new Runnable() {
			public void run() {
				long t0 = System.currentTimeMillis();
				for (Camera c : cameras.values()) {
					byte[][][] l = new byte[c.channels][][];
					for (int ch = 0; ch < c.channels; ch++)
						l[ch] = Media.encodeLoop(c.index * 16 + ch);
					c.loops = l;
				}
				log("video loops ready (" + (System.currentTimeMillis() - t0) + " ms)");
			}
		});
		log("serving " + cameras.keySet() + " p2p " + p2p + " lan " + lan);
	}

	void serve(String hostPort, final Camera lanCamera) {
		int colon = hostPort.lastIndexOf(':');
		try {
			final ServerSocket ss = new ServerSocket();
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(InetAddress.getByName(hostPort.substring(0, colon)), Integer.parseInt(hostPort.substring(colon + 1))));
			sockets.add(ss);
			thread("accept " + hostPort, new Runnable() {
				public void run() {
					while (!stopped) {
						try {
							Conn c = new Conn(ss.accept(), lanCamera);
							conns.add(c);
							thread("conn", c);
						} catch (IOException e) {
							return;
						}
					}
				}
			});
		} catch (IOException e) {
			log("cannot listen on " + hostPort + ": " + e);
		}
	}

	void udp(String host, final int port) {
		try {
			final DatagramSocket ds = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), port));
			sockets.add(ds);
			thread("udp " + port, new Runnable() {
				public void run() {
					byte[] buf = new byte[2048];
					while (!stopped) {
						try {
							DatagramPacket p = new DatagramPacket(buf, buf.length);
							ds.receive(p);
							if (port == 5555)
								search(ds, p);
							else
								wifi(ds, p);
						} catch (IOException e) {
							if (ds.isClosed())
								return;
						} catch (Exception e) {
							log("udp " + port + ": " + e);
						}
					}
				}
			});
		} catch (IOException e) {
			log("cannot listen on udp " + host + ":" + port + ": " + e);
		}
	}

	/** LAN search probe: one reply per camera (MAC 17-22, IP 24-39, SID 97-100, DID 136.. up to ','), to the sender and its port 5556. */
	void search(DatagramSocket ds, DatagramPacket probe) throws IOException {
		if (probe.getLength() < 4 || ByteBuffer.wrap(probe.getData(), 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() != 0xFF0001A3)
			return;
		log("search probe from " + probe.getSocketAddress());
		for (Camera c : cameras.values()) {
			if (hotspot != null && !hotspot.equalsIgnoreCase(c.did))
				continue;
			if (offline.contains(c.did.toUpperCase(Locale.US)))
				continue;
			byte[] r = new byte[200];
			String[] mac = c.mac.split(":");
			for (int i = 0; i < 6 && i < mac.length; i++)
				r[17 + i] = (byte) Integer.parseInt(mac[i], 16);
			byte[] ip = c.ip.getBytes("US-ASCII");
			System.arraycopy(ip, 0, r, 24, Math.min(16, ip.length));
			ByteBuffer.wrap(r, 97, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(c.sid);
			byte[] did = (c.did + ",").getBytes("US-ASCII");
			System.arraycopy(did, 0, r, 136, Math.min(64, did.length));
			ds.send(new DatagramPacket(r, r.length, probe.getSocketAddress()));
			ds.send(new DatagramPacket(r, r.length, probe.getAddress(), 5556));
		}
	}

	/** Wi-Fi provisioning: 16-byte command header + JSON (700 get / 701 set), answered to port 7778 the same way. */
	void wifi(DatagramSocket ds, DatagramPacket p) throws Exception {
		byte[] d = p.getData();
		int cmd = (d[4] & 0xFF) | (d[5] & 0xFF) << 8;
		int len = ByteBuffer.wrap(d, 12, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
		if (len <= 0 || len > p.getLength() - 16)
			len = p.getLength() - 16;
		JSONObject req = Camera.parse(new String(d, 16, len, Camera.UTF8));
		Camera cam = cameras.values().iterator().next();
		for (Camera c : cameras.values())
			if (c.mac.equalsIgnoreCase(req.optString("mac")))
				cam = c;
		Conn provisioning = new Conn(null, cam);
		String reply = cam.handle(provisioning, cmd, req);
		log(cam.did + " wifi " + cmd + " " + req + " -> " + reply);
		byte[] pkt = command(cmd, reply.getBytes(Camera.UTF8));
		ds.send(new DatagramPacket(pkt, pkt.length, p.getAddress(), 7778));
	}

	static byte[] command(int cmd, byte[] body) {
		ByteBuffer b = ByteBuffer.allocate(16 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0xFF0001A3).putShort((short) cmd).putShort((short) 0).putInt(0).putInt(body.length).put(body);
		return b.array();
	}

	static Thread thread(String name, Runnable r) {
		Thread t = new Thread(r, "camera " + name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	static void log(String s) {
		System.out.println("[camera] " + s);
	}

	static void close(Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
		}
	}

	/** One client connection: its login, its live streams and its playback. */
	class Conn implements Runnable {
		final Socket sock;
		final boolean lan;
		Camera cam;
		volatile boolean loggedIn;
		final ByteArrayOutputStream cmdBuf = new ByteArrayOutputStream();
		final Map<Integer, Integer> live = new LinkedHashMap<Integer, Integer>();
		final int[] frameNo = new int[16];
		int audioCh = -1;
		long audioSamples;
		Set<Integer> pbChannels = new TreeSet<Integer>();
		long pbPos, pbEnd;
		double pbSpeed = 1;
		boolean pbPaused;
		int pbFrame;
		long talkBytes;
		Thread streamer;

		Conn(Socket sock, Camera lanCamera) {
			this.sock = sock;
			this.cam = lanCamera;
			this.lan = lanCamera != null;
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(sock.getInputStream());
				sock.setTcpNoDelay(true);
				while (true) {
					int ch = in.readUnsignedByte();
					byte[] b = new byte[Integer.reverseBytes(in.readInt())];
					in.readFully(b);
					if (ch == 0xFF) {
						String did = new String(b, "US-ASCII").trim();
						Camera c = camera(did);
						if (c == null || (lan && c != cam) || offline.contains(did.toUpperCase(Locale.US))) {
							log("hello " + did + ": unknown");
							send(0xFF, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(-6).array());
							break;
						}
						cam = c;
						log("hello " + did + " from " + sock.getRemoteSocketAddress());
						send(0xFF, new byte[4]);
					} else if (ch == 0 && cam != null) {
						cmdBuf.write(b);
						commands();
					} else if (ch == 3)
						talkBytes += b.length;
				}
			} catch (IOException e) {
			} finally {
				close(sock);
				conns.remove(this);
				if (cam != null)
					log(cam.did + " client " + sock.getRemoteSocketAddress() + " closed");
			}
		}

		void commands() throws IOException {
			byte[] b = cmdBuf.toByteArray();
			int off = 0;
			while (b.length - off >= 16) {
				ByteBuffer h = ByteBuffer.wrap(b, off, 16).order(ByteOrder.LITTLE_ENDIAN);
				int sync = h.getInt(off), cmd = h.getShort(off + 4) & 0xFFFF, len = h.getInt(off + 12);
				if (sync != 0xFF0001A3) {
					log("bad command header, dropped");
					off = b.length;
					break;
				}
				if (b.length - off - 16 < len)
					break;
				onCommand(cmd, new String(b, off + 16, len, Camera.UTF8));
				off += 16 + len;
			}
			cmdBuf.reset();
			cmdBuf.write(b, off, b.length - off);
		}

		void onCommand(int cmd, String body) throws IOException {
			String reply;
			try {
				if (cmd == 902)
					reply = loggedIn ? cam.serveHttp(body) : Camera.err("auth_failure");
				else if (cmd == 11 && loggedInClients() >= Integer.parseInt(cfg.getProperty("maxClients", "4"))) {
					log(cam.did + " cmd 11: too many clients");
					reply(0, "{\"result\":\"too many clients\",\"max\":\"" + cfg.getProperty("maxClients", "4") + "\"}");
					return;
				} else
					reply = cam.handle(this, cmd, Camera.parse(body.trim().length() == 0 ? "{}" : body));
			} catch (JSONException e) {
				reply = Camera.err("param error");
			} catch (RuntimeException e) {
				reply = Camera.err("other error");
				log(cam.did + " cmd " + cmd + " failed: " + e);
			}
			log(cam.did + " cmd " + cmd + " " + body.replace("\r\n", " | ") + " -> " + (reply == null ? "-" : reply.length() > 160 ? reply.substring(0, 160).replace("\r\n", " | ") + "..." : reply.replace("\r\n", " | ")));
			if (reply != null)
				reply(cmd, reply);
		}

		int loggedInClients() {
			int n = 0;
			for (Conn c : conns)
				if (c.cam == cam && c.loggedIn && c != this)
					n++;
			return n;
		}

		void reply(int cmd, String body) throws IOException {
			send(0, command(cmd, body.getBytes(Camera.UTF8)));
		}

		void send(int ch, byte[] payload) throws IOException {
			if (sock == null)
				return;
			byte[] f = new byte[5 + payload.length];
			f[0] = (byte) ch;
			ByteBuffer.wrap(f, 1, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(payload.length);
			System.arraycopy(payload, 0, f, 5, payload.length);
			synchronized (this) {
				OutputStream out = sock.getOutputStream();
				out.write(f);
				out.flush();
			}
		}

		/** 100 open video, 101 close video, 102 audio on, 103 audio off. */
		synchronized void stream(int cmd, List<Integer> chs, String quality) {
			for (int c : chs) {
				if (cmd == 100 && !live.containsKey(c))
					live.put(c, 0);
				else if (cmd == 101)
					live.remove(c);
			}
			if (cmd == 102)
				audioCh = chs.get(0);
			else if (cmd == 103)
				audioCh = -1;
			startStreamer();
		}

		/** Playback commands 402..407. */
		synchronized String playback(int cmd, JSONObject req) throws JSONException {
			if (cmd == 402) {
				long start = time(req.optString("start_time")), end = time(req.optString("end_time"));
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(start);
				long from = -1, to = -1;
				for (long[] r : cam.recordings(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)))
					if (from < 0 && r[1] > start && (end <= 0 || r[0] < end)) {
						from = Math.max(r[0], start);
						to = end > 0 ? Math.min(r[1], end) : r[1];
					}
				List<Integer> chs = cam.channels(req.optString("channel", "0"));
				if (from < 0 || chs.isEmpty())
					return Camera.err(chs.isEmpty() ? "invalid_channel" : "invalid_parameters");
				pbChannels = new TreeSet<Integer>(chs);
				pbPos = from;
				pbEnd = to;
				pbPaused = false;
				pbSpeed = 1;
				pbFrame = 0;
				startStreamer();
			} else if (cmd == 403)
				pbSpeed = Math.max(0.25, Double.parseDouble(req.optString("speed", "1")));
			else if (cmd == 404) {
				List<Integer> chs = cam.channels(req.optString("channel", "0"));
				if (req.optString("action").startsWith("del") || "remove".equals(req.optString("action")))
					pbChannels.removeAll(chs);
				else
					pbChannels.addAll(chs);
			} else if (cmd == 405) {
				pbPos = time(req.optString("time"));
				pbFrame = 0;
			} else if (cmd == 406)
				pbChannels.clear();
			else if (cmd == 407)
				pbPaused = "true".equals(req.optString("pause"));
			return Camera.ok(req).toString();
		}

		/** "yyyyMMdd?HH?mm?ss"-like text (any separators) or epoch seconds -> ms. */
		long time(String s) {
			String d = s.replaceAll("[^0-9]", "");
			if (d.length() < 14)
				return d.length() == 0 ? 0 : Long.parseLong(d) * 1000;
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(Integer.parseInt(d.substring(0, 4)), Integer.parseInt(d.substring(4, 6)) - 1, Integer.parseInt(d.substring(6, 8)),
					Integer.parseInt(d.substring(8, 10)), Integer.parseInt(d.substring(10, 12)), Integer.parseInt(d.substring(12, 14)));
			return c.getTimeInMillis();
		}

		void startStreamer() {
			if (streamer != null || sock == null)
				return;
			streamer = thread("stream " + cam.did, new Runnable() {
				public void run() {
					try {
						for (long tick = 0; !sock.isClosed(); tick++) {
							Thread.sleep(40);
							tick(tick);
						}
					} catch (Exception e) {
						close(sock);
					}
				}
			});
		}

		/** Every 40 ms: 320 bytes of audio (live after 102, playback at normal speed); every 200 ms: one video frame per open channel; playback at its speed. */
		void tick(long tick) throws IOException {
			List<byte[]> out = new ArrayList<byte[]>();
			long now = System.currentTimeMillis();
			byte[][][] loops = cam.loops;
			synchronized (this) {
				boolean pb = !live.containsKey(audioCh) && !pbChannels.isEmpty() && !pbPaused && pbSpeed == 1;
				int ach = pb ? pbChannels.iterator().next() : live.containsKey(audioCh) ? audioCh : -1;
				if (ach >= 0) {
					long t = pb ? pbPos : now;
					out.add(Media.frame(0, frameNo[15]++, ach, Media.CODEC_G711U, (int) (t / 1000), (int) (t % 1000) * (pb ? 1 : 1000), Media.tone(audioSamples)));
					audioSamples += Media.AUDIO_CHUNK;
				}
				if (loops != null && tick % (1000 / Media.FPS / 40) == 0)
					for (Map.Entry<Integer, Integer> e : live.entrySet()) {
						int ch = e.getKey(), i = e.getValue();
						e.setValue(i + 1);
						out.add(Media.frame(i % Media.LOOP == 0 ? 1 : 2, frameNo[ch]++, ch, Media.CODEC_H264, (int) (now / 1000), (int) (now % 1000) * 1000, loops[ch][i % Media.LOOP]));
					}
				long every = Math.max(1, Math.round(1000 / Media.FPS / 40 / pbSpeed));
				if (loops != null && !pbChannels.isEmpty() && !pbPaused && tick % every == 0) {
					for (int ch : pbChannels)
						out.add(Media.frame(pbFrame % Media.LOOP == 0 ? 1 : 2, frameNo[ch]++, ch, Media.CODEC_H264, (int) (pbPos / 1000), (int) (pbPos % 1000), loops[ch][pbFrame % Media.LOOP]));
					pbFrame++;
					pbPos += 1000 / Media.FPS;
					if (pbPos >= pbEnd) {
						log(cam.did + " playback reached its end");
						pbChannels.clear();
					}
				}
			}
			for (byte[] f : out)
				send(1, f);
		}
	}
}
