// Part of the backend stand-in (stubs/server): the app's backend, which can't be had, replaced for the start and the tests.
package com.fenvarex.tingshu.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** The common reply bits: result codes and paged lists. */
public final class Replies {
	public static final int OK = 100, FAIL = 101;

	/** A page of a list: its items and the page object {pageSize, pageNumber, endNumber}. */
	public static class Paged {
		public final JsonArray items = new JsonArray();
		public final JsonObject page = new JsonObject();

		/** Puts the items under {@code listName} and the page under "page" into {@code reply}; returns reply. */
		public JsonObject into(JsonObject reply, String listName) {
			reply.add(listName, items);
			reply.add("page", page);
			return reply;
		}
	}

	private Replies() {
	}

	/** {result: 100, resultString: "成功"}. */
	public static JsonObject ok() {
		return result(OK, "成功");
	}

	/** {result: 101, resultString}. */
	public static JsonObject fail(String resultString) {
		return result(FAIL, resultString);
	}

	public static JsonObject result(int code, String resultString) {
		JsonObject o = new JsonObject();
		o.addProperty("result", code);
		o.addProperty("resultString", resultString);
		return o;
	}

	/** Page {@code pageNumber} (1-based) of {@code all} cut into pages of {@code pageSize} (all in one page if pageSize < 1); endNumber is the last page number, at least 1. */
	public static Paged page(JsonArray all, int pageSize, int pageNumber) {
		int size = pageSize < 1 ? Math.max(all.size(), 1) : pageSize;
		int number = Math.max(pageNumber, 1);
		Paged p = new Paged();
		for (int i = (number - 1) * size; i < Math.min(all.size(), number * size); i++)
			p.items.add(all.get(i));
		p.page.addProperty("pageSize", size);
		p.page.addProperty("pageNumber", number);
		p.page.addProperty("endNumber", Math.max(1, (all.size() + size - 1) / size));
		return p;
	}
}
