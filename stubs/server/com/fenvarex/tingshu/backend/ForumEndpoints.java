// Part of the backend stand-in (stubs/server): the app's backend, which can't be had, replaced for the start and the tests.
package com.fenvarex.tingshu.backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Endpoints for forums, topics and comments. */
final class ForumEndpoints {
	private ForumEndpoints() {
	}

	static void register(BackendServer s) {
		Store st = s.store;
		s.route("/FourmIndex", r -> {
			JsonArray fourms = new JsonArray();
			for (JsonElement e : st.list("fourms")) {
				JsonObject fourm = e.getAsJsonObject().deepCopy();
				fourm.addProperty("topicTotalCount", st.filter("topics", "fourmId", fourm.get("fourmId").getAsInt()).size());
				fourms.add(fourm);
			}
			r.json(Replies.page(fourms, r.intParam("pageSize", 100), r.intParam("pageNumber", 1)).into(Replies.ok(), "fourms"));
		});
		s.route("/TopicList", r -> r.json(topics(st, r, t -> t.get("fourmId").getAsInt() == r.intParam("fourmId", 0))));
		s.route("/GetUserTopicList", r -> r.json(topics(st, r, t -> t.get("userId").getAsInt() == r.intParam("userId", 0))));
		s.route("/GetUserCommentedTopicList", r -> r.json(topics(st, r, t -> {
			for (JsonElement c : st.filter("comments", "topicId", t.get("topicId").getAsInt()))
				if (c.getAsJsonObject().get("userId").getAsInt() == r.intParam("userId", 0))
					return true;
			return false;
		})));
		s.route("/TopicReport", r -> {
			if (st.find("topics", "topicId", r.intParam("topicId", 0)) == null) {
				r.json(Replies.fail("没有这个帖子"));
				return;
			}
			JsonObject report = new JsonObject();
			report.addProperty("topicId", r.intParam("topicId", 0));
			report.addProperty("userId", r.intParam("userId", 0));
			st.list("topicReports").add(report);
			r.json(Replies.ok());
		});
		s.route("/TopicDig", r -> {
			JsonObject topic = st.find("topics", "topicId", r.intParam("topicId", 0));
			if (topic != null)
				topic.addProperty("totalDigCount", topic.get("totalDigCount").getAsInt() + 1);
			r.json(topic == null ? Replies.fail("没有这个帖子") : detail(st, topic));
		});
		s.route("/DeleteTopic", r -> {
			JsonObject topic = st.find("topics", "topicId", r.intParam("topicId", 0));
			if (topic != null) {
				st.list("topics").remove(topic);
				for (JsonElement c : st.filter("comments", "topicId", r.intParam("topicId", 0)))
					st.list("comments").remove(c);
			}
			r.json(topic == null ? Replies.fail("没有这个帖子") : Replies.ok());
		});
		s.route("/TopicDetail", r -> {
			JsonObject topic = st.find("topics", "topicId", r.intParam("topicId", 0));
			if (topic != null)
				topic.addProperty("totalViewCount", topic.get("totalViewCount").getAsInt() + 1);
			r.json(topic == null ? Replies.fail("没有这个帖子") : detail(st, topic));
		});
		s.route("/GetTopicComments", r -> {
			JsonArray comments = new JsonArray();
			for (JsonElement e : st.filter("comments", "topicId", r.intParam("topicId", 0))) {
				JsonObject comment = e.getAsJsonObject().deepCopy();
				comment.add("user", user(st, comment.get("userId").getAsInt()));
				comments.add(comment);
			}
			r.json(Replies.page(comments, r.intParam("pageSize", 30), r.intParam("pageNumber", 1)).into(Replies.ok(), "comments"));
		});
		s.route("/PostTopicComment", r -> {
			JsonObject topic = st.find("topics", "topicId", r.intParam("topicId", 0));
			String content = r.param("content", "");
			String error = topic == null ? "没有这个帖子" : AccountEndpoints.registered(st, r.intParam("userId", 0)) == null ? "请先登录" : content.trim().isEmpty() ? "请填写评论内容" : null;
			if (error != null) {
				r.json(topic == null ? Replies.fail(error) : failed(detail(st, topic), error));
				return;
			}
			JsonObject comment = new JsonObject();
			comment.addProperty("commentId", st.nextId("comments", "commentId"));
			comment.addProperty("topicId", topic.get("topicId").getAsInt());
			comment.addProperty("userId", r.intParam("userId", 0));
			comment.addProperty("commentTime", System.currentTimeMillis());
			comment.addProperty("commentContent", content);
			st.list("comments").add(comment);
			topic.addProperty("totalCommentCount", topic.get("totalCommentCount").getAsInt() + 1);
			r.json(detail(st, topic));
		});
		s.route("/DeleteComment", r -> {
			JsonObject comment = st.find("comments", "commentId", r.intParam("commentId", 0));
			if (comment == null) {
				r.json(Replies.fail("没有这条评论"));
				return;
			}
			st.list("comments").remove(comment);
			JsonObject topic = st.find("topics", "topicId", comment.get("topicId").getAsInt());
			topic.addProperty("totalCommentCount", topic.get("totalCommentCount").getAsInt() - 1);
			r.json(detail(st, topic));
		});
		s.route("/PostTopic", r -> {
			int userId = r.intParam("userId", 0);
			String content = r.param("content", "");
			String error = AccountEndpoints.registered(st, userId) == null ? "请先登录" : st.find("fourms", "fourmId", r.intParam("fourmId", 0)) == null ? "没有这个版块"
					: content.trim().isEmpty() && r.uploads().isEmpty() ? "请先填写帖子内容" : null;
			if (error != null) {
				r.json(Replies.fail(error));
				return;
			}
			JsonObject topic = new JsonObject();
			topic.addProperty("topicId", st.nextId("topics", "topicId"));
			topic.addProperty("fourmId", r.intParam("fourmId", 0));
			topic.addProperty("userId", userId);
			topic.addProperty("topicCreateTime", System.currentTimeMillis());
			topic.addProperty("topicContent", content);
			topic.addProperty("totalDigCount", 0);
			topic.addProperty("totalViewCount", 0);
			topic.addProperty("totalCommentCount", 0);
			JsonArray images = new JsonArray();
			for (Request.Upload u : r.uploads()) {
				JsonObject image = new JsonObject();
				image.addProperty("imgUrl", MediaEndpoints.keep(st, u));
				image.add("minImgUrl", image.get("imgUrl"));
				images.add(image);
			}
			topic.add("images", images);
			st.list("topics").add(topic);
			r.json(detail(st, topic));
		});
	}

	/** A page of the topics that {@code which} accepts, newest first, each with its author as "user". */
	private static JsonObject topics(Store st, Request r, Predicate<JsonObject> which) {
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (JsonElement e : st.list("topics"))
			if (which.test(e.getAsJsonObject()))
				all.add(e.getAsJsonObject());
		all.sort(Comparator.comparingLong((JsonObject t) -> t.get("topicCreateTime").getAsLong()).reversed());
		JsonArray topics = new JsonArray();
		for (JsonObject t : all) {
			JsonObject topic = t.deepCopy();
			topic.add("user", user(st, topic.get("userId").getAsInt()));
			topics.add(topic);
		}
		return Replies.page(topics, r.intParam("pageSize", 30), r.intParam("pageNumber", 1)).into(Replies.ok(), "topics");
	}

	/** TopicDetail's reply: the topic and its author as "mowuser". */
	private static JsonObject detail(Store st, JsonObject topic) {
		JsonObject reply = Replies.ok();
		reply.add("topic", topic.deepCopy());
		reply.add("mowuser", user(st, topic.get("userId").getAsInt()));
		return reply;
	}

	private static JsonObject failed(JsonObject reply, String resultString) {
		reply.addProperty("result", Replies.FAIL);
		reply.addProperty("resultString", resultString);
		return reply;
	}

	private static JsonObject user(Store st, int userId) {
		JsonObject user = AccountEndpoints.registered(st, userId);
		return user == null ? null : AccountEndpoints.publicUser(user);
	}
}
