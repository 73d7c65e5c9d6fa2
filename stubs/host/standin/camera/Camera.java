// Part of the camera stand-in (standin.camera.CameraServer): one served camera - its identity, its
// settings state (set-commands store, get-commands answer from it), its HTTP-style config pages
// (cmd 902), its recordings and its pre-encoded video loops.
package standin.camera;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Camera {
	static final Charset UTF8 = Charset.forName("UTF-8");
	/** get-cmd, set-cmd, state group, key parts (c = per channel, s = per which_stream). */
	static final String[] PAIRS = { "204,205,quality,c", "206,207,schedule,c", "208,209,ircut,c", "210,211,mirror,c",
			"212,213,email,", "214,215,motion,c", "216,217,dst,", "218,219,codec,cs", "220,221,osd,c", "900,901,prompt,",
			"905,906,light," };

	final String id, did, user, name, model, version, ip, mac;
	final int channels, sid, index;
	final Properties cfg;
	String password;
	long timeOffsetMs;
	String random = "";
	final Map<String, JSONObject> state = new LinkedHashMap<String, JSONObject>();
	final Map<String, String> http = new LinkedHashMap<String, String>();
	volatile byte[][][] loops;

	Camera(Properties cfg, String id, int index) {
		this.cfg = cfg;
		this.id = id;
		this.index = index;
		did = cfg.getProperty(id + ".did");
		user = cfg.getProperty(id + ".user", "admin");
		channels = Integer.parseInt(cfg.getProperty(id + ".channels", "1"));
		model = cfg.getProperty(id + ".model", "IPC");
		version = cfg.getProperty(id + ".version", "V1.0.0");
		ip = cfg.getProperty(id + ".ip", "127.0.0.1");
		mac = cfg.getProperty(id + ".mac", "02:00:00:00:00:00");
		sid = Integer.parseInt(cfg.getProperty(id + ".sid", "0"));
		name = cfg.getProperty(id + ".name", id);
		reset();
	}

	/** Factory state: settings, pages and password from the config. */
	public synchronized void reset() {
		password = cfg.getProperty(id + ".password", "");
		timeOffsetMs = 0;
		state.clear();
		http.clear();
		for (String k : cfg.stringPropertyNames())
			if (k.startsWith("http."))
				http.put(k.substring(5), cfg.getProperty(k).replace("${did}", did).replace("${name}", name));
	}

	public String getDid() {
		return did;
	}

	public synchronized String getPassword() {
		return password;
	}

	/** A copy of one state entry ("group" or "group/channel[/stream]"), as the camera would answer it. */
	public synchronized JSONObject state(String key) {
		return copy(st(key));
	}

	/** Changes one state entry as the device itself would (a channel camera going on- or offline). */
	public synchronized void state(String key, JSONObject value) {
		state.put(key, copy(value));
	}

	/** The camera's clock, in its time zone (the one cmd 203 last set, else the host's). */
	public synchronized Calendar time() {
		int tz = st("time").optInt("tz_offset", TimeZone.getDefault().getRawOffset() / 1000);
		Calendar c = Calendar.getInstance(new SimpleTimeZone(tz * 1000, "GMT"));
		c.setTimeInMillis(System.currentTimeMillis() + timeOffsetMs);
		return c;
	}

	/** The XML kept for a cmd 902 path. */
	public synchronized String http(String path) {
		return http.get(path);
	}

	JSONObject st(String key) {
		JSONObject o = state.get(key);
		if (o == null) {
			String group = key.split("/")[0];
			o = parse(cfg.getProperty(id + ".state." + group, cfg.getProperty("state." + group, "{}")));
			state.put(key, o);
		}
		return o;
	}

	/** Answers one command; null = no reply. */
	synchronized String handle(CameraServer.Conn conn, int cmd, JSONObject req) throws JSONException, java.io.IOException {
		if (cmd == 11)
			return login(conn, req);
		if (cmd != 700 && cmd != 701 && !conn.loggedIn)
			return err("auth_failure");
		for (String p : PAIRS) {
			String[] f = p.split(",", -1);
			if (cmd != Integer.parseInt(f[0]) && cmd != Integer.parseInt(f[1]))
				continue;
			String key = f[2];
			if (f[3].contains("c")) {
				int ch = channel(req);
				if (ch < 0)
					return err("invalid_channel");
				key += "/" + ch;
			}
			if (f[3].contains("s"))
				key += "/" + req.optString("which_stream", "0");
			JSONObject s = st(key);
			if (cmd == Integer.parseInt(f[0]))
				return ok(s).put("channel", req.opt("channel")).toString();
			merge(s, req);
			return ok(req).toString();
		}
		switch (cmd) {
		case 12: {
			String auth = b64(req.optString("auth"));
			String np = b64(req.optString("new_password"));
			if (!auth.regionMatches(true, 0, did, 0, did.length()) || !auth.substring(did.length()).equals(":" + user + ":" + password))
				return err("pwd");
			if (!np.equals(b64(req.optString("confirm_password"))))
				return err("param error");
			password = np;
			return ok(null).toString();
		}
		case 13:
			return ok(null).put("model", model).put("version", version).put("list", new JSONArray().put(new JSONObject().put("version", version).put("desc", "current"))).toString();
		case 14:
			st("upgrade").put("status", "upgrading").put("progress", "0").put("package_md5", req.optString("package_md5"));
			return ok(null).toString();
		case 15:
			st("upgrade").put("status", "idle").put("progress", "0");
			return ok(null).toString();
		case 16: {
			JSONObject u = st("upgrade");
			if ("upgrading".equals(u.optString("status"))) {
				int pr = Math.min(100, u.optInt("progress") + 25);
				u.put("progress", String.valueOf(pr)).put("status", pr == 100 ? "done" : "upgrading");
			}
			return ok(u).toString();
		}
		case 17:
			reset();
			return ok(null).toString();
		case 100:
		case 101:
		case 102:
		case 103: {
			List<Integer> chs = channels(req.optString("channel", "0"));
			if (chs.isEmpty())
				return err("invalid_channel");
			conn.stream(cmd, chs, req.optString("quality"));
			for (int i = 0; i < chs.size() - 1; i++)
				conn.reply(cmd, ok(req).put("channel", String.valueOf(chs.get(i))).toString());
			return ok(req).put("channel", String.valueOf(chs.get(chs.size() - 1))).toString();
		}
		case 104:
		case 105:
		case 106:
			st("talk").put("state", cmd == 106 ? "stop" : cmd == 104 ? "start" : req.optString("action"));
			return ok(req).toString();
		case 200:
			return ok(null).put("model", model).put("version", version).put("channel", String.valueOf(channels)).put("mac", mac).put("serial", did).toString();
		case 201:
			return ok(st("cap")).toString();
		case 202: {
			Calendar c = time();
			return ok(null).put("year", "" + c.get(Calendar.YEAR)).put("month", "" + (c.get(Calendar.MONTH) + 1)).put("day", "" + c.get(Calendar.DAY_OF_MONTH))
					.put("hour", "" + c.get(Calendar.HOUR_OF_DAY)).put("minute", "" + c.get(Calendar.MINUTE)).put("second", "" + c.get(Calendar.SECOND))
					.put("tz_offset", "" + c.getTimeZone().getRawOffset() / 1000).toString();
		}
		case 203: {
			st("time").put("tz_offset", req.optString("tz_offset", "" + TimeZone.getDefault().getRawOffset() / 1000));
			Calendar c = time();
			c.set(req.getInt("year"), req.getInt("month") - 1, req.getInt("day"), req.getInt("hour"), req.getInt("minute"), req.getInt("second"));
			timeOffsetMs = c.getTimeInMillis() - System.currentTimeMillis();
			return ok(req).toString();
		}
		case 300:
			return ok(st("ptzcap")).put("channel", req.opt("channel")).toString();
		case 301:
		case 302:
		case 303:
		case 304: {
			int ch = channel(req);
			if (ch < 0)
				return err("invalid_channel");
			return ptz(cmd, st("ptz/" + ch), req);
		}
		case 400:
			return ok(req).put("queryResult", monthMap(req.optInt("year"), req.optInt("month"))).toString();
		case 401: {
			JSONArray list = new JSONArray();
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			for (long[] r : recordings(req.optInt("year"), req.optInt("month"), req.optInt("day")))
				list.put(new JSONObject().put("start_time", f.format(new Date(r[0]))).put("end_time", f.format(new Date(r[1]))).put("record_type", req.optString("record_type", "0")));
			return ok(req).put("list", list).toString();
		}
		case 402:
		case 403:
		case 404:
		case 405:
		case 406:
		case 407:
			return conn.playback(cmd, req);
		case 501:
			return ok(null).toString();
		case 502:
			return ok(st("netcard")).toString();
		case 600:
			return ok(st("sdcard")).toString();
		case 601:
			st("sdcard").put("status", "formatting").put("progress", "0");
			return ok(null).toString();
		case 602: {
			JSONObject sd = st("sdcard");
			int pr = "formatting".equals(sd.optString("status")) ? Math.min(100, sd.optInt("progress") + 50) : 100;
			sd.put("progress", String.valueOf(pr));
			if (pr == 100)
				sd.put("status", "rw").put("available", sd.optString("total"));
			return ok(null).put("progress", String.valueOf(pr)).put("status", sd.optString("status")).toString();
		}
		case 700:
			random = String.valueOf(100000 + new Random().nextInt(900000));
			return ok(null).put("mac", req.optString("mac", mac)).put("ssid", st("wifi").optString("ssid")).put("random", random).toString();
		case 701: {
			String pw = b64(req.optString("password"));
			if (random.length() == 0 || !pw.startsWith(random + ":"))
				return err("pwd");
			st("wifi").put("ssid", req.optString("ssid")).put("password", pw.substring(random.length() + 1));
			st("netcard").put("netcardType", "wifi").put("apMode", "STA");
			return ok(null).put("mac", req.optString("mac", mac)).put("ssid", req.optString("ssid")).put("random", random).toString();
		}
		case 702:
			st("netcard").put("apMode", "AP");
			return ok(null).toString();
		case 703:
			return ok(st("netcfg")).toString();
		case 704: {
			Object n = req.opt("netcard");
			st("netcfg").put("netcard", n instanceof JSONArray ? n : new JSONArray(String.valueOf(n)));
			return ok(req).toString();
		}
		case 705:
			return ok(st("aplist")).toString();
		case 800:
		case 903:
			return ok(req).toString();
		case 902:
			return null;
		case 1102:
			return ok(st("detected")).toString();
		case 1100:
			return ok(st("channels")).put("channel", req.opt("channel")).toString();
		case 1101: {
			JSONArray list = st("channels").getJSONArray("list"), items = req.optJSONArray("list");
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject it = items.getJSONObject(i);
				int ch = it.optInt("ch", -1), at = -1;
				if (ch < 0 || ch >= channels)
					return err("Invalid channel");
				for (int j = 0; j < list.length(); j++)
					if (list.getJSONObject(j).optInt("ch") == ch)
						at = j;
				if (at >= 0)
					list.remove(at);
				if (!"delete".equals(it.optString("operate"))) {
					it.remove("operate");
					list.put(it.put("status", it.optString("uid").length() + it.optString("ipc_address").length() > 0 ? "connected" : "disabled"));
				}
			}
			return ok(null).toString();
		}
		case 1104: {
			JSONArray out = new JSONArray(), list = st("channels").getJSONArray("list");
			for (int ch = 0; ch < channels; ch++) {
				String status = "disabled";
				for (int j = 0; j < list.length(); j++)
					if (list.getJSONObject(j).optInt("ch") == ch)
						status = list.getJSONObject(j).optString("status", "disabled");
				out.put(new JSONObject().put("ch", String.valueOf(ch)).put("status", status));
			}
			return ok(null).put("list", out).toString();
		}
		default:
			return err("invalid command");
		}
	}

	String login(CameraServer.Conn conn, JSONObject req) throws JSONException {
		if (!user.equals(req.optString("username")))
			return err("usr");
		if (!md5(did.toUpperCase(Locale.US) + ":" + user + ":" + password).equalsIgnoreCase(req.optString("auth")))
			return err("pwd");
		conn.loggedIn = true;
		return ok(null).toString();
	}

	String ptz(int cmd, JSONObject p, JSONObject req) throws JSONException {
		String c = req.optString("cmd");
		if (cmd == 301) {
			if ("stop".equals(req.optString("action")) || "stop".equals(c))
				return ok(req).toString();
			int step = Math.max(1, req.optInt("speed", 1));
			String[][] moves = { { "up", "tilt", "1" }, { "down", "tilt", "-1" }, { "left", "pan", "-1" }, { "right", "pan", "1" },
					{ "zoomin", "zoom", "1" }, { "zoomout", "zoom", "-1" }, { "focus_near", "focus", "-1" }, { "focus_far", "focus", "1" } };
			for (String[] m : moves)
				if (m[0].equals(c))
					p.put(m[1], String.valueOf(p.optInt(m[1]) + step * Integer.parseInt(m[2])));
			if ("home".equals(c))
				p.put("pan", "0").put("tilt", "0");
			return ok(req).put("pan", p.optString("pan")).put("tilt", p.optString("tilt")).put("zoom", p.optString("zoom")).toString();
		}
		String group = cmd == 302 ? "presets" : cmd == 303 ? "tracks" : "cruises";
		String id = req.optString(cmd == 304 ? "cruise_id" : "id");
		JSONObject g = p.getJSONObject(group);
		if (cmd == 302 && ("set".equals(c) || "add".equals(c)))
			g.put(id, new JSONObject().put("pan", p.optString("pan")).put("tilt", p.optString("tilt")).put("zoom", p.optString("zoom")));
		else if (cmd == 302 && ("call".equals(c) || "goto".equals(c))) {
			JSONObject at = g.optJSONObject(id);
			if (at == null)
				return err("invalid_parameters");
			merge(p, at);
		} else if ("clear".equals(c) || "del".equals(c) || "delete".equals(c))
			g.remove(id);
		else if (cmd == 304 && req.has("preset_id")) {
			JSONObject cr = g.optJSONObject(id);
			if (cr == null)
				g.put(id, cr = new JSONObject().put("points", new JSONArray()));
			cr.getJSONArray("points").put(new JSONObject().put("preset_id", req.optString("preset_id")).put("speed", req.optString("speed")).put("lasttime", req.optString("lasttime")));
		} else
			g.put(id, (g.optJSONObject(id) == null ? new JSONObject() : g.getJSONObject(id)).put("state", c));
		return ok(req).toString();
	}

	/** Channel numbers named by "0".."15" or "mask<bits>"; empty when none is served. */
	List<Integer> channels(String s) {
		List<Integer> out = new ArrayList<Integer>();
		if (s.startsWith("mask")) {
			for (int i = 4; i < s.length(); i++)
				if (s.charAt(i) == '1' && i - 4 < channels)
					out.add(i - 4);
		} else if (s.matches("[01]{16}")) {
			// the record queries and playback take a bare 16-channel mask
			for (int i = 0; i < s.length(); i++)
				if (s.charAt(i) == '1' && i < channels)
					out.add(i);
		} else {
			try {
				int c = Integer.parseInt(s.trim());
				if (c >= 0 && c < channels)
					out.add(c);
			} catch (NumberFormatException e) {
			}
		}
		return out;
	}

	int channel(JSONObject req) {
		List<Integer> c = channels(req.optString("channel", "0"));
		return c.isEmpty() ? -1 : c.get(0);
	}

	/** Recordings [start, end] (ms) of a day: the configured times on the configured days of the current month. */
	List<long[]> recordings(int year, int month, int day) {
		List<long[]> out = new ArrayList<long[]>();
		Calendar now = Calendar.getInstance();
		if (year != now.get(Calendar.YEAR) || month != now.get(Calendar.MONTH) + 1)
			return out;
		boolean has = false;
		for (String d : cfg.getProperty("records.days", "").split(","))
			has |= d.trim().length() > 0 && day == ("today".equals(d.trim()) ? now.get(Calendar.DAY_OF_MONTH) : Integer.parseInt(d.trim()));
		if (!has)
			return out;
		for (String t : cfg.getProperty("records.times", "").split(",")) {
			String[] se = t.trim().split("-");
			if (se.length != 2)
				continue;
			long[] r = new long[2];
			for (int i = 0; i < 2; i++) {
				Calendar c = Calendar.getInstance();
				c.clear();
				c.set(year, month - 1, day, Integer.parseInt(se[i].substring(0, 2)), Integer.parseInt(se[i].substring(2, 4)), Integer.parseInt(se[i].substring(4, 6)));
				r[i] = c.getTimeInMillis();
			}
			out.add(r);
		}
		return out;
	}

	/** One character per day of the month, '1' where there are recordings. */
	String monthMap(int year, int month) {
		StringBuilder sb = new StringBuilder();
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, Math.max(0, month - 1), 1);
		for (int d = 1; d <= c.getActualMaximum(Calendar.DAY_OF_MONTH); d++)
			sb.append(recordings(year, month, d).isEmpty() ? '0' : '1');
		return sb.toString();
	}

	/** cmd 902: "GET /path" or "PUT /path\r\n\r\n<xml>" -> HTTP-style reply text. */
	synchronized String serveHttp(String req) {
		int sp = req.indexOf(' ');
		int end = req.indexOf("\r\n");
		String method = sp < 0 ? req.trim() : req.substring(0, sp);
		String path = sp < 0 ? "" : req.substring(sp + 1, end < 0 ? req.length() : end).trim();
		if ("GET".equals(method)) {
			String xml = http.get(path);
			return xml == null ? httpReply("404 Not Found", status(path, "4")) : httpReply("200 OK", xml);
		}
		if (!"PUT".equals(method))
			return httpReply("400 Bad Request", status(path, "6"));
		String body = req.indexOf("\r\n\r\n") < 0 ? "" : req.substring(req.indexOf("\r\n\r\n") + 4).trim();
		if (java.util.Arrays.asList(cfg.getProperty(id + ".refuse", "").split(",")).contains(path))
			return httpReply("403 Forbidden", status(path, "4"));
		if (path.equals("/System/FactoryDefault") || path.equals("/System/FactoryDefaultV2"))
			reset();
		if (path.startsWith("/System/"))
			count(st("system"), path.substring(8));
		else {
			if (body.length() == 0)
				return httpReply("400 Bad Request", status(path, "6"));
			String old = http.get(path);
			http.put(path, old == null ? body : Xml.merge(old, body));
		}
		return httpReply("200 OK", status(path, "0"));
	}

	/** Counts the system commands (reboot, defaults, test mail/FTP) the camera has carried out. */
	static void count(JSONObject o, String name) {
		try {
			o.put(name, o.optInt(name) + 1);
		} catch (JSONException e) {
		}
	}

	static String status(String path, String code) {
		return "<ResponseStatus Version=\"1.0\"><requestURL>" + path + "</requestURL><statusCode>" + code + "</statusCode><statusString>"
				+ ("0".equals(code) ? "OK" : "Error") + "</statusString></ResponseStatus>";
	}

	static String httpReply(String status, String xml) {
		return "HTTP/1.1 " + status + "\r\nContent-Type: application/xml\r\nContent-Length: " + (xml.getBytes(UTF8).length + 1) + "\r\n\r\n" + xml + "\n";
	}

	static JSONObject ok(JSONObject from) throws JSONException {
		JSONObject o = new JSONObject().put("result", "ok");
		merge(o, from);
		return o;
	}

	static String err(String result) {
		return "{\"result\":\"" + result + "\"}";
	}

	static void merge(JSONObject into, JSONObject from) {
		if (from == null)
			return;
		try {
			for (Iterator<String> it = from.keys(); it.hasNext();) {
				String k = it.next();
				into.put(k, from.get(k));
			}
		} catch (JSONException e) {
		}
	}

	static JSONObject copy(JSONObject o) {
		return parse(o.toString());
	}

	static JSONObject parse(String s) {
		try {
			return new JSONObject(s);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	static String b64(String s) {
		try {
			return new String(java.util.Base64.getMimeDecoder().decode(s.trim()), UTF8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8)))
				sb.append(String.format("%02x", b & 0xFF));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
