package com.fenvarex.tingshu.backend;

/** Endpoints for live shows. */
final class ShowEndpoints {
	private ShowEndpoints() {
	}

	static void register(BackendServer s) {
	}
}
