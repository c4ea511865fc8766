/*
 * Serializable, so a user can travel inside Topic or on its own in an Intent extra. Every field
 * has a getter, but only the nickname and sex have setters.
 */
package com.fenvarex.tingshu.model;

import java.io.Serializable;

/** A registered user. */
public class User implements Serializable {
	private int mowuserId;
	private String mowuserName;
	private String mowuserNikeName;
	private int mowuserSex;
	private String mowuserPersonImg;
	private String mowuserCellphone;
	private String mowuserQq;
	private String mowuserWeibo;
	private String mowuserWeixin;

	public int getMowuserId() {
		return mowuserId;
	}

	public String getMowuserName() {
		return mowuserName;
	}

	public String getMowuserNikeName() {
		return mowuserNikeName;
	}

	/**
	 * One of only two setters; the name, picture and contact fields are read-only.
	 */
	public void setMowuserNikeName(String mowuserNikeName) {
		this.mowuserNikeName = mowuserNikeName;
	}

	public int getMowuserSex() {
		return mowuserSex;
	}

	public void setMowuserSex(int mowuserSex) {
		this.mowuserSex = mowuserSex;
	}

	public String getMowuserPersonImg() {
		return mowuserPersonImg;
	}

	public String getMowuserCellphone() {
		return mowuserCellphone;
	}

	public String getMowuserQq() {
		return mowuserQq;
	}

	public String getMowuserWeibo() {
		return mowuserWeibo;
	}

	public String getMowuserWeixin() {
		return mowuserWeixin;
	}
}
