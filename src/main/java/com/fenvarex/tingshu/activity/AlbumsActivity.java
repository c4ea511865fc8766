/*
 * Shows a pull-to-refresh, paged list of audiobook albums, either for one artist or for an album
 * type and content type category chosen by the launching intent's extras. onCreate fills the
 * header, wires the XListView and adapter, shows the progress dialog and calls updateShowIndex for
 * the first page. Each response appends albums to albumItems, takes the paging numbers from the
 * server, refreshes the adapter and hides the dialog through the static handler. Refresh restarts
 * at page one, load-more asks for the page after the last one loaded, and tapping a row opens
 * ChaptersActivity for that album.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.reflect.TypeToken;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.model.Artist;
import com.fenvarex.tingshu.model.GetAlbumsRelevant;
import com.fenvarex.tingshu.ui.MyProgressDialog;
import com.fenvarex.tingshu.ui.PlayTopButton;
import com.fenvarex.tingshu.ui.XListView;
import com.fenvarex.tingshu.util.ConstantMethod;
import com.fenvarex.tingshu.util.JsonUtils;
import com.fenvarex.tingshu.util.Utils;
import com.cynetec.jamendo.api.Album;
import com.cynetec.jamendo.db.Database;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class AlbumsActivity extends Activity implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
	
	private XListView mListView;
	private ShowListAdapter mAdapter;
	private Handler mHandler;
	private LoadControler mLoadControler = null;
	/**
	 * Static, so the static handler can reach it; each onCreate replaces it, so messages act on
	 * the dialog of the most recently created instance.
	 */
	static MyProgressDialog dialog;
	private ArrayList<Album> albumItems = new ArrayList<Album>();
	/**
	 * Message codes read by handler below: showProgress opens the dialog, hideProgress closes it.
	 */
	public static final int showProgress = 0;
	public static final int hideProgress = 1;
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
	private Database mDatabase;
	private GetAlbumsRelevant getAlbumsRelevant;
	private int albumType;
	private int contentType;
	/**
	 * Only the first request uses 8; every successful response with a page object overwrites
	 * pageSize, pageCount and pageNumber.
	 */
	private int pageSize = 8;
	private int pageCount;
	/**
	 * Number of the last page loaded, where 0 means nothing loaded yet; requests always ask for
	 * pageNumber + 1.
	 */
	private int pageNumber = 0;
	private Artist artist;
	/**
	 * 1 selects artist mode; any other value, including the default 0 when no extras are present,
	 * selects category mode.
	 */
	private int showArtist;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_albums);

		dialog = new MyProgressDialog(this);
		this.mDatabase = new com.cynetec.jamendo.db.DatabaseImpl(this);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			showArtist = extras.getInt("showArtist");
			// Artist mode needs a serializable "artist" extra, since its fields fill the header at
			// once and its id goes into every request.
			if (showArtist == 1) {
				artist = (Artist) extras.getSerializable("artist");
				TextView textView_name = (TextView) findViewById(R.id.textView_name);
				textView_name.setText(artist.getArtistName());
				ImageView imageView_artist = (ImageView) findViewById(R.id.imageView_artist);
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView_artist, 0, 0);
				MOWTingShuApplication.getImageLoader().get(artist.getArtistImg(), listener);
				TextView textView_artist = (TextView) findViewById(R.id.textView_artist);
				textView_artist.setText(artist.getArtistResume());
				TextView textView_count = (TextView) findViewById(R.id.textView_count);
				textView_count.setText("专辑列表（共" + artist.getWorkNumber() + "部）");
				TextView item_download = (TextView) findViewById(R.id.item_download);
				item_download.setText(ConstantMethod.getFormatplayNumber(artist.getPlayNumber()));
			} else {
				albumType = extras.getInt("albumType");
				contentType = extras.getInt("contentType");
				String title = "";
				// Title comes from the pair: albumType 1 has contentType 0 to 10, albumType 2 has
				// 0 to 3; any other pair leaves the title empty.
				if (albumType == 1) {
					if (contentType == 0) {
						title = "全部";
					}
					if (contentType == 1) {
						title = "经典";
					} else if (contentType == 2) {
						title = "侠义";
					} else if (contentType == 3) {
						title = "公案";
					} else if (contentType == 4) {
						title = "历史";
					} else if (contentType == 5) {
						title = "神话";
					} else if (contentType == 6) {
						title = "惊悚";
					} else if (contentType == 7) {
						title = "古龙";
					} else if (contentType == 8) {
						title = "金庸";
					} else if (contentType == 9) {
						title = "动漫";
					} else if (contentType == 10) {
						title = "粤语";
					}
				} else if (albumType == 2) {
					if (contentType == 0) {
						title = "全部";
					} else if (contentType == 1) {
						title = "经典";
					} else if (contentType == 2) {
						title = "传统";
					} else if (contentType == 3) {
						title = "单口";
					}
				}
				TextView textView_name = (TextView) findViewById(R.id.textView_name);
				textView_name.setText(title);

				// Category mode hides both artist sections, leaving only the title bar above the
				// list.
				RelativeLayout relativeLayout_artist_intro = (RelativeLayout) findViewById(R.id.relativeLayout_artist_intro);
				relativeLayout_artist_intro.setVisibility(View.GONE);

				RelativeLayout RelativeLayout_artist = (RelativeLayout) findViewById(R.id.RelativeLayout_artist);
				RelativeLayout_artist.setVisibility(View.GONE);
			}
		}
		mListView = (XListView) findViewById(R.id.xListView);
		// Enabled for the first page; each successful response then sets it from the server's
		// paging numbers.
		mListView.setPullLoadEnable(true);
		mAdapter = new ShowListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mHandler = new Handler();
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);

		// The dialog opens before the first request, and both onSuccess and onError close it
		// again.
		Message msg = new Message();
		msg.what = showProgress;
		handler.sendMessage(msg);
		updateShowIndex();

		ImageButton imageButton_back = (ImageButton) findViewById(R.id.imageButton_back);
		imageButton_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		PlayTopButton imageButton_player = (PlayTopButton) findViewById(R.id.imageButton_player);
		imageButton_player.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setClass(AlbumsActivity.this, PlayerActivity.class);
				startActivity(intent);
			}
		});

		// Removes the line limit on the artist summary and hides the button, so it expands only
		// once.
		final ImageButton imageButton_zhankai = (ImageButton) findViewById(R.id.imageButton_zhankai);
		imageButton_zhankai.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView textView_artist = (TextView) findViewById(R.id.textView_artist);
				textView_artist.setMaxLines(Integer.MAX_VALUE);
				imageButton_zhankai.setVisibility(View.INVISIBLE);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		PlayTopButton imageButton_player = (PlayTopButton) findViewById(R.id.imageButton_player);
		imageButton_player.updateAnimState();
	}

	@Override
	protected void onDestroy() {
		if (dialog != null) {
			dialog.colseDialog();
		}
		if (mLoadControler != null) {
			mLoadControler.cancel();
		}
		// Drops any pending delayed refresh or load-more runnable, so none starts a request after
		// the activity is gone.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Builds the query for the next page and sends it; the same method serves the first load,
	 * refresh and load-more. For example, artist mode with pageSize 8 and pageNumber 0 sends
	 * "albumType=0&artistId=<id>&pageSize=8&pageNumber=1" followed by "&" and the shared base
	 * parameters.
	 */
	private void updateShowIndex() {
		String commonParams = Utils.getParamBaseString(AlbumsActivity.this);
		String request;
		String params = "";
		if (showArtist == 1) {
			request = "http://www.audiobooks.example/GetAlbumsByArtist";
			params += "albumType=";
			params += 0;
			params += "&artistId=";
			params += artist.getArtistId();
			params += "&pageSize=";
			params += pageSize;
			params += "&pageNumber=";
			params += pageNumber + 1;
		} else {
			request = "http://www.audiobooks.example/GetAlbumsByContentType";
			params += "albumType=";
			params += albumType;
			params += "&contentType=";
			params += contentType;
			params += "&pageSize=";
			params += pageSize;
			params += "&pageNumber=";
			params += pageNumber + 1;
		}

		mLoadControler = RequestManager.getInstance().get(request + "?" + params + "&" + commonParams,
				new RequestManager.RequestListener() {
					@Override
					public void onSuccess(String response, String url, int actionId) {
						System.out.println("actionId:" + actionId + ", OnSucess!\n" + response);
						// Page one replaces the list instead of adding to it; refresh relies on
						// this after resetting pageNumber to 0.
						if (pageNumber == 0)
							albumItems.clear();
						getAlbumsRelevant = JsonUtils.fromJson(response,
								new TypeToken<GetAlbumsRelevant>() {
								});
						// When the response carries artist data, the album count and play count in
						// the header are replaced with those newer values.
						if (getAlbumsRelevant.getArtist() != null) {
							TextView textView_count = (TextView) findViewById(R.id.textView_count);
							textView_count.setText("专辑列表（共" + getAlbumsRelevant.getArtist().getWorkNumber() + "部）");
							TextView item_download = (TextView) findViewById(R.id.item_download);
							item_download.setText(ConstantMethod.getFormatplayNumber(getAlbumsRelevant.getArtist()
									.getPlayNumber()));
						}
						// The server's page numbers become the new paging state, so the next
						// request follows from what it reports and not from a local counter.
						if (getAlbumsRelevant.getPage() != null) {
							pageSize = getAlbumsRelevant.getPage().getPageSize();
							pageCount = getAlbumsRelevant.getPage().getEndNumber();
							pageNumber = getAlbumsRelevant.getPage().getPageNumber();
						} else {
							mListView.setPullLoadEnable(false);
						}
						// This runs whether or not a page object came back, so the final pull-load
						// state comes from it. For example, endNumber 5 with pageNumber 2 keeps
						// load-more on; pageNumber 5 turns it off.
						if (pageCount <= pageNumber) {
							mListView.setPullLoadEnable(false);
						} else {
							mListView.setPullLoadEnable(true);
						}
						albumItems.addAll(getAlbumsRelevant.getAlbums());
						mAdapter.notifyDataSetChanged();
						// Ends both the refresh and the load-more indicators, since either gesture
						// may have started this request.
						onLoad();
						Message msg = new Message();
						msg.what = hideProgress;
						handler.sendMessage(msg);
					}

					@Override
					public void onError(String errorMsg, String url, int actionId) {
						System.out.println("actionId:" + actionId + ", onError!\n" + errorMsg);
						// Paging state stays unchanged on error, so the next load-more asks for
						// the same page again.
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

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		// The refresh time shown is the raw millisecond count, as a string.
		mListView.setRefreshTime(System.currentTimeMillis() + "");
	}

	/**
	 * Binds rows directly from albumItems; getItem and getItemId both return the position, not the
	 * Album.
	 */
	class ShowListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return albumItems.size();
		}

		@Override
		public Object getItem(int pos) {
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View v, ViewGroup p) {
			// Reuses a recycled row when one is given and inflates item_album only when none is.
			if (v == null) {
				v = LayoutInflater.from(AlbumsActivity.this).inflate(R.layout.item_album, null);
			}

			Album album = albumItems.get(pos);

			ImageView imgView = (ImageView) v.findViewById(R.id.imageView_album);
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(imgView, 0, 0);
			MOWTingShuApplication.getImageLoader().get(album.getAlbumCover(), listener);

			TextView textView = (TextView) v.findViewById(R.id.item_title);
			textView.setText(album.getAlbumName());

			TextView item_artist = (TextView) v.findViewById(R.id.item_artist);
			item_artist.setText(album.getArtist().getArtistName());

			TextView item_hui = (TextView) v.findViewById(R.id.item_hui);
			item_hui.setText("共 " + album.getAlbumChapter() + " 回");
			TextView item_download = (TextView) v.findViewById(R.id.item_download);
			item_download.setText(ConstantMethod.getFormatplayNumber(album.getPlayNumber()));

			ImageView imageView_yixiazai = (ImageView) v.findViewById(R.id.imageView_yixiazai);
			// The downloaded marker is always hidden on this screen.
			imageView_yixiazai.setVisibility(View.INVISIBLE);
			
			TextView item_yishoucang = (TextView) v.findViewById(R.id.item_yishoucang);
			// The favourite flag is looked up in the database each time a row is bound, so it
			// reflects changes made elsewhere once the row is drawn again.
			item_yishoucang.setVisibility(mDatabase.hasFavoritesAlbum(album.getAlbumId()) ? View.VISIBLE : View.INVISIBLE);

			return v;
		}

	}

	/**
	 * After a 2000 ms delay, empties the list and resets pageNumber to 0, so updateShowIndex
	 * requests page 1 again.
	 */
	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				albumItems.clear();
				mAdapter.notifyDataSetChanged();
				pageNumber = 0;
				updateShowIndex();
			}
		}, 2000);
	}

	/**
	 * After a 2000 ms delay, requests pageNumber + 1; pull-load is turned off once the last page
	 * has arrived.
	 */
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateShowIndex();
			}
		}, 2000);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position is offset by one for the list header
		Album album = albumItems.get(position - 1);
		// The tapped Album goes to ChaptersActivity as a Parcelable under the key "album".
		Intent intent = new Intent(this, ChaptersActivity.class);
		Bundle b = new Bundle();
		b.putParcelable("album", album);
		intent.putExtras(b);
		startActivity(intent);
	}
}
