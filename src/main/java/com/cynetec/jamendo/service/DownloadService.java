/*
 * Drains the download manager's queue in a background service. Each ordinary start queues a pass
 * of downloadAll on one worker thread, so passes never overlap. Each pass takes the first
 * unfinished job, fetches it into a ".part" file, renames that file into place, and then either
 * marks the job finished or drops it. The volatile mStopped flag is set by a stop request or by
 * onDestroy, and the worker reads it between jobs and between buffers.
 */
package com.cynetec.jamendo.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cynetec.jamendo.util.download.DownloadJob;
import com.cynetec.jamendo.util.download.DownloadManager;
import com.fenvarex.tingshu.MOWTingShuApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the queued jobs of the download manager one at a time on a worker thread; action
 * "stop_download" stops it, leaving the unfinished jobs queued.
 */
public class DownloadService extends Service {

	/**
	 * There is only one thread, so a second start waits for the running pass, and its own pass
	 * usually finds the queue empty.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private volatile boolean mStopped;

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (intent != null && "stop_download".equals(intent.getAction())) {
			mStopped = true;
			stopSelf();
		} else {
			// A new start clears an earlier stop request.
			mStopped = false;
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					downloadAll();
					// This stops the service only if no later start has arrived since, so a start
					// that came in during the pass keeps the service alive.
					stopSelf(startId);
				}
			});
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mStopped = true;
		mExecutor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void downloadAll() {
		DownloadManager manager = MOWTingShuApplication.getInstance().getDownloadManager();
		DownloadJob job;
		// The manager is read once per pass. Once mStopped is set, the pass stops taking jobs and
		// the rest stay queued.
		while (!mStopped && (job = manager.nextJob()) != null) {
			if (fetch(job)) {
				manager.finish(job);
			} else if (!mStopped) {
				manager.deleteDownload(job);
			}
		}
	}

	/**
	 * Writes the chapter's audio to the job's path through a temporary file; false on failure or stop.
	 */
	private boolean fetch(DownloadJob job) {
		File file = new File(job.getPath());
		File part = new File(job.getPath() + ".part");
		try {
			file.getParentFile().mkdirs();
			HttpURLConnection connection = (HttpURLConnection) new URL(job.getPlaylistEntry().getTrack()
					.getStream()).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return false;
				}
				// This is -1 when the server sends no length. The check below skips that case, so
				// progress stays at 0.
				long total = connection.getContentLength();
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[8192];
					long done = 0;
					int n;
					while ((n = in.read(buffer)) > 0) {
						if (mStopped) {
							return false;
						}
						out.write(buffer, 0, n);
						done += n;
						if (total > 0) {
							// Progress is capped at 99, so 100 appears only once finish marks the
							// job completed. For example, 5000 of 10000 bytes gives 50, and done *
							// 100 is a long, so it does not overflow.
							job.setProgress((int) Math.min(99, done * 100 / total));
						}
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				connection.disconnect();
			}
			// The file is renamed only after the whole body is read, so the job's path never holds
			// a partial file.
			return part.renameTo(file);
		} catch (IOException e) {
			return false;
		} finally {
			// After a successful rename the ".part" file is gone and this does nothing; in every
			// other case it discards the partial data.
			part.delete();
		}
	}
}
