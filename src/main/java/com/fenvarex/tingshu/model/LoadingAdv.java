/*
 * Getters only. publishDate is a long, so it holds the full date value.
 */
package com.fenvarex.tingshu.model;

/** The splash ad. */
public class LoadingAdv {
	private String advImgUrl;
	private long publishDate;

	public String getAdvImgUrl() {
		return advImgUrl;
	}

	public long getPublishDate() {
		return publishDate;
	}
}
