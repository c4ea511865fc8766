// Part of the backend stand-in (stubs/server): the app's backend, which can't be had, replaced for the start and the tests.
package com.fenvarex.tingshu.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Endpoints of the main screen: hot search keys, the 评书 and 相声 index pages, artists and subjects. */
final class StartEndpoints {
	private StartEndpoints() {
	}

	static void register(BackendServer s) {
		Store st = s.store;
		s.route("/MOWHotSearchKey", r -> {
			JsonObject reply = Replies.ok();
			reply.add("keywords", st.list("keywords"));
			r.json(reply);
		});
		s.route("/PSIndex2", r -> r.json(index(st, st.seed.getAsJsonObject("psIndex"))));
		s.route("/XSIndex2", r -> r.json(index(st, st.seed.getAsJsonObject("xsIndex"))));
		s.route("/ArtistIndex", r -> r.json(Replies.page(st.list("artists"), r.intParam("pageSize", 10), r.intParam("pageNumber", 1)).into(Replies.ok(), "artists")));
		s.route("/subjectIndex", r -> {
			JsonArray subjects = new JsonArray();
			for (JsonElement e : st.list("subjects")) {
				JsonObject subject = e.getAsJsonObject().deepCopy();
				subject.remove("albumIds");
				subjects.add(subject);
			}
			r.json(Replies.page(subjects, r.intParam("pageSize", 8), r.intParam("pageNumber", 1)).into(Replies.ok(), "subjects"));
		});
	}

	/** An index page: the banner ads, and the hot and specialty albums and the artists the seed lists by id for it. */
	private static JsonObject index(Store st, JsonObject ids) {
		JsonObject reply = Replies.ok();
		reply.add("advs", st.list("advs"));
		for (String list : new String[] { "hot", "specialty" }) {
			JsonArray albums = new JsonArray();
			for (JsonElement id : ids.getAsJsonArray(list))
				albums.add(AlbumEndpoints.album(st, id.getAsInt()));
			reply.add(list, albums);
		}
		JsonArray artists = new JsonArray();
		for (JsonElement id : ids.getAsJsonArray("artist"))
			artists.add(st.find("artists", "artistId", id.getAsInt()));
		reply.add("artist", artists);
		return reply;
	}
}
