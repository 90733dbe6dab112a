package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the servers the app talks to (forum site, apps portal, Weibo API and images). It
 * listens on this machine and the app reaches it through the JVM's HTTP proxy setting (HTTPS
 * through TlsTunnel), so each request names its real host; the answer comes from the Site
 * registered for that host, computed from the data under stubs/data.
 */
public class StubServer {
	/** One host's pages. */
	public interface Site {
		void handle(Request req) throws IOException;
	}

	public static final Path DATA = Paths.get("stubs", "data");
	public static final String APK = "application/vnd.android.package-archive";

	private final HttpServer server;
	private final Map<String, Site> sites = new HashMap<>();
	/** Pause after each KB of a file sent, as a slow network would; 0 sends at once. */
	public volatile int msPerKb;
	/** Responses end after this many KB, as a dropped connection would; 0 sends them whole. */
	public volatile int cutAfterKb;
	/** Path and Range header of each file request, in order. */
	public final List<String> fileRequests = Collections.synchronizedList(new ArrayList<>());
	/** Host and path of each request that came over HTTPS. */
	public final List<String> tlsRequests = Collections.synchronizedList(new ArrayList<>());
	/** The Weibo API startAll() registered, for tests that change its state. */
	public WeiboApi weibo;

	private StubServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::dispatch);
		server.start();
	}

	/** Starts the server and points the JVM's HTTP proxy at it. */
	public static StubServer start() throws IOException {
		StubServer s = new StubServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(s.port()));
		return s;
	}

	/** Starts the server, and its HTTPS side, with every site the app talks to. */
	public static StubServer startAll() throws IOException {
		StubServer s = start();
		ForumSite.register(s);
		PortalSite.register(s);
		s.weibo = WeiboApi.register(s);
		TlsTunnel.start(s, s.sites.keySet());
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public StubServer register(String host, Site site) {
		sites.put(host, site);
		return this;
	}

	void dispatch(HttpExchange ex) throws IOException {
		Request req = new Request(this, ex);
		if (ex instanceof HttpsExchange)
			tlsRequests.add(req.host + req.path);
		try {
			Site site = sites.get(req.host);
			if (site == null)
				req.notFound();
			else
				site.handle(req);
		} catch (RuntimeException e) {
			req.send(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** One exchange, with its host, path and query (and form body) parameters. */
	public static class Request {
		private final StubServer server;
		public final HttpExchange ex;
		public final String host;
		public final String path;
		public final Map<String, String> params = new HashMap<>();

		Request(StubServer server, HttpExchange ex) throws IOException {
			this.server = server;
			this.ex = ex;
			URI uri = ex.getRequestURI();
			String h = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
			host = h == null ? "" : h.replaceFirst(":\\d+$", "");
			path = uri.getPath();
			parse(uri.getRawQuery());
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		}

		private void parse(String query) {
			if (query == null || query.isEmpty())
				return;
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}

		public String param(String name, String dflt) {
			String v = params.get(name);
			return v == null || v.isEmpty() ? dflt : v;
		}

		public int intParam(String name, int dflt) {
			try {
				return Integer.parseInt(param(name, String.valueOf(dflt)));
			} catch (NumberFormatException e) {
				return dflt;
			}
		}

		/** Sends body in 1 KB pieces, pausing msPerKb after each, up to cutAfterKb. */
		public void send(int status, String type, byte[] body) throws IOException {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream os = ex.getResponseBody()) {
				for (int off = 0; off < body.length; off += 1024) {
					if (server.cutAfterKb > 0 && off >= server.cutAfterKb * 1024)
						throw new IOException("connection dropped"); // the server closes it
					os.write(body, off, Math.min(1024, body.length - off));
					os.flush();
					if (server.msPerKb > 0)
						Thread.sleep(server.msPerKb);
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}

		public void json(int status, String body) throws IOException {
			send(status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
		}

		public void redirect(String location) throws IOException {
			ex.getResponseHeaders().set("Location", location);
			send(302, "text/plain", new byte[0]);
		}

		public void notFound() throws IOException {
			send(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}

		/**
		 * Sends the file at relative under dir, whole or as the byte range ("bytes=l-r" or
		 * "bytes=l-") it asks for; 404 when there is none or the path leads out of dir.
		 */
		public void file(Path dir, String relative, String type) throws IOException {
			Path root = dir.toAbsolutePath().normalize();
			Path file = root.resolve(relative.replaceFirst("^/+", "")).normalize();
			if (!file.startsWith(root) || !Files.isRegularFile(file)) {
				notFound();
				return;
			}
			byte[] all = Files.readAllBytes(file);
			String range = ex.getRequestHeaders().getFirst("Range");
			server.fileRequests.add(path + " " + range);
			Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
			if (m == null || !m.matches()) {
				send(200, type, all);
				return;
			}
			long l = Long.parseLong(m.group(1));
			long r = m.group(2).isEmpty() ? all.length - 1 : Math.min(Long.parseLong(m.group(2)), all.length - 1);
			if (l > r) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
				send(416, type, new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + l + "-" + r + "/" + all.length);
			byte[] part = new byte[(int) (r - l + 1)];
			System.arraycopy(all, (int) l, part, 0, part.length);
			send(206, type, part);
		}
	}
}
