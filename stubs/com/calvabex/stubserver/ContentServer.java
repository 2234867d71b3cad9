// Replacement of the app's content server (which can't be had): serves the feeds from a data folder on 127.0.0.1.
package com.calvabex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Endpoints (one createContext each; a handler is a small method):
 *   GET /publication/{pubId}      {"response":{"config":{...},"categories":[...]}}
 *   GET /category/{id}            {"response":{"content":[stories of that category, newest first]}}
 *   GET /category?parent_id={id}  {"response":{"content":[items of that gallery]}}
 *   GET /files/{path}             a file of the data folder's files/ (images, video, pages)
 *   GET /story/{assetid}          the story's web page (its uri, share_url and comments_url)
 *   POST|GET /push/register       push registrations, recorded (PushRegistrations)
 *   POST /bitly/v3/expand         expands the short links of shortlinks.json (LinkExpander)
 *   GET /weather?zip_code={zip}   the weather of weather.json (FrontFeeds)
 * and, over HTTPS on 127.0.0.1:18766, the crash reports (CrashReports, which also has this JVM trust its certificate).
 * The data folder is stubs/data (relative to the working directory) or the system property contentserver.data
 * (read on each request); the port is 18765 or the system property contentserver.port.
 */
public final class ContentServer
{
	public static final int DEFAULT_PORT = 18765;
	/** Set to the base URL while a content server runs in this JVM. */
	private static final String RUNNING_PROPERTY = "contentserver.running";

	private static HttpServer sRunning;

	private final int mPort;

	private ContentServer(int port)
	{
		mPort = port;
	}

	/**
	 * Starts the server in this process once and returns its base URL (http://127.0.0.1:port/); later calls, also from
	 * another class loader of the same JVM (each Robolectric sandbox has its own), find it running. Its threads do not
	 * keep the JVM alive.
	 */
	public static String start()
	{
		synchronized (System.getProperties()) { // one lock for every class loader of the JVM
			String running = System.getProperty(RUNNING_PROPERTY);
			if (running != null) return running;
			final HttpServer[] server = new HttpServer[1];
			final Exception[] failure = new Exception[1];
			// The server's dispatcher thread inherits the daemon flag of the thread that starts it.
			Thread starter = new Thread("ContentServer.start") {
				@Override
				public void run()
				{
					try {
						server[0] = create(port());
						server[0].start();
					} catch (Exception e) {
						failure[0] = e;
					}
				}
			};
			starter.setDaemon(true);
			starter.start();
			try {
				starter.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			if (failure[0] != null) throw new IllegalStateException("Content server could not start on port " + port(), failure[0]);
			sRunning = server[0];
			System.setProperty(RUNNING_PROPERTY, baseUrl());
			return baseUrl();
		}
	}

	/** Stops the server if this class loader started it. */
	public static void stop()
	{
		synchronized (System.getProperties()) {
			if (sRunning != null) {
				sRunning.stop(0);
				sRunning = null;
				System.clearProperty(RUNNING_PROPERTY);
			}
		}
	}

	/** The base URL the app is given: http://127.0.0.1:port/ */
	public static String baseUrl()
	{
		return "http://127.0.0.1:" + port() + "/";
	}

	public static void main(String[] args) throws Exception
	{
		HttpServer server = create(port());
		server.start();
		System.out.println("Content server on " + baseUrl() + " serving " + dataDir().getAbsolutePath());
	}

	/** Read on each request, so a test may point the running server at another folder. */
	static File dataDir()
	{
		return new File(System.getProperty("contentserver.data", "stubs/data"));
	}

	static int port()
	{
		return Integer.getInteger("contentserver.port", DEFAULT_PORT);
	}

	static HttpServer create(int port) throws IOException
	{
		if (!new File(dataDir(), "publication.json").isFile()) {
			throw new IOException("No publication.json in " + dataDir().getAbsolutePath());
		}
		final ContentServer cs = new ContentServer(port);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "ContentServer");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/publication/", ex -> cs.handle(ex, cs::publication));
		server.createContext("/category", ex -> cs.handle(ex, cs::category));
		server.createContext("/files/", ex -> cs.handle(ex, cs::file));
		server.createContext("/story/", ex -> cs.handle(ex, cs::storyPage));
		server.createContext("/login", ex -> cs.handle(ex, Accounts::login));
		server.createContext("/account/create", ex -> cs.handle(ex, Accounts::createAccount));
		server.createContext("/account/receipt", ex -> cs.handle(ex, Accounts::setReceipt));
		server.createContext("/search", ex -> cs.handle(ex, FrontFeeds::search));
		server.createContext("/breakingnews", ex -> cs.handle(ex, FrontFeeds::breakingNews));
		server.createContext("/livevideo", ex -> cs.handle(ex, FrontFeeds::liveVideo));
		server.createContext("/weather", ex -> cs.handle(ex, FrontFeeds::weather));
		server.createContext("/push/register", ex -> cs.handle(ex, PushRegistrations::handle));
		server.createContext("/bitly/v3/expand", ex -> cs.handle(ex, LinkExpander::handle));
		CrashReports.start(); // the crash-report server answers over HTTPS on its own port
		return server;
	}

	private interface Handler
	{
		void handle(HttpExchange ex) throws Exception;
	}

	/** Runs the handler; a handler's failure answers 500. */
	private void handle(HttpExchange ex, Handler handler) throws IOException
	{
		try {
			handler.handle(ex);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain; charset=utf-8", ("Server error: " + e).getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
				// the answer had already begun
			}
		} finally {
			ex.close();
		}
	}

	// ----- endpoints -----

	private static ContentData data()
	{
		return new ContentData(dataDir());
	}

	/** GET /publication/{pubId}?limit=0&device=android&version=... */
	private void publication(HttpExchange ex) throws IOException
	{
		if (!isGet(ex)) return;
		String pubId = lastSegment(ex, "/publication/");
		ContentData data = data();
		Map<String, Object> pub = data.publication(base(ex));
		if (!pubId.equals(String.valueOf(pub.get("id")))) {
			notFound(ex);
			return;
		}
		Map<String, Object> response = new LinkedHashMap<String, Object>();
		response.put("config", pub.get("config"));
		response.put("categories", pub.get("categories"));
		// The app reads Last-Modified as a plain number only.
		ex.getResponseHeaders().set("Last-Modified", String.valueOf(data.publicationFile().lastModified()));
		sendJson(ex, wrap(response));
	}

	/** GET /category/{id}?... (a section's stories) and GET /category?parent_id={id}&... (a gallery's items). */
	private void category(HttpExchange ex) throws IOException
	{
		if (!isGet(ex)) return;
		ContentData data = data();
		String base = base(ex);
		String path = ex.getRequestURI().getPath();
		List<Map<String, Object>> items;
		if (path.equals("/category") || path.equals("/category/")) {
			long galleryId = ContentData.asLong(query(ex).get("parent_id"));
			if (galleryId <= 0) {
				notFound(ex);
				return;
			}
			items = data.itemsOfGallery(galleryId, base);
		} else {
			long id = ContentData.asLong(lastSegment(ex, "/category/"));
			if (id <= 0 || data.category(id, base) == null) {
				notFound(ex);
				return;
			}
			items = data.storiesOfCategory(id, base);
		}
		sendJson(ex, content(items));
	}

	/** GET /files/{path}: a file under the data folder's files/. */
	private void file(HttpExchange ex) throws IOException
	{
		if (!isGet(ex)) return;
		String rel = ex.getRequestURI().getPath().substring("/files/".length());
		File root = data().filesDir().getCanonicalFile();
		File f = new File(root, rel).getCanonicalFile();
		if (!f.toPath().startsWith(root.toPath()) || !f.isFile()) {
			notFound(ex);
			return;
		}
		send(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
	}

	/** GET /story/{assetid}: the story as a web page. */
	private void storyPage(HttpExchange ex) throws IOException
	{
		if (!isGet(ex)) return;
		Map<String, Object> s = data().story(lastSegment(ex, "/story/"), base(ex));
		if (s == null) {
			notFound(ex);
			return;
		}
		String html = "<html><head><meta charset='utf-8'><title>" + escape(s.get("title")) + "</title></head><body>"
				+ "<h1>" + escape(s.get("title")) + "</h1>"
				+ "<p>" + escape(s.get("author")) + " &middot; " + escape(s.get("pub_date")) + "</p>"
				+ (s.get("content") != null ? s.get("content") : "<p>" + escape(s.get("description")) + "</p>")
				+ "<h2 id='comments'>Comments</h2><p>No comments yet.</p></body></html>";
		send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	// ----- helpers -----

	/** {"response": inner} */
	static Map<String, Object> wrap(Object inner)
	{
		Map<String, Object> root = new LinkedHashMap<String, Object>();
		root.put("response", inner);
		return root;
	}

	/** {"response":{"content":[...]}}: the app's streaming reader takes exactly this shape. */
	static Map<String, Object> content(List<Map<String, Object>> items)
	{
		Map<String, Object> response = new LinkedHashMap<String, Object>();
		response.put("content", items);
		return wrap(response);
	}

	/** The server's own address as the client reached it, e.g. http://127.0.0.1:18765 (no trailing slash). */
	private String base(HttpExchange ex)
	{
		String host = ex.getRequestHeaders().getFirst("Host");
		return "http://" + (host != null && !host.isEmpty() ? host : "127.0.0.1:" + mPort);
	}

	private static boolean isGet(HttpExchange ex) throws IOException
	{
		if ("GET".equalsIgnoreCase(ex.getRequestMethod())) return true;
		send(ex, 405, "text/plain; charset=utf-8", "Method not allowed".getBytes(StandardCharsets.UTF_8));
		return false;
	}

	private static String lastSegment(HttpExchange ex, String prefix)
	{
		String path = ex.getRequestURI().getPath();
		return path.length() > prefix.length() ? path.substring(prefix.length()) : "";
	}

	static Map<String, String> query(HttpExchange ex)
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		String q = ex.getRequestURI().getRawQuery();
		if (q == null) return params;
		for (String pair : q.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	static void sendJson(HttpExchange ex, Object body) throws IOException
	{
		send(ex, 200, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
	}

	static void notFound(HttpExchange ex) throws IOException
	{
		send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
	}

	private static String contentType(String name)
	{
		String n = name.toLowerCase();
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".mp4")) return "video/mp4";
		if (n.endsWith(".html")) return "text/html; charset=utf-8";
		if (n.endsWith(".xml")) return "application/xml; charset=utf-8";
		if (n.endsWith(".json")) return "application/json; charset=utf-8";
		return "application/octet-stream";
	}

	private static String escape(Object o)
	{
		return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
