/*
 * Stand-in server (test code) for the app's backend and the outside hosts it names. It listens on ports 80
 * and 443 (https, certificate stubs/standin.jks) of System property standin.ip (default 127.0.0.1); the test
 * JVM resolves every host of stubs/hosts to it (-Djdk.net.hosts.file): www.music-feeds.example (backend),
 * api.soundcloud.com, soundcloud.com, media.soundcloud.example, gdata.youtube.com, i1.ytimg.com,
 * www.youtube.com, www.googleapis.com, www.blogtalkradio.com, api.spreaker.com, stream.deadendhiphop.example,
 * www.deadendhiphop.example, img.example, cdn.example, stream.example, host.example, and the hosts of links the
 * app only hands to a browser: twitter.com, www.facebook.com, instagram.com, itunes.apple.com, play.google.com.
 *
 * GET/HEAD http(s)://host/path serves the file server/host/path of the class path (src/test/resources/server;
 * query ignored; "index.html" for a folder; 404 when missing). Answers worked out from those files:
 * - www.music-feeds.example/api/publisherid.php?id=U : U's zone id from api/publishers.properties (U=zoneid)
 * - .../api/latestblogid.php?id=U&username=N : highest blog id in xml/blogs/U-N.xml
 * - .../api/blogdetails.php?id=U&username=N&blogid=B : "headline;;;story" of blog B in that file
 * - .../api/collector.php (POST) : keeps the form body for collected()
 * - .../api/photosupdated.php?userid=U&username=N&lastupdate=D : "1" when an album or photo of
 *   xml/photos/U-N.xml has a datetime (epoch seconds) after D ("M/d/yyyy h:mm:ss aa"), else "0"
 * - api.soundcloud.com: POST /oauth2/token gives a token for a client_id=client_secret of clients.properties;
 *   /resolve?url=http://soundcloud.com/P 302s to /users/ID (P=ID in users.properties); /users/ID/tracks
 *   serves users/ID/tracks.json; /tracks/T/stream 302s to the media URL of T in streams.properties. API
 *   requests must carry a token it gave out or a listed client_id.
 * - .mp3 files also carry the x-amz-meta-bitrate/-duration headers the SoundCloud wrapper reads, from the
 *   file's first MPEG frame header.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.rules.ExternalResource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class StandInServer extends ExternalResource {
	/** System property keys: shared by every class loader (Robolectric loads this class again per sandbox). */
	private static final String RUNNING = "standin.server.running", COLLECTED = "standin.server.collected";
	private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private static Path root;

	@Override
	protected void before() throws Throwable {
		start();
	}

	/** Bodies (form-encoded) POSTed to the regid collector, in order. */
	@SuppressWarnings("unchecked")
	public static List<String> collected() {
		synchronized (System.getProperties()) {
			Object list = System.getProperties().get(COLLECTED);
			if (list == null) {
				list = Collections.synchronizedList(new ArrayList<String>());
				System.getProperties().put(COLLECTED, list);
			}
			return (List<String>) list;
		}
	}

	/** Starts both servers once per JVM. */
	public static void start() throws Exception {
		synchronized (System.getProperties()) {
			if (System.getProperties().get(RUNNING) != null)
				return;
			root = Paths.get(StandInServer.class.getClassLoader().getResource("server").toURI());
			InetAddress ip = InetAddress.getByName(System.getProperty("standin.ip", "127.0.0.1"));
			HttpServer http = HttpServer.create(new InetSocketAddress(ip, 80), 0);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			for (HttpServer s : new HttpServer[] { http, https }) {
				s.createContext("/", StandInServer::handle);
				s.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "standin");
					t.setDaemon(true);
					return t;
				}));
				s.start();
			}
			System.getProperties().put(RUNNING, http);
		}
	}

	/** The key store is the same file the test JVM trusts. */
	private static SSLContext sslContext() throws Exception {
		char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
		java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/standin.jks"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private static void handle(HttpExchange ex) {
		try {
			String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			String path = ex.getRequestURI().getPath();
			byte[] in = readAll(ex.getRequestBody());
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			if (host.equals("www.music-feeds.example") && path.matches("/api/(publisherid|latestblogid|blogdetails|collector|photosupdated)\\.php"))
				backend(ex, path, q, new String(in, StandardCharsets.UTF_8));
			else if (host.equals("api.soundcloud.com"))
				soundCloud(ex, path, q, form(new String(in, StandardCharsets.UTF_8)));
			else
				file(ex, root.resolve(host + path).normalize());
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private static void backend(HttpExchange ex, String path, Map<String, String> q, String body) throws Exception {
		Path site = root.resolve("www.music-feeds.example");
		if (path.equals("/api/collector.php") && ex.getRequestMethod().equals("POST")) {
			collected().add(body);
			send(ex, 200, "text/plain", "");
			return;
		}
		if (path.equals("/api/publisherid.php")) {
			answer(ex, props(site.resolve("api/publishers.properties")).getProperty(String.valueOf(q.get("id"))));
			return;
		}
		if (path.equals("/api/photosupdated.php")) {
			long since = new SimpleDateFormat("M/d/yyyy h:mm:ss aa", Locale.US).parse(q.get("lastupdate")).getTime() / 1000;
			NodeList dated = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(site.resolve("xml/photos/" + q.get("userid") + "-" + q.get("username") + ".xml").toFile())
					.getElementsByTagName("*");
			String changed = "0";
			for (int i = 0; i < dated.getLength(); i++) {
				String datetime = ((Element) dated.item(i)).getAttribute("datetime");
				if (!datetime.isEmpty() && Long.parseLong(datetime) > since)
					changed = "1";
			}
			answer(ex, changed);
			return;
		}
		Path blogFile = site.resolve("xml/blogs/" + q.get("id") + "-" + q.get("username") + ".xml");
		if (!Files.isRegularFile(blogFile)) {
			send(ex, 404, "text/plain", "");
			return;
		}
		NodeList blogs = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(new String(Files.readAllBytes(blogFile), StandardCharsets.UTF_8))))
				.getElementsByTagName("blog");
		String answer = null;
		long newest = -1;
		for (int i = 0; i < blogs.getLength(); i++) {
			Element blog = (Element) blogs.item(i);
			long id = Long.parseLong(blog.getAttribute("id"));
			if (path.equals("/api/latestblogid.php") && id > newest) {
				newest = id;
				answer = String.valueOf(id);
			} else if (path.equals("/api/blogdetails.php") && String.valueOf(id).equals(q.get("blogid")))
				answer = text(blog, "headline") + ";;;" + text(blog, "story");
		}
		answer(ex, answer);
	}

	private static void soundCloud(HttpExchange ex, String path, Map<String, String> q, Map<String, String> form) throws Exception {
		Path api = root.resolve("api.soundcloud.com");
		Properties clients = props(api.resolve("clients.properties"));
		if (path.equals("/oauth2/token")) {
			String secret = clients.getProperty(String.valueOf(form.get("client_id")));
			if (!"client_credentials".equals(form.get("grant_type")) || secret == null || !secret.equals(form.get("client_secret"))) {
				send(ex, 401, "application/json", "{\"error\":\"invalid_client\"}");
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			send(ex, 200, "application/json", "{\"access_token\":\"" + token + "\",\"expires_in\":3600,\"scope\":\"*\",\"refresh_token\":\""
					+ UUID.randomUUID() + "\"}");
			return;
		}
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		if (!tokens.contains(auth.replaceFirst("^OAuth ", "")) && !clients.containsKey(String.valueOf(q.get("client_id")))) {
			send(ex, 401, "application/json", "{\"error\":\"invalid_token\"}");
			return;
		}
		String location = null;
		if (path.equals("/resolve")) {
			String id = props(api.resolve("users.properties")).getProperty(String.valueOf(q.get("url")).replaceFirst("^https?://soundcloud\\.com/", ""));
			location = id == null ? null : "https://api.soundcloud.com/users/" + id;
		} else if (path.matches("/tracks/\\d+/stream"))
			location = props(api.resolve("streams.properties")).getProperty(path.split("/")[2]);
		else {
			Path f = api.resolve(path.substring(1)).normalize();
			file(ex, Files.isRegularFile(f) ? f : Paths.get(f + ".json"));
			return;
		}
		if (location != null)
			ex.getResponseHeaders().set("Location", location);
		send(ex, location == null ? 404 : 302, "application/json", location == null ? "{\"errors\":[{\"error_message\":\"404 - Not Found\"}]}" : "");
	}

	/** A plain file, with the headers a download client or the SoundCloud stream resolver looks at. */
	private static void file(HttpExchange ex, Path f) throws Exception {
		if (Files.isDirectory(f))
			f = f.resolve("index.html");
		if (!f.startsWith(root) || !Files.isRegularFile(f)) {
			send(ex, 404, "text/plain", "Not Found");
			return;
		}
		byte[] data = Files.readAllBytes(f);
		String name = f.getFileName().toString();
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		ex.getResponseHeaders().set("Last-Modified", http.format(Files.getLastModifiedTime(f).toMillis()));
		ex.getResponseHeaders().set("ETag", "\"" + Integer.toHexString(java.util.Arrays.hashCode(data)) + "\"");
		if (name.endsWith(".mp3") && data.length > 3 && (data[0] & 0xff) == 0xff) {
			// MPEG-1 Layer III frame header: bit rate index in the high nibble of byte 2 (kbit/s)
			int kbps = new int[] { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0 }[(data[2] >> 4) & 15];
			ex.getResponseHeaders().set("x-amz-meta-bitrate", String.valueOf(kbps));
			ex.getResponseHeaders().set("x-amz-meta-duration", String.valueOf(kbps == 0 ? 0 : data.length * 8L / kbps));
		}
		String ext = name.substring(name.lastIndexOf('.') + 1);
		send(ex, 200, TYPES.getOrDefault(ext, "application/octet-stream"), data);
	}

	private static final Map<String, String> TYPES = new HashMap<>();
	static {
		String[] t = { "xml", "text/xml; charset=utf-8", "rss", "application/rss+xml; charset=utf-8", "json", "application/json; charset=utf-8",
				"html", "text/html; charset=utf-8", "txt", "text/plain; charset=utf-8", "php", "text/plain; charset=utf-8", "png", "image/png", "jpg", "image/jpeg",
				"jpeg", "image/jpeg", "gif", "image/gif", "mp3", "audio/mpeg", "mp4", "video/mp4", "m3u8", "application/vnd.apple.mpegurl" };
		for (int i = 0; i < t.length; i += 2)
			TYPES.put(t[i], t[i + 1]);
	}

	/** A computed backend answer as plain text with no trailing newline, or 404 when there is none. */
	private static void answer(HttpExchange ex, String answer) {
		if (answer == null)
			send(ex, 404, "text/plain", "");
		else
			send(ex, 200, "text/plain", answer);
	}

	private static void send(HttpExchange ex, int code, String type, String body) {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) {
		System.out.println("[standin] " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " -> " + code);
		try {
			ex.getResponseHeaders().set("Content-Type", type);
			boolean head = ex.getRequestMethod().equals("HEAD");
			if (head)
				ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
			if (!head && body.length > 0) {
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String text(Element parent, String tag) {
		NodeList n = parent.getElementsByTagName(tag);
		return n.getLength() == 0 ? "" : n.item(0).getTextContent().trim();
	}

	private static Properties props(Path f) throws Exception {
		Properties p = new Properties();
		if (Files.isRegularFile(f))
			try (InputStream in = Files.newInputStream(f)) {
				p.load(in);
			}
		return p;
	}

	private static Map<String, String> form(String s) throws Exception {
		Map<String, String> m = new HashMap<>();
		if (s != null && !s.isEmpty())
			for (String pair : s.split("&")) {
				String[] kv = pair.split("=", 2);
				m.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		return m;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
