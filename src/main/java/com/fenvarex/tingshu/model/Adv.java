/*
 * Getters only. AdvPagerAdapter skips the image load when advImg is null and ignores taps when
 * advUrl is empty.
 */
package com.fenvarex.tingshu.model;

/** A banner ad; advUrl is the page it opens. */
public class Adv {
	private String advImg;
	private String advUrl;

	public String getAdvImg() {
		return advImg;
	}

	public String getAdvUrl() {
		return advUrl;
	}
}
