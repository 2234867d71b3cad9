// Replacement of the login and account servers (which can't be had): checks readers against the data folder's users.json.
package com.calvabex.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Endpoints (form-encoded POSTs):
 *   /login            username, password: {"result":"1","response":[{"id","subs_user_id","product_code","expire_date"}]}
 *                     for a known reader (or for a Gigya account's sUID with an empty password), else {"result":"0"}
 *   /account/create   firstname, lastname, email, username, password, receipt: {"success":..,"display":..}
 *   /account/receipt  username, password, receipt: links the purchase to that account, {"success":..,"display":..}
 * users.json: {"users":[{"username","password","gigya_suid","subs_user_id","products":[{"id","product_code",
 * "expire_date" (seconds since 1970)}]}]}. The account requests must carry inapp_params' auth_token as Authorization
 * and a purchase receipt (the store's signed purchase JSON). Accounts created are kept while the server runs.
 */
final class Accounts
{
	/** Accounts created through /account/create, by user name (password at "password"). */
	private static final Map<String, Map<String, Object>> sCreated = new LinkedHashMap<String, Map<String, Object>>();

	static void login(HttpExchange ex) throws IOException
	{
		if (!isPost(ex)) return;
		Map<String, String> form = form(ex);
		Map<String, Object> user = findUser(form.get("username"), form.get("password"));
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		List<Object> products = new ArrayList<Object>();
		if (user != null && user.get("products") instanceof List) {
			for (Object o : (List<?>) user.get("products")) {
				Map<?, ?> p = (Map<?, ?>) o;
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("id", String.valueOf(p.get("id")));
				row.put("subs_user_id", String.valueOf(user.get("subs_user_id")));
				row.put("product_code", String.valueOf(p.get("product_code")));
				row.put("expire_date", String.valueOf(p.get("expire_date")));
				products.add(row);
			}
		}
		answer.put("result", user != null ? "1" : "0");
		answer.put("response", products);
		ContentServer.sendJson(ex, answer);
	}

	static void createAccount(HttpExchange ex) throws IOException
	{
		if (!isPost(ex) || !authorized(ex)) return;
		Map<String, String> form = form(ex);
		String userName = form.get("username");
		if (isEmpty(userName) || isEmpty(form.get("password")) || isEmpty(form.get("email"))) {
			answer(ex, false, "User name, password and e-mail are needed.");
		} else if (!hasReceipt(form)) {
			answer(ex, false, "No subscription purchase was found on this device.");
		} else if (userNameTaken(userName)) {
			answer(ex, false, "The user name " + userName + " is taken.");
		} else {
			Map<String, Object> account = new LinkedHashMap<String, Object>();
			account.put("username", userName);
			account.put("password", form.get("password"));
			account.put("email", form.get("email"));
			account.put("receipt", form.get("receipt"));
			synchronized (sCreated) {
				sCreated.put(userName, account);
			}
			answer(ex, true, "Your account " + userName + " is created and linked to your subscription.");
		}
	}

	static void setReceipt(HttpExchange ex) throws IOException
	{
		if (!isPost(ex) || !authorized(ex)) return;
		Map<String, String> form = form(ex);
		String userName = form.get("username");
		if (findUser(userName, form.get("password")) == null && findCreated(userName, form.get("password")) == null) {
			answer(ex, false, "Incorrect username or password.");
		} else if (!hasReceipt(form)) {
			answer(ex, false, "No subscription purchase was found on this device.");
		} else {
			answer(ex, true, "Your subscription is linked to " + userName + ".");
		}
	}

	// ----- helpers -----

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> users() throws IOException
	{
		File f = new File(ContentServer.dataDir(), "users.json");
		if (!f.isFile()) return new ArrayList<Map<String, Object>>();
		Map<String, Object> root = (Map<String, Object>) Json.parse(new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		return (List<Map<String, Object>>) root.get("users");
	}

	/** The reader with that name and password; an empty password matches a reader by the sUID of their Gigya account. */
	private static Map<String, Object> findUser(String userName, String password) throws IOException
	{
		if (isEmpty(userName) || password == null) return null;
		for (Map<String, Object> u : users()) {
			if (password.isEmpty() ? userName.equals(u.get("gigya_suid"))
					: userName.equals(u.get("username")) && password.equals(u.get("password"))) return u;
		}
		return null;
	}

	private static Map<String, Object> findCreated(String userName, String password)
	{
		synchronized (sCreated) {
			Map<String, Object> a = userName == null ? null : sCreated.get(userName);
			return a != null && a.get("password").equals(password) ? a : null;
		}
	}

	private static boolean userNameTaken(String userName) throws IOException
	{
		for (Map<String, Object> u : users()) {
			if (userName.equals(u.get("username"))) return true;
		}
		synchronized (sCreated) {
			return sCreated.containsKey(userName);
		}
	}

	/** The store's purchase JSON names the product bought. */
	private static boolean hasReceipt(Map<String, String> form)
	{
		String receipt = form.get("receipt");
		return !isEmpty(receipt) && receipt.contains("\"productId\"");
	}

	/** The account requests carry the auth_token of the publication's inapp_params. */
	@SuppressWarnings("unchecked")
	private static boolean authorized(HttpExchange ex) throws IOException
	{
		Map<String, Object> config = (Map<String, Object>) new ContentData(ContentServer.dataDir()).publication("").get("config");
		Object params = config.get("inapp_params");
		String token = params instanceof String && !((String) params).isEmpty()
				? String.valueOf(((Map<String, Object>) Json.parse((String) params)).get("auth_token")) : null;
		if (token != null && token.equals(ex.getRequestHeaders().getFirst("Authorization"))) return true;
		ContentServer.send(ex, 401, "text/plain; charset=utf-8", "Unauthorized".getBytes(StandardCharsets.UTF_8));
		return false;
	}

	private static void answer(HttpExchange ex, boolean success, String display) throws IOException
	{
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("success", success);
		answer.put("display", display);
		ContentServer.sendJson(ex, answer);
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException
	{
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static boolean isPost(HttpExchange ex) throws IOException
	{
		if ("POST".equalsIgnoreCase(ex.getRequestMethod())) return true;
		ContentServer.send(ex, 405, "text/plain; charset=utf-8", "Method not allowed".getBytes(StandardCharsets.UTF_8));
		return false;
	}

	private static boolean isEmpty(String s)
	{
		return s == null || s.isEmpty() || s.equals("null");
	}
}
