/*
 * Public commands become integer codes that command routes into execute on the main thread. Events
 * go out as handler messages with codes below PLAY, and the same handler turns them into listener
 * calls. Only one MediaPlayer exists at a time: load creates it and prepares it asynchronously,
 * onPrepared seeks to the saved progress and starts it if still wanted, and release frees it.
 * mPlaying records the wish to play even while preparing, mPrepared whether the player accepts
 * start, pause and seek, and mEntry which entry the player holds.
 */
package com.cynetec.jamendo.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.http.RequestManager;
import com.cynetec.jamendo.api.Playlist;
import com.cynetec.jamendo.api.PlaylistEntry;
import com.cynetec.jamendo.api.Track;
import com.cynetec.jamendo.db.Database;
import com.cynetec.jamendo.db.DatabaseImpl;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.util.Utils;

/**
 * Plays chapters with MediaPlayer on the main thread: commands from other threads are posted
 * there, and listener events are always posted, never delivered inside the call that caused them.
 * A chapter starts from its track's progress, from the downloaded file when there is one. Its
 * progress goes to the local history and to AddChapterPlayHistory when it starts, pauses, stops,
 * is left for another chapter, and (as 0, to start over next time) when it ends.
 */
public class PlayerEngineImpl implements PlayerEngine, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

	private static final String HISTORY_URL = "http://api.audiobook.example/AddChapterPlayHistory";

	/**
	 * Every event code is below PLAY, which is how handleMessage tells an event to deliver apart
	 * from a command to run.
	 */
	private static final int CHANGED = 0, BUFFERING = 1, STOP = 2, START = 3, PAUSE = 4, ERROR = 5,
			LOADING = 6, TICK = 7;
	private static final int PLAY = 10, PAUSE_CMD = 11, STOP_CMD = 12, NEXT = 13, PREV = 14, SEEK = 15;

	/**
	 * History uploads are fire-and-forget, so replies and errors are dropped.
	 */
	private static final RequestManager.RequestListener IGNORE = new RequestManager.RequestListener() {
		@Override
		public void onSuccess(String response, String url, int actionId) {
		}

		@Override
		public void onError(String errorMsg, String url, int actionId) {
		}

		@Override
		public void onRequest() {
		}
	};

	private final Context mContext;
	private final Database mDatabase;
	/**
	 * volatile because other threads set or read these fields while the main thread plays.
	 */
	private volatile Playlist mPlaylist;
	private volatile boolean mPlaying;
	private volatile PlayerEngineListener mListener;
	/**
	 * mPlayer, mEntry and mPrepared are written only on the main thread, through execute and the
	 * MediaPlayer callbacks.
	 */
	private MediaPlayer mPlayer;
	private PlaylistEntry mEntry;
	private boolean mPrepared;

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what >= PLAY) {
				execute(msg.what, msg.arg1);
				return;
			}
			int arg = msg.arg1;
			// TICK reschedules itself every second while the engine is playing and prepared. It
			// stops by not rescheduling once either flag turns false. Its arg becomes the position
			// in seconds, so 95400 ms gives 95.
			if (msg.what == TICK) {
				if (!mPlaying || !mPrepared) {
					return;
				}
				arg = mPlayer.getCurrentPosition() / 1000;
				sendEmptyMessageDelayed(TICK, 1000);
			}
			PlayerEngineListener listener = mListener;
			if (listener == null) {
				return;
			}
			switch (msg.what) {
			case CHANGED:
				listener.onTrackChanged((PlaylistEntry) msg.obj);
				break;
			case BUFFERING:
				listener.onTrackBuffering(arg);
				break;
			case STOP:
				listener.onTrackStop();
				break;
			case START:
				listener.onTrackStart();
				break;
			case PAUSE:
				listener.onTrackPause();
				break;
			case ERROR:
				listener.onTrackStreamError();
				break;
			case LOADING:
				// A LOADING arg of 0 means a chapter is preparing and 1 means loading is over; the
				// listener receives arg == 1 as a boolean.
				listener.onGetFromNextWork(arg == 1);
				break;
			default:
				listener.onTrackProgress(arg);
			}
		}
	};

	public PlayerEngineImpl(Context context) {
		mContext = context.getApplicationContext();
		mDatabase = new DatabaseImpl(mContext);
	}

	@Override
	public void openPlaylist(Playlist playlist) {
		mPlaylist = playlist;
	}

	@Override
	public Playlist getPlaylist() {
		return mPlaylist;
	}

	@Override
	public void play() {
		command(PLAY, 0);
	}

	@Override
	public void play(Context context) {
		play();
	}

	@Override
	public boolean isPlaying() {
		return mPlaying;
	}

	@Override
	public void pause() {
		command(PAUSE_CMD, 0);
	}

	@Override
	public void stop() {
		command(STOP_CMD, 0);
	}

	@Override
	public void next() {
		command(NEXT, 0);
	}

	@Override
	public void prev() {
		command(PREV, 0);
	}

	@Override
	public void seekTo(int ms) {
		command(SEEK, ms);
	}

	@Override
	public int getPosition() {
		if (mPlayer != null && mPrepared) {
			return mPlayer.getCurrentPosition();
		}
		PlaylistEntry entry = current();
		// Without a prepared player, reports the saved progress instead, so 42 seconds becomes
		// 42000 ms.
		return entry == null ? 0 : entry.getTrack().getProgress() * 1000;
	}

	/**
	 * Also tells the new listener whether a chapter is loading, so a screen that comes back shows
	 * the right state.
	 */
	@Override
	public void setListener(PlayerEngineListener listener) {
		mListener = listener;
		if (listener != null) {
			// Sends 0 when a player exists but is not prepared yet, which means it is still
			// loading, and 1 otherwise.
			send(LOADING, mPlayer != null && !mPrepared ? 0 : 1, null);
		}
	}

	private void command(int what, int arg) {
		// On the main thread the command runs at once. From any other thread it is queued, so
		// MediaPlayer is only touched on the main thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			execute(what, arg);
		} else {
			mHandler.obtainMessage(what, arg, 0).sendToTarget();
		}
	}

	private void execute(int what, int arg) {
		Playlist playlist = mPlaylist;
		switch (what) {
		case PLAY:
			PlaylistEntry entry = playlist == null ? null : playlist.getSelectedTrack();
			if (entry == null) {
				return;
			}
			// If the same entry is already loaded, play resumes it. If that entry is still
			// preparing, play only marks it wanted, and onPrepared starts it.
			if (mPlayer != null && mEntry == entry) {
				if (!mPlaying) {
					mPlaying = true;
					if (mPrepared) {
						begin();
					}
				}
				return;
			}
			// For a different entry, the old chapter's position is saved before its player is
			// freed, and then the new entry loads.
			release(true);
			load(entry);
			break;
		case PAUSE_CMD:
			if (mPlaying) {
				mPlaying = false;
				if (mPrepared) {
					mPlayer.pause();
					// The position is saved in whole seconds, both locally and to the backend.
					save(mPlayer.getCurrentPosition() / 1000);
				}
				send(PAUSE, 0, null);
			}
			break;
		case STOP_CMD:
			release(true);
			mPlaying = false;
			send(STOP, 0, null);
			break;
		case NEXT:
			// At the last entry selectNext fails, and the current chapter keeps playing.
			if (playlist != null && playlist.selectNext()) {
				execute(PLAY, 0);
			}
			break;
		case PREV:
			if (playlist != null && playlist.selectPrev()) {
				execute(PLAY, 0);
			}
			break;
		case SEEK:
			if (current() != null) {
				// A seek to 61500 ms records 61 seconds on the track. A chapter that is still
				// preparing then starts there, because onPrepared seeks to the track's progress.
				current().getTrack().setProgress(arg / 1000);
			}
			if (mPlayer != null && mPrepared) {
				mPlayer.seekTo(arg);
			}
			break;
		}
	}

	/** The chapter loaded in the player, else the playlist's selected one. */
	private PlaylistEntry current() {
		Playlist playlist = mPlaylist;
		return mPlayer != null ? mEntry : playlist == null ? null : playlist.getSelectedTrack();
	}

	private void load(PlaylistEntry entry) {
		mEntry = entry;
		// Playing is set before prepare, so onPrepared starts the chapter unless a pause arrives
		// first.
		mPlaying = true;
		mPrepared = false;
		send(CHANGED, 0, entry);
		send(LOADING, 0, null);
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnBufferingUpdateListener(this);
		try {
			// A downloaded file takes priority over the stream. A failure in setDataSource or
			// prepareAsync ends in fail().
			String file = MOWTingShuApplication.getInstance().getDownloadManager()
					.getChapterFile(entry.getTrack().getId());
			mPlayer.setDataSource(file != null ? file : entry.getTrack().getStream());
			mPlayer.prepareAsync();
		} catch (Exception e) {
			fail();
		}
	}

	private void begin() {
		mPlayer.start();
		send(START, 0, null);
		// Saves the chapter's starting point, which onPrepared has already set to the seek target
		// or to 0.
		save(mEntry.getTrack().getProgress());
		// Clearing pending ticks first keeps a second begin from running two tick chains at once.
		mHandler.removeMessages(TICK);
		mHandler.sendEmptyMessage(TICK);
	}

	private void fail() {
		send(ERROR, 0, null);
		// Calls release with save false, so the failed player's position is not recorded.
		release(false);
		mPlaying = false;
		send(STOP, 0, null);
	}

	/** Frees the player, first saving how far its chapter got when save is set. */
	private void release(boolean save) {
		mHandler.removeMessages(TICK);
		if (mPlayer == null) {
			return;
		}
		// A player freed while preparing ends the loading state. Only a prepared player has a
		// position worth saving.
		if (!mPrepared) {
			send(LOADING, 1, null);
		} else if (save) {
			save(mPlayer.getCurrentPosition() / 1000);
		}
		mPlayer.release();
		mPlayer = null;
		mEntry = null;
		mPrepared = false;
	}

	private void save(int seconds) {
		// Needs mEntry to be set, which holds whenever a player exists; every caller runs it
		// before release clears mEntry.
		Track track = mEntry.getTrack();
		track.setProgress(seconds);
		mDatabase.saveChapterPlayHistory(track.getId(), seconds);
		AppData appData = AppData.getInstance();
		if (appData.session != null) {
			// The backend copy is sent only when a user session exists; the local row is always
			// written.
			RequestManager.getInstance().get(HISTORY_URL + "?userId=" + appData.session.getUserId()
					+ "&chapterId=" + track.getId() + "&playingProgress=" + seconds + "&"
					+ Utils.getParamBaseString(mContext), IGNORE, 1);
		}
	}

	private void send(int what, int arg, Object obj) {
		mHandler.obtainMessage(what, arg, 0, obj).sendToTarget();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Ignores callbacks from any player other than the current one.
		if (mp != mPlayer) {
			return;
		}
		mPrepared = true;
		send(LOADING, 1, null);
		int ms = mEntry.getTrack().getProgress() * 1000;
		// Resumes only within the chapter. A progress of 30 s in a 20-minute chapter seeks to
		// 30000 ms, while 0, or a progress past the end, restarts from 0.
		if (ms > 0 && ms < mp.getDuration()) {
			mp.seekTo(ms);
		} else {
			mEntry.getTrack().setProgress(0);
		}
		// A pause during preparation leaves mPlaying false, so the player stays prepared but
		// silent until play() is called.
		if (mPlaying) {
			begin();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != mPlayer) {
			return;
		}
		// Progress 0 is saved so the finished chapter starts over next time. release(false) then
		// skips saving the end position over that 0.
		save(0);
		release(false);
		Playlist playlist = mPlaylist;
		if (playlist != null && playlist.selectNext()) {
			// Loads the next entry directly, and mPlaying stays true through load.
			load(playlist.getSelectedTrack());
		} else {
			mPlaying = false;
			send(STOP, 0, null);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == mPlayer) {
			fail();
		}
		// Returning true tells MediaPlayer that the error is handled, so it does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (mp == mPlayer) {
			send(BUFFERING, percent, null);
		}
	}
}
