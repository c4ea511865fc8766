/*
 * Serializable, so a whole artist can go into an Intent extra. Every field has only a getter
 * except the name.
 */
package com.fenvarex.tingshu.model;

import java.io.Serializable;

/** An artist. */
public class Artist implements Serializable {
	private int artistId;
	private String artistName;
	private String artistImg;
	private String artistResume;
	private int workNumber;
	private int playNumber;

	public int getArtistId() {
		return artistId;
	}

	public String getArtistName() {
		return artistName;
	}

	/**
	 * The only setter; nothing else on an artist can be changed after it is filled.
	 */
	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	public String getArtistImg() {
		return artistImg;
	}

	public String getArtistResume() {
		return artistResume;
	}

	public int getWorkNumber() {
		return workNumber;
	}

	public int getPlayNumber() {
		return playNumber;
	}
}
