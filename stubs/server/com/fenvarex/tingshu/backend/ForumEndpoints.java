package com.fenvarex.tingshu.backend;

/** Endpoints for forums, topics and comments. */
final class ForumEndpoints {
	private ForumEndpoints() {
	}

	static void register(BackendServer s) {
	}
}
