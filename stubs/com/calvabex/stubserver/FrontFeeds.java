// Replacement's feeds for the section front (search, breaking news, live video as RSS; weather as JSON), computed from the data folder.
package com.calvabex.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Endpoints (registered in ContentServer.create):
 *   GET /search/{term}[/{term}...]   RSS of the top-level stories whose title, description or text holds every term
 *   GET /breakingnews                RSS of the stories listed in breakingnews.json ({"stories":[assetid,...]})
 *   GET /livevideo                   RSS with one item per stream of livevideo.json ({"streams":[{title,stream,link,paid}]});
 *                                    the item's description is the stream's URL
 *   GET /weather?zip_code={zip}      {"rss":{"channel":{"link":...,"item":{...}}}} from weather.json ({"zip_codes":{zip:{...}}})
 *   GET /weather/details?zip_code=   the weather of that zip code as a web page
 * RSS is rss > channel > item with title, description, link, guid, pubDate, author, paid, enclosure, share_url,
 * comments, content and multimedia > media, as the app's XmlParser reads it.
 */
final class FrontFeeds
{
	private FrontFeeds()
	{
	}

	private static ContentData data()
	{
		return new ContentData(ContentServer.dataDir());
	}

	/** A JSON file of the data folder, "{base}" replaced by the server's address; null when there is none. */
	private static Object readFile(String name, String base) throws Exception
	{
		java.io.File f = new java.io.File(ContentServer.dataDir(), name);
		if (!f.isFile()) return null;
		String text = new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		return Json.parse(text.replace(ContentData.BASE_PLACEHOLDER, base));
	}

	private static String base(HttpExchange ex)
	{
		String host = ex.getRequestHeaders().getFirst("Host");
		return "http://" + (host != null && !host.isEmpty() ? host : "127.0.0.1:" + ContentServer.port());
	}

	static void search(HttpExchange ex) throws Exception
	{
		String path = ex.getRequestURI().getRawPath();
		List<String> terms = new ArrayList<String>();
		for (String segment : path.substring("/search".length()).split("/")) {
			String term = URLDecoder.decode(segment, StandardCharsets.UTF_8).trim().toLowerCase(Locale.ROOT);
			if (!term.isEmpty()) terms.add(term);
		}
		String base = base(ex);
		ContentData data = data();
		List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
		if (!terms.isEmpty()) {
			for (Map<String, Object> s : data.stories(base)) {
				if (ContentData.asLong(s.get("parent_id")) > 0) continue;
				String text = (s.get("title") + " " + s.get("description") + " " + s.get("content"))
						.replaceAll("<[^>]*>", " ").toLowerCase(Locale.ROOT);
				boolean all = true;
				for (String t : terms) all &= text.contains(t);
				if (all) hits.add(s);
			}
		}
		hits.sort(ContentData.NEWEST_FIRST);
		sendRss(ex, "Search: " + String.join(" ", terms), storyItems(hits, timeZone(data, base)));
	}

	@SuppressWarnings("unchecked")
	static void breakingNews(HttpExchange ex) throws Exception
	{
		String base = base(ex);
		ContentData data = data();
		Map<String, Object> feed = (Map<String, Object>) readFile("breakingnews.json", base);
		List<Map<String, Object>> stories = new ArrayList<Map<String, Object>>();
		if (feed != null && feed.get("stories") instanceof List) {
			for (Object id : (List<Object>) feed.get("stories")) {
				Map<String, Object> s = data.story(String.valueOf(id), base);
				if (s != null) stories.add(s);
			}
		}
		sendRss(ex, "Breaking news", storyItems(stories, timeZone(data, base)));
	}

	@SuppressWarnings("unchecked")
	static void liveVideo(HttpExchange ex) throws Exception
	{
		Map<String, Object> feed = (Map<String, Object>) readFile("livevideo.json", base(ex));
		StringBuilder items = new StringBuilder();
		if (feed != null && feed.get("streams") instanceof List) {
			for (Map<String, Object> st : (List<Map<String, Object>>) feed.get("streams")) {
				items.append("<item>").append(el("title", st.get("title"))).append(el("description", st.get("stream")))
						.append(el("link", st.get("link"))).append(el("paid", ContentData.asLong(st.get("paid")) > 0 ? "1" : "0"))
						.append("</item>\n");
			}
		}
		sendRss(ex, "Live video", items.toString());
	}

	@SuppressWarnings("unchecked")
	static void weather(HttpExchange ex) throws Exception
	{
		String base = base(ex);
		String zip = ContentServer.query(ex).get("zip_code");
		Map<String, Object> feed = (Map<String, Object>) readFile("weather.json", base);
		Map<String, Object> zips = feed != null ? (Map<String, Object>) feed.get("zip_codes") : null;
		Map<String, Object> w = zips != null && zip != null ? (Map<String, Object>) zips.get(zip) : null;
		if (w == null) {
			ContentServer.notFound(ex);
			return;
		}
		if (ex.getRequestURI().getPath().equals("/weather/details")) {
			String html = "<html><head><meta charset='utf-8'><title>Weather</title></head><body><h1>Weather for "
					+ esc(w.get("location")) + "</h1><p>" + esc(w.get("conditiontext")) + ", " + esc(w.get("temperature"))
					+ "&deg;</p><p>" + esc(w.get("forecast")) + "</p></body></html>";
			ContentServer.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("location", w.get("location"));
		item.put("temperature", String.valueOf(w.get("temperature")));
		item.put("conditiontext", w.get("conditiontext"));
		item.put("conditioniconlarge", base + "/files/images/" + w.get("icon"));
		item.put("conditioniconsmall", base + "/files/images/" + w.get("icon"));
		Map<String, Object> channel = new LinkedHashMap<String, Object>();
		channel.put("title", "Weather for " + zip);
		channel.put("link", base + "/weather/details?zip_code=" + zip);
		channel.put("item", item);
		Map<String, Object> rss = new LinkedHashMap<String, Object>();
		rss.put("channel", channel);
		Map<String, Object> root = new LinkedHashMap<String, Object>();
		root.put("rss", rss);
		ContentServer.sendJson(ex, root);
	}

	// ----- RSS -----

	private static TimeZone timeZone(ContentData data, String base) throws Exception
	{
		Object tz = ((Map<?, ?>) data.publication(base).get("config")).get("timezone");
		return TimeZone.getTimeZone(tz != null ? String.valueOf(tz) : "UTC");
	}

	@SuppressWarnings("unchecked")
	private static String storyItems(List<Map<String, Object>> stories, TimeZone tz) throws Exception
	{
		SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		in.setTimeZone(tz);
		SimpleDateFormat out = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		out.setTimeZone(tz);
		StringBuilder sb = new StringBuilder();
		for (Map<String, Object> s : stories) {
			Date date = in.parse(String.valueOf(s.get("pub_date")));
			sb.append("<item>").append(el("title", s.get("title"))).append(el("description", s.get("description")))
					.append(el("link", s.get("uri"))).append(el("guid", s.get("assetid")))
					.append(el("pubDate", out.format(date))).append(el("author", s.get("author")))
					.append(el("paid", ContentData.asLong(s.get("paid")) > 0 ? "1" : "0"));
			if (s.get("icon_uri") != null && !String.valueOf(s.get("icon_uri")).isEmpty()) {
				sb.append("<enclosure url=\"").append(esc(s.get("icon_uri"))).append("\"/>");
			}
			sb.append(el("share_url", s.get("share_url"))).append(el("comments", s.get("comments_url")))
					.append(el("content", s.get("content")));
			if (s.get("media") instanceof List && !((List<?>) s.get("media")).isEmpty()) {
				sb.append("<multimedia>");
				for (Map<String, Object> m : (List<Map<String, Object>>) s.get("media")) {
					sb.append("<media type=\"").append(esc(m.get("type"))).append("\">").append(el("link", m.get("media")))
							.append(el("thumbnail", m.get("thumbnail"))).append(el("caption", m.get("caption")))
							.append(el("share_url", m.get("share_url"))).append("</media>");
				}
				sb.append("</multimedia>");
			}
			sb.append("</item>\n");
		}
		return sb.toString();
	}

	private static void sendRss(HttpExchange ex, String title, String items) throws Exception
	{
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>" + el("title", title) + "\n"
				+ items + "</channel></rss>\n";
		ContentServer.send(ex, 200, "application/rss+xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private static String el(String tag, Object value)
	{
		return value == null ? "" : "<" + tag + ">" + esc(value) + "</" + tag + ">";
	}

	private static String esc(Object o)
	{
		return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
