package com.cynetec.jamendo.api;

/**
 * A list of chapter ids kept on the backend.
 */
public class PlaylistRemote {

	private final int[] trackIds;

	public PlaylistRemote(int[] trackIds) {
		this.trackIds = trackIds;
	}

	public int[] getTrackIds() {
		return trackIds;
	}
}
