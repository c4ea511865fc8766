/*
 * Getters only. The time, price and buy link are plain strings, so showTimeStr is shown as sent,
 * with no date parsing.
 */
package com.fenvarex.tingshu.model;

/** A live show. */
public class Show {
	private int showId;
	private String showTitle;
	private String showCover;
	private String showTimeStr;
	private String showCity;
	private String showVenue;
	/**
	 * A string, so no price arithmetic can be done without parsing it first.
	 */
	private String showTicketPrice;
	private String showDesc;
	private String showBuyUrl;

	public int getShowId() {
		return showId;
	}

	public String getShowTitle() {
		return showTitle;
	}

	public String getShowCover() {
		return showCover;
	}

	public String getShowTimeStr() {
		return showTimeStr;
	}

	public String getShowCity() {
		return showCity;
	}

	public String getShowVenue() {
		return showVenue;
	}

	public String getShowTicketPrice() {
		return showTicketPrice;
	}

	public String getShowDesc() {
		return showDesc;
	}

	public String getShowBuyUrl() {
		return showBuyUrl;
	}
}
