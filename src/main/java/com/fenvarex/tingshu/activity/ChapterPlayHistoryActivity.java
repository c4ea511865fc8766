/*
 * Shows the signed-in user's paged chapter play history, lets the user tick entries and delete
 * them on the server, and starts playback of a tapped entry. updateShowIndex fetches one page at a
 * time and appends it to the shared chapters list, which the inner adapter renders and the edit,
 * select-all and delete buttons read and change. Pull-to-refresh and load-more both call
 * updateShowIndex again after a delay, with refresh first resetting the page counter. A tap plays
 * the album from a locally stored playlist if one exists, otherwise it fetches the album's
 * chapters and hands them to PlayerActivity through AppData.
 */
package com.fenvarex.tingshu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.reflect.TypeToken;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.model.Artist;
import com.fenvarex.tingshu.model.Chapter;
import com.fenvarex.tingshu.model.CollHistoryItem;
import com.fenvarex.tingshu.model.GetAlbumsRelevant;
import com.fenvarex.tingshu.model.GetCollectionChapters;
import com.fenvarex.tingshu.ui.MyProgressDialog;
import com.fenvarex.tingshu.ui.XListView;
import com.fenvarex.tingshu.util.ConstantMethod;
import com.fenvarex.tingshu.util.JsonUtils;
import com.fenvarex.tingshu.util.RelativeDateFormat;
import com.fenvarex.tingshu.util.Utils;
import com.cynetec.jamendo.api.Playlist;
import com.cynetec.jamendo.api.PlaylistEntry;
import com.cynetec.jamendo.api.Track;
import com.cynetec.jamendo.db.Database;
import com.cynetec.jamendo.db.DatabaseImpl;
import com.cynetec.jamendo.util.download.DownloadManager;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ChapterPlayHistoryActivity extends Activity implements
		XListView.IXListViewListener, AdapterView.OnItemClickListener {
	/**
	 * The pull-to-refresh list; this activity is its listener for refresh, load-more and item
	 * taps.
	 */
	private XListView mListView;
	private ShowListAdapter mAdapter;
	/**
	 * Holds only the most recent paged-history or chapter-list request, so that onDestroy can
	 * cancel it.
	 */
	private LoadControler mLoadControler = null;
	private GetCollectionChapters getCollectionChapters;
	/**
	 * Backing list for the adapter: cleared on refresh or when page one arrives, and extended by
	 * every later page; each item's checked flag is the selection state for deletion.
	 */
	private ArrayList<CollHistoryItem> chapters = new ArrayList<CollHistoryItem>();

	/**
	 * Sent as the page size, then overwritten by the size the server reports.
	 */
	private int pageSize = 8;
	/**
	 * Last page number reported by the server; once pageNumber reaches it, load-more is turned
	 * off.
	 */
	private int pageCount;
	/**
	 * Last page loaded, 0 before any; a request always asks for pageNumber + 1.
	 */
	private int pageNumber = 0;
	private Handler mHandler;
	/**
	 * Edit mode shows the row checkboxes and the bottom bar with select-all and delete.
	 */
	private boolean isEdit = false;

	/**
	 * Static and replaced in every onCreate, so the static handler always drives the dialog of the
	 * newest instance.
	 */
	static MyProgressDialog dialog;
	public static final int showProgress = 0;
	public static final int hideProgress = 1;
	/**
	 * Runs on the main looper, so progress requests sent from network callbacks touch the dialog
	 * on the UI thread; what 0 shows it and what 1 closes it.
	 */
	static Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case showProgress:
				dialog.showProgress();
				break;
			case hideProgress:
				dialog.colseDialog();
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chapterplayhistory);
		dialog = new MyProgressDialog(this);
		mListView = (XListView) findViewById(R.id.xListView);
		mListView.setPullLoadEnable(true);
		mAdapter = new ShowListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mHandler = new Handler();
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);

		ImageButton imageButton_back = (ImageButton) findViewById(R.id.imageButton_back);
		imageButton_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		final Button Button_edit = (Button) findViewById(R.id.Button_edit);
		Button_edit.setTextSize(15);
		Button_edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flipping the mode and calling notifyDataSetChanged redraws every row, so
				// checkboxes appear or hide along with the bottom bar.
				isEdit = !isEdit;
				Button_edit.setText(isEdit == true ? "取消" : "管理");
				LinearLayout linearLayout_bottom = (LinearLayout) findViewById(R.id.linearLayout_bottom);
				linearLayout_bottom
						.setVisibility(isEdit == false ? View.GONE
								: View.VISIBLE);
				mAdapter.notifyDataSetChanged();
			}
		});

		Button button_selectall = (Button) findViewById(R.id.button_selectall);
		button_selectall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only sets the flag on items already loaded; rows on pages not fetched yet are
				// not selected.
				for (int i = 0; i < chapters.size(); i++) {
					CollHistoryItem item = chapters.get(i);
					item.setChecked(true);
				}
				mAdapter.notifyDataSetChanged();
			}
		});

		Button button_delete = (Button) findViewById(R.id.button_delete);
		button_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = "http://api.audiobook.example/DeletePlayChapterHistoryGroup";
				String paramBase = Utils
						.getParamBaseString(ChapterPlayHistoryActivity.this);
				String param = "userId=";
				AppData appData = AppData.getInstance();
				if (appData.session != null) {
					param += appData.session.getUserId();
				}
				param += "&chapterIds=";

				// Checked chapter IDs are joined with single spaces, so IDs 12 and 34 give "12
				// 34", which URL-encodes to "12+34"; with nothing ticked an empty value is sent.
				String select_chapterIds = "";
				for (int i = 0; i < chapters.size(); i++) {
					CollHistoryItem chapterItem = chapters.get(i);
					if (chapterItem.isChecked()) {
						select_chapterIds += chapterItem.getChapterId();
						select_chapterIds += " ";
					}
				}
				try {
					param += URLEncoder
							.encode(select_chapterIds.trim(), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// This request's controller is not kept in mLoadControler, so onDestroy does not
				// cancel it.
				RequestManager.getInstance().get(
						url + "?" + param + "&" + paramBase,
						new RequestManager.RequestListener() {

							@Override
							public void onSuccess(String response, String url,
									int actionId) {
								System.out.println("actionId:" + actionId
										+ ", OnSucess!\n" + response);
								// Reloads the list from page one after the two-second delay in
								// onRefresh, so deleted entries disappear.
								onRefresh();
								Toast.makeText(
										ChapterPlayHistoryActivity.this,
										"删除播放历史成功", Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onError(String errorMsg, String url,
									int actionId) {
								System.out.println("actionId:" + actionId
										+ ", onError!\n" + errorMsg);
								Toast.makeText(
										ChapterPlayHistoryActivity.this,
										"删除播放历史失败", Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onRequest() {
								System.out.println("request send...");
							}
						}, 1);
			}
		});

		// Hides the bottom bar at start, since isEdit begins false.
		LinearLayout linearLayout_bottom = (LinearLayout) findViewById(R.id.linearLayout_bottom);
		linearLayout_bottom.setVisibility(isEdit == false ? View.GONE
				: View.VISIBLE);
		// The progress dialog stays up until the first page request succeeds or fails.
		Message msg = new Message();
		msg.what = showProgress;
		handler.sendMessage(msg);
		updateShowIndex();

		// Created after the first history request is sent; it is needed only by onItemClick.
		mDatabase = new DatabaseImpl(this);
	}

	@Override
	protected void onDestroy() {
		if (dialog != null) {
			dialog.colseDialog();
		}
		if (mLoadControler != null) {
			mLoadControler.cancel();
		}
		// Drops delayed refresh or load-more runnables that have not yet run, so they cannot start
		// requests after the activity is gone.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Fetches the page after pageNumber for the current user; with no session, userId is sent
	 * empty.
	 */
	private void updateShowIndex() {
		String url = "http://api.audiobook.example/GetChapterPlayHistory";
		String paramBase = Utils.getParamBaseString(this);
		String param = "userId=";
		AppData appData = AppData.getInstance();
		if (appData.session != null) {
			param += appData.session.getUserId();
		}
		param += "&pageSize=";
		param += pageSize;
		param += "&pageNumber=";
		param += (pageNumber + 1);

		mLoadControler = RequestManager.getInstance().get(
				url + "?" + param + "&" + paramBase, new RequestManager.RequestListener() {

					@Override
					public void onSuccess(String response, String url,
							int actionId) {
						System.out.println("actionId:" + actionId
								+ ", OnSucess!\n" + response);
						// pageNumber is still 0 only on the first load or after a refresh, so only
						// then are old rows discarded before this page is added.
						if (pageNumber == 0) {
							chapters.clear();
						}
						getCollectionChapters = JsonUtils.fromJson(response,
								new TypeToken<GetCollectionChapters>() {
								});
						// Paging state comes from the server: when it reports page 1 of end 3, the
						// next request asks for page 2, and after page 3 load-more is turned off.
						if (getCollectionChapters.getPage() != null) {
							pageSize = getCollectionChapters.getPage()
									.getPageSize();
							pageCount = getCollectionChapters.getPage()
									.getEndNumber();
							pageNumber = getCollectionChapters.getPage()
									.getPageNumber();
						} else {
							mListView.setPullLoadEnable(false);
						}
						// This comparison runs after the null-page branch and sets the final
						// load-more state in both cases.
						if (pageCount <= pageNumber) {
							mListView.setPullLoadEnable(false);
						} else {
							mListView.setPullLoadEnable(true);
						}

						for (int i = 0; i < getCollectionChapters
								.getChapterPlayHistory().size(); i++) {
							CollHistoryItem item = getCollectionChapters
									.getChapterPlayHistory().get(i);
							// Entries without an artist on their album get one built from the
							// item's own artist name, so later code that reads the album's artist
							// finds an object.
							if (item.getAlbum().getArtist() == null) {
								Artist artist = new Artist();
								artist.setArtistName(item.getArtistName());
								item.getAlbum().setArtist(artist);
							}
						}
						chapters.addAll(getCollectionChapters
								.getChapterPlayHistory());
						mAdapter.notifyDataSetChanged();
						// Ends the list's refresh or load-more indicator on both success and
						// error.
						onLoad();

						Message msg = new Message();
						msg.what = hideProgress;
						handler.sendMessage(msg);

					}

					@Override
					public void onError(String errorMsg, String url, int actionId) {
						System.out.println("actionId:" + actionId
								+ ", onError!\n" + errorMsg);
						onLoad();
						Message msg = new Message();
						msg.what = hideProgress;
						handler.sendMessage(msg);
					}

					@Override
					public void onRequest() {
						System.out.println("request send...");
					}
				}, 1);
	}

	/**
	 * Stops both indicators because the same request serves refresh and load-more, and stamps the
	 * refresh time as the current epoch milliseconds in text form.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(System.currentTimeMillis() + "");
	}

	@Override
	public void onRefresh() {
		// Clearing and resetting happen inside the delayed runnable, so the old rows stay visible
		// for the two seconds before the reload.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				chapters.clear();
				mAdapter.notifyDataSetChanged();
				pageNumber = 0;
				updateShowIndex();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// Keeps pageNumber, so updateShowIndex asks for the next page and the success handler
		// appends it.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				updateShowIndex();
			}
		}, 2000);
	}

	class ShowListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return chapters.size();
		}

		@Override
		public Object getItem(int pos) {
			// Returns the position rather than the item; callers of getItem get an Integer.
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		/**
		 * Recycled row views are reused, so every field, including the checkbox state and
		 * visibility, is set again for the current item.
		 */
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(
						ChapterPlayHistoryActivity.this).inflate(
						R.layout.item_chapterplayhistory, null);
			}
			final CollHistoryItem chapter = chapters.get(pos);
			ImageLoader.ImageListener listener = ImageLoader
					.getImageListener(
							(ImageView) convertView
									.findViewById(R.id.imageView_album), 0, 0);
			MOWTingShuApplication.getImageLoader().get(
					chapter.getAlbum().getAlbumCover(), listener);

			TextView textView = (TextView) convertView
					.findViewById(R.id.item_title);
			textView.setText(chapter.getChapterName());
			TextView textView_album = (TextView) convertView
					.findViewById(R.id.textView_album);
			textView_album.setText(chapter.getAlbum().getAlbumName() + "-"
					+ chapter.getArtistName());

			TextView textView_playhistory = (TextView) convertView
					.findViewById(R.id.textView_playhistory);
			textView_playhistory.setText("播放至："
					+ ConstantMethod.getTimeFromInt(chapter
							.getPlayingProgress()));

			ImageView imageView_yixiazai = (ImageView) convertView
					.findViewById(R.id.imageView_yixiazai);
			// The downloaded mark is visible only when the download manager has this chapter ID;
			// INVISIBLE keeps its space in the layout.
			DownloadManager downloadManager = MOWTingShuApplication
					.getInstance().getDownloadManager();
			imageView_yixiazai
					.setVisibility(downloadManager
							.hasDownloadChapter(chapter.getChapterId()) ? View.VISIBLE
							: View.INVISIBLE);

			TextView textView_timer = (TextView) convertView
					.findViewById(R.id.textView_timer);
			textView_timer.setText(RelativeDateFormat.format(chapter.getOpTime()));
			
			CheckBox checkbox_current = (CheckBox) convertView.findViewById(R.id.checkbox_current);
			// detach the listener of a recycled row before restoring the state
			checkbox_current.setOnCheckedChangeListener(null);
			checkbox_current.setChecked(chapter.isChecked());
			checkbox_current.setVisibility(isEdit?View.VISIBLE:View.GONE);
			checkbox_current.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Writes straight into the shared list item, which the select-all and delete
					// handlers read.
					chapter.setChecked(isChecked);
				}
			});
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions are taken as one ahead of list indexes, so position 1 maps to chapters.get(0).
		CollHistoryItem chapter = chapters.get(position - 1);
		// A locally stored playlist is looked up under the album ID turned into a string.
		String playlistName = chapter.getAlbum().getAlbumId() + "";
		Playlist playlist = mDatabase.loadPlaylist(playlistName);
		if (playlist != null) {
			Intent intent = new Intent(this, PlayerActivity.class);
			// Selects the track with the tapped chapter's ID and gives it the saved progress; if
			// none matches, the playlist keeps its earlier selection.
			for (int i = 0; i < playlist.getAllTracks().length; i++) {
				PlaylistEntry playlistEntry = playlist.getAllTracks()[i];
				if (playlistEntry.getTrack().getId() == chapter.getChapterId()) {
					playlistEntry.getTrack().setProgress(
							chapter.getPlayingProgress());
					playlist.select(i);
					break;
				}
			}
			// The engine opens and starts the playlist before the player screen is shown.
			MOWTingShuApplication.getInstance().getPlayerEngineInterface()
					.openPlaylist(playlist);
			MOWTingShuApplication.getInstance().getPlayerEngineInterface()
					.play();
			startActivity(intent);
		} else {
			getChaptersAndPlay(chapter);
		}
	}

	/**
	 * Fetches up to 1000 chapters of the album in one page and converts each into a Track, so
	 * albums with more chapters are cut off at that count.
	 */
	private void getChaptersAndPlay(final CollHistoryItem collHistoryItem) {
		Message msg = new Message();
		msg.what = showProgress;
		handler.sendMessage(msg);

		String url = "http://api.audiobook.example/GetChapters";
		String paramBase = Utils.getParamBaseString(this);
		String param = "albumId=";
		param += collHistoryItem.getAlbum().getAlbumId();
		param += "&pageSize=1000&pageNumber=1";
		mLoadControler = RequestManager.getInstance().get(
				url + "?" + param + "&" + paramBase, new RequestManager.RequestListener() {

					@Override
					public void onSuccess(String response, String url,
							int actionId) {
						System.out.println("actionId:" + actionId
								+ ", OnSucess!\n" + response);
						GetAlbumsRelevant getAlbumsRelevant = JsonUtils
								.fromJson(response,
										new TypeToken<GetAlbumsRelevant>() {
										});
						// Stays 0 when the tapped chapter is not in the returned list, so playback
						// starts at the first track.
						int select_index = 0;// 默认播放第一个
						ArrayList<Track> album_chapters = new ArrayList<Track>();
						for (int i = 0; i < getAlbumsRelevant.getChapters()
								.size(); i++) {
							Chapter chapter = getAlbumsRelevant.getChapters()
									.get(i);

							Track track = new Track();
							track.setId(chapter.getChapterId());
							track.setName(chapter.getChapterName());
							track.setArtistname(collHistoryItem.getArtistName());
							// Chapter length and size arrive as strings; a non-numeric value makes
							// parseInt or parseDouble throw inside this callback.
							track.setDuration(Integer.parseInt(chapter
									.getChapterLong()));
							track.setUrl(chapter.getChapterLocation());
							track.setStream(chapter.getChapterLocation());
							track.setSize(Double.parseDouble(chapter
									.getChapterSize()));
							track.setNumAlbum(chapter.getChapterIdx());
							// Only the matching track receives the saved playing progress; all
							// others start from their default.
							if (chapter.getChapterId() == collHistoryItem
									.getChapterId()) {
								select_index = i;
								track.setProgress(collHistoryItem
										.getPlayingProgress());
							}
							album_chapters.add(track);
						}
						getAlbumsRelevant.getAlbum().setTracks(
								album_chapters.toArray(new Track[0]));

						Intent intent = new Intent(
								ChapterPlayHistoryActivity.this,
								PlayerActivity.class);
						// The Playlist passed in the bundle carries only the selection; the
						// album's tracks and the index go through AppData.playListAlbum and
						// AppData.playIndex.
						Playlist playlist = new Playlist();
						playlist.select(select_index);
						AppData appData = AppData.getInstance();
						appData.playListAlbum = getAlbumsRelevant.getAlbum();
						appData.playIndex = select_index;
						Bundle bundle = new Bundle();
						bundle.putParcelable("playlist", playlist);
						intent.putExtras(bundle);
						startActivity(intent);

						// The dialog is closed after startActivity on success and also on error,
						// so every showProgress sent in getChaptersAndPlay is paired with a hide.
						Message msg = new Message();
						msg.what = hideProgress;
						handler.sendMessage(msg);
					}

					@Override
					public void onError(String errorMsg, String url, int actionId) {
						System.out.println("actionId:" + actionId
								+ ", onError!\n" + errorMsg);
						Message msg = new Message();
						msg.what = hideProgress;
						handler.sendMessage(msg);
					}

					@Override
					public void onRequest() {
						System.out.println("request send...");
					}
				}, 1);
	}

	private Database mDatabase;

	@Override
	public void onResume() {
		super.onResume();
		// Reports resume and pause to the analytics agent, one call in each lifecycle method.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
