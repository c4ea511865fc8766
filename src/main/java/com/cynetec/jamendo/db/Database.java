package com.cynetec.jamendo.db;

import com.cynetec.jamendo.api.Album;
import com.cynetec.jamendo.api.PlaylistEntry;
import com.cynetec.jamendo.api.Playlist;
import com.cynetec.jamendo.api.Track;
import com.cynetec.jamendo.util.download.DownloadJob;

import java.util.ArrayList;

/**
 * Local store of saved playlists, favourite albums, chapter play history and downloaded chapters.
 */
public interface Database {

	void savePlaylist(Playlist playlist, String name);

	/** null when no playlist has that name. */
	Playlist loadPlaylist(String name);

	boolean playlistExists(String name);

	/** Names of the saved playlists, the most recently saved last. */
	ArrayList<String> getAvailablePlaylists();

	boolean hasFavoritesAlbum(int albumId);

	void addToFavoritesAlbum(Album album);

	void removeFromFavoritesAlbum(int albumId);

	/** Records how far (seconds) the chapter was played. */
	void saveChapterPlayHistory(int chapterId, int progress);

	/** A track holding the chapter id and its recorded progress, or null if never played. */
	Track queryChapterPlayHistorys(int chapterId);

	void addDownload(int userId, PlaylistEntry entry, String path);

	void removeDownload(int userId, int chapterId);

	/** The user's downloaded chapters as completed jobs. */
	ArrayList<DownloadJob> getDownloads(int userId);
}
