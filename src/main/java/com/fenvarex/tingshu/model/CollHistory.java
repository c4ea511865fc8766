/*
 * Extends Page, so the paging numbers sit on the same object as the albumCollHistory list.
 */
package com.fenvarex.tingshu.model;

import java.util.List;

/** The favourites page of GetCollection: its paging and its albums. */
public class CollHistory extends Page {
	private List<CollHistoryItem> albumCollHistory;

	public List<CollHistoryItem> getAlbumCollHistory() {
		return albumCollHistory;
	}
}
