// Stands in for the vendor's "p6s" cloud, the HTTP server behind ErpConstants' endpoints: accounts
// (terminal/*), the user's devices (userDevice/*) and groups (group/*), the enterprise's about page
// (enterprise/info) and demo centre (demo/findDemo). A small server on loopback at the erp.root setting
// (default http://127.0.0.1:8088/p6s) answering {"code", "data"} as the screens read them. Keeps its
// state in memory, seeded from cloud.properties beside it; every call must carry the enterprise's app
// key (in the path, or as "sn"). Codes "sent by SMS" and mails are printed to stdout for the user.
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Runs one shared instance, created lazily by start() and bound to the host and port of erp.root,
 * which sends every request under the root path plus "/api/mgr/" to serve. serve splits the rest
 * of the path on "/" and merges query and body fields into one map. answer then picks the
 * terminal, enterprise, demo, userDevice or group branch. answer is synchronized on the instance,
 * so the accounts, codes, auths, mails, devices and groups maps change under one lock. A branch
 * that returns null or throws gives a 404 "not found"; any other result goes back with status 200
 * as {"code", "data"}. Account ids, login cids, device ids and group ids all come from the one ids
 * counter, which starts at 1000.
 */
public class CloudServer {
	private static CloudServer running;

	static final String EMAIL = "^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$";
	static final long CODE_LIFE = 10 * 60 * 1000L;

	static class Account {
		int id;
		String name, email, pwd;
	}

	static class Code {
		String code;
		int type, count;
		long sent;
	}

	final Properties cfg = new Properties();
	final String key;
	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, Code> codes = new HashMap<String, Code>(); // by phone
	final Map<String, String> auths = new HashMap<String, String>(); // password-reset auth -> account
	final Map<String, String> mails = new HashMap<String, String>(); // last mail by address
	final Map<Integer, JSONObject> devices = new LinkedHashMap<Integer, JSONObject>();
	final Map<Integer, JSONObject> groups = new LinkedHashMap<Integer, JSONObject>();
	final JSONArray demos = new JSONArray();
	final Random random = new Random();
	int ids = 1000;
	HttpServer http;

	public static synchronized CloudServer start() {
		if (running == null) {
			running = new CloudServer(CloudServer.class.getResourceAsStream("cloud.properties"));
			running.listen(URI.create(System.getProperty("erp.root", "http://127.0.0.1:8088/p6s")));
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		start();
		Thread.currentThread().join();
	}

	/** Takes the server down (its state goes with it); start() brings a new one up. */
	public void stop() {
		http.stop(0);
		synchronized (CloudServer.class) {
			if (running == this)
				running = null;
		}
	}

	CloudServer(InputStream config) {
		try {
			cfg.load(config);
			config.close();
			key = cfg.getProperty("enterprise.key");
			for (String name : cfg.stringPropertyNames())
				if (name.startsWith("account."))
					account(name.substring(8), cfg.getProperty(name));
			for (int i = 1; cfg.getProperty("demo." + i) != null; i++) {
				String[] d = cfg.getProperty("demo." + i).split(",");
				demos.put(new JSONObject().put("sn", key).put("did", d[0]).put("username", d[1]).put("pwd", d[2])
						.put("alias", d[3]).put("callCount", "0"));
			}
		} catch (IOException | JSONException e) {
			throw new RuntimeException(e);
		}
	}

	void listen(URI root) {
		try {
			http = HttpServer.create(new InetSocketAddress(root.getHost(), root.getPort()), 0);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		http.createContext(root.getPath() + "/api/mgr/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				serve(x);
			}
		});
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		log("serving " + root + " for app key " + key);
	}

	/** Adds an account (a phone number or an e-mail address), or sets its password. */
	public synchronized void account(String name, String pwd) {
		Account a = accounts.get(name);
		if (a == null) {
			a = new Account();
			a.id = ++ids;
			a.name = name;
			a.email = name.matches(EMAIL) ? name : null;
			accounts.put(name, a);
		}
		a.pwd = pwd;
	}

	/** The last code sent to this phone, or null. */
	public synchronized String code(String phone) {
		Code c = codes.get(phone);
		return c == null ? null : c.code;
	}

	/** The last mail sent to this address, or null. */
	public synchronized String mail(String email) {
		return mails.get(email);
	}

	void serve(HttpExchange x) throws IOException {
		String op = x.getRequestURI().getPath().substring(x.getHttpContext().getPath().length());
		JSONObject reply = null;
		try {
			reply = answer(op.split("/"), params(x));
		} catch (Exception e) {
			log(op + ": " + e);
		}
		byte[] body = (reply == null ? "not found" : reply.toString()).getBytes("UTF-8");
		x.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		x.sendResponseHeaders(reply == null ? 404 : 200, body.length);
		OutputStream out = x.getResponseBody();
		out.write(body);
		out.close();
		log(x.getRequestMethod() + " " + op + " -> " + (reply == null ? "404" : reply));
	}

	/** The query's fields and the body's (a JSON object or a form). */
	static Map<String, String> params(HttpExchange x) throws IOException, JSONException {
		Map<String, String> p = new HashMap<String, String>();
		form(x.getRequestURI().getRawQuery(), p);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		InputStream in = x.getRequestBody();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; )
			b.write(buf, 0, n);
		String body = b.toString("UTF-8").trim();
		if (body.startsWith("{")) {
			JSONObject json = new JSONObject(body);
			for (Iterator<String> it = json.keys(); it.hasNext(); ) {
				String k = it.next();
				p.put(k, json.getString(k));
			}
		} else
			form(body, p);
		return p;
	}

	static void form(String s, Map<String, String> p) throws IOException {
		if (s == null) return;
		for (String kv : s.split("&"))
			if (kv.length() > 0) {
				int i = kv.indexOf('=');
				p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
						i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
	}

	static JSONObject reply(int code, Object data) throws JSONException {
		return new JSONObject().put("code", code).put("data", data);
	}

	synchronized JSONObject answer(String[] op, Map<String, String> p) throws JSONException {
		if (op.length < 2) return null;
		String arg = op.length > 2 ? op[2] : null;
		String what = op[0] + "/" + op[1];
		if (op[0].equals("terminal")) {
			if (!key.equals(arg))
				return what.equals("terminal/register") ? reply(0, 2) : reply(1, what.equals("terminal/modifyPwd") ? 1 : 0);
			return terminal(op[1], p);
		}
		if (what.equals("enterprise/info")) {
			if (!key.equals(arg)) return reply(0, 2);
			return reply(0, new JSONObject().put("about", cfg.getProperty("enterprise.about"))
					.put("aboutEn", cfg.getProperty("enterprise.aboutEn")).put("appversion", cfg.getProperty("enterprise.appversion")));
		}
		if (what.equals("demo/findDemo"))
			return key.equals(arg) ? reply(0, demos) : reply(1, 1);
		if (op[0].equals("userDevice")) return device(op[1], arg, p);
		if (op[0].equals("group")) return group(op[1], p);
		return null;
	}

	JSONObject terminal(String op, Map<String, String> p) throws JSONException {
		String phone = p.get("phone");
		boolean phoneOk = phone != null && phone.matches("\\d{6,15}");
		if (op.equals("loginVerify")) {
			Account a = accounts.get(p.get("account"));
			if (a == null || !a.pwd.equals(p.get("password"))) return reply(0, 2);
			return reply(0, new JSONObject().put("userId", String.valueOf(a.id)).put("cid", String.valueOf(++ids)));
		}
		if (op.equals("register")) {
			String email = p.get("email"), pwd = p.get("pwd");
			if (email == null || !email.matches(EMAIL) || pwd == null || pwd.length() == 0) return reply(0, 0);
			if (accounts.containsKey(email) || findEmail(email) != null) return reply(0, 3);
			account(email, pwd);
			return reply(0, 1);
		}
		if (op.equals("code")) {
			int type = "2".equals(p.get("type")) ? 2 : 1;
			if (!phoneOk) return reply(0, 2);
			if (accounts.containsKey(phone) != (type == 2)) return reply(0, 3);
			Code c = codes.get(phone);
			long now = System.currentTimeMillis();
			if (c != null && now - c.sent < 60 * 1000L) return reply(0, 4);
			if (c != null && c.count >= 10) return reply(0, 5);
			if (c == null) c = new Code();
			c.code = String.format("%06d", random.nextInt(1000000));
			c.type = type;
			c.sent = now;
			c.count++;
			codes.put(phone, c);
			log("SMS to " + phone + ": your " + (type == 1 ? "registration" : "password reset") + " code is " + c.code);
			return reply(0, 1);
		}
		if (op.equals("vcode") || op.equals("fcode")) {
			int type = op.equals("vcode") ? 1 : 2;
			if (!phoneOk) return reply(0, 2);
			if (accounts.containsKey(phone) != (type == 2)) return reply(0, 3);
			Code c = codes.get(phone);
			if (c == null || c.code == null || c.type != type || System.currentTimeMillis() - c.sent > CODE_LIFE) return reply(0, 4);
			if (!c.code.equals(p.get("code"))) return reply(0, 5);
			c.code = null;
			if (type == 2) {
				String auth = UUID.randomUUID().toString();
				auths.put(auth, phone);
				return reply(0, auth);
			}
			String pwd = p.get("password");
			if (pwd == null || pwd.length() == 0) return reply(1, 1);
			account(phone, pwd);
			return reply(0, 1);
		}
		if (op.equals("rcode")) {
			String name = auths.get(p.get("auth")), pwd = p.get("password");
			if (name == null) return reply(0, 4);
			if (pwd == null || pwd.length() == 0) return reply(1, 1);
			auths.remove(p.get("auth"));
			account(name, pwd);
			return reply(0, 1);
		}
		if (op.equals("sendmsg")) {
			String email = p.get("email");
			if (email == null || !email.matches(EMAIL)) return reply(0, 2);
			Account a = findEmail(email);
			if (a == null) return reply(0, 3);
			a.pwd = String.format("%06d", random.nextInt(1000000));
			mails.put(email, "Your password for " + a.name + " has been reset. New password: " + a.pwd);
			log("mail to " + email + ": " + mails.get(email));
			return reply(0, 1);
		}
		if (op.equals("modifyPwd")) {
			String npwd = p.get("npwd");
			if (p.get("account") == null || p.get("pwd") == null || npwd == null || npwd.length() == 0) return reply(1, 1);
			Account a = accounts.get(p.get("account"));
			if (a == null || !a.pwd.equals(p.get("pwd"))) return reply(1, 2);
			a.pwd = npwd;
			return reply(0, 1);
		}
		return null;
	}

	Account findEmail(String email) {
		for (Account a : accounts.values())
			if (email.equalsIgnoreCase(a.email)) return a;
		return null;
	}

	static final String[] DEVICE = {"sn", "account", "did", "username", "pwd", "alias"};

	JSONObject device(String op, String arg, Map<String, String> p) throws JSONException {
		if (op.equals("remove")) {
			Integer id = number(arg);
			JSONObject gone = id == null ? null : devices.remove(id);
			if (gone == null) return reply(1, 1);
			// the device leaves the groups of its account that hold it
			for (JSONObject g : groups.values())
				if (g.getString("account").equals(gone.getString("account"))) {
					JSONArray members = g.getJSONArray("devices");
					for (int i = members.length() - 1; i >= 0; i--)
						if (members.getJSONObject(i).optString("did").equalsIgnoreCase(gone.getString("did"))) members.remove(i);
				}
			return reply(0, 1);
		}
		if (!key.equals(p.get("sn"))) return reply(1, 1);
		if (op.equals("findByAccount")) {
			JSONArray list = new JSONArray();
			for (JSONObject d : devices.values())
				if (d.getString("account").equals(p.get("account"))) list.put(d);
			return reply(0, list);
		}
		if (op.equals("addDevice") || op.equals("addNewDevice")) {
			if (p.get("account") == null || p.get("did") == null) return reply(1, 1);
			for (JSONObject d : devices.values())
				if (d.getString("account").equals(p.get("account")) && d.getString("did").equalsIgnoreCase(p.get("did")))
					return reply(1, 2);
			JSONObject d = new JSONObject().put("id", ++ids);
			for (String k : DEVICE)
				d.put(k, p.containsKey(k) ? p.get(k) : "");
			devices.put(ids, d);
			return reply(0, ids);
		}
		if (op.equals("modify")) {
			JSONObject d = devices.get(number(p.get("id")));
			if (d == null) return reply(1, 1);
			for (String k : DEVICE)
				if (p.containsKey(k)) d.put(k, p.get(k));
			return reply(0, 1);
		}
		return null;
	}

	JSONObject group(String op, Map<String, String> p) throws JSONException {
		if (!key.equals(p.get("sn")) && !op.equals("modifyGroup")) return reply(1, 1);
		if (op.equals("findGroup")) {
			JSONArray list = new JSONArray();
			for (JSONObject g : groups.values())
				if (g.getString("account").equals(p.get("account"))) list.put(g);
			return reply(0, list);
		}
		if (op.equals("addGroup")) {
			if (p.get("account") == null || p.get("name") == null) return reply(1, 1);
			JSONObject g = new JSONObject().put("id", ++ids).put("sn", key).put("account", p.get("account"));
			groups.put(ids, g);
			setGroup(g, p);
			return reply(0, ids);
		}
		JSONObject g = groups.get(number(p.containsKey("gid") ? p.get("gid") : p.get("id")));
		if (g == null) return reply(1, 1);
		if (op.equals("modifyGroup")) {
			setGroup(g, p);
			return reply(0, 1);
		}
		if (op.equals("removeGroup")) {
			groups.remove(g.getInt("id"));
			return reply(0, 1);
		}
		return null;
	}

	/** Takes a group's name and its devices [{alias, did, channel, username, pwd}] from the call. */
	static void setGroup(JSONObject g, Map<String, String> p) throws JSONException {
		if (p.containsKey("name")) g.put("name", p.get("name"));
		JSONArray list = p.containsKey("devices") ? new JSONArray(p.get("devices")) : g.optJSONArray("devices");
		if (list == null) list = new JSONArray();
		for (int i = 0; i < list.length(); i++)
			list.getJSONObject(i).put("gid", g.getInt("id"));
		g.put("devices", list);
	}

	static Integer number(String s) {
		try {
			return Integer.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static void log(String s) {
		System.out.println("[cloud] " + s);
	}
}
