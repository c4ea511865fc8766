// Part of the backend stand-in (stubs/server): the app's backend, which can't be had, replaced for the start and the tests.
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
			JsonObject user = signedIn(st, r.intParam("userId", 0));
			JsonObject reply = Replies.ok();
			reply.add("session", session(st, user != null || isGuest(st, r.intParam("userId", 0)) ? r.intParam("userId", 0) : newGuest(st)));
			if (user != null)
				reply.add("user", publicUser(user));
			reply.add("loadingAdv", st.seed.get("loadingAdv"));
			reply.add("appUpgrade", st.seed.get("appUpgrade"));
			r.json(reply);
		});
		s.route("/CheckMOWRegisted", r -> r.json(signedIn(st, r.intParam("mowuserId", 0)) != null ? Replies.ok() : Replies.fail("请先登录")));
		s.route("/GetUserSetting", r -> r.json(settingsReply(st, r.intParam("userId", 0))));
		s.route("/UpdateUserSetting", r -> {
			for (JsonElement e : settings(st, r.intParam("userId", 0)))
				if (e.getAsJsonObject().get("mowsettingType").getAsInt() == r.intParam("settingType", 0))
					e.getAsJsonObject().addProperty("mowsettingValue", r.intParam("settingValue", 0));
			r.json(settingsReply(st, r.intParam("userId", 0)));
		});
		s.route("/UpdatePersonImg", r -> {
			JsonObject user = registered(st, r.intParam("userId", 0));
			if (user == null || r.upload("file") == null) {
				r.json(Replies.fail(user == null ? "请先登录" : "没有收到图片"));
				return;
			}
			user.addProperty("mowuserPersonImg", MediaEndpoints.keep(st, r.upload("file")));
			r.json(withUser(user));
		});
		s.route("/MOWLogin", r -> {
			JsonObject user = byName(st, r.param("username", ""));
			r.json(user != null && user.has("password") && r.param("pwd", "").equals(user.get("password").getAsString()) ? loggedIn(st, user) : Replies.fail("用户名或密码错误"));
		});
		s.route("/MOWThirdPartLogin", r -> {
			String[] fields = { null, "mowuserQq", "mowuserWeixin", "mowuserWeibo" }, names = { null, "QQ用户", "微信用户", "微博用户" };
			int type = r.intParam("accountType", 0);
			if (type < 1 || type > 3 || r.param("account", "").isEmpty()) {
				r.json(Replies.fail("不支持的登录方式"));
				return;
			}
			JsonObject user = null;
			for (JsonElement e : st.list("users"))
				if (r.param("account").equals(e.getAsJsonObject().get(fields[type]).getAsString()))
					user = e.getAsJsonObject();
			if (user == null) {
				user = newUser(st, r.param("account"), null);
				user.addProperty("mowuserNikeName", names[type] + user.get("mowuserId"));
				user.addProperty(fields[type], r.param("account"));
			}
			r.json(loggedIn(st, user));
		});
		s.route("/SendSMS", r -> {
			if (!r.param("cellphoneNumber", "").matches("\\d{11}")) {
				r.json(Replies.fail("手机号码不正确"));
				return;
			}
			JsonObject sms = new JsonObject();
			sms.addProperty("cellphoneNumber", r.param("cellphoneNumber"));
			sms.addProperty("sms", r.param("sms", ""));
			st.list("smsOutbox").add(sms);
			r.json(Replies.ok());
		});
		s.route("/MOWRegist", r -> {
			String phone = r.param("phoneNumber", "");
			if (!phone.matches("\\d{11}") || r.param("pwd", "").length() < 6 || byName(st, phone) != null) {
				r.json(Replies.fail(byName(st, phone) != null ? "这个手机号已经注册过" : "手机号或密码不正确"));
				return;
			}
			JsonObject user = newUser(st, phone, r.param("pwd"));
			user.addProperty("mowuserCellphone", phone);
			r.json(loggedIn(st, user));
		});
		s.route("/VerifyCellphoneNumber", r -> r.json(byPhone(st, r.param("phoneNumber", "")) != null ? Replies.result(200, "已注册") : Replies.fail("这个手机号没有被注册过")));
		s.route("/ResetPwd", r -> {
			JsonObject user = byPhone(st, r.param("phoneNumber", ""));
			if (user == null || r.param("pwd", "").length() < 6) {
				r.json(Replies.fail(user == null ? "这个手机号没有被注册过" : "密码不能小于6位"));
				return;
			}
			user.addProperty("password", r.param("pwd"));
			r.json(loggedIn(st, user));
		});
		s.route("/UpdateUserInfo", r -> {
			JsonObject user = registered(st, r.intParam("userId", 0));
			if (user == null) {
				r.json(Replies.fail("请先登录"));
				return;
			}
			user.addProperty("mowuserNikeName", r.param("nikeName", ""));
			user.addProperty("mowuserSex", r.intParam("sex", 0));
			r.json(withUser(user));
		});
		s.route("/MOWLogout", r -> {
			JsonObject user = signedIn(st, r.intParam("userId", 0));
			if (user != null)
				st.list("guests").add(user.get("mowuserId").getAsInt());
			r.json(user != null ? Replies.ok() : Replies.fail("请先登录"));
		});
		s.route("/Feedback", r -> {
			if (r.param("content", "").trim().isEmpty()) {
				r.json(Replies.fail("请先填写反馈内容"));
				return;
			}
			JsonObject feedback = new JsonObject();
			feedback.addProperty("userId", r.intParam("userId", 0));
			feedback.addProperty("content", r.param("content"));
			st.list("feedback").add(feedback);
			r.json(Replies.ok());
		});
	}

	/** The registered user with this id (live record), or null. */
	static JsonObject registered(Store st, int userId) {
		return st.find("users", "mowuserId", userId);
	}

	/** The registered user with this id unless they logged out and have not logged in since (then the id is a guest's), or null. */
	private static JsonObject signedIn(Store st, int userId) {
		return isGuest(st, userId) ? null : registered(st, userId);
	}

	/** The user whose login name or cellphone is {@code name} (live record), or null. */
	private static JsonObject byName(Store st, String name) {
		for (JsonElement e : st.list("users"))
			if (name.equals(e.getAsJsonObject().get("mowuserName").getAsString()))
				return e.getAsJsonObject();
		return byPhone(st, name);
	}

	private static JsonObject byPhone(Store st, String phone) {
		for (JsonElement e : st.list("users"))
			if (!phone.isEmpty() && phone.equals(e.getAsJsonObject().get("mowuserCellphone").getAsString()))
				return e.getAsJsonObject();
		return null;
	}

	/** A new registered user with the next id, a default avatar, empty nickname and bindings, and the password (none for a QQ/WeChat account). */
	private static JsonObject newUser(Store st, String name, String password) {
		JsonObject user = new JsonObject();
		user.addProperty("mowuserId", st.nextId("users", "mowuserId"));
		user.addProperty("mowuserName", name);
		user.addProperty("mowuserNikeName", "");
		user.addProperty("mowuserSex", 0);
		user.addProperty("mowuserPersonImg", "http://img.audiobook.example/user/" + user.get("mowuserId") + ".png");
		for (String field : new String[] { "mowuserCellphone", "mowuserQq", "mowuserWeibo", "mowuserWeixin" })
			user.addProperty(field, "");
		if (password != null)
			user.addProperty("password", password);
		st.list("users").add(user);
		return user;
	}

	/** A success reply carrying the user. */
	private static JsonObject withUser(JsonObject user) {
		JsonObject reply = Replies.ok();
		reply.add("user", publicUser(user));
		return reply;
	}

	/** The reply of a successful login: the user's session and the user. */
	private static JsonObject loggedIn(Store st, JsonObject user) {
		JsonObject reply = withUser(user);
		st.list("guests").remove(user.get("mowuserId"));
		reply.add("session", session(st, user.get("mowuserId").getAsInt()));
		return reply;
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
		return st.list("guests").contains(new com.google.gson.JsonPrimitive(userId));
	}

	/** A new guest's userId, one no user or guest has. */
	private static int newGuest(Store st) {
		int id = st.nextId("users", "mowuserId");
		st.list("guests").add(id);
		return id;
	}

	/** The user's settings (live), made from the seed's defaults the first time. */
	static JsonArray settings(Store st, int userId) {
		return st.userList("settingsByUser", userId, st.list("userSettings").deepCopy());
	}

	private static JsonObject settingsReply(Store st, int userId) {
		JsonObject reply = Replies.ok();
		reply.add("userSettings", settings(st, userId));
		return reply;
	}
}
