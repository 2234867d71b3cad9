// Replacement of the bit.ly link-expanding service (which can't be had): expands the short links listed in the data folder.
package com.calvabex.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * POST /bitly/v3/expand   form body access_token=..&shortUrl=.. (the app sends the short URL unencoded)
 *   {"status_code":200,"status_txt":"OK","data":{"expand":[{"short_url":..,"long_url":..}]}} on one line, the long
 *   URL taken from shortlinks.json of the data folder ({"short url": "long url", ...}, {base} = this server);
 *   an unknown link gets "error":"NOT_FOUND" instead of "long_url"; no access token gives status_code 500.
 */
final class LinkExpander
{
	private LinkExpander()
	{
	}

	static void handle(HttpExchange ex) throws IOException
	{
		if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
			ContentServer.send(ex, 405, "text/plain; charset=utf-8", "Method not allowed".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		String token = form.get("access_token");
		String shortUrl = form.get("shortUrl");
		if (token == null || token.isEmpty() || shortUrl == null || shortUrl.isEmpty()) {
			answer.put("status_code", 500L);
			answer.put("status_txt", token == null || token.isEmpty() ? "MISSING_ARG_ACCESS_TOKEN" : "MISSING_ARG_SHORTURL");
			answer.put("data", null);
			ContentServer.sendJson(ex, answer);
			return;
		}
		// Each entry holds only short_url and either long_url or error, while bit.ly's v3 expand
		// also returns user_hash and global_hash.
		Map<String, Object> entry = new LinkedHashMap<String, Object>();
		entry.put("short_url", shortUrl);
		Object longUrl = shortLinks(ex).get(shortUrl);
		if (longUrl != null) {
			entry.put("long_url", longUrl);
		} else {
			entry.put("error", "NOT_FOUND");
		}
		List<Object> expand = new ArrayList<Object>();
		expand.add(entry);
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("expand", expand);
		answer.put("status_code", 200L);
		answer.put("status_txt", "OK");
		answer.put("data", data);
		ContentServer.sendJson(ex, answer);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> shortLinks(HttpExchange ex) throws IOException
	{
		File f = new File(ContentServer.dataDir(), "shortlinks.json");
		if (!f.isFile()) return new LinkedHashMap<String, Object>();
		String host = ex.getRequestHeaders().getFirst("Host");
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		return (Map<String, Object>) Json.parse(text.replace(ContentData.BASE_PLACEHOLDER, "http://" + host));
	}
}
