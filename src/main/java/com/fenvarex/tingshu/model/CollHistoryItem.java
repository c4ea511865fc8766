/*
 * One row of the favourites or play-history lists, with getters only apart from the checked flag.
 */
package com.fenvarex.tingshu.model;

import com.cynetec.jamendo.api.Album;

/** A favourite album or a played chapter; opTime in millis, playingProgress in seconds. */
public class CollHistoryItem {
	/**
	 * The one field with a setter, so a caller can mark rows without changing the data that was
	 * read in.
	 */
	private boolean checked;
	private int albumId;
	private String albumName;
	private String albumCover;
	private String artistName;
	private int chapterNumber;
	private int playNumber;
	private int chapterId;
	private String chapterName;
	/**
	 * 90 means a minute and a half into the chapter.
	 */
	private int playingProgress;
	/**
	 * A long, because epoch millis overflow an int.
	 */
	private long opTime;
	private Album album;

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public int getAlbumId() {
		return albumId;
	}

	public String getAlbumName() {
		return albumName;
	}

	public String getAlbumCover() {
		return albumCover;
	}

	public String getArtistName() {
		return artistName;
	}

	public int getChapterNumber() {
		return chapterNumber;
	}

	public int getPlayNumber() {
		return playNumber;
	}

	public int getChapterId() {
		return chapterId;
	}

	public String getChapterName() {
		return chapterName;
	}

	public int getPlayingProgress() {
		return playingProgress;
	}

	public long getOpTime() {
		return opTime;
	}

	public Album getAlbum() {
		return album;
	}
}
