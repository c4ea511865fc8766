/*
 * One page of found albums together with its paging.
 */
package com.fenvarex.tingshu.model;

import com.cynetec.jamendo.api.Album;
import java.util.List;

/** Reply of search. */
public class MOWSearch {
	private Page page;
	private List<Album> albums;

	public Page getPage() {
		return page;
	}

	public List<Album> getAlbums() {
		return albums;
	}
}
