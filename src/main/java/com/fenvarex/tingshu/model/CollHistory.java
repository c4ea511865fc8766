package com.fenvarex.tingshu.model;

import java.util.List;

/** The favourites page of GetCollection. */
public class CollHistory {
	private int pageSize;
	private int pageNumber;
	private int endNumber;
	private List<CollHistoryItem> albumCollHistory;

	public int getPageSize() {
		return pageSize;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public int getEndNumber() {
		return endNumber;
	}

	public List<CollHistoryItem> getAlbumCollHistory() {
		return albumCollHistory;
	}
}
