package com.cynetec.jamendo.api;

/**
 * A named list of chapter ids kept on the backend.
 */
public class PlaylistRemote {

	private final String name;
	private final int[] trackIds;

	public PlaylistRemote(String name, int[] trackIds) {
		this.name = name;
		this.trackIds = trackIds;
	}

	public String getName() {
		return name;
	}

	public int[] getTrackIds() {
		return trackIds;
	}
}
