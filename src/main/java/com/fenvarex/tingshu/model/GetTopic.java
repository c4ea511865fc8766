/*
 * Shared reply type for topics and comments. Any field a call does not return stays null.
 */
package com.fenvarex.tingshu.model;

import java.util.List;

/** Reply of the topic and comment calls. */
public class GetTopic {
	private Page page;
	private List<Topic> topics;
	private Topic topic;
	private User mowuser;
	private List<Comment> comments;

	public Page getPage() {
		return page;
	}

	public List<Topic> getTopics() {
		return topics;
	}

	public Topic getTopic() {
		return topic;
	}

	public User getMowuser() {
		return mowuser;
	}

	public List<Comment> getComments() {
		return comments;
	}
}
