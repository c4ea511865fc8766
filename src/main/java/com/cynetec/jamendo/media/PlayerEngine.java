/*
 * The contract between screens and the playback engine. A caller opens a playlist, then drives
 * play, pause, stop, next, prev and seek, and receives events through one listener.
 */
package com.cynetec.jamendo.media;

import android.content.Context;

import com.cynetec.jamendo.api.Playlist;

/**
 * Plays the selected chapter of a playlist. Callable from any thread; times are in milliseconds.
 */
public interface PlayerEngine {

	/** Takes the playlist without playing it. */
	void openPlaylist(Playlist playlist);

	Playlist getPlaylist();

	/** Plays the selected chapter, resuming it when it is the one loaded. */
	void play();

	/**
	 * The context is ignored by PlayerEngineImpl, which plays exactly as play() does.
	 */
	void play(Context context);

	/** True from play() until pause, stop, an error or the end of the playlist. */
	boolean isPlaying();

	void pause();

	void stop();

	void next();

	void prev();

	/**
	 * A position in milliseconds within the loaded chapter.
	 */
	void seekTo(int ms);

	int getPosition();

	void setListener(PlayerEngineListener listener);
}
