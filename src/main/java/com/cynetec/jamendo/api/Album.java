/*
 * Holds an album's metadata, its optional track array and its artist, and carries them between
 * Android components either as a Parcel or through Java serialization. writeToParcel and CREATOR
 * must handle the fields in exactly the same order. The track count is written ahead of the tracks
 * so the reader knows whether to allocate an array. compareTo orders albums by descending album
 * id.
 */
package com.cynetec.jamendo.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;

public class Album implements Serializable, Parcelable,Comparable< Album > {

	private static final long serialVersionUID = -4251908518212275379L;
	
	
	private int albumId;
	private String albumName;
	private String albumDesc;
	private int albumChapter;
	private int playNumber;  //播放次数
	private String albumCover;
	private int albumType;
	private int artistId;
	private int contentType;
	private String chapeters;
	private int chapterCount;  //总章节数
	
	private String publisher;
	private String publishTime;
	
	private boolean isChecked;
	
	/**
	 * Stays null until setTracks is called. A null array and an empty array are both parcelled as
	 * a count of 0, and reading a count of 0 leaves tracks null, so an empty array comes back as
	 * null.
	 */
	private Track[] tracks =null; 
	/**
	 * Starts as a fresh Artist rather than null. It is parcelled with writeSerializable, so any
	 * Artist assigned here must be serializable.
	 */
	private com.fenvarex.tingshu.model.Artist artist = new com.fenvarex.tingshu.model.Artist(); 

	/**
	 * One static instance shared by every caller, so a change made through its setters is seen by
	 * all of them.
	 */
	public static Album emptyAlbum = new Album();
	
	public int getAlbumId() {
		return albumId;
	}
	public void setAlbumId(int albumId) {
		this.albumId = albumId;
	}
	public String getAlbumName() {
		return albumName;
	}
	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}
	public String getAlbumDesc() {
		return albumDesc;
	}
	public void setAlbumDesc(String albumDesc) {
		this.albumDesc = albumDesc;
	}
	public int getAlbumChapter() {
		return albumChapter;
	}
	public void setAlbumChapter(int albumChapter) {
		this.albumChapter = albumChapter;
	}
	public int getPlayNumber() {
		return playNumber;
	}
	public void setPlayNumber(int playNumber) {
		this.playNumber = playNumber;
	}
	public String getAlbumCover() {
		return albumCover;
	}
	public void setAlbumCover(String albumCover) {
		this.albumCover = albumCover;
	}
	public int getAlbumType() {
		return albumType;
	}
	public void setAlbumType(int albumType) {
		this.albumType = albumType;
	}
	public int getArtistId() {
		return artistId;
	}
	public void setArtistId(int artistId) {
		this.artistId = artistId;
	}
	public int getContentType() {
		return contentType;
	}
	public void setContentType(int contentType) {
		this.contentType = contentType;
	}
	public String getChapeters() {
		return chapeters;
	}
	public void setChapeters(String chapeters) {
		this.chapeters = chapeters;
	}
	public com.fenvarex.tingshu.model.Artist getArtist() {
		return artist;
	}
	public void setArtist(com.fenvarex.tingshu.model.Artist artist) {
		this.artist = artist;
	}
	public String getPublisher() {
		return publisher;
	}
	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}
	public String getPublishTime() {
		return publishTime;
	}
	public void setPublishTime(String publishTime) {
		this.publishTime = publishTime;
	}	  
	@Override
	public int compareTo(Album another) {
		// Sorts by descending id: comparing album 5 with album 3 gives 3 - 5 = -2, so album 5
		// comes first.
		return another.getAlbumId() - this.albumId;
	}
	
	public void setTracks(Track[] tracks){
		this.tracks = tracks;
	}
	
	public Track[] getTracks(){
		return this.tracks;
	}

	@Override
	public int describeContents() {
		Log.v("Tag", " describeContents ");
		return 0;
	}
	/**
	 * Reads fields in the same order that writeToParcel writes them. A field added to one method
	 * must be added at the same position in the other, or every later read is shifted.
	 */
	public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
		public Album createFromParcel(Parcel in) {
			Log.w("Tag", " createFromParcel ");
			Album album = new Album();
			album.albumId = in.readInt();
			album.albumName = in.readString();
			album.albumDesc = in.readString();
			album.albumChapter = in.readInt();
			album.playNumber = in.readInt();
			album.albumCover = in.readString();
			album.albumType = in.readInt();
			album.artistId = in.readInt();
			album.contentType = in.readInt();
			album.chapeters = in.readString();
			album.artist = (com.fenvarex.tingshu.model.Artist) in.readSerializable();
			album.publisher = in.readString();
			album.publishTime = in.readString();
			// The count that writeToParcel wrote. A value of 0 means tracks was null or empty, and
			// tracks is then left null.
			int tracksLength = in.readInt();
			Log.v("Tag", " length : "+tracksLength);
			if( tracksLength > 0){
				album.tracks = new Track[tracksLength];
				// Fills the array allocated above, so its length has to equal the count that was
				// written.
				in.readTypedArray(album.tracks, Track.CREATOR);
			}
			return album;
		}
		// Called by Parcel when it reads arrays of Album. The slots start out null and are filled
		// by createFromParcel.
		public Album[] newArray(int size) {
			Log.w("Tag", " Album new Array : "+size);
			return new Album[size];
		}
	};

	/**
	 * chapterCount and isChecked are not written, so an album rebuilt from the Parcel has 0 and
	 * false for them.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Log.v("Tag", this +" ------> writeToParcel "+flags);
		dest.writeInt(albumId);
		dest.writeString(albumName);
		dest.writeString(albumDesc);
		dest.writeInt(albumChapter);
		dest.writeInt(playNumber);
		dest.writeString(albumCover);
		dest.writeInt(albumType);
		dest.writeInt(artistId);
		dest.writeInt(contentType);
		dest.writeString(chapeters);
		dest.writeSerializable(artist);
		dest.writeString(publisher);
		dest.writeString(publishTime);
		//注意 tracks有可能为空,所以count要判断
		if( tracks==null ){
			dest.writeInt(0);
		}else{
			dest.writeInt(tracks.length);
		}
		// The array is written only when the count is positive, which matches the reader calling
		// readTypedArray only for a positive count.
		if( tracks != null && tracks.length > 0 )
			dest.writeTypedArray(tracks, 1);
		
		
	}
	/**
	 * @return the chapterCount
	 */
	public int getChapterCount() {
		return chapterCount;
	}
	/**
	 * @param chapterCount the chapterCount to set
	 */
	public void setChapterCount(int chapterCount) {
		this.chapterCount = chapterCount;
	}
	public boolean isChecked() {
		return isChecked;
	}
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
	
	
}
