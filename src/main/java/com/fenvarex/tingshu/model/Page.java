/*
 * Getters only. More pages follow while pageNumber is below endNumber, e.g. pageNumber 3 with
 * endNumber 3 is the last page.
 */
package com.fenvarex.tingshu.model;

/** Paging of a list reply; endNumber is the last page number. */
public class Page {
	private int pageSize;
	private int pageNumber;
	private int endNumber;

	public int getPageSize() {
		return pageSize;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public int getEndNumber() {
		return endNumber;
	}
}
