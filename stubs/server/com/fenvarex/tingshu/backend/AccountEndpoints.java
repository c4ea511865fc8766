package com.fenvarex.tingshu.backend;

/** Endpoints for login, registration and user info. */
final class AccountEndpoints {
	private AccountEndpoints() {
	}

	static void register(BackendServer s) {
	}
}
