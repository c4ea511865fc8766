/*
 * Runs the audiobook player screen: it binds the play, seek, favorite, download, share and timer
 * controls to the application-wide player engine and mirrors engine events back into the views.
 * onCreate wires the views and registers mPlayerEngineListener with the application, then runs
 * handleIntent on a worker thread. handleIntent picks a playlist from a view URI, from intent
 * extras or from the local database, and posts messages to handler so that loadPlaylist and the
 * track display run on the main thread. The listener is registered again in onResume and cleared
 * in onPause, so after the first pause engine callbacks reach the views only between onResume and
 * onPause. Each album's playlist is saved under its album id, and that name is written to shared
 * preferences so a later launch without extras can restore it.
 */
package com.fenvarex.tingshu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelrito.youtui_template.YtTemplate;
import cn.pelrito.ytcore.YtShareListener;
import cn.pelrito.ytcore.data.ShareData;
import cn.pelrito.ytcore.data.YtPlatform;
import cn.pelrito.ytcore.util.YtToast;

import com.android.http.RequestManager;
import com.android.http.RequestManager.RequestListener;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.model.UserSetting;
import com.fenvarex.tingshu.ui.MyProgressDialog;
import com.fenvarex.tingshu.ui.ProgressSeekBar;
import com.fenvarex.tingshu.util.Utils;
import com.cynetec.jamendo.api.Album;
import com.cynetec.jamendo.api.JamendoGet2Api;
import com.cynetec.jamendo.api.License;
import com.cynetec.jamendo.api.Playlist;
import com.cynetec.jamendo.api.PlaylistEntry;
import com.cynetec.jamendo.api.PlaylistRemote;
import com.cynetec.jamendo.api.Track;
import com.cynetec.jamendo.api.WSError;
import com.cynetec.jamendo.api.impl.JamendoGet2ApiImpl;
import com.cynetec.jamendo.db.Database;
import com.cynetec.jamendo.db.DatabaseImpl;
import com.cynetec.jamendo.dialog.LoadingDialog;
import com.cynetec.jamendo.dialog.PlayerAlbumLoadingDialog;
import com.cynetec.jamendo.dialog.PlaylistRemoteLoadingDialog;
import com.cynetec.jamendo.media.PlayerEngine;
import com.cynetec.jamendo.media.PlayerEngineListener;
import com.cynetec.jamendo.util.Helper;
import com.cynetec.jamendo.util.OnSeekToListenerImp;
import com.cynetec.jamendo.util.SeekToMode;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Holds only display state (mPlaylist, mCurrentAlbum, mLicense); playback itself belongs to the
 * shared engine returned by getPlayerEngine.
 */
public class PlayerActivity extends Activity {
    /**
     * Progress bar measured in whole seconds: onTrackChanged sets its max to the track duration
     * and onTrackProgress sets its progress, while seekBarChangeListener converts back to
     * milliseconds for the engine.
     */
    private ProgressSeekBar bar0;

	/**
	 * db
	 */
	private Database mDatabase;

	/**
	 * Looping background animation on playerImageView, started when the engine reports playback
	 * and stopped on pause or stop.
	 */
	AnimationDrawable animationDrawable;

	private String mBetterRes;

	/**
	 * Playlist this screen last loaded or restored; loadPlaylist compares it by reference with the
	 * engine's playlist, and shareOnClick reads its selected entry.
	 */
	private Playlist mPlaylist;

	private ImageButton mPrevImageButton;

	private ImageButton mNextImageButton;

	private ImageButton mPlayImageButton;

	private TextView mArtistTextView;

	private TextView mSongTextView;

	private TextView mTotalTimeTextView;

	private TextView mCurrentTimeTextView;

	private ImageButton imageButton_history;
	private ImageButton imageButton_download;
	private ImageButton imageButton_collection;
	private ImageButton imageButton_playlist;
	private ImageButton imageButton_timming;

	/**
	 * Album of the most recent onTrackChanged; LicenseTask compares against it to skip a repeat
	 * fetch, and the playlist button passes it to ChaptersActivity.
	 */
	private Album mCurrentAlbum;

	/**
	 * Set on the main thread by LicenseTask.onPostExecute, and null when the license fetch failed.
	 */
	License mLicense;

	/**
	 * Non-null while a URI load started by handleIntent is pending; the showInfo case reads it to
	 * avoid closing the screen before that load finishes.
	 */
	private LoadingDialog mUriLoadingDialog;

	SeekToMode seekToMode;

	/**
	 * Static progress dialog, recreated in each onCreate and shown or closed only through the
	 * showProgress and hideProgress messages.
	 */
	static MyProgressDialog dialog;

	/**
	 * Message codes for handler, posted from handleIntent's worker thread and from
	 * mPlayerEngineListener.
	 */
	public static final int showInfo = 0;// 显示播放
	public static final int playList = 1;// 添加播放列表
	public static final int showProgress = 2;// 显示进度条
	public static final int hideProgress = 3;// 隐藏进度条
	/**
	 * Created while the activity is constructed on the main thread, so messages posted from the
	 * worker thread are handled where views may be touched.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("static-access")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Refreshes the views from the engine's selected track; with no selected track the
			// screen shows no_tracks and closes, unless a URI load is pending.
			case showInfo:
				if (getPlayerEngine() != null) {
					if (getPlayerEngine().getPlaylist() != null
							&& getPlayerEngine().getPlaylist()
									.getSelectedTrack() != null) {
						mPlayerEngineListener.onTrackChanged(getPlayerEngine()
								.getPlaylist().getSelectedTrack());
					} else {
						// Example: the first empty showInfo after a URI load starts only clears
						// mUriLoadingDialog; a later empty showInfo would then show the toast and
						// finish.
						if (mUriLoadingDialog != null) {
							mUriLoadingDialog = null;
						} else {
							Toast.makeText(PlayerActivity.this,
									R.string.no_tracks, Toast.LENGTH_LONG)
									.show();
							finish();
						}
					}
				}
				break;
			case playList:
				// msg.obj carries the Playlist chosen by handleIntent.
				loadPlaylist((Playlist) msg.obj);
				break;
			case showProgress:
				dialog.showProgress();
				break;
			case hideProgress:
				dialog.colseDialog();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Seeks only when the thumb is released; progress is in seconds and the engine takes
	 * milliseconds, so a release at 75 calls seekTo(75000).
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (getPlayerEngine() != null) {
				getPlayerEngine().seekTo(seekBar.getProgress() * 1000);
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
	};

	/**
	 * Share template callbacks: each shows a short toast naming the event and logs the platform
	 * name; onPreShare also dismisses the template first.
	 */
	YtShareListener listener = new YtShareListener() {
		@Override
		public void onSuccess(YtPlatform platform, String msg) {
			YtToast.showS(PlayerActivity.this, "onSuccess");
			Log.w("YouTui", platform.getName());
		}

		@Override
		public void onPreShare(YtPlatform platform) {
			YtTemplate.dismiss();
			YtToast.showS(PlayerActivity.this, "onPreShare");
			Log.w("YouTui", platform.getName());
		}

		@Override
		public void onError(YtPlatform platform, String msg) {
			YtToast.showS(PlayerActivity.this, "onError");
			Log.w("YouTui", platform.getName());
			Log.w("YouTui", msg);
		}

		@Override
		public void onCancel(YtPlatform platform) {
			YtToast.showS(PlayerActivity.this, "onCancel");
			Log.w("YouTui", platform.getName());
		}
	};

	/**
	 * Looks the engine up from the application singleton on each call, so every control acts on
	 * the same engine that outlives this activity; several callers check it for null.
	 */
	private PlayerEngine getPlayerEngine() {
		return MOWTingShuApplication.getInstance().getPlayerEngineInterface();
	}

	/**
	 * Passes the playlist as the "playlist" parcelable that handleIntent reads;
	 * FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing PlayerActivity instead of
	 * stacking a new one on top.
	 */
	public static void launch(Context c, Playlist playlist) {
		Intent intent = new Intent(c, PlayerActivity.class);
		Bundle b = new Bundle();
		b.putParcelable("playlist", playlist);
		intent.putExtras(b);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		c.startActivity(intent);
	}

	/**
	 * Does not start the activity itself; the prepared intent and the remote playlist are handed
	 * to PlaylistRemoteLoadingDialog together with its loading and failure messages.
	 */
	public static void launch(Activity c, PlaylistRemote playlistRemote) {
		Intent intent = new Intent(c, PlayerActivity.class);
		new PlaylistRemoteLoadingDialog(c, R.string.loading_playlist,
				R.string.loading_playlist_fail, intent)
				.execute(playlistRemote);
	}

	/**
	 * Builds no intent here; the album goes to PlayerAlbumLoadingDialog with the album loading and
	 * failure messages.
	 */
	public static void launch(Activity c, Album album) {
		new PlayerAlbumLoadingDialog(c, R.string.album_loading,
				R.string.album_fail).execute(album);
	}

	/**
	 * Views and listeners are wired before the engine listener is registered, so early callbacks
	 * find every view assigned; playlist selection then runs off the main thread and comes back
	 * through handler messages.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(MOWTingShuApplication.TAG, "PlayerActivity.onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_player);

		ImageView playerImageView = (ImageView) findViewById(R.id.playerImageView);

		// The player_anim resource must be an animation-list drawable for this cast to succeed;
		// setOneShot(false) makes it loop.
		animationDrawable = (AnimationDrawable) getResources().getDrawable(
				R.anim.player_anim);

		animationDrawable.setOneShot(false);
		playerImageView.setBackgroundDrawable(animationDrawable);

		mDatabase = new DatabaseImpl(this);

		dialog = new MyProgressDialog(PlayerActivity.this);

		mBetterRes = getResources().getString(R.string.better_res);

		mArtistTextView = (TextView) findViewById(R.id.ArtistTextView);

		mSongTextView = (TextView) findViewById(R.id.SongTextView);

		// 设置文字超过宽度的话自动开启滚动
		mSongTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		mSongTextView.setHorizontallyScrolling(true);
		// Marquee scrolling runs only while the view is selected, hence setSelected(true).
		mSongTextView.setSelected(true);

		mCurrentTimeTextView = (TextView) findViewById(R.id.CurrentTimeTextView);
		mTotalTimeTextView = (TextView) findViewById(R.id.TotalTimeTextView);

		mPlayImageButton = (ImageButton) findViewById(R.id.PlayImageButton);
		mPlayImageButton.setOnClickListener(mPlayOnClickListener);
		mNextImageButton = (ImageButton) findViewById(R.id.NextImageButton);
		// Next and previous use touch listeners rather than click listeners, so
		// OnSeekToListenerImp receives press and release events for its forward and rewind modes.
		mNextImageButton.setOnTouchListener(mOnForwardTouchListener);
		mPrevImageButton = (ImageButton) findViewById(R.id.PrevImageButton);
		mPrevImageButton.setOnTouchListener(mOnRewindTouchListener);

		imageButton_history = (ImageButton) findViewById(R.id.imageButton_history);
		imageButton_history.setOnClickListener(mHistoryOnClickListener);

		imageButton_download = (ImageButton) findViewById(R.id.imageButton_download);
		imageButton_download.setOnClickListener(mDownloadOnClickListener);

		imageButton_collection = (ImageButton) findViewById(R.id.imageButton_collection);
		imageButton_collection.setOnClickListener(mCollectionOnClickListener);

		imageButton_timming = (ImageButton) findViewById(R.id.imageButton_timming);
		imageButton_timming.setOnClickListener(mTimmingOnClickListener);

		imageButton_playlist = (ImageButton) findViewById(R.id.imageButton_playlist);
		imageButton_playlist.setOnClickListener(mPlaylistOnClickListener);

		mCurrentAlbum = null;
		bar0 = (ProgressSeekBar) findViewById(R.id.bar0);
		// Must run after bar0 is assigned on the previous line.
		init();
		if (Integer.parseInt(Build.VERSION.SDK) == Build.VERSION_CODES.CUPCAKE) {

			new CupcakeListener();
		}

		ImageButton imageButton_back = (ImageButton) findViewById(R.id.imageButton_back);
		imageButton_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		ImageButton imageButton_share = (ImageButton) findViewById(R.id.imageButton_share);
		imageButton_share.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Builds the share content from the album of the engine's selected entry; any
				// exception, such as having no selected track, ends the click without sharing.
				try {
					PlaylistEntry playlistEntry = getPlayerEngine()
							.getPlaylist().getSelectedTrack();
					ShareData viewShareData = new ShareData();
					// 整个应用分享
					viewShareData.setAppShare(false);
					// 信息分享
					viewShareData.setShareType(0);
					viewShareData.setDescription("魔王听书分享");
					viewShareData
							.setTitle("魔王听书-"
									+ playlistEntry.getAlbum().getAlbumName());
					String albumDesc = playlistEntry.getAlbum().getAlbumDesc();
					// Caps the text at 100 characters: a 250-character description gives
					// substring(0, 100), and a 40-character one is used whole.
					viewShareData.setText(albumDesc.substring(0,
							Math.min(100, albumDesc.length())));

					viewShareData.setTargetUrl("http://www.audiobooks.example/");
					viewShareData.setImage(1, playlistEntry.getAlbum()
							.getAlbumCover());

					// Publish time is today's date as yyyy-MM-dd in the default time zone.
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy-MM-dd");
					Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
					viewShareData.setPublishTime(formatter.format(curDate));
					// Falls back to "0" when there is no logged-in session.
					String targetId = "0";
					AppData appData = AppData.getInstance();
					if (null != appData.session) {
						targetId = String
								.valueOf(appData.session.getMowsessionCode());
					}
					viewShareData.setTargetId(targetId);
					// 使用黑色系模板
					YtTemplate blackTemp = new YtTemplate(PlayerActivity.this,
							0, false);
					// 传入分享内容
					blackTemp.setShareData(viewShareData);
					// 添加分享监听器
					blackTemp.addListeners(listener);
					// 弹出模板
					blackTemp.show();
				} catch (Exception e) {
				}
			}
		});
		// Registered before handleIntent runs, so engine callbacks fired by openPlaylist or play
		// already reach this screen.
		MOWTingShuApplication.getInstance().setPlayerEngineListener(
				mPlayerEngineListener);
		// Only one task is submitted; shutdown() refuses new tasks but lets handleIntent finish,
		// and the pool threads end after it.
		ExecutorService taskExcutor = Executors.newFixedThreadPool(2);
		taskExcutor.execute(new Runnable() {
			@Override
			public void run() {
				handleIntent();
			}
		});
		taskExcutor.shutdown();
		// Applies the value of the first user setting of type 1 as the timer; the break ignores
		// any later setting of the same type.
		AppData appData = AppData.getInstance();
		if (null != appData.userSettings) {
			for (int i = 0; i < appData.userSettings.size(); i++) {
				UserSetting userSetting = appData.userSettings.get(i);
				// 定时设置
				if (userSetting.getMowsettingType() == 1) {
					MOWTingShuApplication.getInstance().setTimer(
							userSetting.getMowsettingValue());
					break;
				}
			}
		}
	}

	/**
	 * Sets bar0's text, colour and padding and attaches seekBarChangeListener.
	 */
	private void init() {
		bar0.setTextSize(20);
		bar0.setTextColor(Color.WHITE);
		bar0.setMyPadding(0, 2, 0, 2);
		bar0.setImagePadding(0, 1);
		bar0.setTextPadding(0, 0);
		bar0.setIshide(true);
		bar0.setOnSeekBarChangeListener(seekBarChangeListener);
	}

	/**
	 * Re-registers the listener that onPause cleared and refreshes the views, since the track may
	 * have changed while the screen was paused.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Log.i(MOWTingShuApplication.TAG, "PlayerActivity.onResume");
		MOWTingShuApplication.getInstance().setPlayerEngineListener(
				mPlayerEngineListener);
		if (getPlayerEngine() != null) {
			if (getPlayerEngine().getPlaylist() != null
					&& getPlayerEngine().getPlaylist().getSelectedTrack() != null) {
				mPlayerEngineListener.onTrackChanged(getPlayerEngine()
						.getPlaylist().getSelectedTrack());
			}
		}

	}

	public void doCloseActivity() {
		/**
		 * just call finish on this activity
		 */
		finish();
	}

	/**
	 * Clears the engine listener so that no callbacks touch the views while the screen is hidden.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		Log.i(MOWTingShuApplication.TAG, "PlayerActivity.onPause");
		MOWTingShuApplication.getInstance().setPlayerEngineListener(null);
	}

	/**
	 * Loads the playlist from the intent's uri or extras, or restores the last
	 * saved one
	 */
	private void handleIntent() {
		Log.i(MOWTingShuApplication.TAG, "PlayerActivity.handleIntent");
		// Sources are tried in order: a data URI, loaded once; the "playlist" extra; and finally a
		// saved playlist, used only when the engine has none.
		if (getIntent().getData() != null) {
			// UriLoadingDialog sets "handled" on this intent after loading, so later calls with
			// the same intent skip the reload.
			if (!getIntent().getBooleanExtra("handled", false)) {
				mUriLoadingDialog = (LoadingDialog<Void, Playlist>) new UriLoadingDialog(
						this, R.string.loading, R.string.loading_fail)
						.execute();
			}
		} else {
			Playlist playlist;
			// With fromDownload true the extra acts only as a flag, and the playlist comes from
			// appData.downLoadPlaylist instead.
			if (getIntent().getParcelableExtra("playlist") != null) {
				AppData appData = AppData.getInstance();
				boolean isDownload = getIntent().getBooleanExtra(
						"fromDownload", false);
				if (isDownload) {
					playlist = appData.downLoadPlaylist;
				} else {
					playlist = getIntent().getParcelableExtra(
							"playlist");
					// When AppData holds an album, its tracks are appended, the entry at
					// appData.playIndex is selected, and AddToPlaylist records the result as the
					// last played playlist.
					if (null != appData.playListAlbum) {
						playlist.addTracks(appData.playListAlbum);
						playlist.select(appData.playIndex);
						AddToPlaylist(playlist);
					}
				}
				// The playList message makes loadPlaylist open and start this playlist on the main
				// thread.
				Message msg = new Message();
				msg.what = PlayerActivity.playList;
				msg.obj = playlist;
				handler.sendMessage(msg);
			}
			else {
				// Restores only when the engine has no playlist, so coming back to the player
				// never replaces what is already loaded.
				if (MOWTingShuApplication.getInstance()
						.getPlayerEngineInterface().getPlaylist() == null) {
					SharedPreferences share = getSharedPreferences(
							"MAP_SHARE_LOGIN_TAG", Activity.MODE_PRIVATE);
					String share_playlist = share.getString(
							Utils.SHARE_PLAYLIST, "");
					// Prefers the playlist whose name AddToPlaylist stored in preferences, and
					// otherwise falls back to the last name returned by getAvailablePlaylists.
					if (mDatabase.playlistExists(share_playlist)) {
						playlist = mDatabase.loadPlaylist(share_playlist);
						PlaylistEntry playlistEntry = playlist
								.getSelectedTrack();
						// 播放记录
						Track track = mDatabase
								.queryChapterPlayHistorys(playlistEntry
										.getTrack().getId());
						// Copies the saved progress from play history onto the selected track;
						// with no history entry the track's progress is left unchanged.
						if (track != null) {
							playlistEntry.getTrack().setProgress(
									track.getProgress());
						}
						// The restored playlist is only opened, while loadPlaylist also calls
						// play.
						MOWTingShuApplication.getInstance()
								.getPlayerEngineInterface()
								.openPlaylist(playlist);
						mPlaylist = playlist;
					} else {
						ArrayList<String> availablePlaylistsAL = mDatabase
								.getAvailablePlaylists();
						// With no saved playlists nothing is restored, and the showInfo message
						// below then finds no selected track and closes the screen.
						if (availablePlaylistsAL.size() > 0) {
							String playlistName = availablePlaylistsAL
									.get(availablePlaylistsAL.size() - 1);
							playlist = mDatabase.loadPlaylist(playlistName);
							PlaylistEntry playlistEntry = playlist
									.getSelectedTrack();
							// 播放记录
							Track track = mDatabase
									.queryChapterPlayHistorys(playlistEntry
											.getTrack().getId());
							if (track != null) {
								playlistEntry.getTrack().setProgress(
										track.getProgress());
							}
							MOWTingShuApplication.getInstance()
									.getPlayerEngineInterface()
									.openPlaylist(playlist);
							mPlaylist = playlist;
						}
					}
				}
			}
		}
		// Reached by each branch above and queued after any playList message, so the views refresh
		// only after loadPlaylist has run.
		Message msg = new Message();
		msg.what = showInfo;
		handler.sendMessage(msg);
	}

	/**
	 * Ignores null; the reference check keeps a playlist the engine already holds from being
	 * reopened and restarted, and any exception ends the call without effect.
	 */
	private void loadPlaylist(Playlist playlist) {
		try {
			Log.i(MOWTingShuApplication.TAG, "PlayerActivity.loadPlaylist");
			if (playlist != null) {
				mPlaylist = playlist;

				if (mPlaylist != getPlayerEngine().getPlaylist()) {
					getPlayerEngine().openPlaylist(mPlaylist);
					getPlayerEngine().play(PlayerActivity.this);
				}
			}
		} catch (Exception e) {
		}
	}

	/*
	 * 添加到播放列表
	 */
	public void AddToPlaylist(Playlist playlist) {
		// (全部默认)章节列表同步到此播放列表
		String playlistName = String.valueOf(playlist.getSelectedTrack()
				.getAlbum().getAlbumId());
		// Saves under the selected entry's album id, so album 42 gives the name "42"; a selected
		// track is required, and the same name goes to preferences for handleIntent's restore
		// path.
		mDatabase.savePlaylist(playlist, playlistName);
		// 最后播放记录
		SharedPreferences share = getSharedPreferences(
				"MAP_SHARE_LOGIN_TAG", Activity.MODE_PRIVATE);
		// commit() writes synchronously, which here happens on handleIntent's worker thread.
		share.edit().putString(Utils.SHARE_PLAYLIST, playlistName).commit();
	}

	/**
	 * Engine callbacks that update the views; the handler's showInfo case and onResume also call
	 * onTrackChanged directly.
	 */
	private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {

		private PlaylistEntry mPlaylistEntry;

		@Override
		public void onTrackChanged(PlaylistEntry playlistEntry) {
			mPlaylistEntry = playlistEntry;
			// LicenseTask executes itself only when the album id differs from mCurrentAlbum, so it
			// must run before the next line replaces that field.
			new LicenseTask(playlistEntry.getAlbum(), mCurrentAlbum);
			mCurrentAlbum = playlistEntry.getAlbum();

			mArtistTextView.setText(playlistEntry.getTrack().getArtistname());
			mSongTextView.setText(playlistEntry.getTrack().getName());

			// Resets the display to zero; the bar's max is the duration in seconds, the same unit
			// onTrackProgress reports.
			mCurrentTimeTextView.setText(Helper.secondsToString(0));
			mTotalTimeTextView
					.setText(Helper.secondsToString(playlistEntry.getTrack()
							.getDuration()));

			bar0.setProgress(0);
			bar0.setMax(playlistEntry.getTrack().getDuration());
			// Shows the pause icon and runs the animation while playing, and the play icon with
			// the animation stopped otherwise.
			if (getPlayerEngine() != null) {
				if (getPlayerEngine().isPlaying()) {
					mPlayImageButton.setImageResource(R.drawable.zanting_player);
					animationDrawable.start();
				} else {
					mPlayImageButton.setImageResource(R.drawable.play_player);
					animationDrawable.stop();
				}
			}
			// The collection icon reflects the local favorites table, which
			// mCollectionOnClickListener updates only after a server call succeeds.
			if (mDatabase.hasFavoritesAlbum(playlistEntry.getAlbum()
					.getAlbumId())) {
				imageButton_collection
						.setImageResource(R.drawable.hascollection_player);
			} else {
				imageButton_collection
						.setImageResource(R.drawable.collection_player);
			}

			// (全部默认)章节列表同步到此播放列表
			String playlistName = String.valueOf(playlistEntry.getAlbum()
					.getAlbumId());
			// Saves the engine's current playlist under the album id on every track change, so the
			// stored copy keeps the latest selection for the restore path.
			Playlist playlist = MOWTingShuApplication.getInstance()
					.getPlayerEngineInterface().getPlaylist();
			mDatabase.savePlaylist(playlist, playlistName);
		}

		@Override
		public void onTrackProgress(int seconds) {
			mCurrentTimeTextView.setText(Helper.secondsToString(seconds));
			bar0.setProgress(seconds);
		}

		@Override
		public void onTrackBuffering(int percent) {
		}

		@Override
		public void onTrackStop() {
			mPlayImageButton.setImageResource(R.drawable.play_player);
			animationDrawable.stop();
		}

		@Override
		public boolean onTrackStart() {
			mPlayImageButton.setImageResource(R.drawable.zanting_player);
			animationDrawable.start();
			return true;
		}

		@Override
		public void onTrackPause() {
			mPlayImageButton.setImageResource(R.drawable.play_player);
			animationDrawable.stop();
		}

		@Override
		public void onTrackStreamError() {
			Toast.makeText(PlayerActivity.this, R.string.stream_error,
					Toast.LENGTH_LONG).show();
		}

		// True hides the progress dialog and false shows it; going through handler keeps the
		// dialog work on the main thread.
		@Override
		public void onGetFromNextWork(boolean isDone) {
			Message msg = new Message();
			if (isDone) {
				msg.what = hideProgress;
			} else {
				msg.what = showProgress;
			}
			handler.sendMessage(msg);
		}

	};

	/**
	 * Click handler that only reads the clicked view's id.
	 */
	public class CupcakeListener implements OnClickListener {
		public void onClick(View v) {
			v.getId();
		}
	}

	/**
	 * Pauses when playing and plays otherwise; the icon and animation change through onTrackStart
	 * and onTrackPause, not here.
	 */
	private View.OnClickListener mPlayOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (getPlayerEngine().isPlaying()) {
				getPlayerEngine().pause();
			} else {
				getPlayerEngine().play(PlayerActivity.this);
			}
		}

	};

	/**
	 * Field initializers run while the activity is constructed, so getPlayerEngine() is called
	 * once here and its result is handed to the listener.
	 */
	private OnSeekToListenerImp mOnForwardTouchListener = new OnSeekToListenerImp(
			this, getPlayerEngine(), SeekToMode.EForward);

	private OnSeekToListenerImp mOnRewindTouchListener = new OnSeekToListenerImp(
			this, getPlayerEngine(), SeekToMode.ERewind);

	private View.OnClickListener mCoverOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		}

	};

	/**
	 * Opens ChapterPlayHistoryActivity.
	 */
	private View.OnClickListener mHistoryOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(PlayerActivity.this,
					ChapterPlayHistoryActivity.class);
			startActivity(intent);
		}

	};

	/**
	 * Queues the engine's selected track with the download manager and shows a toast, with no
	 * confirmation step, unlike downloadOnClick.
	 */
	private View.OnClickListener mDownloadOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MOWTingShuApplication.getInstance().getDownloadManager()
					.download(getPlayerEngine().getPlaylist().getSelectedTrack());
			Toast.makeText(PlayerActivity.this, "已经添加到下载列表",
					Toast.LENGTH_SHORT).show();
		}

	};

	/**
	 * The local favorites table decides whether to send a delete or an add request; the table and
	 * icon change only in onSuccess, so a failed request leaves both as they were.
	 */
	private View.OnClickListener mCollectionOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final PlaylistEntry playlistEntry = getPlayerEngine().getPlaylist()
					.getSelectedTrack();
			if (mDatabase.hasFavoritesAlbum(playlistEntry.getAlbum()
					.getAlbumId())) {
				String url = "http://www.audiobooks.example/DeleteCollectionGroup";
				String baseParam = Utils.getParamBaseString(PlayerActivity.this);
				String param = "";
				param += "userId=";
				AppData appData = AppData.getInstance();
				if (null != appData.session) {
					param += appData.session.getUserId();
				}
				param += "&albumIds=";
				String collectionIds = playlistEntry.getAlbum().getAlbumId()
						+ "";
				try {
					param += URLEncoder.encode(collectionIds.trim(), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Builds url?userId=...&albumIds=...&baseParam; without a session userId is empty,
				// e.g. "userId=&albumIds=42&" followed by the base parameters.
				String urlStr = url + "?" + param + "&" + baseParam;
				RequestManager.getInstance().get(urlStr,
						new RequestListener() {
							@Override
							public void onSuccess(String responseString,
									String url, int actionID) {
								System.out.println("actionId:" + actionID
										+ ", OnSucess!\n" + responseString);
								Toast.makeText(PlayerActivity.this, "删除收藏专辑成功",
										Toast.LENGTH_SHORT).show();
								mDatabase.removeFromFavoritesAlbum(playlistEntry
										.getAlbum().getAlbumId());
								imageButton_collection
										.setImageResource(R.drawable.collection_player);
							}

							@Override
							public void onError(String msg, String url,
									int actionID) {
								System.out.println("actionId:" + actionID
										+ ", onError!\n" + msg);
								Toast.makeText(PlayerActivity.this, "删除收藏专辑失败",
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onRequest() {
								System.out.println("request send...");
							}
						}, 1 /* requestID */);
			} else {
				// The add request uses the singular albumId parameter and appends the id without
				// URL encoding.
				String url = "http://www.audiobooks.example/AddCollection";
				String baseParam = Utils.getParamBaseString(PlayerActivity.this);
				String param = "";
				param += "userId=";
				AppData appData = AppData.getInstance();
				if (null != appData.session) {
					param += appData.session.getUserId();
				}
				param += "&albumId=";
				param += playlistEntry.getAlbum().getAlbumId();
				String urlStr = url + "?" + param + "&" + baseParam;
				RequestManager.getInstance().get(urlStr,
						new RequestListener() {
							@Override
							public void onSuccess(String responseString,
									String url, int actionID) {
								System.out.println("actionId:" + actionID
										+ ", OnSucess!\n" + responseString);
								Toast.makeText(PlayerActivity.this, "专辑收藏成功",
										Toast.LENGTH_SHORT).show();
								mDatabase.addToFavoritesAlbum(playlistEntry
										.getAlbum());
								imageButton_collection
										.setImageResource(R.drawable.hascollection_player);
							}

							@Override
							public void onError(String msg, String url,
									int actionID) {
								System.out.println("actionId:" + actionID
										+ ", onError!\n" + msg);
								Toast.makeText(PlayerActivity.this, "专辑收藏失败",
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onRequest() {
								System.out.println("request send...");
							}
						}, 1 /* requestID */);
			}
		}

	};

	
	/**
	 * Opens TimingActivity.
	 */
	private View.OnClickListener mTimmingOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(PlayerActivity.this,
					TimingActivity.class);
			startActivity(intent);
		}

	};
	/**
	 * Request code for ChaptersActivity; onActivityResult acts only when this code comes back with
	 * RESULT_OK.
	 */
	private final int FROM_LIST = 1984;
	private View.OnClickListener mPlaylistOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final Intent intent = new Intent(PlayerActivity.this,
					ChaptersActivity.class);
			Bundle b = new Bundle();
			// Passes the current album and a fromPlayer flag to the chapter list.
			b.putParcelable("album", mCurrentAlbum);
			b.putBoolean("fromPlayer", true);
			intent.putExtras(b);

			startActivityForResult(intent, FROM_LIST);
		}

	};

	public void lyricsOnClick(View v) {
	}

	/**
	 * Asks for confirmation first, then makes the same download call as mDownloadOnClickListener.
	 */
	public void downloadOnClick(View v) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.download_track_q)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								MOWTingShuApplication
										.getInstance()
										.getDownloadManager()
										.download(
												getPlayerEngine()
														.getPlaylist()
														.getSelectedTrack());
							}
						}).setNegativeButton(R.string.cancel, null)
				.create();

		dialog.show();
	}

	/**
	 * Uses mPlaylist rather than the engine's playlist, and does nothing when there is no playlist
	 * or no selected entry.
	 */
	public void shareOnClick(View v) {
		if (mPlaylist != null && mPlaylist.getSelectedTrack() != null) {
			PlaylistEntry entry = mPlaylist.getSelectedTrack();
			Helper.share(this, entry);
		}
	}

	public void onStartSeekToProcess() {
	}

	public void onFinishSeekToProcess() {
	}

	/**
	 * Loads a playlist for a view URI whose last two path segments are a mode and a numeric id,
	 * e.g. .../album/123 loads album 123.
	 */
	private class UriLoadingDialog extends
			LoadingDialog<Void, Playlist> {

		public UriLoadingDialog(Activity activity1, int loadingMsg,
				int failMsg) {
			super(activity1, loadingMsg, failMsg);
		}

		public Playlist doInBackground(Void... ynull) {
			Playlist playlist = null;

			Intent intent = getIntent();
			String action = intent.getAction();
			if (Intent.ACTION_VIEW.equals(action)) {
				playlist = new Playlist();
				List<String> segments = intent.getData().getPathSegments();
				// The URI path needs at least two segments.
				String mode = segments.get(segments.size() - 2);
				int id;
				try {
					// A non-numeric id cancels the dialog and returns the empty playlist.
					id = Integer.parseInt(segments.get(segments.size() - 1));
				} catch (NumberFormatException e) {
					doCancel();
					return playlist;
				}
				JamendoGet2Api service = new JamendoGet2ApiImpl();
				// Track mode fetches the track and its album and attaches the track to the first
				// album; album mode fetches the album and all its tracks. Any other mode returns
				// an empty playlist.
				if (mode.equals("track")) {
					try {
						Track[] tracks = service.getTracksByTracksId(
								new int[] { id }, MOWTingShuApplication
										.getInstance().getStreamEncoding());
						Album[] albums = service
								.getAlbumsByTracksId(new int[] { id });
						albums[0].setTracks(tracks);
						playlist.addTracks(albums[0]);
					} catch (JSONException e) {
						Log.e(MOWTingShuApplication.TAG,
								"sth went completely wrong");
						PlayerActivity.this.finish();
						e.printStackTrace();
					} catch (WSError e) {
						// A service error is passed to publishProgress, and the playlist stays
						// empty.
						publishProgress(e);
					}
				}
				if (mode.equals("album")) {
					try {
						Album album = service.getAlbumById(id);
						Track[] tracks = service.getAlbumTracks(
								album,
								MOWTingShuApplication.getInstance()
										.getStreamEncoding());
						album.setTracks(tracks);
						playlist.addTracks(album);
					} catch (JSONException e) {
						Log.e("jamendroid", "sth went completely wrong");
						PlayerActivity.this.finish();
						e.printStackTrace();
					} catch (WSError e) {
						publishProgress(e);
					}
				}
			}
			// Marks the intent so that handleIntent does not start another load for it.
			intent.putExtra("handled", true);
			return playlist;
		}

		/**
		 * Hands the result to loadPlaylist, which opens and plays it unless the engine already
		 * holds it.
		 */
		public void doStuffWithResult(Playlist result) {
			loadPlaylist(result);
		}
	}

	/**
	 * Fetches the album license in the background and starts itself from its constructor.
	 */
	private class LicenseTask extends
			AsyncTask<Album, WSError, License> {

		public LicenseTask(Album newAlbum, Album oldAlbum) {
			boolean runQuery = true;
			if (oldAlbum != null) {

				// Compares album ids, not object references, so a fresh Album object for the same
				// album does not trigger another fetch.
				if (newAlbum.getAlbumId() == oldAlbum.getAlbumId()) {
					runQuery = false;
				}
			}
			if (runQuery) {
				execute(newAlbum);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public License doInBackground(Album... params) {
			JamendoGet2Api service = new JamendoGet2ApiImpl();
			License license = null;
			try {
				// On a service error the license stays null, and that null is what onPostExecute
				// stores.
				license = service.getAlbumLicense(params[0]);
			} catch (WSError e) {
			}
			return license;
		}

		@Override
		public void onPostExecute(License result) {
			super.onPostExecute(result);
			mLicense = result;
		}

		@Override
		protected void onProgressUpdate(WSError... values) {
			// Shows the first error's message as a long toast.
			Toast.makeText(PlayerActivity.this, values[0].getMessage(),
					Toast.LENGTH_LONG).show();
			super.onProgressUpdate(values);
		}
	}

	/**
	 * After ChaptersActivity returns RESULT_OK, selects the entry at appData.playIndex in the
	 * engine's playlist, reopens it and plays; a playIndex of 3 selects the fourth entry.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK&&requestCode==FROM_LIST){
			AppData appData = AppData.getInstance();
			mPlaylist = MOWTingShuApplication.getInstance().getPlayerEngineInterface().getPlaylist();
			mPlaylist.select(appData.playIndex);
			getPlayerEngine().openPlaylist(mPlaylist);
			getPlayerEngine().play(PlayerActivity.this);
			
		}
		
	}

}
