// Replacement of the crash-report server (which can't be had): takes the app's crash and log reports over HTTPS on
// 127.0.0.1 and records them.
package com.calvabex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * HTTPS on 127.0.0.1:18766 (system property crashlog.port), with the self-signed certificate of
 * stubs/data/https-keystore.p12 (system property contentserver.keystore; password "stubserver"):
 *   POST /crashlog   a JSON object (the app's report: device data, then exception, cause, stack_trace and/or log_cat);
 *                    recorded when it parses as an object; answers {"recorded":n}
 *   GET  /crashlog   the recorded reports, oldest first
 * start() also makes this JVM trust that certificate (HttpsURLConnection's default socket factory).
 */
public final class CrashReports
{
	public static final int DEFAULT_PORT = 18766;
	private static final char[] PASSWORD = "stubserver".toCharArray();

	private static HttpsServer sServer;
	private static final List<Object> sRecorded = new ArrayList<Object>();

	private CrashReports()
	{
	}

	/**
	 * Trusts the certificate and starts the HTTPS server once per JVM; returns its base URL. Called by
	 * ContentServer.create, which runs under ContentServer.start's lock on the system properties (so no property is
	 * set here).
	 */
	public static String start() throws IOException
	{
		try {
			return startTrusted();
		} catch (GeneralSecurityException e) {
			throw new IOException("HTTPS setup failed", e);
		}
	}

	private static String startTrusted() throws IOException, GeneralSecurityException
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("contentserver.keystore", "stubs/data/https-keystore.p12"))) {
			keyStore.load(in, PASSWORD);
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());

		String running = "https://127.0.0.1:" + Integer.getInteger("crashlog.port", DEFAULT_PORT) + "/";
		if (sServer != null) return running;
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD);
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(kmf.getKeyManagers(), null, null);
		HttpsServer server;
		try {
			server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("crashlog.port", DEFAULT_PORT)), 0);
		} catch (BindException e) {
			return running; // already served by this JVM, started from another class loader (a Robolectric sandbox)
		}
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "CrashReports");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/crashlog", ex -> {
			try {
				handle(ex);
			} finally {
				ex.close();
			}
		});
		server.start();
		sServer = server;
		return running;
	}

	private static void handle(HttpExchange ex) throws IOException
	{
		if ("GET".equalsIgnoreCase(ex.getRequestMethod())) {
			synchronized (sRecorded) {
				ContentServer.sendJson(ex, new ArrayList<Object>(sRecorded));
			}
			return;
		}
		if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
			ContentServer.send(ex, 405, "text/plain; charset=utf-8", "Method not allowed".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Object report;
		try {
			report = Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		} catch (IllegalArgumentException e) {
			report = null;
		}
		if (!(report instanceof Map)) {
			ContentServer.send(ex, 400, "text/plain; charset=utf-8", "Not a JSON object".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int count;
		synchronized (sRecorded) {
			sRecorded.add(report);
			count = sRecorded.size();
		}
		ContentServer.sendJson(ex, Collections.singletonMap("recorded", (long) count));
	}
}
