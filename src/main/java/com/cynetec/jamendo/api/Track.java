/*
 * A mutable chapter record that the backend reader and the history store fill in. It moves between
 * components by serialization or as a Parcelable. The Parcelable form writes nine fields in a
 * fixed order, and createFromParcel reads them back in that same order. checked is not written, so
 * a parcelled copy comes back with checked false.
 */
package com.cynetec.jamendo.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One chapter of an album; duration and progress are in seconds.
 */
public class Track implements Serializable, Parcelable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String artistname;
	private int duration;
	private String url;
	/**
	 * The location the player opens when no downloaded file exists. The backend reader sets it to
	 * the same chapterLocation as url.
	 */
	private String stream;
	/**
	 * A double because the reader takes chapterSize with optDouble, which defaults to 0.
	 */
	private double size;
	private int numAlbum;
	/**
	 * Seconds already played. PlayerEngineImpl resumes from this value and overwrites it whenever
	 * playback is saved.
	 */
	private int progress;
	private boolean checked;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getArtistname() {
		return artistname;
	}
	public void setArtistname(String artistname) {
		this.artistname = artistname;
	}
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getStream() {
		return stream;
	}
	public void setStream(String stream) {
		this.stream = stream;
	}
	public void setSize(double size) {
		this.size = size;
	}
	public void setNumAlbum(int numAlbum) {
		this.numAlbum = numAlbum;
	}
	public int getProgress() {
		return progress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Adding or reordering a field here needs the same change in createFromParcel; otherwise
		// every later field reads the wrong bytes.
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(artistname);
		dest.writeInt(duration);
		dest.writeString(url);
		dest.writeString(stream);
		dest.writeDouble(size);
		dest.writeInt(numAlbum);
		dest.writeInt(progress);
	}

	public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {
		public Track createFromParcel(Parcel in) {
			Track track = new Track();
			track.id = in.readInt();
			track.name = in.readString();
			track.artistname = in.readString();
			track.duration = in.readInt();
			track.url = in.readString();
			track.stream = in.readString();
			track.size = in.readDouble();
			track.numAlbum = in.readInt();
			track.progress = in.readInt();
			return track;
		}
		public Track[] newArray(int size) {
			return new Track[size];
		}
	};
}
