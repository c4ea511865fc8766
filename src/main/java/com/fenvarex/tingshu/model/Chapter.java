/*
 * Getters only. The length and size are strings, so they must be parsed before any arithmetic,
 * e.g. "125" becomes 125 seconds.
 */
package com.fenvarex.tingshu.model;

/** A chapter of an album; chapterLong in seconds, chapterSize in bytes. */
public class Chapter {
	private int chapterId;
	private String chapterName;
	private String chapterLong;
	private String chapterLocation;
	private String chapterSize;
	private int chapterIdx;

	public int getChapterId() {
		return chapterId;
	}

	public String getChapterName() {
		return chapterName;
	}

	public String getChapterLong() {
		return chapterLong;
	}

	public String getChapterLocation() {
		return chapterLocation;
	}

	public String getChapterSize() {
		return chapterSize;
	}

	public int getChapterIdx() {
		return chapterIdx;
	}
}
