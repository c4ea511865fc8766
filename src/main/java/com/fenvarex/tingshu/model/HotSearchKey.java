/*
 * Just the list of hot keywords.
 */
package com.fenvarex.tingshu.model;

import java.util.List;

/** Reply of MOWHotSearchKey. */
public class HotSearchKey {
	private List<String> keywords;

	public List<String> getKeywords() {
		return keywords;
	}
}
