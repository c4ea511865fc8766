/*
 * Holds entries that pair a track with its album, plus the index of the selected entry. The index
 * stays -1 until the first entry is added, and after that it moves only within the list. Playback
 * code reads the selection through getSelectedTrack and steps it with selectNext and selectPrev.
 * The playlist moves between components either by Java serialization or as a Parcelable, and the
 * Parcelable write and read orders must match.
 */
package com.cynetec.jamendo.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An ordered list of chapters with one selected; selecting outside the list changes nothing.
 */
public class Playlist implements Serializable, Parcelable {

	private static final long serialVersionUID = 1L;

	private ArrayList<PlaylistEntry> entries = new ArrayList<PlaylistEntry>();
	/**
	 * -1 means nothing is selected. addTrack sets it to 0 on the first add, and no method here
	 * removes entries, so select and the step methods keep it a valid index.
	 */
	private int selected = -1;

	/**
	 * Appends every track of the album (none when the album has no tracks).
	 */
	public void addTracks(Album album) {
		if (album.getTracks() != null) {
			for (Track track : album.getTracks()) {
				addTrack(track, album);
			}
		}
	}

	public void addTrack(Track track, Album album) {
		PlaylistEntry entry = new PlaylistEntry();
		entry.setAlbum(album);
		entry.setTrack(track);
		entries.add(entry);
		if (selected < 0) {
			selected = 0;
		}
	}

	public void select(int index) {
		if (index >= 0 && index < entries.size()) {
			selected = index;
		}
	}

	/** Moves the selection one entry on; false at the end of the list. */
	public boolean selectNext() {
		// With 3 entries and selected at 2, 3 >= 3 returns false. On an empty list, selected is -1
		// and 0 >= 0 also returns false, so nothing is selected.
		if (selected + 1 >= entries.size()) {
			return false;
		}
		selected++;
		return true;
	}

	/** Moves the selection one entry back; false at the start of the list. */
	public boolean selectPrev() {
		if (selected <= 0) {
			return false;
		}
		selected--;
		return true;
	}

	public int getSelectedIndex() {
		return selected;
	}

	public PlaylistEntry getSelectedTrack() {
		// The range check covers the -1 of an empty playlist and returns null for it.
		return selected >= 0 && selected < entries.size() ? entries.get(selected) : null;
	}

	public PlaylistEntry[] getAllTracks() {
		return entries.toArray(new PlaylistEntry[entries.size()]);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(entries);
		dest.writeInt(selected);
	}

	public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
		public Playlist createFromParcel(Parcel in) {
			Playlist playlist = new Playlist();
			// Reads the entries and then the selected index, in the same order writeToParcel wrote
			// them.
			in.readTypedList(playlist.entries, PlaylistEntry.CREATOR);
			playlist.selected = in.readInt();
			return playlist;
		}
		public Playlist[] newArray(int size) {
			return new Playlist[size];
		}
	};
}
