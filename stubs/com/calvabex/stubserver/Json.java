// Small JSON reader and writer for the content server's replacement (the JDK has none): maps keep their key order.
package com.calvabex.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json
{
	private final String s;
	private int pos;

	private Json(String s)
	{
		this.s = s;
	}

	/** Parses a JSON text into LinkedHashMap, ArrayList, String, Long, Double, Boolean or null. */
	static Object parse(String text)
	{
		Json p = new Json(text);
		Object value = p.value();
		p.skipSpace();
		if (p.pos != p.s.length()) throw p.error("trailing text");
		return value;
	}

	private Object value()
	{
		skipSpace();
		if (pos >= s.length()) throw error("unexpected end");
		char c = s.charAt(pos);
		switch (c) {
			case '{': return object();
			case '[': return array();
			case '"': return string();
			case 't': return literal("true", Boolean.TRUE);
			case 'f': return literal("false", Boolean.FALSE);
			case 'n': return literal("null", null);
			default: return number();
		}
	}

	private Map<String, Object> object()
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		pos++;
		skipSpace();
		if (peek() == '}') { pos++; return map; }
		while (true) {
			skipSpace();
			if (peek() != '"') throw error("expected a key");
			String key = string();
			skipSpace();
			expect(':');
			map.put(key, value());
			skipSpace();
			char c = next();
			if (c == '}') return map;
			if (c != ',') throw error("expected , or }");
		}
	}

	private List<Object> array()
	{
		List<Object> list = new ArrayList<Object>();
		pos++;
		skipSpace();
		if (peek() == ']') { pos++; return list; }
		while (true) {
			list.add(value());
			skipSpace();
			char c = next();
			if (c == ']') return list;
			if (c != ',') throw error("expected , or ]");
		}
	}

	private String string()
	{
		StringBuilder sb = new StringBuilder();
		pos++;
		while (true) {
			char c = next();
			if (c == '"') return sb.toString();
			if (c != '\\') { sb.append(c); continue; }
			char e = next();
			switch (e) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					if (pos + 4 > s.length()) throw error("bad \\u escape");
					sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
					pos += 4;
					break;
				default: sb.append(e);
			}
		}
	}

	private Object number()
	{
		int start = pos;
		while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) pos++;
		String n = s.substring(start, pos);
		if (n.isEmpty()) throw error("unexpected character");
		if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0) return Long.valueOf(n);
		return Double.valueOf(n);
	}

	private Object literal(String word, Object value)
	{
		if (!s.startsWith(word, pos)) throw error("unexpected character");
		pos += word.length();
		return value;
	}

	private void skipSpace()
	{
		while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
	}

	private char peek()
	{
		return pos < s.length() ? s.charAt(pos) : 0;
	}

	private char next()
	{
		if (pos >= s.length()) throw error("unexpected end");
		return s.charAt(pos++);
	}

	private void expect(char c)
	{
		if (next() != c) throw error("expected " + c);
	}

	private IllegalArgumentException error(String what)
	{
		return new IllegalArgumentException("JSON: " + what + " at " + pos);
	}

	/** Writes a value made of maps, lists, strings, numbers, booleans and null as compact JSON. */
	static String write(Object value)
	{
		StringBuilder sb = new StringBuilder();
		write(value, sb);
		return sb.toString();
	}

	private static void write(Object v, StringBuilder sb)
	{
		if (v == null) {
			sb.append("null");
		} else if (v instanceof String) {
			quote((String) v, sb);
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first) sb.append(',');
				first = false;
				quote(String.valueOf(e.getKey()), sb);
				sb.append(':');
				write(e.getValue(), sb);
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object o : (List<?>) v) {
				if (!first) sb.append(',');
				first = false;
				write(o, sb);
			}
			sb.append(']');
		} else {
			throw new IllegalArgumentException("JSON: cannot write " + v.getClass());
		}
	}

	private static void quote(String str, StringBuilder sb)
	{
		sb.append('"');
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
					else sb.append(c);
			}
		}
		sb.append('"');
	}
}
