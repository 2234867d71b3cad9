// Replacement of the weather feed (which can't be had): the weather of a zip code, from the data folder.
package com.calvabex.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GET /weather?zip_code={zip}   {"rss":{"channel":{"link":..,"item":{"location":..,"temperature":..,"conditiontext":..,
 *   "conditioniconlarge":..,"conditioniconsmall":..}}}} from weather.json of the data folder
 *   ({"zip": {"location","temperature","conditiontext","icon_large","icon_small","link"}}, {base} = this server);
 *   an unknown zip code answers 404.
 */
final class WeatherFeed
{
	private WeatherFeed()
	{
	}

	@SuppressWarnings("unchecked")
	static void handle(HttpExchange ex) throws IOException
	{
		if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
			ContentServer.send(ex, 405, "text/plain; charset=utf-8", "Method not allowed".getBytes(StandardCharsets.UTF_8));
			return;
		}
		File f = new File(ContentServer.dataDir(), "weather.json");
		String zip = ContentServer.query(ex).get("zip_code");
		String text = f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "{}";
		Map<String, Object> all = (Map<String, Object>) Json.parse(
				text.replace(ContentData.BASE_PLACEHOLDER, "http://" + ex.getRequestHeaders().getFirst("Host")));
		Map<String, Object> w = zip == null ? null : (Map<String, Object>) all.get(zip);
		if (w == null) {
			ContentServer.notFound(ex);
			return;
		}
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("location", w.get("location"));
		item.put("temperature", w.get("temperature"));
		item.put("conditiontext", w.get("conditiontext"));
		item.put("conditioniconlarge", w.get("icon_large"));
		item.put("conditioniconsmall", w.get("icon_small"));
		Map<String, Object> channel = new LinkedHashMap<String, Object>();
		channel.put("link", w.get("link"));
		channel.put("item", item);
		Map<String, Object> rss = new LinkedHashMap<String, Object>();
		rss.put("channel", channel);
		Map<String, Object> root = new LinkedHashMap<String, Object>();
		root.put("rss", rss);
		ContentServer.sendJson(ex, root);
	}
}
