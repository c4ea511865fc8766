/*
 * One reply type shared by several calls. Each call fills only the fields it returns, and the rest
 * stay null, so callers must check the one they expect before using it.
 */
package com.fenvarex.tingshu.model;

import com.cynetec.jamendo.api.Album;
import java.util.List;

/** Reply of the album, chapter and subject lists. */
public class GetAlbumsRelevant {
	private Artist artist;
	private Page page;
	private List<Album> albums;
	private List<Chapter> chapters;
	private Album album;
	private Subject subject;
	private List<Subject> subjects;

	public Artist getArtist() {
		return artist;
	}

	public Page getPage() {
		return page;
	}

	public List<Album> getAlbums() {
		return albums;
	}

	public List<Chapter> getChapters() {
		return chapters;
	}

	public Album getAlbum() {
		return album;
	}

	public Subject getSubject() {
		return subject;
	}

	public List<Subject> getSubjects() {
		return subjects;
	}
}
