/*
 * Pairs one Album with one Track as a single playlist item. Both are parcelled by nesting their
 * own Parcelable forms, and either of them may be null.
 */
package com.cynetec.jamendo.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;

public class PlaylistEntry implements Serializable, Parcelable {
	
	private static final long serialVersionUID = 7976794751688166565L;
	
	private Album album;
	private Track track;
	
	public Album getAlbum() {
		return album;
	}
	public void setAlbum(Album album) {
		this.album = album;
	}
	public Track getTrack() {
		return track;
	}
	public void setTrack(Track track) {
		this.track = track;
	}
	@Override
	public int describeContents() {
		Log.v("Tag", " describeContents ");
		return 0;
	}
	public static final Parcelable.Creator<PlaylistEntry> CREATOR = new Parcelable.Creator<PlaylistEntry>() {
		public PlaylistEntry createFromParcel(Parcel in) {
			Log.w("Tag", " createFromParcel ");
			PlaylistEntry playlistEntry = new PlaylistEntry();
			// Reads in the same order writeToParcel writes. Each class loader lets Parcel find the
			// nested class's CREATOR.
			playlistEntry.album = in.readParcelable(Album.class.getClassLoader());
			playlistEntry.track = in.readParcelable(Track.class.getClassLoader());
			return playlistEntry;
		}
		public PlaylistEntry[] newArray(int size) {
			Log.w("Tag", " PlaylistEntry new Array : "+size);
			return new PlaylistEntry[size];
		}
	};
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Log.v("Tag", this +" ------> writeToParcel "+flags);
		// writeParcelable writes the class name before the data, and a null album or track is
		// written as a null marker that reads back as null.
		dest.writeParcelable(album, flags);
		dest.writeParcelable(track, flags);
	}
	
	

}
