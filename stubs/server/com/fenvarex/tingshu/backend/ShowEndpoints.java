// Part of the backend stand-in (stubs/server): the app's backend, which can't be had, replaced for the start and the tests.
package com.fenvarex.tingshu.backend;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.TreeSet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** Endpoints for live shows. A show's day is the start of its showTimeStr; the year-round shows carry "2000-01-01 00:00". */
final class ShowEndpoints {
	/** The backend's time zone, in which dates sent as millis are read. */
	static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
	static final String YEAR_ROUND = "2000-01-01";

	private ShowEndpoints() {
	}

	static void register(BackendServer s) {
		Store st = s.store;
		s.route("/GetShowSearchCondition", r -> {
			JsonArray citys = new JsonArray(), showDates = new JsonArray();
			TreeSet<String> days = new TreeSet<String>();
			for (JsonElement e : st.list("shows")) {
				JsonPrimitive city = e.getAsJsonObject().getAsJsonPrimitive("showCity");
				if (!citys.contains(city))
					citys.add(city);
				if (!day(e).equals(YEAR_ROUND))
					days.add(day(e));
			}
			for (String day : days)
				showDates.add(LocalDate.parse(day).atStartOfDay(ZONE).toInstant().toEpochMilli());
			JsonObject reply = Replies.ok();
			reply.add("citys", citys);
			reply.add("showDates", showDates);
			r.json(reply);
		});
		s.route("/ShowIndex", r -> {
			String city = r.param("cityName", ""), date = r.param("showDate", "");
			if (date.matches("\\d+"))
				date = Instant.ofEpochMilli(Long.parseLong(date)).atZone(ZONE).toLocalDate().toString();
			JsonArray shows = new JsonArray();
			for (JsonElement e : st.list("shows"))
				if ((city.isEmpty() || city.equals(e.getAsJsonObject().get("showCity").getAsString())) && (date.isEmpty() || date.equals(day(e))))
					shows.add(e);
			r.json(Replies.page(shows, r.intParam("pageSize", 8), r.intParam("pageNumber", 1)).into(Replies.ok(), "shows"));
		});
		s.route("/ShowDetail", r -> {
			JsonObject show = st.find("shows", "showId", r.intParam("showId", 0)), reply = Replies.ok();
			reply.add("show", show);
			r.json(show == null ? Replies.fail("没有这场演出") : reply);
		});
		s.route("/StatShowBuyNumber", r -> {
			JsonObject show = st.find("shows", "showId", r.intParam("showId", 0));
			if (show != null)
				show.addProperty("buyNumber", show.has("buyNumber") ? show.get("buyNumber").getAsInt() + 1 : 1);
			r.json(show == null ? Replies.fail("没有这场演出") : Replies.ok());
		});
	}

	/** The show's day, yyyy-MM-dd. */
	private static String day(JsonElement show) {
		return show.getAsJsonObject().get("showTimeStr").getAsString().substring(0, 10);
	}
}
