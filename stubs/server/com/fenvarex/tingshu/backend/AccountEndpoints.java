package com.fenvarex.tingshu.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Endpoints for sessions, login, registration, user info and user settings. */
final class AccountEndpoints {
	private AccountEndpoints() {
	}

	static void register(BackendServer s) {
		Store st = s.store;
		s.route("/MOWLoadingV11", r -> {
			JsonObject user = registered(st, r.intParam("userId", 0));
			JsonObject reply = Replies.ok();
			reply.add("session", session(st, user != null || isGuest(st, r.intParam("userId", 0)) ? r.intParam("userId", 0) : newGuest(st)));
			if (user != null)
				reply.add("user", publicUser(user));
			reply.add("loadingAdv", st.seed.get("loadingAdv"));
			reply.add("appUpgrade", st.seed.get("appUpgrade"));
			r.json(reply);
		});
		s.route("/CheckMOWRegisted", r -> r.json(registered(st, r.intParam("mowuserId", 0)) != null ? Replies.ok() : Replies.fail("请先登录")));
		s.route("/GetUserSetting", r -> r.json(settingsReply(st, r.intParam("userId", 0))));
		s.route("/UpdateUserSetting", r -> {
			for (JsonElement e : settings(st, r.intParam("userId", 0)))
				if (e.getAsJsonObject().get("mowsettingType").getAsInt() == r.intParam("settingType", 0))
					e.getAsJsonObject().addProperty("mowsettingValue", r.intParam("settingValue", 0));
			r.json(settingsReply(st, r.intParam("userId", 0)));
		});
	}

	/** The registered user with this id (live record), or null. */
	static JsonObject registered(Store st, int userId) {
		return st.find("users", "mowuserId", userId);
	}

	/** A copy of the user record as the app sees it: without the password. */
	static JsonObject publicUser(JsonObject user) {
		JsonObject copy = user.deepCopy();
		copy.remove("password");
		return copy;
	}

	/** A session of {@code userId}: the same session code each time for the same user. */
	static JsonObject session(Store st, int userId) {
		JsonObject session = new JsonObject();
		session.addProperty("userId", userId);
		session.addProperty("mowsessionCode", Integer.toHexString(("session" + userId).hashCode()));
		return session;
	}

	private static boolean isGuest(Store st, int userId) {
		return guests(st).contains(new com.google.gson.JsonPrimitive(userId));
	}

	/** A new guest's userId, one no user or guest has. */
	private static int newGuest(Store st) {
		int id = st.nextId("users", "mowuserId");
		guests(st).add(id);
		return id;
	}

	private static JsonArray guests(Store st) {
		if (!st.seed.has("guests"))
			st.seed.add("guests", new JsonArray());
		return st.list("guests");
	}

	/** The user's settings (live), made from the seed's defaults the first time. */
	static JsonArray settings(Store st, int userId) {
		if (!st.seed.has("settingsByUser"))
			st.seed.add("settingsByUser", new JsonObject());
		JsonObject all = st.seed.getAsJsonObject("settingsByUser");
		if (!all.has(String.valueOf(userId)))
			all.add(String.valueOf(userId), st.list("userSettings").deepCopy());
		return all.getAsJsonArray(String.valueOf(userId));
	}

	private static JsonObject settingsReply(Store st, int userId) {
		JsonObject reply = Replies.ok();
		reply.add("userSettings", settings(st, userId));
		return reply;
	}
}
