/*
 * A type and value pair whose value means something different per type, e.g. type 1 with value 30
 * is a 30-minute sleep timer.
 */
package com.fenvarex.tingshu.model;

/** One user setting: type 1 sleep timer minutes, 2 Wi-Fi only, 3 push. */
public class UserSetting {
	private int mowsettingType;
	private int mowsettingValue;

	public int getMowsettingType() {
		return mowsettingType;
	}

	public int getMowsettingValue() {
		return mowsettingValue;
	}
}
