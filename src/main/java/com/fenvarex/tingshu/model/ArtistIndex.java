/*
 * One page of artists together with its Page paging numbers.
 */
package com.fenvarex.tingshu.model;

import java.util.List;

/** Reply of ArtistIndex. */
public class ArtistIndex {
	private Page page;
	private List<Artist> artists;

	public Page getPage() {
		return page;
	}

	public List<Artist> getArtists() {
		return artists;
	}
}
