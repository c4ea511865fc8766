/*
 * A read-only pair of user id and session code.
 */
package com.fenvarex.tingshu.model;

/** A login session of one user id. */
public class Session {
	private int userId;
	private String mowsessionCode;

	public int getUserId() {
		return userId;
	}

	public String getMowsessionCode() {
		return mowsessionCode;
	}
}
