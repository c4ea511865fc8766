/*
 * Wraps a single Album, which is null if the reply lacked one.
 */
package com.fenvarex.tingshu.model;

import com.cynetec.jamendo.api.Album;

/** Reply of GetAlbumById. */
public class GetAlbumById {
	private Album album;

	public Album getAlbum() {
		return album;
	}
}
