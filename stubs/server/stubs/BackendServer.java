// Stand-in for the app's HTTPS backend, https://203.0.113.10:9527?service=<name> (BLEScannerDialog uses
// 203.0.113.1:9527), which cannot be reached here. The app keeps its URLs and reaches this server through
// the JVM proxy setting -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<port>: it answers CONNECT and then
// speaks TLS with a self-signed certificate for both addresses, made by the JDK's keytool; a client trusts
// it through tls() (or the printed trust store). JDK only; state in memory.
// Run: java stubs/server/stubs/BackendServer.java [port [firmwareVersion firmwareFile]]   (default port 8089)
// Every verification/reset code it would send by SMS or e-mail is printed on stdout as
// "code <mobile> <code> <sms:number|email:address>".
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class BackendServer {

	static final String BASE = "https://203.0.113.10:9527";
	static final long CODE_TTL = 10 * 60 * 1000L;

	// codes: 101 code expired or none pending, 102 wrong code, 103 mobile already registered,
	// 104 mobile not registered, 105 wrong password, 106 not logged in, 107 missing or bad parameter,
	// 108 tag bound to another account, 110 tag not bound to this account, 111 alarm not found,
	// 112 wrong original password, 114 relative's phone does not match, 115 e-mail does not match
	static final int OK = 0, CODE_EXPIRED = 101, CODE_WRONG = 102, REGISTERED = 103, NO_USER = 104,
			BAD_PASSWORD = 105, NOT_LOGGED_IN = 106, BAD_PARAM = 107, OTHER_OWNER = 108, NOT_BOUND = 110,
			NO_ALARM = 111, BAD_ORIGINAL = 112, PHONE_MISMATCH = 114, EMAIL_MISMATCH = 115;

	static class User {
		int id;
		String mobile, password, username = "", email = "", homeAddr = "", workAddr = "", avatar;
		List<String> relatives = new ArrayList<>();
		boolean first = true;
	}

	static class Code {
		String code, type, to;
		long time;
	}

	static class Device {
		String mac, owner;
		int status = 1;
		List<Map<String, Object>> process = new ArrayList<>();
	}

	static class Alarm {
		int id;
		String owner, status;
		List<Map<String, Object>> track = new ArrayList<>();
	}

	static class Item {
		int id;
		String description, owner, contentType;
		byte[] image;
	}

	static class Reply {
		int code;
		String msg;
		Map<String, Object> info = new LinkedHashMap<>();
		String cookie;
	}

	static class Request {
		String method, path, query, version;
		Map<String, List<String>> headers = new HashMap<>();
		byte[] body = new byte[0];

		String header(String name) {
			List<String> v = headers.get(name.toLowerCase(Locale.ROOT));
			return v == null ? null : v.get(0);
		}
	}

	private final ServerSocket serverSocket;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private final Random random = new Random();
	private final Map<String, User> users = new HashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, Code> verifyCodes = new HashMap<>();
	private final Map<String, Code> resetCodes = new HashMap<>();
	private final Map<String, Device> devices = new LinkedHashMap<>();
	private final List<Map<String, Object>> sightings = new ArrayList<>();
	private final Map<Integer, Alarm> alarms = new LinkedHashMap<>();
	private final List<Item> storage = new ArrayList<>();
	private final List<Map<String, String>> feedback = new ArrayList<>();
	private String firmwareVersion = "2.0";
	private byte[] firmwareImage = new byte[1024];
	private int nextUserId = 1, nextAlarmId = 1, nextItemId = 1;

	private BackendServer(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::acceptLoop, "backend-accept");
		t.setDaemon(true);
		t.start();
	}

	public static BackendServer start(int port) {
		try {
			return new BackendServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("cannot listen on " + port, e);
		}
	}

	public int port() {
		return serverSocket.getLocalPort();
	}

	private static SSLContext tls;
	private static Path trustStore;

	/** The server's TLS: its key and certificate, and trust in that certificate for a client. */
	public static synchronized SSLContext tls() {
		if (tls == null) {
			try {
				trustStore = Files.createTempDirectory("backend").resolve("backend.p12");
				Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
						"-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
						"-dname", "CN=203.0.113.10", "-ext", "SAN=ip:203.0.113.10,ip:203.0.113.1", "-storetype", "PKCS12",
						"-keystore", trustStore.toString(), "-storepass", "backend").inheritIO().start();
				if (keytool.waitFor() != 0) {
					throw new IOException("keytool failed");
				}
				KeyStore store = KeyStore.getInstance("PKCS12");
				try (InputStream in = Files.newInputStream(trustStore)) {
					store.load(in, "backend".toCharArray());
				}
				KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keys.init(store, "backend".toCharArray());
				TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trust.init(store);
				tls = SSLContext.getInstance("TLS");
				tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
			} catch (Exception e) {
				throw new IllegalStateException("cannot make the TLS certificate", e);
			}
		}
		return tls;
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException ignored) {
		}
		for (Socket s : clients) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** The pending registration code sent to mobile, or null. */
	public synchronized String verifyCode(String mobile) {
		Code c = verifyCodes.get(mobile);
		return c == null ? null : c.code;
	}

	/** The pending password-reset code for the account mobile, or null. */
	public synchronized String resetCode(String mobile) {
		Code c = resetCodes.get(mobile);
		return c == null ? null : c.code;
	}

	/** Sets the firmware version offered by user.getupdateversion and the image served at its updateURL. */
	public synchronized void setFirmware(String version, byte[] image) {
		firmwareVersion = version;
		firmwareImage = image.clone();
	}

	/** The feedback received so far, each with contact and content. */
	public synchronized List<Map<String, String>> feedback() {
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> f : feedback) {
			list.add(new LinkedHashMap<>(f));
		}
		return list;
	}

	public static void main(String[] args) throws Exception {
		BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		if (args.length > 2) {
			s.setFirmware(args[1], Files.readAllBytes(Paths.get(args[2])));
		}
		tls();
		System.out.println("listening " + s.port() + ", trust store " + trustStore + " (PKCS12, password backend)");
		System.out.flush();
		Thread.currentThread().join();
	}

	// ---- HTTP ----

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket s = serverSocket.accept();
				clients.add(s);
				Thread t = new Thread(() -> serve(s), "backend-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				Request r = readRequest(in);
				if (r == null) {
					return;
				}
				if ("CONNECT".equals(r.method)) {
					// the client's tunnel to the backend's address: TLS from here on
					out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					SSLSocket tunnel = (SSLSocket) tls().getSocketFactory().createSocket(socket, null, socket.getPort(), false);
					tunnel.setUseClientMode(false);
					in = new BufferedInputStream(tunnel.getInputStream());
					out = tunnel.getOutputStream();
					continue;
				}
				boolean close = "HTTP/1.0".equals(r.version) || "close".equalsIgnoreCase(r.header("Connection"))
						|| "close".equalsIgnoreCase(r.header("Proxy-Connection"));
				handle(r, out, close);
				if (close) {
					return;
				}
			}
		} catch (IOException ignored) {
		} finally {
			clients.remove(s);
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			b.write(c);
		}
		if (c == -1 && b.size() == 0) {
			return null;
		}
		String line = b.toString(StandardCharsets.ISO_8859_1);
		return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
	}

	private static byte[] readFully(InputStream in, int n) throws IOException {
		byte[] b = in.readNBytes(n);
		if (b.length < n) {
			throw new IOException("short body");
		}
		return b;
	}

	private static Request readRequest(InputStream in) throws IOException {
		String line = readLine(in);
		while (line != null && line.isEmpty()) {
			line = readLine(in);
		}
		if (line == null) {
			return null;
		}
		String[] parts = line.split(" ");
		if (parts.length < 2) {
			throw new IOException("bad request line " + line);
		}
		Request r = new Request();
		r.method = parts[0];
		r.version = parts.length > 2 ? parts[2] : "HTTP/1.0";
		String target = parts[1];
		int scheme = target.indexOf("://");
		if (scheme >= 0) {
			// proxy form: drop scheme and authority; the path may be empty
			int start = scheme + 3;
			int end = start;
			while (end < target.length() && target.charAt(end) != '/' && target.charAt(end) != '?') {
				end++;
			}
			target = target.substring(end);
		}
		int q = target.indexOf('?');
		r.path = q >= 0 ? target.substring(0, q) : target;
		r.query = q >= 0 ? target.substring(q + 1) : "";
		if (r.path.isEmpty()) {
			r.path = "/";
		}
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			if (colon <= 0) {
				continue;
			}
			r.headers.computeIfAbsent(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), k -> new ArrayList<>())
					.add(line.substring(colon + 1).trim());
		}
		if ("chunked".equalsIgnoreCase(r.header("Transfer-Encoding"))) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while (true) {
				String size = readLine(in);
				if (size == null) {
					throw new IOException("short body");
				}
				int semi = size.indexOf(';');
				int n = Integer.parseInt((semi >= 0 ? size.substring(0, semi) : size).trim(), 16);
				if (n == 0) {
					while ((line = readLine(in)) != null && !line.isEmpty()) {
					}
					break;
				}
				body.write(readFully(in, n));
				readLine(in);
			}
			r.body = body.toByteArray();
		} else if (r.header("Content-Length") != null) {
			r.body = readFully(in, Integer.parseInt(r.header("Content-Length")));
		}
		return r;
	}

	private static void write(OutputStream out, int status, String contentType, byte[] body, String cookie,
			boolean close) throws IOException {
		StringBuilder h = new StringBuilder();
		h.append("HTTP/1.1 ").append(status).append(status == 200 ? " OK" : " Not Found").append("\r\n");
		h.append("Content-Type: ").append(contentType).append("\r\n");
		h.append("Content-Length: ").append(body.length).append("\r\n");
		h.append("Cache-Control: no-store\r\n");
		if (cookie != null) {
			h.append("Set-Cookie: ").append(cookie).append("\r\n");
		}
		h.append(close ? "Connection: close\r\n" : "Connection: keep-alive\r\n");
		h.append("\r\n");
		out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	private void handle(Request r, OutputStream out, boolean close) throws IOException {
		Map<String, String> q = parseForm(r.query);
		if (q.containsKey("service")) {
			Map<String, String> params = new HashMap<>(q);
			Map<String, Object[]> files = new HashMap<>();
			String type = r.header("Content-Type");
			if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
				parseMultipart(type, r.body, params, files);
			} else if (r.body.length > 0) {
				params.putAll(parseForm(new String(r.body, StandardCharsets.UTF_8)));
			}
			params.put("service", q.get("service"));
			Reply reply;
			synchronized (this) {
				reply = dispatch(params, files, sessionUser(r));
			}
			System.err.println("backend: " + r.method + " " + q.get("service") + " -> " + reply.code);
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("code", reply.code);
			data.put("msg", reply.msg);
			data.put("info", reply.info);
			Map<String, Object> envelope = new LinkedHashMap<>();
			envelope.put("data", data);
			write(out, 200, "application/json; charset=utf-8", json(envelope).getBytes(StandardCharsets.UTF_8),
					reply.cookie, close);
			return;
		}
		byte[] body = null;
		String contentType = "application/octet-stream";
		if ("GET".equals(r.method)) {
			synchronized (this) {
				Matcher m = Pattern.compile("/storage/(\\d+)\\.jpg").matcher(r.path);
				if (m.matches()) {
					for (Item item : storage) {
						if (item.id == Integer.parseInt(m.group(1))) {
							body = item.image;
							contentType = item.contentType;
						}
					}
				} else if (r.path.equals("/firmware/" + firmwareVersion + ".img")) {
					body = firmwareImage;
				}
			}
		}
		System.err.println("backend: " + r.method + " " + r.path + " -> " + (body == null ? 404 : 200));
		if (body == null) {
			write(out, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8), null, close);
		} else {
			write(out, 200, contentType, body, null, close);
		}
	}

	private static Map<String, String> parseForm(String s) {
		Map<String, String> m = new HashMap<>();
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq >= 0 ? pair.substring(0, eq) : pair;
			String v = eq >= 0 ? pair.substring(eq + 1) : "";
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// text parts go to params; file parts to files as {bytes, content type}
	private static void parseMultipart(String contentType, byte[] body, Map<String, String> params,
			Map<String, Object[]> files) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
		if (!bm.find()) {
			return;
		}
		byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlfcrlf = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				return;
			}
			int headersEnd = indexOf(body, crlfcrlf, start);
			int next = indexOf(body, delimiter, start);
			if (headersEnd < 0 || next < 0) {
				return;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			int contentEnd = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
			byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, contentEnd));
			Matcher name = Pattern.compile("(?i)name=\"([^\"]*)\"").matcher(headers);
			Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
			if (name.find()) {
				if (headers.toLowerCase(Locale.ROOT).contains("filename=")) {
					files.put(name.group(1), new Object[] { content, type.find() ? type.group(1).trim() : "image/jpeg" });
				} else {
					params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private User sessionUser(Request r) {
		List<String> cookies = r.headers.get("cookie");
		if (cookies == null) {
			return null;
		}
		for (String c : cookies) {
			Matcher m = Pattern.compile("(?:^|[;,\\s])sid=([0-9a-f]+)").matcher(c);
			while (m.find()) {
				String mobile = sessions.get(m.group(1));
				if (mobile != null) {
					return users.get(mobile);
				}
			}
		}
		return null;
	}

	// ---- services ----

	private static Reply reply(int code, String msg) {
		Reply r = new Reply();
		r.code = code;
		r.msg = msg;
		return r;
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private String newCode() {
		return String.format(Locale.ROOT, "%04d", random.nextInt(10000));
	}

	private static List<String> jsonValues(String array, String key) {
		List<String> values = new ArrayList<>();
		if (array == null) {
			return values;
		}
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(array);
		while (m.find()) {
			values.add(m.group(1).replaceAll("\\\\(.)", "$1"));
		}
		return values;
	}

	private Device owned(User user, String mac) {
		Device d = mac == null ? null : devices.get(mac.toUpperCase(Locale.ROOT));
		return d != null && d.owner.equals(user.mobile) ? d : null;
	}

	private Reply dispatch(Map<String, String> p, Map<String, Object[]> files, User user) {
		String service = p.get("service");
		long now = System.currentTimeMillis();
		switch (service) {
		case "user.login": {
			User u = users.get(p.get("mobile"));
			if (u == null) {
				return reply(NO_USER, "mobile not registered");
			}
			if (!u.password.equals(p.get("password"))) {
				return reply(BAD_PASSWORD, "wrong password");
			}
			String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Integer.toHexString(u.id);
			sessions.put(token, u.mobile);
			Reply r = reply(OK, "ok");
			r.info.put("user_id", u.id);
			r.info.put("isFirst", u.first ? 1 : 0);
			r.cookie = "sid=" + token;
			return r;
		}
		case "user.sendverifycode": {
			String mobile = p.get("mobile");
			if (empty(mobile)) {
				return reply(BAD_PARAM, "mobile missing");
			}
			if (users.containsKey(mobile)) {
				return reply(REGISTERED, "mobile already registered");
			}
			Code c = new Code();
			c.code = newCode();
			c.time = now;
			c.to = "sms:" + mobile;
			verifyCodes.put(mobile, c);
			System.out.println("code " + mobile + " " + c.code + " " + c.to);
			System.out.flush();
			return reply(OK, "code sent");
		}
		case "user.register": {
			String mobile = p.get("mobile");
			if (empty(mobile) || empty(p.get("password"))) {
				return reply(BAD_PARAM, "mobile or password missing");
			}
			if (users.containsKey(mobile)) {
				return reply(REGISTERED, "mobile already registered");
			}
			Code c = verifyCodes.get(mobile);
			if (c == null || now - c.time > CODE_TTL) {
				verifyCodes.remove(mobile);
				return reply(CODE_EXPIRED, "verification code expired");
			}
			if (!c.code.equalsIgnoreCase(p.get("verifycode"))) {
				return reply(CODE_WRONG, "wrong verification code");
			}
			verifyCodes.remove(mobile);
			User u = new User();
			u.id = nextUserId++;
			u.mobile = mobile;
			u.password = p.get("password");
			u.username = p.get("username") == null ? "" : p.get("username");
			users.put(mobile, u);
			return reply(OK, "registered");
		}
		case "user.sendresetcode": {
			String mobile = p.get("mobile");
			User u = users.get(mobile);
			Code c = new Code();
			if (p.containsKey("email")) {
				if (u == null || u.email.isEmpty() || !u.email.equalsIgnoreCase(p.get("email"))) {
					return reply(EMAIL_MISMATCH, "e-mail does not match the account");
				}
				c.type = "3";
				c.to = "email:" + u.email;
			} else if (p.containsKey("phone_num")) {
				if (u == null || !u.relatives.contains(p.get("phone_num"))) {
					return reply(PHONE_MISMATCH, "phone does not match the account's relatives");
				}
				c.type = "2";
				c.to = "sms:" + p.get("phone_num");
			} else {
				return reply(BAD_PARAM, "email or phone_num missing");
			}
			c.code = newCode();
			c.time = now;
			resetCodes.put(mobile, c);
			System.out.println("code " + mobile + " " + c.code + " " + c.to);
			System.out.flush();
			return reply(OK, "code sent");
		}
		case "user.resetpassword": {
			String mobile = p.get("mobile");
			Code c = resetCodes.get(mobile);
			if (c == null || now - c.time > CODE_TTL) {
				resetCodes.remove(mobile);
				return reply(CODE_EXPIRED, "reset code expired");
			}
			if (!c.code.equalsIgnoreCase(p.get("verifycode")) || (p.containsKey("type") && !c.type.equals(p.get("type")))) {
				return reply(CODE_WRONG, "wrong reset code");
			}
			if (empty(p.get("password"))) {
				return reply(BAD_PARAM, "password missing");
			}
			resetCodes.remove(mobile);
			users.get(mobile).password = p.get("password");
			return reply(OK, "password reset");
		}
		case "user.feedback": {
			if (empty(p.get("contact")) || empty(p.get("content"))) {
				return reply(BAD_PARAM, "contact or content missing");
			}
			Map<String, String> f = new LinkedHashMap<>();
			f.put("contact", p.get("contact"));
			f.put("content", p.get("content"));
			feedback.add(f);
			return reply(OK, "thank you");
		}
		case "user.getupdateversion": {
			Reply r = reply(OK, "ok");
			r.info.put("wareVeriosn", firmwareVersion);
			r.info.put("updateURL", BASE + "/firmware/" + firmwareVersion + ".img");
			return r;
		}
		case "retrieve.storage": {
			int offset, limit;
			try {
				offset = Integer.parseInt(p.getOrDefault("offset", "0"));
				limit = Integer.parseInt(p.getOrDefault("limit", "10"));
			} catch (NumberFormatException e) {
				return reply(BAD_PARAM, "bad offset or limit");
			}
			List<Object> list = new ArrayList<>();
			for (int i = storage.size() - 1 - Math.max(offset, 0); i >= 0 && list.size() < limit; i--) {
				Item item = storage.get(i);
				Map<String, Object> o = new LinkedHashMap<>();
				o.put("id", String.valueOf(item.id));
				o.put("description", item.description);
				o.put("image", BASE + "/storage/" + item.id + ".jpg");
				list.add(o);
			}
			Reply r = reply(OK, "ok");
			r.info.put("storage", list);
			return r;
		}
		default:
			break;
		}
		if (!service.startsWith("user.") && !service.startsWith("retrieve.")) {
			return reply(BAD_PARAM, "unknown service");
		}
		if (user == null) {
			return reply(NOT_LOGGED_IN, "not logged in");
		}
		switch (service) {
		case "user.changepassword": {
			if (!user.password.equals(p.get("original"))) {
				return reply(BAD_ORIGINAL, "wrong original password");
			}
			if (empty(p.get("password")) || !p.get("password").equals(p.get("repeat"))) {
				return reply(BAD_PARAM, "new password missing or not repeated");
			}
			user.password = p.get("password");
			return reply(OK, "password changed");
		}
		case "user.getinfo": {
			Reply r = reply(OK, "ok");
			r.info.put("username", user.username);
			r.info.put("email", user.email);
			List<Object> relative = new ArrayList<>();
			for (String phone : user.relatives) {
				Map<String, Object> o = new LinkedHashMap<>();
				o.put("phone_num", phone);
				relative.add(o);
			}
			r.info.put("relative", relative);
			if (user.avatar != null) {
				r.info.put("avatar", user.avatar);
			}
			return r;
		}
		case "user.setinfo": {
			List<String> macs = new ArrayList<>();
			if (p.containsKey("device")) {
				for (String mac : jsonValues(p.get("device"), "deviceid")) {
					mac = mac.toUpperCase(Locale.ROOT);
					Device d = devices.get(mac);
					if (d != null && !d.owner.equals(user.mobile)) {
						return reply(OTHER_OWNER, "tag bound to another account");
					}
					macs.add(mac);
				}
				if (macs.isEmpty()) {
					return reply(BAD_PARAM, "bad device");
				}
			}
			List<String> phones = jsonValues(p.get("relative"), "phone_num");
			if (p.containsKey("relative") && phones.isEmpty()) {
				return reply(BAD_PARAM, "bad relative");
			}
			for (String mac : macs) {
				if (!devices.containsKey(mac)) {
					Device d = new Device();
					d.mac = mac;
					d.owner = user.mobile;
					devices.put(mac, d);
				}
			}
			if (p.containsKey("username")) {
				user.username = p.get("username");
			}
			if (p.containsKey("email")) {
				user.email = p.get("email");
			}
			if (p.containsKey("relative")) {
				user.relatives = new ArrayList<>(phones.subList(0, Math.min(2, phones.size())));
			}
			if (p.containsKey("home_addr")) {
				user.homeAddr = p.get("home_addr");
			}
			if (p.containsKey("work_addr")) {
				user.workAddr = p.get("work_addr");
			}
			for (String key : p.keySet()) {
				if (!key.equals("service") && !key.equals("device")) {
					user.first = false;
				}
			}
			return reply(OK, "saved");
		}
		case "user.avatar": {
			if (empty(p.get("avatar"))) {
				return reply(BAD_PARAM, "avatar missing");
			}
			user.avatar = p.get("avatar");
			return reply(OK, "avatar saved");
		}
		case "user.getdevice": {
			List<Object> list = new ArrayList<>();
			for (Device d : devices.values()) {
				if (d.owner.equals(user.mobile)) {
					Map<String, Object> o = new LinkedHashMap<>();
					o.put("deviceid", d.mac);
					o.put("status", String.valueOf(d.status));
					list.add(o);
				}
			}
			Reply r = reply(OK, "ok");
			r.info.put("device", list);
			return r;
		}
		case "user.unbinddevice": {
			Device d = owned(user, p.get("deviceid"));
			if (d == null) {
				return reply(NOT_BOUND, "tag not bound to this account");
			}
			devices.remove(d.mac);
			return reply(OK, "unbound");
		}
		case "retrieve.reportsearch":
		case "retrieve.cancelsearch": {
			Device d = owned(user, p.get("deviceid"));
			if (d == null) {
				return reply(NOT_BOUND, "tag not bound to this account");
			}
			if (service.equals("retrieve.reportsearch")) {
				d.status = 2;
				d.process.clear();
				return reply(OK, "search started");
			}
			d.status = 1;
			return reply(OK, "search cancelled");
		}
		case "retrieve.searchprocess": {
			Device d = owned(user, p.get("deviceid"));
			if (d == null) {
				return reply(NOT_BOUND, "tag not bound to this account");
			}
			Reply r = reply(OK, "ok");
			r.info.put("process", new ArrayList<Object>(d.process));
			return r;
		}
		case "retrieve.scanning": {
			if (empty(p.get("deviceid")) || empty(p.get("longitude")) || empty(p.get("latitude"))) {
				return reply(BAD_PARAM, "deviceid or position missing");
			}
			String mac = p.get("deviceid").toUpperCase(Locale.ROOT);
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(now));
			Map<String, Object> s = new LinkedHashMap<>();
			s.put("deviceid", mac);
			s.put("scanner", user.mobile);
			s.put("status", p.get("status"));
			s.put("latitude", p.get("latitude"));
			s.put("longitude", p.get("longitude"));
			s.put("addr", p.get("addr"));
			s.put("scan_time", time);
			sightings.add(s);
			Device d = devices.get(mac);
			if (d != null && d.status != 1) {
				Map<String, Object> point = new LinkedHashMap<>();
				point.put("latitude", p.get("latitude"));
				point.put("longitude", p.get("longitude"));
				point.put("scan_time", time);
				d.process.add(point);
				d.status = 3;
			}
			return reply(OK, "recorded");
		}
		case "retrieve.reportalarm": {
			int id;
			try {
				id = Integer.parseInt(p.getOrDefault("alarm_id", "0").trim());
			} catch (NumberFormatException e) {
				return reply(BAD_PARAM, "bad alarm_id");
			}
			if (empty(p.get("longitude")) || empty(p.get("latitude"))) {
				return reply(BAD_PARAM, "position missing");
			}
			Alarm a;
			if (id == 0) {
				a = new Alarm();
				a.id = nextAlarmId++;
				a.owner = user.mobile;
				a.status = p.getOrDefault("status", "0");
				alarms.put(a.id, a);
			} else {
				a = alarms.get(id);
				if (a == null || !a.owner.equals(user.mobile)) {
					return reply(NO_ALARM, "alarm not found");
				}
			}
			Map<String, Object> point = new LinkedHashMap<>();
			point.put("latitude", p.get("latitude"));
			point.put("longitude", p.get("longitude"));
			point.put("track_time", p.getOrDefault("track_time", String.valueOf(now)));
			point.put("status", a.status);
			point.put("addr", p.getOrDefault("addr", ""));
			a.track.add(point);
			Reply r = reply(OK, "ok");
			r.info.put("alarm_id", a.id);
			return r;
		}
		case "retrieve.getalarmtrack": {
			Alarm last = null;
			for (Alarm a : alarms.values()) {
				if (a.owner.equals(user.mobile)) {
					last = a;
				}
			}
			Reply r = reply(OK, "ok");
			r.info.put("track", last == null ? new ArrayList<Object>() : new ArrayList<Object>(last.track));
			return r;
		}
		case "retrieve.uploadstorage": {
			Object[] image = files.get("image");
			if (image == null || ((byte[]) image[0]).length == 0) {
				return reply(BAD_PARAM, "image missing");
			}
			Item item = new Item();
			item.id = nextItemId++;
			item.description = p.getOrDefault("description", "");
			item.owner = user.mobile;
			item.image = (byte[]) image[0];
			item.contentType = (String) image[1];
			storage.add(item);
			Reply r = reply(OK, "uploaded");
			r.info.put("id", String.valueOf(item.id));
			r.info.put("image", BASE + "/storage/" + item.id + ".jpg");
			return r;
		}
		default:
			return reply(BAD_PARAM, "unknown service");
		}
	}

	// ---- JSON output ----

	static String json(Object v) {
		StringBuilder b = new StringBuilder();
		json(b, v);
		return b.toString();
	}

	@SuppressWarnings("unchecked")
	private static void json(StringBuilder b, Object v) {
		if (v == null) {
			b.append("null");
		} else if (v instanceof Number || v instanceof Boolean) {
			b.append(v);
		} else if (v instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				if (!first) {
					b.append(',');
				}
				first = false;
				json(b, e.getKey());
				b.append(':');
				json(b, e.getValue());
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			boolean first = true;
			for (Object o : (List<Object>) v) {
				if (!first) {
					b.append(',');
				}
				first = false;
				json(b, o);
			}
			b.append(']');
		} else {
			String s = v.toString();
			b.append('"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
				case '"':
					b.append("\\\"");
					break;
				case '\\':
					b.append("\\\\");
					break;
				case '\n':
					b.append("\\n");
					break;
				case '\r':
					b.append("\\r");
					break;
				case '\t':
					b.append("\\t");
					break;
				default:
					if (c < 0x20) {
						b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
					} else {
						b.append(c);
					}
				}
			}
			b.append('"');
		}
	}
}
