// Part of the backend stand-in (stubs/server): the app's backend, which can't be had, replaced for the start and the tests.
package com.fenvarex.tingshu.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Endpoints for albums, chapters, subjects, search and favourites. */
final class AlbumEndpoints {
	private AlbumEndpoints() {
	}

	static void register(BackendServer s) {
		Store st = s.store;
		s.route("/GetAlbumsByContentType", r -> {
			JsonArray albums = new JsonArray();
			for (JsonElement e : st.list("albums"))
				if (e.getAsJsonObject().get("albumType").getAsInt() == r.intParam("albumType", 0)
						&& (r.intParam("contentType", 0) == 0 || e.getAsJsonObject().get("contentType").getAsInt() == r.intParam("contentType", 0)))
					albums.add(album(st, e.getAsJsonObject().get("albumId").getAsInt()));
			r.json(Replies.page(albums, r.intParam("pageSize", 8), r.intParam("pageNumber", 1)).into(Replies.ok(), "albums"));
		});
		s.route("/GetAlbumsByArtist", r -> {
			JsonObject artist = st.find("artists", "artistId", r.intParam("artistId", 0));
			if (artist == null) {
				r.json(Replies.fail("没有这个艺术家"));
				return;
			}
			JsonArray albums = new JsonArray();
			for (JsonElement e : st.filter("albums", "artistId", r.intParam("artistId", 0)))
				if (r.intParam("albumType", 0) == 0 || e.getAsJsonObject().get("albumType").getAsInt() == r.intParam("albumType", 0))
					albums.add(album(st, e.getAsJsonObject().get("albumId").getAsInt()));
			JsonObject reply = Replies.ok();
			reply.add("artist", artist);
			r.json(Replies.page(albums, r.intParam("pageSize", 8), r.intParam("pageNumber", 1)).into(reply, "albums"));
		});
		s.route("/GetAlbumById", r -> {
			JsonObject album = album(st, r.intParam("albumId", 0)), reply = album == null ? Replies.fail("没有这个专辑") : Replies.ok();
			if (album != null)
				reply.add("album", album);
			r.json(reply);
		});
		s.route("/subjectDetail", r -> {
			JsonObject found = st.find("subjects", "subjectId", r.intParam("subjectId", 0));
			if (found == null) {
				r.json(Replies.fail("没有这个专题"));
				return;
			}
			JsonObject subject = found.deepCopy();
			JsonArray albums = new JsonArray();
			for (JsonElement id : subject.remove("albumIds").getAsJsonArray())
				albums.add(album(st, id.getAsInt()));
			Replies.Paged paged = Replies.page(albums, r.intParam("pageSize", 8), r.intParam("pageNumber", 1));
			subject.add("albums", paged.items);
			JsonObject reply = Replies.ok();
			reply.add("subject", subject);
			reply.add("page", paged.page);
			r.json(reply);
		});
		s.route("/search", r -> {
			String query = r.param("query", "").trim();
			JsonArray albums = new JsonArray();
			for (JsonElement e : st.list("albums")) {
				JsonObject album = album(st, e.getAsJsonObject().get("albumId").getAsInt());
				if (!query.isEmpty() && (album.get("albumName").getAsString().contains(query)
						|| album.getAsJsonObject("artist").get("artistName").getAsString().contains(query)))
					albums.add(album);
			}
			r.json(Replies.page(albums, r.intParam("pageSize", 8), r.intParam("pageNumber", 1)).into(Replies.ok(), "albums"));
		});
		s.route("/GetChapters", r -> {
			JsonObject reply = Replies.ok();
			reply.add("album", album(st, r.intParam("albumId", 0)));
			r.json(Replies.page(st.filter("chapters", "albumId", r.intParam("albumId", 0)), r.intParam("pageSize", 30), r.intParam("pageNumber", 1)).into(reply, "chapters"));
		});
		s.route("/AddCollection", r -> {
			JsonArray favourites = favourites(st, r.intParam("userId", 0));
			if (album(st, r.intParam("albumId", 0)) != null && !favourites.contains(new com.google.gson.JsonPrimitive(r.intParam("albumId", 0))))
				favourites.add(r.intParam("albumId", 0));
			r.json(Replies.ok());
		});
		s.route("/DeleteCollectionGroup", r -> {
			for (String id : r.param("albumIds", "").trim().split("[\\s+]+"))
				if (!id.isEmpty())
					favourites(st, r.intParam("userId", 0)).remove(new com.google.gson.JsonPrimitive(Integer.parseInt(id)));
			r.json(Replies.ok());
		});
		s.route("/GetCollection", r -> {
			JsonArray items = new JsonArray();
			for (JsonElement id : favourites(st, r.intParam("userId", 0))) {
				JsonObject album = album(st, id.getAsInt()), item = new JsonObject();
				for (String field : new String[] { "albumId", "albumName", "albumCover", "playNumber" })
					item.add(field, album.get(field));
				item.addProperty("chapterNumber", album.get("albumChapter").getAsInt());
				item.addProperty("artistName", album.getAsJsonObject("artist").get("artistName").getAsString());
				items.add(item);
			}
			Replies.Paged paged = Replies.page(items, r.intParam("pageSize", 8), r.intParam("pageNumber", 1));
			JsonObject collHistory = paged.page.deepCopy(), reply = Replies.ok();
			collHistory.add("albumCollHistory", paged.items);
			reply.add("collHistory", collHistory);
			r.json(reply);
		});
	}

	/** A copy of the album as the app reads it, its artist joined in; null if there is none. */
	static JsonObject album(Store st, int albumId) {
		JsonObject album = st.find("albums", "albumId", albumId);
		if (album == null)
			return null;
		JsonObject copy = album.deepCopy();
		copy.add("artist", st.find("artists", "artistId", album.get("artistId").getAsInt()));
		return copy;
	}

	/** The user's favourite album ids, newest last (live). */
	static JsonArray favourites(Store st, int userId) {
		return st.userList("favouritesByUser", userId, new JsonArray());
	}
}
