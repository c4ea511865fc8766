/*
 * Getters only. The author is held both as userId and as a User object.
 */
package com.fenvarex.tingshu.model;

/** A comment on a topic; commentTime in millis. */
public class Comment {
	private int commentId;
	private int userId;
	private User user;
	/**
	 * A long, because epoch millis overflow an int.
	 */
	private long commentTime;
	private String commentContent;

	public int getCommentId() {
		return commentId;
	}

	public int getUserId() {
		return userId;
	}

	public User getUser() {
		return user;
	}

	public long getCommentTime() {
		return commentTime;
	}

	public String getCommentContent() {
		return commentContent;
	}
}
