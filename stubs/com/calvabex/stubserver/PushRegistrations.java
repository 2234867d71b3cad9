// Replacement of the push registration server (which can't be had): records the devices that register for push.
package com.calvabex.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * POST /push/register   body "token;pubId;senderId" (what the app's WhizInterface sends): records the registration
 *                       if pubId is the publication's id and the token is set; answers {"registered":true}.
 * GET  /push/register   the recorded registrations, oldest first: [{"token":..,"pub_id":..,"sender_id":..}, ...]
 */
final class PushRegistrations
{
	private static final List<Map<String, Object>> sRecorded = new ArrayList<Map<String, Object>>();

	private PushRegistrations()
	{
	}

	static void handle(HttpExchange ex) throws IOException
	{
		if ("GET".equalsIgnoreCase(ex.getRequestMethod())) {
			synchronized (sRecorded) {
				ContentServer.sendJson(ex, new ArrayList<Map<String, Object>>(sRecorded));
			}
			return;
		}
		if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
			ContentServer.send(ex, 405, "text/plain; charset=utf-8", "Method not allowed".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String[] parts = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim().split(";", -1);
		Object pubId = new ContentData(ContentServer.dataDir()).publication("").get("id");
		if (parts.length != 3 || parts[0].isEmpty() || parts[0].equals("null") || !parts[1].equals(String.valueOf(pubId))) {
			ContentServer.send(ex, 400, "text/plain; charset=utf-8", "Bad registration".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, Object> registration = new LinkedHashMap<String, Object>();
		registration.put("token", parts[0]);
		registration.put("pub_id", parts[1]);
		registration.put("sender_id", parts[2]);
		synchronized (sRecorded) {
			sRecorded.add(registration);
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("registered", Boolean.TRUE);
		ContentServer.sendJson(ex, answer);
	}
}
