package com.fenvarex.tingshu.backend;

/** Endpoints for album, artist, subject, chapter and search lists. */
final class AlbumEndpoints {
	private AlbumEndpoints() {
	}

	static void register(BackendServer s) {
	}
}
