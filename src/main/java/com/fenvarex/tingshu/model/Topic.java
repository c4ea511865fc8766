/*
 * Serializable together with its TopicImage list and User, so a whole topic can go into an Intent
 * extra. Getters only, apart from the dig count.
 */
package com.fenvarex.tingshu.model;

import java.io.Serializable;
import java.util.List;

/** A forum topic; topicCreateTime in millis. */
public class Topic implements Serializable {
	private int topicId;
	private User user;
	private long topicCreateTime;
	private String topicContent;
	private int totalDigCount;
	private int totalViewCount;
	private int totalCommentCount;
	/**
	 * Each entry carries both the full image URL and the thumbnail URL.
	 */
	private List<TopicImage> images;

	public int getTopicId() {
		return topicId;
	}

	public User getUser() {
		return user;
	}

	public long getTopicCreateTime() {
		return topicCreateTime;
	}

	public String getTopicContent() {
		return topicContent;
	}

	public int getTotalDigCount() {
		return totalDigCount;
	}

	/**
	 * The only setter, so the dig count is the one value that can change after the topic is
	 * filled.
	 */
	public void setTotalDigCount(int totalDigCount) {
		this.totalDigCount = totalDigCount;
	}

	public int getTotalViewCount() {
		return totalViewCount;
	}

	public int getTotalCommentCount() {
		return totalCommentCount;
	}

	public List<TopicImage> getImages() {
		return images;
	}
}
