/*
 * The Application object builds the shared services at start and hands them out through static and
 * instance getters. onCreate fills the static image cache and loader and creates the player engine
 * and the first download manager, so every getter returns null before onCreate has run. The sleep
 * timer posts one runnable on the main looper; when it fires, it stops the engine and clears the
 * minutes.
 */
package com.fenvarex.tingshu;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.cynetec.jamendo.media.PlayerEngine;
import com.cynetec.jamendo.media.PlayerEngineImpl;
import com.cynetec.jamendo.media.PlayerEngineListener;
import com.cynetec.jamendo.util.download.DownloadManager;
import com.fenvarex.tingshu.common.AppData;

/**
 * Holds the app-wide image loader and cache, the player engine with its sleep timer, and the
 * signed-in user's download manager.
 */
public class MOWTingShuApplication extends Application {

	public static final String TAG = "MOWTingShu";

	/**
	 * Set in onCreate, so getInstance returns null until then.
	 */
	private static MOWTingShuApplication instance;
	private static BitmapCache networkImageCache;
	private static ImageLoader imageLoader;

	private PlayerEngine mPlayerEngine;
	/**
	 * Volatile because DownloadService's worker thread reads it while reNewDownloadManager may
	 * replace it from another thread.
	 */
	private volatile DownloadManager mDownloadManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Minutes of the running countdown, or 0 when no countdown is running.
	 */
	private int mTimerMinutes;
	private final Runnable mTimerEnd = new Runnable() {
		@Override
		public void run() {
			// Cleared so that the same duration can be chosen again after the timer has fired.
			mTimerMinutes = 0;
			mPlayerEngine.stop();
		}
	};

	/**
	 * Memory cache of network images, sized in KB to an eighth of the heap. Volley's keys carry the
	 * scale type ("#W0#H0#S7" + url); it is left out, so remove("#W0#H0" + url) evicts an image.
	 */
	public static class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

		public BitmapCache() {
			// The size is in KB to match sizeOf; a 256 MB heap gives 262144 / 8 = 32768 KB.
			super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
		}

		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount() / 1024;
		}

		@Override
		public Bitmap getBitmap(String url) {
			// Only the first "#S" followed by digits is cut, so get and put reduce the same key in
			// the same way.
			return get(url.replaceFirst("#S\\d+", ""));
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			put(url.replaceFirst("#S\\d+", ""), bitmap);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		networkImageCache = new BitmapCache();
		imageLoader = new ImageLoader(Volley.newRequestQueue(this), networkImageCache);
		mPlayerEngine = new PlayerEngineImpl(this);
		reNewDownloadManager();
	}

	public static MOWTingShuApplication getInstance() {
		return instance;
	}

	public static ImageLoader getImageLoader() {
		return imageLoader;
	}

	public static BitmapCache getNetworkImageCache() {
		return networkImageCache;
	}

	public PlayerEngine getPlayerEngineInterface() {
		return mPlayerEngine;
	}

	public void setPlayerEngineListener(PlayerEngineListener listener) {
		mPlayerEngine.setListener(listener);
	}

	/**
	 * Stops playback after the given minutes; 0 cancels. Setting the value already counting down
	 * keeps that countdown.
	 */
	public void setTimer(int minutes) {
		if (minutes == mTimerMinutes) {
			return;
		}
		mTimerMinutes = minutes;
		// Any earlier countdown is dropped before the new one starts.
		mHandler.removeCallbacks(mTimerEnd);
		if (minutes > 0) {
			// The long factor keeps large values from overflowing int; 30 minutes gives 1800000
			// ms.
			mHandler.postDelayed(mTimerEnd, minutes * 60000L);
		}
	}

	public DownloadManager getDownloadManager() {
		return mDownloadManager;
	}

	/** Switches to the downloads of the user of the current session. */
	public void reNewDownloadManager() {
		AppData appData = AppData.getInstance();
		// The old manager is dropped, but a DownloadService pass that is already running keeps the
		// manager it read.
		mDownloadManager = new DownloadManager(this, appData.session == null ? 0 : appData.session.getUserId());
	}

	public String getStreamEncoding() {
		return "mp3";
	}
}
