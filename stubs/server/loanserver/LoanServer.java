// Stand-in for the app's backend (loan API and credit-bureau service): an in-memory server on the JDK's HttpServer.
package loanserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Answers every HttpUrl entry of the app from what it keeps in memory: the seed read from
 * /loanserver/seed.json plus all it stored since. Start with {@link #start(int)}; codes it "sends"
 * by SMS are printed and readable through {@link #lastCode} and {@link #lastCreditCode}.
 */
public class LoanServer {
	static {
		System.setProperty("java.awt.headless", "true");
	}

	static final Gson GSON = new Gson();

	final JsonObject db;
	final Random random = new Random();
	/** phone + "/" + type -> code still valid; sent keeps the last one sent for tests. */
	private final Map<String, String> codes = new HashMap<>(), sent = new HashMap<>();
	/** token -> account id */
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, byte[]> images = new HashMap<>();
	private int seq = 1000;
	private final HttpServer http;
	private final LoanApi loan;
	private final CreditApi credit;

	private LoanServer(int port) throws IOException {
		try (InputStream in = LoanServer.class.getResourceAsStream("/loanserver/seed.json")) {
			if (in == null) {
				throw new IOException("/loanserver/seed.json is not on the classpath");
			}
			db = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		ExecutorService pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "loanserver");
				t.setDaemon(true);
				return t;
			}
		});
		http.setExecutor(pool);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				LoanServer.this.handle(ex);
			}
		});
		loan = new LoanApi(this);
		credit = new CreditApi(this);
	}

	/** Starts a server on 127.0.0.1 (port 0 = any free port). Its threads are daemons. */
	public static LoanServer start(int port) throws IOException {
		final LoanServer s = new LoanServer(port);
		// The dispatcher thread takes the daemon flag of the thread that starts it.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				s.http.start();
			}
		});
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		System.out.println("[loanserver] listening on " + s.baseUrl());
		return s;
	}

	/** e.g. "http://localhost:8080/" (ends with '/'). */
	public String baseUrl() {
		return "http://localhost:" + http.getAddress().getPort() + "/";
	}

	/** Runs standalone: {@code java loanserver.LoanServer [port]} (default 8080). */
	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		new CountDownLatch(1).await();
	}

	// ---- read access for tests ----

	/** Last code sent by SMS to a phone for a type ("01" register, "02" password/phone, "03" identity bind). */
	public synchronized String lastCode(String phone, String type) {
		return sent.get(phone + "/" + type);
	}

	/** Last credit code sent ("dynamic" at registration, "identity" after the answers), by login name or phone. */
	public synchronized String lastCreditCode(String loginNameOrPhone, String kind) {
		return sent.get(loginNameOrPhone + "/" + kind);
	}

	/** Text of the captcha drawn last. */
	public synchronized String lastCaptcha() {
		return credit.lastCaptcha;
	}

	/** Feedback stored so far: [{content, user_id, date_created}]. */
	public synchronized JsonArray feedback() {
		return arr("feedback").deepCopy();
	}

	/** Messages stored for the account of a phone: [{id, about, text, is_read, ...}]. */
	public synchronized JsonArray messages(String phone) {
		JsonArray mine = new JsonArray();
		String id = s(find(arr("accounts"), "account", phone), "id");
		for (JsonElement e : arr("messages")) {
			if (id.equals(s(e.getAsJsonObject(), "account_id"))) {
				mine.add(e.deepCopy());
			}
		}
		return mine;
	}

	/** The latest application stored for a phone, or null. */
	public synchronized JsonObject application(String phone) {
		JsonObject found = null;
		for (JsonElement e : arr("applications")) {
			if (phone.equals(s(e.getAsJsonObject(), "telephone"))) {
				found = e.getAsJsonObject();
			}
		}
		return found == null ? null : found.deepCopy();
	}

	// ---- shared state ----

	JsonArray arr(String name) {
		if (!db.has(name)) {
			db.add(name, new JsonArray());
		}
		return db.getAsJsonArray(name);
	}

	String nextId() {
		return String.valueOf(++seq);
	}

	String newToken(String accountId) {
		String t = Long.toHexString(random.nextLong()) + Long.toHexString(System.nanoTime());
		tokens.put(t, accountId);
		return t;
	}

	void dropToken(String token) {
		tokens.remove(token);
	}

	String accountOfToken(String token) {
		return token == null ? null : tokens.get(token);
	}

	String digits(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) {
			b.append(random.nextInt(10));
		}
		return b.toString();
	}

	/** "Sends" a code: prints it and keeps it under each key. */
	void send(String code, String what, String... keys) {
		for (String k : keys) {
			codes.put(k, code);
			sent.put(k, code);
		}
		System.out.println("[loanserver] SMS " + what + ": " + code);
	}

	/** Checks and uses up a code; a wrong or missing one fails with 400. */
	void useCode(String key, String code, String message) {
		String want = codes.get(key);
		if (want == null || !want.equalsIgnoreCase(code == null ? "" : code.trim())) {
			throw new Fail(400, message);
		}
		codes.remove(key);
	}

	String abs(String url) {
		return url == null || url.isEmpty() || url.startsWith("http") ? url : baseUrl() + url;
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		byte[] out;
		String type = "application/json; charset=utf-8";
		try {
			String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
			if (path.startsWith("images/")) {
				type = "image/png";
				synchronized (this) {
					out = images.get(path);
					if (out == null) {
						out = Pictures.placeholder(path);
						images.put(path, out);
					}
				}
			} else {
				Req r = new Req(ex, path);
				JsonElement answer;
				synchronized (this) {
					if (path.startsWith("news/") && path.endsWith(".html")) {
						type = "text/html; charset=utf-8";
						answer = new JsonPrimitive(loan.newsPage(r.seg[1].replace(".html", "")));
					} else if (path.startsWith("credit/")) {
						answer = credit.handle(r);
					} else {
						if (!"v1.0".equals(ex.getRequestHeaders().getFirst("X-Loan-Media-Type"))) {
							throw new Fail(406, "不支持的接口版本");
						}
						JsonObject o = new JsonObject();
						JsonElement d = loan.handle(r);
						o.add("data", d == null ? JsonNull.INSTANCE : d);
						answer = o;
					}
				}
				out = (answer.isJsonPrimitive() ? answer.getAsString() : GSON.toJson(answer)).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Fail f) {
			code = f.code;
			out = error(f.getMessage());
		} catch (JsonParseException | IllegalStateException | ClassCastException e) {
			code = 400;
			out = error("请求格式错误");
		} catch (RuntimeException e) {
			e.printStackTrace();
			code = 500;
			out = error(e.toString());
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static byte[] error(String title) {
		JsonObject t = new JsonObject(), o = new JsonObject();
		t.addProperty("title", title);
		o.add("errors", t);
		return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
	}

	/** A failure answered as HTTP code with {"errors":{"title":message}}. */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** One request: method, path segments, query, and the JSON it carries (body, or form field post_req_json). */
	static final class Req {
		final String method, token;
		final String[] seg;
		final Map<String, String> query;
		JsonObject body = new JsonObject();
		final JsonObject data;

		Req(HttpExchange ex, String path) throws IOException {
			method = ex.getRequestMethod().toUpperCase();
			seg = path.isEmpty() ? new String[0] : path.split("/");
			query = form(ex.getRequestURI().getRawQuery());
			String t = ex.getRequestHeaders().getFirst("X-Sso-Token");
			token = t == null ? "" : t;
			String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			if (!text.isEmpty() && !text.startsWith("{")) {
				text = form(text).getOrDefault("post_req_json", "").trim();
			}
			if (!text.isEmpty()) {
				body = JsonParser.parseString(text).getAsJsonObject();
			}
			data = body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : body;
		}

		/** Method and path match; '*' in the pattern matches one segment. */
		boolean is(String m, String pattern) {
			String[] p = pattern.split("/");
			if (!method.equals(m) || p.length != seg.length) {
				return false;
			}
			for (int i = 0; i < p.length; i++) {
				if (!p[i].equals("*") && !p[i].equals(seg[i])) {
					return false;
				}
			}
			return true;
		}

		String q(String key) {
			String v = query.get(key);
			return v == null ? "" : v.trim();
		}

		private static Map<String, String> form(String raw) {
			Map<String, String> map = new HashMap<>();
			if (raw != null) {
				for (String pair : raw.split("&")) {
					int i = pair.indexOf('=');
					if (i > 0) {
						map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
								URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
					}
				}
			}
			return map;
		}
	}

	// ---- JSON and value helpers ----

	static String s(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
	}

	static int i(JsonObject o, String key) {
		try {
			return Integer.parseInt(s(o, key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static JsonObject find(JsonArray a, String key, String value) {
		for (JsonElement e : a) {
			if (value != null && value.equals(s(e.getAsJsonObject(), key))) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** A new object with the given keys copied from o (absent keys skipped). */
	static JsonObject pick(JsonObject o, String... keys) {
		JsonObject r = new JsonObject();
		for (String k : keys) {
			if (o.has(k)) {
				r.add(k, o.get(k).deepCopy());
			}
		}
		return r;
	}

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int k = 0; k < kv.length; k += 2) {
			Object v = kv[k + 1];
			o.add((String) kv[k], v instanceof JsonElement ? (JsonElement) v : v instanceof Number
					? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
					: v == null ? JsonNull.INSTANCE : new JsonPrimitive(v.toString()));
		}
		return o;
	}

	static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	static boolean isPhone(String s) {
		return s != null && s.matches("1\\d{10}");
	}

	/** China resident ID: 18 characters, a real birth date and the ISO 7064 check character. */
	static boolean isIdCard(String s) {
		if (s == null || !s.matches("\\d{17}[\\dXx]")) {
			return false;
		}
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
			f.setLenient(false);
			f.parse(s.substring(6, 14));
		} catch (java.text.ParseException e) {
			return false;
		}
		int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
		int sum = 0;
		for (int k = 0; k < 17; k++) {
			sum += (s.charAt(k) - '0') * w[k];
		}
		return "10X98765432".charAt(sum % 11) == Character.toUpperCase(s.charAt(17));
	}
}
