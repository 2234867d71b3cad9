// Data of the content server's replacement: reads the publication and stories from the data folder on each request.
package com.calvabex.stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Layout of the folder: publication.json ({"id": pubId, "config": {...}, "categories": [...]}),
 * stories/*.json (one content item each, exactly as the feed gives it), files/ (images, video, pages).
 * The text "{base}" in the JSON files stands for the server's own address (http://host:port).
 */
final class ContentData
{
	static final String BASE_PLACEHOLDER = "{base}";

	final File dir;

	ContentData(File dir)
	{
		this.dir = dir;
	}

	File publicationFile()
	{
		return new File(dir, "publication.json");
	}

	File filesDir()
	{
		return new File(dir, "files");
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> publication(String base) throws IOException
	{
		return (Map<String, Object>) read(publicationFile(), base);
	}

	@SuppressWarnings("unchecked")
	List<Map<String, Object>> categories(String base) throws IOException
	{
		return (List<Map<String, Object>>) publication(base).get("categories");
	}

	/** The category with that id, or null. */
	Map<String, Object> category(long id, String base) throws IOException
	{
		for (Map<String, Object> c : categories(base)) {
			if (asLong(c.get("id")) == id) return c;
		}
		return null;
	}

	/** Every story file, in no particular order. */
	@SuppressWarnings("unchecked")
	List<Map<String, Object>> stories(String base) throws IOException
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		File[] files = new File(dir, "stories").listFiles();
		if (files == null) return list;
		Arrays.sort(files);
		for (File f : files) {
			if (f.getName().endsWith(".json")) list.add((Map<String, Object>) read(f, base));
		}
		return list;
	}

	/** The top-level stories of a category (not the items inside a gallery), newest first. */
	List<Map<String, Object>> storiesOfCategory(long categoryId, String base) throws IOException
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> s : stories(base)) {
			if (asLong(s.get("category_id")) == categoryId && asLong(s.get("parent_id")) <= 0) list.add(s);
		}
		list.sort(NEWEST_FIRST);
		return list;
	}

	/** The items of a gallery (those whose parent_id is the gallery's id), in the order of their ids. */
	List<Map<String, Object>> itemsOfGallery(long galleryId, String base) throws IOException
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> s : stories(base)) {
			if (asLong(s.get("parent_id")) == galleryId) list.add(s);
		}
		list.sort(Comparator.comparingLong(s -> asLong(s.get("id"))));
		return list;
	}

	/** The story with that asset id, or null. */
	Map<String, Object> story(String assetId, String base) throws IOException
	{
		for (Map<String, Object> s : stories(base)) {
			if (assetId.equals(String.valueOf(s.get("assetid")))) return s;
		}
		return null;
	}

	/** pub_date is "yyyy-MM-dd HH:mm:ss", so comparing the text compares the dates; ties go by id, higher first. */
	static final Comparator<Map<String, Object>> NEWEST_FIRST = new Comparator<Map<String, Object>>() {
		@Override
		public int compare(Map<String, Object> a, Map<String, Object> b)
		{
			int byDate = String.valueOf(b.get("pub_date")).compareTo(String.valueOf(a.get("pub_date")));
			return byDate != 0 ? byDate : Long.compare(asLong(b.get("id")), asLong(a.get("id")));
		}
	};

	/** A number or numeric text as a long; anything else (missing, null, not a number) is -1. */
	static long asLong(Object v)
	{
		if (v instanceof Number) return ((Number) v).longValue();
		if (v instanceof String) {
			try {
				return Long.parseLong(((String) v).trim());
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return -1;
	}

	private static Object read(File f, String base) throws IOException
	{
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		try {
			return Json.parse(text.replace(BASE_PLACEHOLDER, base));
		} catch (IllegalArgumentException e) {
			throw new IOException(f + ": " + e.getMessage(), e);
		}
	}
}
