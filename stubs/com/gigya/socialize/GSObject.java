// Stand-in for the Gigya socialize SDK (not served by any registry): a JSON-like map of request and response fields.
package com.gigya.socialize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class GSObject {
	private final Map<String, Object> mMap = new LinkedHashMap<String, Object>();

	public GSObject() {
	}

	public GSObject(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		for (Iterator<String> it = o.keys(); it.hasNext();) {
			String key = it.next();
			Object value = o.get(key);
			mMap.put(key, value instanceof JSONObject ? new GSObject(value.toString()) : value);
		}
	}

	public void put(String key, Object value) {
		mMap.put(key, value);
	}

	public boolean containsKey(String key) {
		return mMap.containsKey(key);
	}

	public String getString(String key) {
		return String.valueOf(get(key));
	}

	public int getInt(String key) {
		Object value = get(key);
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
	}

	public GSObject getObject(String key) {
		return (GSObject) get(key);
	}

	private Object get(String key) {
		if (!mMap.containsKey(key))
			throw new IllegalArgumentException("GSObject does not contain a value for key " + key);
		return mMap.get(key);
	}

	private JSONObject toJson() {
		JSONObject o = new JSONObject();
		try {
			for (Map.Entry<String, Object> e : mMap.entrySet())
				o.put(e.getKey(), e.getValue() instanceof GSObject ? ((GSObject) e.getValue()).toJson() : e.getValue());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	public String toJsonString() {
		return toJson().toString();
	}
}
