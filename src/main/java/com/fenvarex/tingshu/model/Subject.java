/*
 * Serializable with its album list. Java serialization writes the list too, which works only if
 * the list and every Album in it are Serializable.
 */
package com.fenvarex.tingshu.model;

import com.cynetec.jamendo.api.Album;
import java.io.Serializable;
import java.util.List;

/** A subject (专题) with its albums. */
public class Subject implements Serializable {
	private int subjectId;
	private String subjectTitle;
	private String subjectImg;
	private String subjectDesc;
	private int subjectViewNumber;
	private List<Album> albums;

	public int getSubjectId() {
		return subjectId;
	}

	public String getSubjectTitle() {
		return subjectTitle;
	}

	public String getSubjectImg() {
		return subjectImg;
	}

	public String getSubjectDesc() {
		return subjectDesc;
	}

	public int getSubjectViewNumber() {
		return subjectViewNumber;
	}

	public List<Album> getAlbums() {
		return albums;
	}
}
