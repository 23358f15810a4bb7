/*
 * Stand-in for the game's server, on 127.0.0.1 with a free port:
 * - POST /login.php (uid, token): code 0 and the game account of that Huawei uid, else code 1.
 * - POST /order.php (account, ...): code 0, a new order id, its sign and the notify address,
 *   else code 1.
 * - GET /<folder>/<name>.amr: that record from the folder given to the constructor, else 404.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class GameServer {
	private final File records;
	private final AtomicInteger orders = new AtomicInteger();
	private HttpServer server;

	public GameServer(File records) {
		this.records = records;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The server's address, such as http://127.0.0.1:40123, without a closing "/". */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if ("POST".equals(ex.getRequestMethod()) && path.equals("/login.php")) {
				send(ex, 200, login(form(ex)).toString().getBytes(StandardCharsets.UTF_8));
			} else if ("POST".equals(ex.getRequestMethod()) && path.equals("/order.php")) {
				send(ex, 200, order(form(ex)).toString().getBytes(StandardCharsets.UTF_8));
			} else {
				File file = new File(records, path).getCanonicalFile();
				boolean found = path.endsWith(".amr") && file.isFile()
						&& file.getPath().startsWith(records.getCanonicalPath() + File.separator);
				send(ex, found ? 200 : 404, found ? Files.readAllBytes(file.toPath()) : new byte[0]);
			}
		} catch (Exception e) {
			send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject login(Map<String, String> form) throws Exception {
		String uid = form.getOrDefault("uid", "");
		if (uid.isBlank() || form.getOrDefault("token", "").isBlank())
			return new JSONObject().put("code", 1).put("msg", "uid and token are required");
		return new JSONObject().put("code", 0).put("account", "hw" + uid);
	}

	private JSONObject order(Map<String, String> form) throws Exception {
		if (form.getOrDefault("account", "").isEmpty())
			return new JSONObject().put("code", 1).put("msg", "account is required");
		String order = form.get("account") + "-" + System.currentTimeMillis() + "-" + orders.incrementAndGet();
		String notify = url() + "/notify.php";
		StringBuilder signed = new StringBuilder();
		for (Map.Entry<String, String> field : form.entrySet())
			signed.append(field.getKey()).append('=').append(field.getValue()).append('&');
		signed.append("order=").append(order).append("&notifyUrl=").append(notify);
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(signed.toString().getBytes(StandardCharsets.UTF_8));
		StringBuilder sign = new StringBuilder();
		for (byte b : digest)
			sign.append(String.format("%02x", b));
		return new JSONObject().put("code", 0).put("order", order).put("sign", sign)
				.put("rechargeCallBackUrl", notify);
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new TreeMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
