/*
 * Shared reply type. result and resultString report the outcome, and the other fields stay null
 * when a call leaves them out.
 */
package com.fenvarex.tingshu.model;

/** Reply of MOWLoadingV11, the login calls and CheckMOWRegisted. */
public class MOWLoading {
	private int result;
	private String resultString;
	private Session session;
	private User user;
	private LoadingAdv loadingAdv;
	private AppUpgrade appUpgrade;

	public int getResult() {
		return result;
	}

	public String getResultString() {
		return resultString;
	}

	public Session getSession() {
		return session;
	}

	public User getUser() {
		return user;
	}

	public LoadingAdv getLoadingAdv() {
		return loadingAdv;
	}

	public AppUpgrade getAppUpgrade() {
		return appUpgrade;
	}
}
