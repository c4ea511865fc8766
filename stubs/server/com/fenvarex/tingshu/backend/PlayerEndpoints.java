// Part of the backend stand-in (stubs/server): the app's backend, which can't be had, replaced for the start and the tests.
package com.fenvarex.tingshu.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Endpoints for play history and chapter lookups. */
final class PlayerEndpoints {
	private PlayerEndpoints() {
	}

	static void register(BackendServer s) {
		Store st = s.store;
		s.route("/GetChapterPlayHistory", r -> {
			JsonArray history = history(st, r.intParam("userId", 0)), items = new JsonArray();
			for (int i = history.size() - 1; i >= 0; i--) {
				JsonObject item = history.get(i).getAsJsonObject().deepCopy();
				JsonObject chapter = st.find("chapters", "chapterId", item.get("chapterId").getAsInt());
				JsonObject album = AlbumEndpoints.album(st, chapter.get("albumId").getAsInt());
				item.add("chapterName", chapter.get("chapterName"));
				item.add("artistName", album.getAsJsonObject("artist").get("artistName"));
				item.add("album", album);
				items.add(item);
			}
			r.json(Replies.page(items, r.intParam("pageSize", 8), r.intParam("pageNumber", 1)).into(Replies.ok(), "chapterPlayHistory"));
		});
		s.route("/AddChapterPlayHistory", r -> {
			int chapterId = r.intParam("chapterId", 0);
			if (st.find("chapters", "chapterId", chapterId) == null) {
				r.json(Replies.fail("没有这个章节"));
				return;
			}
			JsonArray history = history(st, r.intParam("userId", 0));
			remove(history, chapterId);
			JsonObject item = new JsonObject();
			item.addProperty("chapterId", chapterId);
			item.addProperty("playingProgress", r.intParam("playingProgress", 0));
			item.addProperty("opTime", System.currentTimeMillis());
			history.add(item);
			r.json(Replies.ok());
		});
		s.route("/DeletePlayChapterHistoryGroup", r -> {
			for (String id : r.param("chapterIds", "").trim().split("[\\s+]+"))
				if (!id.isEmpty())
					remove(history(st, r.intParam("userId", 0)), Integer.parseInt(id));
			r.json(Replies.ok());
		});
		s.route("/GetChapterById", r -> {
			JsonObject chapter = st.find("chapters", "chapterId", r.intParam("chapterId", 0));
			if (chapter == null) {
				r.json(Replies.fail("没有这个章节"));
				return;
			}
			JsonObject reply = Replies.ok();
			JsonArray chapters = new JsonArray();
			chapters.add(chapter);
			reply.add("chapters", chapters);
			reply.add("album", AlbumEndpoints.album(st, chapter.get("albumId").getAsInt()));
			r.json(reply);
		});
	}

	/** The user's played chapters {chapterId, playingProgress, opTime}, the latest last (live). */
	static JsonArray history(Store st, int userId) {
		return st.userList("historyByUser", userId, new JsonArray());
	}

	private static void remove(JsonArray history, int chapterId) {
		for (int i = history.size() - 1; i >= 0; i--)
			if (history.get(i).getAsJsonObject().get("chapterId").getAsInt() == chapterId)
				history.remove(i);
	}
}
