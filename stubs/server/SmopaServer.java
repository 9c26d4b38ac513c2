/*
 * Stand-in for the company's synchronisation server, which cannot be had: a small working
 * replacement, JDK only. It serves what the app's sync code (com.zaldedor.cas.synchronization)
 * asks for and stores what it uploads, in memory and written back to its data file: connection
 * test, provisioning (admin token and PIN, device id and PIN, keys), table download and upload,
 * user messages, new-user registration, blacklist, server time, software versions and the update
 * file. Its licence endpoint always refuses.
 *
 * Run: java stubs/server/SmopaServer.java <port> <datafile>   (binds 127.0.0.1:<port>)
 *
 * Endpoints (JSON in and out; errors are {"error": text, "code": service code or 0}):
 *   GET  /ping                                  {"status":"ok"}
 *   POST /provision {token, adminPin, deviceId, devicePin, serial, publicKey}
 *   POST /license                               always 403
 *   GET  /update, /update.sha1                  the update file (header X-Update-Version), its SHA-1 hex
 * and, with the headers X-Device-Id and X-Device-Pin of a provisioned device:
 *   GET  /provision/key                         {"key": server public key, X.509 base64}
 *   POST /sync {"rows": {table: [row]}}         {"ids": {table: {localId: id}}, "tables": {...}, "userMessages": [...]}
 *   GET  /blacklist                             {"device": bool, "users": [user id]}
 *   POST /users {"username", "pin"}             {"user": row}
 *   GET  /time                                  {"time": epoch ms, "timezone": id}
 *   GET  /versions                              {"entities": [{"version", "url", "expiration"}]}
 * Rows are {column: value} with the app's column names; dates are "yyyy-MM-dd HH:mm:ss".
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked", "rawtypes"})
public class SmopaServer implements HttpHandler {

	private final File file;
	private final Map<String, Object> data;
	private HttpServer http;

	private SmopaServer(File file) throws IOException {
		this.file = file;
		this.data = (Map<String, Object>) new Json(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).value();
	}

	/** Loads the data file and serves it on 127.0.0.1:port. */
	public static SmopaServer start(int port, File data) throws IOException {
		SmopaServer s = new SmopaServer(data);
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/", s);
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("SmopaServer listening on 127.0.0.1:" + args[0] + ", data " + args[1]);
	}

	/** A refusal: HTTP status, the service code the app passes on (0 for none) and a text. */
	static class Refused extends RuntimeException {
		final int status, code;

		Refused(int status, int code, String msg) {
			super(msg);
			this.status = status;
			this.code = code;
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int status = 200;
		Object out;
		try {
			synchronized (this) {
				out = route(ex);
			}
		} catch (Refused r) {
			status = r.status;
			out = map("error", r.getMessage(), "code", r.code);
		} catch (Exception e) {
			status = 500;
			out = map("error", String.valueOf(e), "code", 0);
		}
		byte[] body = out instanceof byte[] ? (byte[]) out : Json.write(out).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "application/octet-stream" : "application/json");
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
	}

	private Object route(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		Map<String, Object> in = new LinkedHashMap<String, Object>();
		if ("POST".equals(ex.getRequestMethod())) {
			String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			if (text.length() > 0)
				in = (Map<String, Object>) new Json(text).value();
		}
		if (path.equals("/ping"))
			return map("status", "ok");
		if (path.startsWith("/update")) {
			byte[] file = str(data.get("update")).getBytes(StandardCharsets.UTF_8);
			List<Object> versions = list(data, "versions");
			if (!versions.isEmpty())
				ex.getResponseHeaders().set("X-Update-Version", str(((Map) versions.get(versions.size() - 1)).get("version")));
			if (!path.endsWith(".sha1"))
				return file;
			return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(file))).getBytes(StandardCharsets.UTF_8);
		}
		if (path.equals("/license"))
			throw new Refused(403, 0, "no licence is available for this device");
		if (path.equals("/provision"))
			return provision(in);

		Map<String, Object> device = device(ex);
		if (path.equals("/provision/key"))
			return map("key", serverKey());
		if (path.equals("/sync"))
			return sync(str(device.get("id")), (Map<String, Object>) in.get("rows"));
		if (path.equals("/blacklist"))
			return map("device", Boolean.TRUE.equals(device.get("blacklisted")), "users", list(data, "blacklist"));
		if (path.equals("/users"))
			return newUser(str(in.get("username")), str(in.get("pin")));
		if (path.equals("/time"))
			return map("time", System.currentTimeMillis(), "timezone", data.get("timezone"));
		if (path.equals("/versions"))
			return map("entities", list(data, "versions"));
		throw new Refused(404, 0, "unknown path " + path);
	}

	/** The device named by the request headers; it must exist, match its PIN and be provisioned. */
	private Map<String, Object> device(HttpExchange ex) {
		Map<String, Object> d = find(list(data, "devices"), "id", ex.getRequestHeaders().getFirst("X-Device-Id"));
		if (d == null || !str(d.get("pin")).equals(str(ex.getRequestHeaders().getFirst("X-Device-Pin"))))
			throw new Refused(401, 63, "unknown device or wrong device PIN");
		if (!Boolean.TRUE.equals(d.get("provisioned")))
			throw new Refused(403, 62, "device is not provisioned");
		return d;
	}

	private Object provision(Map<String, Object> in) throws IOException {
		Map<String, Object> admin = (Map<String, Object>) data.get("admin");
		if (!str(admin.get("token")).equals(str(in.get("token"))) || !str(admin.get("pin")).equals(str(in.get("adminPin"))))
			throw new Refused(403, 0, "admin token or PIN refused");
		Map<String, Object> d = find(list(data, "devices"), "id", in.get("deviceId"));
		if (d == null || !str(d.get("pin")).equals(str(in.get("devicePin"))))
			throw new Refused(403, 0, "unknown device or wrong device PIN");
		// a device is provisioned once; only the same hardware may provision it again
		if (Boolean.TRUE.equals(d.get("provisioned")) && !str(d.get("serial")).equals(str(in.get("serial"))))
			throw new Refused(409, 56, "device is already provisioned");
		d.put("provisioned", true);
		d.put("serial", in.get("serial"));
		d.put("publicKey", in.get("publicKey"));
		save();
		return map("status", "ok");
	}

	private String serverKey() throws Exception {
		if (data.get("serverKey") == null) {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			data.put("serverKey", Base64.getEncoder().encodeToString(g.generateKeyPair().getPublic().getEncoded()));
			save();
		}
		return str(data.get("serverKey"));
	}

	/**
	 * Stores the uploaded rows (a row the server knows, by "serverid", is updated; a new row keeps
	 * the device's id unless it is taken) and answers every table plus the user messages not yet
	 * delivered to this device.
	 */
	private Object sync(String deviceId, Map<String, Object> rows) throws IOException {
		Map<String, Object> tables = (Map<String, Object>) data.get("tables");
		Map<String, Object> ids = new LinkedHashMap<String, Object>();
		if (rows != null)
			for (String name : rows.keySet()) {
				List<Object> table = list(tables, name);
				Map<String, Object> done = new LinkedHashMap<String, Object>();
				for (Object o : (List<Object>) rows.get(name)) {
					Map<String, Object> row = (Map<String, Object>) o;
					Object localId = row.get("id");
					boolean known = row.remove("serverid") != null;
					row.remove("changed");
					Map<String, Object> old = known ? find(table, "id", localId) : null;
					if (old != null) {
						old.putAll(row);
					} else {
						if (find(table, "id", localId) != null)
							row.put("id", nextId(table));
						table.add(row);
					}
					done.put(str(localId), row.get("id"));
				}
				ids.put(name, done);
			}
		List<Object> messages = new ArrayList<Object>();
		for (Object o : list(data, "userMessages")) {
			Map<String, Object> m = (Map<String, Object>) o;
			List<Object> delivered = list(m, "delivered");
			if (!delivered.contains(deviceId)) {
				delivered.add(deviceId);
				Map<String, Object> copy = new LinkedHashMap<String, Object>(m);
				copy.remove("delivered");
				messages.add(copy);
			}
		}
		save();
		return map("ids", ids, "tables", tables, "userMessages", messages);
	}

	private Object newUser(String username, String pin) throws IOException {
		List<Object> users = list((Map<String, Object>) data.get("tables"), "cas_user");
		if (username.length() == 0 || pin.length() == 0 || find(users, "username", username) != null)
			throw new Refused(409, 0, "user " + username + " refused");
		Map<String, Object> user = map("id", nextId(users), "username", username, "firstname", username,
				"server_pin", pin, "isvisible", true, "isadmin", false, "isblacklisted", false);
		users.add(user);
		save();
		return map("user", user);
	}

	private void save() throws IOException {
		Files.write(file.toPath(), (Json.write(data) + "\n").getBytes(StandardCharsets.UTF_8));
	}

	// ---- helpers

	private static List<Object> list(Map<String, Object> m, String key) {
		if (!(m.get(key) instanceof List))
			m.put(key, new ArrayList<Object>());
		return (List<Object>) m.get(key);
	}

	private static Map<String, Object> find(List<Object> rows, String key, Object value) {
		for (Object o : rows)
			if (str(((Map) o).get(key)).equals(str(value)))
				return (Map<String, Object>) o;
		return null;
	}

	private static long nextId(List<Object> rows) {
		long max = 0;
		for (Object o : rows)
			max = Math.max(max, Long.parseLong(str(((Map) o).get("id"))));
		return max + 1;
	}

	private static String str(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** A tiny JSON reader (objects, arrays, strings, numbers, true, false, null) and writer. */
	static class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				i++;
				skip();
				if (s.charAt(i) == '}') {
					i++;
					return m;
				}
				do {
					skip();
					String k = (String) value();
					skip();
					expect(':');
					m.put(k, value());
					skip();
				} while (s.charAt(i++) == ',');
				check('}');
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<Object>();
				i++;
				skip();
				if (s.charAt(i) == ']') {
					i++;
					return l;
				}
				do {
					l.add(value());
					skip();
				} while (s.charAt(i++) == ',');
				check(']');
				return l;
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; (c = s.charAt(i++)) != '"';) {
					if (c == '\\') {
						c = s.charAt(i++);
						if (c == 'u') {
							c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
							i += 4;
						} else if (c == 'n')
							c = '\n';
						else if (c == 't')
							c = '\t';
						else if (c == 'r')
							c = '\r';
						else if (c == 'b')
							c = '\b';
						else if (c == 'f')
							c = '\f';
					}
					b.append(c);
				}
				return b.toString();
			}
			for (String w : new String[] {"true", "false", "null"})
				if (s.startsWith(w, i)) {
					i += w.length();
					return w.equals("null") ? null : Boolean.valueOf(w);
				}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
				i++;
			String n = s.substring(start, i);
			if (n.length() == 0)
				throw new IllegalArgumentException("bad JSON at " + start);
			return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
		}

		private void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
		}

		private void expect(char c) {
			if (s.charAt(i++) != c)
				throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
		}

		private void check(char c) {
			if (s.charAt(i - 1) != c)
				throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
		}

		/** Objects one key a line, except inside arrays, where each element takes one line. */
		static String write(Object o) {
			StringBuilder b = new StringBuilder();
			write(o, b, "");
			return b.toString();
		}

		/** indent null writes on one line. */
		private static void write(Object o, StringBuilder b, String indent) {
			String in = indent == null ? null : indent + "  ";
			String sep = in == null ? ", " : ",\n" + in;
			if (o instanceof Map) {
				b.append(in == null || ((Map<?, ?>) o).isEmpty() ? "{" : "{\n" + in);
				String s = "";
				for (Map.Entry e : ((Map<?, ?>) o).entrySet()) {
					b.append(s);
					write(String.valueOf(e.getKey()), b, null);
					b.append(": ");
					write(e.getValue(), b, in);
					s = sep;
				}
				b.append(in == null || ((Map<?, ?>) o).isEmpty() ? "}" : "\n" + indent + "}");
			} else if (o instanceof List) {
				boolean rows = in != null && !((List<?>) o).isEmpty() && ((List<?>) o).get(0) instanceof Map;
				b.append(rows ? "[\n" + in : "[");
				String s = "";
				for (Object e : (List<?>) o) {
					b.append(s);
					write(e, b, null);
					s = rows ? sep : ", ";
				}
				b.append(rows ? "\n" + indent + "]" : "]");
			} else if (o instanceof String) {
				b.append('"');
				for (char c : ((String) o).toCharArray()) {
					if (c == '"' || c == '\\')
						b.append('\\').append(c);
					else if (c < 0x20)
						b.append(String.format("\\u%04x", (int) c));
					else
						b.append(c);
				}
				b.append('"');
			} else {
				b.append(o);
			}
		}
	}
}
