/*
 * Getters only. appVersion is a float, so 1.10 and 1.1 are the same number.
 */
package com.fenvarex.tingshu.model;

/** The newest app version and where to get it. */
public class AppUpgrade {
	private float appVersion;
	private String appUrl;
	private String appDesc;

	public float getAppVersion() {
		return appVersion;
	}

	public String getAppUrl() {
		return appUrl;
	}

	public String getAppDesc() {
		return appDesc;
	}
}
