/*
 * One user's download list, guarded by a single lock. The constructor loads the recorded
 * downloads, and download appends a job and starts DownloadService. The service's worker takes
 * jobs through nextJob in insertion order and reports back through finish or deleteDownload. A job
 * is marked completed in memory, and written to the database, only in finish.
 */
package com.cynetec.jamendo.util.download;

import android.content.Context;
import android.content.Intent;

import com.cynetec.jamendo.api.PlaylistEntry;
import com.cynetec.jamendo.db.Database;
import com.cynetec.jamendo.db.DatabaseImpl;
import com.cynetec.jamendo.service.DownloadService;

import java.io.File;
import java.util.ArrayList;

/**
 * One user's downloads: the completed ones from the database and the ones queued for
 * DownloadService. Safe to use from any thread.
 */
public class DownloadManager {

	private final Context mContext;
	private final int mUserId;
	private final String mPath;
	private final Database mDatabase;
	private final ArrayList<DownloadJob> mJobs;

	public DownloadManager(Context context, int userId) {
		mContext = context.getApplicationContext();
		mUserId = userId;
		mPath = DownloadHelper.getDownloadPath(mContext);
		mDatabase = new DatabaseImpl(mContext);
		// The list is loaded from the database for this user only.
		mJobs = mDatabase.getDownloads(userId);
	}

	/**
	 * Queues the chapter unless it is queued or downloaded already, and starts DownloadService.
	 */
	public synchronized void download(PlaylistEntry entry) {
		int id = entry.getTrack().getId();
		// Duplicates are matched by track id, whether the existing job is finished or still
		// queued.
		for (DownloadJob job : mJobs) {
			if (job.getPlaylistEntry().getTrack().getId() == id) {
				return;
			}
		}
		// The file is named after the track id inside the user's folder; for example, track 17
		// goes to <path>/17.
		mJobs.add(new DownloadJob(entry, new File(mPath, String.valueOf(id)).getPath()));
		// The service is started on every add. An already running service queues one more pass,
		// which picks up whatever is left.
		mContext.startService(new Intent(mContext, DownloadService.class));
	}

	/** A copy of the jobs, completed and queued. */
	public synchronized ArrayList<DownloadJob> getAllDownloads() {
		// Callers can iterate the copy without holding the lock while the worker changes the list.
		return new ArrayList<DownloadJob>(mJobs);
	}

	/** Removes the job, its file and its record. */
	public synchronized void deleteDownload(DownloadJob job) {
		mJobs.remove(job);
		// If the job is still downloading, its fetch keeps running; finish then finds the job gone
		// and deletes the finished file.
		new File(job.getPath()).delete();
		mDatabase.removeDownload(mUserId, job.getPlaylistEntry().getTrack().getId());
	}

	public boolean hasDownloadChapter(int chapterId) {
		return getChapterFile(chapterId) != null;
	}

	/** The downloaded file of the chapter, or null when it has none. */
	public synchronized String getChapterFile(int chapterId) {
		for (DownloadJob job : mJobs) {
			// A record whose file has been removed counts as not downloaded.
			if (job.isCompleted() && job.getPlaylistEntry().getTrack().getId() == chapterId
					&& new File(job.getPath()).exists()) {
				return job.getPath();
			}
		}
		return null;
	}

	/** The first job still to download, or null. */
	public synchronized DownloadJob nextJob() {
		for (DownloadJob job : mJobs) {
			if (!job.isCompleted()) {
				return job;
			}
		}
		return null;
	}

	/** Marks the job's file as downloaded and records it; a job deleted meanwhile loses its file. */
	public synchronized void finish(DownloadJob job) {
		// The job was removed by deleteDownload while it was being fetched, so its file is
		// discarded and no file is left without a record.
		if (!mJobs.contains(job)) {
			new File(job.getPath()).delete();
			return;
		}
		job.setCompleted();
		mDatabase.addDownload(mUserId, job.getPlaylistEntry(), job.getPath());
	}
}
