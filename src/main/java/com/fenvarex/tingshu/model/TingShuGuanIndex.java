/*
 * Four lists from one index reply. Any list the reply lacks stays null.
 */
package com.fenvarex.tingshu.model;

import com.cynetec.jamendo.api.Album;
import java.util.List;

/** Reply of PSIndex2 and XSIndex2. */
public class TingShuGuanIndex {
	private List<Adv> advs;
	private List<Album> hot;
	private List<Album> specialty;
	private List<Artist> artist;

	public List<Adv> getAdvs() {
		return advs;
	}

	public List<Album> getHot() {
		return hot;
	}

	public List<Album> getSpecialty() {
		return specialty;
	}

	public List<Artist> getArtist() {
		return artist;
	}
}
