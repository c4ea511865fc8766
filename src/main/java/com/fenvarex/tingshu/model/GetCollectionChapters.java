/*
 * Shared reply type. Unfilled fields stay null, and collHistory carries its own paging as a Page
 * subclass, apart from the top-level page field.
 */
package com.fenvarex.tingshu.model;

import java.util.List;

/** Reply of the settings, favourites and play history calls. */
public class GetCollectionChapters {
	private List<UserSetting> userSettings;
	private CollHistory collHistory;
	private Page page;
	private List<CollHistoryItem> chapterPlayHistory;

	public List<UserSetting> getUserSettings() {
		return userSettings;
	}

	public CollHistory getCollHistory() {
		return collHistory;
	}

	public Page getPage() {
		return page;
	}

	public List<CollHistoryItem> getChapterPlayHistory() {
		return chapterPlayHistory;
	}
}
