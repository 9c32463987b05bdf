/*
 * Stand-in for the app's account server (the service behind CommonStrings.SERVER_BASE_IP and
 * BaseControl.basePath), so the app can run and be tested here. Plain JDK (com.sun.net.httpserver)
 * and gson, all data in memory, bound to 127.0.0.1:18080.
 * - POST /index.php/<Controller>/<action> with form fields, answered with the JSON keys the client
 *   reads (Accounts: users, uploads, posts, comments, love messages and flowers; Shop: goods,
 *   collections, orders, resources, billing; AppInfo: config, version, articles, leave word, data
 *   sync).
 * - GET /commonFiles/appFiles/StudyPlan/<dir>/<name> serves uploaded and seeded files back.
 * Billing is a stand-in: every payment stays unpaid unless a test calls markPaid or markRechargePaid. No account gets
 * free use time, alwaysCanUse or gold from the server.
 * Run: mvn -q compile exec:java -Dexec.mainClass=accountserver.AccountServer
 * Tests: AccountServer.start() / AccountServer.stop() (each start begins with fresh data).
 */
package accountserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AccountServer {
	public static final int PORT = 18080;
	static final String FILES = "/commonFiles/appFiles/StudyPlan/";
	static final int PAGE_SIZE = 5;
	static final Gson GSON = new Gson();

	/** One request action: form fields in, a String (sent as it is) or an object (sent as JSON) out. */
	interface Action {
		Object run(Map<String, String> form) throws Exception;
	}

	private static HttpServer server;
	static Accounts accounts;
	static Shop shop;
	static AppInfo app;
	/** "dir/name" to the file's bytes */
	static final Map<String, byte[]> files = new HashMap<>();
	private static final Map<String, Action> routes = new HashMap<>();

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		files.clear();
		routes.clear();
		accounts = new Accounts(routes);
		shop = new Shop(routes);
		app = new AppInfo(routes);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/index.php/", AccountServer::answer);
		server.createContext(FILES, AccountServer::serveFile);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Account server stand-in on http://127.0.0.1:" + PORT + " (Ctrl+C stops it)");
		Thread.currentThread().join();
	}

	/** For tests: the server's latest version; a client below versionCode is offered the apk (none by default). */
	public static synchronized void setNewVersion(int versionCode, String apkPath, String upMessage) {
		app.setNewVersion(versionCode, apkPath, upMessage);
	}

	/** For tests: the billing stand-in pays the next recharge from this device; nothing else ever does. */
	public static synchronized void markRechargePaid(String driverCode) {
		shop.markRechargePaid(driverCode);
	}

	/** For tests: the billing stand-in marks this order paid; nothing else ever does. */
	public static synchronized void markPaid(int orderId) {
		shop.markPaid(orderId);
	}

	static String fileUrl(String dir, String name) {
		return "http://127.0.0.1:" + PORT + FILES + dir + "/" + name;
	}

	static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	static Map<String, Object> json(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	static int num(Map<String, String> form, String key) {
		String value = form.get(key);
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
	}

	static double decimal(Map<String, String> form, String key) {
		String value = form.get(key);
		return value == null || value.isEmpty() ? 0 : Double.parseDouble(value.trim());
	}

	static String text(Map<String, String> form, String key) {
		String value = form.get(key);
		return value == null ? "" : value;
	}

	/** One page of a list, with the paging keys the screens read. */
	static Map<String, Object> page(List<?> all, int page) {
		page = Math.max(page, 1);
		int from = Math.min((page - 1) * PAGE_SIZE, all.size());
		int to = Math.min(from + PAGE_SIZE, all.size());
		return json("code", 1, "list", new ArrayList<>(all.subList(from, to)), "nowPage", page,
				"totalPage", (all.size() + PAGE_SIZE - 1) / PAGE_SIZE, "count", all.size());
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String action = exchange.getRequestURI().getPath().substring("/index.php/".length());
		Action run = routes.get(action);
		if (run == null) {
			send(exchange, 404, "text/plain", ("no such action: " + action).getBytes(StandardCharsets.UTF_8));
			return;
		}
		try {
			Object result;
			synchronized (AccountServer.class) {
				result = run.run(form(exchange));
			}
			String body = result instanceof String ? (String) result : GSON.toJson(result);
			send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void serveFile(HttpExchange exchange) throws IOException {
		byte[] data;
		synchronized (AccountServer.class) {
			data = files.get(exchange.getRequestURI().getPath().substring(FILES.length()));
		}
		if (data == null)
			send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
		else
			send(exchange, 200, "application/octet-stream", data);
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(body);
		Map<String, String> form = new HashMap<>();
		for (String pair : body.toString(StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
