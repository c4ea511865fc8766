/*
 * Shared reply type. Unfilled fields stay null, and showDates holds boxed Long values that must be
 * unboxed.
 */
package com.fenvarex.tingshu.model;

import java.util.List;

/** Reply of the show calls; showDates in millis. */
public class GetShow {
	private Page page;
	private List<Show> shows;
	private Show show;
	private List<String> citys;
	private List<Long> showDates;

	public Page getPage() {
		return page;
	}

	public List<Show> getShows() {
		return shows;
	}

	public Show getShow() {
		return show;
	}

	public List<String> getCitys() {
		return citys;
	}

	public List<Long> getShowDates() {
		return showDates;
	}
}
