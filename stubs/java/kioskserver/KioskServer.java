// Stand-in for the kiosk server: serves the sample kiosk content of a folder over HTTP on 127.0.0.1,
// with the entitlements (login), logout and purchase-verification services, and the MAS (events, notification
// preferences) and push-registration services.
package kioskserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class KioskServer implements HttpHandler {

	/** The base of the absolute URLs in the sample XML (urltpu, web links), served as this server's own. */
	private static final String CONTENT_BASE = "http://127.0.0.1:18080/";

	private final File mRoot;
	private final HttpServer mServer;
	private final List<String> mReceived = Collections.synchronizedList(new ArrayList<String>());

	public KioskServer(int port, File root) throws IOException {
		mRoot = root.getCanonicalFile();
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this);
		mServer.createContext("/entitlements", this::entitlements);
		mServer.createContext("/logout", ex -> sendPlist(ex, ""));
		// The store stand-in signs nothing, so no purchase can be verified.
		mServer.createContext("/verify", ex -> send(ex, 200, "NO".getBytes(StandardCharsets.UTF_8)));
		mServer.createContext("/mas", this::mas);
		mServer.createContext("/push", this::push);
		mServer.createContext("/appprefs", this::appPrefs);
	}

	public KioskServer start() {
		mServer.start();
		return this;
	}

	public void stop() {
		mServer.stop(0);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public HttpServer getHttpServer() {
		return mServer;
	}

	/** What the MAS and push services received, in order: "/mas <event JSON>", "/push <app id> <token>". */
	public List<String> getReceived() {
		return mReceived;
	}

	/** MAS events: a POST of one JSON event {device, id, date, position, values}; recorded and answered with its id, 400 without one. */
	private void mas(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Matcher id = Pattern.compile("\"id\":(\\d+)").matcher(body);
		if (!"POST".equals(ex.getRequestMethod()) || !id.find()) {
			send(ex, 400, null);
			return;
		}
		mReceived.add("/mas " + body);
		send(ex, 200, ("{\"received\":" + id.group(1) + "}").getBytes(StandardCharsets.UTF_8));
	}

	/** Push registrations: ?idaplicacion=...&token=...; recorded, 400 without a token. */
	private void push(HttpExchange ex) throws IOException {
		Map<String, String> params = params(ex);
		if (params.getOrDefault("token", "").isEmpty()) {
			send(ex, 400, null);
			return;
		}
		mReceived.add("/push " + params.get("idaplicacion") + " " + params.get("token"));
		send(ex, 200, "OK".getBytes(StandardCharsets.UTF_8));
	}

	/** MAS notification preferences: /appprefs/Android/<key> lists the surveys (appprefs/surveys.json), /appprefs/Android/<key>/<survey> gives its groups (appprefs/<survey>.json). */
	private void appPrefs(HttpExchange ex) throws IOException {
		String[] parts = ex.getRequestURI().getPath().split("/");
		File file = new File(mRoot, "appprefs/" + (parts.length == 4 ? "surveys" : parts.length == 5 ? parts[4] : "-") + ".json");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		send(ex, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
			File file = new File(mRoot, path).getCanonicalFile();
			if (!file.getPath().startsWith(mRoot.getPath())) {
				send(ex, 403, null);
				return;
			}
			// The account files of the entitlements service are not published.
			if (file.getName().endsWith(".properties")) {
				send(ex, 404, null);
				return;
			}
			byte[] body;
			long modified;
			if (file.isFile()) {
				body = Files.readAllBytes(file.toPath());
				if (file.getName().endsWith(".xml")) {
					body = new String(body, StandardCharsets.UTF_8).replace(CONTENT_BASE, getBaseUrl()).getBytes(StandardCharsets.UTF_8);
				}
				modified = file.lastModified();
			} else if (path.endsWith(".zip") && new File(file.getPath().replaceAll("\\.zip$", "")).isDirectory()) {
				File dir = new File(file.getPath().replaceAll("\\.zip$", ""));
				body = zip(dir);
				modified = lastModified(dir);
			} else {
				send(ex, 404, null);
				return;
			}
			String etag = "\"" + hash(body) + "\"";
			String lastModified = httpDate(modified);
			ex.getResponseHeaders().set("ETag", etag);
			ex.getResponseHeaders().set("Last-Modified", lastModified);
			String ifNoneMatch = ex.getRequestHeaders().getFirst("If-None-Match");
			String ifModifiedSince = ex.getRequestHeaders().getFirst("If-Modified-Since");
			if (ifNoneMatch != null ? ifNoneMatch.equals(etag) : lastModified.equals(ifModifiedSince)) {
				ex.sendResponseHeaders(304, -1);
				ex.close();
				return;
			}
			send(ex, 200, body);
		} catch (Exception e) {
			send(ex, 500, String.valueOf(e).getBytes("UTF-8"));
		}
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		boolean head = "HEAD".equals(ex.getRequestMethod());
		if (body == null) {
			body = new byte[0];
		}
		if (head) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(code, -1);
		} else {
			ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			OutputStream os = ex.getResponseBody();
			os.write(body);
		}
		ex.close();
	}

	/**
	 * Login with usr/pwd and/or promocode (GET query or POST form): users.properties holds
	 * user=password,product..., promocodes.properties code=product.... OK for the user, OKPROMO for
	 * the promo code alone, OKALL for both, KO (action 1: ask again) otherwise.
	 */
	private void entitlements(HttpExchange ex) throws IOException {
		Map<String, String> params = params(ex);
		String user = params.getOrDefault("usr", "");
		String promo = params.getOrDefault("promocode", "");
		String[] account = user.isEmpty() ? null : entry("users.properties", user);
		boolean userOk = account != null && account[0].equals(params.getOrDefault("pwd", ""));
		String[] promoProducts = promo.isEmpty() ? null : entry("promocodes.properties", promo);
		Set<String> products = new TreeSet<String>();
		if (userOk) {
			products.addAll(Arrays.asList(account).subList(1, account.length));
		}
		if (promoProducts != null) {
			products.addAll(Arrays.asList(promoProducts));
		}
		String code;
		String message;
		if (userOk) {
			code = promoProducts != null ? "OKALL" : "OK";
			message = "Bienvenido, " + user + ".";
		} else if (promoProducts != null) {
			code = "OKPROMO";
			message = "Código promocional aceptado.";
		} else {
			code = "KO";
			message = !promo.isEmpty() && user.isEmpty() ? "El código promocional no es válido." : "Usuario o contraseña incorrectos.";
		}
		StringBuilder array = new StringBuilder();
		for (String product : products) {
			array.append("<string>").append(escape(product)).append("</string>");
		}
		sendPlist(ex, "<key>code</key><string>" + code + "</string>"
				+ "<key>message</key><string>" + escape(message) + "</string>"
				+ "<key>action</key><integer>" + ("KO".equals(code) ? 1 : 0) + "</integer>"
				+ "<key>products</key><array>" + array + "</array>"
				+ "<key>logout</key><dict><key>usr</key><string>" + escape(user) + "</string></dict>");
	}

	/** The values of key in a properties file of the root (comma separated), or null. */
	private String[] entry(String fileName, String key) throws IOException {
		Properties properties = new Properties();
		try (Reader reader = new InputStreamReader(Files.newInputStream(new File(mRoot, fileName).toPath()), StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		String value = properties.getProperty(key);
		return value == null ? null : value.trim().split("\\s*,\\s*", -1);
	}

	/** Parameters of the query and, for a POST, of the form body. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String form = "POST".equals(ex.getRequestMethod())
				? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : null;
		for (String source : new String[] { ex.getRequestURI().getRawQuery(), form }) {
			for (String part : source == null ? new String[0] : source.split("&")) {
				int eq = part.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void sendPlist(HttpExchange ex, String dict) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
		send(ex, 200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>" + dict + "</dict></plist>\n")
				.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] zip(File dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bytes);
		addToZip(zos, dir, "");
		zos.close();
		return bytes.toByteArray();
	}

	private static void addToZip(ZipOutputStream zos, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				addToZip(zos, f, prefix + f.getName() + "/");
			} else {
				ZipEntry entry = new ZipEntry(prefix + f.getName());
				entry.setTime(f.lastModified());
				zos.putNextEntry(entry);
				zos.write(Files.readAllBytes(f.toPath()));
				zos.closeEntry();
			}
		}
	}

	private static long lastModified(File dir) {
		long last = dir.lastModified();
		for (File f : dir.listFiles()) {
			last = Math.max(last, f.isDirectory() ? lastModified(f) : f.lastModified());
		}
		return last;
	}

	private static String hash(byte[] body) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(body)) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static String httpDate(long time) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(time / 1000 * 1000));
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		File root = new File(args.length > 1 ? args[1] : "stubs/kiosk");
		KioskServer server = new KioskServer(port, root).start();
		System.out.println("Kiosk server stand-in serving " + root.getCanonicalPath() + " at " + server.getBaseUrl());
	}
}
