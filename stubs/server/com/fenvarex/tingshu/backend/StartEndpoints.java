package com.fenvarex.tingshu.backend;

/** Endpoints for splash, update and hot search keys. */
final class StartEndpoints {
	private StartEndpoints() {
	}

	static void register(BackendServer s) {
	}
}
