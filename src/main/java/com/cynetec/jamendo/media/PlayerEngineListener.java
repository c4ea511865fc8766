/*
 * Callbacks the player engine sends to its one listener, set through the application's
 * setPlayerEngineListener, about the current chapter, its progress, buffering, state changes and
 * stream errors.
 */
package com.cynetec.jamendo.media;

import com.cynetec.jamendo.api.PlaylistEntry;

/**
 * Player events; they arrive on the main thread.
 */
public interface PlayerEngineListener {

	void onTrackChanged(PlaylistEntry playlistEntry);

	void onTrackProgress(int seconds);

	void onTrackBuffering(int percent);

	void onTrackStop();

	boolean onTrackStart();

	void onTrackPause();

	void onTrackStreamError();

	/** false while a chapter is being loaded, true once it is ready or failed. */
	void onGetFromNextWork(boolean isDone);
}
