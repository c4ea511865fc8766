/*
 * Holds the state of one chapter download, which the download worker and the screens share.
 */
package com.cynetec.jamendo.util.download;

import com.cynetec.jamendo.api.PlaylistEntry;

/**
 * One chapter to download to a file; progress is in percent.
 */
public class DownloadJob {

	private final PlaylistEntry entry;
	private final String path;
	/**
	 * Volatile because the download thread writes these fields and the UI thread reads them.
	 */
	private volatile int progress;
	private volatile boolean completed;

	public DownloadJob(PlaylistEntry entry, String path) {
		this.entry = entry;
		this.path = path;
	}

	public PlaylistEntry getPlaylistEntry() {
		return entry;
	}

	public String getPath() {
		return path;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted() {
		// Progress is set before the flag, so a reader that sees completed also sees 100.
		progress = 100;
		completed = true;
	}
}
