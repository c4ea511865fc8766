// Part of the backend stand-in (stubs/server): the app's backend, which can't be had, replaced for the start and the tests.
package com.fenvarex.tingshu.backend;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The server's data: a fresh copy of stubs/server/seed.json (path relative to the project directory), and id counters. */
public class Store {
	public static final String SEED = "stubs/server/seed.json";

	/** The seed's top-level object; its lists and records are live and may be changed. */
	public final JsonObject seed;
	private final Map<String, Integer> lastIds = new HashMap<String, Integer>();

	public Store() throws IOException {
		Reader in = new InputStreamReader(new FileInputStream(SEED), StandardCharsets.UTF_8);
		try {
			seed = JsonParser.parseReader(in).getAsJsonObject();
		} finally {
			in.close();
		}
	}

	/** The seed list {@code name} (live), made empty the first time. */
	public JsonArray list(String name) {
		if (!seed.has(name))
			seed.add(name, new JsonArray());
		return seed.getAsJsonArray(name);
	}

	/** The list of {@code userId} under the seed object {@code name} (live), made from {@code initial} the first time. */
	public JsonArray userList(String name, int userId, JsonArray initial) {
		if (!seed.has(name))
			seed.add(name, new JsonObject());
		JsonObject all = seed.getAsJsonObject(name);
		if (!all.has(String.valueOf(userId)))
			all.add(String.valueOf(userId), initial);
		return all.getAsJsonArray(String.valueOf(userId));
	}

	/** The record of list {@code name} whose int {@code field} is {@code id} (live), or null. */
	public JsonObject find(String name, String field, int id) {
		for (JsonElement e : list(name))
			if (e.getAsJsonObject().has(field) && e.getAsJsonObject().get(field).getAsInt() == id)
				return e.getAsJsonObject();
		return null;
	}

	/** The records of list {@code name} whose int {@code field} is {@code value}, in seed order (live records, new array). */
	public JsonArray filter(String name, String field, int value) {
		JsonArray out = new JsonArray();
		for (JsonElement e : list(name))
			if (e.getAsJsonObject().has(field) && e.getAsJsonObject().get(field).getAsInt() == value)
				out.add(e);
		return out;
	}

	/** An id for a new record of list {@code name}: above every {@code field} in it and above every id handed out before. */
	public synchronized int nextId(String name, String field) {
		String key = name + "." + field;
		int last = lastIds.containsKey(key) ? lastIds.get(key) : 0;
		for (JsonElement e : list(name))
			if (e.getAsJsonObject().has(field))
				last = Math.max(last, e.getAsJsonObject().get(field).getAsInt());
		lastIds.put(key, last + 1);
		return last + 1;
	}
}
