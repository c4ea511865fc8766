/*
 * A full image URL and its thumbnail URL. Serializable because Topic carries a list of these.
 */
package com.fenvarex.tingshu.model;

import java.io.Serializable;

/** An image of a topic and its thumbnail. */
public class TopicImage implements Serializable {
	private String imgUrl;
	private String minImgUrl;

	public String getImgUrl() {
		return imgUrl;
	}

	public String getMinImgUrl() {
		return minImgUrl;
	}
}
