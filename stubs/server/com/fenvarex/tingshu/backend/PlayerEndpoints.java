package com.fenvarex.tingshu.backend;

/** Endpoints for favourites, play history and settings. */
final class PlayerEndpoints {
	private PlayerEndpoints() {
	}

	static void register(BackendServer s) {
	}
}
